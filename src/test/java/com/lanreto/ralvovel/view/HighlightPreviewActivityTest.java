package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the smart-highlight preview titles itself by type and hands its four extras to the export page. */
@RunWith(RobolectricTestRunner.class)
public class HighlightPreviewActivityTest {

    @Test
    public void exportButtonOpensTheExportPageWithTheSameExtras() {
        Intent intent = new Intent()
                .putExtra("videoId", "vd1")
                .putExtra("videoPath", "/sdcard/DCIM/match.mp4")
                .putExtra("highlightType", "EPIC")
                .putExtra("clipDataJson", "{\"segments\":[[1000,3000]]}");
        HighlightPreviewActivity activity = Robolectric.buildActivity(HighlightPreviewActivity.class, intent).setup().get();
        assertEquals("超燃混剪", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        activity.findViewById(R.id.btn_export).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HighlightExportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("vd1", next.getStringExtra("videoId"));
        assertEquals("/sdcard/DCIM/match.mp4", next.getStringExtra("videoPath"));
        assertEquals("EPIC", next.getStringExtra("highlightType"));
        assertEquals("{\"segments\":[[1000,3000]]}", next.getStringExtra("clipDataJson"));
    }
}
