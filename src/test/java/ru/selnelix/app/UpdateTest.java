package ru.selnelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Update check, download, verification, install and sign-in against stubs/UpdateServer. */
public class UpdateTest extends AppHost {
  /**
   * A directory named by a JVM system property, holding sign.p12, tls.p12 and update.apk; when the
   * property is unset, the paths begin with "null" and setup fails.
   */
  static final String UPDATE = System.getProperty("update");
  HttpsServer server;
  Path apk;

  @Before public void installedAppIsSigned() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(UPDATE + "/sign.p12")) { keys.load(input, "changeit".toCharArray()); }
    SigningInfo signing = new SigningInfo();
    // The certificate under alias "app" becomes the installed package's only signature.
    shadowOf(signing).setSignatures(new Signature[]{new Signature(keys.getCertificate("app").getEncoded())});
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.getInternalMutablePackageInfo("ru.selnelix.app").signingInfo = signing;
    packages.setCanRequestPackageInstalls(true);
    // A temp copy, so a test can overwrite it, as apkWithAnotherHashIsNotKept does, without
    // touching the shared file.
    apk = Files.createTempFile("update", ".apk");
    Files.copy(Path.of(UPDATE, "update.apk"), apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  @After public void stop() {
    if (server != null) server.stop(0);
  }

  void serve(String versionCode, String versionName) throws Exception {
    server = UpdateServer.start(UPDATE + "/tls.p12", "changeit", apk.toString(), versionCode, versionName,
        "driver@example.com", "верный пароль");
    start(new Intent(Intent.ACTION_MAIN));
    call("ready");
  }

  boolean status(String text) {
    // The text is placed inside double quotes unescaped, so it must contain no double quote or
    // backslash.
    return ran("window.selneLixUpdateStatus(\"" + text + "\")");
  }

  AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  void press(int button) throws Exception {
    dialog().getButton(button).performClick();
    // settle() lets the work started by the click finish before the caller asserts.
    settle();
  }

  void checkChannel() throws Exception {
    // saveReleaseChannel must accept the HTTPS address; otherwise the check below has no channel.
    assertTrue((Boolean) call("saveReleaseChannel", "https://updates.example/release.json"));
    call("checkManualUpdate");
    settle();
  }

  @Test public void newerReleaseIsDownloadedVerifiedAndInstalled() throws Exception {
    // versionCode 2 is offered, while versionCode 1 is not (see installedVersionIsNotOffered); the
    // dialog title carries the versionName.
    serve("2", "1.1");
    checkChannel();
    assertEquals("АвтоЖурнал 1.1", shadowOf(dialog()).getTitle().toString());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(true, call("hasDownloadedUpdate"));
    // Pressing install downloads the APK, verifies it and starts an install whose data is the
    // app's content URI; reading that URI back must give exactly the served bytes.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("content://ru.selnelix.app.attachments/update/selnelix.apk", install.getData().toString());
    assertEquals(MainActivity.APK_MIME, activity.getContentResolver().getType(install.getData()));
    try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(Files.readAllBytes(apk), input.readAllBytes());
    }
  }

  @Test public void installedVersionIsNotOffered() throws Exception {
    serve("1", "1.0");
    checkChannel();
    assertTrue(status("У тебя уже установлена актуальная версия."));
  }

  @Test public void apkWithAnotherHashIsNotKept() throws Exception {
    serve("2", "1.1");
    // The server hashed the original APK when serve started but reads the file again on each
    // download, so the announced sha256 no longer matches these three bytes.
    Files.write(apk, new byte[]{1, 2, 3});
    checkChannel();
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(status("Контрольная сумма APK не совпала. Файл не сохранён."));
    assertEquals(false, call("hasDownloadedUpdate"));
    // The mismatch leaves nothing in the update directory.
    assertEquals(0, new File(activity.getFilesDir(), MainActivity.UPDATE_DIRECTORY).list().length);
  }

  @Test public void channelMustBeHttps() throws Exception {
    serve("2", "1.1");
    // With no channel saved yet, the manual check only reports that an HTTPS address is needed.
    call("checkManualUpdate");
    assertTrue(status("Сначала укажи HTTPS-адрес канала обновлений."));
    // An http address is refused, and the stored channel stays empty.
    assertFalse((Boolean) call("saveReleaseChannel", "http://updates.example/release.json"));
    assertEquals("", call("releaseChannel"));
    assertTrue((Boolean) call("saveReleaseChannel", "https://updates.example/release.json"));
    assertEquals("https://updates.example/release.json", call("releaseChannel"));
  }

  void signIn(String email, String password) throws Exception {
    // The sign-in dialog's view is a layout whose first two children are the email field and the
    // password field.
    LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
    ((EditText) fields.getChildAt(0)).setText(email);
    ((EditText) fields.getChildAt(1)).setText(password);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  @Test public void privateChannelAsksToSignIn() throws Exception {
    serve("2", "1.1");
    // The private channel answers 401 without an issued token, so a sign-in dialog appears instead
    // of an update.
    call("checkOnlineUpdate");
    settle();
    assertEquals("Вход в канал обновлений", shadowOf(dialog()).getTitle().toString());
    signIn("", "пароль");
    LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
    // An empty email is flagged on the field itself, and the dialog stays open.
    assertEquals("Введи почту", ((EditText) fields.getChildAt(0)).getError().toString());
    assertTrue(dialog().isShowing());

    // A wrong password gets 401 from the sign-in path; the app reports it and stays signed out.
    signIn("driver@example.com", "неверный");
    assertTrue(status("Не удалось войти. Проверь почту и пароль."));
    assertEquals(false, call("releaseSignedIn"));

    call("checkOnlineUpdate");
    settle();
    // The correct pair yields a token; the check then goes on to the update dialog, and the page's
    // account-changed call is made.
    signIn("driver@example.com", "верный пароль");
    assertEquals(true, call("releaseSignedIn"));
    assertTrue(ran("window.selneLixReleaseAccountChanged()"));
    assertEquals("АвтоЖурнал 1.1", shadowOf(dialog()).getTitle().toString());

    call("releaseSignOut");
    settle();
    assertEquals(false, call("releaseSignedIn"));
    // Signing out also clears the static PrivateUpdates.session.
    assertNull(PrivateUpdates.session);
  }
}
