/*
 * Bundles a no-argument action on a single target into a Runnable. The tag fixes both the cast
 * applied to the stored object and the static method or listener callback that is invoked. Eleven
 * branches cover compositing, texture management, shader adapters, video graphs and listener
 * notifications such as onWakeup and onEnded. Nothing is caught, so an exception from the chosen
 * call propagates out of run().
 */
package androidx.media3.effect;

import pipeline.PipelineHolder;

import androidx.media3.common.VideoFrameProcessor;
import androidx.media3.common.video.FrameProcessor;

public final class p_2 implements Runnable {
    // Selects which action run() performs on the target.
    public final int a;
    /**
     * Target whose class must agree with the tag: tag 8, for example, needs a
     * VideoFrameProcessor.Listener. A mismatch raises ClassCastException when run() executes, not
     * at construction.
     */
    public final Object b;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                DefaultGlTextureFrameCompositingProcessor.d((DefaultGlTextureFrameCompositingProcessor) this.b);
                break;
            case 1:
                ExternalTextureManager.a((ExternalTextureManager) this.b);
                break;
            case 2:
                GlShaderProgramAdapter.a((GlShaderProgramAdapter) this.b);
                break;
            case 3:
                GlTextureFrameAggregator.b((GlTextureFrameAggregator) this.b);
                break;
            case 4:
                MultipleInputVideoGraph$1.b((MultipleInputVideoGraph$1) this.b);
                break;
            case 5:
                SingleInputVideoGraph$1.e((SingleInputVideoGraph$1) this.b);
                break;
            case 6:
                ((FrameProcessor.Listener) this.b).onWakeup();
                break;
            case 7:
                DefaultHardwareBufferEffectsPipeline.b((PipelineHolder) this.b);
                break;
            case 8:
                ((VideoFrameProcessor.Listener) this.b).onEnded();
                break;
            case 9:
                GlTextureFrame.b((GlTextureFrame) this.b);
                break;
            // Tags of 10 and above, and negative tags, all fall through to
            // MultipleInputVideoGraph.
            default:
                MultipleInputVideoGraph.c((MultipleInputVideoGraph) this.b);
                break;
        }
    }

    public p_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }
}
