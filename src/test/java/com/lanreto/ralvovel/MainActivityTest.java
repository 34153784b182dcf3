/*
 * Runs MainActivity against the shared test server, starting each test signed out with nothing
 * agreed, and checks where start-up leads. The tests cover the consent buttons and the flags they
 * store, the ad's skip timing, routing Home with a valid stored token, and a 403 on the profile
 * call returning to Login. startedAfter() advances the looper in small steps until an activity
 * start is recorded.
 */
package com.lanreto.ralvovel;

import static com.lanreto.ralvovel.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.view.AgreementActivity;
import com.lanreto.ralvovel.view.HomeActivity;
import com.lanreto.ralvovel.view.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start-up jobs: consent, the start-up ad and its skip, routing by token, and a 403 back to Login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // The server starts before the sign-out, so the app already points at it.
        TestServer.start();
        // Clearing the preferences removes the token and any consent flags, so the consent dialog
        // appears unless a test stores a flag.
        TestServer.signOut();
    }

    /**
     * Polls up to 100 times, each advancing the looper by seconds/20 plus 1 ms. For seconds = 1
     * that is 51 ms, about 5.1 s in all. The 50 ms sleeps let network threads answer, and it
     * returns null if nothing starts.
     */
    private Intent startedAfter(MainActivity activity, long seconds) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 / 20 + 1));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void agreeingLeadsThroughTheStartupAdToLogin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before the stored flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("agree_privacy", false));
        // No token is stored, so start-up ends at Login.
        Intent next = startedAfter(activity, 1);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rejectingShowsThePanelAndReadingThePolicyAsksAgain() {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("privacy_rejected", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_rejected_panel).getVisibility());

        activity.findViewById(R.id.btn_view_privacy).performClick();
        // Robolectric only records the start, so the test stays on MainActivity.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("privacy", policy.getStringExtra("type"));
        // Pausing and resuming stands for coming back from the policy page, which must show the
        // consent dialog again.
        controller.pause().resume();
        assertTrue(activity.privacyDialog.isShowing());
    }

    @Test
    public void skipActsOnlyOnceTheAdAllowsIt() throws Exception {
        // commit() writes synchronously, so the flag is in place before the activity is created.
        prefs().edit().putBoolean("agree_privacy", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to about 5 s of real time for skipCountdown, that is, for the ad to load.
        for (int i = 0; i < 100 && activity.skipCountdown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in serves a 3 s ad that may be skipped after 1 s.
        assertTrue(activity.skipText.getText().toString().startsWith("剩余"));
        activity.skipText.performClick();
        // A click before skipping is allowed leaves the ad in place.
        assertFalse(activity.adDismissed);
        // Advancing 2.1 s of looper time moves past the point where skipping is allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(activity.adDismissed);
        assertTrue(activity.skipText.getText().toString().startsWith("跳过"));
        activity.skipText.performClick();
        // Without a token, a skip is routed to Login.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserGoesHome() throws Exception {
        // A token is stored before the activity is created, so routing sees a signed-in user.
        TestServer.signIn("13900000011");
        prefs().edit().putBoolean("agree_privacy", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = startedAfter(activity, 1);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRejectedTokenSendsTheUserBackToLogin() throws Exception {
        prefs().edit().putBoolean("privacy_rejected", true)
                .putString("tennis_token_release", "expired-token").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's own client is called directly with a token the server does not know, and it
        // gets a 403.
        assertEquals(403, RetrofitClient.getClient().create(ServerApi.class).getUser().execute().code());
        // The 403 handling has already dropped the stored token.
        assertNull(prefs().getString("tennis_token_release", null));
        // Idling runs the work the 403 posted to the main thread, which starts Login.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
