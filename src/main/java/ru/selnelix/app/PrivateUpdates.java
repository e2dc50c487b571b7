/*
 * The account for the private update channel: signs in on the built-in channel's host, keeps the
 * session token in the app's own preferences, and lets ReleaseChannel send it to that host.
 */
package ru.selnelix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class PrivateUpdates {
  /**
   * Host of the built-in channel that MainActivity reads; the only one that gets the token.
   */
  static final String HOST = "updates.example";
  private static final String SIGN_IN = "https://" + HOST + "/auth/v1/sign-in";

  /**
   * Token of the signed-in session, or null. ReleaseChannel.connect reads it on the io thread.
   */
  static volatile String session;

  private final SharedPreferences prefs;

  PrivateUpdates(Context context) {
    prefs = context.getSharedPreferences("private-updates", Context.MODE_PRIVATE);
    session = prefs.getString("token", null);
  }

  boolean connected() {
    return prefs.contains("token");
  }

  /**
   * Posts the credentials as a form; refused credentials throw AccessRequired, any other failure
   * an IOException, and a token is saved only on success.
   */
  void signIn(String email, String password) throws IOException {
    byte[] form = ("email=" + URLEncoder.encode(email, "UTF-8")
        + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8);
    HttpsURLConnection connection = ReleaseChannel.connect(ReleaseChannel.address(SIGN_IN));
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream output = connection.getOutputStream()) { output.write(form); }
      int code = connection.getResponseCode();
      if (code == HttpsURLConnection.HTTP_BAD_REQUEST || code == HttpsURLConnection.HTTP_UNAUTHORIZED
          || code == HttpsURLConnection.HTTP_FORBIDDEN) throw new AccessRequired();
      if (code != HttpsURLConnection.HTTP_OK) throw new IOException("Sign-in answered " + code);
      String token = new JSONObject(ReleaseChannel.text(connection.getInputStream())).getString("token");
      if (!prefs.edit().putString("token", token).commit()) throw new IOException("Could not save session");
      session = token;
    } catch (JSONException malformed) {
      throw new IOException("Invalid sign-in answer", malformed);
    } finally {
      connection.disconnect();
    }
  }

  void signOut() {
    session = null;
    prefs.edit().remove("token").commit();
  }

  /**
   * The private channel refused the request, or the sign-in refused the credentials.
   */
  static class AccessRequired extends IOException {
  }
}
