/*
 * Callback with two modes chosen by kind. Kind 0 receives a user profile response and posts a
 * compose task onto the main activity's UI thread. Any other kind receives a result carrying
 * serialized model bytes, turns them into a PyTorch module through a file named from the current
 * time, sets PyTorch's thread count to the processor count, and hands the module to the holder
 * target.
 */
package ralvovel.ui.listener;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.utils.Logger;

import tennis.tracking.PytorchModelHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.pytorch.PyTorchAndroid;

public final class ModelLoadConsumer implements Consumer {
    public final int kind;
    public final Object target;
    public final Context context;
    public ModelLoadConsumer(Object target, Context context, int kind) {
        this.kind = kind;
        this.target = target;
        this.context = context;
    }

    @Override
    public final void accept(Object o) {

        String format;

        Context context = this.context;

        Object target = this.target;

        switch (this.kind) {

            case 0:

                UserProfileResp resp = (UserProfileResp) o;


                MainActivity self = (MainActivity) target;

                // getClass throws NullPointerException when the target is null, so a missing
                // activity fails here before any posting.
                self.getClass();

                // The context must also be a MainActivity, since its UI thread runs the task.
                Activity ctx = (MainActivity) context;

                ctx.runOnUiThread(new TextFormatter.ComposeTask(self, ctx, resp, 9));
                break;

            default:

                BaseResult result = (BaseResult) o;

                PytorchModelHolder holder = (PytorchModelHolder) target;

                // On failure only a toast appears, and holder.module keeps whatever it held
                // before.
                if (!result.ifSuccess()) {

                    Toast.makeText(context, "模型加载失败", Toast.LENGTH_SHORT).show();

                } else {

                    byte[] data = (byte[]) result.getData();

                    Logger.i("TracknetPytorchAsyncDetector", "Attempting to load model.Model file size: " + data.length + " bytes");

                    // the model bytes are written to a temporary cache file, loaded, then deleted
                    format = System.currentTimeMillis() + ".tennis";

                    File cacheDir = context.getCacheDir();

                    File targetFile = new File(cacheDir, format);

                    try (FileOutputStream fos = new java.io.FileOutputStream(targetFile)) {

                        // The bytes are written before Module.load reads the same path, because
                        // the loader takes a file path rather than bytes.
                        fos.write(data);

                        org.pytorch.Module loadedModel = org.pytorch.Module.load(targetFile.getAbsolutePath());

                        int cpuCount = java.lang.Runtime.getRuntime().availableProcessors();

                        Logger.i("TracknetPytorchAsyncDetector", "CPU核心数：" + cpuCount);
                        // Uses every available processor, for example 8 threads on an 8-core
                        // device.
                        PyTorchAndroid.setNumThreads(cpuCount);

                        Logger.i("TracknetPytorchAsyncDetector", "tracknet_cpu_10input.pt模型加载成功");

                        // Assigned only after a successful load; any exception skips this line and
                        // leaves the previous module in place.
                        holder.module = loadedModel;

                    } catch (Exception e) {

                        Logger.e("TracknetPytorchAsyncDetector", "tracknet_cpu_10input.pt模型加载失败: ", e);

                    } finally {
                        // Deletion is attempted after both success and failure, so the model file
                        // is not meant to outlive this call.
                        targetFile.delete();
                    }
                }
        }
    }
}
