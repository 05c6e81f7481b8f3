/*
 * Serves JSON over the JDK HTTP server: each handler parses the request body as a JSON object,
 * lets a synchronized method read or change the in-memory maps, and replies with status 200. A
 * scan request is settled by the product found for its tag id. A newtime other than the text null
 * stores the decoded time. Otherwise any stored time must match the decoded oldtime before the
 * scan is logged and the media paths are returned. Callers construct it, use url() and call stop()
 * when done.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend at Constants.URL, which can't be had here: a small working server
 * on the JDK's HTTP server, listening on 127.0.0.1 at a free port, with its state in memory. It
 * keeps accounts, the time last written to each tag and each tag's scans; products come from
 * stubs/data/products.txt and their media from stubs/media.
 */
public class BackendStub {

    /** One scan of a tag, as /register/request records it. */
    public record Scan(long time, String email, String longitude, String latitude) {
    }

    private final Path dir;
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String[]> products = new HashMap<>();
    private final Map<String, String> tagTimes = new HashMap<>();
    private final Map<String, List<Scan>> scans = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts the server on the stubs folder dir (products.txt in data/, files in media/). */
    public BackendStub(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("data/products.txt"))) {
            String[] fields = line.split("\\|");
            if (!line.startsWith("#") && fields.length == 3) {
                products.put(fields[0].trim(), new String[] {paths(fields[1]), paths(fields[2])});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register/account", exchange -> answer(exchange, registerAccount(body(exchange))));
        server.createContext("/login/account", exchange -> answer(exchange, login(body(exchange))));
        server.createContext("/register/request", exchange -> answer(exchange, registerRequest(body(exchange))));
        server.createContext("/media/", this::media);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the requests to /register/request, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Scan> scans(String tagId) {
        return new ArrayList<>(scans.getOrDefault(tagId, List.of()));
    }

    /** The decoded time last written to the tag, or null. */
    public synchronized String tagTime(String tagId) {
        return tagTimes.get(tagId);
    }

    private synchronized JsonObject registerAccount(JsonObject body) {
        String email = text(body, "email");
        boolean ok = !passwords.containsKey(email) && Arrays.stream(
                new String[] {"firstName", "lastName", "email", "password"})
                .noneMatch(key -> text(body, key).isEmpty());
        if (ok) {
            passwords.put(email, text(body, "password"));
        }
        return status(ok);
    }

    private synchronized JsonObject login(JsonObject body) {
        String password = passwords.get(text(body, "login"));
        return status(password != null && password.equals(text(body, "password")));
    }

    private synchronized JsonObject registerRequest(JsonObject body) {
        requests.add(body.toString());
        String id = text(body, "id");
        String[] product = products.get(id);
        JsonObject answer = new JsonObject();
        if (product == null) {
            answer.addProperty("not_found", "No product has the tag " + id);
        } else if (!text(body, "newtime").equals("null")) {
            tagTimes.put(id, decode(text(body, "newtime")));
            answer.addProperty("status", "1");
        } else if (tagTimes.containsKey(id) && !tagTimes.get(id).equals(decode(text(body, "oldtime")))) {
            answer.addProperty("error", "The tag holds another time than the one last written to it");
        } else {
            List<Scan> tagScans = scans.computeIfAbsent(id, key -> new ArrayList<>());
            tagScans.add(new Scan(System.currentTimeMillis(), text(body, "email"),
                    text(body, "longitude"), text(body, "latitude")));
            answer.addProperty("image", product[0]);
            answer.addProperty("video", product[1]);
            answer.addProperty("openedText", tagScans.size() == 1 ? "First scan of this product"
                    : "Scanned " + tagScans.size() + " times, first on");
            answer.addProperty("openedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new Date(tagScans.get(0).time())));
        }
        return answer;
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = dir.resolve("media").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file));
    }

    // Comma-separated paths as the array-like text that ProductActivity splits, e.g. ["/media/a.png"].
    private static String paths(String field) {
        return new Gson().toJson(Arrays.stream(field.split(",")).map(String::trim).toArray());
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject status(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "1" : "0");
        return answer;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
