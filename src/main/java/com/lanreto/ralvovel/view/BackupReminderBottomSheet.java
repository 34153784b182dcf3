/*
 * Bottom sheet that reminds the user to make a cloud backup, with the backup size in its title.
 * The caller sets the size, and optionally a listener, before show. The size survives recreation
 * through the saved state. Without a set listener, the sheet adopts its parent fragment or its
 * activity when either implements OnBackupClickListener. Backup notifies the listener and then
 * dismisses; cancel only dismisses.
 */
package com.lanreto.ralvovel.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanreto.ralvovel.R;

public class BackupReminderBottomSheet extends BottomSheetDialogFragment {

    private static final String KEY_SIZE = "size";

    private String size;

    private OnBackupClickListener listener;

    /**
     * Static entry points onto the private click handlers, taking the sheet as an explicit
     * argument.
     */
    public static void dismissOnClick(BackupReminderBottomSheet backupReminderBottomSheet, View view) {
        backupReminderBottomSheet.dismissFromClick(view);
    }

    public static void confirmBackupClick(BackupReminderBottomSheet backupReminderBottomSheet, View view) {
        backupReminderBottomSheet.confirmBackupFromClick(view);
    }

    private void confirmBackupFromClick(View v) {
        if (listener != null) {
            listener.onBackupClicked();
        }
        dismiss();
    }

    private void dismissFromClick(View v) {
        dismiss();
    }

    public void setSize(String size) {
        this.size = size;
    }

    public interface OnBackupClickListener {
        void onBackupClicked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved size is used only while size is still unset, so a value already given through
        // setSize is kept.
        if (savedInstanceState != null && size == null) {
            size = savedInstanceState.getString(KEY_SIZE);
        }
        // The listener is not saved with the state, so a recreated sheet finds it again here. The
        // parent fragment is checked before the activity, so the fragment wins when both implement
        // the interface.
        if (listener == null) {
            if (getParentFragment() instanceof OnBackupClickListener) {
                listener = (OnBackupClickListener) getParentFragment();
            } else if (getActivity() instanceof OnBackupClickListener) {
                listener = (OnBackupClickListener) getActivity();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SIZE, size);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_backup_reminder, container, false);

        TextView title = view.findViewById(R.id.title);
        TextView btnBackup = view.findViewById(R.id.btn_backup);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);

        // size is inserted as given, so "1.2GB" yields the title 云备份提醒（1.2GB）.
        title.setText("云备份提醒（" + size + "）");

        btnBackup.setOnClickListener(new BackupReminderClickListener(this, 0));

        btnCancel.setOnClickListener(new BackupReminderClickListener(this, 1));

        return view;
    }

    public void setOnBackupClickListener(OnBackupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing is skipped once the manager has saved its state, because committing the fragment
        // then would throw IllegalStateException. The call simply does nothing.
        if (manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }
}
