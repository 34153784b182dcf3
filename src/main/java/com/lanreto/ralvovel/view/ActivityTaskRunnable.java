/*
 * Runnable that captures an owner, an index and two further values, and on run passes them to a
 * method of the owner chosen by the selector. Each value is cast to the type that method takes.
 * Selectors 0 and 1 report a composed preview, or its failure, to an ExportSettingsActivity.
 * Selector 2 reports video progress to a RecordActivity, and any other value drives
 * ProgressDialogHelper.runUpdateProgress.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import androidx.media3.transformer.Composition;

import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

public final class ActivityTaskRunnable implements Runnable {
    public final int selector;
    /**
     * Typed as Object and cast only in run, so an owner that does not match the selector fails
     * there with ClassCastException and not at construction.
     */
    public final Object owner;
    public final int index;
    public final Object data;
    public final Object extra;

    public ActivityTaskRunnable(Object owner, int index, Object data, Object extra, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.index = index;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int selector = this.selector;
        switch (selector) {
            case 0: {
                ((ExportSettingsActivity)this.owner).onPreviewComposed(this.index, (View)this.data, (Composition)this.extra);
                return;
            }
            case 1: {
                Exception exception = (Exception)this.extra;
                ((ExportSettingsActivity)this.owner).onPreviewFailed(this.index, (View)this.data, exception);
                return;
            }
            case 2: {
                ((RecordActivity)this.owner).onVideoProgress(this.index, (String)this.data, (String)this.extra);
                return;
            }
            default: {
                ProgressDialogHelper.runUpdateProgress((ProgressDialogHelper)this.owner, this.index, (String)this.data, (String)this.extra);
            }
        }
    }
}
