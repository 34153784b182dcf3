/*
 * Exercises DouyinShareHelper.shareVideo against Robolectric's package manager. With no matching
 * package, the call returns false and shows a toast. With the package installed, it starts that
 * package's share activity with a content URI for the video. setUp gives each test a fresh
 * activity, a small video file in that activity's external files directory, and cleared static
 * state.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.share.ShareImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import open.aweme.launcher.OpenConfigStore;

/** J5: sharing to Douyin through the OpenSDK stand-in: a visible failure without the app, an Intent to it with it. */
@RunWith(RobolectricTestRunner.class)
public class DouyinShareHelperTest {
    /**
     * These are the package and activity names of the receiving app; the second test registers
     * them and checks the started Intent against them.
     */
    private static final String DOUYIN = "com.ss.android.ugc.aweme";
    private static final String SHARE_ACTIVITY = "com.ss.android.ugc.aweme.share.SystemShareActivity";
    private Activity activity;
    private File video;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        video = new File(activity.getExternalFilesDir(null), "tennis_vd1.mp4");
        // Only the file's existence and path matter; its 16 zero bytes are never decoded.
        Files.write(video.toPath(), new byte[16]);
        // This is cleared so that a config store left by an earlier test is not reused.
        OpenConfigStore.instance = null;
        // FileProvider caches its roots per authority, and each test gets new external dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache before each test makes the next URI lookup rebuild its roots from
        // this test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void douyinShareFailsVisiblyWithoutTheApp() {
        // Nothing is installed here, so the call returns false and the toast is the failure the
        // user sees.
        assertFalse(DouyinShareHelper.shareVideo(activity, video.getAbsolutePath(), null));
        assertEquals("分享到抖音需要先集成抖音开放平台 SDK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void douyinShareHandsTheVideoToTheInstalledApp() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = DOUYIN;
        ActivityInfo share = new ActivityInfo();
        share.packageName = DOUYIN;
        share.name = SHARE_ACTIVITY;
        // exported is set because the Intent targets an activity in another package.
        share.exported = true;
        share.metaData = new Bundle();
        share.metaData.putInt("BD_PLATFORM_SDK_VERSION", 5);
        pkg.activities = new ActivityInfo[] {share};
        // Installing the package makes the activity and its meta-data visible to the package
        // manager the helper queries.
        shadowOf(activity.getPackageManager()).installPackage(pkg);

        assertTrue(DouyinShareHelper.shareVideo(activity, video.getAbsolutePath(), null));

        // getNextStartedActivity returns the Intent the helper passed to startActivity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(DOUYIN, SHARE_ACTIVITY), sent.getComponent());
        String uri = sent.getStringArrayListExtra(ShareImpl.EXTRA_MEDIA_PATHS).get(0);
        // The video goes out as a content URI under the app's ".provider" authority, not as a file
        // path.
        assertTrue(uri.startsWith("content://" + activity.getPackageName() + ".provider/"));
        assertEquals(Arrays.asList("挥动网球", "网球集锦"), sent.getStringArrayListExtra(ShareImpl.EXTRA_HASHTAGS));
        // Without the read grant, the receiving app could not open that content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
