/*
 * Handles the result of a model download. On failure it shows the result's message as a toast. On
 * success it writes the returned bytes to a cache file, loads a TFLite interpreter from that file
 * into the shared holder, and shows a success toast if asked to. The file exists only while
 * loading and is deleted afterwards, whatever the outcome.
 */
package tennis.tracking;

import android.content.Context;

import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TensorflowModelLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

public final class ModelLoadCallback implements Consumer {
    public final String modelName;
    public final TfliteModelHolder holder;
    public final Context context;
    public final boolean notifyOnSuccess;

    public ModelLoadCallback(TfliteModelHolder holder, Context context, String modelName, boolean notifyOnSuccess) {
        this.holder = holder;
        this.context = context;
        this.modelName = modelName;
        this.notifyOnSuccess = notifyOnSuccess;
    }

    @Override
    public final void accept(Object o) {
        String modelName = this.modelName;
        // The argument must be a BaseResult whose data is a byte array when the result succeeds.
        BaseResult model = (BaseResult) o;
        TfliteModelHolder holder = this.holder;
        Context context = this.context;
        if (!model.ifSuccess()) {
            TfliteModelHolder.showToast(context, model.getMsg());
            return;
        }
        byte[] modelBytes = (byte[]) model.getData();

        // 创建临时文件
        File tempModelFile = new File(context.getCacheDir(), System.currentTimeMillis() + ".tennis");

        // Loading happens while the file exists. A write or load exception is logged and toasted,
        // and the holder's interpreter is then left unchanged.
        try (FileOutputStream fos = new FileOutputStream(tempModelFile)) {
            fos.write(modelBytes);
            holder.interpreter = TensorflowModelLoader.loadModel(modelName, context, tempModelFile);
            Logger.i("TracknetTfliteDetector", "tf_model_tracknet_v3.tflite, 精剪模型加载成功");
            if (notifyOnSuccess) {
                TfliteModelHolder.showToast(context, "精剪模型加载成功");
            }
        } catch (Exception e) {
            Logger.e("TracknetTfliteDetector", "tf_model_tracknet_v3.tflite精剪模型加载失败: ", e);
            TfliteModelHolder.showToast(context, "精剪 模型加载失败");
        } finally {
            tempModelFile.delete();
        }
    }
}
