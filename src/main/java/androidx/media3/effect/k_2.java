/*
 * Packages one of two actions on a DefaultGlTextureFrameCompositingProcessor as a
 * ThrowingRunnable: tag 0 closes the processor, and any other tag passes it to the processor's
 * static method a. A throwable from either call leaves run() exactly as thrown.
 */
package androidx.media3.effect;

import androidx.media3.common.util.ThrowingRunnable;

public final class k_2 implements ThrowingRunnable {
    // Selects which action run() performs on the processor.
    public final int a;
    public final DefaultGlTextureFrameCompositingProcessor b;

    @Override // androidx.media3.common.util.ThrowingRunnable
    public final void run() {
        try {
            switch (this.a) {
                case 0:
                    this.b.close();
                    break;
                // Every nonzero tag takes this branch, not only tag 1.
                default:
                    DefaultGlTextureFrameCompositingProcessor.a(this.b);
                    break;
            }
        } catch (Throwable throwable) {
            // Rethrown without wrapping, so a checked exception from close() reaches the caller
            // even though this run() declares none.
            throw sneakyThrow(throwable);
        }
    }

    public k_2(DefaultGlTextureFrameCompositingProcessor defaultGlTextureFrameCompositingProcessor, int i) {
        this.a = i;
        this.b = defaultGlTextureFrameCompositingProcessor;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
