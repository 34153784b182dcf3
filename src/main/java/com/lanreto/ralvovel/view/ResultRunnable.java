/*
 * Runnable carrying an owner and four values whose types depend on the selector. Selector 0 binds
 * highlight cards on a VideoDetailActivity, using the classicRally and epicMontage of a
 * SmartHighlightClipData plus two files and a VideoResp. Any other selector shows a progress
 * dialog through ProgressDialogHelper.runShowProgress.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;

import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.bo.SmartHighlightClipData;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import java.io.File;

public final class ResultRunnable implements Runnable {
    public final int selector;
    public final Object owner;
    public final Object data;
    /**
     * For selector 0 these hold Files. Otherwise firstFile must be a String and secondFile a
     * Runnable, as the casts in run require.
     */
    public final Object firstFile;
    public final Object secondFile;
    /**
     * A VideoResp for selector 0, and an Activity for any other selector.
     */
    public final Object video;

    public ResultRunnable(Object owner, Object data, Object firstFile, Object secondFile, Object video, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.data = data;
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.video = video;
    }

    @Override
    public final void run() {
        int selector = this.selector;
        switch (selector) {
            case 0: {
                VideoResp video = (VideoResp)this.video;
                ((VideoDetailActivity)this.owner).bindHighlightCards(((SmartHighlightClipData)this.data).classicRally, ((SmartHighlightClipData)this.data).epicMontage, (File)this.firstFile, (File)this.secondFile, video);
                return;
            }
            default: {
                ProgressDialogHelper.runShowProgress((ProgressDialogHelper)this.owner, (String)this.data, (String)this.firstFile, (Runnable)this.secondFile, (Activity)this.video);
            }
        }
    }
}
