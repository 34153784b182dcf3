/*
 * Builds a TFLite Interpreter for a model file, using a GPU delegate for type "gpu" and an NNAPI
 * delegate for every other type. Options for each kind are created once, under a lock on a lazily
 * created ModelLoader singleton, and cached on it. Later calls of the same kind reuse that Options
 * object and its delegate. The Interpreter itself is built outside the lock.
 */
package com.lanreto.ralvovel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import java.io.File;
import java.util.Arrays;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

import tflite.ModelLoader;

public class TensorflowModelLoader {

    private static final String TAG = "TensorflowModelLoader";

    /**
     * 返回对应tensorflow interpreter
     */
    public static Interpreter loadModel(String type, Context context, File modelFile) {
        // Double-checked creation, so concurrent first calls construct only one ModelLoader.
        if (ModelLoader.instance == null) {
            synchronized (ModelLoader.class) {
                if (ModelLoader.instance == null) {
                    ModelLoader.instance = new ModelLoader(0, false);
                }
            }
        }
        ModelLoader modelLoader = ModelLoader.instance;
        Interpreter.Options options;
        synchronized (modelLoader) {
            // 根据 Options 的配置，构造 TFLite 解析器
            options = new Interpreter.Options();
            // On a cache hit this fresh Options is replaced, so the thread count comes from the
            // call that first filled the cache.
            options.setNumThreads(Runtime.getRuntime().availableProcessors());

            // 每种类型的 options 只初始化一次，之后复用缓存
            switch (type) {
                case "gpu":
                    if (modelLoader.gpuProcessor != null) {
                        options = (Interpreter.Options) modelLoader.gpuProcessor;
                    } else {
                        // The Options object is cached before its delegate is added, inside the
                        // same lock, so other threads never see it half configured.
                        modelLoader.gpuProcessor = options;
                        ActivityManager systemService = context.getSystemService(ActivityManager.class);
                        ConfigurationInfo deviceConfigurationInfo = systemService.getDeviceConfigurationInfo();
                        GpuDelegate gpuDelegate = new GpuDelegate();
                        options.addDelegate(gpuDelegate);
                        options.setUseNNAPI(true);
                        // The context is used only here, to log the device's required GLES version
                        // on first GPU setup.
                        Logger.i("GPUInterpreterInit", "GPU 加载，Req GLES Version: " + deviceConfigurationInfo.reqGlEsVersion);
                    }
                    break;
                default:
                    // "npu" 及其他类型均按 NPU 处理
                    if (modelLoader.npuProcessor != null) {
                        options = (Interpreter.Options) modelLoader.npuProcessor;
                    } else {
                        modelLoader.npuProcessor = options;
                        NnApiDelegate npuDelegate = new NnApiDelegate();
                        options.addDelegate(npuDelegate);
                        options.setUseNNAPI(true);
                        Logger.i("GPUInterpreterInit", "NPU 加载");
                    }
                    break;
            }
        }

        Interpreter tfLite = new Interpreter(modelFile, options);
        Logger.d("TFLite", "getSignatureKeys: " + Arrays.toString(tfLite.getSignatureKeys()));
        return tfLite;
    }
}
