/*
 * Defers one two-argument call into a Runnable. The tag picks one of sixteen static methods across
 * the effect pipeline and casts the two stored objects to that method's parameter types. Most
 * branches pair a component with an exception or a Runnable, while others pass a Size, an
 * ArrayList, a task or a Frame. Construction does no checking, so a tag paired with wrongly typed
 * objects fails with ClassCastException only when run() executes.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.common.video.Frame;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class r_2 implements Runnable {
    // Selects which call run() makes with the two arguments.
    public final int a;
    /**
     * First argument: in every branch this is a pipeline component or its shared state.
     */
    public final Object b;
    /**
     * Second argument: the value handed on, such as an exception to report, a follow-up Runnable,
     * a new output Size or a frame.
     */
    public final Object c;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultGlTextureFrameCompositingProcessor.c((DefaultGlTextureFrameCompositingProcessor) this.b, (Runnable) this.c);
                break;
            case 1:
                FinalShaderProgramWrapper.e((FinalShaderProgramWrapper) this.b, (Size) this.c);
                break;
            case 2:
                FinalShaderProgramWrapper.d((FinalShaderProgramWrapper) this.b, (InterruptedException) this.c);
                break;
            case 3:
                FinalShaderProgramWrapper.h((FinalShaderProgramWrapper) this.b, (GlUtil.GlException) this.c);
                break;
            case 4:
                GlShaderProgramAdapter.b((GlShaderProgramAdapter) this.b, (Runnable) this.c);
                break;
            case 5:
                GlTextureFrameAggregator.InputFrameConsumer.a((GlTextureFrameAggregator.InputFrameConsumer) this.b, (Runnable) this.c);
                break;
            case 6:
                HardwareBufferFrame.SharedState.a((HardwareBufferFrame.SharedState) this.b, (ArrayList) this.c);
                break;
            case 7:
                QueuingGlShaderProgram.a((QueuingGlShaderProgram) this.b, (Exception) this.c);
                break;
            case 8:
                // Here the called method belongs to the nested InternalExecutor, but the first
                // argument is cast to the outer SimpleGlFrameProcessor.
                SimpleGlFrameProcessor.InternalExecutor.a((SimpleGlFrameProcessor) this.b, (RejectedExecutionException) this.c);
                break;
            case 9:
                SingleInputVideoGraph$1.c((SingleInputVideoGraph$1) this.b, (VideoFrameProcessingException) this.c);
                break;
            case 10:
                VideoFrameProcessingTaskExecutor.b((VideoFrameProcessingTaskExecutor) this.b, (VideoFrameProcessingTaskExecutor.Task) this.c);
                break;
            case 11:
                BitmapToHardwareBufferProcessor.b((BitmapToHardwareBufferProcessor) this.b, (IllegalStateException) this.c);
                break;
            case 12:
                DefaultGlFrameProcessor.g((DefaultGlFrameProcessor) this.b, (Exception) this.c);
                break;
            case 13:
                MultipleInputVideoGraph.b((MultipleInputVideoGraph) this.b, (Exception) this.c);
                break;
            case 14:
                PassthroughShaderProgram.a((PassthroughShaderProgram) this.b, (Exception) this.c);
                break;
            // Every tag of 15 and above, and any negative tag, ends here and expects a Frame as
            // the second argument.
            default:
                SimpleGlFrameProcessor.f((SimpleGlFrameProcessor) this.b, (Frame) this.c);
                break;
        }
    }

    /**
     * The tag comes first in this constructor, followed by the two arguments in the order run()
     * passes them on.
     */
    public r_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }
}
