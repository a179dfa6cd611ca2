/*
 * STAND-IN for the three servers the app talks to: the MDM server, the deploy (OTA) server and the
 * fleet/ingest server. It is not part of the app. One plain-JDK HTTP server on 127.0.0.1 answers
 * all three from what it holds in its data folder:
 *   enrolled.properties      camera id -> HMAC key it issued (kept across runs)
 *   refused-devices          device ids whose enrollment it refuses (one a line; set by a run)
 *   commands/<device_id>     queued MDM commands, one a line (set by a run)
 *   policies/<serial>.json   a policy waiting for that device (set by a run); .applied once fetched
 *   ota/<serial>.json        a queued OTA job {job_id, firmware_url, firmware_target}; .done on ACK
 *   received/<camera_id>/    uploaded files and stream frames
 *   requests.log             one line for each request it answered
 * Start: java com.sellelio.stubs.ServerStandIn [dataDir] [port]  (port 0 picks a free one).
 */
package com.sellelio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServerStandIn implements AutoCloseable {

    /** HeartbeatScheduler.MDM_DEVICE_SECRET: what the devices send in X-Device-Secret. */
    public static final String DEVICE_SECRET = "MDM_DEVICE_SECRET_PLACEHOLDER";

    private final Path data;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    public ServerStandIn(Path data, int port) throws IOException {
        this.data = data;
        Files.createDirectories(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Path data() {
        return data;
    }

    /** The lines of requests.log so far. */
    public List<String> log() throws IOException {
        Path log = data.resolve("requests.log");
        return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "target/server-data");
        ServerStandIn s = new ServerStandIn(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Server stand-in on " + s.url() + ", data in " + dir.toAbsolutePath());
    }

    // ── Dispatch ────────────────────────────────────────────────────────────

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] p = path.split("/");
        Reply r;
        try {
            if (method.equals("POST") && path.equals("enroll")) r = enroll(body);
            else if (method.equals("POST") && p.length == 2 && p[0].equals("heartbeat")) r = json(200, "{}", "device " + p[1]);
            else if (method.equals("POST") && p.length == 2 && p[0].equals("command")) r = command(p[1]);
            else if (method.equals("GET") && p.length == 2 && p[0].equals("policy")) r = devicePolicy(p[1]);
            else if (path.startsWith("api/mdm/") || path.startsWith("api/deploy/")) r = secured(ex, method, p, body);
            else if (method.equals("GET") && path.equals("api/camera/health")) r = json(200, "{\"status\":\"ok\"}", "");
            else if (method.equals("POST") && path.equals("api/camera/heartbeat")) r = fleetHeartbeat(ex, body);
            else if (method.equals("POST") && path.startsWith("api/camera/")) r = signed(ex, p[2], body);
            else r = json(404, "{\"error\":\"not found\"}", "");
        } catch (RuntimeException e) {
            r = json(400, "{\"error\":" + gson.toJson(String.valueOf(e.getMessage())) + "}", e.toString());
        }
        String line = method + " /" + path + " -> " + r.code + (r.note.isEmpty() ? "" : " " + r.note);
        System.out.println("[server] " + line);
        Files.writeString(data.resolve("requests.log"), line + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static final class Reply {
        final int code;
        final String body;
        final String note;

        Reply(int code, String body, String note) {
            this.code = code;
            this.body = body;
            this.note = note;
        }
    }

    private static Reply json(int code, String body, String note) {
        return new Reply(code, body, note);
    }

    // ── MDM ─────────────────────────────────────────────────────────────────

    private Reply enroll(byte[] body) throws IOException {
        JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String deviceId = req.has("deviceId") ? req.get("deviceId").getAsString() : "";
        Path refused = data.resolve("refused-devices");
        if (deviceId.isEmpty() || Files.exists(refused) && Files.readAllLines(refused).contains(deviceId)) {
            return json(403, "{\"error\":\"enrollment refused\"}", "device " + deviceId + " refused");
        }
        Properties keys = enrolled();
        String cameraId = String.format("CAM-%04d", keys.size() + 1);
        byte[] key = new byte[32];
        random.nextBytes(key);
        String hmacKey = hex(key);
        keys.setProperty(cameraId, hmacKey);
        try (Writer w = new FileWriter(data.resolve("enrolled.properties").toFile())) {
            keys.store(w, "camera id = HMAC key");
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("cameraId", cameraId);
        resp.addProperty("hmacKey", hmacKey);
        resp.add("certUrl", null);
        resp.addProperty("serverUrl", url());
        return json(200, gson.toJson(resp), "device " + deviceId + " -> " + cameraId);
    }

    private Reply command(String deviceId) throws IOException {
        Path queue = data.resolve("commands").resolve(deviceId);
        List<String> lines = Files.exists(queue) ? Files.readAllLines(queue) : new ArrayList<>();
        if (lines.isEmpty()) return json(200, "{\"command\":null}", "none queued");
        String next = lines.remove(0);
        Files.write(queue, lines);
        JsonObject resp = new JsonObject();
        resp.addProperty("command", next);
        resp.add("params", new JsonObject());
        return json(200, gson.toJson(resp), next);
    }

    private Reply devicePolicy(String deviceId) throws IOException {
        Path file = policyFile(deviceId);
        return file == null ? json(404, "{}", "no policy") : json(200, Files.readString(file), "");
    }

    /** The waiting policy, or else the one last applied. */
    private Path policyFile(String id) {
        Path waiting = data.resolve("policies").resolve(id + ".json");
        Path applied = data.resolve("policies").resolve(id + ".json.applied");
        return Files.exists(waiting) ? waiting : Files.exists(applied) ? applied : null;
    }

    /** MDM heartbeat and policy, and the deploy server: X-Device-Secret required. */
    private Reply secured(HttpExchange ex, String method, String[] p, byte[] body) throws IOException {
        if (!DEVICE_SECRET.equals(ex.getRequestHeaders().getFirst("X-Device-Secret"))) {
            return json(401, "{\"error\":\"bad device secret\"}", "");
        }
        String path = String.join("/", p);
        if (method.equals("POST") && path.equals("api/mdm/heartbeat")) {
            JsonObject hb = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String serial = hb.get("serial").getAsString();
            boolean waiting = Files.exists(data.resolve("policies").resolve(serial + ".json"));
            return json(200, "{\"policy_update\":" + waiting + "}", hb.toString());
        }
        if (method.equals("GET") && p.length == 4 && path.startsWith("api/mdm/policy/")) {
            Path waiting = data.resolve("policies").resolve(p[3] + ".json");
            Path file = policyFile(p[3]);
            if (file == null) return json(404, "{}", "no policy");
            String policy = Files.readString(file);
            if (file.equals(waiting)) Files.move(waiting, data.resolve("policies").resolve(p[3] + ".json.applied"));
            return json(200, "{\"policy\":" + policy + "}", "");
        }
        if (method.equals("GET") && p.length == 5 && path.startsWith("api/deploy/ota/poll/")) {
            Path job = data.resolve("ota").resolve(p[4] + ".json");
            if (!Files.exists(job)) return json(200, "{\"ota_pending\":false}", "");
            JsonObject resp = JsonParser.parseString(Files.readString(job)).getAsJsonObject();
            resp.addProperty("ota_pending", true);
            return json(200, gson.toJson(resp), "job " + resp.get("job_id"));
        }
        if (method.equals("POST") && path.equals("api/deploy/ota/ack")) {
            JsonObject ack = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            Path job = data.resolve("ota").resolve(ack.get("serial").getAsString() + ".json");
            if (Files.exists(job)) Files.move(job, data.resolve("ota").resolve(ack.get("serial").getAsString() + ".json.done"));
            return json(200, "{}", ack.toString());
        }
        return json(404, "{\"error\":\"not found\"}", "");
    }

    // ── Fleet / ingest ──────────────────────────────────────────────────────

    private Reply fleetHeartbeat(HttpExchange ex, byte[] body) {
        String cameraId = ex.getRequestHeaders().getFirst("X-Camera-ID");
        if (cameraId == null) return json(401, "{\"error\":\"no camera id\"}", "");
        return json(200, "{}", new String(body, StandardCharsets.UTF_8));
    }

    /** ingest, sos, custodia and stream: each must carry a valid X-Agent-HMAC. */
    private Reply signed(HttpExchange ex, String what, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> form = new HashMap<>();
        JsonObject jsonBody = null;
        if (type.startsWith("multipart/form-data")) form = multipart(type, body);
        else jsonBody = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();

        List<String[]> claims = new ArrayList<>();
        if (form.containsKey("camera_id") && form.containsKey("timestamp")) {
            claims.add(new String[] {form.get("camera_id").text(), form.get("timestamp").text()});
        }
        if (jsonBody != null && jsonBody.has("camera_id") && jsonBody.has("timestamp")) {
            claims.add(new String[] {jsonBody.get("camera_id").getAsString(), jsonBody.get("timestamp").getAsString()});
        }
        String headerId = ex.getRequestHeaders().getFirst("X-Camera-ID");
        String headerTs = ex.getRequestHeaders().getFirst("X-Timestamp");
        if (headerId != null && headerTs != null) claims.add(new String[] {headerId, headerTs});
        List<String> signatures = ex.getRequestHeaders().getOrDefault("X-Agent-HMAC", new ArrayList<>());

        String cameraId = null;
        Properties keys = enrolled();
        for (String[] claim : claims) {
            String key = keys.getProperty(claim[0]);
            if (key != null && signatures.contains(hmac(key, claim[0] + ":" + claim[1]))) cameraId = claim[0];
        }
        if (cameraId == null) return json(401, "{\"error\":\"bad signature\"}", what + " refused");

        String note;
        if (what.equals("ingest") || what.equals("stream")) {
            Part file = form.get(what.equals("ingest") ? "file" : "frame");
            if (file == null || file.filename == null) return json(400, "{\"error\":\"no file\"}", what);
            Path dir = data.resolve("received").resolve(cameraId);
            Files.createDirectories(dir);
            String name = what.equals("stream") ? "frame_" + form.get("timestamp").text() + "_" + System.nanoTime() + ".jpg"
                : Paths.get(file.filename).getFileName().toString();
            Files.write(dir.resolve(name), file.content);
            note = cameraId + " " + name + " (" + file.content.length + " bytes, " + file.type + ")";
        } else if (jsonBody != null) {
            note = jsonBody.toString();
        } else {
            StringBuilder sb = new StringBuilder(cameraId);
            form.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v.text()));
            note = sb.toString();
        }
        return json(200, "{\"status\":\"ok\"}", note);
    }

    private Properties enrolled() throws IOException {
        Properties keys = new Properties();
        Path file = data.resolve("enrolled.properties");
        if (Files.exists(file)) {
            try (Reader r = new FileReader(file.toFile())) {
                keys.load(r);
            }
        }
        return keys;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static final class Part {
        String filename;
        String type;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /** multipart/form-data: each part's name, filename, type and content. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length();
        while (pos > 0 && pos + 2 <= body.length && body[pos] == '\r') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, sep, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) part.filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            part.type = headers.matches("(?is).*content-type:.*") ? headers.replaceAll("(?is).*content-type:\\s*([^\r\n]+).*", "$1") : "text/plain";
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, end - headersEnd - 4);
            part.content = content.toByteArray();
            parts.put(name, part);
            pos = end + sep.length;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
