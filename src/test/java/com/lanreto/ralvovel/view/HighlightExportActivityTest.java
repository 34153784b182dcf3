/*
 * Opens the export screen with intents built by hand. With two rallies it begins exporting during
 * setup, holds a wake lock, refuses back with a toast and closes on cancel. With empty clip data
 * it shows an error and closes at once.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** J2: the export starts on open and holds a wake lock; back is refused while exporting, cancel leaves. */
@RunWith(RobolectricTestRunner.class)
public class HighlightExportActivityTest {

    @Test
    public void exportHoldsTheWakeLockUntilCancelled() {
        Intent intent = new Intent()
                .putExtra("videoId", "vd1")
                .putExtra("videoPath", "/sdcard/DCIM/match.mp4")
                .putExtra("highlightType", "CLASSIC")
                .putExtra("clipDataJson", "{\"rallies\":[[1000,3000],[4000,6000]]}");
        HighlightExportActivity activity = Robolectric.buildActivity(HighlightExportActivity.class, intent).setup().get();
        // The wake lock is already held when setup returns, so the export starts as the screen
        // opens.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel).getVisibility());

        activity.findViewById(R.id.btn_back).performClick();
        assertEquals("请先取消导出再返回", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Unlike back above, cancel during the export finishes the activity.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyClipDataClosesThePage() {
        // Only the id and an empty clip string are passed, and the screen rejects the page during
        // setup.
        Intent intent = new Intent().putExtra("videoId", "vd1").putExtra("clipDataJson", "");
        HighlightExportActivity activity = Robolectric.buildActivity(HighlightExportActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("剪辑数据无效", ShadowToast.getTextOfLatestToast());
    }
}
