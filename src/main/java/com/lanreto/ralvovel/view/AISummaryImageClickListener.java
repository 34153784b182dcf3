/*
 * Binds an AISummaryActivity, an ImageView and a second target view to a click. It then hands all
 * three, plus the clicked view, to one of two static image handlers chosen by id.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.ImageView;

public final class AISummaryImageClickListener implements View.OnClickListener {
    // Selects which image click handler runs.
    public final int id;
    public final AISummaryActivity activity;
    public final ImageView imageView;
    public final View targetView;

    public AISummaryImageClickListener(AISummaryActivity activity, ImageView imageView, View targetView, int id) {
        this.id = id;
        this.activity = activity;
        this.imageView = imageView;
        this.targetView = targetView;
    }

    @Override
    public final void onClick(View view) {
        // Only id 0 reaches onImageClick. Every other value runs onImageToggleClick with the same
        // arguments.
        switch (this.id) {
            case 0:
                AISummaryActivity.onImageClick(this.activity, this.imageView, this.targetView, view);
                return;
            default:
                AISummaryActivity.onImageToggleClick(this.activity, this.imageView, this.targetView, view);
                return;
        }
    }
}
