// Stand-in for the app's backend (stubs/server): its database. Users, tokens, videos with their rallies, hits and
// events, members with their privilege ledger, orders, feedback, event logs, device keys and invite bindings live in
// memory and are written as JSON to STATE_DIR/state.json after every change, so a restart keeps them. Uploaded files
// live under STATE_DIR/files. The fixed catalogue (admins, resources, ads, share texts, products, free privilege)
// is read from stubs/server/data/config.json.
package stubserver;

import com.google.gson.*;
import com.google.gson.stream.*;
import java.io.*;
import java.lang.annotation.*;
import java.math.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.*;
import java.time.*;
import java.time.format.*;
import java.util.*;

public class Store {
    /** Fields kept in state.json but never sent to the app. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Internal {}

    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** Dates go out as ISO-8601 with a zone (what the app's default Gson parses); any common form comes in. */
    static class DateAdapter extends TypeAdapter<Date> {
        @Override public void write(JsonWriter out, Date d) throws IOException {
            if (d == null) out.nullValue(); else out.value(ISO.format(d.toInstant().atZone(ZONE)));
        }
        @Override public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
            if (in.peek() == JsonToken.NUMBER) return new Date(in.nextLong());
            return parseDate(in.nextString());
        }
    }

    static Date parseDate(String s) {
        s = s.replace('\u202f', ' ').replace('\u00a0', ' ').trim();
        try { return Date.from(OffsetDateTime.parse(s).toInstant()); } catch (Exception ignored) { }
        try { return Date.from(Instant.parse(s)); } catch (Exception ignored) { }
        try { return Date.from(LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZONE).toInstant()); } catch (Exception ignored) { }
        for (String p : new String[]{"MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a", "yyyy-MM-dd"}) {
            try { return new SimpleDateFormat(p, Locale.US).parse(s); } catch (Exception ignored) { }
        }
        // Unlike Gson's default Date adapter, which throws a JsonSyntaxException on a date string
        // it cannot parse, this one yields null.
        return null; // an unreadable date never fails the whole body
    }

    static GsonBuilder baseGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).disableHtmlEscaping();
    }

    /** Gson for requests and answers: internal fields stay out. */
    static final Gson API = baseGson().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(Internal.class) != null; }
        public boolean shouldSkipClass(Class<?> c) { return false; }
    }).create();
    /** Gson for state.json: everything. */
    static final Gson STATE = baseGson().setPrettyPrinting().create();

    // ---- records (field names are the app's Gson names where the app reads them) ----

    static class User {
        String userId, phone, nickname, headImg, handType, ntrp, birthday, address, introduction, recommendCode;
        Boolean gender;
        Integer age;
        BigDecimal height, weight;
        Date createDate;
        @Internal String terminal;
        @Internal long lastActive;
    }

    static class Token { String token, userId; long expireAt; }

    static class Hit { // GameHitInfoResp
        Long id;
        String videoId, hitType, hitCourtSide, hitWing, hitVelocity, hitLocation, hitImageLocation,
                hitPlayerBoundingBox, netLocation, netType, playerId, shotType, spinType;
        Integer hitFrame, rotation;
        Date startTime, endTime;
        @Internal Integer ms; // offset of the hit in the video
    }

    static class Rally { // GameRallyResp
        Long id;
        String videoId, userId;
        Integer rallyOrder, startMs, endMs;
        Boolean favorite, inHighlightReel;
        List<Hit> hits = new ArrayList<>();
    }

    static class GameEvent { // GameEventInfoResp
        String videoId, eventType, courtSide, ballPoint, hitType, shotType, spinType, hitWing, hitVelocity, netType,
                hitPlayerBoundingBox, hitRacketBoundingBox;
        Integer ms, rotation;
    }

    static class SummaryRally { // SummaryRallyResp
        Date captureTime;
        String cover, fileName, sourceVideoId, userId, videoId, videoPath;
        Integer endMs, keyHitMs, rallyOrder, startMs, videoHeight, videoWidth;
        Long fileSize;
        BigDecimal videoFps;
    }

    static class AudioTask {
        int totalChunks;
        TreeMap<Integer, String> chunks = new TreeMap<>(); // index -> file under STATE_DIR
        String wavFile;                                  // assembled audio
        int status;                                      // 0 waiting, 1 receiving, 2 done, 3 failed
        String message;
        List<int[]> rally;
        int version;                                     // bumps with every new audio
        int computedVersion = -1;
    }

    static class Video { // VideoResp
        String videoId, videoName, videoPath, videoCover, videoDesc, videoDuration, videoSource, videoStatus,
                videoTags, videoUploadStatus, uploadType, bitrate, detectFile;
        BigDecimal videoFps;
        Integer videoWidth, videoHeight, type;
        Long videoSize;
        Date captureTime, createDate;
        String videoPlayCount = "0", videoLikeCount = "0", videoShareCount = "0", videoCollectCount = "0",
                videoCommentCount = "0";
        Boolean videoIsLike = false, videoIsCollect = false, videoIsShare = false;
        List<Rally> gameRallies = new ArrayList<>();
        List<SummaryRally> summaryRallies;
        @Internal String userId, pointFile, ossKey, ext, thirdVideoId, tmpVideoUrl, aiDesc;
        @Internal long durationMs;
        @Internal boolean uploaded;
        @Internal List<GameEvent> events = new ArrayList<>();
        @Internal AudioTask audio;

        void setDurationMs(long ms) {
            durationMs = ms;
            videoDuration = new BigDecimal(ms).movePointLeft(3).stripTrailingZeros().toPlainString();
        }
        double fps() { return videoFps != null && videoFps.signum() > 0 ? videoFps.doubleValue() : 30.0; }
    }

    static class Priv { Long maxTransferByte, storageDay, vodDuration; } // MemberPrivilege

    static class Member { // MemberResp
        Long id;
        String userId, vip;
        boolean founder;
        Date effTime, expTime, privilegeUpdateTime;
        Priv privilege, privilegeBalance;
    }

    static class Ledger { // MemberPrivilegeDetailResp
        @Internal String userId;
        String reason, type;
        Priv privilegeChange, privilegeBalance;
        Date createDate;
    }

    static class Order { // OrderResp (+ the filter fields)
        String orderId, orderName, orderStatus, productId, productType, payType, extInfo;
        BigDecimal amount;
        Date createDate, payTime;
        @Internal String userId;
    }

    static class Feedback {
        String feedbackId, userId, videoId, kind, content, device, fileUrl, status;
        long createTime, handleTime;
        String handledBy;
    }

    static class EventRec { String userId, eventType; String[] tag; long time; }

    static class KeyRec { String userId, name, publicKey, aesKey; long updateTime; }

    static class Binding { String recommendUserId, beRecommendedUserId; Date createDate; }

    static class State {
        long seq = 1000;
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Token> tokens = new HashMap<>();
        Map<String, Video> videos = new LinkedHashMap<>();
        Map<String, Member> members = new HashMap<>();
        List<Ledger> ledger = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Feedback> feedbacks = new ArrayList<>();
        List<EventRec> events = new ArrayList<>();
        Map<String, KeyRec> keys = new HashMap<>();
        List<Binding> bindings = new ArrayList<>();
    }

    record Sms(String code, long expireAt) {}

    final Path dir, home;
    final JsonObject config;
    State st;
    final Map<String, Sms> sms = new HashMap<>(); // the SMS codes are not kept across restarts

    Store(Path dir, Path home) throws IOException {
        this.dir = dir;
        this.home = home;
        Files.createDirectories(dir.resolve("files"));
        config = JsonParser.parseString(Files.readString(home.resolve("data/config.json"))).getAsJsonObject();
        Path f = dir.resolve("state.json");
        st = Files.exists(f) ? STATE.fromJson(Files.readString(f), State.class) : new State();
    }

    synchronized void save() {
        try {
            Path tmp = dir.resolve("state.json.tmp");
            Files.writeString(tmp, STATE.toJson(st), StandardCharsets.UTF_8);
            Files.move(tmp, dir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("state not saved: " + e);
        }
    }

    long next() { return ++st.seq; }

    User userByPhone(String phone) {
        return st.users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    User userByCode(String code) {
        return st.users.values().stream().filter(u -> code.equalsIgnoreCase(u.recommendCode)).findFirst().orElse(null);
    }

    boolean isAdmin(User u) {
        for (var e : config.getAsJsonArray("admins")) if (e.getAsString().equals(u.phone)) return true;
        return false;
    }
}
