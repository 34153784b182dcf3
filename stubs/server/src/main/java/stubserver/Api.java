// Stand-in for the app's backend (stubs/server): every endpoint of api/ServerApi (the table in
// shared/gaps/A-startup-account.md section 5). Each answer is computed from what the Store holds: sign-in by SMS code
// (printed on the console), profiles, videos and their files, audio and fine-cut rallies, events, smart highlights,
// summary videos and their AI text, device keys and encrypted model download, the FREE membership with its
// privilege ledger, orders that stay WAIT_PAY (billing stand-in, never paid), invite codes, feedback, and the
// admin statistics. Request and answer field names are the app's Gson names (api/req, api/resp).
package stubserver;

import com.google.gson.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import stubserver.Server.ApiError;
import stubserver.Server.Part;
import stubserver.Server.Req;
import stubserver.Store.*;

/**
 * Carries every backend endpoint as a handler over the shared Store. register maps "METHOD path"
 * keys to methods that read the request through Req, change the records in s.st in place and
 * return the answer object. Failures leave through ApiError with a status and message. Handlers
 * for routes ending in * read their variable part from r.param. Several helpers are shared by many
 * handlers: video and ownVideoOrNull check that a video belongs to r.user; member creates or
 * monthly resets the privilege balance and writes a ledger row; own and renumber keep a video's
 * rally list sorted and numbered.
 */
