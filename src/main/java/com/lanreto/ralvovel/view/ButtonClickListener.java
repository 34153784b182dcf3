/*
 * Forwards a view click to one of two static handlers on Camera2VideoActivity, passing the
 * activity, the two image buttons given at construction and the clicked view. A clickType of 0
 * picks the start handler, and any other value picks the stop handler.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.ImageButton;

public final class ButtonClickListener implements View.OnClickListener {
    public final int clickType;
    public final Camera2VideoActivity activity;
    public final ImageButton grantPermissionButton;
    public final ImageButton noVideoPermissionButton;

    /**
     * Argument order matters: the first image button becomes grantPermissionButton and the second
     * becomes noVideoPermissionButton, and they reach the handler in that order.
     */
    public ButtonClickListener(Camera2VideoActivity camera2VideoActivity, ImageButton imageButton, ImageButton imageButton2, int i) {
        this.clickType = i;
        this.activity = camera2VideoActivity;
        this.grantPermissionButton = imageButton;
        this.noVideoPermissionButton = imageButton2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.clickType) {
            case 0:
                Camera2VideoActivity.handleStartClick(this.activity, this.grantPermissionButton, this.noVideoPermissionButton, view);
                return;
            default:
                Camera2VideoActivity.handleStopClick(this.activity, this.grantPermissionButton, this.noVideoPermissionButton, view);
                return;
        }
    }
}
