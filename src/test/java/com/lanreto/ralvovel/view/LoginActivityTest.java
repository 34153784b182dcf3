/*
 * Drives the login screen in Robolectric to check two things. First, the phone field's pattern
 * decides whether the next button is enabled and whether the error text shows. Second, pressing
 * next with a valid number opens a consent dialog instead of starting the code screen. Accepting
 * that dialog ticks the agreement box and starts the code-entry activity with the typed number.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J5, first half: the phone check and the agreement consent before the code screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void phonePatternEnablesNextAndShowsError() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText phone = activity.findViewById(R.id.et_phone_number);
        Button next = activity.findViewById(R.id.btn_next);
        View error = activity.findViewById(R.id.tv_phone_error);

        // The two cases differ only in the second digit. With 2 the number fails the pattern, so
        // next stays disabled and the error is visible. With 8 both flip.
        phone.setText("12812345678"); // second digit must be 3-9
        assertFalse(next.isEnabled());
        assertEquals(View.VISIBLE, error.getVisibility());

        phone.setText("13812345678");
        assertTrue(next.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void consentDialogTicksAgreementAndOpensCodeScreen() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_phone_number)).setText("13812345678");
        activity.findViewById(R.id.btn_next).performClick();

        // No activity has started before the dialog is answered, so the code screen opens only
        // after consent.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // AlertDialog delivers button clicks through its handler

        assertTrue(((CheckBox) activity.findViewById(R.id.cb_agree)).isChecked());
        // The started intent names the code screen and carries the typed number unchanged under
        // the phone extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13812345678", next.getStringExtra("phone"));
    }
}
