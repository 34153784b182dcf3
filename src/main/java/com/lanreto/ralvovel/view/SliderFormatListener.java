/*
 * Formats slider labels for the segment editor's start or end value. It also serves as a dialog
 * listener that forwards to SettingsActivity's not-installed confirmation whatever the mode.
 */
package com.lanreto.ralvovel.view;

import com.google.android.material.slider.LabelFormatter;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class SliderFormatListener implements SafeDialogFragment.OnDialogButtonClickListener, LabelFormatter {
    public final int mode;

    public SliderFormatListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton button) {
        SettingsActivity.confirmXhsNotInstalled(button);
    }

    @Override
    public String getFormattedValue(float value) {
        // Only mode 1 formats the value as a start second, and every other mode formats it as an
        // end second.
        switch (mode) {
            case 1:
                return VideoSegmentEditor2View.formatStartSecond(value);
            default:
                return VideoSegmentEditor2View.formatEndSecond(value);
        }
    }
}
