/*
 * Runnable that calls DefaultHardwareBufferEffectsPipeline's static method a with no arguments and
 * holds no state.
 */
package androidx.media3.effect;

public final class s_2 implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        DefaultHardwareBufferEffectsPipeline.a();
    }
}
