/*
 * Replacement for the app server and Aliyun OSS, for tests and the example run on this machine (not project code).
 * Paths under /ips/ are the app server; every other path is OSS (/<bucket>/<key>, or /<key> with Host <bucket>.oss.example).
 * The app server speaks HTTPS on 127.0.0.1:10086, with the key and certificate of the JVM's default SSL context (the
 * build's keystore, see pom.xml); OSS also answers plain HTTP on 10087, the port of the app's OSS endpoint setting.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    public static final int PORT = 10086;
    private static final int OSS_PORT = 10087;
    public static final String BUCKET = "example-bucket";
    private static final String OSS_HOST = "oss.example";
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();
    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter SHOW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, String> FOLDERS = Map.of("1", "picture", "2", "video", "3", "record", "4", "web");
    private static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "mp4", "video/mp4", "m4a", "audio/mp4");
    private static ReplacementServer instance;

    private final Gson gson = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    private final Map<String, String> avatars = new ConcurrentHashMap<>();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> evidences = new CopyOnWriteArrayList<>();
    private final List<JsonObject> statusUpdates = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();
    private final Set<String> cutAnswers = ConcurrentHashMap.newKeySet();
    private final Map<String, String> refusals = new ConcurrentHashMap<>();

    private ReplacementServer() {
    }

    /** Starts the server on 127.0.0.1:10086 and 10087 the first time it is called in this JVM. */
    public static synchronized ReplacementServer get() {
        if (instance == null) {
            ReplacementServer server = new ReplacementServer();
            server.start();
            instance = server;
        }
        return instance;
    }

    private void start() {
        ExecutorService pool = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            for (HttpServer each : new HttpServer[]{server, HttpServer.create(new InetSocketAddress("127.0.0.1", OSS_PORT), 0)}) {
                each.createContext("/", this::handle);
                each.setExecutor(pool);
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                pool.submit(each::start).get();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + PORT + " and " + OSS_PORT, e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the replacement server", e);
        }
    }

    // ---- API for tests ----

    public void addUser(String uuid, int availableTimes) {
        users.put(uuid, availableTimes);
    }

    public Integer availableTimes(String uuid) {
        return users.get(uuid);
    }

    public void markPaid(String orderNo) {
        paidOrders.add(orderNo);
    }

    public void putObject(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data.clone());
    }

    public byte[] object(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }

    public List<Map<String, Object>> evidences() {
        return copies(evidences);
    }

    public List<Map<String, Object>> statusUpdates() {
        return copies(statusUpdates);
    }

    /** The next answer to this app server path breaks off halfway through its body. */
    public void cutNextAnswer(String path) {
        cutAnswers.add(path);
    }

    /** The next request to this app server path is refused with this message, whatever it asks. */
    public void refuseNext(String path, String message) {
        refusals.put(path, message);
    }

    /** Whether a refusal set by refuseNext is still to be sent. */
    public boolean refusalPending(String path) {
        return refusals.containsKey(path);
    }

    public String avatar(String uuid) {
        return avatars.get(uuid);
    }

    public String url(String bucket, String key) {
        return "http://" + OSS_HOST + ":" + OSS_PORT + "/" + bucket + "/" + key;
    }

    private List<Map<String, Object>> copies(List<JsonObject> records) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject record : records) {
            list.add(gson.fromJson(record, MAP_TYPE));
        }
        return list;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/ips/")) {
                handleApp(ex, path, new String(body, StandardCharsets.UTF_8));
            } else {
                handleOss(ex, path, body);
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void handleApp(HttpExchange ex, String path, String body) throws IOException {
        String refused = refusals.remove(path);
        if (refused != null) {
            sendJson(ex, 200, refusal(refused));
            return;
        }
        if (path.equals("/ips/cure/getFileName")) {
            String name = "IPS" + LocalDateTime.now().format(NAME_TIME) + sequence.incrementAndGet();
            sendJson(ex, 200, ok(json("fileName", name)));
            return;
        }
        JsonObject request = parseObject(body);
        if (request == null) {
            sendJson(ex, 200, refusal("request body must be a JSON object"));
            return;
        }
        switch (path) {
            case "/ips/cure/uploadCureInfo":
                sendJson(ex, 200, uploadCureInfo(request));
                break;
            case "/ips/evid/updateEvidStatus":
                statusUpdates.add(request);
                sendJson(ex, 200, ok(null));
                break;
            case "/ips/user/getUserinfo":
                sendJson(ex, 200, userInfo(text(request, "UUID")));
                break;
            case "/ips/user/updateAvatar":
                sendJson(ex, 200, updateAvatar(text(request, "UUID"), text(request, "avatar")));
                break;
            case "/ips/order/syncNotify":
                String orderNo = text(request, "orderNo");
                sendJson(ex, 200, orderNo != null && paidOrders.contains(orderNo) ? ok(null) : refusal("未支付"));
                break;
            default:
                sendJson(ex, 404, refusal("no such API: " + path));
        }
    }

    private JsonObject uploadCureInfo(JsonObject request) throws IOException {
        String hash = text(request, "hash");
        String uuid = text(request, "UUID");
        String name = text(request, "name");
        String folder = FOLDERS.get(String.valueOf(text(request, "evidType")));
        if (hash == null) {
            return refusal("hash is missing");
        } else if (uuid == null || !users.containsKey(uuid)) {
            return unknownUser(uuid);
        } else if (name == null) {
            return refusal("name is missing");
        } else if (folder == null) {
            return refusal("evidType must be 1, 2, 3 or 4");
        }
        String fileName = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        String time = LocalDateTime.now().format(SHOW_TIME);
        String base = "certificate/" + folder + "/" + fileName;
        putObject(BUCKET, base + ".pdf", certificate(fileName, folder, hash, time));
        JsonObject proof = json("hash", hash, "name", name, "time", time);
        putObject(BUCKET, base + ".ips", gson.toJson(proof).getBytes(StandardCharsets.UTF_8));
        users.computeIfPresent(uuid, (key, count) -> count - 1);
        evidences.add(request);
        return ok(json("fileName", fileName, "pdfUrl", url(BUCKET, base + ".pdf"),
                "ipsUrl", url(BUCKET, base + ".ips")));
    }

    private byte[] certificate(String fileName, String folder, String hash, String time) throws IOException {
        String[] lines = {"File name: " + fileName, "Type: " + folder, "SHA-256: " + hash, "Time: " + time};
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 18);
                content.newLineAtOffset(60, 720);
                content.showText("IPS Evidence Certificate");
                content.setFont(PDType1Font.HELVETICA, 10);
                for (String line : lines) {
                    content.newLineAtOffset(0, -28);
                    content.showText(ascii(line));
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static String ascii(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            builder.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return builder.toString();
    }

    private JsonObject userInfo(String uuid) {
        Integer count = uuid == null ? null : users.get(uuid);
        return count == null ? unknownUser(uuid) : ok(json("avaiTimes", String.valueOf(count)));
    }

    private JsonObject updateAvatar(String uuid, String avatar) {
        if (uuid == null || !users.containsKey(uuid)) {
            return unknownUser(uuid);
        } else if (avatar == null) {
            return refusal("avatar is missing");
        }
        avatars.put(uuid, avatar);
        return ok(json("imgUrl", url(BUCKET, avatar)));
    }

    private static JsonObject unknownUser(String uuid) {
        return refusal(uuid == null ? "UUID is missing" : "unknown user: " + uuid);
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A non-empty string or number value of the key, else null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        String text = value.getAsString();
        return text.isEmpty() ? null : text;
    }

    private static JsonObject json(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "0");
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject refusal(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "1");
        answer.add("data", JsonNull.INSTANCE);
        answer.addProperty("resultMsg", message);
        return answer;
    }

    private void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        if (cutAnswers.remove(ex.getRequestURI().getPath())) {
            // Closing the exchange short of the announced length drops the connection.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes, 0, bytes.length / 2);
            ex.getResponseBody().flush();
            return;
        }
        send(ex, status, bytes);
    }

    // ---- OSS ----

    private void handleOss(HttpExchange ex, String path, byte[] body) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String bucket;
        String key;
        if (host.endsWith("." + OSS_HOST)) {
            bucket = host.substring(0, host.length() - OSS_HOST.length() - 1);
            key = path.substring(1);
        } else {
            int slash = path.indexOf('/', 1);
            bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        // A request that names only a bucket is refused with 400 here, whereas OSS treats it as a
        // bucket call (a GET, for example, lists the bucket's objects).
        if (bucket.isEmpty() || key.isEmpty()) {
            ossError(ex, 400, "InvalidObjectName", "The request names no bucket and object key.");
            return;
        }
        String id = bucket + "/" + key;
        // No Authorization header or signature is checked here, so any request is served; OSS
        // rejects a wrong signature with 403 SignatureDoesNotMatch.
        switch (ex.getRequestMethod()) {
            case "PUT":
                // The query string is never read, so an OSS UploadPart request (PUT with
                // ?partNumber=&uploadId=) replaces the whole object here instead of storing one
                // part.
                objects.put(id, body);
                ex.getResponseHeaders().set("ETag", etag(body));
                ex.sendResponseHeaders(200, -1);
                break;
            case "GET":
            case "HEAD":
                byte[] data = objects.get(id);
                if (data == null) {
                    ossError(ex, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    sendObject(ex, key, data);
                }
                break;
            case "DELETE":
                objects.remove(id);
                ex.sendResponseHeaders(204, -1);
                break;
            default:
                // POST, which OSS uses to start and complete multipart uploads and for append
                // uploads, gets 405 here.
                ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    private void sendObject(HttpExchange ex, String key, byte[] data) throws IOException {
        String extension = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        // OSS answers with the Content-Type stored at upload; here it is chosen again from the
        // key's extension on each read, so a.PDF gives application/pdf and an unknown extension
        // gives application/octet-stream.
        ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));
        ex.getResponseHeaders().set("ETag", etag(data));
        String range = ex.getRequestHeaders().getFirst("Range");
        // A suffix range such as bytes=-100 fails this pattern and gets the whole object with 200
        // here, whereas OSS answers it with the last 100 bytes.
        if (range == null || !range.trim().matches("bytes=\\d+-\\d*")) {
            send(ex, 200, data);
            return;
        }
        String[] parts = range.trim().substring("bytes=".length()).split("-", -1);
        long start = Long.parseLong(parts[0]);
        long end = parts[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(parts[1]), data.length - 1);
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ossError(ex, 416, "InvalidRange", "The requested range is not satisfiable.");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, part);
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void ossError(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId></Error>";
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        send(ex, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the bytes; a HEAD request gets the same headers and no body. */
    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
