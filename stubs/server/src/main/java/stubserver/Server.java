// Stand-in for the app's backend (stubs/server): the HTTP front of the server that api/ServerApi talks to. Listens
// on 127.0.0.1 only; the API lives under /api/ (the app's base URL is http://127.0.0.1:PORT/api/), answers are the
// envelope {code, msg, data} with code 200 on success, the Authorization header carries the raw token from
// user/login, and a missing or expired token answers HTTP 403. It also serves uploaded files (/files/...), the
// shipped static files (/static/...: ad image, update APK) and the agreement pages (/agreements/NAME.html).
// Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args="PORT STATE_DIR [OSS_PORT]"
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class Server {
    /** An answer with a non-success code (HTTP 200, the code in the envelope), or an HTTP status when http=true. */
    static class ApiError extends RuntimeException {
        final int code;
        final boolean http;
        ApiError(int code, String msg) { this(code, msg, false); }
        ApiError(int code, String msg, boolean http) { super(msg); this.code = code; this.http = http; }
    }

    record Part(String name, String filename, String contentType, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8).trim(); }
    }

    /** One API request. */
    static class Req {
        String method, path, param, token;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body;
        Store.User user;
        private Map<String, Part> parts;

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        }
        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new ApiError(400, "请求体应为 JSON 对象");
            return e.getAsJsonObject();
        }
        /** A query value; a blank one counts as absent, as a cleared filter field sends it. */
        String q(String k) { String v = query.get(k); return v == null || v.isBlank() ? null : v; }
        int qInt(String k, int def) {
            try { return Integer.parseInt(query.get(k)); } catch (Exception e) { return def; }
        }
        Map<String, Part> parts() {
            if (parts == null) parts = multipart(headers.getOrDefault("content-type", ""), body);
            return parts;
        }
        String text(String name) { Part p = parts().get(name); return p == null ? null : p.text(); }
        Part file() {
            Part p = parts().get("file");
            if (p == null) throw new ApiError(400, "缺少文件（表单字段 file）");
            return p;
        }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    static final Set<String> OPEN = Set.of("POST login/sms/LOGIN/*", "POST user/login", "GET ads", "GET resources",
            "GET ok", "GET video/share/info");
    static final Set<String> MUTATING_GETS = Set.of("GET audio/rally", "GET member/detail", "GET video/desc/clear");

    final int port, ossPort;
    final String base;
    final Path home, stateDir;
    final Store store;
    final Api api;
    final Map<String, Handler> routes = new LinkedHashMap<>();

    Server(int port, int ossPort, Path stateDir, Path home) throws IOException {
        this.port = port;
        this.ossPort = ossPort;
        this.base = "http://127.0.0.1:" + port;
        this.home = home;
        this.stateDir = stateDir;
        this.store = new Store(stateDir, home);
        this.api = new Api(this);
        api.register(routes);
    }

    public static void main(String[] args) throws Exception {
        start(args);
        Thread.currentThread().join();
    }

    /** Starts the API and bucket listeners (arguments as for main) and returns at once; the app's tests call it too. */
    public static Server start(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path home = Path.of(System.getProperty("stub.home", "stubs/server")).toAbsolutePath().normalize();
        Path state = Path.of(args.length > 1 ? args[1] : home.resolve("target/state").toString()).toAbsolutePath().normalize();
        int ossPort = args.length > 2 ? Integer.parseInt(args[2]) : port + 1;
        Server s = new Server(port, ossPort, state, home);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        http.createContext("/", s::exchange);
        http.setExecutor(Executors.newFixedThreadPool(16));
        http.start();
        new Oss(state, s::objectStored).start(ossPort);
        Runtime.getRuntime().addShutdownHook(new Thread(s.store::save));
        System.out.println("stub server: API " + s.base + "/api/  OSS http://127.0.0.1:" + ossPort + "/" + Oss.BUCKET
                + "/  state " + state + "  (" + s.routes.size() + " endpoints)");
        System.out.flush();
        return s;
    }

    /** The SMS code last sent to this phone, as the console shows it. */
    public String smsCode(String phone) {
        synchronized (store) {
            Store.Sms sms = store.sms.get(phone);
            return sms == null ? null : sms.code();
        }
    }

    void objectStored(String key, long size) {
        synchronized (store) {
            api.objectStored(key, size);
            store.save();
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/api/")) api(ex, path.substring(5));
            else if (path.startsWith("/files/")) file(ex, stateDir.resolve("files"), path.substring(7));
            else if (path.startsWith("/static/")) file(ex, home.resolve("data/static"), path.substring(8));
            else if (path.startsWith("/agreements/")) file(ex, home.resolve("data/agreements"), path.substring(12));
            else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("error on " + ex.getRequestURI() + ": " + e);
        }
    }

    private void api(HttpExchange ex, String rawPath) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) {
            for (String kv : rq.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) r.query.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        r.body = ex.getRequestBody().readAllBytes();
        String key = r.method + " " + r.path;
        Handler h = routes.get(key);
        if (h == null) {
            int slash = r.path.lastIndexOf('/');
            if (slash > 0) {
                key = r.method + " " + r.path.substring(0, slash) + "/*";
                r.param = r.path.substring(slash + 1);
                h = routes.get(key);
            }
        }
        int status = 200;
        Map<String, Object> env = new LinkedHashMap<>();
        try {
            if (h == null) throw new ApiError(404, "no such endpoint: " + r.method + " /api/" + r.path, true);
            synchronized (store) {
                if (!OPEN.contains(key)) authenticate(r);
                Object data = h.handle(r);
                env.put("code", 200);
                env.put("msg", "success");
                env.put("data", data);
                if (!r.method.equals("GET") || MUTATING_GETS.contains(key)) store.save();
            }
        } catch (ApiError e) {
            env.put("code", e.code);
            env.put("msg", e.getMessage());
            if (e.http) status = e.code;
        } catch (Exception e) {
            e.printStackTrace();
            env.put("code", 500);
            env.put("msg", "服务器错误: " + e);
        }
        System.out.println(r.method + " /api/" + r.path + (rq == null ? "" : "?" + rq) + " -> " + status + "/" + env.get("code"));
        send(ex, status, "application/json; charset=utf-8", Store.API.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private void authenticate(Req r) {
        String t = r.headers.get("authorization");
        if (t != null && t.startsWith("Bearer ")) t = t.substring(7);
        Store.Token tok = t == null ? null : store.st.tokens.get(t.trim());
        if (tok == null || tok.expireAt < System.currentTimeMillis() || !store.st.users.containsKey(tok.userId)) {
            if (tok != null) store.st.tokens.remove(tok.token);
            throw new ApiError(403, "未登录或登录已过期", true);
        }
        r.token = tok.token;
        r.user = store.st.users.get(tok.userId);
        r.user.lastActive = System.currentTimeMillis();
    }

    /** Serves a file below root, honouring a single "Range: bytes=a-b" (video players seek with it). */
    private static void file(HttpExchange ex, Path root, String rel) throws IOException {
        Path f = root.resolve(URLDecoder.decode(rel, StandardCharsets.UTF_8)).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = Files.size(f), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ab = range.substring(6).split("-", -1);
            if (ab[0].isEmpty()) from = Math.max(0, len - Long.parseLong(ab[1]));
            else { from = Long.parseLong(ab[0]); if (!ab[1].isEmpty()) to = Math.min(to, Long.parseLong(ab[1])); }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(f.getFileName().toString()));
        long n = Math.max(0, to - from + 1);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : (n == 0 ? -1 : n));
        if (head || n == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            while (n > 0) {
                int k = raf.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                out.write(buf, 0, k);
                n -= k;
            }
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "html" -> "text/html; charset=utf-8";
            case "txt", "log" -> "text/plain; charset=utf-8";
            case "json" -> "application/json";
            case "apk" -> "application/vnd.android.package-archive";
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "wav" -> "audio/wav";
            case "zip" -> "application/zip";
            default -> "application/octet-stream";
        };
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** multipart/form-data as OkHttp writes it: parts by form name (text parts and the part named "file"). */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) throw new ApiError(400, "需要 multipart/form-data 请求");
        String boundary = contentType.substring(bi + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String name = null, filename = null, type = null;
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) type = line.substring(13).trim();
            }
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name != null) parts.put(name, new Part(name, filename, type, data));
            pos = next + 2;
        }
        return parts;
    }

    private static String attr(String header, String key) {
        var m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
