/*
 * Checks the launcher start: index.html is loaded from the appassets host, assets are served with
 * their MIME types, and the installed version reads "1.0".
 */
package ru.selnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppHost {
  @Test public void launcherStartServesThePageAndNothingElse() throws Exception {
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    assertNotNull(bridge);
    assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
    assertEquals(200, request("https://appassets.androidplatform.net/index.html").getStatusCode());
    assertEquals("text/css", request("https://appassets.androidplatform.net/style.css").getMimeType());
    assertEquals("application/javascript", request("https://appassets.androidplatform.net/app.js").getMimeType());
    // Another host, plain HTTP, and a path that climbs out with ".." each give 404.
    assertEquals(404, request("https://example.com/index.html").getStatusCode());
    assertEquals(404, request("http://appassets.androidplatform.net/index.html").getStatusCode());
    assertEquals(404, request("https://appassets.androidplatform.net/files/../index.html").getStatusCode());
    assertEquals("1.0", call("installedVersion"));
  }
}
