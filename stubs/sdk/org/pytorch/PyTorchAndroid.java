// Stand-in for PyTorch Android's org.pytorch.PyTorchAndroid (pytorch_android 1.13.1): no PyTorch runtime is
// served for a JVM host. Only setNumThreads(int), which ModelLoadConsumer calls after loading a module; nothing
// runs a module here, so only the argument is checked.
package org.pytorch;

public final class PyTorchAndroid {
    private PyTorchAndroid() {
    }

    public static void setNumThreads(int numThreads) {
        if (numThreads < 1) {
            throw new IllegalArgumentException("Number of threads cannot be less than 1");
        }
    }
}
