/*
 * Hosts a single-page journal in a WebView that is served from one fixed https origin, and exposes
 * a JavaScript bridge the page uses to load and save its state, pick and share files, print, set
 * reminders and drive app updates. Disk and network work runs on one background executor, and
 * results go back to the page through runJs calls to window functions on the UI thread. Launcher
 * actions and shared files that arrive before the page calls ready are held back and replayed
 * afterwards. Update APKs are installed only after hash, package, version and signer checks pass.
 * Backups zip the journal with the attachments it references, and restores unpack into a temporary
 * directory before the journal is replaced.
 */
package ru.selnelix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity holding all state. Fields are read and written on the UI thread; background
 * lambdas reach them only through runOnUiThread.
 */
public class MainActivity extends Activity {
  /**
   * MIME type given to the system installer when installUpdate opens the staged APK.
   */
  static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * Requests are served only when their host equals this value and their scheme is https; every
   * other request is answered with blocked().
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String ORIGIN = "https://" + HOST + "/";
  /**
   * SharedPreferences key holding the whole journal JSON. JournalBridge.save and restoreBackup
   * write it; load and writeBackup read it.
   */
  private static final String STATE_KEY = "state";
  /**
   * Preference key for a JSON array of share batches. Each batch is itself an array of attachment
   * descriptors, and the oldest batch sits at index 0.
   */
  private static final String SHARE_KEY = "incoming";
  /**
   * Subdirectory of getFilesDir() that holds both pending downloads and the verified APK returned
   * by downloadedUpdate().
   */
  static final String UPDATE_DIRECTORY = "verified-updates";
  /**
   * Per-file byte cap of 45 MiB (47,185,920 bytes) for attachments copied in, copied out or packed
   * into a backup.
   */
  private static final int FILE_LIMIT = 45 * 1024 * 1024;
  /**
   * APK cap of 100 MiB. It is checked against Content-Length before reading and again by copy
   * while streaming.
   */
  private static final int APK_LIMIT = 100 * 1024 * 1024;
  /**
   * One GiB budget for a backup, covering the journal text plus attachment sizes on write and the
   * total unpacked bytes on restore.
   */
  private static final long BACKUP_LIMIT = 1024L * 1024L * 1024L;
  /**
   * Request codes that onActivityResult uses to route results. The notification permission request
   * uses the literal 201 instead.
   */
  private static final int RECEIPT = 110;
  private static final int ATTACHMENT = 111;
  private static final int BACKUP = 113;
  private static final int RESTORE = 112;
  private static final int ALLOW_UPDATE_INSTALL = 114;
  private static final int SAVE_ATTACHMENT = 115;

  /**
   * A single thread runs tasks in submission order, so persisting a share and later removing it
   * from SHARE_KEY never run concurrently.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  /**
   * Launcher actions received before the page reported ready. JournalBridge.ready replays them in
   * arrival order.
   */
  private final ArrayList<String> pendingActions = new ArrayList<>();

  private WebView web;
  /**
   * Non-null while a print job is being prepared or running; print() refuses to start a second one
   * until releasePrinter clears it.
   */
  private WebView printer;
  private SharedPreferences prefs;
  private File files;
  private PrivateUpdates privateUpdates;
  /**
   * Becomes true once the page calls the bridge's ready(). Until then, actions are buffered and
   * share batches stay in preferences.
   */
  private boolean ready;
  /**
   * True while one share batch is handed to the page and awaiting its answer, so only one batch is
   * delivered at a time.
   */
  private boolean draining;
  /**
   * Attachment id waiting for the SAVE_ATTACHMENT document picker result. It is kept in the saved
   * instance state so it survives recreation.
   */
  private String pendingAttachment;
  /**
   * Set while an update check, download or sign-in is running, so a second one is ignored until
   * the finally block clears it.
   */
  private boolean updateBusy;
  /**
   * True while an update dialog is showing. It is reset by the dialog's dismiss listener in
   * showUpdateDialog.
   */
  private boolean updatePromptOpen;
  /**
   * True between onStart and onStop. Update prompts and automatic installs are shown only while it
   * is set.
   */
  private boolean foreground;
  /**
   * Set while the user is on the unknown-sources settings screen. It suppresses the automatic
   * check in onStart and is cleared in onActivityResult.
   */
  private boolean waitingForInstallPermission;
  /**
   * Version code last offered in a dialog, so background checks do not ask twice about the same
   * release.
   */
  private long promptedVersion;
  /**
   * SystemClock.elapsedRealtime() of the last automatic check. Zero means no check has run in this
   * instance.
   */
  private long lastBackgroundCheck;

  /**
   * Preferences and the attachment directory are set up before the WebView, because the bridge and
   * the request interceptor use them as soon as the page loads.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("journal", MODE_PRIVATE);
    files = new File(getFilesDir(), "attachments");
    // Makes sure the attachment directory exists before any copy writes into it.
    files.mkdirs();
    privateUpdates = new PrivateUpdates(this);
    if (saved != null) {
      pendingAttachment = saved.getString("pendingAttachment");
      waitingForInstallPermission = saved.getBoolean("waitingForInstallPermission");
    }
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(246, 248, 246));
    configure(web, true);
    // The page reaches these methods through window.SelneLix.
    web.addJavascriptInterface(new JournalBridge(), "SelneLix");
    setContentView(web);
    web.loadUrl(ORIGIN + "index.html");
    // Runs only on a fresh start; after recreation the launch intent was already handled and would
    // otherwise be replayed.
    if (saved == null) handleIntent(getIntent());
  }

  /**
   * Saves the two fields that must outlive recreation while another activity, such as the document
   * creator or the settings screen, is in front.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("waitingForInstallPermission", waitingForInstallPermission);
    outState.putString("pendingAttachment", pendingAttachment);
    super.onSaveInstanceState(outState);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that getIntent() reflects the newest launch.
    setIntent(intent);
    handleIntent(intent);
  }

  /**
   * Starts a silent background update check at most once per 30 seconds of elapsed time. The first
   * start always checks; returning after 20 seconds skips; returning after 31 seconds checks
   * again.
   */
  @Override protected void onStart() {
    super.onStart();
    foreground = true;
    long now = SystemClock.elapsedRealtime();
    // Returning from the install-permission screen is left to onActivityResult, which then
    // installs directly.
    if (!waitingForInstallPermission && (lastBackgroundCheck == 0 || now - lastBackgroundCheck >= 30_000L)) {
      lastBackgroundCheck = now;
      checkOnlineUpdate(false, true);
    }
  }

  /**
   * Clearing foreground stops background results from opening update prompts or starting installs
   * while the activity is hidden.
   */
  @Override protected void onStop() {
    foreground = false;
    super.onStop();
  }

  /**
   * Destroys the page and lets the io thread end once its queued tasks finish, so a recreated
   * activity leaves no idle worker behind.
   */
  @Override protected void onDestroy() {
    web.destroy();
    io.shutdown();
    super.onDestroy();
  }

