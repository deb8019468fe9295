// Stand-in for the app's API server (can't be had): upload tokens, the update check for the
// release it was started with, the upload form (only for tokens it issued) and the stored files.
// Start alone: java -cp target/classes apiserver.ApiServer PORT VERCODE VERNAME LEVEL
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private final HttpServer server;
    private final String base;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ApiServer(int port, long verCode, String verName, int level) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/server/token", exchange -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"success\":true,\"token\":\"" + token + "\",\"bucket_url\":\"" + base + "/files/\"}");
        });
        server.createContext("/madmin/checkupdate", exchange -> reply(exchange, 200, String.format(
                "{\"Android\":{\"verCode\":%d,\"verName\":\"%s\",\"log\":\"版本 %s\",\"url\":\"%s/files/DormerexAdmin-%s.apk\",\"level\":%d}}",
                verCode, verName, verName, base, verName, level)));
        server.createContext("/files/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
        });
        server.createContext("/", this::upload);
    }

    public String base() {
        return base;
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** multipart/form-data with the fields token, key and file. */
    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split >= 0 && name.find() && name.start() < split) {
                fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        String key = fields.get("key");
        if (!tokens.contains(fields.get("token"))) {
            reply(exchange, 401, "{\"error\":\"invalid token\"}");
        } else if (key == null || fields.get("file") == null) {
            reply(exchange, 400, "{\"error\":\"missing file\"}");
        } else {
            files.put(key, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
            reply(exchange, 200, "{\"key\":\"" + key + "\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2],
                Integer.parseInt(args[3])).start();
        System.out.println("API server on " + server.base());
    }
}
