/*
 * Runnable whose integer kind selects the action on run: kind 0 calls
 * AboutActivity.throwSimulatedCrash, and every other value calls MainActivity.postToInstance.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int kind;


    public ActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AboutActivity.throwSimulatedCrash();
                return;
            default:
                MainActivity.postToInstance();
        }
    }
}
