/*
 * Each test starts DetailBackend with an upload status and whether the local file exists, opens
 * VideoDetailActivity on that backend's videoId, and polls with DetailBackend.await because
 * detail, member and upload requests finish asynchronously. Server-side effects are then confirmed
 * through backend.get or the backend's state file: upload status, member balance, deletion,
 * feedback reason and relinked path. Dialogs are reached through ShadowDialog, and the main looper
 * is idled where a click's effect is posted rather than run at once.
 */
package com.lanreto.ralvovel.view;

import static com.lanreto.ralvovel.view.DetailBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** VideoDetailActivity against the stand-in backend: detail load, backup to the cloud, restore, menus, export. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {
    /**
     * Replaced in each test, by open or by a direct start.
     */
    private DetailBackend backend;

    private VideoDetailActivity open(String uploadStatus, boolean localPresent) throws Exception {
        backend = DetailBackend.start(uploadStatus, localPresent);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("videoId", backend.videoId);
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The detail counts as loaded once the round count shows 3.
        await(() -> "3".equals(text(activity, R.id.tv_rounds)));
        return activity;
    }

    private static String text(VideoDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String next(VideoDetailActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started, which lets a test assert that a tap opened no screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void detailFillsTheHeaderAndTheHighlightCardOpensThePreview() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        assertEquals("0分钟", text(a, R.id.tv_duration));
        // The time must read as four-digit year, two-digit month and two-digit day, each followed
        // by 年, 月 or 日.
        assertTrue(text(a, R.id.tv_time).matches("\\d{4}年\\d{2}月\\d{2}日"));
        // The wait-upload status shows the cloud backup label with the file size.
        assertEquals("云备份 200.0KB", text(a, R.id.upload_status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tracker_clip_area).getVisibility());

        // classic card, spacer, epic card; the cover frames are placeholders on this host
        await(() -> a.smartHighlightCards.getChildCount() == 3);
        a.smartHighlightCards.getChildAt(0).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(HighlightPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The first card is the classic highlight, opened on the local file's path.
        assertEquals("CLASSIC", preview.getStringExtra("highlightType"));
        assertEquals(backend.localVideo.getAbsolutePath(), preview.getStringExtra("videoPath"));
    }

    @Test
    public void backupUploadsTheFileToTheAddressTheServerHandsOut() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        await(() -> a.canUpload); // the member's backup balance covers the 10 s video

        a.findViewById(R.id.upload_video).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls the detail until it reports UPLOADED; a failed request counts as not yet.
        await(() -> {
            try {
                return backend.get("video/detail?videoId=" + backend.videoId).contains("\"videoUploadStatus\":\"UPLOADED\"");
            } catch (Exception e) {
                return false;
            }
        });
        String member = backend.get("member/detail");
        // maxTransferByte 2147483648 is 2^31 bytes, and vodDuration 3590000 ms is one hour less
        // 10000 ms, the 10 s video; the member text is the failure message.
        assertTrue(member, member.contains("\"privilegeBalance\":{\"maxTransferByte\":2147483648,\"storageDay\":30,\"vodDuration\":3590000}"));
    }

    @Test
    public void backupWithoutBalanceIsRefused() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        await(() -> a.canUpload);
        a.canUpload = false; // as for a member whose backup balance is used up
        a.findViewById(R.id.upload_video).performClick();
        // With no balance, the tap starts no upload and opens no confirm dialog.
        assertEquals(false, a.isUploading.get());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupReminderStillBacksUpAfterTheScreenIsRecreated() throws Exception {
        backend = DetailBackend.start("WAIT_UPLOAD", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("videoId", backend.videoId).putExtra("noticeBak", true);
        ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        // The noticeBak extra opens the backup reminder sheet, found here by its tag.
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag("backup_reminder") != null);
        // recreate destroys the activity and builds a new one, as on a configuration change.
        VideoDetailActivity a = c.recreate().get();
        // the first sheet is the one the system rebuilt; the reloaded detail may show another on top
        BackupReminderBottomSheet sheet = (BackupReminderBottomSheet) a.getSupportFragmentManager().getFragments().stream()
                .filter(BackupReminderBottomSheet.class::isInstance).findFirst().get();
        await(() -> a.canUpload);
        // The rebuilt sheet's button must start the upload in the new activity.
        sheet.requireView().findViewById(R.id.btn_backup).performClick();
        assertTrue(a.isUploading.get());
    }

    @Test
    public void tapOnACloudCopyRestoresItToTheDevice() throws Exception {
        backend = DetailBackend.start("UPLOADED", false);
        // Granted so the screen may write the restored video to shared media.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("videoId", backend.videoId);
        VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // An uploaded video with no local copy offers a restore from the cloud.
        await(() -> "已备份（点此恢复到本地）".equals(text(a, R.id.upload_status_text)));

        a.findViewById(R.id.upload_video).performClick();
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "挥动网球/match.mp4");
        // Waits until the file under DCIM reaches 4096 bytes.
        await(() -> restored.length() == 4096);
    }

    @Test
    public void moreMenuCopiesTheIdAndDeletesTheVideo() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        a.findViewById(R.id.btn_more).performClick();
        View menu = ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy_id);
        menu.performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The more menu's copy item puts the video id on the clipboard.
        assertEquals(backend.videoId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        // The delete confirmation is posted, so the looper is idled before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After deletion the server answers the detail request with 视频不存在.
        assertTrue(backend.get("video/detail?videoId=" + backend.videoId).contains("视频不存在"));
    }

    @Test
    public void exportAllRalliesOpensTheExportSettings() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        a.findViewById(R.id.btn_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.export_all_rally).performClick();
        Intent export = shadowOf(a).getNextStartedActivity();
        assertEquals(ExportSettingsActivity.class.getName(), export.getComponent().getClassName());
        // The rallies extra is JSON, parsed back into a list through a TypeToken.
        List<GameRallyResp> rallies = new Gson().fromJson(export.getStringExtra("rallies"),
                new TypeToken<List<GameRallyResp>>() { }.getType());
        assertEquals(3, rallies.size());
        // All three rallies are passed on at 30 fps.
        assertEquals(30, export.getIntExtra("fps", 0));

        // the marked-rally export has nothing to take yet
        a.findViewById(R.id.btn_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.export_mark_rally).performClick();
        assertEquals(null, next(a));
    }
    @Test
    public void feedbackIsSentWithTheChosenReason() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        a.findViewById(R.id.btn_feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's reasons are found by type inside its window's decor view.
        RadioGroup reasons = find(dialog.getWindow().getDecorView(), RadioGroup.class);
        ((RadioButton) reasons.getChildAt(0)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("反馈成功，感谢您的意见！", ShadowToast.getTextOfLatestToast());
        // The first reason's text, 剪辑回合不准确, must reach the backend's state file.
        assertTrue(Files.readString(backend.state.resolve("state.json")).contains("剪辑回合不准确"));
    }

    @Test
    public void movedFileIsRelinkedThroughThePicker() throws Exception {
        VideoDetailActivity a = open("WAIT_UPLOAD", false); // the file is gone: the re-link prompt opens
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // A 200 KB file in a fresh temp directory plays the moved video.
        File moved = new File(Files.createTempDirectory("moved").toFile(), "match.mp4");
        Files.write(moved.toPath(), new byte[200 * 1024]);
        // The picker result hands the activity the file Uri of the moved copy.
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(moved)));
        // Unlike the backup poll, a failed request here fails the test at once rather than
        // retrying.
        await(() -> {
            try {
                return backend.get("video/detail?videoId=" + backend.videoId).contains(Uri.fromFile(moved).toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void fineAnalysisWaitsForTheTrackerModel() throws Exception {
        // Another test may have loaded the model already in this JVM.
        java.lang.reflect.Field tracker = com.lanreto.ralvovel.traker.TrackerTennis.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // Nulling the static instance makes the tracker model count as not loaded.
        tracker.set(null, null);
        VideoDetailActivity a = open("WAIT_UPLOAD", true);
        a.findViewById(R.id.btn_analyze_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no model loaded, starting the analysis only shows the wait toast.
        assertEquals("请稍等，正在加载模型...", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pre-order search returning the first view of the given type, or null when none exists.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
