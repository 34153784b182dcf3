/*
 * Dialog button listener that captures no state. Ids 0 and 1 delegate to static dismiss helpers on
 * AISummaryActivity and RecordActivity. Every other id dismisses the pressed dialog directly.
 */
package com.lanreto.ralvovel.view;

import android.content.DialogInterface;

public final class StaticDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which static dialog handler runs.
    public final int id;

    public StaticDialogClickListener(int id) {
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.id) {
            case 0:
                AISummaryActivity.dismissDialog(dialogInterface, i);
                break;
            case 1:
                RecordActivity.dismissDialog(dialogInterface, i);
                break;
            case 2:
                dialogInterface.dismiss();
                break;
            default:
                dialogInterface.dismiss();
                break;
        }
    }
}
