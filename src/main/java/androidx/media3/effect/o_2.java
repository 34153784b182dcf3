/*
 * Turns one of two computations on a DefaultGlFrameProcessor into a Callable that returns whatever
 * the chosen static method yields. Tag 0 uses i, and any other tag uses h.
 */
package androidx.media3.effect;

import java.util.concurrent.Callable;

public final class o_2 implements Callable {
    // Selects which computation call() performs.
    public final int a;
    public final DefaultGlFrameProcessor b;

    /**
     * Declares no checked exceptions, which is narrower than Callable.call allows.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.a) {
            case 0:
                return DefaultGlFrameProcessor.i(this.b);
            default:
                return DefaultGlFrameProcessor.h(this.b);
        }
    }

    public o_2(DefaultGlFrameProcessor defaultGlFrameProcessor, int i) {
        this.a = i;
        this.b = defaultGlFrameProcessor;
    }
}
