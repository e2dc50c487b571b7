/*
 * Stand-in for the app's update server and its sign-in service, which can't be had here. HTTPS
 * on loopback with a self-signed certificate; it serves:
 *   POST /auth/v1/sign-in            email and password as a form; the one account given below
 *                                    gets {"token": random}, anything else 401
 *   GET  /functions/v1/aj-update-channel/release.json
 *                                    the built-in (private) channel, only with a token it issued
 *   GET  /release.json               the same channel, public, for manual checks
 *   GET  /selnelix.apk               the APK itself
 * The channel's sha256 is computed from the APK when the server starts, and its apk address
 * points back at this server.
 *
 * java stubs/ru/selnelix/app/UpdateServer.java KEYSTORE.p12 STOREPASS APK VERSIONCODE VERSIONNAME EMAIL PASSWORD [PORT]
 */
package ru.selnelix.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a loopback HTTPS server that gives a random token to the one configured email and password,
 * and serves the release JSON. The JSON goes out on a public path, and on a private path only with
 * a Bearer token it issued. It also serves the APK, whose SHA-256 it hashed once at start, and
 * builds the channel's apk address from each request's Host header. Issued tokens live only in
 * memory and never expire, so a restart ends every session.
 */
public final class UpdateServer {
  public static HttpsServer start(String... args) throws Exception {
    char[] storePassword = args[1].toCharArray();
    Path apk = Path.of(args[2]);
    String versionCode = args[3], versionName = args[4], email = args[5], password = args[6];
    int port = args.length > 7 ? Integer.parseInt(args[7]) : 443;
    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
    Set<String> tokens = ConcurrentHashMap.newKeySet();

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[0])) { keys.load(input, storePassword); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, storePassword);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try (exchange) {
        String path = exchange.getRequestURI().getPath();
        String channel = "{\"versionCode\": " + versionCode + ", \"versionName\": \"" + versionName
            + "\", \"apk\": \"https://" + exchange.getRequestHeaders().getFirst("Host")
            + "/selnelix.apk\", \"sha256\": \"" + sha256 + "\"}";
        if (path.equals("/auth/v1/sign-in") && exchange.getRequestMethod().equals("POST")) {
          Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          if (!email.equals(form.get("email")) || !password.equals(form.get("password"))) {
            answer(exchange, 401, "application/json", "{\"error\": \"invalid credentials\"}".getBytes());
            return;
          }
          byte[] random = new byte[24];
          new SecureRandom().nextBytes(random);
          String token = HexFormat.of().formatHex(random);
          tokens.add(token);
          answer(exchange, 200, "application/json", ("{\"token\": \"" + token + "\"}").getBytes());
        } else if (path.equals("/functions/v1/aj-update-channel/release.json")) {
          String authorization = exchange.getRequestHeaders().getFirst("Authorization");
          boolean issued = authorization != null && authorization.startsWith("Bearer ")
              && tokens.contains(authorization.substring("Bearer ".length()));
          if (issued) answer(exchange, 200, "application/json", channel.getBytes());
          else answer(exchange, 401, "application/json", "{\"error\": \"sign in\"}".getBytes());
        } else if (path.equals("/release.json")) {
          answer(exchange, 200, "application/json", channel.getBytes());
        } else if (path.equals("/selnelix.apk")) {
          answer(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else {
          answer(exchange, 404, "text/plain", new byte[0]);
        }
      }
    });
    server.start();
    return server;
  }

  private static Map<String, String> form(String body) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : body.split("&")) {
      int split = pair.indexOf('=');
      if (split > 0) {
        fields.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
      }
    }
    return fields;
  }

  private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(args);
    System.out.println("Update stand-in on https://localhost:" + server.getAddress().getPort() + "/");
  }
}
