// Stand-in for PyTorch Android's org.pytorch.Module (pytorch_android 1.13.1): no PyTorch runtime is served
// for a JVM host. Only the member the app calls, load(String) (ModelLoadConsumer kind 1, the unused PyTorch
// path; PytorchModelHolder keeps the result). It reads the model file and refuses a missing or empty one as
// the real loader does; nothing in the app runs a PyTorch module.
package org.pytorch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Module {
    private final String modelPath;
    private final long modelSize;

    private Module(String modelPath, long modelSize) {
        this.modelPath = modelPath;
        this.modelSize = modelSize;
    }

    public static Module load(String modelPath) {
        byte[] model;
        try {
            model = Files.readAllBytes(Paths.get(modelPath));
        } catch (IOException e) {
            throw new IllegalArgumentException("open file failed: " + modelPath, e);
        }
        if (model.length == 0) {
            throw new IllegalArgumentException("PytorchStreamReader failed reading zip archive: " + modelPath);
        }
        return new Module(modelPath, model.length);
    }

    @Override
    public String toString() {
        return "Module(" + modelPath + ", " + modelSize + " bytes)";
    }
}
