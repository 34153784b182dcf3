package com.lanreto.ralvovel.view;

import android.graphics.Bitmap;

/**
 * Hands a bitmap to a row holder. Mode 0 goes through showGlideBitmap, and every other value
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
                holder.showGlideBitmap(bitmap);
                break;
            default:
                holder.setThumbnailBitmap(bitmap);
                break;
        }
    }
}
