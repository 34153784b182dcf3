// Stand-in for PyTorch Android's org.pytorch.Tensor (pytorch_android 1.13.1): no PyTorch runtime is served for
// a JVM host. The app names the type only (PrintUtils.printTensor, unimplemented and uncalled); no member is
// used.
package org.pytorch;

public abstract class Tensor {
    protected Tensor() {
    }
}
