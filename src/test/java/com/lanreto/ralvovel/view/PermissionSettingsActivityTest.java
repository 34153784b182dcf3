/*
 * Checks that clicking the microphone permission item starts the system application-details
 * settings for this app's own package. The package is passed as a package: URI in the intent data.
 * The test also checks that the back button finishes the screen.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: each permission item opens the app's system settings page; back closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingsActivityTest {

    @Test
    public void itemOpensAppSettingsAndBackFinishes() {
        PermissionSettingsActivity activity = Robolectric.setupActivity(PermissionSettingsActivity.class);
        activity.findViewById(R.id.microphone_permission_item).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());

        // isFinishing becomes true as soon as finish() is called, so the back button's effect
        // shows without driving the lifecycle further.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
