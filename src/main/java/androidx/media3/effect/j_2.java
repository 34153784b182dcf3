/*
 * Wraps one closable pipeline object in a ThrowingRunnable whose run() releases it. The integer
 * tag picks both the release call and the cast applied to the stored object. Any throwable from
 * the release, checked or not, leaves run() as it was thrown because sneakyThrow passes it on
 * unwrapped.
 */
package androidx.media3.effect;

import androidx.media3.common.util.ThrowingRunnable;

public final class j_2 implements ThrowingRunnable {
    // Selects which resource run() releases.
    public final int a;
    /**
     * Untyped target whose runtime class must match the tag: tag 3, for example, needs a
     * TexturePool, or the cast in run() throws ClassCastException.
     */
    public final Object b;

    @Override // androidx.media3.common.util.ThrowingRunnable
    public final void run() {
        try {
            switch (this.a) {
                case 0:
                    ((GlTextureFrameProcessorChain) this.b).close();
                    break;
                case 1:
                    ((GlTextureFrameAggregator) this.b).close();
                    break;
                case 2:
                    ((DefaultGlFrameProcessor.HardwareBufferConverter) this.b).close();
                    break;
                case 3:
                    ((TexturePool) this.b).deleteAllTextures();
                    break;
                case 4:
                    ((GlTextureFrameConsumer) this.b).close();
                    break;
                case 5:
                    DefaultGlFrameProcessor.d((DefaultGlFrameProcessor) this.b);
                    break;
                case 6:
                    ((DefaultGlTextureFrameCompositingProcessor.CompositorGlProgram) this.b).release();
                    break;
                // Any tag outside 0 through 6, including a negative one, lands here and treats the
                // target as a GlTextureFrameProcessor.
                default:
                    ((GlTextureFrameConsumer.GlTextureFrameProcessor) this.b).close();
                    break;
            }
        } catch (Throwable throwable) {
            // The throw keyword only satisfies the compiler, since sneakyThrow throws itself and
            // never returns a value.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The object comes first and the tag second, the reverse of the field order.
     */
    public j_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
