package com.lanreto.ralvovel.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.UserProfileResp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.session.UserCache;

import org.robolectric.Robolectric;

/** The membership and ops screens' tests: a signed-in user as the app keeps one, and waiting for answers. */
final class MemberBackend {

    static ServerApi api() {
        return RetrofitClient.getClient().create(ServerApi.class);
    }

    /** Signs the phone in on the stand-in backend and caches its profile as the start does. */
    static UserProfileResp signIn(String phone) throws Exception {
        AccountBackend.start();
        AccountBackend.signIn(phone);
        UserProfileResp user = api().getUser().execute().body().getData();
        UserCache.cachedUser = user;
        UserCache.cachedUserTime = System.currentTimeMillis();
        TennisApp.refreshMemberInfo = true;
        return user;
    }

    /** Clicks the view of the screen and sets up the activity that the click starts. */
    static <T extends Activity> T openByClick(Activity screen, int viewId, Class<T> next) {
        screen.findViewById(viewId).performClick();
        return Robolectric.buildActivity(next, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper, time included, until the condition holds (answers arrive on it), at most 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