final class Api {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000). It is used for the token lifetime, the expiry
     * windows and the seven daily buckets of the statistics.
     */
    static final long DAY = 86_400_000L;
    final Server srv;
    final Store s;
    /**
     * Root for saved uploads. save writes relative paths below it, and url turns the same relative
     * path into a /files/ link, so the two must stay in step.
     */
    final Path files;

    Api(Server srv) {
        this.srv = srv;
        this.s = srv.store;
        this.files = srv.stateDir.resolve("files");
    }

    /**
     * Each key is the HTTP method and path joined by a space. Each value takes the parsed Req and
     * returns the answer. A second put for the same key would replace the first.
     */
    void register(Map<String, Server.Handler> m) {
        // sign-in and account
        m.put("POST login/sms/LOGIN/*", this::sendSms);
        m.put("POST user/login", this::login);
        m.put("GET user/profile", r -> profile(r.user, r.token));
        m.put("POST user/profile/update", this::updateProfile);
        // Answers true only when the token was stored, so a repeated logout with the same token
        // answers false.
        m.put("POST user/logout", r -> s.st.tokens.remove(r.token) != null);
        // Both account routes run removeUser, so deleting and cancelling an account have the same
        // effect.
        m.put("POST user/delete", r -> removeUser(r.user));
        m.put("POST user/cancel-account", r -> removeUser(r.user));
        m.put("POST user/keys/upload", this::uploadKey);
        // Looks up the stored record of the named device key and answers its AES key wrapped with
        // the uploaded public key. key() answers 404 when no public key was uploaded under that
        // name.
        m.put("GET user/keys/get", r -> { KeyRec k = key(r.user, r.q("keyName")); return Crypto.wrap(aesKey(k), k.publicKey); });
        m.put("POST model/download", this::downloadModel);
        // videos and files
        m.put("POST video/pre-check", this::preCheck);
        m.put("POST video/init/for-client", this::initVideo);
        m.put("GET video/list", r -> page(userVideos(r.user), r));
        m.put("GET video/detail", r -> video(r, r.q("videoId")));
        // video() checks ownership before anything is removed, so an unknown id or another user's
        // video answers 404. The answer is true when the map held the id.
        m.put("POST video/delete/*", r -> s.st.videos.remove(video(r, r.param).videoId) != null);
        m.put("POST video/cover/update", r -> { JsonObject j = r.obj(); video(r, str(j, "videoId")).videoCover = str(j, "videoCover"); return true; });
        m.put("POST video/update/basic", this::updateBasic);
        m.put("POST video/uri/update", r -> { JsonObject j = r.obj(); video(r, str(j, "videoId")).videoPath = str(j, "videoPath"); return true; });
        m.put("POST upload/img", r -> {
            // groupName, lowercased with IMG as its default, becomes a folder below img/ (save
            // replaces unusual characters). t1 is the relative path and t2 the full URL.
            String rel = save("img/" + or(r.text("groupName"), "IMG").toLowerCase(), r.file(), "jpg");
            return map("t1", rel, "t2", url(rel));
        });
        m.put("POST upload/tmp/video", r -> {
            // The video must belong to the caller. Each upload is saved under a fresh name, and
            // tmpVideoUrl then points at the newest file.
            Video v = video(r, r.text("videoId"));
            String rel = save("tmp/" + v.videoId, r.file(), "mp4");
            v.tmpVideoUrl = url(rel);
            return map("t1", rel, "t2", v.tmpVideoUrl);
        });
        m.put("POST video/point/upload", this::uploadPoints);
        m.put("POST audio/upload", this::uploadAudio);
        m.put("POST audio/upload-chunk", this::uploadAudioChunk);
        m.put("GET audio/rally", this::audioRally);
        m.put("POST video/upload/pre", this::preUpload);
        m.put("GET video/remote/playurl", r -> {
            Video v = video(r, r.q("videoId"));
            // Answers 404 until objectStored has marked the video uploaded, even when an upload
            // address was already handed out.
            if (!v.uploaded) throw new ApiError(404, "视频未备份到云端");
            return srv.base + "/files/oss/" + Oss.BUCKET + "/" + v.ossKey;
        });
        // rallies, events, highlights, summaries
        m.put("POST video/rally/modify", this::modifyRally);
        m.put("DELETE video/rally/delete/*", this::deleteRally);
        m.put("POST video/rally/upload", this::uploadRallies);
        m.put("GET video/event/list", this::eventList);
        m.put("POST video/event/add", this::addEvent);
        m.put("POST video/event/delete", this::deleteEvent);
        // The highlight is recomputed from the current rallies on every call, so rally edits show
        // at once.
        m.put("GET video/smart/highlight", r -> Audio.highlight(video(r, r.q("videoId")).gameRallies));
        m.put("POST video/summary-video/upsert", this::upsertSummary);
        m.put("POST video/summary-video/ai-analysis", this::aiAnalysis);
        m.put("GET video/desc", r -> video(r, r.q("videoId")).aiDesc);
        // aiAnalysis writes the same text into aiDesc and videoDesc, so both are cleared together
        // here.
        m.put("GET video/desc/clear", r -> { Video v = video(r, r.q("videoId")); v.aiDesc = null; v.videoDesc = null; return null; });
        // feedback, logs, catalogue
        m.put("POST video/feedback/submit", this::submitFeedback);
        m.put("POST log/feedback", r -> logFeedback(r, "LOG"));
        m.put("POST log/feedback/crash", r -> logFeedback(r, "CRASH"));
        m.put("POST event/log", this::eventLog);
        m.put("GET video/share/info", r -> catalogue(s.config.get("share")));
        m.put("GET ads", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : catalogue(s.config.get("ads")).getAsJsonArray()) {
                // Keeps every entry when no type is asked for. Otherwise it compares
                // case-insensitively, and an entry without a type is then left out.
                if (r.q("type") == null || r.q("type").equalsIgnoreCase(str(e.getAsJsonObject(), "type"))) out.add(e);
            }
            return out;
        });
        m.put("GET resources", this::resource);
        // Answers a null body and reads no state.
        m.put("GET ok", r -> null);
        // membership, orders, invites
        m.put("GET member/detail", r -> member(r.user));
        // Only the caller's ledger rows are listed, newest first, paged as described in page.
        m.put("GET member/privilege/list", r -> page(s.st.ledger.stream().filter(l -> l.userId.equals(r.user.userId))
                .sorted(Comparator.comparing((Ledger l) -> l.createDate).reversed()).toList(), r));
        m.put("GET product/vip/list", r -> products());
        m.put("POST order/create", this::createOrder);
        m.put("GET order/list", this::orderList);
        m.put("GET user/recommend/data", this::recommendData);
        m.put("GET user/recommend/list/yearly", this::recommendList);
        // Answers the nickname of the code's owner. All checks and rewards happen in bind.
        m.put("POST user/bind/recommend", r -> bind(r.user, str(r.obj(), "recommendCode")));
        // admin statistics
        m.put("GET ops/statistics/overview", this::overview);
        m.put("GET ops/statistics/feedbacks", this::opsFeedbacks);
        m.put("POST ops/statistics/feedbacks/handle", this::handleFeedback);
        m.put("GET ops/statistics/payments", this::payments);
    }

    // ---------------------------------------------------------------- helpers

    static long now() { return System.currentTimeMillis(); }

    /**
     * Absent keys and JSON null both give null. Numbers and booleans come back as their text, so
     * 12 and "12" read alike, and the numeric helpers below parse that text.
     */
    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
    /**
     * Parses through BigDecimal so decimal text is accepted, and intValue drops the fraction:
     * "12.7" gives 12. Text that is not a number throws NumberFormatException.
     */
    static Integer integer(JsonObject o, String k) { String v = str(o, k); return v == null ? null : new BigDecimal(v).intValue(); }
    static Long lng(JsonObject o, String k) { String v = str(o, k); return v == null ? null : new BigDecimal(v).longValue(); }
    static BigDecimal dec(JsonObject o, String k) { String v = str(o, k); return v == null ? null : new BigDecimal(v); }
    static Boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : null; }
    static <T> T or(T value, T fallback) { return value != null ? value : fallback; }
    /**
     * Rounds to two decimals, half up: 19.9 becomes 19.90 and 9.995 becomes 10.00.
     */
    static BigDecimal money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }

    /** An answer object from key/value pairs, in order; null values are left out by Gson. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys sit at even positions and values at the next odd position. An odd count of
        // arguments throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** PageResult {currentPage, data, pageSize, total, totalPage} for the page and pageSize query (pages count from 1). */
    static Map<String, Object> page(List<?> all, Req r) {
        // A page below 1 becomes 1. A pageSize of 0 or less becomes 20, and a larger size is
        // capped at 500.
        int page = Math.max(1, r.qInt("page", 1)), size = r.qInt("pageSize", 20);
        size = size <= 0 ? 20 : Math.min(size, 500);
        // For 45 items with page 3 and size 20, from is 40 and to is 45, and totalPage is (45 +
        // 19) / 20 = 3. Page 5 starts at min(45, 80) = 45 and gives an empty data list.
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        // The sublist is copied so the answer does not hold a view onto the list it was cut from.
        return map("currentPage", page, "data", new ArrayList<>(all.subList(from, to)), "pageSize", size,
                "total", all.size(), "totalPage", (all.size() + size - 1) / size);
    }

    String url(String rel) { return srv.base + "/files/" + rel; }

    /** Saves an uploaded part below STATE_DIR/files/dir and answers its path relative to files/. */
    String save(String dir, Part p, String defaultExt) throws Exception {
        // The extension is taken only when the file name ends in a dot and 1–5 letters or digits.
        // "clip.MOV" gives "mov", "a.tar.gz" gives "gz", and a name without an extension gets
        // defaultExt.
        String ext = p.filename() != null && p.filename().matches(".*\\.[A-Za-z0-9]{1,5}")
                ? p.filename().substring(p.filename().lastIndexOf('.') + 1).toLowerCase() : defaultExt;
        // Characters outside letters, digits, _, /, . and - in dir become _. Every call picks a
        // fresh Crypto.hex name inside that folder.
        String rel = dir.replaceAll("[^A-Za-z0-9_/.-]", "_") + "/" + Crypto.hex(8) + "." + ext;
        Files.createDirectories(files.resolve(rel).getParent());
        Files.write(files.resolve(rel), p.data());
        return rel;
    }

    /** Catalogue JSON from config.json with {base} replaced by this server's address. */
    JsonElement catalogue(JsonElement e) {
        // Works on the JSON text, so {base} is replaced at any depth of nested arrays and objects.
        // An absent config entry gives null.
        return e == null ? null : JsonParser.parseString(e.toString().replace("{base}", srv.base));
    }

    Video video(Req r, String id) {
        // A missing or blank id is a 400. An unknown id and another user's video both answer 404
        // with the same message.
        if (id == null || id.isBlank()) throw new ApiError(400, "缺少 videoId");
        Video v = s.st.videos.get(id);
        if (v == null || !v.userId.equals(r.user.userId)) throw new ApiError(404, "视频不存在: " + id);
        return v;
    }

    /** The user's video of that id, null when the id is null or unknown; another user's video is refused. */
    Video ownVideoOrNull(Req r, String id) {
        // Unlike video(), a null or unknown id gives null so the caller can create the video,
        // while another user's id is a 403.
        Video v = id == null ? null : s.st.videos.get(id);
        if (v != null && !v.userId.equals(r.user.userId)) throw new ApiError(403, "无权访问该视频");
        return v;
    }

    List<Video> userVideos(User u) {
        // The caller's videos, newest createDate first. preCheck, findRally and video/list all
        // depend on this order.
        return s.st.videos.values().stream().filter(v -> v.userId.equals(u.userId))
                .sorted(Comparator.comparing((Video v) -> v.createDate).reversed()).toList();
    }

    User user(String id) { return id == null ? null : s.st.users.get(id); }

    /**
     * Formats in Store.ZONE, so month and day strings follow that zone rather than the host's
     * default.
     */
    static String zoned(Date d, String pattern) { return DateTimeFormatter.ofPattern(pattern).format(d.toInstant().atZone(Store.ZONE)); }

    // ---------------------------------------------------------------- sign-in and account

    Object sendSms(Req r) {
        String phone = r.param;
        // Accepts an optional leading + and 5 to 20 digits. Anything else is a 400 and no code is
        // kept.
        if (phone == null || !phone.matches("\\+?\\d{5,20}")) throw new ApiError(400, "手机号格式不正确");
        // Draws 0–9999 and pads it to four digits: 42 becomes "0042". A new request for the same
        // phone replaces the earlier code, and each code is valid for five minutes.
        String code = String.format("%04d", Crypto.RND.nextInt(10000));
        s.sms.put(phone, new Store.Sms(code, now() + 5 * 60_000));
        // The code is only printed to the console; no message is sent anywhere.
        System.out.println("[SMS] 验证码 " + code + " -> " + phone + " (5 分钟内有效)");
        System.out.flush();
        return true;
    }

    Object login(Req r) {
        JsonObject j = r.obj();
        String phone = str(j, "phone"), code = str(j, "smsCode");
        if (phone == null || code == null) throw new ApiError(400, "手机号和验证码不能为空");
        Store.Sms sms = s.sms.get(phone);
        // The sent code is trimmed before comparing. A wrong code leaves the entry in place, so
        // the user can retry within the five minutes.
        if (sms == null || sms.expireAt() < now() || !sms.code().equals(code.trim())) throw new ApiError(400, "验证码错误或已过期");
        // A code is removed on success, so each code signs in once.
        s.sms.remove(phone);
        User u = s.userByPhone(phone);
        if (u == null) {
            u = new User();
            // A new user id is "U" plus the store counter. The nickname ends with the phone's last
            // four digits, or the whole phone when it is shorter.
            u.userId = "U" + s.next();
            u.phone = phone;
            u.nickname = "网球人" + phone.substring(Math.max(0, phone.length() - 4));
            u.createDate = new Date();
            // Draws invite codes until one is unused, so every recommendCode is unique among
            // stored users.
            do u.recommendCode = Crypto.hex(3).toUpperCase(); while (s.userByCode(u.recommendCode) != null);
            s.st.users.put(u.userId, u);
            // The membership and its RESET ledger row are created before the invite code is bound,
            // so bind adds its reward on top of the fresh balance.
            member(u);
            String rc = str(j, "recommendCode");
            if (rc != null && !rc.isBlank()) {
                // A bad invite code is only logged; the sign-in still succeeds.
                try { bind(u, rc); } catch (ApiError e) { System.out.println("invite code ignored: " + e.getMessage()); }
            }
        }
        if (str(j, "terminal") != null) u.terminal = str(j, "terminal");
        u.lastActive = now();
        Token t = new Token();
        t.token = Crypto.hex(20);
        t.userId = u.userId;
        // Lifetime is tokenDays from config.json times DAY. For example, 30 days gives
        // 2,592,000,000 ms from now.
        t.expireAt = now() + s.config.get("tokenDays").getAsLong() * DAY;
        // Every login adds a new token; older tokens of the user stay valid until logout or
        // account removal.
        s.st.tokens.put(t.token, t);
        return profile(u, t.token);
    }

    /** UserProfileResp: the stored user plus token and userType. */
    JsonObject profile(User u, String token) {
        // The stored User serialised with Store.API's Gson, with token and userType added.
        // userType is "admin" when Store.isAdmin says so, otherwise "user".
        JsonObject o = Store.API.toJsonTree(u).getAsJsonObject();
        o.addProperty("token", token);
        o.addProperty("userType", s.isAdmin(u) ? "admin" : "user");
        return o;
    }

    /** Partial update: fields absent (or null) in the body stay as they are. */
    Object updateProfile(Req r) {
        JsonObject j = r.obj();
        User u = r.user;
        // A blank nickname is refused, but an absent one keeps the old value. The other text
        // fields accept any non-null text, including an empty string.
        if (str(j, "nickname") != null && str(j, "nickname").isBlank()) throw new ApiError(400, "昵称不能为空");
        u.nickname = or(str(j, "nickname"), u.nickname);
        u.headImg = or(str(j, "headImg"), u.headImg);
        u.handType = or(str(j, "handType"), u.handType);
        u.ntrp = or(str(j, "ntrp"), u.ntrp);
        u.birthday = or(str(j, "birthday"), u.birthday);
        u.address = or(str(j, "address"), u.address);
        u.introduction = or(str(j, "introduction"), u.introduction);
        // Non-text fields are set only when present and parse. A value that does not parse throws
        // rather than being skipped.
        if (bool(j, "gender") != null) u.gender = bool(j, "gender");
        if (integer(j, "age") != null) u.age = integer(j, "age");
        if (dec(j, "height") != null) u.height = dec(j, "height");
        if (dec(j, "weight") != null) u.weight = dec(j, "weight");
        return profile(u, r.token);
    }

    Object removeUser(User u) {
        // Removes the user's tokens, videos, keys, ledger rows, membership and the user. Bindings,
        // orders, feedback and event records stay, so later lookups of that user id can find
        // nothing; recommendData, recommendList and the statistics views handle that null.
        s.st.tokens.values().removeIf(t -> t.userId.equals(u.userId));
        s.st.videos.values().removeIf(v -> v.userId.equals(u.userId));
        s.st.keys.values().removeIf(k -> k.userId.equals(u.userId));
        s.st.ledger.removeIf(l -> l.userId.equals(u.userId));
        s.st.members.remove(u.userId);
        s.st.users.remove(u.userId);
        return true;
    }

    // ---------------------------------------------------------------- keys and model download

    /** Keeps the device's public key; a new key (or a changed public key) gets a fresh AES key. */
    Object uploadKey(Req r) {
        JsonObject j = r.obj();
        String name = str(j, "name"), pem = str(j, "publicKey");
        if (name == null || pem == null) throw new ApiError(400, "缺少密钥名或公钥");
        // The PEM is parsed only to validate it. A parse failure answers 400 with the parser's
        // message.
        try { Crypto.publicKey(pem); } catch (Exception e) { throw new ApiError(400, "公钥格式错误: " + e.getMessage()); }
        KeyRec k = s.st.keys.get(r.user.userId + "/" + name);
        // A fresh AES key is made when the key is new, when newKey is true, or when the public key
        // changed. Re-uploading the same PEM keeps the AES key, so models downloaded earlier stay
        // decryptable.
        if (k == null || Boolean.TRUE.equals(bool(j, "newKey")) || !pem.equals(k.publicKey)) {
            k = new KeyRec();
            k.userId = r.user.userId;
            k.name = name;
            // 32 random bytes (an AES-256 key), kept Base64-encoded and decoded again by aesKey.
            k.aesKey = Base64.getEncoder().encodeToString(Crypto.random(32));
            s.st.keys.put(r.user.userId + "/" + name, k);
        }
        k.publicKey = pem;
        k.updateTime = now();
        return true;
    }

    KeyRec key(User u, String name) {
        // Keys are stored under "userId/name", so two users may use the same key name.
        KeyRec k = name == null ? null : s.st.keys.get(u.userId + "/" + name);
        if (k == null) throw new ApiError(404, "密钥不存在，请先上传公钥: " + name);
        return k;
    }

    static byte[] aesKey(KeyRec k) { return Base64.getDecoder().decode(k.aesKey); }

    /**
     * EncryptedModelPackage for a file in stubs/server/data/models, under the AES key kept for that device key.
     * Files: tf_model_tracknet_v3.tflite and tracknet_cpu_10input.pt (the tracker, TrackerTennis) and
     * audio_rally_classifier.tflite (the audio rally classifier); each is a short text header
     * "RALVOVEL-STANDIN-MODEL 1" followed by name=, kind=, input=, output= (and labels=) lines.
     */
    Object downloadModel(Req r) throws Exception {
        JsonObject j = r.obj();
        String asset = str(j, "assetName");
        KeyRec k = key(r.user, str(j, "keyName"));
        Path models = s.home.resolve("data/models"), f = asset == null ? null : models.resolve(asset).normalize();
        // The asset path is normalised and must stay under data/models, so "../x" and missing
        // files both answer 404.
        if (f == null || !f.startsWith(models) || !Files.isRegularFile(f)) throw new ApiError(404, "模型不存在: " + asset);
        byte[] model = Files.readAllBytes(f);
        // The model id is the asset name, a dash and the first 12 hex digits of the file's
        // SHA-256, so it changes whenever the file's bytes change.
        String id = asset + "-" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(model)).substring(0, 12);
        // encryptedAesKey is the same wrapping user/keys/get answers, and the model is encrypted
        // under that same AES key.
        return map("encryptedAesKey", Crypto.wrap(aesKey(k), k.publicKey),
                "encryptedModel", Crypto.encryptModel(model, aesKey(k)), "modelId", id);
    }

    // ---------------------------------------------------------------- videos

    Object preCheck(Req r) {
        JsonObject j = r.obj();
        Long size = lng(j, "videoSize"), duration = lng(j, "videoDuration");
        String title = str(j, "videoTitle"), path = str(j, "videoPath");
        // Finds an already stored video: same size, and the same title or the same path, and, when
        // a duration is sent, within 1000 ms of it. Without a size nothing matches. The newest
        // match's id is answered, or null.
        return userVideos(r.user).stream()
                .filter(v -> size != null && size.equals(v.videoSize)
                        && (Objects.equals(title, v.videoName) || Objects.equals(path, v.videoPath))
                        && (duration == null || Math.abs(duration - v.durationMs) < 1000))
                .map(v -> v.videoId).findFirst().orElse(null);
    }

    /**
     * A new video starts as type 0, INIT and WAIT_UPLOAD, and is stored at once under the given
     * id.
     */
    Video newVideo(String id, User u, String source) {
        Video v = new Video();
        v.videoId = id;
        v.userId = u.userId;
        v.createDate = new Date();
        v.type = 0;
        v.videoSource = source;
        v.videoStatus = "INIT";
        v.videoUploadStatus = "WAIT_UPLOAD";
        s.st.videos.put(id, v);
        return v;
    }

    /** InitVideo4ClientReq: creates the video (with the client's id when it sends one) or updates it on reload. */
    Object initVideo(Req r) {
        JsonObject j = r.obj();
        String id = str(j, "videoId");
        Video v = ownVideoOrNull(r, id);
        // The client's own id is kept when it is new. Without one the id is "V" plus the counter.
        // An id owned by another user already failed with 403 in ownVideoOrNull.
        if (v == null) v = newVideo(id != null ? id : "V" + s.next(), r.user, null);
        v.videoName = or(str(j, "title"), v.videoName);
        v.videoPath = or(str(j, "videoPath"), v.videoPath);
        v.videoCover = or(str(j, "videoCover"), v.videoCover);
        v.videoDesc = or(str(j, "videoDesc"), v.videoDesc);
        v.videoSource = or(str(j, "videoSource"), v.videoSource);
        v.videoTags = or(str(j, "videoTags"), v.videoTags);
        v.uploadType = or(str(j, "uploadType"), v.uploadType);
        if (lng(j, "captureTime") != null) v.captureTime = new Date(lng(j, "captureTime"));
        // Without any captureTime the creation time is used, so base() and the statistics always
        // have a time.
        if (v.captureTime == null) v.captureTime = v.createDate;
        basics(j, v);
        // A video that never got a duration is given 0, so the later arithmetic on durationMs has
        // a value.
        if (v.videoDuration == null) v.setDurationMs(0);
        return map("videoId", v.videoId);
    }

    /** The numeric video fields shared by init/for-client and update/basic (videoDuration in ms). */
    static void basics(JsonObject j, Video v) {
        // videoDuration is read in milliseconds; each numeric field changes only when present in
        // the body.
        if (lng(j, "videoDuration") != null) v.setDurationMs(lng(j, "videoDuration"));
        if (dec(j, "videoFps") != null) v.videoFps = dec(j, "videoFps");
        if (integer(j, "videoWidth") != null) v.videoWidth = integer(j, "videoWidth");
        if (integer(j, "videoHeight") != null) v.videoHeight = integer(j, "videoHeight");
        if (lng(j, "videoSize") != null) v.videoSize = lng(j, "videoSize");
    }

    Object updateBasic(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        basics(j, v);
        v.videoPath = or(str(j, "videoPath"), v.videoPath);
        // Any status text the client sends is stored as it is.
        v.videoStatus = or(str(j, "videoStatus"), v.videoStatus);
        return true;
    }

    /** Fine-cut: rallies from the tracker's point file replace the stored ones (type 3). */
    Object uploadPoints(Req r) throws Exception {
        Video v = video(r, r.text("videoId"));
        Part p = r.file();
        // The point file is saved and detectFile is its URL. The rallies are then built from its
        // text, using the video's fps and duration.
        v.pointFile = save("points/" + v.videoId, p, "txt");
        v.detectFile = url(v.pointFile);
        List<Audio.Found> found = Audio.fromPoints(new String(p.data(), StandardCharsets.UTF_8), v.fps(), (int) v.durationMs);
        // Replaces all stored rallies; type 3 and ANALYZED mark the result as coming from the
        // point file.
        setRallies(v, found);
        v.type = 3;
        v.videoStatus = "ANALYZED";
        // Answers one [startMs, endMs] pair per rally found.
        return found.stream().map(f -> new Integer[]{f.startMs(), f.endMs()}).toList();
    }

    AudioTask newTask(Video v, int total) {
        AudioTask t = new AudioTask();
        // Each new audio task gets a version one above the previous. audioRally compares it with
        // computedVersion to run the analysis once per new audio.
        t.version = v.audio == null ? 1 : v.audio.version + 1;
        t.totalChunks = total;
        t.status = 1;
        return v.audio = t;
    }

    Object uploadAudio(Req r) throws Exception {
        Video v = video(r, r.text("videoId"));
        byte[] data = r.file().data();
        // A single-file upload is a one-chunk task whose wavFile is set at once, so the next
        // audioRally poll analyses it.
        AudioTask t = newTask(v, 1);
        t.wavFile = "audio/" + v.videoId + "/audio.wav";
        Files.createDirectories(srv.stateDir.resolve(t.wavFile).getParent());
        Files.write(srv.stateDir.resolve(t.wavFile), data);
        return t.wavFile;
    }

    /** Chunks arrive in order from 0; chunk 0 starts a new audio; the last one assembles audio.wav. */
    Object uploadAudioChunk(Req r) throws Exception {
        Video v = video(r, r.text("videoId"));
        int index, total;
        try {
            index = Integer.parseInt(r.text("chunkIndex"));
            total = Integer.parseInt(r.text("totalChunks"));
        } catch (Exception e) {
            throw new ApiError(400, "chunkIndex/totalChunks 无效");
        }
        // Requires total > 0 and 0 ≤ index < total. For example, index 3 of total 3 is a 400.
        if (total <= 0 || index < 0 || index >= total) throw new ApiError(400, "分片序号越界: " + index + "/" + total);
        byte[] data = r.file().data();
        AudioTask t = v.audio;
        // A new task starts when none exists, on chunk 0, when totalChunks changed, or when the
        // previous audio is already assembled. Otherwise the chunk joins the task in progress.
        if (t == null || index == 0 || t.totalChunks != total || t.wavFile != null) t = newTask(v, total);
        Path dir = srv.stateDir.resolve("audio/" + v.videoId);
        Files.createDirectories(dir);
        Files.write(dir.resolve("chunk-" + index), data);
        // Chunks are kept by index, so a resent chunk overwrites its file without raising the
        // count.
        t.chunks.put(index, "audio/" + v.videoId + "/chunk-" + index);
        // With total 3, chunks 0 and 1 answer "1/3" and "2/3", and chunk 2 makes the size 3 and
        // assembles the file. Because every index lies in 0..total-1, a size equal to total means
        // all indexes are present.
        if (t.chunks.size() == total) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Chunks are joined in index order, whatever order they arrived in.
            for (int i = 0; i < total; i++) all.write(Files.readAllBytes(srv.stateDir.resolve(t.chunks.get(i))));
            t.wavFile = "audio/" + v.videoId + "/audio.wav";
            Files.write(srv.stateDir.resolve(t.wavFile), all.toByteArray());
        }
        return t.chunks.size() + "/" + total;
    }

    /** AudioRallyResult: status 0 waiting for audio, 1 receiving, 2 done (rally = [startMs, endMs] list), 3 failed. */
    Object audioRally(Req r) throws Exception {
        Video v = video(r, r.q("taskId"));
        AudioTask t = v.audio;
        // No audio yet gives status 0.
        if (t == null) return map("taskId", v.videoId, "status", 0, "current", 0, "total", 1, "message", "等待上传音频");
        // Chunks still arriving give status 1 with the received count.
        if (t.wavFile == null) {
            return map("taskId", v.videoId, "status", 1, "current", t.chunks.size(), "total", t.totalChunks, "message", "音频上传中");
        }
        // The analysis runs only once per audio version; later polls answer the stored result.
        if (t.computedVersion != t.version) {
            try {
                Audio.Pcm pcm = Audio.readWav(Files.readAllBytes(srv.stateDir.resolve(t.wavFile)));
                List<Integer> hits = Audio.hits(pcm);
                // A video without a duration takes the audio's length before the rallies are cut.
                if (v.durationMs <= 0) v.setDurationMs(pcm.durationMs());
                List<Audio.Found> found = Audio.rallies(hits, (int) v.durationMs);
                setRallies(v, found);
                v.type = 1;
                v.videoStatus = "ANALYZED";
                t.rally = found.stream().map(f -> new int[]{f.startMs(), f.endMs()}).collect(Collectors.toList());
                t.status = 2;
                t.message = hits.size() + " 次击球，" + found.size() + " 个回合";
            } catch (IllegalArgumentException e) {
                t.status = 3;
                t.message = e.getMessage();
            }
            t.computedVersion = t.version;
            System.out.println("audio/rally " + v.videoId + ": " + t.message);
        }
        return map("taskId", v.videoId, "status", t.status, "current", 1, "total", 1, "message", t.message, "rally", t.rally);
    }

    /** PreUploadResp: where the VOD upload puts the file (Base64 JSON address and STS-like auth). */
    Object preUpload(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        Member m = member(r.user);
        // The whole video must fit in the remaining monthly backup time before an address is
        // given. member() may reset the balance first when a new month has begun.
        if (m.privilegeBalance.vodDuration < v.durationMs) {
            throw new ApiError(400, "备份时长不足: 剩余 " + m.privilegeBalance.vodDuration / 1000 + " 秒，视频 " + v.durationMs / 1000 + " 秒");
        }
        // renewal=true keeps the existing object key. Otherwise a new thirdVideoId and key are
        // drawn, and an upload to the old key no longer matches this video in objectStored.
        if (!Boolean.TRUE.equals(bool(j, "renewal")) || v.ossKey == null) {
            // The extension keeps only letters and digits: ".MP4" becomes "MP4". It defaults to
            // mp4.
            v.ext = or(str(j, "ext"), "mp4").replaceAll("[^A-Za-z0-9]", "");
            v.thirdVideoId = Crypto.hex(16);
            v.ossKey = "vod/" + v.userId + "/" + v.videoId + "/" + v.thirdVideoId + "." + v.ext;
        }
        // A video already uploaded keeps UPLOADED.
        if (!v.uploaded) v.videoUploadStatus = "UPLOADING";
        // The address is JSON pointing at the local OSS port and bucket, then Base64-encoded with
        // the auth below.
        String address = Store.API.toJson(map("Endpoint", "http://127.0.0.1:" + srv.ossPort, "Bucket", Oss.BUCKET, "FileName", v.ossKey));
        // Credentials are random each call and expire one hour (3,600,000 ms) from now.
        String auth = Store.API.toJson(map("AccessKeyId", "STS.stub" + Crypto.hex(6), "AccessKeySecret", Crypto.hex(16),
                "SecurityToken", Crypto.hex(32), "Expiration", Instant.ofEpochMilli(now() + 3600_000).toString(), "Region", "cn-shanghai"));
        Base64.Encoder b64 = Base64.getEncoder();
        return map("requestId", Crypto.hex(8).toUpperCase(), "thirdVideoId", v.thirdVideoId,
                "uploadAddress", b64.encodeToString(address.getBytes(StandardCharsets.UTF_8)),
                "uploadAuth", b64.encodeToString(auth.getBytes(StandardCharsets.UTF_8)), "videoId", v.videoId);
    }

    /** Called by the OSS stand-in when an object is complete: its video is UPLOADED and the backup time is used. */
    void objectStored(String key, long size) {
        // Every video whose ossKey equals the key is marked.
        for (Video v : s.st.videos.values()) {
            if (!key.equals(v.ossKey)) continue;
            User u = user(v.userId);
            // Backup time is charged only on the first completion and never below 0. For example,
            // a balance of 600,000 ms and a 900,000 ms video leave 0, and the ledger row records
            // the full 900,000.
            if (!v.uploaded && u != null) {
                Member m = member(u);
                m.privilegeBalance.vodDuration = Math.max(0, m.privilegeBalance.vodDuration - v.durationMs);
                ledger(u, "CONSUMER", "备份视频 " + or(v.videoName, v.videoId), priv(0L, 0L, v.durationMs), m.privilegeBalance);
            }
            v.uploaded = true;
            v.videoUploadStatus = "UPLOADED";
            System.out.println("OSS object " + key + " (" + size + " bytes) -> video " + v.videoId + " UPLOADED");
        }
    }

    // ---------------------------------------------------------------- rallies, events, summaries

    static long base(Video v) { return (v.captureTime != null ? v.captureTime : v.createDate).getTime(); }

    /**
     * Replaces the whole rally list with the found ones, none marked favourite or in the highlight
     * reel.
     */
    void setRallies(Video v, List<Audio.Found> found) {
        v.gameRallies = new ArrayList<>();
        for (Audio.Found f : found) {
            Rally ra = new Rally();
            ra.startMs = f.startMs();
            ra.endMs = f.endMs();
            ra.favorite = false;
            ra.inHighlightReel = false;
            for (int ms : f.hits()) {
                Store.Hit h = new Store.Hit();
                h.ms = ms;
                // Hit frame is round(ms × fps / 1000): 1500 ms at 30 fps gives frame 45. Each hit
                // gets a 100 ms window from the video's base time.
                h.hitFrame = (int) Math.round(ms * v.fps() / 1000);
                h.startTime = new Date(base(v) + ms);
                h.endTime = new Date(base(v) + ms + 100);
                h.hitType = "HIT";
                ra.hits.add(h);
            }
            own(v, ra);
        }
        renumber(v);
    }

    /** Gives a rally (from the app or the finders) its ids, owner and hit times, and keeps it with the video. */
    void own(Video v, Rally ra) {
        // Ids come from the store counter only when missing, so edited rallies keep theirs.
        if (ra.id == null) ra.id = s.next();
        ra.videoId = v.videoId;
        ra.userId = v.userId;
        if (ra.hits == null) ra.hits = new ArrayList<>();
        for (Store.Hit h : ra.hits) {
            if (h.id == null) h.id = s.next();
            h.videoId = v.videoId;
            if (h.ms == null) {
                // A hit without ms takes it from hitFrame (frame 45 at 30 fps gives 1500), else
                // from startTime minus base(v), else the rally's midpoint.
                h.ms = h.hitFrame != null ? (int) Math.round(h.hitFrame * 1000 / v.fps())
                        : h.startTime != null ? (int) (h.startTime.getTime() - base(v)) : (ra.startMs + ra.endMs) / 2;
            }
        }
        // Sorting needs every ms set, which the loop above guarantees.
        ra.hits.sort(Comparator.comparingInt(h -> h.ms));
        // Adds the rally only when the list does not already contain it, so modifyRally can pass a
        // stored rally again.
        if (!v.gameRallies.contains(ra)) v.gameRallies.add(ra);
    }

    static void renumber(Video v) {
        // Orders by start time and numbers from 1. It must run after any change to starts or to
        // the list, since rallyOrder is read by the highlight, summaries and AI text.
        v.gameRallies.sort(Comparator.comparingInt(ra -> ra.startMs));
        for (int i = 0; i < v.gameRallies.size(); i++) v.gameRallies.get(i).rallyOrder = i + 1;
    }

    record RallyRef(Video v, Rally ra) {}

    RallyRef findRally(User u, Long id) {
        if (id == null) throw new ApiError(400, "缺少回合 id");
        // Searches only the caller's videos, so another user's rally id answers 404.
        for (Video v : userVideos(u)) for (Rally ra : v.gameRallies) if (id.equals(ra.id)) return new RallyRef(v, ra);
        throw new ApiError(404, "回合不存在: " + id);
    }

    Object modifyRally(Req r) {
        JsonObject j = r.obj();
        // The body is read as a Rally. Absent startMs or endMs keep the stored values before the
        // range check.
        Rally in = Store.API.fromJson(j, Rally.class);
        RallyRef f = findRally(r.user, in.id);
        Rally ra = f.ra();
        int start = in.startMs != null ? in.startMs : ra.startMs, end = in.endMs != null ? in.endMs : ra.endMs;
        if (start < 0 || end <= start) throw new ApiError(400, "回合时间无效: " + start + "-" + end);
        ra.startMs = start;
        ra.endMs = end;
        if (in.favorite != null) ra.favorite = in.favorite;
        if (in.inHighlightReel != null) ra.inHighlightReel = in.inHighlightReel;
        // An empty hits array clears the hits; an absent one keeps them.
        if (j.has("hits") && j.get("hits").isJsonArray()) ra.hits = in.hits; // absent hits stay
        // own gives new hits ids and times, and renumber follows because the start may have moved.
        own(f.v(), ra);
        renumber(f.v());
        return true;
    }

    Object deleteRally(Req r) {
        Long id;
        // A path id that is not a number is a 400.
        try { id = Long.parseLong(r.param); } catch (NumberFormatException e) { throw new ApiError(400, "回合 id 无效"); }
        RallyRef f = findRally(r.user, id);
        f.v().gameRallies.remove(f.ra());
        renumber(f.v());
        return true;
    }

    /** RallyUploadReq: the given rallies replace the stored ones; answers the first stored rally. */
    Object uploadRallies(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        v.gameRallies = new ArrayList<>();
        // Entries without both times or with end ≤ start are skipped silently.
        for (JsonElement e : j.has("rallies") && j.get("rallies").isJsonArray() ? j.getAsJsonArray("rallies") : new JsonArray()) {
            Rally ra = Store.API.fromJson(e, Rally.class);
            if (ra.startMs == null || ra.endMs == null || ra.endMs <= ra.startMs) continue;
            // Client ids are dropped so every uploaded rally gets a new store id; missing flags
            // become false.
            ra.id = null;
            ra.favorite = or(ra.favorite, false);
            ra.inHighlightReel = or(ra.inHighlightReel, false);
            own(v, ra);
        }
        renumber(v);
        if (integer(j, "type") != null) v.type = integer(j, "type");
        v.videoStatus = "ANALYZED";
        // Answers the earliest rally after renumbering, or null when every entry was skipped.
        return v.gameRallies.isEmpty() ? null : v.gameRallies.get(0);
    }

    /** The stored events; with merge=true also one HIT event per rally hit not already marked at that time. */
    Object eventList(Req r) {
        Video v = video(r, r.q("videoId"));
        List<GameEvent> out = new ArrayList<>(v.events);
        if ("true".equalsIgnoreCase(r.q("merge"))) {
            // merge adds rally hits as HIT events, but not at a time already marked by a stored
            // HIT event, so no hit is listed twice.
            Set<Integer> marked = out.stream().filter(e -> "HIT".equalsIgnoreCase(e.eventType)).map(e -> e.ms).collect(Collectors.toSet());
            for (Rally ra : v.gameRallies) {
                for (Store.Hit h : ra.hits) {
                    if (marked.contains(h.ms)) continue;
                    // A JSON round trip copies the fields the two classes share.
                    GameEvent e = Store.API.fromJson(Store.API.toJsonTree(h), GameEvent.class); // same-named fields
                    e.eventType = "HIT";
                    e.ms = h.ms;
                    e.courtSide = h.hitCourtSide;
                    e.ballPoint = h.hitLocation;
                    out.add(e);
                }
            }
        }
        // Events without ms sort as 0.
        out.sort(Comparator.comparing(e -> e.ms == null ? 0 : e.ms));
        return out;
    }

    Object addEvent(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        GameEvent e = new GameEvent();
        e.videoId = v.videoId;
        e.eventType = or(str(j, "eventType"), "HIT");
        e.courtSide = str(j, "courtSide");
        e.ms = integer(j, "ms");
        // ms is required and must not be negative.
        if (e.ms == null || e.ms < 0) throw new ApiError(400, "事件时间无效");
        v.events.add(e);
        return null;
    }

    Object deleteEvent(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        Integer ms = integer(j, "ms");
        if (ms == null) throw new ApiError(400, "缺少事件时间");
        // Removes both the stored events and any rally hits at that exact ms, so the hit also
        // leaves the merged list and the highlights.
        v.events.removeIf(e -> ms.equals(e.ms));
        for (Rally ra : v.gameRallies) ra.hits.removeIf(h -> ms.equals(h.ms));
        return null;
    }

    /** SummaryVideoCreateOrUpdateReq: a year_summary video whose summaryRallies are cut from the user's videos. */
    Object upsertSummary(Req r) {
        JsonObject j = r.obj();
        // Updates the caller's summary when the id is theirs, creates an "S" video otherwise;
        // another user's id is a 403.
        Video v = ownVideoOrNull(r, str(j, "videoId"));
        if (v == null) {
            v = newVideo("S" + s.next(), r.user, "year_summary");
            v.uploadType = "SUMMARY";
            v.videoStatus = "WAIT_EXPORT";
        }
        v.videoName = or(str(j, "videoName"), v.videoName);
        v.videoCover = or(str(j, "videoCover"), v.videoCover);
        List<SummaryRally> list = new ArrayList<>();
        long total = 0;
        for (JsonElement e : j.has("rallies") && j.get("rallies").isJsonArray() ? j.getAsJsonArray("rallies") : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Video src = s.st.videos.get(or(str(o, "sourceVideoId"), ""));
            Integer start = integer(o, "startMs"), end = integer(o, "endMs");
            // Cuts from unknown or foreign videos, or with missing or reversed times, are skipped
            // silently.
            if (src == null || !src.userId.equals(v.userId) || start == null || end == null || end <= start) continue;
            SummaryRally sr = new SummaryRally();
            sr.videoId = v.videoId;
            sr.sourceVideoId = src.videoId;
            sr.userId = v.userId;
            sr.startMs = start;
            sr.endMs = end;
            sr.captureTime = src.captureTime;
            sr.cover = src.videoCover;
            sr.fileName = src.videoName;
            sr.fileSize = src.videoSize;
            sr.videoPath = src.videoPath;
            sr.videoFps = src.videoFps;
            sr.videoWidth = src.videoWidth;
            sr.videoHeight = src.videoHeight;
            // The best rally is the one with the largest overlap. For a cut of 10000–20000,
            // rallies 8000–12000 (overlap 2000) and 15000–30000 (overlap 5000) give the second.
            Predicate<Rally> overlaps = ra -> Math.min(end, ra.endMs) > Math.max(start, ra.startMs);
            Rally best = src.gameRallies.stream().filter(overlaps)
                    .max(Comparator.comparingInt(ra -> Math.min(end, ra.endMs) - Math.max(start, ra.startMs))).orElse(null);
            sr.rallyOrder = best == null ? null : best.rallyOrder;
            List<Integer> inside = best == null ? List.of() : best.hits.stream().map(h -> h.ms).filter(ms -> ms >= start && ms <= end).toList();
            // The key hit is the middle hit inside the cut: hits 11000, 14000 and 19000 give
            // 14000. With no hits, the cut's midpoint is used, 15000 here.
            sr.keyHitMs = inside.isEmpty() ? (start + end) / 2 : inside.get(inside.size() / 2);
            list.add(sr);
            // The summary's duration is the sum of its cut lengths.
            total += end - start;
        }
        v.summaryRallies = list;
        v.setDurationMs(total);
        // Takes the latest capture time among the cuts, or the creation time when none has one.
        v.captureTime = list.stream().map(x -> x.captureTime).filter(Objects::nonNull).max(Date::compareTo).orElse(v.createDate);
        if (!list.isEmpty()) {
            // Frame size and fps follow the first cut.
            v.videoWidth = list.get(0).videoWidth;
            v.videoHeight = list.get(0).videoHeight;
            v.videoFps = list.get(0).videoFps;
        }
        // The earlier AI text described the old cuts, so it is cleared.
        v.aiDesc = null;
        return map("videoId", v.videoId);
    }

    /** The AI text: built from the stored summary rallies (or the video's own rallies). */
    Object aiAnalysis(Req r) {
        JsonObject j = r.obj();
        Video v = video(r, str(j, "videoId"));
        // Only the number of images is used, and only in the closing note.
        int images = j.has("images") && j.get("images").isJsonArray() ? j.getAsJsonArray("images").size() : 0;
        StringBuilder sb = new StringBuilder();
        if (v.summaryRallies != null && !v.summaryRallies.isEmpty()) {
            List<SummaryRally> rs = v.summaryRallies;
            // get() cannot fail here because the list was checked to be non-empty.
            SummaryRally longest = rs.stream().max(Comparator.comparingInt(x -> x.endMs - x.startMs)).get();
            Set<String> months = new TreeSet<>();
            // Months are taken in Store.ZONE, and the TreeSet counts each month once.
            for (SummaryRally x : rs) if (x.captureTime != null) months.add(zoned(x.captureTime, "yyyy-MM"));
            sb.append("这段总结收录了你在 ").append(rs.stream().map(x -> x.sourceVideoId).distinct().count()).append(" 场比赛中的 ")
                    .append(rs.size()).append(" 个精彩回合，共 ").append(v.durationMs / 1000).append(" 秒。最长的回合持续 ")
                    .append((longest.endMs - longest.startMs) / 1000).append(" 秒");
            if (longest.captureTime != null) sb.append("，来自 ").append(zoned(longest.captureTime, "yyyy年M月d日"));
            sb.append("。");
            if (months.size() > 1) sb.append("这些回合跨越了 ").append(months.size()).append(" 个月，每个月都有你在球场上的身影。");
        } else if (!v.gameRallies.isEmpty()) {
            // The average is hits over rallies with one decimal: 23 hits in 5 rallies gives "4.6".
            int hits = v.gameRallies.stream().mapToInt(ra -> ra.hits.size()).sum();
            Rally longest = v.gameRallies.stream().max(Comparator.comparingInt(ra -> ra.endMs - ra.startMs)).get();
            sb.append("这场比赛共识别出 ").append(v.gameRallies.size()).append(" 个回合、").append(hits).append(" 次击球，平均每回合 ")
                    .append(String.format("%.1f", hits / (double) v.gameRallies.size())).append(" 拍。最长的第 ")
                    .append(longest.rallyOrder).append(" 回合持续 ").append((longest.endMs - longest.startMs) / 1000).append(" 秒。");
        } else {
            sb.append("这段视频还没有识别出回合。");
        }
        if (images > 0) sb.append("（参考了 ").append(images).append(" 张画面）");
        // Both fields get the text; video/desc reads aiDesc.
        v.aiDesc = v.videoDesc = sb.toString();
        return null;
    }

    // ---------------------------------------------------------------- feedback, logs, catalogue

    Feedback feedback(User u, String kind, String videoId, String content) {
        Feedback f = new Feedback();
        // Ids are "FB" plus the counter. Every new feedback starts PENDING, which is what the
        // admin views list.
        f.feedbackId = "FB" + s.next();
        f.userId = u.userId;
        f.kind = kind;
        f.videoId = videoId;
        f.content = content;
        f.createTime = now();
        f.status = "PENDING";
        s.st.feedbacks.add(f);
        return f;
    }

    Object submitFeedback(Req r) {
        JsonObject j = r.obj();
        String content = str(j, "content"), videoId = str(j, "videoId");
        if (content == null || content.isBlank()) throw new ApiError(400, "反馈内容不能为空");
        // Called only for its check: a foreign or unknown video id fails with 404.
        if (videoId != null) video(r, videoId);
        return feedback(r.user, "VIDEO", videoId, content).feedbackId;
    }

    Object logFeedback(Req r, String kind) throws Exception {
        String device = or(r.text("device"), "");
        // The log file is saved under feedback/log or feedback/crash, with zip as the default
        // extension. Its URL is kept on the record and in the text.
        String fileUrl = url(save("feedback/" + kind.toLowerCase(), r.file(), "zip"));
        Feedback f = feedback(r.user, kind, null, (kind.equals("CRASH") ? "崩溃日志" : "日志反馈") + "：" + device + "\n" + fileUrl);
        f.device = device;
        f.fileUrl = fileUrl;
        return f.feedbackId;
    }

    Object eventLog(Req r) {
        // The body must be a JSON array; each element becomes one record with the server's user id
        // and time.
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new ApiError(400, "请求体应为事件数组");
        for (JsonElement e : body.getAsJsonArray()) {
            EventRec ev = Store.API.fromJson(e, EventRec.class);
            ev.userId = r.user.userId;
            ev.time = now();
            s.st.events.add(ev);
        }
        // Keeps the newest 5000 records: with 5010 stored, the first 10 are dropped.
        if (s.st.events.size() > 5000) s.st.events.subList(0, s.st.events.size() - 5000).clear();
        return true;
    }

    /** A resource value as a string; JSON values in config.json (arrays, objects) are answered as their JSON text. */
    Object resource(Req r) {
        // An unknown type answers 404.
        JsonElement e = s.config.getAsJsonObject("resources").get(or(r.q("type"), ""));
        if (e == null) throw new ApiError(404, "资源不存在: " + r.q("type"));
        e = catalogue(e);
        // Text values come back as they are; arrays and objects as their JSON text, after {base}
        // is replaced.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---------------------------------------------------------------- membership, orders, invites

    static Priv priv(Long maxTransferByte, Long storageDay, Long vodDuration) {
        Priv p = new Priv();
        p.maxTransferByte = maxTransferByte;
        p.storageDay = storageDay;
        p.vodDuration = vodDuration;
        return p;
    }

    /**
     * Ledger rows keep copies, so later changes to a live balance do not alter earlier rows.
     */
    static Priv copy(Priv p) { return priv(p.maxTransferByte, p.storageDay, p.vodDuration); }

    void ledger(User u, String type, String reason, Priv change, Priv balance) {
        Ledger l = new Ledger();
        l.userId = u.userId;
        l.type = type;
        l.reason = reason;
        l.privilegeChange = copy(change);
        l.privilegeBalance = copy(balance);
        l.createDate = new Date();
        s.st.ledger.add(l);
    }

    /**
     * The first instant of the month in Store.ZONE, used to decide monthly resets and month
     * buckets.
     */
    static long monthStart(long t) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(t), Store.ZONE).withDayOfMonth(1).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
    }

    static long dayStart(long t) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(t), Store.ZONE).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
    }

    /** MemberResp: a FREE member (no expTime) whose privilege balance resets at the start of each month. */
    Member member(User u) {
        Member m = s.st.members.get(u.userId);
        boolean fresh = m == null;
        if (fresh) {
            m = new Member();
            m.id = s.next();
            m.userId = u.userId;
            m.vip = "FREE";
            m.effTime = u.createDate;
            s.st.members.put(u.userId, m);
        } else if (m.privilegeUpdateTime.getTime() >= monthStart(now())) {
            return m;
        }
        // Only FREE members reload their privilege from config.json; others keep theirs, but their
        // balance still resets.
        if ("FREE".equals(m.vip)) m.privilege = Store.API.fromJson(s.config.get("freePrivilege"), Priv.class);
        m.privilegeBalance = copy(m.privilege);
        m.privilegeUpdateTime = new Date();
        // The reset is written as a RESET ledger row, with one reason for a new member and another
        // for a monthly reset.
        ledger(u, "RESET", fresh ? "新用户权益" : "每月权益自动重置", m.privilege, m.privilegeBalance);
        return m;
    }

    List<Map<String, Object>> products() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : s.config.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : List.of("productId", "productName", "originalPrice", "discountPrice", "specialDiscountPrice",
                    "specialDiscountType", "discountReason")) {
                // Only the listed fields are copied, and absent ones are left out. Numbers become
                // two-decimal money (99 becomes 99.00); text stays text.
                if (str(p, k) != null) m.put(k, p.get(k).getAsJsonPrimitive().isNumber() ? money(dec(p, k)) : str(p, k));
            }
            out.add(m);
        }
        return out;
    }

    /** Billing stand-in: the order is stored WAIT_PAY and its extInfo is an unsigned Alipay order string. */
    Object createOrder(Req r) {
        JsonObject j = r.obj();
        String productId = str(j, "productId");
        JsonObject p = null;
        for (JsonElement e : s.config.getAsJsonArray("products")) {
            // When several products share the id, the last one wins.
            if (Objects.equals(productId, str(e.getAsJsonObject(), "productId"))) p = e.getAsJsonObject();
        }
        if (p == null) throw new ApiError(404, "商品不存在: " + productId);
        Order o = new Order();
        // Order id is "O", the current time in Store.ZONE as yyyyMMddHHmmss, and the counter.
        o.orderId = "O" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(ZonedDateTime.now(Store.ZONE)) + s.next();
        o.orderName = str(p, "productName");
        // Price preference is special, then discount, then original. For example, original 199 and
        // discount 168 give 168.00.
        o.amount = money(or(dec(p, "specialDiscountPrice"),
                or(dec(p, "discountPrice"), dec(p, "originalPrice"))));
        o.orderStatus = "WAIT_PAY";
        o.productId = productId;
        o.productType = or(str(p, "productType"), "VIP");
        o.payType = or(str(j, "payType"), "ALIPAY");
        o.createDate = new Date();
        o.userId = r.user.userId;
        // The order's business fields as JSON, URL-encoded into extInfo together with the fixed
        // parameters.
        String biz = Store.API.toJson(map("out_trade_no", o.orderId, "total_amount", o.amount.toPlainString(),
                "subject", o.orderName, "product_code", "QUICK_MSECURITY_PAY"));
        o.extInfo = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + URLEncoder.encode(zoned(o.createDate, "yyyy-MM-dd HH:mm:ss"), StandardCharsets.UTF_8) + "&version=1.0";
        // The order is stored as WAIT_PAY, and nothing in this class changes its status.
        s.st.orders.add(o);
        return map("amount", o.amount, "extInfo", o.extInfo, "orderId", o.orderId, "orderName", o.orderName, "payType", o.payType);
    }

    Object orderList(Req r) {
        // Only the caller's orders. Each filter applies only when its query parameter is present;
        // orderName matches a substring and the others match exactly.
        Predicate<Order> keep = o -> o.userId.equals(r.user.userId)
                && (r.q("orderId") == null || r.q("orderId").equals(o.orderId))
                && (r.q("orderName") == null || (o.orderName != null && o.orderName.contains(r.q("orderName"))))
                && (r.q("status") == null || r.q("status").equals(o.orderStatus))
                && (r.q("productId") == null || r.q("productId").equals(o.productId))
                && (r.q("productType") == null || r.q("productType").equals(o.productType))
                && (r.q("payType") == null || r.q("payType").equals(o.payType));
        return page(s.st.orders.stream().filter(keep).sorted(Comparator.comparing((Order o) -> o.createDate).reversed()).toList(), r);
    }

    /** Binds u to the owner of an invite code; both get the invite reward in backup time. */
    String bind(User u, String code) {
        if (code == null || code.isBlank()) throw new ApiError(400, "邀请码不能为空");
        // A user can be bound once. The code is trimmed, unknown codes are a 404, and a user's own
        // code is refused.
        if (s.st.bindings.stream().anyMatch(b -> b.beRecommendedUserId.equals(u.userId))) throw new ApiError(400, "已绑定过邀请码");
        User owner = s.userByCode(code.trim());
        if (owner == null) throw new ApiError(404, "邀请码不存在");
        if (owner == u) throw new ApiError(400, "不能绑定自己的邀请码");
        Binding b = new Binding();
        b.recommendUserId = owner.userId;
        b.beRecommendedUserId = u.userId;
        b.createDate = new Date();
        s.st.bindings.add(b);
        // Both sides gain the configured backup time, each with a ledger row. For example, a
        // reward of 600,000 ms gives each 600 seconds more.
        long reward = s.config.get("inviteRewardVodDuration").getAsLong();
        Member mu = member(u), mo = member(owner);
        mu.privilegeBalance.vodDuration += reward;
        ledger(u, "BIND_RECOMMEND", "绑定邀请码 " + owner.recommendCode, priv(0L, 0L, reward), mu.privilegeBalance);
        mo.privilegeBalance.vodDuration += reward;
        ledger(owner, "RECOMMEND", "邀请 " + u.nickname, priv(0L, 0L, reward), mo.privilegeBalance);
        return owner.nickname;
    }

    Object recommendData(Req r) {
        User u = r.user;
        // The caller's own binding, if any. A deleted inviter is shown by user id instead of
        // nickname.
        Binding mine = s.st.bindings.stream().filter(b -> b.beRecommendedUserId.equals(u.userId)).findFirst().orElse(null);
        User by = mine == null ? null : user(mine.recommendUserId);
        // recommendCount counts bindings made with the caller's code; rewardCount counts the
        // caller's RECOMMEND ledger rows.
        return map("bindRecommendTime", mine == null ? null : mine.createDate,
                "recommendCode", u.recommendCode,
                "recommendCount", s.st.bindings.stream().filter(b -> b.recommendUserId.equals(u.userId)).count(),
                "recommendUser", mine == null ? null : by == null ? mine.recommendUserId : by.nickname,
                "rewardCount", s.st.ledger.stream().filter(l -> l.userId.equals(u.userId) && l.type.equals("RECOMMEND")).count());
    }

    Object recommendList(Req r) {
        // The current year in Store.ZONE; only bindings created in that year are listed.
        int year = LocalDate.now(Store.ZONE).getYear();
        return s.st.bindings.stream().filter(b -> b.recommendUserId.equals(r.user.userId)
                && b.createDate.toInstant().atZone(Store.ZONE).getYear() == year).map(b -> {
            User other = user(b.beRecommendedUserId);
            Member om = other == null ? null : s.st.members.get(other.userId);
            // Tags say whether the invitee has a non-FREE membership and whether any of their
            // videos is ANALYZED. A removed invitee gets a fixed nickname.
            return map("beRecommendedUserId", b.beRecommendedUserId,
                    "beRecommendedUserNickname", other == null ? "已注销用户" : other.nickname, "createDate", b.createDate,
                    "recommendUserId", b.recommendUserId, "tags", (om != null && !"FREE".equals(om.vip) ? "Pro会员" : "新用户")
                            + (other != null && userVideos(other).stream().anyMatch(v -> "ANALYZED".equals(v.videoStatus)) ? ",分析视频" : ""));
        }).toList();
    }

    // ---------------------------------------------------------------- admin statistics

    void requireAdmin(Req r) {
        // Every statistics route calls this first, so non-admins get a 403.
        if (!s.isAdmin(r.user)) throw new ApiError(403, "无权限：仅管理员可用");
    }

    /**
     * Half-open range [from, to), and null dates never match, so a bucket boundary belongs to the
     * later bucket.
     */
    static boolean within(Date d, long from, long to) { return d != null && d.getTime() >= from && d.getTime() < to; }

    static String payTypeName(String t) {
        // Null or unknown pay types share the last name.
        return switch (or(t, "")) {
            case "ALIPAY" -> "支付宝";
            case "WECHAT" -> "微信支付";
            case "APPLE" -> "苹果支付";
            default -> "其他";
        };
    }

    /** OpsStatisticsResp from the stored users, members, orders (PAYED ones count as income), videos and feedback. */
    Object overview(Req r) {
        requireAdmin(r);
        // Day and month starts in Store.ZONE, shared by every count below.
        long now = now(), today = dayStart(now), month = monthStart(now);
        List<User> users = new ArrayList<>(s.st.users.values());
        List<Map<String, Object>> days = new ArrayList<>(), storage = new ArrayList<>();
        // Seven days, oldest first. totalUsers is cumulative; activeUsers uses lastActive, so each
        // user counts only on their latest active day. uploadUsers counts distinct users creating
        // videos that day.
        for (int i = 6; i >= 0; i--) {
            long d0 = today - i * DAY, d1 = d0 + DAY;
            String day = LocalDate.ofInstant(Instant.ofEpochMilli(d0), Store.ZONE).toString();
            days.add(map("day", day, "totalUsers", users.stream().filter(u -> u.createDate.getTime() < d1).count(),
                    "activeUsers", users.stream().filter(u -> u.lastActive >= d0 && u.lastActive < d1).count(),
                    "uploadUsers", s.st.videos.values().stream().filter(v -> within(v.createDate, d0, d1)).map(v -> v.userId).distinct().count()));
            // Counts uploaded videos by their createDate, not their upload time. A missing size
            // counts as 0.
            List<Video> up = s.st.videos.values().stream().filter(v -> v.uploaded && v.createDate.getTime() < d1).toList();
            storage.add(map("day", day, "dayStart", d0, "videoCount", up.size(),
                    "videoSize", up.stream().mapToLong(v -> v.videoSize == null ? 0 : v.videoSize).sum()));
        }
        // Users without a terminal are grouped as ANDROID, and unknown terminals share the default
        // name.
        List<Map<String, Object>> platforms = users.stream().collect(Collectors.groupingBy(u -> or(u.terminal, "ANDROID")))
                .entrySet().stream().map(e -> map("platform", e.getKey(),
                        "platformName", switch (e.getKey()) { case "HARMONY" -> "鸿蒙"; case "IOS" -> "iOS"; default -> "安卓"; },
                        "total", e.getValue().size(),
                        "todayNew", e.getValue().stream().filter(u -> u.createDate.getTime() >= today).count(),
                        "currentMonthNew", e.getValue().stream().filter(u -> u.createDate.getTime() >= month).count())).toList();
        Map<String, Object> userStats = map("total", users.size(),
                "todayNew", users.stream().filter(u -> u.createDate.getTime() >= today).count(),
                "currentMonthNew", users.stream().filter(u -> u.createDate.getTime() >= month).count(),
                "days", days, "platforms", platforms);

        // Paid members are non-FREE ones with no expiry or an expiry still ahead.
        List<Member> paid = s.st.members.values().stream().filter(m -> !"FREE".equals(m.vip) && (m.expTime == null || m.expTime.getTime() > now)).toList();
        // Members whose user was removed count as non-iOS.
        Predicate<Member> ios = m -> user(m.userId) != null && "IOS".equals(user(m.userId).terminal);
        Map<String, Object> memberStats = map("activeMember", paid.size(),
                "activePro", paid.stream().filter(m -> "PRO".equals(m.vip)).count(),
                "activeFounder", paid.stream().filter(m -> m.founder).count(),
                "activeIos", paid.stream().filter(ios).count(), "activeNonIos", paid.stream().filter(ios.negate()).count(),
                "expiringWithin7Days", paid.stream().filter(m -> m.expTime != null && m.expTime.getTime() < now + 7 * DAY).count(),
                "expiringWithin30Days", paid.stream().filter(m -> m.expTime != null && m.expTime.getTime() < now + 30 * DAY).count());

        List<Map<String, Object>> incomeMonths = new ArrayList<>(), videoMonths = new ArrayList<>();
        // Six months with the current one first, so index 0 is reused below as currentMonth.
        for (int i = 0; i < 6; i++) {
            YearMonth y = YearMonth.now(Store.ZONE).minusMonths(i);
            long m0 = y.atDay(1).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
            long m1 = y.plusMonths(1).atDay(1).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
            // Income counts only PAYED orders by payTime in the month; refundAmount is always 0.0.
            List<Order> payed = s.st.orders.stream().filter(o -> "PAYED".equals(o.orderStatus) && within(o.payTime, m0, m1)).toList();
            incomeMonths.add(map("month", y.toString(), "monthStart", m0,
                    "amount", payed.stream().mapToDouble(o -> o.amount.doubleValue()).sum(), "orderCount", payed.size(),
                    "refundAmount", 0.0, "userCount", payed.stream().map(o -> o.userId).distinct().count(),
                    "channels", payed.stream().collect(Collectors.groupingBy(o -> o.payType)).entrySet().stream()
                            .map(e -> map("payType", e.getKey(), "payTypeName", payTypeName(e.getKey()),
                                    "amount", e.getValue().stream().mapToDouble(o -> o.amount.doubleValue()).sum(),
                                    "orderCount", e.getValue().size(),
                                    "userCount", e.getValue().stream().map(o -> o.userId).distinct().count())).toList()));
            // Videos are bucketed by createDate. failedCount counts audio analyses with status 3,
            // and otherCount counts every video not ANALYZED.
            List<Video> vids = s.st.videos.values().stream().filter(v -> within(v.createDate, m0, m1)).toList();
            videoMonths.add(map("month", y.toString(), "monthStart", m0, "uploadCount", vids.size(),
                    "uploadUserCount", vids.stream().map(v -> v.userId).distinct().count(),
                    "completedCount", vids.stream().filter(v -> "ANALYZED".equals(v.videoStatus)).count(),
                    "failedCount", vids.stream().filter(v -> v.audio != null && v.audio.status == 3).count(),
                    "cancelledCount", 0, "otherCount", vids.stream().filter(v -> !"ANALYZED".equals(v.videoStatus)).count(),
                    "others", vids.stream().collect(Collectors.groupingBy(v -> or(v.videoUploadStatus, "WAIT_UPLOAD"),
                            Collectors.counting())).entrySet().stream().map(e -> map("status", e.getKey(),
                            "statusName", switch (e.getKey()) { case "UPLOADED" -> "已备份"; case "UPLOADING" -> "备份中"; default -> "未备份"; },
                            "count", e.getValue())).toList()));
        }
        return map("generatedAt", now, "timezone", Store.ZONE.getId(), "todayStart", today, "monthStart", month,
                "pendingFeedbackCount", s.st.feedbacks.stream().filter(f -> "PENDING".equals(f.status)).count(),
                "user", userStats, "member", memberStats,
                "income", map("currentMonth", incomeMonths.get(0), "months", incomeMonths),
                "video", map("months", videoMonths, "storageDays", storage));
    }

    /** OpsFeedbackResp rows of the feedback not handled yet, newest first. */
    Object opsFeedbacks(Req r) {
        requireAdmin(r);
        // Only PENDING feedback, newest first. User and video details are null when they no longer
        // exist.
        return s.st.feedbacks.stream().filter(f -> "PENDING".equals(f.status))
                .sorted(Comparator.comparingLong((Feedback f) -> f.createTime).reversed()).map(f -> {
                    User u = user(f.userId);
                    Video v = f.videoId == null ? null : s.st.videos.get(f.videoId);
                    return map("content", f.content, "createTime", f.createTime, "feedbackId", f.feedbackId,
                            "nickname", u == null ? null : u.nickname, "phone", u == null ? null : u.phone, "userId", f.userId,
                            "videoId", f.videoId, "videoName", v == null ? null : v.videoName);
                }).toList();
    }

    Object handleFeedback(Req r) {
        requireAdmin(r);
        JsonObject j = r.obj();
        String id = str(j, "feedbackId"), action = str(j, "action");
        if (action == null || action.isBlank()) throw new ApiError(400, "缺少处理动作");
        Feedback f = s.st.feedbacks.stream().filter(x -> x.feedbackId.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "反馈不存在: " + id));
        // The action, upper-cased, becomes the status: "done" gives "DONE". Any status other than
        // PENDING drops the item from the lists; an unknown id is a 404.
        f.status = action.toUpperCase();
        f.handleTime = now();
        f.handledBy = r.user.userId;
        return true;
    }

    /** OpsPaymentResp rows of the PAYED orders (of one month "yyyy-MM", or all), newest first. */
    Object payments(Req r) {
        requireAdmin(r);
        // Keeps the first seven characters, so a yyyy-MM-dd value is cut to its yyyy-MM part. A
        // blank value lists all months.
        String month = r.q("month") == null || r.q("month").isBlank() ? null : r.q("month").substring(0, Math.min(7, r.q("month").length()));
        return s.st.orders.stream().filter(o -> "PAYED".equals(o.orderStatus) && o.payTime != null)
                .filter(o -> month == null || zoned(o.payTime, "yyyy-MM").equals(month))
                .sorted(Comparator.comparing((Order o) -> o.payTime).reversed()).map(o -> {
                    User u = user(o.userId);
                    // Amounts are sent as double, and the month is formatted in Store.ZONE from
                    // payTime.
                    return map("amount", o.amount.doubleValue(), "kind", o.productType, "kindName", "VIP".equals(o.productType) ? "会员" : "其他",
                            "month", zoned(o.payTime, "yyyy-MM"), "nickname", u == null ? null : u.nickname, "payTime", o.payTime.getTime(),
                            "payType", o.payType, "payTypeName", payTypeName(o.payType), "phone", u == null ? null : u.phone,
                            "title", o.orderName, "userId", o.userId);
                }).toList();
    }
}
