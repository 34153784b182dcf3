package com.lanreto.ralvovel.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.api.RetrofitClient;

import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The stand-in backend of stubs/server for the tests of the detail/play/edit screens (and the export screens that
 * reuse it): a server of its own on free loopback ports, started in the test JVM from a state that holds one
 * signed-in user, whose token the app then sends, and one video "vd1" of 10 s with three rallies (1-3 s, 4-6 s,
 * 7-9 s) and one near hit at 4.5 s. Each start is a fresh state, so tests that change it do not meet.
 */
final class DetailBackend {
    static final String TOKEN = "tok-detail";
    final String api;
    final String videoId = "vd1";
    final Path state;
    final File localVideo;

    private DetailBackend(String api, Path state, File localVideo) {
        this.api = api;
        this.state = state;
        this.localVideo = localVideo;
    }

    /** Starts a server; uploadStatus is the video's backup state, localPresent whether its file is on the device. */
    static DetailBackend start(String uploadStatus, boolean localPresent) throws Exception {
        return start(uploadStatus, localPresent, "import");
    }

    /** As above, with the video's source ("import", or "record" for one filmed in the app, without hit data). */
    static DetailBackend start(String uploadStatus, boolean localPresent, String source) throws Exception {
        Path state = Files.createTempDirectory("detail-state");
        File video = state.resolve("match.mp4").toFile();
        if (localPresent) {
            byte[] bytes = new byte[200 * 1024];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
            Files.write(video.toPath(), bytes);
        }
        boolean uploaded = "UPLOADED".equals(uploadStatus);
        String now = "2025-05-01T10:00:00+08:00";
        String json = "{\"seq\":2000,"
                + "\"users\":{\"u1\":{\"userId\":\"u1\",\"phone\":\"13900000001\",\"nickname\":\"d\",\"createDate\":\"" + now + "\"}},"
                + "\"tokens\":{\"" + TOKEN + "\":{\"token\":\"" + TOKEN + "\",\"userId\":\"u1\",\"expireAt\":" + (System.currentTimeMillis() + 86_400_000L) + "}},"
                + "\"videos\":{\"vd1\":{\"videoId\":\"vd1\",\"userId\":\"u1\",\"videoName\":\"match.mp4\",\"videoPath\":\"" + video.getAbsolutePath() + "\","
                + "\"videoDuration\":\"10\",\"durationMs\":10000,\"videoSource\":\"" + source + "\",\"videoStatus\":\"DONE\",\"type\":1,"
                + "\"videoUploadStatus\":\"" + uploadStatus + "\",\"uploaded\":" + uploaded + (uploaded ? ",\"ossKey\":\"vod/u1/vd1/x.mp4\"" : "")
                + ",\"videoFps\":30,\"videoWidth\":1280,\"videoHeight\":720,\"videoSize\":204800,"
                + "\"createDate\":\"" + now + "\",\"captureTime\":\"" + now + "\","
                + "\"gameRallies\":[" + rally(1, 1000, 3000) + "," + rally(2, 4000, 6000) + "," + rally(3, 7000, 9000) + "],"
                + "\"events\":[{\"videoId\":\"vd1\",\"eventType\":\"HIT\",\"courtSide\":\"NEAR\",\"ms\":4500}]}}}";
        Files.writeString(state.resolve("state.json"), json);
        if (uploaded) {
            Path object = state.resolve("files/oss/ralvovel-vod/vod/u1/vd1/x.mp4");
            Files.createDirectories(object.getParent());
            Files.write(object, new byte[4096]);
        }

        String api = TestServer.startOwn(state).url();
        TestServer.signOut();
        TestServer.prefs().edit().putString("tennis_token_release", TOKEN).commit();
        return new DetailBackend(api, state, video);
    }

    private static String rally(int id, int start, int end) {
        return "{\"id\":" + id + ",\"videoId\":\"vd1\",\"userId\":\"u1\",\"rallyOrder\":" + id + ",\"startMs\":" + start
                + ",\"endMs\":" + end + ",\"favorite\":false,\"hits\":[]}";
    }

    /** GET on the API as the signed-in user; answers the body. */
    String get(String path) throws IOException {
        return call(new Request.Builder().url(api + path));
    }

    /** POST of a JSON body on the API as the signed-in user; answers the body. */
    String post(String path, String json) throws IOException {
        return call(new Request.Builder().url(api + path).post(RequestBody.create(json, MediaType.parse("application/json"))));
    }

    private static String call(Request.Builder request) throws IOException {
        OkHttpClient http = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
        try (okhttp3.Response r = http.newCall(request.header("Authorization", TOKEN).build()).execute()) {
            return r.body().string();
        }
    }

    /** The server's detail of the video (with its rallies), as JSON. */
    String detail() throws IOException {
        return get("video/detail?videoId=" + videoId);
    }

    /** Saves a summary video (the JSON that video/summary-video/upsert takes); answers its id. */
    String summary(String json) throws IOException {
        return JsonParser.parseString(post("video/summary-video/upsert", json)).getAsJsonObject()
                .getAsJsonObject("data").get("videoId").getAsString();
    }

    /** The server keeps running until the test JVM ends; nothing else refers to it after the test. */
    void stop() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        if (!AccountBackend.waitFor(condition)) throw new AssertionError("condition not reached in time");
    }

    /** The user leaves the screen at once; the answers to its requests then reach the main looper. */
    static void leaveBeforeTheAnswers(ActivityController<?> controller) throws InterruptedException {
        controller.get().finish();
        controller.pause().stop().destroy();
        // An answer is posted to the main looper once its request has finished.
        OkHttpClient http = (OkHttpClient) RetrofitClient.getClient().callFactory();
        await(() -> http.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
