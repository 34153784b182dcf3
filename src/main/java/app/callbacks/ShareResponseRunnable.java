/*
 * Handles tasks that a ThreadPoolExecutor refused, with the behaviour picked by mode. Mode 0 logs
 * an error and drops the task. Any other mode blocks the submitting thread and offers the task
 * straight to the executor's queue every 10 ms until the offer succeeds. It throws
 * RejectedExecutionException instead if the executor shuts down or the thread is interrupted.
 * Modes other than 0 and 1 also log each outcome under a fixed tag.
 */
package app.callbacks;

import com.lanreto.ralvovel.utils.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class ShareResponseRunnable implements RejectedExecutionHandler {
    public final int mode;

    public ShareResponseRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        switch (this.mode) {
            case 0:
                androidx.camera.core.Logger.e("CameraExecutor", "A rejected execution occurred in CameraExecutor!");
                return;
            case 1:
                // Shutdown is checked before waiting, on every retry and after the task is queued.
                if (executor.isShutdown()) {
                    throw new RejectedExecutionException("Executor is shutdown");
                }
                // Blocks the submitting thread until the queue accepts the task.
                while (!executor.getQueue().offer(runnable)) {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Executor is shutdown");
                    }
                    try {
                        // The waiting thread's interrupt status is restored before the exception
                        // is thrown, so code further up the stack can still see it.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException("Interrupted while waiting for space in queue", e);
                    }
                }
                // If shutdown happened after the task was queued, the task is pulled back out and
                // rejected. When remove returns false, the task is no longer in the queue and the
                // handler returns normally.
                if (executor.isShutdown() && executor.remove(runnable)) {
                    throw new RejectedExecutionException("Executor is shutdown");
                }
                return;
            default:
                if (executor.isShutdown()) {
                    Logger.e("RalvoVelProcessor", "Executor is shutdown, rejecting task.");
                    throw new RejectedExecutionException("Executor is shutdown");
                }
                // Same retry loop as mode 1, with an error log written before each rejection.
                while (!executor.getQueue().offer(runnable)) {
                    if (executor.isShutdown()) {
                        Logger.e("RalvoVelProcessor", "Executor is shutdown, rejecting task.");
                        throw new RejectedExecutionException("Executor is shutdown");
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Logger.e("RalvoVelProcessor", "Interrupted while waiting for space in queue", e);
                        throw new RejectedExecutionException("Interrupted while waiting for space in queue", e);
                    }
                }
                if (executor.isShutdown() && executor.remove(runnable)) {
                    Logger.e("RalvoVelProcessor", "Executor is shutdown, rejecting task.");
                    throw new RejectedExecutionException("Executor is shutdown");
                }
                // Reached only on the path where the task stayed in the queue.
                Logger.i("RalvoVelProcessor", "Task successfully queued.");
                return;
        }
    }
}
