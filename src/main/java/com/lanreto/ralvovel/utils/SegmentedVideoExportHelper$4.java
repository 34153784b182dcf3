/*
 * Reports progress for one rally's export within a longer job by mapping that rally's 0 to 100
 * percent onto its share of the overall range, from baseProgress to baseProgress + progressRange.
 * It shares three pieces of state with the helper. The isComplete flag ends polling, and the
 * completionLatch is counted down when the export is cancelled. The one-element progressCursor
 * array holds the latest overall value and is passed to bumpSegmentProgress as well. Each run
 * checks completion first, then cancellation, then the transformer's progress state, and reposts
 * itself unless complete.
 */
package com.lanreto.ralvovel.utils;

import android.os.Handler;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 回合进度轮询：每 500ms 查询一次当前回合的导出进度，并通过 Handler 回调 listener。
 * 
 * <p><b>进度计算公式：</b>
 * <pre>
 *   overallProgress = baseProgress + progressHolder.progress * progressRange / 100
 * </pre>
 * 
 * <p><b>取消处理：</b>
 * 如果用户取消导出，会：
 * <ul>
 *   <li>调用 transformer.cancel() 停止当前回合导出（异常被忽略）</li>
 *   <li>设置 isComplete = true 停止轮询</li>
 *   <li>completionLatch.countDown()</li>
 * </ul>
 */
class SegmentedVideoExportHelper$4 implements Runnable {

    final SegmentedVideoExportHelper helper;

    final AtomicBoolean isComplete;

    final Transformer transformer;

    final CountDownLatch completionLatch;

    final ProgressHolder progressHolder;

    /**
     * Used only in log messages, where it is shown 1-based.
     */
    final int rallyIndex;

    final float baseProgress;

    final float progressRange;

    /**
     * A one-element array, so the overall value written at index 0 is shared with
     * bumpSegmentProgress and with later runs of this runnable.
     */
    final float[] progressCursor;

    final SegmentedVideoExportHelper.ExportProgressListener listener;

    public SegmentedVideoExportHelper$4(SegmentedVideoExportHelper helper, AtomicBoolean isComplete, Transformer transformer, CountDownLatch completionLatch, ProgressHolder progressHolder, int rallyIndex, float baseProgress, float progressRange, float[] progressCursor, SegmentedVideoExportHelper.ExportProgressListener listener) {
        this.helper = helper;
        this.isComplete = isComplete;
        this.transformer = transformer;
        this.completionLatch = completionLatch;
        this.progressHolder = progressHolder;
        this.rallyIndex = rallyIndex;
        this.baseProgress = baseProgress;
        this.progressRange = progressRange;
        this.progressCursor = progressCursor;
        this.listener = listener;
    }

    // 回调进度更新
    public static void reportFloatProgress(SegmentedVideoExportHelper.ExportProgressListener listener, float progress) {
        listener.onProgress(progress);
    }

    /**
     * Stops the chain as soon as isComplete is set, whichever code set it.
     */
    private void scheduleNextProgressUpdate() {
        if (!this.isComplete.get()) {
            Handler handler = SegmentedVideoExportHelper.getProgressHandler(this.helper);
            // 0.5s 刷新一次
            handler.postDelayed(this, 500);
        }
    }

    @Override
    public void run() {
        // 已完成时直接返回
        if (isComplete.get()) {
            return;
        }

        // 检查是否已被取消
        if (SegmentedVideoExportHelper.getCancelled(this.helper).get()) {
            try {
                transformer.cancel();
            } catch (Exception ignored) {
            }
            // This path is the only one in this class that sets isComplete or counts down the
            // latch, and it returns before scheduleNextProgressUpdate, so no further run is
            // queued.
            isComplete.set(true);
            completionLatch.countDown();
            return;
        }

        // getProgress(holder) uses 0-100 scale
        int progressState = transformer.getProgress(progressHolder);

        // 优先使用 Transformer 返回的精确百分比；无法获得时使用兜底进度。
        switch (progressState) {
            // No exact figure is available yet, so the update is handed to bumpSegmentProgress
            // with this rally's base, range and shared cursor.
            case Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY:
                Logger.d("SegmentedVideoExport", "回合" + (rallyIndex + 1) + ", Waiting for progress availability (fallback progress)");
                SegmentedVideoExportHelper.bumpSegmentProgress(this.helper, baseProgress, progressRange, progressCursor, this.listener);
                break;

            case Transformer.PROGRESS_STATE_AVAILABLE:
                Logger.i(
                        "SegmentedVideoExport",
                        "回合" + (rallyIndex + 1) + ", Progress update: " + progressHolder.progress);
                // progressHolder.progress ranges from 0-100
                float progressWithinSegment = progressHolder.progress * progressRange / 100f;
                progressCursor[0] = baseProgress + progressWithinSegment;
                // Copied into a local because the lambda needs an effectively final value, which
                // also fixes the reported number at this reading.
                float overallProgress = progressCursor[0];
                SegmentedVideoExportHelper.getProgressHandler(this.helper).post(
                        () -> reportFloatProgress(listener, overallProgress)
                );
                break;

            case Transformer.PROGRESS_STATE_UNAVAILABLE:
                // 进度不可用时给出兜底进度，避免界面长时间停在 0%。
                Logger.d("SegmentedVideoExport", "回合" + (rallyIndex + 1) + ", Progress unavailable (fallback progress)");
                SegmentedVideoExportHelper.bumpSegmentProgress(this.helper, baseProgress, progressRange, progressCursor, this.listener);
                break;

            default:
                // Unknown state - don't update progress, just log for debugging
                Logger.w("SegmentedVideoExport", "回合" + (rallyIndex + 1) + ", Unknown transformer progress state: " + progressState);
                break;
        }
        // Runs after every state, unknown ones included, so polling continues until completion or
        // cancellation.
        scheduleNextProgressUpdate();
    }
}
