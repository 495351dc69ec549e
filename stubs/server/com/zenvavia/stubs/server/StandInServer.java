/*
 * STAND-IN SERVER for the app's backend, its OSS file storage and the OSS upload callback, which
 * cannot be had here. It does their work on this machine, in memory:
 * - the API over HTTPS (port 18443, the certificate of src/main/res/raw/server.pem, which the app
 *   pins): sign-in, notes with paging and delete info, labels, feedback, recognition results and the
 *   recognition key, the two shop lists (shops.json), and STS credentials with the OSS paths;
 * - OSS over HTTP (port 18080): objects are put with an issued STS token, deleted and served for
 *   download; a put's callback attaches the file to its note; the shop lists' pictures (shop/);
 * - the handwriting recognition service on the same port: a request sealed with the recognition key
 *   the API issued is opened, and, as no recognizer can be had, the answer names what was written:
 *   the number of strokes and of points, in the language asked for.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.zenvavia.stubs.server.StandInServer
 */
package com.zenvavia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final int API_PORT = 18443;
    public static final int OSS_PORT = 18080;
    public static final String BUCKET = "aiwrite";
    static final int ERROR_TOKEN = 1001;
    static final int ERROR_PARAMS = 1002;
    static final int ERROR_NOT_FOUND = 1003;

    private final Gson gson = new Gson();
    private final File dataDir;
    private HttpsServer api;
    private ServerSocket ossSocket;

    /** uid -> user {uid, name, accessToken, expireTime, refreshToken} */
    final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** uid -> noteId -> note, as the app's NoteEntity */
    final Map<String, Map<String, JsonObject>> notes = new ConcurrentHashMap<>();
    /** uid -> deleted note ids, with the time of deletion */
    final Map<String, Map<String, Long>> deleted = new ConcurrentHashMap<>();
    /** uid -> labelId -> name */
    final Map<String, Map<String, String>> labels = new ConcurrentHashMap<>();
    /** noteId -> {recgTime, language, recgData} */
    final Map<String, JsonObject> recognitions = new ConcurrentHashMap<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    /** "bucket/key" -> bytes */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> stsTokens = new ConcurrentHashMap<>();
    private long ids = System.currentTimeMillis();

    public StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/server"));
        server.start();
        System.out.println("stand-in server: API https://127.0.0.1:" + API_PORT + "/, OSS http://127.0.0.1:" + OSS_PORT);
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SunJSSE");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        // the JDK's own TLS: inside Robolectric another provider comes first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", this::handleApi);
        api.start();
        // the stand-in sign-in accounts' picture (MobSDK.getAvatarUrl)
        objects.put("avatar.png", Files.readAllBytes(new File(dataDir, "avatar.png").toPath()));
        // the shop lists' pictures: a plain placeholder each
        for (File picture : new File(dataDir, "shop").listFiles()) {
            objects.put("shop/" + picture.getName(), Files.readAllBytes(picture.toPath()));
        }
        ossSocket = new ServerSocket(OSS_PORT, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread ossThread = new Thread(this::serveOss, "stand-in OSS");
        ossThread.setDaemon(true);
        ossThread.start();
    }

    public void stop() {
        api.stop(0);
        try {
            ossSocket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Starts the server in a JVM of its own on this machine (so that no test host's security
     * providers take part in its TLS), and returns once it listens.
     */
    public static Process startProcess(File dataDir) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                StandInServer.class.getName(), dataDir.getPath()).redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in server")) {
            process.destroy();
            throw new IOException("stand-in server did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the server's log is dropped
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    private synchronized String newId() {
        return String.valueOf(++ids);
    }

    // ---------------------------------------------------------------- API

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath().replaceAll("^/|/$", "");
            Object reply;
            switch (path) {
                case "user/authenticate":
                    reply = authenticate(p.get("name"), p.get("password"), null);
                    break;
                case "user/third/authenticate":
                    reply = authenticate(null, null, p.get("thirdType") + ":" + p.get("thirdUId"));
                    break;
                case "aliyun/oss/sts":
                    send(ex, 200, "application/json", gson.toJson(sts(p)).getBytes(StandardCharsets.UTF_8));
                    return;
                case "note/recognize/api/get": {
                    // the app asks at its start, before anyone signs in: the key is the app's
                    String app = p.getOrDefault("appId", "app");
                    JsonObject key = new JsonObject();
                    key.addProperty("apiType", "ocr");
                    key.addProperty("apiId", "standin-" + app);
                    key.addProperty("apiKey", Integer.toHexString(app.hashCode()));
                    reply = ok(key);
                    break;
                }
                case "user/getShop":
                case "user/getInternationShop":
                    reply = user(p) == null ? error(ERROR_TOKEN) : ok(shops(path.endsWith("getShop") ? "cn" : "en"));
                    break;
                default:
                    String uid = user(p);
                    reply = uid == null ? error(ERROR_TOKEN) : userRequest(path, uid, p);
            }
            send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object userRequest(String path, String uid, Map<String, String> p) {
        switch (path) {
            case "note/get":
                return ok(noteList(uid, p));
            case "note/edit":
                return editNote(uid, p);
            case "note/clear":
                return clearNote(uid, p.get("noteId"));
            case "note/label/get":
                return ok(labelList(uid));
            case "note/label/edit":
                return editLabel(uid, p);
            case "user/feedback":
                if (blank(p.get("opinion"))) {
                    return error(ERROR_PARAMS);
                }
                synchronized (feedback) {
                    feedback.add(p);
                }
                return ok(new JsonObject());
            case "note/recognize/get": {
                JsonObject r = recognitions.get(p.get("noteId") == null ? "" : p.get("noteId"));
                return ok(r != null ? r : new JsonObject());
            }
            case "note/recognize/upload": {
                JsonObject r = new JsonObject();
                r.addProperty("recgTime", p.get("uploadTime"));
                r.addProperty("language", p.get("language"));
                r.addProperty("recgData", p.get("recgData"));
                recognitions.put(p.get("noteId"), r);
                return ok(new JsonObject());
            }
            default:
                return error(ERROR_NOT_FOUND);
        }
    }

    private Object authenticate(String name, String password, String thirdId) {
        // a phone number is verified on the phone (SMS), so the number alone signs in
        if (thirdId == null && blank(name)) {
            return error(ERROR_PARAMS);
        }
        String login = thirdId != null ? thirdId : name;
        JsonObject user = users.values().stream()
                .filter(u -> login.equals(u.get("login").getAsString())).findFirst().orElse(null);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("uId", newId());
            user.addProperty("login", login);
            users.put(user.get("uId").getAsString(), user);
        }
        user.addProperty("accessToken", UUID.randomUUID().toString());
        user.addProperty("refreshToken", UUID.randomUUID().toString());
        user.addProperty("expireTime", String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        JsonObject info = user.deepCopy();
        info.remove("login");
        return ok(info);
    }

    /** The signed-in user's id, or null when uId and accessToken do not match. */
    private String user(Map<String, String> p) {
        JsonObject u = users.get(p.get("uId") == null ? "" : p.get("uId"));
        return u != null && u.get("accessToken").getAsString().equals(p.get("accessToken")) ? p.get("uId") : null;
    }

    private JsonObject noteList(String uid, Map<String, String> p) {
        int number = Integer.parseInt(p.getOrDefault("number", "20"));
        String listType = p.getOrDefault("listType", "0");
        String filter = p.getOrDefault("filterContent", "");
        List<JsonObject> all = new ArrayList<>(notesOf(uid).values());
        all.sort((a, b) -> Long.compare(b.get("modifyTime").getAsLong(), a.get("modifyTime").getAsLong()));
        List<JsonObject> matching = all.stream().filter(n -> {
            if ("1".equals(listType)) {
                return n.has("noteName") && n.get("noteName").getAsString().contains(filter);
            }
            if ("2".equals(listType)) {
                for (JsonElement l : n.getAsJsonArray("label")) {
                    if (filter.equals(l.getAsJsonObject().get("id").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        JsonObject deleteInfo = new JsonObject();
        JsonArray deleteList = new JsonArray();
        List<JsonObject> page;
        String latest = p.get("latestGetTime");
        if (latest != null) {
            // the notes changed since then, and the ones deleted since then
            long since = Long.parseLong(latest);
            deleteInfo.addProperty("deleteType", "increment");
            deleted.getOrDefault(uid, new HashMap<>()).forEach((id, at) -> {
                if (at >= since) {
                    deleteList.add(id);
                }
            });
            page = matching.stream().filter(n -> n.get("modifyTime").getAsLong() >= since).collect(Collectors.toList());
        } else {
            // a page adds to what the device holds and deletes nothing
            deleteInfo.addProperty("deleteType", "increment");
            int from = 0;
            String before = p.get("beforeNoteId");
            if (!blank(before)) {
                from = matching.size();
                for (int i = 0; i < matching.size(); i++) {
                    if (before.equals(matching.get(i).get("noteId").getAsString())) {
                        from = i + 1;
                        break;
                    }
                }
            }
            page = matching.subList(Math.min(from, matching.size()), Math.min(from + number, matching.size()));
        }
        deleteInfo.add("deleteList", deleteList);
        JsonObject result = new JsonObject();
        result.addProperty("totalCount", matching.size());
        result.addProperty("pageCount", (matching.size() + number - 1) / Math.max(1, number));
        result.addProperty("currentPage", 1);
        result.add("deleteInfo", deleteInfo);
        result.add("list", gson.toJsonTree(page));
        return result;
    }

    private Map<String, JsonObject> notesOf(String uid) {
        return notes.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
    }

    private Object editNote(String uid, Map<String, String> p) {
        Map<String, JsonObject> mine = notesOf(uid);
        String operate = p.getOrDefault("noteOperate", "");
        JsonObject note;
        switch (operate) {
            case "0":
                note = new JsonObject();
                note.addProperty("noteId", newId());
                note.add("label", new JsonArray());
                note.add("recordFiles", new JsonArray());
                JsonObject images = new JsonObject();
                images.add("imgData", new JsonArray());
                note.add("imageFiles", images);
                break;
            case "1":
            case "2":
                note = mine.get(p.getOrDefault("noteId", ""));
                if (note == null) {
                    return error(ERROR_NOT_FOUND);
                }
                break;
            default:
                return error(ERROR_PARAMS);
        }
        String noteId = note.get("noteId").getAsString();
        if ("2".equals(operate)) {
            mine.remove(noteId);
            deleted.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).put(noteId, System.currentTimeMillis());
        } else {
            note.addProperty("noteName", p.getOrDefault("noteName", ""));
            note.addProperty("createTime", Long.parseLong(p.getOrDefault("createTime", "0")));
            note.addProperty("modifyTime", System.currentTimeMillis());
            JsonArray noteLabels = new JsonArray();
            for (JsonElement id : JsonParser.parseString(p.getOrDefault("labelList", "[]")).getAsJsonArray()) {
                String name = labels.getOrDefault(uid, new HashMap<>()).get(id.getAsString());
                if (name != null) {
                    JsonObject l = new JsonObject();
                    l.addProperty("id", id.getAsString());
                    l.addProperty("content", name);
                    noteLabels.add(l);
                }
            }
            note.add("label", noteLabels);
            mine.put(noteId, note);
        }
        JsonObject result = new JsonObject();
        result.addProperty("noteId", noteId);
        result.addProperty("dotPath", "aiwrite/app/dotData/");
        result.addProperty("recordPath", "aiwrite/app/record/");
        result.addProperty("imagePath", "aiwrite/app/dotPicture/");
        return ok(result);
    }

    /** Clears a note's content: its strokes, pictures and recordings. */
    private Object clearNote(String uid, String noteId) {
        JsonObject note = notesOf(uid).get(noteId == null ? "" : noteId);
        if (note == null) {
            return error(ERROR_NOT_FOUND);
        }
        note.remove("dotFiles");
        note.add("recordFiles", new JsonArray());
        JsonObject images = new JsonObject();
        images.add("imgData", new JsonArray());
        note.add("imageFiles", images);
        note.addProperty("modifyTime", System.currentTimeMillis());
        return ok(new JsonObject());
    }

    private JsonObject labelList(String uid) {
        JsonArray list = new JsonArray();
        labels.getOrDefault(uid, new LinkedHashMap<>()).forEach((id, name) -> {
            JsonObject l = new JsonObject();
            l.addProperty("labelId", id);
            l.addProperty("labelName", name);
            list.add(l);
        });
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    /** editType 0 adds a label, 1 renames one, 2 deletes one (and takes it off the notes). */
    private Object editLabel(String uid, Map<String, String> p) {
        Map<String, String> mine = labels.computeIfAbsent(uid, k -> new LinkedHashMap<>());
        String editType = p.getOrDefault("editType", "");
        String id = p.get("labelId");
        String name = p.get("labelName");
        synchronized (mine) {
            if ("0".equals(editType)) {
                if (blank(name) || mine.containsValue(name)) {
                    return error(ERROR_PARAMS);
                }
                id = newId();
                mine.put(id, name);
            } else if (id == null || !mine.containsKey(id)) {
                return error(ERROR_NOT_FOUND);
            } else if ("1".equals(editType) && !blank(name)) {
                mine.put(id, name);
            } else if ("2".equals(editType)) {
                mine.remove(id);
            } else {
                return error(ERROR_PARAMS);
            }
        }
        for (JsonObject note : notesOf(uid).values()) {
            JsonArray kept = new JsonArray();
            for (JsonElement e : note.getAsJsonArray("label")) {
                JsonObject l = e.getAsJsonObject();
                if (mine.containsKey(l.get("id").getAsString())) {
                    l.addProperty("content", mine.get(l.get("id").getAsString()));
                    kept.add(l);
                }
            }
            note.add("label", kept);
        }
        JsonObject result = new JsonObject();
        result.addProperty("labelId", id);
        return ok(result);
    }

    private JsonElement shops(String list) {
        try {
            String json = new String(Files.readAllBytes(new File(dataDir, "shops.json").toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().get(list);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject sts(Map<String, String> p) {
        JsonObject c = new JsonObject();
        if (user(p) == null) {
            c.addProperty("StatusCode", 403);
            c.addProperty("ErrorCode", "InvalidToken");
            c.addProperty("ErrorMessage", "sign in first");
            return c;
        }
        String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        stsTokens.put(token, keyId);
        c.addProperty("StatusCode", 0);
        c.addProperty("AccessKeyId", keyId);
        c.addProperty("AccessKeySecret", UUID.randomUUID().toString());
        c.addProperty("SecurityToken", token);
        c.addProperty("Expiration", java.time.Instant.now().plusSeconds(3600).toString());
        JsonObject path = new JsonObject();
        path.addProperty("bucketName", BUCKET);
        path.addProperty("recordPath", "aiwrite/app/record/");
        path.addProperty("imagePath", "aiwrite/app/dotPicture/");
        path.addProperty("dotPath", "aiwrite/app/dotData/");
        c.add("OssPath", path);
        return c;
    }

    // ---------------------------------------------------------------- OSS

    /**
     * OSS speaks plain HTTP/1.1 here, on a socket of its own: the SDK reads its response headers by
     * their exact names ("ETag"), which a server that normalises header names would break.
     */
    private void serveOss() {
        while (!ossSocket.isClosed()) {
            try {
                Socket socket = ossSocket.accept();
                Thread t = new Thread(() -> ossConnection(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void ossConnection(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new java.io.BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
                for (int read = 0; read < body.length; ) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) {
                        return;
                    }
                    read += n;
                }
                Map<String, String> responseHeaders = new LinkedHashMap<>();
                int[] status = {200};
                byte[] reply;
                try {
                    reply = handleOss(parts[0], URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8"), headers, body, responseHeaders, status);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status[0] = 500;
                    reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                StringBuilder head = new StringBuilder("HTTP/1.1 " + status[0] + " " + (status[0] < 300 ? "OK" : "Error") + "\r\n");
                responseHeaders.put("Content-Length", String.valueOf(reply.length));
                responseHeaders.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.write(reply);
                out.flush();
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') {
                return line.toString().replaceAll("\r$", "");
            }
            line.append((char) c);
        }
        return line.length() == 0 ? null : line.toString();
    }

    /** "bucket/key" of a request is its path: reached by address, one bucket serves them all. */
    private byte[] handleOss(String method, String path, Map<String, String> headers, byte[] body,
                             Map<String, String> responseHeaders, int[] status) {
        responseHeaders.put("Content-Type", "application/json");
        if (path.startsWith("/aliyun/oss/callback")) {
            return callback(body).getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/api/ocr/online_handwriting_recognition")) {
            return gson.toJson(recognize(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())).getBytes(StandardCharsets.UTF_8);
        }
        String key = path.replaceAll("^/+", "");
        switch (method) {
            case "PUT":
                return put(key, headers, body, responseHeaders, status);
            case "GET":
                byte[] data = objects.get(key);
                // A missing key gives 404 with an empty body, unlike OSS, which answers with an
                // XML NoSuchKey error document.
                status[0] = data == null ? 404 : 200;
                responseHeaders.put("Content-Type", "application/octet-stream");
                return data == null ? new byte[0] : data;
            case "DELETE":
                if (!signed(headers)) {
                    status[0] = 403;
                    return new byte[0];
                }
                objects.remove(key);
                status[0] = 204;
                return new byte[0];
            default:
                status[0] = 405;
                return new byte[0];
        }
    }

    /** Opens the request with the key issued to its app id (each byte XOR the key's bytes in turn). */
    private JsonObject recognize(JsonObject request) {
        JsonObject reply = new JsonObject();
        String appId = request.get("appid").getAsString();
        byte[] key = Integer.toHexString(appId.replaceFirst("^standin-", "").hashCode()).getBytes(StandardCharsets.UTF_8);
        byte[] data = Base64.getMimeDecoder().decode(request.get("data").getAsString());
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        JsonObject job;
        try {
            job = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply.addProperty("status", 1);
            reply.addProperty("message", "bad key");
            reply.addProperty("recognize_result", "");
            return reply;
        }
        String strokes = job.get("strokes").getAsString();
        int strokeCount = strokes.isEmpty() ? 0 : strokes.split(";").length;
        int pointCount = strokes.isEmpty() ? 0 : strokes.split("[,;]").length;
        reply.addProperty("status", 0);
        reply.addProperty("message", "success");
        reply.addProperty("recognize_result", "eng".equals(job.get("type").getAsString())
                ? strokeCount + " strokes, " + pointCount + " points"
                : strokeCount + " 笔, " + pointCount + " 点");
        return reply;
    }

    private boolean signed(Map<String, String> headers) {
        String token = headers.get("x-oss-security-token");
        String authorization = String.valueOf(headers.get("Authorization"));
        // Only the access key id in front of the colon is matched to the token, and the signature
        // after it is not checked. Tokens also never expire here, although sts() gives them a
        // one-hour Expiration. OSS, by contrast, verifies the request signature and rejects a
        // wrong signature or an expired security token with 403.
        return token != null && stsTokens.containsKey(token) && authorization.startsWith("OSS " + stsTokens.get(token) + ":");
    }

    private byte[] put(String key, Map<String, String> headers, byte[] body, Map<String, String> responseHeaders, int[] status) {
        if (!signed(headers)) {
            status[0] = 403;
            responseHeaders.put("Content-Type", "application/xml");
            return "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8);
        }
        objects.put(key, body);
        responseHeaders.put("ETag", "\"" + md5Hex(body) + "\"");
        responseHeaders.put("x-oss-request-id", UUID.randomUUID().toString());
        responseHeaders.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        String callback = headers.get("x-oss-callback");
        if (callback == null) {
            return new byte[0];
        }
        // Only callbackBody is read from the decoded x-oss-callback. callbackUrl, callbackHost and
        // callbackBodyType are ignored, and the body is always handled as a form. OSS instead
        // POSTs the body to callbackUrl in the given body type and returns that server's reply as
        // the PUT response.
        JsonObject cb = JsonParser.parseString(new String(Base64.getDecoder().decode(callback), StandardCharsets.UTF_8)).getAsJsonObject();
        String callbackBody = cb.get("callbackBody").getAsString();
        String vars = headers.get("x-oss-callback-var");
        if (vars != null) {
            JsonObject v = JsonParser.parseString(new String(Base64.getDecoder().decode(vars), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only custom ${x:...} variables are filled in, with an empty string for an unknown
            // one. OSS also fills in system variables such as ${object}, ${bucket} and ${size},
            // which are left as they stand here.
            Matcher m = Pattern.compile("\\$\\{(x:[^}]+)}").matcher(callbackBody);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                JsonElement value = v.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.getAsString()));
            }
            m.appendTail(sb);
            callbackBody = sb.toString();
        }
        // The callback runs in this process instead of over HTTP, and the key is always appended
        // as an object field. So callback() finds the object even when callbackBody does not name
        // it, which OSS would not supply on its own.
        return callback((callbackBody + "&object=" + key).getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The upload callback: attaches the uploaded file to its note (fileType 1 strokes, 2 recording,
     * 3 picture) and answers with the file's id.
     */
    private String callback(byte[] form) {
        Map<String, String> p = parseForm(new String(form, StandardCharsets.UTF_8));
        String objectKey = p.getOrDefault("object", "");
        JsonObject note = notesOf(p.getOrDefault("userId", "")).get(p.getOrDefault("noteId", ""));
        JsonObject file = new JsonObject();
        file.addProperty("id", newId());
        file.addProperty("name", p.get("fileName"));
        file.addProperty("modifyTime", Long.parseLong(p.getOrDefault("time", "0")));
        file.addProperty("objectKey", objectKey);
        file.addProperty("fileUrl", "http://127.0.0.1:" + OSS_PORT + "/" + objectKey);
        file.addProperty("url", "http://127.0.0.1:" + OSS_PORT + "/" + objectKey);
        if (note != null) {
            switch (p.getOrDefault("fileType", "")) {
                case "1":
                    note.add("dotFiles", file);
                    break;
                case "2":
                    replaceByName(note.getAsJsonArray("recordFiles"), file);
                    break;
                case "3":
                    JsonObject images = note.getAsJsonObject("imageFiles");
                    if (file.get("name").getAsString().contains("thumbnail")) {
                        images.add("preview", file);
                    } else {
                        replaceByName(images.getAsJsonArray("imgData"), file);
                    }
                    break;
                default:
                    break;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", file.get("id").getAsString());
        return gson.toJson(ok(result));
    }

    private static void replaceByName(JsonArray files, JsonObject file) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getAsJsonObject().get("name").equals(file.get("name"))) {
                files.set(i, file);
                return;
            }
        }
        files.add(file);
    }

    /** CRC-64/XZ (ECMA-182 polynomial, reflected), the check OSS sends as x-oss-hash-crc64ecma. */
    static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok(Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        o.add("result", new Gson().toJsonTree(result));
        return o;
    }

    private static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        return o;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        return p;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> p = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return p;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
