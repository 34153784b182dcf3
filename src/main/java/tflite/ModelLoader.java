package tflite;

/**
 * Process-wide holder of the interpreter options TensorflowModelLoader builds, one per device type: the GPU
 * options in gpuProcessor and the NPU options in npuProcessor. Both stay null until that type is first
 * loaded.
 */
public class ModelLoader {
    public static volatile ModelLoader instance;

    public final int kind;
    public boolean flag;
    public Object gpuProcessor;
    public Object npuProcessor;

    public ModelLoader(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
