/*
 * Exercises MainActivity end to end through AppHost. Each test starts the Activity, usually
 * signals that the page is ready, drives the bridge or the Activity's callbacks, and checks the
 * resulting scripts, started intents, written files and served responses. Together the tests cover
 * journal storage, shortcut actions, shared and picked files, serving attachments and PDF pages,
 * saving and sharing, printing, ZIP backup and restore, the notification permission, confirm
 * dialogs and the back key. Files come from the harness's documents folder.
 */
package ru.selnelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobsTest extends AppHost {
  /**
   * Base address of the page's own requests; request() appends files/<id> to it to fetch
   * attachments.
   */
  static final String PAGE = "https://appassets.androidplatform.net/";
  /**
   * A few bytes that stand in for a .jpg image; saving, sharing and backup are each checked
   * against them byte for byte.
   */
  static final byte[] IMAGE = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
  /**
   * A readable two-page PDF. ISO-8859-1 turns each character into one byte. Page 3 takes its
   * portrait MediaBox from its parent and page 4 sets a landscape one of its own, and pdfPages is
   * expected to answer 2.
   */
  static final byte[] PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
      + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n"
      + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
      + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n"
      + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

  /**
   * ready is the page's signal that it has loaded; shortcutsWaitForThePage shows that actions are
   * held back until it arrives.
   */
  void startReady() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    call("ready");
    settle();
  }

  /**
   * Builds the journal text that tests save, back up and restore: one car and one expense event
   * with an attachment entry per id. With no ids the attachments array is empty. Tests compare it
   * as an exact string after load.
   */
  static String journal(String... ids) {
    StringBuilder attachments = new StringBuilder();
    for (String id : ids) {
      attachments.append(attachments.length() > 0 ? "," : "")
          .append("{\"id\":\"").append(id).append("\",\"name\":\"Чек\",\"type\":\"image/jpeg\"}");
    }
    return "{\"schema\":1,\"cars\":[{\"id\":\"c1\",\"name\":\"Лада\"}],\"events\":[{\"id\":\"e1\",\"carId\":\"c1\","
        + "\"kind\":\"expense\",\"date\":\"2026-12-01\",\"amount\":1500,\"attachments\":[" + attachments
        + "]}],\"inbox\":[],\"reminders\":[],\"notify\":false,\"digest\":false}";
  }

  @Test public void journalIsSavedAndLoaded() throws Exception {
    startReady();
    // Before anything is saved, load answers the string null, not a Java null.
    assertEquals("null", call("load"));
    assertEquals(true, call("save", journal()));
    // A journal of 9,000,001 characters must be refused with false. The last load proves the
    // earlier save survived the refusal.
    char[] huge = new char[9_000_001];
    Arrays.fill(huge, ' ');
    assertEquals(false, call("save", new String(huge)));
    assertEquals(journal(), call("load"));
  }

  @Test public void shortcutsWaitForThePage() throws Exception {
    // The launch action maps to the expense action, but no script runs before ready.
    start(new Intent("ru.selnelix.app.EXPENSE"));
    assertFalse(ran("window.selneLixAction(\"expense\")"));
    call("ready");
    settle();
    assertTrue(ran("window.selneLixAction(\"expense\")"));
    // Once the page is ready, an intent arriving at the running Activity is passed on at once,
    // without settle.
    controller.newIntent(new Intent("ru.selnelix.app.INBOX"));
    assertTrue(ran("window.selneLixAction(\"inbox\")"));
  }

  @Test public void sharedFilesStayUntilThePageTakesThem() throws Exception {
    startReady();
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            document("a.jpg", IMAGE), document("b.jpg", IMAGE), document("note.txt", new byte[]{1}))));
    controller.newIntent(share);
    settle();
    JSONArray batch = delivered("window.selneLixFiles('shared',");
    assertEquals(2, batch.length());
    // The script is rebuilt from the delivered array so that it matches the recorded text exactly.
    // Answering false leaves one entry in the journal preferences' incoming list, and answering
    // true empties it, so shared files wait until the page takes them.
    String script = "window.selneLixFiles('shared'," + batch + ",'')";
    answer(script, "false");
    assertEquals(1, new JSONArray(activity.getSharedPreferences("journal", 0).getString("incoming", "")).length());
    answer(script, "true");
    assertEquals(0, new JSONArray(activity.getSharedPreferences("journal", 0).getString("incoming", "")).length());

    // A share whose file cannot be opened still reaches the page, as an empty list with a message.
    // This call uses double quotes, unlike the single-quoted delivery above.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, document("gone.jpg", null)));
    settle();
    assertTrue(ran("window.selneLixFiles(\"shared\",[],\"Файл не удалось открыть.\")"));
  }

  @Test public void pickedFilesReachTheForm() throws Exception {
    startReady();
    call("pick", "receipt");
    // peek inspects the picker intent without taking it off the queue of started activities.
    Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // Files arrive in the order picked, each with a name and a type.
    JSONArray files = pickReceipt(document("a.jpg", IMAGE), document("b.pdf", PDF));
    assertEquals(2, files.length());
    assertEquals("a.jpg", files.getJSONObject(0).getString("name"));
    assertEquals("application/pdf", files.getJSONObject(1).getString("type"));

    // When one of two documents cannot be opened, the last script carries the partial-failure
    // message.
    pickReceipt(document("c.jpg", IMAGE), document("gone.jpg", null));
    assertTrue(RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1).endsWith(",\"Часть файлов не удалось открыть.\")"));
  }

  /**
   * Ids come back from the pick. A PDF page is served as a JPEG through the page query. A page
   * beyond the count, an id with another extension, or a path climbing out of the folder each
   * answers 404, and pdfPages answers 0 for an image.
   */
  @Test public void attachmentsAndPdfPagesAreServed() throws Exception {
    startReady();
    JSONArray files = pickReceipt(document("a.jpg", IMAGE), document("b.pdf", PDF));
    String image = files.getJSONObject(0).getString("id");
    String pdf = files.getJSONObject(1).getString("id");
    assertEquals(200, request(PAGE + "files/" + image).getStatusCode());
    assertEquals("image/jpeg", request(PAGE + "files/" + image).getMimeType());
    assertEquals(2, call("pdfPages", pdf));
    assertEquals("image/jpeg", request(PAGE + "files/" + pdf + "?page=1").getMimeType());
    assertEquals(404, request(PAGE + "files/" + pdf + "?page=5").getStatusCode());
    assertEquals(404, request(PAGE + "files/" + image.replace(".jpg", ".exe")).getStatusCode());
    assertEquals(404, request(PAGE + "files/../shared_prefs/journal.xml").getStatusCode());
    assertEquals(0, call("pdfPages", image));
  }

  @Test public void attachmentIsSavedToADocument() throws Exception {
    startReady();
    String id = pickReceipt(document("a.jpg", IMAGE)).getJSONObject(0).getString("id");
    // Saving starts a create-document request, and the chosen Uri receives the attachment's bytes.
    call("attachmentAction", "save", id, "Чек.jpg");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document("saved.jpg", new byte[0])));
    settle();
    assertArrayEquals(IMAGE, read(document("saved.jpg", null)));

    call("attachmentAction", "save", id, "Чек.jpg");
    create = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A cancelled result must write nothing even though it carries a Uri, so that document stays
    // empty.
    shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, new Intent().setData(document("cancelled.jpg", new byte[0])));
    settle();
    assertEquals(0, read(document("cancelled.jpg", null)).length);
  }

  @Test public void sharedAttachmentOpensThroughTheProvider() throws Exception {
    startReady();
    String id = pickReceipt(document("b.pdf", PDF)).getJSONObject(0).getString("id");
    // The display name Чек.pdf differs from the stored file's name, the id. The provider's query
    // can only answer it from the name parameter, so the shared Uri must carry that parameter.
    call("attachmentAction", "share", id, "Чек.pdf");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("ru.selnelix.app.attachments", stream.getAuthority());
    try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(PDF, input.readAllBytes());
    }
    try (Cursor cursor = activity.getContentResolver().query(stream, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("Чек.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
    // Neither path resolves to a stored attachment or to the update APK in
    // AttachmentProvider.file, so each open must throw FileNotFoundException.
    for (String path : new String[]{"x.pdf", "update/../x"}) {
      try {
        activity.getContentResolver().openInputStream(Uri.parse("content://ru.selnelix.app.attachments/" + path));
        fail(path);
      } catch (FileNotFoundException expected) { }
    }
  }

  @Test public void reportIsPrintedOnceAtATime() throws Exception {
    startReady();
    // Printing adds a second WebView at index 0 and loads the report inside a print-area div. A
    // second call while the first is active adds no further view.
    call("printReport", "<h1>Сервисная история</h1>");
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals(2, content.getChildCount());
    WebView printer = (WebView) content.getChildAt(0);
    assertTrue(shadowOf(printer).getLastLoadDataWithBaseURL().data.contains("<div id=print-area><h1>Сервисная история</h1></div>"));
    call("printReport", "<h1>Второй</h1>");
    assertEquals(2, content.getChildCount());
  }

  /**
   * Runs a backup through to the create-document answer and returns what was written to the
   * target. An empty array means nothing was written.
   */
  byte[] backup() throws Exception {
    call("backup");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("application/zip", create.getType());
    Uri target = document("backup.zip", new byte[0]);
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
    settle();
    return read(target);
  }

  /**
   * Restoring goes through the same pick entry point with the kind restore, and the archive
   * arrives as a document.
   */
  void restore(byte[] archive) throws Exception {
    call("pick", "restore");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("restore.zip", archive)));
    settle();
  }

  static Map<String, byte[]> unzip(byte[] archive) throws Exception {
    Map<String, byte[]> entries = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(archive))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
    }
    return entries;
  }

  /**
   * Entries are written in HashMap order, so nothing here depends on their sequence.
   */
  static byte[] zip(Map<String, byte[]> entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
      }
    }
    return bytes.toByteArray();
  }

  @Test public void backupIsWrittenAndRestored() throws Exception {
    startReady();
    String id = pickReceipt(document("a.jpg", IMAGE)).getJSONObject(0).getString("id");
    call("save", journal(id));
    // The archive holds journal.json with the exact saved text and files/<id> with each
    // attachment's bytes.
    byte[] archive = backup();
    Map<String, byte[]> entries = unzip(archive);
    assertEquals(journal(id), new String(entries.get("journal.json"), StandardCharsets.UTF_8));
    assertArrayEquals(IMAGE, entries.get("files/" + id));

    // The journal is replaced and the attachment file deleted; the restore must bring back both,
    // then report an empty list with no message.
    call("save", journal());
    new java.io.File(activity.getFilesDir(), "attachments/" + id).delete();
    restore(archive);
    assertEquals(journal(id), call("load"));
    assertEquals(200, request(PAGE + "files/" + id).getStatusCode());
    assertTrue(ran("window.selneLixFiles(\"restore\",[],\"\")"));

    // Each Л takes two bytes in UTF-8, so this journal of about 4.6 million characters fills
    // roughly 9.2 million bytes in journal.json. The restore must still accept it. assertTrue
    // keeps a failure from printing the huge strings.
    String large = journal().replace("Лада", "Л".repeat(4_600_000));
    call("save", large);
    archive = backup();
    call("save", journal());
    restore(archive);
    assertTrue(large.equals(call("load")));
  }

  @Test public void brokenBackupsChangeNothing() throws Exception {
    startReady();
    // The journal lists an attachment for which no file was ever stored, so the backup fails.
    // Nothing is written to the target and a notice is shown.
    call("save", journal("00000000-0000-0000-0000-000000000000.jpg"));
    assertEquals(0, backup().length);
    assertTrue(ran("window.selneLixNotice(\"Не удалось сохранить резервную копию.\")"));

    String warning = "window.selneLixFiles(\"restore\",[],\"Не удалось открыть копию. Текущий журнал сохранён.\")";
    Map<String, byte[]> extra = new HashMap<>();
    // First an archive holding a file the journal does not list, then one with no journal.json:
    // both are refused with the same warning.
    extra.put("journal.json", journal().getBytes(StandardCharsets.UTF_8));
    extra.put("files/11111111-1111-1111-1111-111111111111.jpg", IMAGE);
    restore(zip(extra));
    assertTrue(ran(warning));
    // Clearing the scripts makes the second ran check prove that the warning was shown again.
    RecordingWebView.scripts.clear();
    extra.remove("journal.json");
    restore(zip(extra));
    assertTrue(ran(warning));
    // After both refusals the journal saved before them is still loaded.
    assertEquals(journal("00000000-0000-0000-0000-000000000000.jpg"), call("load"));
  }

  @Test public void notificationPermissionAnswerReachesThePage() throws Exception {
    startReady();
    call("notificationPermission");
    // The Activity asks with request code 201, so the result below must use the same code.
    assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.POST_NOTIFICATIONS},
        new int[]{PackageManager.PERMISSION_DENIED});
    // The page is told on the main looper, which must be idled before the script shows up.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(ran("window.selneLixNotificationPermissionChanged?.()"));
  }

  @Test public void confirmAndBackGoToThePageFirst() throws Exception {
    startReady();
    boolean[] answers = new boolean[2];
    for (int index = 0; index < 2; index++) {
      int which = index;
      JsResult result = new JsResult(done -> answers[which] = done.getResult());
      // Each confirm shows a native dialog with the page's message. The positive button answers
      // true and the negative one false through the JsResult.
      shadowOf(web).getWebChromeClient().onJsConfirm(web, PAGE, "Удалить запись?", result);
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      assertEquals("Удалить запись?", shadowOf(dialog).getMessage().toString());
      dialog.getButton(index == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
      shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    assertTrue(answers[0]);
    assertFalse(answers[1]);

    // Back first asks the page. The answer true means the page handled it and the Activity stays;
    // false lets the Activity finish.
    String back = "window.selneLixBack && window.selneLixBack()";
    activity.onBackPressed();
    answer(back, "true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    answer(back, "false");
    assertTrue(activity.isFinishing());
  }
}
