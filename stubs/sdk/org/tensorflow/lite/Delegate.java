// Stand-in for TensorFlow Lite's org.tensorflow.lite.Delegate (tensorflow-lite-api 2.16.1): no TFLite runtime
// is served for a JVM host. The type of the delegates the app hands to Interpreter.Options.
package org.tensorflow.lite;

public interface Delegate {
}
