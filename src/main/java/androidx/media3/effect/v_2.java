/*
 * Queues a call that needs a target and a timestamp as a VideoFrameProcessingTaskExecutor.Task.
 * The tag chooses among a compositor handler, a video frame processor handler and a final shader
 * program handler.
 */
package androidx.media3.effect;

public final class v_2 implements VideoFrameProcessingTaskExecutor.Task {
    // Selects which call run() makes with the target and timestamp.
    public final int a;
    /**
     * The field names run against the constructor: c holds the target object and b the long value,
     * even though the constructor takes the object first.
     */
    public final Object c;
    public final long b;

    @Override // androidx.media3.effect.VideoFrameProcessingTaskExecutor.Task
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultVideoCompositor.a((DefaultVideoCompositor) this.c, this.b);
                break;
            case 1:
                DefaultVideoFrameProcessor.h((DefaultVideoFrameProcessor) this.c, this.b);
                break;
            // Any tag other than 0 or 1 reaches FinalShaderProgramWrapper.
            default:
                FinalShaderProgramWrapper.j((FinalShaderProgramWrapper) this.c, this.b);
                break;
        }
    }

    public v_2(Object obj, long j, int i) {
        this.a = i;
        this.c = obj;
        this.b = j;
    }
}
