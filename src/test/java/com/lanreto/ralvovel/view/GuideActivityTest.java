/*
 * Walks the three-step guide: the first step's title, the second image on step two, then the
 * checkbox and the final button label on step three. It then checks that confirming with the box
 * unticked saves that choice, starts the camera screen and closes the guide.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanreto.ralvovel.R;

import app.session.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the three guide steps; "got it" with the box unticked stores the choice and opens the camera. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void threeStepsThenCameraAndRememberChoice() {
        SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().preferences;
        // Removes any stored choice first, so the read at the end cannot pass on a value left
        // behind by another test.
        prefs.edit().remove("show_tutorial_next_time").commit();
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        View next = activity.findViewById(R.id.nextButton);
        CheckBox box = activity.findViewById(R.id.showGuideCheckBox);

        assertEquals("拍摄高度示例", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        next.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.GONE, box.getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("我知道了", ((TextView) next).getText().toString());

        box.setChecked(false);
        next.performClick();
        // The read defaults to true, so false shows the guide wrote the unticked box rather than
        // leaving the key unset.
        assertFalse(prefs.getBoolean("show_tutorial_next_time", true));
        assertEquals(Camera2VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
