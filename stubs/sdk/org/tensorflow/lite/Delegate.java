// Stand-in for TensorFlow Lite's org.tensorflow.lite.Delegate (tensorflow-lite-api 2.16.1): no TFLite runtime
// is served for a JVM host. The interface the app's delegates implement; Interpreter.Options keeps them.
package org.tensorflow.lite;

public interface Delegate {
    /** The native handle on a device; the stand-in has no native side and answers 0. */
    default long getNativeHandle() {
        return 0L;
    }

    default void close() {
    }
}
