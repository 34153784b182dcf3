/*
 * A single object that can serve as a Consumer, a task-executor error listener and a
 * shader-program error listener, with the tag deciding what each entry point does with the stored
 * target. Through onError, tag 1 notifies a VideoCompositor.Listener and every other tag forwards
 * the exception to a wrapped Consumer. Through accept, tag 0 hands a texture to the compositing
 * processor, tag 2 attaches the error as suppressed to an existing exception, and any other tag
 * releases the texture back to a GlShaderProgram.
 */
package androidx.media3.effect;

import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Consumer;

public final class q_2 implements Consumer, VideoFrameProcessingTaskExecutor.ErrorListener, GlShaderProgram.ErrorListener {
    // Selects which action accept() or onError() performs on the target.
    public final int a;
    public final Object b;

    @Override // androidx.media3.effect.GlShaderProgram.ErrorListener
    public void onError(VideoFrameProcessingException videoFrameProcessingException) {
        switch (this.a) {
            case 1:
                ((VideoCompositor.Listener) this.b).onError(videoFrameProcessingException);
                break;
            // Tags 0 and 2 also reach this branch, so whenever onError is called the target must
            // be a Consumer for every tag except 1.
            default:
                ((Consumer) this.b).accept(videoFrameProcessingException);
                break;
        }
    }

    public q_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        switch (this.a) {
            case 0:
                DefaultGlTextureFrameCompositingProcessor.b((DefaultGlTextureFrameCompositingProcessor) this.b, (GlTextureInfo) obj);
                break;
            case 2:
                ((Exception) this.b).addSuppressed((VideoFrameProcessingException) obj);
                break;
            // Any tag except 0 and 2, including 1, treats the target as a GlShaderProgram here.
            default:
                ((GlShaderProgram) this.b).releaseOutputFrame((GlTextureInfo) obj);
                break;
        }
    }
}