  @Override protected void onResume() {
    super.onResume();
    // Before ready the page may not have defined its resume hook, so nothing is sent.
    if (ready) runJs("window.selneLixResume?.()");
  }

  /**
   * Custom actions become page action names. Shared content URIs are copied on the io thread,
   * persisted as one batch, and then drained to the page.
   */
  private void handleIntent(Intent intent) {
    if (intent == null || intent.getAction() == null) return;
    switch (intent.getAction()) {
      case "ru.selnelix.app.EXPENSE": queueAction("expense"); break;
      case "ru.selnelix.app.ODOMETER": queueAction("odometer"); break;
      case "ru.selnelix.app.MAINTENANCE": queueAction("maintenance"); break;
      case "ru.selnelix.app.JOURNAL": queueAction("journal"); break;
      case "ru.selnelix.app.INBOX": queueAction("inbox"); break;
      case Intent.ACTION_SEND:
      case Intent.ACTION_SEND_MULTIPLE:
        ArrayList<Uri> uris = extractUris(intent);
        // Only content URIs survive extractUris, so a share with none of them is ignored.
        if (uris.isEmpty()) break;
        io.execute(() -> {
          JSONArray attachments = copyAttachments(uris);
          // When nothing could be copied, the page is warned directly and no empty batch is
          // persisted.
          if (attachments.length() == 0) {
            deliver("shared", attachments, "Файл не удалось открыть.");
            return;
          }
          // Shared batches are persisted so they survive until the page accepts them.
          try {
            JSONArray incoming = new JSONArray(prefs.getString(SHARE_KEY, "[]"));
            incoming.put(attachments);
            prefs.edit().putString(SHARE_KEY, incoming.toString()).commit();
          } catch (Exception e) {
            // If persisting fails, the batch is delivered once without being queued, so it is not
            // redelivered later. The warning appears only when some URIs were skipped.
            deliver("shared", attachments, attachments.length() < uris.size() ? "Часть файлов не удалось открыть." : "");
            return;
          }
          // drainShares reads ready and draining, which belong to the UI thread.
          runOnUiThread(this::drainShares);
        });
        break;
    }
  }

  /**
   * Runs the action immediately once the page is ready, otherwise buffers it for
   * JournalBridge.ready.
   */
  private void queueAction(String action) {
    if (ready) runJs("window.selneLixAction(" + JSONObject.quote(action) + ")");
    else pendingActions.add(action);
  }

  /**
   * Hands the oldest persisted batch to selneLixFiles and removes it only after the page
   * returns true, then recurses for the next one. Any other answer leaves the batch stored, and
   * draining is cleared so a later ready or share retries it.
   */
  private void drainShares() {
    if (!ready || draining || isDestroyed()) return;
    draining = true;
    io.execute(() -> {
      JSONArray oldest = null;
      try {
        // A missing or malformed queue gives null, which ends the drain.
        oldest = new JSONArray(prefs.getString(SHARE_KEY, "[]")).optJSONArray(0);
      } catch (Exception ignored) {}
      JSONArray pending = oldest;
      runOnUiThread(() -> {
        if (pending == null || isDestroyed()) {
          draining = false;
          return;
        }
        web.evaluateJavascript("window.selneLixFiles('shared'," + pending + ",'')", result -> {
          // evaluateJavascript reports the value JSON-encoded, so a boolean true from the page
          // arrives as the string "true".
          if (!"true".equals(result)) {
            draining = false;
            return;
          }
          io.execute(() -> {
            // Drop the batch only if it is still the oldest queued one.
            try {
              JSONArray incoming = new JSONArray(prefs.getString(SHARE_KEY, "[]"));
              // Comparison is on the serialized text because new batches may have been appended
              // while the page was handling this one.
              if (incoming.optJSONArray(0) != null && incoming.getJSONArray(0).toString().equals(pending.toString())) {
                incoming.remove(0);
                prefs.edit().putString(SHARE_KEY, incoming.toString()).commit();
              }
            } catch (Exception ignored) {}
            runOnUiThread(() -> {
              // draining is cleared before recursing, otherwise the recursive call would return
              // immediately.
              draining = false;
              drainShares();
            });
          });
        });
      });
    });
  }

