// Stand-in for the app's backend (stubs/server): the Aliyun OSS bucket that the VOD upload writes the backed-up
// video to. video/upload/pre hands out {Endpoint: http://127.0.0.1:OSS_PORT, Bucket, FileName}; the OSS SDK
// (com.aliyun.dpa:oss-android-sdk) sends path-style requests to an IP endpoint (/BUCKET/KEY). Served: PutObject,
// InitiateMultipartUpload, UploadPart, ListParts, CompleteMultipartUpload, AbortMultipartUpload, Get/HeadObject;
// any Authorization is accepted. It listens on its own small HTTP/1.1 socket because the SDK reads response headers
// case-sensitively ("ETag", "Content-Type"), which the JDK HttpServer rewrites as "Etag"/"Content-type".
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.*;

final class Oss {
    static final String BUCKET = "ralvovel-vod";
    final Path objects, parts;           // STATE_DIR/files/oss/BUCKET/KEY and STATE_DIR/oss-parts/UPLOAD_ID/N
    final BiConsumer<String, Long> onStored; // (object key, size) once an object is complete
    final Map<String, String> uploads = new ConcurrentHashMap<>(); // uploadId -> key

    Oss(Path stateDir, BiConsumer<String, Long> onStored) {
        this.objects = stateDir.resolve("files/oss").resolve(BUCKET);
        this.parts = stateDir.resolve("oss-parts");
        this.onStored = onStored;
    }

