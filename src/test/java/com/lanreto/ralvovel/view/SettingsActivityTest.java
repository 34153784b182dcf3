/*
 * Runs SettingsActivity against the server that AccountBackend.start launches before each test,
 * with the session held in the app's SharedPreferences. AccountBackend.signIn returns the issued
 * token, and because server replies arrive asynchronously, assertions poll with
 * AccountBackend.waitFor before checking results. The tests cover the shown phone number, logout
 * through a confirm dialog, copying the server's account name from a dialog, and a stored token
 * the server rejects.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;

import app.session.AppHelper;
import app.session.UserCache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J7: the signed-in user's phone, the WeChat dialog, logout; and the 403 of an unknown session. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        AccountBackend.start();
    }

    /**
     * The same preference store the app keeps its token and expiry in.
     */
    private static SharedPreferences prefs() {
        return (SharedPreferences) AppHelper.getInstance().target;
    }

    @Test
    public void showsPhoneAndLogoutClearsSessionAndOpensLogin() throws Exception {
        String token = AccountBackend.signIn("13900000401");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        TextView phone = activity.findViewById(R.id.phone_number);
        // waitFor returns whether the condition came true, so assertTrue fails if the phone never
        // appears.
        assertTrue(AccountBackend.waitFor(() -> "13900000401".contentEquals(phone.getText())));

        activity.findViewById(R.id.logout_button).performClick();
        // This wait's result is ignored; the next line's cast fails if no dialog appeared.
        AccountBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds it.
        assertTrue(AccountBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // Logout must clear the cached user, reset its time to 0 and remove the stored token.
        assertNull(UserCache.cachedUser);
        assertEquals(0L, UserCache.cachedUserTime);
        assertNull(prefs().getString("tennis_token_release", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the logout request carried the token, so the server ended the session
        HttpURLConnection old = (HttpURLConnection) new URL(System.getProperty(RetrofitClient.BASE_URL_SETTING) + "user/profile").openConnection();
        // A raw connection, outside the app's client, replays the old token and must get 403.
        old.setRequestProperty("Authorization", token);
        assertEquals(403, old.getResponseCode());
    }

    @Test
    public void wechatItemShowsServerAccountAndCopiesIt() throws Exception {
        AccountBackend.signIn("13900000402");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.findViewById(R.id.wechat_group_item).performClick();
        assertTrue(AccountBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text must contain the account name the server returned.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_wechat)).getText().toString().contains("ralvovel_tennis"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog delivers button clicks through its handler
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The positive button puts that name on the clipboard as the first clip item.
        assertEquals("ralvovel_tennis", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rejectedTokenClearsItAndSendsToLogin() throws Exception {
        // The token was never issued by the server, and its expiry lies a day ahead, so the stored
        // session has not run out by time.
        prefs().edit().putString("tennis_token_release", "not-a-token")
                .putLong("tennis_expire_time_release", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertTrue(AccountBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the flags means exactly NEW_TASK and CLEAR_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(prefs().getString("tennis_token_release", null));
        // The settings screen finishes itself after routing to login.
        assertTrue(activity.isFinishing());
    }
}
