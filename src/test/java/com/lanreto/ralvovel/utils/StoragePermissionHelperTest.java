/*
 * Drives RecordActivity's import button under different values of Build.VERSION.SDK_INT and checks
 * what StoragePermissionHelper does. Depending on the level, it may show a dialog with specific
 * text, request specific permissions, or open the picker directly. clickImportAt sets the level,
 * clicks, and runs the main looper before reading the latest dialog. restoreSdk puts the host
 * level back after every test. Two further tests cover the settings dialog shown after a denial
 * and the parsing of a version string by colorOsMajor.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.view.RecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * J8's permission step per API level, through RecordActivity's import button. The host runs API 35;
 * Build.VERSION.SDK_INT is set to the level under test while the helper decides.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionHelperTest {
    /**
     * This is read when JUnit creates the instance for each test, before that test changes the
     * field.
     */
    private final int hostSdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so a level set by one test would otherwise remain for later
        // tests in the process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
    }

    /** Clicks import at the given API level; returns the permission dialog's message, or null if none. */
    private String clickImportAt(RecordActivity activity, int sdk) {
        // The level is set before the click because the helper reads it while deciding what to do.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        activity.findViewById(R.id.tv_file_video).performClick();
        // Idling runs anything the click posted to the main thread, so a dialog shown that way
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so a dialog that is
        // not showing counts as none.
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void api32AsksForStorageAndLaunchesTheRequest() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        String message = clickImportAt(activity, 32);
        assertTrue(message, message.contains("文件") && message.contains("存储"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button issues the request, and idling lets it reach the shadow
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The array is sorted so the check does not depend on the order in which the helper lists
        // the two permissions.
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
    }

    @Test
    public void api33AsksForPhotosAndVideos() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        String message = clickImportAt(activity, 33);
        assertTrue(message, message.contains("照片") && message.contains("视频"));
    }

    @Test
    public void api34WithUserSelectedMediaGoesStraightToThePicker() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        // With partial media access already granted, level 34 shows no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertNull(clickImportAt(activity, 34));
        // The picker is started for result with request code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deniedWithoutRationaleOffersTheSettings() {
        // The activity is only created, not started or resumed, and the helper is given it
        // directly.
        StoragePermissionHelper helper = new StoragePermissionHelper(Robolectric.buildActivity(RecordActivity.class).create().get());
        helper.showRationaleDialog(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("为处理、分析、导出网球视频，请在应用设置中手动授予文件/视频等权限",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void colorOsMajorReadsTheFirstDigitRun() {
        // The first digit run, 16, is read; the dots and the later digits are ignored.
        assertEquals(16, StoragePermissionHelper.colorOsMajor("V16.0.0.40(CN01)"));
        // A string with no digits gives -1.
        assertEquals(-1, StoragePermissionHelper.colorOsMajor("abc"));
        // Eleven digits exceed Integer.MAX_VALUE (2147483647), and this overflow also gives -1.
        assertEquals(-1, StoragePermissionHelper.colorOsMajor("99999999999"));
    }
}
