package com.lanreto.ralvovel.view;

import android.graphics.Bitmap;

/**
 * Hands a bitmap to a row holder. Mode 0 goes through showGlideThumbnail, and every other value
 * goes through setThumbnailBitmap.
 */
public final class HolderBitmapTask implements Runnable {
    public final RoundSelectionBottomSheet.RoundAdapter.RoundViewHolder holder;
    public final Bitmap bitmap;
    public final int mode;

    public HolderBitmapTask(RoundSelectionBottomSheet.RoundAdapter.RoundViewHolder holder, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                RoundSelectionBottomSheet.RoundAdapter.RoundViewHolder.showGlideThumbnail(holder, bitmap);
                break;
            default:
                RoundSelectionBottomSheet.RoundAdapter.RoundViewHolder.setThumbnailBitmap(holder, bitmap);
                break;
        }
    }
}
