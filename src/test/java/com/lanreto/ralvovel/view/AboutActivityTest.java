/*
 * Tests AboutActivity against the account backend, which each test starts with no session. The
 * tests cover the version line and the update check, the update dialog's later button, and an APK
 * download that fails its signature check and is deleted. Log upload, account deletion and the
 * admin entry each run after a sign-in. confirmNext presses the positive button of each newly
 * shown dialog in turn, so chained confirmations are answered in order.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.utils.DownloadApkUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

import app.session.AppHelper;
import app.session.UserCache;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9-J11, J13: version and update check, the APK download, log upload, account deletion, the admin entry. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() throws Exception {
        AccountBackend.start();
    }

    /** Waits for a dialog other than the one given and presses its positive button. */
    private static Dialog confirmNext(Dialog previous) throws InterruptedException {
        // Checking against the previous dialog keeps one dialog from being confirmed twice before
        // the next has shown; a null previous accepts any showing dialog.
        assertTrue(AccountBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void showsVersionAndFindsNoNewerOne() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("V 1.0.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        TextView updateInfo = activity.findViewById(R.id.tv_update_info);
        // The update text is set only after the backend answers, so waitFor idles the looper until
        // it appears.
        assertTrue(AccountBackend.waitFor(() -> "暂无新版本".contentEquals(updateInfo.getText()))); // server latest_version 1.0.0

        activity.findViewById(R.id.check_update_item).performClick();
        assertTrue(AccountBackend.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void updateDialogOffersLaterInPrimaryColour() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // Builds the update dialog for version 1.2.0 with one note, and answer::set records the
        // Boolean the dialog reports.
        SafeDialogFragment dialog = new DownloadApkUtil(activity).createUpdateDialog("1.2.0", List.of("修复问题"), false, answer::set);
        dialog.show(activity.getSupportFragmentManager(), "update");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Button later = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("暂不更新", later.getText().toString());
        // The later button's text must use colorPrimary.
        assertEquals(activity.getColor(R.color.colorPrimary), later.getCurrentTextColor());
        later.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // AlertDialog delivers button clicks through its handler
        // Pressing later reports false through the callback.
        assertFalse(answer.get());
    }

    @Test
    public void downloadFetchesTheApkAndDropsItAtTheSignatureCheck() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // Removing the /api/ part of the configured base URL gives the server root that the APK
        // path is added to.
        String base = System.getProperty(RetrofitClient.BASE_URL_SETTING).replace("/api/", "");
        // This is the file the download is expected to write for version 9.9.9, and its folder is
        // created first so the write has a target.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tennis-9.9.9.apk");
        apk.getParentFile().mkdirs();
        DownloadApkUtil.downloadApk(activity, base + "/static/apk/ralvovel-latest.apk", "9.9.9"); // the callers' order

        // A JVM has no installed signature to match: the file is deleted, the failure is told and no installer is started.
        assertTrue(AccountBackend.waitFor(() -> !apk.exists() && "下载失败: 安装包签名校验失败".equals(ShadowToast.getTextOfLatestToast())));
        // The completion toast was shown, so the file was fetched in full before the check removed
        // it.
        assertTrue(ShadowToast.showedToast("下载完成，准备安装..."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uploadsLogsAfterConfirm() throws Exception {
        AccountBackend.signIn("13900000601");
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.error_log_feedback).performClick();
        confirmNext(null);
        assertTrue(AccountBackend.waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void deleteAccountAfterTwoConfirmsOpensLogin() throws Exception {
        AccountBackend.signIn("13900000602");
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.logout_item).performClick();
        // The inner call confirms the first dialog and returns it; the outer call waits for a
        // different dialog and confirms that one.
        confirmNext(confirmNext(null));

        assertTrue(AccountBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Deleting the account clears both the stored token and the cached user.
        assertNull(((SharedPreferences) AppHelper.getInstance().preferences).getString("tennis_token_release", null));
        assertNull(UserCache.cachedUser);
    }

    @Test
    public void adminSeesStatisticsEntry() throws Exception {
        AccountBackend.signIn("13800000000"); // listed as admin in stubs/server/data/config.json
        // The profile is fetched first, and the activity is built only once cachedUser is set.
        UserCache.fetchUserProfile(p -> { }, null);
        assertTrue(AccountBackend.waitFor(() -> UserCache.cachedUser != null));
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        activity.findViewById(R.id.admin_area_card).performClick();
        assertEquals(StatisticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
