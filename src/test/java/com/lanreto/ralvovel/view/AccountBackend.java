package com.lanreto.ralvovel.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.LoginRequest;

import app.session.AppHelper;
import app.session.UserCache;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/** The stand-in backend for the account screens' tests: a clean session, a signed-in phone, and waiting for answers. */
final class AccountBackend {
    static Server server;

    /** Starts the backend (once per JVM) and forgets any session left by an earlier test. */
    static Server start() throws Exception {
        server = TestServer.start();
        // A client built before the backend started (by a test without it) still points elsewhere.
        if (!RetrofitClient.getClient().baseUrl().toString().equals(System.getProperty(RetrofitClient.BASE_URL_SETTING))) {
            Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
            retrofit.setAccessible(true);
            retrofit.set(null, null);
        }
        ((SharedPreferences) AppHelper.getInstance().preferences).edit().clear().commit();
        UserCache.cachedUser = null;
        UserCache.cachedMember = null;
        UserCache.cachedUserTime = 0;
        return server;
    }

    /** Signs the phone in on the backend and stores its token as VerifyCodeActivity does. */
    static String signIn(String phone) throws Exception {
        ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
        api.sendSms(phone).execute();
        String token = api.login(new LoginRequest(phone, server.smsCode(phone), null)).execute().body().getData().getToken();
        ((SharedPreferences) AppHelper.getInstance().preferences).edit()
                .putString("tennis_token_release", token)
                .putLong("tennis_expire_time_release", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30))
                .commit();
        return token;
    }

    /** Runs the main looper until the condition holds (answers of the backend arrive on it), at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
