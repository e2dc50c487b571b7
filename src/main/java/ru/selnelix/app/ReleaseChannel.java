/*
 * A release channel: a small JSON document, read over HTTPS, that names the newest version of the
 * app and the APK that carries it, together with the APK's SHA-256 hash.
 */
package ru.selnelix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One release as the channel describes it. MainActivity compares versionCode with the installed
 * version, downloads apk and checks it against sha256.
 */
final class ReleaseChannel {
  /**
   * Cap on a channel or sign-in answer's body; a longer one is refused.
   */
  private static final int BODY_LIMIT = 64 * 1024;

  final long versionCode;
  final String versionName;
  final URL apk;
  final String sha256;

  private ReleaseChannel(long versionCode, String versionName, URL apk, String sha256) {
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.apk = apk;
    this.sha256 = sha256;
  }

  /**
   * Accepts only an absolute https address with a host.
   */
  static URL address(String value) throws IOException {
    try {
      URI uri = new URI(value);
      if ("https".equals(uri.getScheme()) && uri.getHost() != null) return uri.toURL();
    } catch (Exception ignored) { }
    throw new MalformedURLException("Not an https address");
  }

  /**
   * 401 and 403 mean the channel wants a signed-in account; any other answer but 200, or a body
   * without the four fields, is a failure.
   */
  static ReleaseChannel read(URL address) throws IOException {
    HttpsURLConnection connection = connect(address);
    try {
      int code = connection.getResponseCode();
      if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN) {
        throw new PrivateUpdates.AccessRequired();
      }
      if (code != HttpsURLConnection.HTTP_OK) throw new IOException("Channel answered " + code);
      JSONObject release = new JSONObject(text(connection.getInputStream()));
      String sha256 = release.getString("sha256");
      if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid hash");
      return new ReleaseChannel(release.getLong("versionCode"), release.getString("versionName"),
          address(release.getString("apk")), sha256);
    } catch (JSONException malformed) {
      throw new IOException("Invalid channel", malformed);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The private channel's host gets the signed-in session's token; no other host ever sees it,
   * so such a request does not follow redirects either.
   */
  static HttpsURLConnection connect(URL address) throws IOException {
    URLConnection opened = address.openConnection();
    if (!(opened instanceof HttpsURLConnection)) throw new IOException("Not https");
    HttpsURLConnection connection = (HttpsURLConnection) opened;
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    String token = PrivateUpdates.session;
    if (token != null && PrivateUpdates.HOST.equals(address.getHost())) {
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    return connection;
  }

  /**
   * Reads a UTF-8 body of at most BODY_LIMIT bytes and closes it.
   */
  static String text(InputStream body) throws IOException {
    try (InputStream input = body) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      MainActivity.copy(input, buffer, BODY_LIMIT);
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