  /**
   * Shared by the main view and the print view; local enables JavaScript and DOM storage only for
   * the main page. Every navigation is cancelled by returning true, and every request goes through
   * the interceptor. Paths under /files/ map to validated attachment ids, ?page=N renders one PDF
   * page as JPEG, and everything else is read from the APK assets.
   */
  @SuppressWarnings("deprecation")
  private void configure(WebView view, boolean local) {
    // File and content URLs are disabled; attachments reach the page only through the intercepted
    // /files/ paths.
    view.getSettings().setAllowFileAccess(false);
    view.getSettings().setAllowContentAccess(false);
    view.getSettings().setJavaScriptEnabled(local);
    view.getSettings().setDomStorageEnabled(local);
    view.getSettings().setTextZoom(100);
    view.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // Any other host, a non-https scheme, a missing path or one containing ".." is answered
        // with a 404.
        if (!HOST.equals(uri.getHost()) || !"https".equals(uri.getScheme()) || path == null || path.contains("..")) {
          return blocked();
        }
        try {
          if (path.startsWith("/files/")) {
            // attachment() throws for ids that fail validAttachmentId, and the catch below turns
            // that into a 404.
            File selected = attachment(path.substring("/files/".length()));
            if (!selected.isFile()) return blocked();
            String page = uri.getQueryParameter("page");
            if (page != null) {
              // A non-numeric page parameter makes parseInt throw, and an out-of-range index makes
              // openPage throw; both end in blocked().
              return response("image/jpeg", renderPdfPage(selected, Integer.parseInt(page)));
            }
            return response(mime(selected.getName()), new FileInputStream(selected));
          }
          // For example "/" becomes index.html and "/app.js" becomes app.js. A missing asset
          // throws and is answered with a 404.
          String name = "/".equals(path) ? "index.html" : path.substring(1);
          return response(mime(name), getAssets().open(name));
        } catch (Exception ignored) {
          return blocked();
        }
      }
    });
    // Shows window.confirm as a native dialog. Every way out resolves the JsResult exactly once:
    // Cancel, Continue, or back/outside cancel. Returning true tells the WebView the prompt is
    // handled.
    if (local) view.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsConfirm(WebView ignored, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this)
            .setMessage(message)
            .setNegativeButton("Отмена", (dialog, which) -> result.cancel())
            .setPositiveButton("Продолжить", (dialog, which) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
      }
    });
  }

  /**
   * Empty 404 response used for every rejected or failed request, so the page sees a plain
   * failure.
   */
  private WebResourceResponse blocked() {
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        404,
        "Not Found",
        Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * A charset is set only for text types and JavaScript; binary bodies get a null encoding.
   */
  private WebResourceResponse response(String type, InputStream body) {
    String encoding = type.startsWith("text/") || type.equals("application/javascript") ? "UTF-8" : null;
    return new WebResourceResponse(type, encoding, 200, "OK", Collections.emptyMap(), body);
  }

  /**
   * Picks the type from the file suffix alone, with application/octet-stream for anything unknown.
   * The suffixes are distinct, so the order of the checks does not matter.
   */
  static String mime(String name) {
    if (name.endsWith(".html")) return "text/html";
    if (name.endsWith(".css")) return "text/css";
    if (name.endsWith(".js")) return "application/javascript";
    if (name.endsWith(".wasm")) return "application/wasm";
    if (name.endsWith(".jpg")) return "image/jpeg";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".webp")) return "image/webp";
    if (name.endsWith(".gif")) return "image/gif";
    if (name.endsWith(".heic")) return "image/heic";
    if (name.endsWith(".pdf")) return "application/pdf";
    return "application/octet-stream";
  }

  /**
   * Accepts 36 characters of lowercase hex and hyphens plus one allowed extension, the shape
   * copyAttachments creates from UUID.toString(). The pattern allows no slash, so the resulting
   * File is always a direct child of files.
   */
  static boolean validAttachmentId(String value) {
    return value != null && value.matches("[a-f0-9-]{36}\\.(jpg|png|webp|gif|heic|pdf)");
  }

  /**
   * Every attachment lookup goes through this check, including bridge calls, intercepted requests
   * and backup entry names.
   */
  private File attachment(String id) throws IOException {
    if (!validAttachmentId(id)) throw new IOException("Unknown file");
    return new File(files, id);
  }

  /**
   * Renders one page of a stored PDF into a white-backed ARGB bitmap and returns it as JPEG at
   * quality 88. Descriptor, renderer, page and buffer are all closed by try-with-resources.
   */
  private ByteArrayInputStream renderPdfPage(File source, int pageIndex) throws IOException {
    if (!source.getName().endsWith(".pdf")) throw new IOException("Expected PDF");
    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
            source, ParcelFileDescriptor.MODE_READ_ONLY);
         PdfRenderer renderer = new PdfRenderer(descriptor);
         PdfRenderer.Page page = renderer.openPage(pageIndex);
         ByteArrayOutputStream encoded = new ByteArrayOutputStream()) {
      // Scale the page to fit into 1500x1950 pixels.
      double pageWidth = Math.max(1, page.getWidth());
      // Math.max(1, …) keeps a zero-sized page from causing a division by zero in the fit factor.
      double pageHeight = Math.max(1, page.getHeight());
      // Fit factor example: for a 595x842 page, min(1500/595 ≈ 2.521, 1950/842 ≈ 2.316) is 2.316,
      // so the height binds and the bitmap is about 1377x1950.
      double fit = Math.min(1500.0 / pageWidth, 1950.0 / pageHeight);
      int width = Math.max(1, (int) (pageWidth * fit));
      int height = Math.max(1, (int) (pageHeight * fit));
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      try {
        // render draws onto the existing pixels, so the white fill gives transparent page areas a
        // white background in the JPEG.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, encoded);
        return new ByteArrayInputStream(encoded.toByteArray());
      } finally {
        // Frees the bitmap's pixel memory even when compress or render throws.
        bitmap.recycle();
      }
    }
  }

  /**
   * Code 201 is the notification permission request sent by the bridge. Reminders are rescheduled
   * only when it is granted.
   */
  @Override public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 201 && results.length > 0
        && results[0] == PackageManager.PERMISSION_GRANTED) {
      ReminderReceiver.checkAndSchedule(this);
    }
    // The page is told on every outcome, so it can refresh its permission display even after a
    // denial.
    if (requestCode == 201) {
      runJs("window.selneLixNotificationPermissionChanged?.()");
    }
  }

  /**
   * Can be called from any thread because it posts to the UI thread. Scripts are dropped after
   * destroy, and readiness is left to the callers.
   */
  private void runJs(String script) {
    runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(script, null); });
  }

  /**
   * The page gets the first chance to handle back. Only a literal true consumes the event; a
   * missing handler yields undefined, which arrives as "null", and the default back behavior runs.
   */
  @Override @SuppressWarnings("deprecation")
  public void onBackPressed() {
    web.evaluateJavascript("window.selneLixBack && window.selneLixBack()",
        result -> { if (!"true".equals(result)) super.onBackPressed(); });
  }

  /**
   * Source and warning are embedded as JavaScript string literals through JSONObject.quote; the
   * array's JSON text is already a valid literal.
   */
  private void deliver(String source, JSONArray files, String warning) {
    runJs("window.selneLixFiles(" + JSONObject.quote(source) + "," + files + "," + JSONObject.quote(warning) + ")");
  }

  /**
   * Both branches post to the UI thread, so background tasks can call this. Before the page is
   * ready, a toast is shown instead of a page notice.
   */
  private void tell(String message) {
    if (ready) runJs("window.selneLixNotice(" + JSONObject.quote(message) + ")");
    else runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
  }

  /**
   * "restore" accepts any single document, "scan-image" a single image, and any other target
   * multiple images or PDFs. Only "receipt" gets its own request code; the rest return as
   * ATTACHMENT.
   */
  private void openPicker(String target) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
    int request = ATTACHMENT;
    if ("restore".equals(target)) {
      intent.setType("*/*");
      request = RESTORE;
    } else if ("scan-image".equals(target)) {
      intent.setType("image/*");
    } else {
      intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      if ("receipt".equals(target)) request = RECEIPT;
    }
    startActivityForResult(intent, request);
  }

  private void onlineStatus(String message) {
    runJs("window.selneLixUpdateStatus(" + JSONObject.quote(message) + ")");
  }

  private void promptReleaseLogin() {
    EditText email = new EditText(this);
    email.setHint("Электронная почта");
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password = new EditText(this);
    password.setHint("Пароль");
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    LinearLayout fields = new LinearLayout(this);
    fields.setOrientation(LinearLayout.VERTICAL);
    int horizontal = Math.round(22 * getResources().getDisplayMetrics().density);
    fields.setPadding(horizontal, 0, horizontal, 0);
    fields.addView(email);
    fields.addView(password);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Вход в канал обновлений")
        .setMessage("Введи почту и пароль от «На двоих». Вход нужен только для обновлений.")
        .setView(fields)
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Войти", null)
        .create();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(pressedSignIn -> {
      String login = email.getText().toString().trim();
      String secret = password.getText().toString();
      if (login.isEmpty()) { email.setError("Введи почту"); return; }
      if (secret.isEmpty()) { password.setError("Введи пароль"); return; }
      password.getText().clear();
      dialog.dismiss();
      updateBusy = true;
      onlineStatus("Входим в канал обновлений…");
      io.execute(() -> {
        try {
          privateUpdates.signIn(login, secret);
          runJs("window.selneLixReleaseAccountChanged()");
          runOnUiThread(() -> { updateBusy = false; if (!isDestroyed()) checkOnlineUpdate(false); });
        } catch (Exception failure) {
          onlineStatus(failure instanceof PrivateUpdates.AccessRequired
              ? "Не удалось войти. Проверь почту и пароль."
              : "Не удалось подключиться. Попробуй ещё раз.");
          runOnUiThread(() -> updateBusy = false);
        }
      });
    });
  }

  private void checkOnlineUpdate(boolean interactive) {
    checkOnlineUpdate(interactive, false);
  }

  /**
   * Fixed location of the verified APK. stageUpdate renames into it, and the install URI path
   * update/selnelix.apk points to it through the app's provider.
   */
  private File downloadedUpdate() {
    return new File(new File(getFilesDir(), UPDATE_DIRECTORY), "selnelix.apk");
  }

  /**
   * Manual checks read the user-configured channel and require it; other checks use the built-in
   * channel address. Background checks post no status text. A newer release goes to offerUpdate,
   * and a failed non-background check falls back to offering an APK that is already verified.
   */
  private void checkOnlineUpdate(boolean interactive, boolean background) {
    if (updateBusy || updatePromptOpen || isFinishing() || isDestroyed()) return;
    String configuredChannel = prefs.getString("releaseChannel", "");
    // A manual check with no saved channel stops here, before updateBusy is set.
    if (interactive && configuredChannel.isEmpty()) {
      onlineStatus("Сначала укажи HTTPS-адрес канала обновлений.");
      return;
    }
    String channel = interactive
        ? configuredChannel
        : "https://updates.example/functions/v1/aj-update-channel/release.json";
    // Set before queuing and cleared in the finally block through the UI thread, so the flag stays
    // owned by that thread.
    updateBusy = true;
    if (!background) onlineStatus("Проверяем версию…");
    io.execute(() -> {
      try {
        ReleaseChannel release = ReleaseChannel.read(ReleaseChannel.address(channel));
        // A channel version equal to or below the installed one means nothing is offered.
        long installed = versionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        if (release.versionCode <= installed) {
          if (!background) onlineStatus("У тебя уже установлена актуальная версия.");
        } else {
          runOnUiThread(() -> offerUpdate(release, background));
        }
      } catch (Exception failure) {
        // A channel that wants the private account opens the sign-in dialog, which checks again.
        if (!background && failure instanceof PrivateUpdates.AccessRequired) {
          runOnUiThread(this::promptReleaseLogin);
        } else if (!background && readyUpdate()) {
          // readyUpdate runs on the io thread here; it only reads files and package info.
          runOnUiThread(this::offerDownloadedUpdate);
        } else if (!background) {
          onlineStatus(interactive
              ? "Не удалось проверить адрес канала."
              : "Канал обновлений недоступен. Проверь подключение.");
        }
      } finally {
        runOnUiThread(() -> updateBusy = false);
      }
    });
  }

  /**
   * Verifies the staged APK again on every call: it must belong to this package, have a higher
   * version code, and have a non-empty signer set equal to the installed one. Any exception, such
   * as unreadable archive info, counts as not ready.
   */
  private boolean readyUpdate() {
    File download = downloadedUpdate();
    if (!download.isFile()) return false;
    try {
      PackageManager manager = getPackageManager();
      PackageInfo staged = manager.getPackageArchiveInfo(
          download.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
      PackageInfo installed = manager.getPackageInfo(
          getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      return staged != null
          && getPackageName().equals(staged.packageName)
          && versionCode(staged) > versionCode(installed)
          && !signers(staged).isEmpty()
          && signers(staged).equals(signers(installed));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Offers a release only in the foreground with no other prompt open. If that exact version is
   * already staged and verified, it goes straight to the install prompt; otherwise it asks whether
   * to download and install now or later.
   */
  private void offerUpdate(ReleaseChannel release, boolean background) {
    if (!foreground || isFinishing() || isDestroyed() || updatePromptOpen) return;
    // For example, two background checks that both find version 42 produce one dialog; a manual
    // check for 42 still shows it.
    if (background && promptedVersion == release.versionCode) return;
    promptedVersion = release.versionCode;
    // getPackageArchiveInfo returns null when no staged file exists, which leads to the download
    // dialog.
    PackageInfo staged = getPackageManager().getPackageArchiveInfo(downloadedUpdate().getAbsolutePath(), 0);
    if (staged != null && versionCode(staged) == release.versionCode && readyUpdate()) {
      offerDownloadedUpdate();
      return;
    }
    showUpdateDialog(new AlertDialog.Builder(this)
        .setTitle("АвтоЖурнал " + release.versionName)
        .setMessage("Доступна новая версия.")
        .setPositiveButton("Обновить сейчас", (dialog, choice) -> downloadUpdate(release, true))
        .setNeutralButton("Скачать на потом", (dialog, choice) -> downloadUpdate(release, false))
        .setNegativeButton("Не сейчас", null));
  }

  private void offerDownloadedUpdate() {
    if (!foreground || isFinishing() || isDestroyed() || updatePromptOpen) return;
    showUpdateDialog(new AlertDialog.Builder(this)
        .setTitle("Обновление скачано")
        .setMessage("Установить проверенный APK?")
        .setPositiveButton("Установить", (dialog, choice) -> installUpdate())
        .setNegativeButton("Позже", null));
  }

  /**
   * Non-cancelable, so only a button closes it, and the dismiss listener then frees
   * updatePromptOpen for the next prompt.
   */
  private void showUpdateDialog(AlertDialog.Builder builder) {
    updatePromptOpen = true;
    AlertDialog prompt = builder.create();
    prompt.setCancelable(false);
    prompt.setCanceledOnTouchOutside(false);
    prompt.setOnDismissListener(closed -> updatePromptOpen = false);
    prompt.show();
  }

  /**
   * Downloads on the io thread and passes the body to stageUpdate; install controls whether a
   * verified APK is opened right away.
   */
  private void downloadUpdate(ReleaseChannel release, boolean install) {
    if (updateBusy) return;
    updateBusy = true;
    onlineStatus("Скачиваем и проверяем обновление…");
    io.execute(() -> {
      HttpsURLConnection connection = null;
      try {
        connection = ReleaseChannel.connect(release.apk);
        // An unknown length (-1) passes this check; copy still stops the stream past APK_LIMIT.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
            || connection.getContentLengthLong() > APK_LIMIT) throw new IOException("APK unavailable");
        stageUpdate(connection.getInputStream(), release, install);
      } catch (Exception ignored) {
        onlineStatus("Не удалось скачать обновление. Попробуй ещё раз.");
      } finally {
        if (connection != null) connection.disconnect();
        runOnUiThread(() -> updateBusy = false);
      }
    });
  }

  // Downloads into a pending file and keeps it only if hash, package, version and signers all match.
  private void stageUpdate(InputStream body, ReleaseChannel release, boolean install) {
    // Stays null until the pending file is named, so the finally block knows whether anything
    // needs deleting.
    File temporary = null;
    boolean kept = false;
    // Try-with-resources closes the response body on every path.
    try (body) {
      File staging = new File(getFilesDir(), UPDATE_DIRECTORY);
      if (!staging.isDirectory() && !staging.mkdirs()) throw new IOException("No staging directory");
      File[] leftovers = staging.listFiles();
      // Pending files more than 48 hours old (172,800,000 ms) are removed; newer ones are left as
      // they are.
      if (leftovers != null) for (File leftover : leftovers) {
        if (leftover.getName().startsWith("pending-")
            && System.currentTimeMillis() - leftover.lastModified() > 48L * 60 * 60 * 1000) leftover.delete();
      }
      String id = UUID.randomUUID().toString();
      // A random name keeps a partial download from overwriting the verified file at
      // downloadedUpdate().
      temporary = new File(staging, "pending-" + id + ".apk");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (OutputStream output = new FileOutputStream(temporary)) {
        // The SHA-256 digest is computed while streaming; an empty body or one over APK_LIMIT
        // throws.
        if (copy(new DigestInputStream(body, digest), output, APK_LIMIT) <= 0) {
          throw new IOException("Empty APK");
        }
      }
      // Hex-encodes the 32-byte digest into 64 lowercase characters; for example the byte 0x3f
      // becomes "3f". contentEquals is case-sensitive, so the channel's hash must match this
      // lowercase form.
      StringBuilder hex = new StringBuilder(64);
      for (byte part : digest.digest()) {
        hex.append(Character.forDigit((part >>> 4) & 0x0f, 16))
            .append(Character.forDigit(part & 0x0f, 16));
      }
      // On a mismatch only a status is posted; kept stays false, so the finally block deletes the
      // file.
      if (!release.sha256.contentEquals(hex)) {
        onlineStatus("Контрольная сумма APK не совпала. Файл не сохранён.");
      } else {
        PackageManager manager = getPackageManager();
        PackageInfo staged = manager.getPackageArchiveInfo(temporary.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (staged == null || !getPackageName().equals(staged.packageName)) {
          onlineStatus("Канал вернул APK другого приложения.");
        } else if (versionCode(staged) != release.versionCode
            || !release.versionName.equals(staged.versionName)) {
          onlineStatus("Версия APK отличается от указанной в канале. Файл не сохранён.");
        } else if (versionCode(staged) <= versionCode(manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES))) {
          onlineStatus("У тебя уже установлена актуальная версия.");
        } else if (signers(staged).isEmpty() || !signers(staged).equals(signers(manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)))) {
          onlineStatus("Подпись APK отличается от подписи установленного «АвтоЖурнала».");
        } else if (temporary.renameTo(downloadedUpdate())) {
          kept = true;
          runOnUiThread(() -> {
            onlineStatus("Обновление скачано. Установить его можно в настройках обновления.");
            // Auto-install happens only if the user chose install now and the activity is still in
            // the foreground; otherwise a notice points to the update settings.
            if (install && foreground && !isFinishing() && !isDestroyed()) installUpdate();
            else if (foreground && !isFinishing() && !isDestroyed()) {
              tell("Обновление скачано. Открой «Настройки → Обновление», когда будешь готов.");
            }
          });
        } else throw new IOException("Could not stage update");
      }
    } catch (Exception ignored) {
      onlineStatus("Не удалось проверить скачанный APK. Попробуй ещё раз.");
    } finally {
      // Removes the pending file on every path except a successful rename.
      if (!kept && temporary != null) temporary.delete();
    }
  }

  /**
   * Long version code, so comparisons include the major part as well as the legacy 32-bit code.
   */
  private static long versionCode(PackageInfo info) {
    return info.getLongVersionCode();
  }

  /**
   * Current APK-content signers as a set, so order does not matter. Missing signing info gives an
   * empty set, which the callers treat as a mismatch.
   */
  private static Set<Signature> signers(PackageInfo info) {
    Signature[] value = info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners() : null;
    return value == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(value));
  }

  /**
   * Re-checks the staged APK, asks for install-unknown-apps permission if needed, and otherwise
   * hands the file to the system installer through a content URI with a read grant.
   */
  private void installUpdate() {
    if (!readyUpdate()) {
      tell("Обновление недоступно. Проверь версию и скачай APK снова.");
      return;
    }
    try {
      // Without the permission, the settings screen opens and the flow resumes in onActivityResult
      // with ALLOW_UPDATE_INSTALL.
      if (!getPackageManager().canRequestPackageInstalls()) {
        Intent settings = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName()));
        waitingForInstallPermission = true;
        startActivityForResult(settings, ALLOW_UPDATE_INSTALL);
        return;
      }
      Uri uri = new Uri.Builder()
          .scheme("content")
          .authority(getPackageName() + ".attachments")
          .appendPath("update")
          .appendPath("selnelix.apk")
          .build();
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, APK_MIME)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // ClipData carries the same URI so the read grant flag also applies to it.
      intent.setClipData(ClipData.newRawUri("АвтоЖурнал", uri));
      startActivity(intent);
    } catch (Exception ignored) {
      waitingForInstallPermission = false;
      tell("Не удалось открыть установщик Android.");
    }
  }

  /**
   * Asks for a target zip named with today's ISO date; the BACKUP result then writes the archive.
   */
  private void createBackup() {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/zip").putExtra(Intent.EXTRA_TITLE, "AvtoZhurnal-" + LocalDate.now() + ".zip");
    startActivityForResult(intent, BACKUP);
  }

  /**
   * Prints HTML through a second WebView with JavaScript disabled, added behind the main view. The
   * HTML is wrapped in a page with ORIGIN as base URL, so style.css and /files/ references resolve
   * through this view's narrower interceptor.
   */
  @SuppressWarnings("deprecation")
  private void print(String html) {
    // Only one print job at a time; later calls are ignored until releasePrinter runs.
    if (printer != null) return;
    printer = new WebView(this);
    configure(printer, false);
    ViewGroup content = findViewById(android.R.id.content);
    // Index 0 places the print view beneath the main WebView, so it lays out without covering the
    // page.
    content.addView(printer, 0, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    printer.setWebViewClient(new WebViewClient() {
      private boolean started;

      // Serves only style.css and attachment files; every other path, host or scheme gets a 404.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if (!HOST.equals(uri.getHost()) || !"https".equals(uri.getScheme()) || path == null) return blocked();
        try {
          if ("/style.css".equals(path)) return response("text/css", getAssets().open("style.css"));
          // An id that passes validation but has no file makes FileInputStream throw, which also
          // ends in blocked().
          if (!path.startsWith("/files/")) return blocked();
          File selected = attachment(path.substring("/files/".length()));
          String page = uri.getQueryParameter("page");
          return page == null
              ? response(mime(selected.getName()), new FileInputStream(selected))
              : response("image/jpeg", renderPdfPage(selected, Integer.parseInt(page)));
        } catch (Exception ignored) {
          return blocked();
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
      }

      @Override public void onPageFinished(WebView view, String url) {
        // onPageFinished can fire more than once; the flag starts printing only for the first
        // call.
        if (started) return;
        started = true;
        // Print only after the rendered content is visible.
        view.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
          // Runs once the visual state containing the loaded content is ready to draw, so the
          // print adapter captures the rendered page.
          @Override public void onComplete(long marker) {
            if (isDestroyed()) return;
            try {
              PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
              PrintDocumentAdapter delegate = view.createPrintDocumentAdapter("Сервисная история");
              // Wraps the WebView's adapter only to add cleanup: each callback is forwarded, and
              // onFinish also releases the print view.
              manager.print("Сервисная история", new PrintDocumentAdapter() {
                @Override public void onStart() { delegate.onStart(); }

                @Override public void onLayout(
                    PrintAttributes old, PrintAttributes requested,
                    CancellationSignal signal, LayoutResultCallback callback, Bundle metadata) {
                  delegate.onLayout(old, requested, signal, callback, metadata);
                }

                @Override public void onWrite(
                    PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal signal, WriteResultCallback callback) {
                  delegate.onWrite(pages, destination, signal, callback);
                }

                // The finally block releases the view even when the delegate's onFinish throws.
                @Override public void onFinish() {
                  try { delegate.onFinish(); }
                  finally { releasePrinter(content, view); }
                }
              }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            } catch (RuntimeException ignored) {
              // If the print service cannot be started, the view is released here, since onFinish
              // will never run.
              releasePrinter(content, view);
              Toast.makeText(MainActivity.this, "Не удалось открыть печать PDF", Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    });
    printer.loadDataWithBaseURL(ORIGIN,
        "<!doctype html><html lang=ru><meta charset=utf-8>"
            + "<link rel=stylesheet href=style.css>"
            + "<style>#print-area{display:block}body{background:#fff}</style>"
            + "<body><div id=print-area>" + html + "</div></body></html>",
        "text/html", "UTF-8", null);
  }

  /**
   * Removes and destroys the view only if it is still the current printer, so a second release
   * call does nothing.
   */
  private void releasePrinter(ViewGroup content, WebView view) {
    if (printer != view) return;
    printer = null;
    content.removeView(view);
    view.destroy();
  }

  /**
   * The save-attachment and install-permission results are handled before the RESULT_OK check
   * because they must clear their state even when the user cancels.
   */
  @Override @SuppressWarnings("deprecation")
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The pending id is taken and cleared first, so a cancel or invalid target leaves no stale id
    // behind.
    if (requestCode == SAVE_ATTACHMENT) {
      String id = pendingAttachment;
      pendingAttachment = null;
      Uri target = resultCode == RESULT_OK && data != null ? data.getData() : null;
      // Only content targets are accepted; a missing id also ends the save.
      if (target == null || !"content".equals(target.getScheme()) || id == null) return;
      io.execute(() -> {
        try (InputStream source = new FileInputStream(attachment(id))) {
          // The "wt" mode truncates the target, so overwriting a longer existing document leaves
          // none of its old bytes.
          try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
            if (output == null || copy(source, output, FILE_LIMIT) <= 0) {
              throw new IOException("Empty file");
            }
            tell("Файл сохранён");
          }
        } catch (Exception exception) {
          tell("Не удалось сохранить файл.");
        }
      });
      return;
    }
    // The permission screen returns no useful result code, so the permission itself is queried
    // again.
    if (requestCode == ALLOW_UPDATE_INSTALL) {
      waitingForInstallPermission = false;
      if (getPackageManager().canRequestPackageInstalls()) installUpdate();
      else tell("Обновление скачано. Для установки разреши её из АвтоЖурнала.");
      return;
    }
    if (resultCode != RESULT_OK || data == null) return;
    if (requestCode == BACKUP || requestCode == RESTORE) {
      Uri uri = data.getData();
      if (uri == null) return;
      io.execute(() -> {
        try {
          // A successful restore delivers an empty "restore" batch, which signals the page to
          // reload the new state.
          if (requestCode == BACKUP) { writeBackup(uri); tell("Резервная копия сохранена"); }
          else { restoreBackup(uri); deliver("restore", new JSONArray(), ""); }
        } catch (Exception exception) {
          if (requestCode == BACKUP) tell("Не удалось сохранить резервную копию.");
          else deliver("restore", new JSONArray(), "Не удалось открыть копию. Текущий журнал сохранён.");
        }
      });
      return;
    }
    // Only the two file-picker codes remain; anything else is ignored.
    if (requestCode != RECEIPT && requestCode != ATTACHMENT) return;
    ArrayList<Uri> uris = extractUris(data);
    io.execute(() -> {
      JSONArray attachments = copyAttachments(uris);
      // The warning is shown only when fewer files were copied than URIs were collected.
      deliver(
          requestCode == RECEIPT ? "receipt" : "attachment",
          attachments,
          attachments.length() < uris.size() ? "Часть файлов не удалось открыть." : "");
    });
  }

  /**
   * Gathers content URIs from ClipData, the data URI and EXTRA_STREAM, in that order, using
   * addUri's filtering.
   */
  private ArrayList<Uri> extractUris(Intent data) {
    ArrayList<Uri> uris = new ArrayList<>();
    ClipData clip = data.getClipData();
    // Pickers with multiple selection return their items in ClipData rather than in getData().
    if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) addUri(uris, clip.getItemAt(i).getUri());
    addUri(uris, data.getData());
    if (Intent.ACTION_SEND.equals(data.getAction())) {
      addUri(uris, data.getParcelableExtra(Intent.EXTRA_STREAM));
    }
    if (Intent.ACTION_SEND_MULTIPLE.equals(data.getAction())) {
      ArrayList<Uri> streamed = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streamed != null) for (Uri uri : streamed) addUri(uris, uri);
    }
    return uris;
  }

  /**
   * Keeps content URIs only, drops duplicates and stops at 25; for example, 30 shared files keep
   * the first 25 distinct ones.
   */
  private static void addUri(ArrayList<Uri> uris, Uri uri) {
    if (uri != null && "content".equals(uri.getScheme()) && !uris.contains(uri) && uris.size() < 25) uris.add(uri);
  }

  /**
   * Copies each supported URI into a new file named by a random UUID plus an extension derived
   * from the resolver's MIME type, and returns {id, name, type} for each success. Failures are
   * skipped, and any partly written file is deleted.
   */
  private JSONArray copyAttachments(ArrayList<Uri> uris) {
    JSONArray copied = new JSONArray();
    for (Uri source : uris) {
      File temporary = null;
      try {
        String type = getContentResolver().getType(source);
        if (type == null) type = "";
        String extension;
        // Unknown or missing types skip the URI through continue, before any file is created.
        switch (type) {
          case "image/jpeg":
          case "image/jpg": extension = ".jpg"; break;
          case "image/png": extension = ".png"; break;
          case "image/webp": extension = ".webp"; break;
          case "image/gif": extension = ".gif"; break;
          case "image/heic":
          case "image/heif": extension = ".heic"; break;
          case "application/pdf": extension = ".pdf"; break;
          default: continue;
        }
        // UUID.toString() is 36 lowercase hex-and-hyphen characters, which is exactly the shape
        // validAttachmentId accepts.
        String id = UUID.randomUUID() + extension;
        String displayName = displayName(source, extension);
        temporary = attachment(id);
        try (InputStream input = getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(temporary)) {
          if (copy(input, output, FILE_LIMIT) <= 0) throw new IOException("Empty");
        }
        // The type comes from the id's extension, so an image/heif source is reported as
        // image/heic.
        copied.put(new JSONObject().put("id", id).put("name", displayName).put("type", mime(id)));
      } catch (Exception ignored) {
        if (temporary != null) temporary.delete();
      }
    }
    return copied;
  }

  /**
   * Uses the provider's DISPLAY_NAME cut to 160 characters. A missing, blank or failing name falls
   * back to "Документ" plus the extension.
   */
  private String displayName(Uri source, String extension) {
    try (Cursor cursor = getContentResolver().query(
        source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String value = cursor.getString(0);
        if (value != null && !value.trim().isEmpty()) {
          return value.substring(0, Math.min(160, value.length()));
        }
      }
    } catch (Exception ignored) { }
    return "Документ" + extension;
  }

  /**
   * Streams in 32 KiB chunks and returns the byte count; it does not close either stream.
   */
  static int copy(InputStream input, OutputStream output, int limit) throws IOException {
    if (input == null) throw new IOException("Missing stream");
    byte[] buffer = new byte[32 * 1024];
    int copied = 0;
    int read;
    while ((read = input.read(buffer)) >= 0) {
      copied += read;
      // The check runs before the write, so at most limit bytes reach the output. With limit
      // 100,000, three chunks (98,304 bytes) are written and the fourth read pushes the count to
      // 131,072 and throws.
      if (copied > limit) throw new IOException("File too large");
      output.write(buffer, 0, read);
    }
    return copied;
  }

  /**
   * Validates the journal shape and collects every attachment id it references. Missing required
   * keys make getInt or getJSONArray throw, and duplicate ids collapse into one entry.
   */
  private static Set<String> referencedFiles(JSONObject journal) throws Exception {
    HashSet<String> ids = new HashSet<>();
    // Only schema 1 is accepted, both for backup and for restore.
    if (journal.getInt("schema") != 1) throw new IOException("Invalid journal");
    // The result is unused; the call only makes a journal without a cars array throw.
    journal.getJSONArray("cars");
    for (String collection : new String[]{"events", "inbox", "entryDrafts"}) {
      // entryDrafts may be absent and then counts as empty; events and inbox are required.
      JSONArray records = ("entryDrafts".equals(collection) && !journal.has(collection))
          ? new JSONArray() : journal.getJSONArray(collection);
      for (int index = 0; index < records.length(); index++) {
        JSONArray attachments = records.getJSONObject(index).getJSONArray("attachments");
        for (int position = 0; position < attachments.length(); position++) {
          ids.add(attachments.getJSONObject(position).getString("id"));
        }
      }
    }
    return ids;
  }

  /**
   * Writes journal.json followed by files/<id> for each referenced attachment. All sizes are
   * summed and every file's presence is checked before the target is opened.
   */
  private void writeBackup(Uri target) throws Exception {
    // With no saved state, the "null" default cannot be parsed as a JSONObject, so no backup is
    // written.
    String state = prefs.getString(STATE_KEY, "null");
    Set<String> ids = referencedFiles(new JSONObject(state));
    // Byte length is counted as UTF-8, matching what is written into the entry.
    long total = state.getBytes(StandardCharsets.UTF_8).length;
    for (String id : ids) {
      File file = attachment(id);
      if (!file.isFile()) throw new IOException("Missing attachment");
      total += file.length();
    }
    // Rejecting here means nothing is written to the chosen document.
    if (total > BACKUP_LIMIT) throw new IOException("Archive too large");
    try (OutputStream output = getContentResolver().openOutputStream(target);
         ZipOutputStream archive = new ZipOutputStream(output)) {
      archive.putNextEntry(new ZipEntry("journal.json"));
      archive.write(state.getBytes(StandardCharsets.UTF_8));
      archive.closeEntry();
      for (String id : ids) {
        File file = attachment(id);
        archive.putNextEntry(new ZipEntry("files/" + id));
        // Each attachment is still capped at FILE_LIMIT while it is packed.
        try (InputStream input = new FileInputStream(file)) { copy(input, archive, FILE_LIMIT); }
        archive.closeEntry();
      }
    }
  }

  // Files are unpacked into a temporary directory first; the journal is replaced only if the archive is complete.
  private void restoreBackup(Uri source) throws Exception {
    // Unpacks into a fresh cache subdirectory; the finally block below removes it.
    Path staging = Files.createTempDirectory(getCacheDir().toPath(), "restore-");
    HashSet<String> ids = new HashSet<>();
    String state = null;
    long copied = 0;
    try {
      try (InputStream input = getContentResolver().openInputStream(source);
           ZipInputStream archive = new ZipInputStream(input)) {
        ZipEntry entry;
        while ((entry = archive.getNextEntry()) != null) {
          String name = entry.getName();
          // Only the first journal.json is read; a second copy falls into the else branch and
          // rejects the archive.
          if (name.equals("journal.json") && state == null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The bridge's save accepts up to 9,000,000 characters, which take at most three
            // UTF-8 bytes each, so the cap is 27,000,000 bytes.
            copied += copy(archive, buffer, 3 * 9_000_000);
            state = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
          } else if (name.startsWith("files/") && !entry.isDirectory()) {
            // attachment() validates the entry name, so nested paths or unknown extensions throw.
            String id = attachment(name.substring("files/".length())).getName();
            // A repeated file entry rejects the archive.
            if (!ids.add(id)) throw new IOException("Duplicate file");
            try (OutputStream output = new FileOutputStream(new File(staging.toFile(), id))) {
              // The limit is the smaller of the per-file cap and the remaining budget; for
              // example, with 1 GiB minus 10 MiB already unpacked, the next file may hold 10 MiB.
              // The minimum never exceeds FILE_LIMIT, so the int cast keeps it.
              copied += copy(archive, output, (int) Math.min(FILE_LIMIT, BACKUP_LIMIT - copied));
            }
          } else {
            throw new IOException("Invalid archive entry");
          }
          // Counts the journal and file bytes together against the one budget.
          if (copied > BACKUP_LIMIT) throw new IOException("Archive too large");
          archive.closeEntry();
        }
      }
      // The unpacked files must match the journal's references exactly; an extra or missing file
      // rejects the archive before anything is moved.
      if (state == null || !ids.equals(referencedFiles(new JSONObject(state)))) {
        throw new IOException("Incomplete archive");
      }
      for (String id : ids) {
        File destination = attachment(id);
        // A destination that already exists is kept; otherwise the staged file is moved into the
        // attachment directory.
        if (!destination.exists() && !new File(staging.toFile(), id).renameTo(destination)) {
          throw new IOException("Could not restore file");
        }
      }
      // The journal is replaced only after every file is in place. commit() is synchronous, so a
      // failed write is reported.
      if (!prefs.edit().putString(STATE_KEY, state).commit()) {
        throw new IOException("Could not restore journal");
      }
    } finally {
      // The staging directory holds only flat files, so deleting its children empties it before it
      // is removed.
      File[] leftovers = staging.toFile().listFiles();
      if (leftovers != null) for (File leftover : leftovers) leftover.delete();
      staging.toFile().delete();
    }
  }

  /**
   * Methods called by the page through window.SelneLix. They run on a WebView thread rather
   * than the UI thread, so anything touching views or UI-owned fields is posted with
   * runOnUiThread.
   */
  private final class JournalBridge {
    @JavascriptInterface public String load() { return prefs.getString(STATE_KEY, "null"); }

    @JavascriptInterface public boolean save(String value) {
      // Values over 9,000,000 characters are refused without writing; otherwise the synchronous
      // commit result is returned to the page.
      return value.length() <= 9_000_000 && prefs.edit().putString(STATE_KEY, value).commit();
    }

    /**
     * Order matters: ready is set first so the replayed actions run immediately, then buffered
     * actions are replayed and cleared, stored shares drained and reminders scheduled.
     */
    @JavascriptInterface public void ready() {
      runOnUiThread(() -> {
        ready = true;
        runJs("window.selneLixResume?.()");
        // With ready now true, queueAction runs each action instead of adding it back to the list
        // being iterated.
        for (String action : pendingActions) queueAction(action);
        pendingActions.clear();
        drainShares();
        ReminderReceiver.checkAndSchedule(MainActivity.this);
      });
    }

    @JavascriptInterface public void pick(String target) {
      runOnUiThread(() -> openPicker(target));
    }

    /**
     * "save" opens a document creator and records the id for onActivityResult. "share" and "open"
     * send a content URI carrying the display name as a query parameter through a chooser. Other
     * actions do nothing.
     */
    @JavascriptInterface public void attachmentAction(String action, String id, String displayName) {
      runOnUiThread(() -> {
        try {
          File file = attachment(id);
          if (!file.isFile()) throw new IOException("Missing attachment");
          String type = mime(id);
          if ("save".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_TITLE, displayName);
            // Set just before launching, so the result handler knows which file to copy.
            pendingAttachment = id;
            startActivityForResult(intent, SAVE_ATTACHMENT);
          } else if ("share".equals(action) || "open".equals(action)) {
            Uri uri = new Uri.Builder().scheme("content")
                .authority(getPackageName() + ".attachments").appendPath(id)
                .appendQueryParameter("name", displayName).build();
            Intent intent = "share".equals(action)
                ? new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
            // ClipData lets the read grant reach the receiving app together with EXTRA_STREAM or
            // the data URI.
            intent.setClipData(ClipData.newRawUri(displayName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "share".equals(action) ? "Поделиться файлом" : "Открыть файл"));
          }
        } catch (Exception exception) {
          // A failed save launch clears the id so that a later unrelated result does not copy it.
          if ("save".equals(action)) pendingAttachment = null;
          tell("Не удалось выполнить действие с файлом.");
        }
      });
    }

    /**
     * Returns 0 on any failure, including an invalid id, a missing file or a document that is not
     * a PDF.
     */
    @JavascriptInterface public int pdfPages(String id) {
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
              attachment(id), ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(descriptor)) {
        return renderer.getPageCount();
      } catch (Exception exception) {
        return 0;
      }
    }

    @JavascriptInterface public void printReport(String html) {
      // Reports over 6,000,000 characters are ignored without any notice to the page.
      if (html.length() <= 6_000_000) runOnUiThread(() -> print(html));
    }

    @JavascriptInterface public String installedVersion() {
      // Returns an empty string if the package lookup fails.
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
      catch (PackageManager.NameNotFoundException exception) { return ""; }
    }

    @JavascriptInterface public String releaseChannel() {
      return prefs.getString("releaseChannel", "");
    }

    /**
     * An empty value clears the channel. Non-empty values over 400 characters, or ones that
     * ReleaseChannel.address rejects, are refused without saving.
     */
    @JavascriptInterface public boolean saveReleaseChannel(String value) {
      if (value.length() > 400) return false;
      try { if (!value.isEmpty()) ReleaseChannel.address(value); }
      catch (Exception exception) { return false; }
      return prefs.edit().putString("releaseChannel", value).commit();
    }

    @JavascriptInterface public boolean releaseSignedIn() {
      return privateUpdates.connected();
    }

    @JavascriptInterface public boolean hasDownloadedUpdate() {
      return readyUpdate();
    }

    @JavascriptInterface public void installDownloadedUpdate() {
      runOnUiThread(MainActivity.this::installUpdate);
    }

    @JavascriptInterface public void checkOnlineUpdate() {
      runOnUiThread(() -> MainActivity.this.checkOnlineUpdate(false));
    }

    @JavascriptInterface public void checkManualUpdate() {
      runOnUiThread(() -> MainActivity.this.checkOnlineUpdate(true));
    }

    @JavascriptInterface public void releaseSignOut() {
      io.execute(() -> {
        privateUpdates.signOut();
        runJs("window.selneLixReleaseAccountChanged()");
        onlineStatus("Выход выполнен.");
      });
    }

    @JavascriptInterface public void backup() {
      runOnUiThread(MainActivity.this::createBackup);
    }

    /**
     * Stores the task JSON as given, together with the enabled and digest flags and an insurance
     * flag, then reschedules on the UI thread.
     */
    @JavascriptInterface public void reminders(String value, boolean allowed, boolean digest) {
      boolean insuranceAlert = false;
      try {
        JSONArray tasks = new JSONArray(value);
        for (int index = 0; index < tasks.length(); index++) {
          // The flag is true if any task has insurance true; a parse error leaves it false while
          // the raw tasks are still stored.
          insuranceAlert |= tasks.getJSONObject(index).optBoolean("insurance");
        }
      } catch (Exception ignored) { }
      getSharedPreferences("notifications", MODE_PRIVATE).edit()
          .putString("tasks", value).putBoolean("insurance", insuranceAlert)
          .putBoolean("enabled", allowed)
          .putBoolean("digest", digest)
          .apply();
      runOnUiThread(() -> ReminderReceiver.checkAndSchedule(MainActivity.this));
    }

    /**
     * The runtime request is needed only on API 33 and later when the permission is not yet
     * granted; the answer arrives in onRequestPermissionsResult with code 201.
     */
    @JavascriptInterface public void notificationPermission() {
      runOnUiThread(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 201);
        }
      });
    }

    /**
     * Reflects the system-level notification switch for this app, which is separate from the
     * runtime permission.
     */
    @JavascriptInterface public boolean notificationsEnabled() {
      return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    @JavascriptInterface public void openNotificationSettings() {
      runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
    }
  }
}
