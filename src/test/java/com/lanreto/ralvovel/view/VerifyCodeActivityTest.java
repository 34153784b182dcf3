/*
 * Opens VerifyCodeActivity with a phone extra against the Server returned by AccountBackend.start,
 * which records the SMS code it issued for each phone. The login test reads that code back and
 * types one digit into each of the four boxes, then checks the route and the stored session. The
 * other tests check focus movement between boxes, and the error toast when the base URL points at
 * a port where nothing listens.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;

import app.session.AppHelper;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** J5: the code screen sends the SMS, the four boxes advance, step back and submit, and the login routes the user. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeActivityTest {
    /**
     * Kept so tests can read back the SMS code the server issued.
     */
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = AccountBackend.start();
    }

    private VerifyCodeActivity open(String phone) {
        return Robolectric.buildActivity(VerifyCodeActivity.class, new Intent().putExtra("phone", phone)).setup().get();
    }

    private static EditText[] boxes(VerifyCodeActivity activity) {
        return new EditText[] {activity.findViewById(R.id.et_code_1), activity.findViewById(R.id.et_code_2),
                activity.findViewById(R.id.et_code_3), activity.findViewById(R.id.et_code_4)};
    }

    @Test
    public void newUserLogsInWithTheSmsCodeAndGoesToProfile() throws Exception {
        String phone = "13900000201";
        VerifyCodeActivity activity = open(phone);
        // Opening the screen requests the SMS, so the code shows up on the server without any tap.
        assertTrue(AccountBackend.waitFor(() -> server.smsCode(phone) != null));
        String code = server.smsCode(phone);

        EditText[] boxes = boxes(activity);
        for (int i = 0; i < 4; i++) boxes[i].setText(code.substring(i, i + 1)); // the fourth digit submits

        assertTrue(AccountBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalProfileActivity.class.getName(), next.getComponent().getClassName());
        // A phone never used before is marked as a new user on its way to the profile screen.
        assertTrue(next.getBooleanExtra("isNewUser", false));
        // The token and its expiry must be saved in AppHelper's preferences.
        SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().preferences;
        assertNotNull(prefs.getString("tennis_token_release", null));
        // 29 days is 29 × 86400000 = 2505600000 ms, so the session must last longer than that.
        assertTrue(prefs.getLong("tennis_expire_time_release", 0) > System.currentTimeMillis() + 29L * 86_400_000L);
    }

    @Test
    public void codeBoxesAdvanceAndStepBack() {
        EditText[] boxes = boxes(open("13900000202"));

        // A digit in the first box moves focus to the second.
        boxes[0].setText("7");
        assertTrue(boxes[1].isFocused());

        // DEL in the empty second box moves focus back and clears the first box.
        boxes[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(boxes[0].isFocused());
        assertEquals("", boxes[0].getText().toString());
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        // The static Retrofit field is cleared here and again in finally, where the base URL
        // property is restored as well.
        Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        String base = System.getProperty(RetrofitClient.BASE_URL_SETTING);
        int closedPort;
        // Port 0 picks a free port; the socket is closed on leaving the block, so nothing listens
        // there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            retrofit.set(null, null);
            System.setProperty(RetrofitClient.BASE_URL_SETTING, "http://127.0.0.1:" + closedPort + "/api/");
            open("13900000203");
            // The failed SMS request must surface as a toast starting with 网络错误.
            assertTrue(AccountBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().startsWith("网络错误")));
        } finally {
            retrofit.set(null, null);
            System.setProperty(RetrofitClient.BASE_URL_SETTING, base);
        }
    }
}
