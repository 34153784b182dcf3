// Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.GpuDelegate (tensorflow-lite-gpu 2.16.1): no GPU
// delegate runs on this JVM host. The stand-in Interpreter runs every model on the CPU whatever delegate
// the options are given.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate() {
    }
}
