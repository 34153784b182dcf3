// Stand-in for TensorFlow Lite's org.tensorflow.lite.nnapi.NnApiDelegate (tensorflow-lite-api 2.16.1): no
// NNAPI on this JVM host. The stand-in Interpreter runs every model on the CPU whatever delegate the
// options are given.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate {
    public NnApiDelegate() {
    }
}
