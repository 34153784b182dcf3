/*
 * Carries an InterruptedException together with the DefaultVideoFrameProcessor it concerns, so
 * that one of two static handlers, chosen by the tag, can receive both later when the Runnable
 * runs.
 */
package androidx.media3.effect;

public final class y_2 implements Runnable {
    // Selects which handler receives the interruption.
    public final int a;
    public final DefaultVideoFrameProcessor b;
    public final InterruptedException c;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultVideoFrameProcessor.c(this.b, this.c);
                break;
            default:
                DefaultVideoFrameProcessor.i(this.b, this.c);
                break;
        }
    }

    /**
     * The exception is captured at construction, so every run passes that same instance to the
     * chosen handler.
     */
    public y_2(DefaultVideoFrameProcessor defaultVideoFrameProcessor, InterruptedException interruptedException, int i) {
        this.a = i;
        this.b = defaultVideoFrameProcessor;
        this.c = interruptedException;
    }
}
