/*
 * Turns one of three steps on a DefaultVideoCompositor into a task for
 * VideoFrameProcessingTaskExecutor. The tag selects the static method run() calls, and the
 * compositor is the only argument passed.
 */
package androidx.media3.effect;

public final class w_2 implements VideoFrameProcessingTaskExecutor.Task {
    // Selects which compositor step run() performs.
    public final int a;
    public final DefaultVideoCompositor b;

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultVideoCompositor.e(this.b);
                break;
            case 1:
                DefaultVideoCompositor.d(this.b);
                break;
            // Any tag other than 0 or 1 selects method c.
            default:
                DefaultVideoCompositor.c(this.b);
                break;
        }
    }

    public w_2(DefaultVideoCompositor defaultVideoCompositor, int i) {
        this.a = i;
        this.b = defaultVideoCompositor;
    }
}
