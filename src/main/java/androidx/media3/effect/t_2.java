/*
 * Adapts one of two frame conversions into an Invokable. The tag chooses which static conversion
 * receives the argument and which HardwareBufferFrame class the argument is cast to.
 */
package androidx.media3.effect;

import function.Invokable;

public final class t_2 implements Invokable {
    // Selects which frame conversion invoke() applies.
    public final int a;

    @Override // function.Invokable
    public final Object invoke(Object obj) {
        switch (this.a) {
            // The branches cast to different classes: this package's HardwareBufferFrame in the
            // first, and androidx.media3.common.video.HardwareBufferFrame in the second.
            case 0:
                return ((DefaultHardwareBufferEffectsPipeline.Companion) null).a((HardwareBufferFrame) obj);
            default:
                return SimpleGlFrameProcessor.Factory.a((androidx.media3.common.video.HardwareBufferFrame) obj);
        }
    }

    public t_2(int i) {
        this.a = i;
    }
}
