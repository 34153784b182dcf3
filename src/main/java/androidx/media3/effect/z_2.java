/*
 * Wraps one of four processor steps as a VideoFrameProcessingTaskExecutor task, handing the
 * DefaultVideoFrameProcessor to a static method chosen by the tag. Three of the steps belong to
 * DefaultVideoFrameProcessor itself, and the fallback belongs to DefaultVideoFrameProcessor$1.
 */
package androidx.media3.effect;

public final class z_2 implements VideoFrameProcessingTaskExecutor.Task {
    // Selects which processor step run() performs.
    public final int a;
    public final DefaultVideoFrameProcessor b;

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultVideoFrameProcessor.e(this.b);
                break;
            case 1:
                DefaultVideoFrameProcessor.a(this.b);
                break;
            case 2:
                DefaultVideoFrameProcessor.g(this.b);
                break;
            // Tags above 2, and any negative tag, all use the fallback in
            // DefaultVideoFrameProcessor$1.
            default:
                DefaultVideoFrameProcessor$1.a(this.b);
                break;
        }
    }

    public z_2(DefaultVideoFrameProcessor defaultVideoFrameProcessor, int i) {
        this.a = i;
        this.b = defaultVideoFrameProcessor;
    }
}
