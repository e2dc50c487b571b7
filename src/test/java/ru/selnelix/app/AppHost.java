/*
 * Gives JobsTest a Robolectric harness that runs MainActivity with no real page behind its
 * WebView. Before each test a temporary folder is set up behind the Documents provider, which
 * serves as the other apps' files. start builds the Activity, finds its WebView and the object it
 * registered as SelneLix, and then waits for work to finish. Tests play the page through three
 * helpers: call invokes bridge methods, ran and delivered read the scripts recorded by
 * RecordingWebView, and answer replays a script's result. Any step that hands work to the
 * Activity's io executor must be followed by settle before asserting.
 */
package ru.selnelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does and plays the page: calls the SelneLix object that
 * the Activity added to its WebView and records the scripts that the Activity evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, ShadowPdfRenderer.class,
    ShadowPdfRenderer.ShadowPage.class, ShadowSignedArchives.class})
public abstract class AppHost {
  // Set by start; settle, call, answer and request all read them, so start must run before any of
  // these.
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  Object bridge;

  // The recorded scripts live in a static list shared by every test, so they are cleared here.
  // Each test also gets a fresh folder, registered under the authority docs that document() builds
  // into its Uris.
  @Before public void documents() throws Exception {
    RecordingWebView.scripts.clear();
    Documents.folder = Files.createTempDirectory("documents").toFile();
    Robolectric.setupContentProvider(Documents.class, "docs");
  }

  // The page's WebView is taken as the first child of the content view right after setup. It is
  // kept in web, so a view added later at index 0 does not replace it.
  void start(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = shadowOf(web).getJavascriptInterface("SelneLix");
    settle();
  }

  /** Calls the bridge as the page does. */
  Object call(String name, Object... arguments) throws Exception {
    // Matches on name and argument count only and takes the first public method found, so two
    // overloads with the same arity cannot be told apart. setAccessible lets the invoke through
    // even when the bridge's class itself is not public.
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
        method.setAccessible(true);
        return method.invoke(bridge, arguments);
      }
    }
    // A misspelled bridge name fails the test here instead of quietly returning null.
    throw new NoSuchMethodException(name);
  }

  /** Waits for the Activity's background work and for what it posts to the UI thread. */
  void settle() throws Exception {
    // io is a private field, so it is reached by reflection. Waiting on an empty task returns once
    // the executor has reached it, and idling the main looper then runs what that work posted.
    // Four rounds cover chains that pass between io and the UI thread up to four times.
    Field io = MainActivity.class.getDeclaredField("io");
    io.setAccessible(true);
    for (int round = 0; round < 4; round++) {
      ((ExecutorService) io.get(activity)).submit(() -> { }).get();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  // This is an exact match against every script recorded since the last clear. Callers must spell
  // the quotes exactly as the Activity does, whether single or double.
  boolean ran(String script) {
    return RecordingWebView.scripts.contains(script);
  }

  /** Answers the script the Activity evaluated as the page would. */
  void answer(String script, String value) throws Exception {
    // Only the callback stored for exactly this text is found. A script that never ran gives null
    // and a NullPointerException. If the same script ran twice, the later callback replaced the
    // earlier one.
    RecordingWebView.callbacks.get(script).onReceiveValue(value);
    settle();
  }

  /** The files of the last selneLixFiles call that starts with this text. */
  JSONArray delivered(String prefix) throws Exception {
    // The last matching script wins. JSONTokener.nextValue reads the one array after the prefix
    // and stops, so the trailing message argument is ignored.
    String found = null;
    for (String script : RecordingWebView.scripts) if (script.startsWith(prefix)) found = script;
    return found == null ? null : (JSONArray) new JSONTokener(found.substring(prefix.length())).nextValue();
  }

  /** Picks these documents for a receipt, as the document picker answers. */
  JSONArray pickReceipt(Uri... documents) throws Exception {
    // The first Uri seeds the ClipData and the rest are added as further items, as a multiple
    // selection returns them. At least one document is required, or documents[0] throws.
    call("pick", "receipt");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    ClipData clip = ClipData.newRawUri("", documents[0]);
    for (int index = 1; index < documents.length; index++) clip.addItem(new ClipData.Item(documents[index]));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    settle();
    return delivered("window.selneLixFiles(\"receipt\",");
  }

  // Hands a minimal main-frame GET straight to the Activity's WebViewClient, so its own serving
  // code answers the request without any network. The result may be null if the client does not
  // intercept it.
  WebResourceResponse request(String url) {
    Uri uri = Uri.parse(url);
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    });
  }

  // Null content writes nothing, so the Uri may point at a file that does not exist; tests use
  // this for documents that cannot be opened.
  static Uri document(String name, byte[] content) throws Exception {
    if (content != null) Files.write(new File(Documents.folder, name).toPath(), content);
    return Uri.parse("content://docs/" + name);
  }

  // Reads the folder directly instead of through the provider, so it shows exactly what the
  // Activity wrote into the Uri.
  static byte[] read(Uri document) throws Exception {
    return Files.readAllBytes(new File(Documents.folder, document.getLastPathSegment()).toPath());
  }

  // The collections are static, so a script evaluated by any WebView is recorded, including a
  // second one such as the print view. The base shadow still runs afterwards.
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static final Map<String, ValueCallback<String>> callbacks = new HashMap<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.put(script, callback);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Another app's documents, as a picker or a share hands them over: files in a folder. */
  public static class Documents extends ContentProvider {
    /**
     * Replaced before each test by documents(); every provider call resolves names against it at
     * the time of the call.
     */
    static File folder;

    @Override public boolean onCreate() { return true; }

    /**
     * The type comes only from the name's ending: b.pdf gives application/pdf and note.txt gives
     * text/plain.
     */
    @Override public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".pdf") ? "application/pdf"
          : name.endsWith(".zip") ? "application/zip" : "text/plain";
    }

    /**
     * The file opens in whatever mode the caller asks, so the Activity can read picked files and
     * also write into documents it was handed. A missing file throws FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Answers just the display name, taken from the Uri, without checking that the file exists;
     * there is no size column.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[]{uri.getLastPathSegment()});
      return cursor;
    }

    /**
     * Only openFile, getType and query do anything here; these three report that nothing was done.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  }
}
