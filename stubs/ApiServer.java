/*
 * Stand-in for the web API, for local runs and tests only; the real API cannot be
 * reached from here. It answers the calls that com.crashlytics.api.WebApi makes, from what it is
 * sent and what lies in its data folder.
 *
 * Start: java -cp target/developer-tools.jar stubs/ApiServer.java <port> <data folder>
 * (port 0 picks a free one). It listens on 127.0.0.1 and prints its base URL.
 *
 *   POST /api/v1/<apiKey>/deobs            stores the file part as <data>/deobs/<apiKey>/<uuid>.zip
 *                                          and the other fields, one "name=value" a line, in
 *                                          <data>/deobs/<apiKey>/<uuid>.fields
 *   GET  /api/v1/sdks/<service>/android?version=V
 *                                          200 with the newest jar in <data>/sdks/<service>/ when it
 *                                          is newer than V, else 204
 *   GET  /downloads/<service>/<jar>        the jar's bytes
 */
import com.crashlytics.tools.android.SDKManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ApiServer {
  private static final Pattern DEOBS = Pattern.compile("/api/v1/([^/]+)/deobs");
  private static final Pattern SDK = Pattern.compile("/api/v1/sdks/([^/]+)/android");
  private static final Pattern DOWNLOAD = Pattern.compile("/downloads/([^/]+/[^/]+\\.jar)");
  private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

  private static File data;
  private static String baseUrl;

  public static void main(String[] args) throws IOException {
    data = new File(args[1]);
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ApiServer::handle);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    System.out.println(baseUrl);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Matcher m;
      File jar;
      if ((m = DEOBS.matcher(path)).matches() && exchange.getRequestMethod().equals("POST")) {
        storeDeobs(exchange, m.group(1));
      } else if ((m = SDK.matcher(path)).matches()) {
        String query = exchange.getRequestURI().getRawQuery();
        String version = URLDecoder.decode(query.substring(query.indexOf("version=") + 8),
            StandardCharsets.UTF_8);
        answerSdk(exchange, m.group(1), version);
      } else if ((m = DOWNLOAD.matcher(path)).matches()
          && (jar = new File(data, "sdks/" + m.group(1))).isFile()) {
        reply(exchange, 200, Files.readAllBytes(jar.toPath()));
      } else {
        reply(exchange, 404, new byte[0]);
      }
    } catch (Exception e) {
      e.printStackTrace();
      reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Splits the multipart body; bytes are kept one char each through ISO-8859-1. */
  private static void storeDeobs(HttpExchange exchange, String apiKey) throws IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String body = new String(exchange.getRequestBody().readAllBytes(),
        StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new LinkedHashMap<>();
    String file = null;
    for (String part : body.split(Pattern.quote(boundary))) {
      int headerEnd = part.indexOf("\r\n\r\n");
      if (headerEnd < 0) continue;
      String headers = part.substring(0, headerEnd);
      String value = part.substring(headerEnd + 4, part.length() - 2);
      Matcher name = PART_NAME.matcher(headers);
      if (!name.find()) continue;
      if (headers.contains("filename=")) file = value;
      else fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
          StandardCharsets.UTF_8));
    }
    String uuid = fields.get("resource[uuid]");
    if (file == null || uuid == null) {
      reply(exchange, 400, "file part and resource[uuid] are required".getBytes());
      return;
    }
    File folder = new File(data, "deobs/" + apiKey);
    folder.mkdirs();
    Files.write(new File(folder, uuid + ".zip").toPath(),
        file.getBytes(StandardCharsets.ISO_8859_1));
    StringBuilder lines = new StringBuilder();
    fields.forEach((k, v) -> lines.append(k).append('=').append(v).append('\n'));
    Files.write(new File(folder, uuid + ".fields").toPath(),
        lines.toString().getBytes(StandardCharsets.UTF_8));
    reply(exchange, 201, new byte[0]);
  }

  private static void answerSdk(HttpExchange exchange, String service, String version)
      throws IOException {
    File newest = null;
    String newestVersion = version;
    File[] jars = new File(data, "sdks/" + service).listFiles((d, n) -> n.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      String jarVersion;
      try (JarFile jarFile = new JarFile(jar)) {
        jarVersion = SDKManager.getVersion(jarFile.getManifest());
      }
      if (jarVersion != null
          && SDKManager.VERSION_STRING_COMPARATOR.compare(jarVersion, newestVersion) > 0) {
        newest = jar;
        newestVersion = jarVersion;
      }
    }
    if (newest == null) {
      reply(exchange, 204, null);
      return;
    }
    File notes = new File(newest.getParentFile(), "release_notes.txt");
    String json = JSONObject.toJSONString(Map.of("name", newest.getName(),
        "bundle_identifier", service, "platform", "android", "latest_version", newestVersion,
        "latest", Map.of("download_url", baseUrl + "/downloads/" + service + "/" + newest.getName(),
            "release_notes", notes.isFile() ? Files.readString(notes.toPath()).trim() : "")));
    reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) out.write(body);
    }
  }
}
