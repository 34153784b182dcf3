/*
 * Captures a listener together with one VideoFrameProcessingException so the error can be
 * delivered later as a plain Runnable, for instance on an executor. The tag chooses between two
 * static delivery methods.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.video.FrameProcessor;

public final class n_2 implements Runnable {
    // Selects which handler delivers the error.
    public final int a;
    public final FrameProcessor.Listener b;
    public final VideoFrameProcessingException c;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultGlFrameProcessor.c(this.b, this.c);
                break;
            // Any tag other than 0 selects the Factory's method.
            default:
                DefaultGlFrameProcessor.Factory.b(this.b, this.c);
                break;
        }
    }

    /**
     * The exception is fixed at construction, so every run() passes the same instance.
     */
    public n_2(FrameProcessor.Listener listener, VideoFrameProcessingException videoFrameProcessingException, int i) {
        this.a = i;
        this.b = listener;
        this.c = videoFrameProcessingException;
    }
}
