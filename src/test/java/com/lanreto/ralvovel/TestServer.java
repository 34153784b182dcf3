package com.lanreto.ralvovel;

import android.content.SharedPreferences;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.LoginRequest;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import app.session.AppHelper;
import app.session.UserCache;
import stubserver.Server;

/**
 * Starts the stand-in backend of stubs/server once per test JVM on free loopback ports and points
 * the app's base-URL setting at it; signs phones in and out as the app keeps its session.
 */
public final class TestServer {
    /** A started server and its API base URL. */
    public record Started(Server server, String url) {
    }

    private static Started shared;

    public static synchronized Server start() throws Exception {
        if (shared == null) {
            shared = startOwn(Files.createTempDirectory("stub-state"));
        }
        // Another test may have pointed the setting elsewhere.
        pointAppAt(shared.url());
        return shared.server();
    }

    /** A server of its own over the given state folder (for tests that bring their own data), the app pointed at it. */
    public static Started startOwn(Path state) throws Exception {
        int port;
        int ossPort;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            ossPort = b.getLocalPort();
        }
        System.setProperty("stub.home", "stubs/server");
        Server server = Server.start(new String[] {String.valueOf(port), state.toString(), String.valueOf(ossPort)});
        String url = "http://127.0.0.1:" + port + "/api/";
        pointAppAt(url);
        return new Started(server, url);
    }

    private static void pointAppAt(String url) throws ReflectiveOperationException {
        System.setProperty(RetrofitClient.BASE_URL_SETTING, url);
        // The client is built once, so rebuild it.
        Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
    }

    /** The app's preferences, where it keeps the session's token. */
    public static SharedPreferences prefs() {
        return (SharedPreferences) AppHelper.getInstance().preferences;
    }

    /** Forgets the stored token and the cached user and member. */
    public static void signOut() {
        prefs().edit().clear().commit();
        UserCache.cachedUser = null;
        UserCache.cachedMember = null;
        UserCache.cachedUserTime = 0;
    }

    /** Signs the phone in on the shared server by SMS code and stores its token as VerifyCodeActivity does. */
    public static String signIn(String phone) throws Exception {
        ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
        api.sendSms(phone).execute();
        String token = api.login(new LoginRequest(phone, shared.server().smsCode(phone), null)).execute().body().getData().getToken();
        prefs().edit()
                .putString("tennis_token_release", token)
                .putLong("tennis_expire_time_release", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30))
                .commit();
        return token;
    }
}
