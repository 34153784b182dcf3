/*
 * Checks SegmentedVideoExportHelper.buildHighlightPreviewComposition. For the CLASSIC style, it
 * turns a JSON list of rally ranges into one sequence of source-video clips with a separate
 * transition clip. For an unknown style or an empty list, it returns null.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The compositions handed to CompositionPlayer and Transformer are built from the clip data. */
@RunWith(RobolectricTestRunner.class)
public class SegmentedVideoExportHelperTest {
    /**
     * The helper is built for each test instance with the application context and the watermark
     * drawable.
     */
    private final SegmentedVideoExportHelper helper =
            new SegmentedVideoExportHelper(RuntimeEnvironment.getApplication(), R.drawable.watermark);
    private final Uri source = Uri.parse("file:///sdcard/DCIM/match.mp4");

    @Test
    public void classicHighlightClipsEachRallyWithATransitionBetween() {
        // The host cannot read media: the raw transition clip's length is given to the retriever shadow.
        Context context = RuntimeEnvironment.getApplication();
        // This is the resource id of the raw transition clip, looked up by name and then turned
        // into an android.resource URI.
        int raw = context.getResources().getIdentifier("summary_year", "raw", context.getPackageName());
        Uri transition = Uri.parse("android.resource://" + context.getPackageName() + "/" + raw);
        // The 1000 ms duration is registered under the same data source the helper will open, so
        // reading the transition's length succeeds on the host.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, transition),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Two rallies are passed, 1000–3000 ms and 4000–6500 ms, both cut from the source URI.
        Composition composition = helper.buildHighlightPreviewComposition(null, "CLASSIC",
                "{\"rallies\":[[1000,3000],[4000,6500]]}", source, "vd1", 1920, 1080, true);
        // All items sit in the first sequence, so clips and transitions are told apart only by
        // their URI.
        List<EditedMediaItem> items = composition.sequences.get(0).editedMediaItems;
        List<long[]> clips = new ArrayList<>();
        int transitions = 0;
        for (EditedMediaItem item : items) {
            // A rally clip plays the source URI, trimmed by its clipping configuration.
            if (source.equals(item.mediaItem.localConfiguration.uri)) {
                clips.add(new long[] {item.mediaItem.clippingConfiguration.startPositionMs,
                        item.mediaItem.clippingConfiguration.endPositionMs});
            } else {
                // Any item not on the source URI is counted as a transition.
                transitions++;
            }
        }
        assertEquals(2, clips.size());
        assertEquals(1000, clips.get(0)[0]);
        assertEquals(3000, clips.get(0)[1]);
        assertEquals(4000, clips.get(1)[0]);
        assertEquals(6500, clips.get(1)[1]);
        // Two rallies give exactly one transition item.
        assertEquals(1, transitions);
    }

    @Test
    public void unknownStyleOrEmptyClipsGiveNoComposition() {
        // A style the helper does not know gives null even with a valid rally.
        assertNull(helper.buildHighlightPreviewComposition(null, "OTHER", "{\"rallies\":[[0,1000]]}", source, "vd1", 0, 0, true));
        // CLASSIC with no rallies also gives null, not an empty composition.
        assertNull(helper.buildHighlightPreviewComposition(null, "CLASSIC", "{\"rallies\":[]}", source, "vd1", 0, 0, true));
    }
}
