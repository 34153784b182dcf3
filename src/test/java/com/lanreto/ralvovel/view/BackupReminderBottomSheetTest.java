/*
 * Shows BackupReminderBottomSheet twice on a RecordActivity host. The first sheet has a size and a
 * counting listener, and its backup button must call the listener once and close the sheet. The
 * second sheet's cancel button must close it without calling the listener.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The backup reminder an import ends with (J9 → J10): its size title, backup and cancel. */
@RunWith(RobolectricTestRunner.class)
public class BackupReminderBottomSheetTest {

    @Test
    public void backupCallsTheListenerAndCancelOnlyCloses() {
        RecordActivity host = Robolectric.setupActivity(RecordActivity.class);
        AtomicInteger backups = new AtomicInteger();

        BackupReminderBottomSheet sheet = new BackupReminderBottomSheet();
        // The size given here appears in the title text that is checked below.
        sheet.setSize("35.2MB");
        sheet.setOnBackupClickListener(backups::incrementAndGet);
        sheet.show(host.getSupportFragmentManager(), "backup");
        // Idling runs the fragment transaction, so requireView can return the sheet's view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("云备份提醒（35.2MB）", ((TextView) sheet.requireView().findViewById(R.id.title)).getText().toString());
        sheet.requireView().findViewById(R.id.btn_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backups.get());
        assertFalse(sheet.isAdded());

        // A new sheet with the same tag, shown after the first was dismissed; the count must still
        // be 1 after its cancel.
        BackupReminderBottomSheet again = new BackupReminderBottomSheet();
        again.setOnBackupClickListener(backups::incrementAndGet);
        again.show(host.getSupportFragmentManager(), "backup");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isAdded());
        again.requireView().findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backups.get());
        assertFalse(again.isAdded());
    }
}
