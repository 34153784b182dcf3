/*
 * Adapts an executor and a FrameProcessor.Listener into a Consumer of errors, forwarding each
 * accepted value to one of two static handlers chosen by the tag. The accepted object must be a
 * VideoFrameProcessingException, or the cast fails.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.video.FrameProcessor;

import java.util.concurrent.Executor;

public final class l_2 implements Consumer {
    // Selects which handler receives the error.
    public final int a;
    public final Executor b;
    public final FrameProcessor.Listener c;

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.a) {
            case 0:
                DefaultGlFrameProcessor.a(this.b, this.c, (VideoFrameProcessingException) obj);
                break;
            // Every nonzero tag routes to the Factory's handler instead of the processor's own.
            default:
                DefaultGlFrameProcessor.Factory.a(this.b, this.c, (VideoFrameProcessingException) obj);
                break;
        }
    }

    /**
     * Executor and listener are stored as given and passed on together with every error.
     */
    public l_2(Executor executor, FrameProcessor.Listener listener, int i) {
        this.a = i;
        this.b = executor;
        this.c = listener;
    }
}
