/*
 * Relies on being posted to the helper's progress Handler once to start, after which it reposts
 * itself, so polling and progress callbacks all run on that Handler's thread. Two things end the
 * chain: the shared isComplete flag, which this class only reads, and the helper's cancel flag,
 * which also cancels the transformer. The listener receives Transformer's 0 to 100 percentage as
 * is, with no mapping onto a wider range.
 */
package com.lanreto.ralvovel.utils;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 进度轮询：每 300ms 查询一次 Transformer 导出进度，进度可用时通过 Handler 回调 listener。
 *
 * <p><b>状态管理：</b>
 * <ul>
 *   <li>isComplete: 导出完成时设置为 true，停止轮询</li>
 *   <li>cancelled: 用户取消时取消 Transformer 并停止轮询</li>
 * </ul>
 *
 * <p>取消 Transformer 时的异常被忽略。
 */
class SegmentedVideoExportHelper$2 implements Runnable {
    final SegmentedVideoExportHelper helper;

    final AtomicBoolean isComplete;

    final Transformer transformer;

    final ProgressHolder progressHolder;

    final SegmentedVideoExportHelper.ExportProgressListener listener;

    public SegmentedVideoExportHelper$2(SegmentedVideoExportHelper helper, AtomicBoolean isComplete, Transformer transformer, ProgressHolder progressHolder, SegmentedVideoExportHelper.ExportProgressListener listener) {
        this.helper = helper;
        this.isComplete = isComplete;
        this.transformer = transformer;
        this.progressHolder = progressHolder;
        this.listener = listener;
    }

    /**
     * Reads the holder's progress at the moment it runs and passes the integer percentage straight
     * to onProgress.
     */
    public static void reportProgress(SegmentedVideoExportHelper.ExportProgressListener listener, ProgressHolder holder) {
        listener.onProgress(holder.progress);
    }

    @Override
    public void run() {
        if (!this.isComplete.get()) {

            // 检查是否已被取消
            if (SegmentedVideoExportHelper.getCancelled(this.helper).get()) {
                try {
                    // The cancel path returns without reposting and leaves isComplete unchanged,
                    // so polling ends here.
                    transformer.cancel();
                } catch (Exception ignored) {
                }
                return;
            }

            // getProgress(holder) uses 0-100 scale
            int progressState = transformer.getProgress(progressHolder);

            // Only update progress if we have actual progress information (PROGRESS_STATE_AVAILABLE)
            if (progressState == Transformer.PROGRESS_STATE_AVAILABLE && this.listener != null) {
                // copyHolder is the same holder object, so the listener receives whatever
                // holder.progress holds when the posted task runs.
                ProgressHolder copyHolder = this.progressHolder;
                SegmentedVideoExportHelper.getProgressHandler(this.helper).post(
                        () -> reportProgress(listener, copyHolder)
                );
            }

            // Checked again so that a completion flagged during this run stops the next poll from
            // being queued.
            if (!this.isComplete.get()) {
                SegmentedVideoExportHelper.getProgressHandler(this.helper).postDelayed(this, 300L);
            }
        }
    }
}
