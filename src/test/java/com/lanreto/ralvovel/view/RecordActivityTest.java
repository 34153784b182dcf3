/*
 * Tests the record screen's entry points with Robolectric: take-video, import, the AI summary
 * dialog and the bottom navigation. Each test builds the screen, clicks a view and reads the next
 * started intent from the activity's shadow. The AppHelper preferences are cleared before each
 * test, so the tutorial flag starts unset and take-video goes through the guide first.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanreto.ralvovel.R;

import app.session.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J7/J8/J9 entries and J5 on the record tab (the host runs API 35, where the picker needs no permission). */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * The app's preferences, cleared before each test so that a flag written by one test does not
     * carry into the next.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The AppHelper preferences field is cast to SharedPreferences so the test can edit it
        // directly.
        prefs = (SharedPreferences) AppHelper.getInstance().preferences;
        // commit writes synchronously, so the cleared state is in place before any screen is
        // built.
        prefs.edit().clear().commit();
    }

    /**
     * Takes the next started intent off the shadow's queue, so two calls in a row read two
     * different starts.
     */
    private static String next(RecordActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void takeVideoGoesThroughTheGuideUntilItIsTurnedOff() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        activity.findViewById(R.id.tv_take_video).performClick();
        assertEquals(GuideActivity.class.getName(), next(activity));

        // Setting the tutorial flag to false switches the same button to the camera screen.
        prefs.edit().putBoolean("show_tutorial_next_time", false).commit();
        activity.findViewById(R.id.tv_take_video).performClick();
        assertEquals(Camera2VideoActivity.class.getName(), next(activity));
    }

    @Test
    public void importOpensTheDocumentPickerForVideos() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        activity.findViewById(R.id.tv_file_video).performClick();
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with request code 2, and the document intent is
        // wrapped inside it as EXTRA_INTENT.
        assertEquals(2, picked.requestCode);
        Intent document = picked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertEquals("video/*", document.getType());
    }

    @Test
    public void aiSummaryConfirmOpensTheSettingScreen() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        activity.findViewById(R.id.ai_summary).performClick();
        // The main looper is run before reading the latest dialog, and run again after the
        // positive click, before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AISummarySettingActivity.class.getName(), next(activity));
    }

    @Test
    public void homeTabReplacesTheRecordTab() {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertTrue(nav.getMenu().findItem(R.id.navigation_record).isChecked());
        // Selecting the home item starts the home screen and finishes this one. The record item
        // was the checked one when the screen opened.
        nav.setSelectedItemId(R.id.navigation_home);
        assertEquals(HomeActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }
}
