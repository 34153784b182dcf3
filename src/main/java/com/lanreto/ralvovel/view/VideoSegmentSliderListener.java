/*
 * Passes slider value changes from the segment editor to one of two VideoSegmentEditor2View
 * handlers, forwarding the slider, the new float value and the boolean flag unchanged. Index 0
 * feeds the start handler and any other index feeds the end handler, so the two sliders need
 * separate instances.
 */
package com.lanreto.ralvovel.view;

import com.google.android.material.slider.Slider;

public final class VideoSegmentSliderListener implements com.google.android.material.slider.h_2 {
    // selects which slider handler receives the change
    public final int switching_field;
    public final VideoSegmentEditor2View editor;

    public VideoSegmentSliderListener(VideoSegmentEditor2View videoSegmentEditor2View, int i) {
        this.switching_field = i;
        this.editor = videoSegmentEditor2View;
    }

    @Override
    public final void onValueChange(Slider slider, float f, boolean z) {
        switch (this.switching_field) {
            case 0:
                VideoSegmentEditor2View.onStartSliderChange(this.editor, slider, f, z);
                return;
            default:
                VideoSegmentEditor2View.onEndSliderChange(this.editor, slider, f, z);
                return;
        }
    }
}