    void start(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> serve(s), "oss-conn").start();
                } catch (IOException e) {
                    System.err.println("oss accept: " + e);
                }
            }
        }, "oss");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
            }
            byte[] body = readBody(in, h);
            String target = line[1], path = target, query = "";
            int q = target.indexOf('?');
            if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }
            Map<String, String> params = new LinkedHashMap<>();
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                params.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
            System.out.println("OSS " + line[0] + " " + target);
            handle(line[0], path, params, body, s.getOutputStream());
        } catch (Exception e) {
            System.err.println("oss: " + e);
        }
    }

    private void handle(String method, String path, Map<String, String> p, byte[] body, OutputStream out) throws Exception {
        String prefix = path.startsWith("/oss/") ? "/oss/" + BUCKET + "/" : "/" + BUCKET + "/";
        if (!path.startsWith(prefix) || path.length() == prefix.length()) {
            error(out, 404, "NoSuchBucket", "bucket " + BUCKET + " only");
            return;
        }
        String key = dec(path.substring(prefix.length()));
        Path obj = objects.resolve(key).normalize();
        if (!obj.startsWith(objects)) { error(out, 400, "InvalidObjectName", key); return; }
        String uploadId = p.get("uploadId");
        switch (method) {
            case "POST" -> {
                if (p.containsKey("uploads")) {
                    String id = Crypto.hex(16).toUpperCase(Locale.ROOT);
                    uploads.put(id, key);
                    Files.createDirectories(parts.resolve(id));
                    xml(out, 200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + esc(key)
                            + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>", null);
                } else if (uploadId != null && uploads.containsKey(uploadId)) {
                    Files.createDirectories(obj.getParent());
                    Files.deleteIfExists(obj);
                    Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>")
                            .matcher(new String(body, StandardCharsets.UTF_8));
                    // Only the part numbers in the completion body are used, and the part ETags
                    // there are never compared, whereas OSS rejects a part list whose ETags do not
                    // match its stored parts with an InvalidPart error.
                    while (m.find()) {
                        Files.write(obj, Files.readAllBytes(parts.resolve(uploadId).resolve(m.group(1))),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    uploads.remove(uploadId);
                    try (var done = Files.list(parts.resolve(uploadId))) { for (Path f : done.toList()) Files.delete(f); }
                    Files.delete(parts.resolve(uploadId));
                    // The ETag here is the MD5 of the whole assembled object, while OSS gives an
                    // object built by multipart upload an ETag that is not the MD5 of its content.
                    String etag = md5(obj);
                    onStored.accept(key, Files.size(obj));
                    xml(out, 200, "<CompleteMultipartUploadResult><Location>/" + BUCKET + "/" + esc(key)
                            + "</Location><Bucket>" + BUCKET + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + etag
                            + "\"</ETag></CompleteMultipartUploadResult>", null);
                } else error(out, 404, "NoSuchUpload", "upload " + uploadId);
            }
            case "PUT" -> {
                if (uploadId != null) {
                    if (!uploads.containsKey(uploadId)) { error(out, 404, "NoSuchUpload", "upload " + uploadId); return; }
                    Files.write(parts.resolve(uploadId).resolve(String.valueOf(Integer.parseInt(p.get("partNumber")))), body);
                    send(out, 200, null, new byte[0], "\"" + md5(body) + "\"");
                } else {
                    Files.createDirectories(obj.getParent());
                    Files.write(obj, body);
                    onStored.accept(key, (long) body.length);
                    send(out, 200, null, new byte[0], "\"" + md5(body) + "\"");
                }
            }
            case "GET", "HEAD" -> {
                if (uploadId != null) {
                    // ListParts here ignores max-parts and part-number-marker and always reports
                    // IsTruncated false, where OSS pages the list; an upload ID that was never
                    // started also gives an empty list here instead of the NoSuchUpload error OSS
                    // returns.
                    StringBuilder sb = new StringBuilder("<ListPartsResult><Bucket>" + BUCKET + "</Bucket><Key>" + esc(key)
                            + "</Key><UploadId>" + uploadId + "</UploadId><PartNumberMarker>0</PartNumberMarker>"
                            + "<MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
                    Path dir = parts.resolve(uploadId);
                    if (Files.isDirectory(dir)) {
                        try (var files = Files.list(dir)) {
                            for (Path f : files.sorted((a, b) -> Integer.parseInt(a.getFileName().toString())
                                    - Integer.parseInt(b.getFileName().toString())).toList()) {
                                sb.append("<Part><PartNumber>").append(f.getFileName()).append("</PartNumber><ETag>\"")
                                        .append(md5(f)).append("\"</ETag><Size>").append(Files.size(f)).append("</Size></Part>");
                            }
                        }
                    }
                    xml(out, 200, sb.append("</ListPartsResult>").toString(), null);
                } else if (Files.isRegularFile(obj)) {
                    // GET ignores any Range header and always sends the whole object with status
                    // 200, unlike OSS, which answers a range request with 206 and only those
                    // bytes; HEAD here reports Content-Length 0 rather than the object's size.
                    send(out, 200, "application/octet-stream", method.equals("HEAD") ? null : Files.readAllBytes(obj),
                            "\"" + md5(obj) + "\"");
                } else error(out, 404, "NoSuchKey", key);
            }
            case "DELETE" -> {
                // Aborting only drops the upload ID from the map and leaves its part files on
                // disk, unlike OSS, which discards the parts; an unknown upload ID also gets 204
                // here, where OSS answers NoSuchUpload.
                if (uploadId != null) uploads.remove(uploadId); else Files.deleteIfExists(obj);
                send(out, 204, null, new byte[0], null);
            }
            default -> error(out, 405, "MethodNotAllowed", method);
        }
    }

    private static void xml(OutputStream out, int code, String xml, String etag) throws IOException {
        send(out, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8), etag);
    }

    private static void error(OutputStream out, int code, String err, String msg) throws IOException {
        xml(out, code, "<Error><Code>" + err + "</Code><Message>" + esc(msg) + "</Message><RequestId>"
                + Crypto.hex(12) + "</RequestId><HostId>127.0.0.1</HostId></Error>", null);
    }

    /** Writes the status line and headers with their exact spelling; body null = HEAD (length of nothing sent). */
    private static void send(OutputStream out, int code, String type, byte[] body, String etag) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\n");
        sb.append("Server: AliyunOSS\r\nx-oss-request-id: ").append(Crypto.hex(12)).append("\r\n");
        if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
        if (etag != null) sb.append("ETag: ").append(etag).append("\r\n");
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) out.write(body);
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.getOrDefault("Transfer-Encoding", ""))) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                bo.write(in.readNBytes(n));
            }
            while (!readLine(in).isEmpty()) { } // trailers
            return bo.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0")));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') bo.write(c);
        return bo.toString(StandardCharsets.ISO_8859_1);
    }

    private static String md5(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)).toUpperCase(Locale.ROOT);
    }

    private static String md5(Path f) throws Exception { return md5(Files.readAllBytes(f)); }

    private static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
