package com.lanreto.ralvovel.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.LoginRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.session.AppHelper;
import app.session.UserCache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.Server;

/**
 * The stand-in backend (stubs/server, see TestServer) for the detail/play/edit screens' tests: a newly signed-in
 * phone whose token the app sends, and one new video of 10 s with three rallies (1-3 s, 4-6 s, 7-9 s) and one near
 * hit at 4.5 s, its file "match.mp4" on the device or not, backed up to the bucket or not.
 */
final class DetailBackend {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
    final Server server;
    final String api, token, videoId;
    final File localVideo;

    private DetailBackend(Server server, String api, String token, String videoId, File localVideo) {
        this.server = server;
        this.api = api;
        this.token = token;
        this.videoId = videoId;
        this.localVideo = localVideo;
    }

    static DetailBackend start(String uploadStatus, boolean localPresent) throws Exception {
        return start(uploadStatus, localPresent, "import");
    }

    /** As above, with the video's source ("import", or "record" for one filmed in the app, without hit data). */
    static DetailBackend start(String uploadStatus, boolean localPresent, String source) throws Exception {
        Server server = TestServer.start();
        ((SharedPreferences) AppHelper.getInstance().preferences).edit().clear().commit();
        UserCache.cachedUser = null;
        UserCache.cachedMember = null;
        UserCache.cachedUserTime = 0;
        String phone = "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
        ServerApi app = RetrofitClient.getClient().create(ServerApi.class);
        app.sendSms(phone).execute();
        String token = app.login(new LoginRequest(phone, server.smsCode(phone), null)).execute().body().getData().getToken();
        ((SharedPreferences) AppHelper.getInstance().preferences).edit().putString("tennis_token_release", token).commit();

        File video = new File(Files.createTempDirectory("detail-video").toFile(), "match.mp4");
        byte[] bytes = new byte[200 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        if (localPresent) Files.write(video.toPath(), bytes);
        String api = System.getProperty(RetrofitClient.BASE_URL_SETTING);
        DetailBackend b = new DetailBackend(server, api, token, null, video);
        String id = b.post("video/init/for-client", "{\"title\":\"match.mp4\",\"videoPath\":\"" + video.getAbsolutePath()
                + "\",\"videoSource\":\"" + source + "\",\"videoDuration\":10000,\"videoFps\":30,\"videoWidth\":1280,"
                + "\"videoHeight\":720,\"videoSize\":204800}").getAsJsonObject("data").get("videoId").getAsString();
        b.post("video/rally/upload", "{\"videoId\":\"" + id + "\",\"type\":1,\"rallies\":[{\"startMs\":1000,\"endMs\":3000},"
                + "{\"startMs\":4000,\"endMs\":6000},{\"startMs\":7000,\"endMs\":9000}]}");
        b.post("video/event/add", "{\"videoId\":\"" + id + "\",\"eventType\":\"HIT\",\"courtSide\":\"NEAR\",\"ms\":4500}");
        if ("UPLOADED".equals(uploadStatus)) {
            // backed up as the VOD client would: the file goes to the bucket address handed out
            JsonObject pre = b.post("video/upload/pre", "{\"videoId\":\"" + id + "\",\"renewal\":false,\"ext\":\"mp4\"}").getAsJsonObject("data");
            JsonObject address = JsonParser.parseString(new String(Base64.decode(pre.get("uploadAddress").getAsString(), Base64.DEFAULT),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String url = address.get("Endpoint").getAsString() + "/" + address.get("Bucket").getAsString() + "/" + address.get("FileName").getAsString();
            try (okhttp3.Response r = HTTP.newCall(new Request.Builder().url(url).put(RequestBody.create(bytes, MediaType.parse("video/mp4"))).build()).execute()) {
                if (!r.isSuccessful()) throw new IOException("bucket PUT " + r.code());
            }
        }
        return new DetailBackend(server, api, token, id, video);
    }

    private JsonObject post(String path, String json) throws IOException {
        try (okhttp3.Response r = HTTP.newCall(new Request.Builder().url(api + path).header("Authorization", token)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build()).execute()) {
            JsonObject body = JsonParser.parseString(r.body().string()).getAsJsonObject();
            if (body.get("code").getAsInt() != 200) throw new IOException(path + ": " + body);
            return body;
        }
    }

    /** GET on the API as the signed-in user; answers the body. */
    String get(String path) throws IOException {
        try (okhttp3.Response r = HTTP.newCall(new Request.Builder().url(api + path).header("Authorization", token).build()).execute()) {
            return r.body().string();
        }
    }

    /** The backend's saved state (state.json). */
    String state() throws Exception {
        Field dir = Server.class.getDeclaredField("stateDir");
        dir.setAccessible(true);
        return Files.readString(((Path) dir.get(server)).resolve("state.json"));
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}
