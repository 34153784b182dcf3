/*
 * Builds Media3 compositions for match videos and exports them as H.264/AAC MP4 files into the
 * public DCIM directory. Summary and highlight exports encode one whole Composition in a single
 * Transformer run through exportByComposition. Per-rally exports encode each rally into a
 * temporary file under the app's files directory, then join those files with MediaMuxer without
 * re-encoding. Every Transformer is built, started, polled and cancelled on the main looper, while
 * a worker thread blocks on a CountDownLatch until a listener, the poller or an exception releases
 * it.
 */
package com.lanreto.ralvovel.utils;

import app.session.UserCache;
import transition.TransitionType;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExoPlayerAssetLoader;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.gson.Gson;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;
import com.lanreto.ralvovel.bo.ExportParam;
import com.lanreto.ralvovel.bo.SmartHighlightClipData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@UnstableApi
public class SegmentedVideoExportHelper {
    private static final String TAG = "SegmentedVideoExport";
    /**
     * Upper bound in pixels for either side of any overlay bitmap. scaleBitmapToMaxTextureSize
     * shrinks larger images to it before they become BitmapOverlay textures, so a 6000x3000 image
     * ends up 4096x2048.
     */
    private static final int MAX_OVERLAY_BITMAP_DIMENSION = 4096;
    /**
     * Landscape 4K box that capOutputDimensionsTo4K applies to every output size whatever its
     * orientation, so a 2160x3840 request is cut to 1215x2160 rather than kept as portrait 4K.
     */
    private static final int MAX_EXPORT_WIDTH_4K = 3840;
    private static final int MAX_EXPORT_HEIGHT_4K = 2160;
    /**
     * Length in ms of the window cut from each summary rally for the intro. When a key hit time is
     * known the window starts 250 ms before it, so the hit lands in the middle of the 500 ms.
     */
    private static final int INTRO_CLIP_MS = 500;
    private static final float INTRO_OVERLAY_ALPHA = 0.4f;
    /**
     * Alpha factor used when the avatar is redrawn in createCenterAvatarOverlay; at 1.0 the paint
     * alpha is 255 and the copy is fully opaque.
     */
    private static final float HIGHLIGHT_AVATAR_ALPHA = 1.0f;
    /**
     * The avatar overlay is scaled to this fraction of the output width, e.g. 960 px on a
     * 1920-wide output, whatever the avatar bitmap's own size.
     */
    private static final float HIGHLIGHT_AVATAR_WIDTH_RATIO = 0.5f;
    /** 短边基准（像素），用于按输出尺寸缩放 overlay */
    private static final float REFERENCE_SHORT_SIDE = 1080f;
    /**
     * Month image scale at a 1080 px short side. createTopLeftMonthImageEffect multiplies it by
     * the unified overlay scale and by the orientation coefficient; with both coefficients at 1.0,
     * orientation does not change the result.
     */
    private static final float MONTH_BASE_SCALE = 0.28f;
    private static final float MONTH_SCALE_COEFF_LANDSCAPE = 1.0f;
    private static final float MONTH_SCALE_COEFF_PORTRAIT = 1.0f;
    /**
     * Watermark scale at a 1080 px short side, combined the same way as the month scale in
     * createWatermarkEffect, e.g. 0.28 on a 1920x1080 output and about 0.187 on 1280x720.
     */
    private static final float WATERMARK_BASE_SCALE = 0.28f;
    private static final float WATERMARK_SCALE_COEFF_LANDSCAPE = 1.0f;
    private static final float WATERMARK_SCALE_COEFF_PORTRAIT = 1.0f;
    /**
     * Extra factor for the watermark and month image when a landscape clip sits in a portrait
     * output; with unified scale 1.0 the watermark becomes 0.28 × 2/3 ≈ 0.187. Round labels do not
     * get it.
     */
    private static final float LANDSCAPE_SEGMENT_IN_PORTRAIT_OVERLAY_SCALE = 2f / 3f;
    /**
     * One Gson instance parses the highlight result JSON for every call, into the CLASSIC or EPIC
     * result classes of SmartHighlightClipData.
     */
    private static final Gson HIGHLIGHT_GSON = new Gson();
    /**
     * 所需空闲空间相对预估成片字节数的倍数。
     */
    private static final float EXPORT_SPACE_HEADROOM_MULTIPLIER = 1.5f;
    /**
     * 导出预检底线（字节）：约 1 GB。
     */
    private static final float EXPORT_MIN_FREE_SPACE_BYTES = 1024f * 1024f * 1024f;
    /**
     * 多回合导出预检上限（字节）：约 4 GB，所需空闲空间不超过此值。
     */
    private static final float EXPORT_MAX_FREE_SPACE_BYTES = 4294967296f;

    /**
     * Used for resources, the content resolver, Transformer and codec factories and
     * MediaMetadataRetriever. Its files directory holds the temporary segment files and is one of
     * the two paths the storage checks measure.
     */
    private final Context context;
    /**
     * Drawable resource decoded anew for every rally that shows a watermark; set once in the
     * constructor.
     */
    private int watermarkResId;
    /**
     * Destination of every final MP4, set to the public DCIM directory by the constructor.
     * exportVideo and exportMultiVideoSegments create it on demand, and the storage checks measure
     * its free space.
     */
    private File outputDir;
    // 右下角logo位置
    private final float LOGO_OVERLAY_X = 0.95f;  // 右侧边缘
    private final float LOGO_OVERLAY_Y = -0.95f; // 底部边缘
    // 左上角标签位置
    private final float LABEL_OVERLAY_X = -0.95f;  // 左上角 x
    private final float LABEL_OVERLAY_Y = 0.95f;   // 左上角 y
    /**
     * Handler on the main looper. Every Transformer is created, started, polled and cancelled
     * through it, and every onProgress call reaches the listener on this thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the progress pollers, the segment loop and the merge loop. Each public export entry
     * resets it to false, so starting a new export on this instance clears an earlier
     * cancellation.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    // 保存当前正在执行的Transformer引用，用于取消时停止执行
    private final AtomicReference<Transformer> currentTransformer = new AtomicReference<>(null);
    /**
     * Shared single worker thread for exportMultiVideoSegments and exportVideo, so their jobs
     * queue and run one after another. Nothing in this class shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Half-open time range [startTime, endTime) paired with a playback speed and read by
     * createSpeedProvider. As built in createSingleRallyComposition, both times are microseconds
     * relative to the clip start.
     */
    public static class SpeedInterval {

        final long startTime;
        final long endTime;
        final float speed;

        public SpeedInterval(long startTime, long endTime, float speed) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.speed = speed;
        }
    }

    // 导出状态回调接口
    public interface ExportProgressListener {
        /**
         * Receives a percentage from 0 to 100, always on the main thread. The full-composition
         * export forwards Transformer progress as it is; the per-rally export maps segments into
         * 0–80 and the merge into 85–100.
         */
        void onProgress(float progress);

        /**
         * Every caller in this class passes the absolute path of the finished MP4 as the second
         * argument. exportHighlight posts this call to the main thread, while
         * exportMultiVideoSegments and mergeAndExportAllSegments call it on the worker thread.
         */
        void onCompleted(BaseResult<Object> result, String videoId);

        /**
         * Per-rally and highlight exports also report cancellation through this as a
         * RuntimeException. The summary export reports nothing once cancelled, because
         * notifyExportError drops errors after the flag is set.
         */
        void onError(Throwable throwable);
    }

    /**
     * 取消当前正在执行的导出任务
     */
    public void cancelExport() {
        Logger.i(TAG, "用户取消导出");
        // The flag is set first so that pollers, the segment loop and the merge loop stop at their
        // next check even when no Transformer is running, e.g. between two segments or during the
        // MediaMuxer merge.
        cancelled.set(true);

        // 停止当前正在执行的Transformer
        // 必须在主线程中执行，因为Transformer方法必须在创建实例的线程中调用
        Transformer transformerToCancel = currentTransformer.getAndSet(null);
        // currentTransformer is cleared by the owning Transformer's own listener or taken here
        // with getAndSet(null). That hands each Transformer to only one cancelExport call; a
        // second call finds null and only sets the flag again.
        if (transformerToCancel != null) {
            Logger.i(TAG, "用户取消 ING");
            // 如果已经在主线程中，直接执行
            if (Looper.myLooper() == progressHandler.getLooper()) {
                try {
                    transformerToCancel.cancel();
                    Logger.i(TAG, "取消导出，执行成功");
                } catch (Exception e) {
                    Logger.e(TAG, "取消导出，执行 failed", e);
                }
            } else {
                // 如果不在主线程，需要切换到主线程
                progressHandler.post(() -> {
                    try {
                        transformerToCancel.cancel();
                        Logger.i(TAG, "取消导出，执行成功");
                    } catch (Exception e) {
                        Logger.e(TAG, "取消导出，执行 failed", e);
                    }
                });
            }
        }
    }

    /**
     * Stops a Transformer that outlived its latch wait; both timeout paths post this to the main
     * looper. compareAndSet clears currentTransformer only if it still points at this instance, so
     * a newer export's Transformer stays registered.
     */
    private void cancelStartedTransformer(Transformer transformer) {
        if (transformer == null) {
            return;
        }
        currentTransformer.compareAndSet(transformer, null);
        try {
            transformer.cancel();
        } catch (Exception e) {
            Logger.e(TAG, "取消导出，执行 failed", e);
        }
    }

    /**
     * outputDir is fixed to the public DCIM directory here; no file or directory is created until
     * an export starts.
     */
    public SegmentedVideoExportHelper(Context context, int watermarkResId) {
        this.context = context;
        this.watermarkResId = watermarkResId;
        this.outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * 按像素率预估 H.264 导出码率：1080p/30fps 约 8Mbps，限制在 2.5Mbps~45Mbps。
     */
    private static long estimateH264ExportBitrateBps(int targetWidth, int targetHeight, int targetFrameRate) {
        final double minBitrateBps = 2.5E6;
        final double maxBitrateBps = 4.5E7;
        final double referencePixelRate = 6.2208E7; // 1920 x 1080 x 30
        long pixelsPerFrame = (long) targetWidth * targetHeight;
        // Linear in pixel rate: 3840x2160 at 30 fps is four times the reference and gives 32 Mbps.
        // At 60 fps that would be 64 Mbps and is capped to 45 Mbps, while 640x360 at 30 fps (about
        // 0.89 Mbps) is raised to 2.5 Mbps.
        double autoBitrateBps = (double) pixelsPerFrame * targetFrameRate / referencePixelRate * 8E6;
        return (long) Math.min(maxBitrateBps, Math.max(minBitrateBps, autoBitrateBps));
    }

    /** 整条时间线合成导出的成片字节数预估。 */
    private static long estimateFullCompositionEncodedOutputBytes(List<SummaryRallyResp> summaryRallies, ExportParam exportParam) {
        long totalSegmentDurationMs = 0L;
        for (SummaryRallyResp rally : summaryRallies) {
            if (rally == null) {
                continue;
            }
            int startMs = rally.getStartMs() != null ? rally.getStartMs() : 0;
            int endMs = rally.getEndMs() != null ? rally.getEndMs() : 0;
            // A missing or inverted range counts as 500 ms. For example, start 3000 with a null
            // end gives max(0, -3000) = 0, which is then raised to 500.
            int segmentDurationMs = Math.max(Math.max(0, endMs - startMs), 500);
            totalSegmentDurationMs += segmentDurationMs;
        }
        // The summed clip time gets 15% on top before sizing. Ten 10 s rallies give 100,000 ms and
        // then 115,000 ms; at 1080p30 (8 Mbps, 1,000,000 B/s) × 115 s × 1.12 the estimate is about
        // 128.8 MB.
        long scheduledTimelineMs = (long) Math.ceil(totalSegmentDurationMs * 1.15d);
        // exportMultiVideoSegments calls this before any output size is chosen, so an unset width
        // or height falls back to 1920x1080 here; fps has already been set by then.
        int targetWidth = exportParam.getWidth() > 0 ? exportParam.getWidth() : 1920;
        int targetHeight = exportParam.getHeight() > 0 ? exportParam.getHeight() : 1080;
        int targetFrameRate = exportParam.getTargetFps() != null && exportParam.getTargetFps() > 0 ? exportParam.getTargetFps() : 30;
        long estimatedBitrateBps = estimateH264ExportBitrateBps(targetWidth, targetHeight, targetFrameRate);
        double transformerInflightFactor = 1.12d;
        double bytes = estimatedBitrateBps / 8d * (scheduledTimelineMs / 1000d) * transformerInflightFactor;
        // The result is never below 1 byte, even for an empty list.
        return Math.max(1L, (long) Math.ceil(bytes));
    }

    /**
     * 所需最小空闲：不少于约 1GB，且不少于预估成片字节数的 1.5 倍。
     */
    private static float computeRequiredMinFreeSpaceBytes(float estimatedEncodedBytes) {
        // For example, a 128.8 MB estimate gives 193.2 MB by headroom, so the 1 GB floor wins; a 2
        // GB estimate needs 3 GB.
        float byHeadroom = estimatedEncodedBytes * EXPORT_SPACE_HEADROOM_MULTIPLIER;
        return Math.max(EXPORT_MIN_FREE_SPACE_BYTES, byHeadroom);
    }

    /**
     * Renders bytes as GB text for logs and messages. Below 10 GB it shows one decimal with a 0.1
     * floor (0.03 GB → "0.1"); from 10 GB up it rounds up to a whole number (12.2 GB → "13").
     */
    private static String formatGbHint(float bytes) {
        double gb = bytes / (1024d * 1024d * 1024d);
        if (gb < 10d) {
            return String.format(Locale.CHINA, "%.1f", Math.max(0.1d, gb));
        }
        return String.format(Locale.CHINA, "%.0f", Math.ceil(gb));
    }

    /**
     * 预估多回合分段导出的成片字节数。
     */
    private float estimateMultiRallyEncodedOutputBytes(ExportParam exportParam) {
        // Same model as estimateFullCompositionEncodedOutputBytes, but it sums the raw rally
        // ranges without the 15% timeline extra and uses 1.15 as the factor. Twenty 6 s rallies at
        // 1080p30 give 120 s × 1,000,000 B/s × 1.15 = 138 MB.
        long totalRawSegmentDurationMs = 0L;
        for (GameRallyResp rally : exportParam.getRallies()) {
            if (rally == null) {
                continue;
            }
            int startMs = rally.getStartMs() != null ? rally.getStartMs() : 0;
            int endMs = rally.getEndMs() != null ? rally.getEndMs() : 0;
            int segmentDurationMs = Math.max(Math.max(0, endMs - startMs), 500);
            totalRawSegmentDurationMs += segmentDurationMs;
        }
        int targetWidth = exportParam.getWidth() > 0 ? exportParam.getWidth() : 1920;
        int targetHeight = exportParam.getHeight() > 0 ? exportParam.getHeight() : 1080;
        int targetFrameRate = exportParam.getTargetFps() != null && exportParam.getTargetFps() > 0 ? exportParam.getTargetFps() : 30;
        long estimatedBitrateBps = estimateH264ExportBitrateBps(targetWidth, targetHeight, targetFrameRate);
        double transformerInflightFactor = 1.15d;
        double bytes = estimatedBitrateBps / 8d * (totalRawSegmentDurationMs / 1000d) * transformerInflightFactor;
        return Math.max(1f, (float) Math.ceil(bytes));
    }

    /** 导出前检查本地源视频是否可读，HTTP(S) 地址跳过。 */
    private void assertSourceVideosReadable(List<SummaryRallyResp> summaryRallies) throws IOException {
        // seen makes each distinct path checked once, which matters when many rallies are cut from
        // the same file.
        Set<String> seen = new HashSet<>();
        for (SummaryRallyResp rally : summaryRallies) {
            if (rally == null) {
                continue;
            }
            String path = rally.getVideoPath();
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            if (!seen.add(path)) {
                continue;
            }
            // Remote sources are not probed here. Their failures come later from the Transformer
            // and are mapped by toReadableExportError.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                continue;
            }
            if (!canReadLocalVideo(path)) {
                String name = rally.getFileName();
                String label = (name == null || name.trim().isEmpty()) ? "源视频" : name;
                // The message contains 无法读取, so toReadableExportError passes it through unchanged
                // instead of replacing it.
                throw new IOException("无法读取「" + label + "」。本地视频可能已删除或授权已过期，请先重新关联后再保存。");
            }
        }
    }

    private boolean canReadLocalVideo(String path) {
        try {
            if (path.startsWith("content://")) {
                InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(path));
                boolean ok = inputStream != null;
                if (inputStream != null) {
                    inputStream.close();
                }
                return ok;
            }
            // Any other string is treated as a file path; an existing but empty file also counts
            // as unreadable.
            File file = new File(path);
            return file.exists() && file.length() > 0;
        } catch (Exception e) {
            Logger.w(TAG, "源视频不可读: " + path, e);
            return false;
        }
    }

    /**
     * 根据片段方向决定输出尺寸：存在竖屏片段时使用 1080x1920，否则使用 1920x1080，并限制在 4K 内。
     */
    public int[] computeOutputSizeForSummary(List<SummaryRallyResp> summaryRallies) {
        int width;
        int height;
        boolean hasPortrait = false;
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            return new int[]{1920, 1080};
        }
        // Stops at the first portrait source. getVideoSizeFromUri already swaps sides for 90/270
        // rotation, so a 1920x1080 stream tagged with rotation 90 counts as portrait. A failed
        // probe reports the 1920x1080 default and counts as landscape.
        for (SummaryRallyResp rally : summaryRallies) {
            Uri uri = null;
            if (rally.getVideoPath() != null && !rally.getVideoPath().isEmpty()) {
                String path = rally.getVideoPath();
                if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("content://")) {
                    uri = Uri.parse(path);
                } else {
                    uri = Uri.fromFile(new File(path));
                }
            }
            if (uri == null) {
                continue;
            }
            int[] size = getVideoSizeFromUri(context, uri);
            if (size[1] > size[0]) {
                hasPortrait = true;
                break;
            }
        }
        if (hasPortrait) {
            Logger.i(TAG, "存在竖屏片段，输出尺寸使用竖屏 1080x1920");
            width = 1080;
            height = 1920;
        } else {
            Logger.i(TAG, "全部为横屏/正方形，输出尺寸使用 1920x1080");
            width = 1920;
            height = 1080;
        }
        // Both preset sizes already fit inside 3840x2160, so this cap leaves them unchanged; the
        // check only logs.
        int[] capped = capOutputDimensionsTo4K(width, height);
        if (capped[0] != width || capped[1] != height) {
            Logger.i(TAG, String.format("输出尺寸限制在 4K 内: %dx%d -> %dx%d",
                    width, height, capped[0], capped[1]));
        }
        return capped;
    }

    /**
     * Scales both sides by one factor so the result fits 3840x2160 and keeps the aspect ratio. For
     * example, 4096x2160 gives factor 0.9375 and 3840x2025. Non-positive sizes come back as given
     * so callers' own defaults still apply.
     */
    private static int[] capOutputDimensionsTo4K(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new int[]{width, height};
        }
        if (width <= MAX_EXPORT_WIDTH_4K && height <= MAX_EXPORT_HEIGHT_4K) {
            return new int[]{width, height};
        }
        float widthScale = MAX_EXPORT_WIDTH_4K / (float) width;
        float heightScale = MAX_EXPORT_HEIGHT_4K / (float) height;
        float scale = Math.min(widthScale, heightScale);
        int cappedWidth = Math.round(width * scale);
        int cappedHeight = Math.round(height * scale);
        return new int[]{Math.max(cappedWidth, 1), Math.max(cappedHeight, 1)};
    }

    /**
     * Ratio of the output's short side to 1080, capped at 1. 1920x1080 and 3840x2160 give 1.0, and
     * 1280x720 gives 0.667, so overlays shrink on small outputs but never grow past their 1080p
     * size.
     */
    private float getUnifiedOverlayScale(int outputWidth, int outputHeight) {
        int shortSide = Math.min(outputWidth, outputHeight);
        float ratio = shortSide / REFERENCE_SHORT_SIDE;
        if (ratio > 1f) {
            ratio = 1f;
        }
        Logger.i(TAG, String.format("Unified overlay scale - Output: %dx%d, shortSide=%d, scale=%.3f",
                outputWidth, outputHeight, shortSide, ratio));
        return ratio;
    }

    /**
     * 构建总结视频的 Composition：按拍摄时间排序拼接各片段；第三个参数为 true 时在开头加入片头及片头 BGM。
     */
    public Composition buildPreviewComposition(List<SummaryRallyResp> summaryRallies, ExportParam exportParam,
                                               boolean isLandscape) {
        // Empty input gives null, which exportFullCompositionOnce turns into an IOException.
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            Logger.e(TAG, "summaryRallies is null or empty");
            return null;
        }

        int width = exportParam.getWidth() > 0 ? exportParam.getWidth() : 1920;
        int height = exportParam.getHeight() > 0 ? exportParam.getHeight() : 1080;
        // A size is derived from clip orientation only when the param lacks one. The capped size
        // and the target fps are then written back into exportParam, so later steps and repeated
        // calls with the same param reuse them.
        if (exportParam.getWidth() <= 0 || exportParam.getHeight() <= 0) {
            int[] computed = computeOutputSizeForSummary(summaryRallies);
            width = computed[0];
            height = computed[1];
            exportParam.setWidth(width);
            exportParam.setHeight(height);
        }
        int[] videoOutputSize = capOutputDimensionsTo4K(width, height);
        exportParam.setWidth(videoOutputSize[0]);
        exportParam.setHeight(videoOutputSize[1]);
        // The target fps is the lowest positive source fps among the rallies (see
        // resolveTargetFps).
        int targetFps = resolveTargetFps(summaryRallies);
        Logger.i(TAG, "Target FPS for merge: " + targetFps);
        exportParam.setTargetFps(targetFps);

        // Sorting a copy leaves the caller's list untouched. Rallies without a capture time go
        // last, and equal times keep their input order because List.sort is stable.
        List<SummaryRallyResp> sortedRallies = new ArrayList<>(summaryRallies);
        sortedRallies.sort(Comparator.comparing(
                SummaryRallyResp::getCaptureTime,
                Comparator.nullsLast(Comparator.naturalOrder())));

        // Forcing an audio track makes the sequence produce audio even for items that carry none,
        // such as the intro clips whose audio is removed.
        EditedMediaItemSequence.Builder mainSequenceBuilder =
                new EditedMediaItemSequence.Builder().experimentalSetForceAudioTrack(true);

        long totalIntroDurationUs = 0L;
        // The intro and its BGM are built only when the third argument is true;
        // exportFullCompositionOnce always passes true.
        if (isLandscape) {
            IntroResult introResult = buildAndExportIntro(sortedRallies, videoOutputSize[0], videoOutputSize[1]);
            if (introResult != null && !introResult.introItems.isEmpty()) {
                totalIntroDurationUs = introResult.totalIntroDurationUs;
                for (EditedMediaItem introItem : introResult.introItems) {
                    mainSequenceBuilder.addItem(introItem);
                }
            }
        }

        // Each rally is built as its own one-item Composition, and only that item is moved into
        // the shared sequence. monthNum is the 1-based capture month and falls back to 1 when the
        // capture time is missing.
        int totalRallies = sortedRallies.size();
        for (int i = 0; i < totalRallies; i++) {
            SummaryRallyResp summaryRally = sortedRallies.get(i);
            ExportParam merged = createSingleSummarySegmentParam(
                    exportParam, summaryRally, i, totalRallies);
            int monthNum = 1;
            if (summaryRally.getCaptureTime() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(summaryRally.getCaptureTime());
                monthNum = cal.get(Calendar.MONTH) + 1;
            }
            // createSingleRallyComposition caps videoOutputSize in place. The array is already
            // capped here, so its values stay the same across iterations.
            Composition rallyComp = createSingleRallyComposition(merged, videoOutputSize, i, monthNum);
            mainSequenceBuilder.addItem(rallyComp.sequences.get(0).editedMediaItems.get(0));
            // A transition clip goes between rallies, never after the last one, and only for
            // TransitionType.MONTH. Its raw resource is chosen by output orientation.
            boolean shouldAddTransition = (i < totalRallies - 1) && (exportParam.getTransition() == TransitionType.MONTH);
            if (shouldAddTransition) {
                Uri transitionUri = getTransitionVideoUri(videoOutputSize[0] > videoOutputSize[1]);
                if (transitionUri != null) {
                    Composition transitionComp = createTransitionComposition(transitionUri, videoOutputSize);
                    mainSequenceBuilder.addItem(transitionComp.sequences.get(0).editedMediaItems.get(0));
                }
            }
        }

        // The BGM sequence plays in parallel with the main sequence from time zero. Because its
        // length equals the intro duration, it sounds only under the intro clips.
        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        sequences.add(mainSequenceBuilder.build());
        if (totalIntroDurationUs > 0L) {
            List<EditedMediaItem> bgmItems = buildIntroBgmItems(totalIntroDurationUs);
            if (bgmItems != null && !bgmItems.isEmpty()) {
                EditedMediaItemSequence.Builder bgmSequenceBuilder = new EditedMediaItemSequence.Builder();
                for (EditedMediaItem bgmItem : bgmItems) {
                    bgmSequenceBuilder.addItem(bgmItem);
                }
                sequences.add(bgmSequenceBuilder.build());
            }
        }
        List<Effect> exportOnlyAudioEffect = new ArrayList<>();
        // This composition-level Presentation scales every frame to fit the output size. Clips
        // with another aspect ratio are therefore fitted inside it with empty bars instead of
        // being stretched.
        exportOnlyAudioEffect.add(Presentation.createForWidthAndHeight(videoOutputSize[0], videoOutputSize[1], Presentation.LAYOUT_SCALE_TO_FIT));
        return new Composition.Builder(sequences)
                .setHdrMode(2) // 启用色调映射
                .setEffects(new Effects(new ArrayList<>(), exportOnlyAudioEffect))
                .build();
    }

    /**
     * Picks the lowest positive fps among the rallies, or 30 when none has one. [60, 30, null]
     * gives 30, while [120] alone gives 120, because the initial 60 is replaced by the first valid
     * value rather than compared with it.
     */
    private static int resolveTargetFps(List<SummaryRallyResp> summaryRallies) {
        int fallbackFps = 30;
        boolean hasValidFps = false;
        int minFps = 60;
        if (summaryRallies != null) {
            for (SummaryRallyResp rally : summaryRallies) {
                if (rally == null || rally.getVideoFps() == null || rally.getVideoFps().intValue() <= 0) {
                    continue;
                }
                int fps = rally.getVideoFps().intValue();
                minFps = hasValidFps ? Math.min(minFps, fps) : fps;
                hasValidFps = true;
            }
        }
        return hasValidFps ? minFps : fallbackFps;
    }

    /**
     * 多视频片段导出：整条时间线用一次 Transformer 直接编码到最终输出。
     */
    public Runnable exportMultiVideoSegments(List<SummaryRallyResp> summaryRallies, ExportParam exportParam,
                                             ExportProgressListener listener) {
        Logger.i(TAG, "准备导出多视频片段, 片段数:" + (summaryRallies != null ? summaryRallies.size() : 0));
        // The flag is cleared before any validation, so a cancel left over from a previous export
        // cannot abort this one.
        cancelled.set(false);

        // Early failures call onError synchronously on the caller's thread and return a no-op
        // Runnable, so the caller can still run the result.
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            Logger.w(TAG, "Empty or null summary rallies list, returning early");
            listener.onError(new IllegalArgumentException("No summary rallies provided"));
            return () -> {
            };
        }

        // The target fps is set on the caller's thread before the storage estimate reads it.
        int targetFps = resolveTargetFps(summaryRallies);
        Logger.i(TAG, "Target FPS for merge: " + targetFps);
        exportParam.setTargetFps(targetFps);

        // 按时间排序
        List<SummaryRallyResp> sortedRallies = new ArrayList<>(summaryRallies);
        sortedRallies.sort(Comparator.comparing(
                SummaryRallyResp::getCaptureTime,
                Comparator.nullsLast(Comparator.naturalOrder())
        ));

        if (!outputDir.exists()) {
            boolean created = outputDir.mkdirs();
            if (!created) {
                Logger.e(TAG, "Failed to create output directory: " + outputDir.getAbsolutePath());
                listener.onError(new IOException("Failed to create output directory"));
                return () -> {
                };
            }
        }
        // The storage check runs before the job is queued, so a shortage is reported at once
        // without touching the executor. It is skipped when neither directory reports usable
        // space.
        try {
            assertSufficientStorageForFullCompositionExport(sortedRallies, exportParam);
        } catch (IOException insufficientStorage) {
            listener.onError(insufficientStorage);
            return () -> {
            };
        }

        // Runs on the shared single-thread executor. exportFullCompositionOnce blocks this thread
        // until the Transformer on the main looper finishes, times out or is cancelled.
        executor.execute(() -> {
            try {
                // Readability is checked on the worker thread. Its IOException message passes
                // through toReadableExportError unchanged, so the file name reaches the listener.
                assertSourceVideosReadable(sortedRallies);
                Logger.i(TAG, "开始导出多视频片段（单次 Transformer 导出整条时间线，避免合并花屏/掉帧）");
                File finalOutput = exportFullCompositionOnce(sortedRallies, exportParam, listener);
                if (finalOutput == null) {
                    Logger.e(TAG, "多视频片段导出失败");
                    notifyExportError(listener, new IOException("导出失败，请确认源视频仍可访问后重试"));
                    return;
                }
                // If a cancel arrived after the file was written, the finished file is deleted
                // instead of reported. onCompleted is called directly on the executor thread here,
                // not posted to the main thread.
                if (!cancelled.get()) {
                    Logger.i(TAG, "Final multi-video export completed: " + finalOutput.getAbsolutePath());
                    listener.onCompleted(BaseResult.success(null), finalOutput.getAbsolutePath());
                } else if (finalOutput.exists()) {
                    finalOutput.delete();
                }
            } catch (ExportCancelledException ignored) {
                Logger.i(TAG, "多视频导出已取消");
            } catch (Exception exception) {
                Logger.e(TAG, "Multi-video export failed", exception);
                notifyExportError(listener, toReadableExportError(exception));
            }
        });

        // The returned Runnable just calls cancelExport, which cancels whatever Transformer this
        // instance currently holds.
        return this::cancelExport;
    }

    /**
     * 按回合构建导出预览 Composition（不含片头与转场）。
     */
    public Composition buildExportPreviewComposition(ExportParam exportParam, boolean isLandscape) {
        // Unlike the summary builder, this throws on empty input. It also records totalRallies and
        // the capped size back into exportParam.
        if (exportParam.getRallies() == null || exportParam.getRallies().isEmpty()) {
            throw new IllegalArgumentException("param.rallies is null or empty");
        }
        exportParam.setTotalRallies(exportParam.getRallies().size());
        int width = exportParam.getWidth() > 0 ? exportParam.getWidth() : 1920;
        int height = exportParam.getHeight() > 0 ? exportParam.getHeight() : 1080;
        int[] videoOutputSize = capOutputDimensionsTo4K(width, height);
        exportParam.setWidth(videoOutputSize[0]);
        exportParam.setHeight(videoOutputSize[1]);
        EditedMediaItemSequence.Builder mainSequenceBuilder =
                new EditedMediaItemSequence.Builder();
        // Each rally becomes one clipped item of the same source URI. monthNumber -1 keeps the
        // month image off, so the round label can show when it is enabled.
        for (int rallyIndex = 0; rallyIndex < exportParam.getRallies().size(); rallyIndex++) {
            GameRallyResp rally = exportParam.getRallies().get(rallyIndex);
            ExportParam singleExportParam = createSingleRallyParam(exportParam, rally, rallyIndex);

            Composition singleComposition = createSingleRallyComposition(
                    singleExportParam, videoOutputSize, rallyIndex, -1);
            if (singleComposition.sequences != null && !singleComposition.sequences.isEmpty()) {
                EditedMediaItemSequence seq = singleComposition.sequences.get(0);
                if (seq.editedMediaItems != null && !seq.editedMediaItems.isEmpty()) {
                    mainSequenceBuilder.addItem(seq.editedMediaItems.get(0));
                }
            }
        }
        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        sequences.add(mainSequenceBuilder.build());
        // No BGM sequence and no composition-level Presentation are added on this path.
        return new Composition.Builder(sequences)
                .setHdrMode(2) // 启用色调映射
                .build();
    }

    /**
     * @param style       EPIC or CLASSIC
     * @param resultJson  AI 返回的 json
     * @param sourceUri   原始视频 uri
     * @return 在最后追加片尾的集锦 Composition；解析失败或片段为空时返回 null
     */
    public Composition buildHighlightPreviewComposition(Bitmap selfie, String style, String resultJson, Uri sourceUri,
                                                        String videoId,
                                                        int videoWidth, int videoHeight, boolean needReverseSpeed) {
        // Missing JSON or source gives null before any parsing. Any exception thrown while parsing
        // or building is caught at the end of the method and also gives null.
        if (resultJson == null || resultJson.isEmpty() || sourceUri == null) {
            return null;
        }
        // Output size is the given video size capped to the 4K box, with 1920x1080 when either
        // side is unset.
        int width = videoWidth > 0 ? videoWidth : 1920;
        int height = videoHeight > 0 ? videoHeight : 1080;
        int[] videoOutputSize = capOutputDimensionsTo4K(width, height);
        try {
            if ("CLASSIC".equalsIgnoreCase(style)) {
                // CLASSIC JSON holds rallies and openingSegments as int arrays read as [start,
                // end]. Null entries and arrays shorter than two values are skipped.
                SmartHighlightClipData.ClassicRallyResult classicRallyResult = HIGHLIGHT_GSON.fromJson(resultJson, SmartHighlightClipData.ClassicRallyResult.class);
                if (classicRallyResult == null || classicRallyResult.rallies == null || classicRallyResult.rallies.isEmpty()) {
                    return null;
                }
                List<GameRallyResp> rallies = new ArrayList<>();
                for (int[] rally : classicRallyResult.rallies) {
                    if (rally == null || rally.length < 2) {
                        continue;
                    }
                    GameRallyResp gameRally = new GameRallyResp(rally[0], rally[1]);
                    gameRally.setVideoId(videoId);
                    rallies.add(gameRally);
                }
                if (rallies.isEmpty()) {
                    return null;
                }

                // The source is probed only to derive introScale; a failed probe counts as
                // 1920x1080.
                int[] overlaySourceSize = getVideoSizeFromUri(context, sourceUri);
                if (overlaySourceSize[0] <= 0 || overlaySourceSize[1] <= 0) {
                    overlaySourceSize[0] = 1920;
                    overlaySourceSize[1] = 1080;
                }

                // Forcing an audio track lets the silent opening slices sit in the same sequence
                // as rally clips and the ending, which keep their sound.
                EditedMediaItemSequence.Builder classicSequenceBuilder = new EditedMediaItemSequence.Builder()
                        .experimentalSetForceAudioTrack(true);

                // This is -1 for HTTP(S) sources, which turns off clamping in clampClipEndMs and
                // makes sourceDurationUs fall back to the slice end.
                int videoDurationMs = localVideoDurationMs(sourceUri);
                long introDurationUs = 0;
                if (classicRallyResult.openingSegments != null && !classicRallyResult.openingSegments.isEmpty()) {
                    // One avatar overlay is built once and shared by every opening slice.
                    // createCenterAvatarOverlay recycles the selfie bitmap passed in, so it is not
                    // used again after this.
                    TextureOverlay avatarOverlay =
                            selfie != null && !selfie.isRecycled()
                                    ? createCenterAvatarOverlay(selfie, videoOutputSize[0], videoOutputSize[1])
                                    : null;
                    // Width-based scale: a 3840-wide source into a 1920-wide output gives 0.5,
                    // while a 1920 source into a 1920 output adds no scale effect.
                    float introScale =
                            videoOutputSize[0] / (float) overlaySourceSize[0];
                    if (introScale <= 0f || Float.isNaN(introScale) || Float.isInfinite(introScale)) {
                        introScale = 1f;
                    }
                    for (int[] seg : classicRallyResult.openingSegments) {
                        if (seg == null || seg.length < 2) {
                            continue;
                        }
                        // Each slice is made at least 1 ms long and clamped to the video. [5000,
                        // 4000] becomes 5000–5001, and a slice starting past the end of a
                        // known-length video is skipped.
                        int sliceStart = Math.max(0, seg[0]);
                        int sliceEnd = Math.max(sliceStart + 1, seg[1]);
                        sliceEnd = clampClipEndMs(sliceStart, sliceEnd, videoDurationMs);
                        if (sliceEnd < 0) {
                            Logger.w(TAG, "片头片段超出视频时长，跳过");
                            continue;
                        }
                        // introDurationUs sums the real slice lengths and later decides how much
                        // BGM is laid under the start.
                        introDurationUs += (sliceEnd - sliceStart) * 1000L;
                        MediaItem.Builder sliceBuilder = new MediaItem.Builder()
                                .setUri(sourceUri)
                                .setClippingConfiguration(
                                        new MediaItem.ClippingConfiguration.Builder()
                                                .setStartPositionMs(sliceStart)
                                                .setEndPositionMs(sliceEnd)
                                                .build()
                                );
                        List<Effect> introClipEx = new ArrayList<>();
                        if (introScale != 1f) {
                            introClipEx.add(new ScaleAndRotateTransformation.Builder()
                                    .setScale(introScale, introScale)
                                    .build());
                        }
                        if (avatarOverlay != null) {
                            introClipEx.add(new OverlayEffect(Collections.singletonList(avatarOverlay)));
                        }
                        // Opening slices are silent; the BGM sequence supplies their sound. The
                        // item duration is the source length, never less than the slice end.
                        EditedMediaItem.Builder introItemBuilder =
                                new EditedMediaItem.Builder(sliceBuilder.build())
                                        .setRemoveAudio(true)
                                        .setDurationUs(sourceDurationUs(sliceEnd, videoDurationMs));
                        if (!introClipEx.isEmpty()) {
                            introItemBuilder.setEffects(new Effects(new ArrayList<>(), introClipEx));
                        }
                        classicSequenceBuilder.addItem(introItemBuilder.build());
                    }
                }

                // replayParam turns off the watermark, labels, month image, slow-motion events and
                // transitions, so each rally becomes a plain clipped copy at 1x speed.
                ExportParam replayParam = new ExportParam();
                replayParam.setVideoId(videoId);
                replayParam.setVideoUri(sourceUri);
                replayParam.setRallies(rallies);
                replayParam.setWidth(videoOutputSize[0]);
                replayParam.setHeight(videoOutputSize[1]);
                replayParam.setTransition(TransitionType.NONE);
                replayParam.setShowRoundLabel(false);
                replayParam.setShowWatermark(false);
                replayParam.setShowMonthLabel(false);
                replayParam.setGameEvents(new ArrayList<>());
                replayParam.setSpeed(1.0f);
                replayParam.setTargetFps(30);
                replayParam.setTotalRallies(rallies.size());

                // A transition clip is inserted after every rally except the last, without any
                // TransitionType check here. A missing resource or an unknown clip duration just
                // skips it.
                for (int r = 0; r < rallies.size(); r++) {
                    Composition rallyComposition = createSingleRallyComposition(
                            createSingleRallyParam(replayParam, rallies.get(r), r),
                            videoOutputSize,
                            r,
                            -1);
                    if (rallyComposition.sequences != null && !rallyComposition.sequences.isEmpty()
                            && (rallyComposition.sequences.get(0)).editedMediaItems != null
                            && !(rallyComposition.sequences.get(0)).editedMediaItems.isEmpty()) {
                        classicSequenceBuilder.addItem((rallyComposition.sequences.get(0)).editedMediaItems.get(0));
                    }
                    if (r < rallies.size() - 1) {
                        Uri transitionVideoUri = getTransitionVideoUri(videoOutputSize[0] > videoOutputSize[1]);
                        if (transitionVideoUri != null) {
                            Composition transitionComposition = createTransitionComposition(transitionVideoUri, videoOutputSize);
                            if (transitionComposition != null && transitionComposition.sequences != null
                                    && !transitionComposition.sequences.isEmpty()
                                    && transitionComposition.sequences.get(0).editedMediaItems != null
                                    && !transitionComposition.sequences.get(0).editedMediaItems.isEmpty()) {
                                classicSequenceBuilder.addItem(
                                        transitionComposition.sequences.get(0).editedMediaItems.get(0));
                            }
                        }
                    }
                }

                // The ending clip is chosen by output orientation and left out when its duration
                // cannot be read. needReverseSpeed only strips its audio.
                Uri highlightEndingUri = getHighlightEndingVideoUri(videoOutputSize[0] > videoOutputSize[1]);
                if (highlightEndingUri != null) {
                    long endingDurationUs = getVideoDurationUsFromUri(context, highlightEndingUri);
                    if (endingDurationUs > 0) {
                        MediaItem endingItem = new MediaItem.Builder()
                                .setUri(highlightEndingUri)
                                .build();
                        EditedMediaItem.Builder endingItemBuilder =
                                new EditedMediaItem.Builder(endingItem)
                                        .setDurationUs(endingDurationUs);
                        if (needReverseSpeed) {
                            endingItemBuilder.setRemoveAudio(true);
                        }
                        classicSequenceBuilder.addItem(endingItemBuilder.build());
                    } else {
                        Logger.w(TAG, "片尾视频时长无效，跳过片尾");
                    }
                }

                List<EditedMediaItemSequence> classicSequences = new ArrayList<>();
                classicSequences.add(classicSequenceBuilder.build());
                // BGM covers only the opening slices. With no openingSegments introDurationUs is
                // 0, buildIntroBgmItems returns null, and no second sequence is added.
                List<EditedMediaItem> classicBgmItems = buildIntroBgmItems(introDurationUs);
                if (classicBgmItems != null && !classicBgmItems.isEmpty()) {
                    EditedMediaItemSequence.Builder bgmSequenceBuilder = new EditedMediaItemSequence.Builder();
                    for (EditedMediaItem bgmItem : classicBgmItems) {
                        bgmSequenceBuilder.addItem(bgmItem);
                    }
                    classicSequences.add(bgmSequenceBuilder.build());
                }
                return new Composition.Builder(classicSequences)
                        .setHdrMode(2) // 启用色调映射
                        .build();
            }
            // Any style other than CLASSIC or EPIC, compared case-insensitively, gives null.
            if (!"EPIC".equalsIgnoreCase(style)) {
                return null;
            }
            SmartHighlightClipData.EpicMontageResult montageResult =
                    HIGHLIGHT_GSON.fromJson(resultJson, SmartHighlightClipData.EpicMontageResult.class);
            if (montageResult == null || montageResult.segments == null || montageResult.segments.isEmpty()) {
                return null;
            }
            int[] overlaySourceSize = getVideoSizeFromUri(context, sourceUri);
            if (overlaySourceSize[0] <= 0 || overlaySourceSize[1] <= 0) {
                overlaySourceSize[0] = 1920;
                overlaySourceSize[1] = 1080;
            }
            TextureOverlay epicOverlay =
                    selfie != null && !selfie.isRecycled()
                            ? createCenterAvatarOverlay(selfie, videoOutputSize[0], videoOutputSize[1])
                            : null;
            // EPIC segments go into one sequence without a forced audio track, and each keeps its
            // own audio.
            EditedMediaItemSequence.Builder epicBuilder = new EditedMediaItemSequence.Builder();
            int videoDurationMs = localVideoDurationMs(sourceUri);
            int epicTotalCount = 0;
            long epicCumulativeUs = 0;
            // 头像叠加只作用于前 2 秒内开始的片段
            long epicOverlayWindowUs = 2000000L;
            // epicCumulativeUs tracks output time. A 1000 ms segment at speed 0.5 lasts 2,000,000
            // µs, so the next segment starts at 2 s and gets no avatar. The check uses a segment's
            // start time, so one starting at 1.9 s keeps the avatar for its whole length.
            for (SmartHighlightClipData.EpicMontageSegment segment : montageResult.segments) {
                int sliceStart = Math.max(0, segment.startMs);
                int sliceEnd = clampClipEndMs(sliceStart, Math.max(sliceStart + 1, segment.endMs), videoDurationMs);
                if (sliceEnd < 0) {
                    Logger.w(TAG, "混剪片段超出视频时长，跳过");
                    continue;
                }
                long segSourceUs = (sliceEnd - sliceStart) * 1000L;
                // Output length is source length divided by speed, e.g. 3000 ms at speed 2.0 lasts
                // 1.5 s in the output.
                long segWallUs = (long) ((double) segSourceUs / segment.speed);
                MediaItem.Builder sourceBuilder = new MediaItem.Builder()
                        .setUri(sourceUri)
                        .setClippingConfiguration(
                                new MediaItem.ClippingConfiguration.Builder()
                                        .setStartPositionMs(sliceStart)
                                        .setEndPositionMs(sliceEnd)
                                        .build()
                        );
                EditedMediaItem.Builder segmentEditedBuilder =
                        new EditedMediaItem.Builder(sourceBuilder.build())
                                .setRemoveAudio(false)
                                .setDurationUs(sourceDurationUs(sliceEnd, videoDurationMs));
                // A constant SpeedProvider is attached only for speeds other than 1.0; at 1.0 the
                // item plays at normal rate.
                if (segment.speed != 1.0) {
                    segmentEditedBuilder.setSpeed(
                            createFixedSpeedProvider(segment.speed, segSourceUs));
                }
                if (epicOverlay != null && epicCumulativeUs < epicOverlayWindowUs) {
                    segmentEditedBuilder.setEffects(new Effects(
                            new ArrayList<>(),
                            Collections.singletonList(new OverlayEffect(Collections.singletonList(epicOverlay)))
                    ));
                }
                epicBuilder.addItem(segmentEditedBuilder.build());
                epicTotalCount++;
                epicCumulativeUs += segWallUs;
            }
            Uri highlightEndingUri = getHighlightEndingVideoUri(videoOutputSize[0] > videoOutputSize[1]);
            if (highlightEndingUri != null) {
                long endingDurationUs = getVideoDurationUsFromUri(context, highlightEndingUri);
                if (endingDurationUs > 0) {
                    MediaItem endingMediaItem = new MediaItem.Builder()
                            .setUri(highlightEndingUri)
                            .build();
                    EditedMediaItem.Builder endingEditedItemBuilder =
                            new EditedMediaItem.Builder(endingMediaItem)
                                    .setDurationUs(endingDurationUs);
                    if (needReverseSpeed) {
                        endingEditedItemBuilder.setRemoveAudio(true);
                    }
                    epicBuilder.addItem(endingEditedItemBuilder.build());
                } else {
                    Logger.w(TAG, "片尾视频时长无效，跳过片尾");
                }
            }
            // This check runs after the ending has been added, so a result whose every segment
            // fell outside the video still returns null rather than an ending-only video.
            if (epicTotalCount == 0) {
                Logger.w(TAG, "混剪片段都超出视频时长");
                return null;
            }
            List<EditedMediaItemSequence> epicSequences = new ArrayList<>();
            epicSequences.add(epicBuilder.build());
            // EPIC BGM always covers a fixed 2 s, the same window used for the avatar overlay.
            List<EditedMediaItem> epicBgmItems = buildIntroBgmItems(2000000L);
            if (epicBgmItems != null && !epicBgmItems.isEmpty()) {
                EditedMediaItemSequence.Builder bgmSequenceBuilder = new EditedMediaItemSequence.Builder();
                for (EditedMediaItem bgmItem : epicBgmItems) {
                    bgmSequenceBuilder.addItem(bgmItem);
                }
                epicSequences.add(bgmSequenceBuilder.build());
            }
            return new Composition.Builder(epicSequences)
                    .setHdrMode(2) // 启用色调映射
                    .build();
        } catch (Exception e) {
            Logger.e(TAG, "buildHighlightPreviewComposition failed", e);
            return null;
        }
    }

    /**
     * 在后台构建集锦 Composition 并经 {@link #exportByComposition} 写入 {@link #outputDir}，
     * 完成回调为成品文件的绝对路径。
     */
    public Runnable exportHighlight(
            String style,
            String resultJson,
            Uri sourceUri,
            String videoId,
            int videoWidth,
            int videoHeight,
            int targetFps,
            ExportProgressListener listener) {
        // Resets the shared flag. This path uses its own single-thread executor, shut down right
        // after the job is queued, so that thread ends once the job returns.
        cancelled.set(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The overlay image comes from ImageCompositionHelper, built from a drawable
                // chosen by style and the cached user's id, head image and nickname; the numeric
                // arguments are passed as given.
                Bitmap imageBitmap = "CLASSIC".equalsIgnoreCase(style)
                        ? ImageCompositionHelper.composeImageWithAvatarAndNickname(
                        context,
                        UserCache.getCachedUser().getUserId(),
                        R.drawable.highlight_rally,
                        UserCache.getCachedUser().getHeadImg(),
                        60,
                        513,
                        441,
                        UserCache.getCachedUser().getNickname(),
                        36)
                        : ImageCompositionHelper.composeImageWithAvatarAndNickname(
                        context,
                        UserCache.getCachedUser().getUserId(),
                        R.drawable.highlight_epic,
                        UserCache.getCachedUser().getHeadImg(),
                        60,
                        684,
                        348,
                        UserCache.getCachedUser().getNickname(),
                        36);
                // needReverseSpeed is false here, so the ending clip keeps its audio.
                Composition composition = buildHighlightPreviewComposition(
                        imageBitmap, style, resultJson, sourceUri, videoId,
                        videoWidth, videoHeight, false);
                if (composition == null) {
                    progressHandler.post(
                            () -> listener.onError(
                                    new IllegalArgumentException("\u65e0\u6cd5\u6784\u5efa\u96c6\u9526 Composition")));
                    return;
                }
                // exportByComposition reads only the video id, for the file name, and the target
                // fps, for the encoder settings, from this param.
                ExportParam exportParam = new ExportParam();
                exportParam.setVideoId(videoId);
                exportParam.setTargetFps(targetFps > 0 ? targetFps : 30);
                exportParam.setWidth(videoWidth > 0 ? videoWidth : 1920);
                exportParam.setHeight(videoHeight > 0 ? videoHeight : 1080);
                File output = exportByComposition(composition, exportParam, listener);
                // exportByComposition throws on every failure and returns only a file it has found
                // to exist, so the path reported here is always set.
                progressHandler.post(() -> listener.onCompleted(BaseResult.success(null), output.getAbsolutePath()));
            } catch (ExportCancelledException ignored) {
                // Cancellation is reported as an error on this path, unlike the summary export.
                progressHandler.post(
                        () -> listener.onError(new RuntimeException("\u5bfc\u51fa\u5df2\u53d6\u6d88")));
            } catch (Exception e) {
                Logger.e(TAG, "exportHighlight failed", e);
                progressHandler.post(() -> listener.onError(e));
            }
        });
        executor.shutdown();
        return this::cancelExport;
    }

    /**
     * 用 Transformer 将 Composition 导出到 {@link #outputDir}；{@link ProgressHolder} 在主线程轮询。
     */
    private File exportByComposition(Composition composition, ExportParam exportParam, ExportProgressListener listener)
            throws Exception {
        String videoId = exportParam.getVideoId() != null ? exportParam.getVideoId() : "export";
        File finalOutput = new File(outputDir, "tennis_" + videoId + "_" + System.currentTimeMillis() + ".mp4");
        // The latch is released by whichever comes first: the Transformer listener, the poller
        // seeing the cancel flag, or an exception while building or starting. exportFinished stops
        // the poller in all three cases.
        final CountDownLatch exportCompleteLatch = new CountDownLatch(1);
        final AtomicReference<Exception> exportError = new AtomicReference<>();
        final AtomicReference<File> exportedFile = new AtomicReference<>();
        final AtomicBoolean exportFinished = new AtomicBoolean(false);
        final AtomicReference<Transformer> startedTransformer = new AtomicReference<>();
        // All Transformer work is posted to the main looper; the calling worker thread only waits
        // on the latch below.
        progressHandler.post(() -> {
            try {
                // Encoder settings pass the target fps as a performance parameter and a 50 ms
                // repeat-previous-frame interval. Encoder fallback lets the factory choose
                // supported settings when the requested ones are not, and the muxer may wait up to
                // 60 s between samples before the export fails.
                VideoEncoderSettings encoderSettings = new VideoEncoderSettings.Builder()
                        .setEncoderPerformanceParameters(exportParam.getTargetFps(), -2)
                        .setRepeatPreviousFrameIntervalUs(50000L).build();

                // 在Handler中创建transformer实例
                final Transformer transformer = new Transformer.Builder(context)
                        .setEncoderFactory(new DefaultEncoderFactory.Builder(context)
                                .setRequestedVideoEncoderSettings(encoderSettings)
                                .setEnableFallback(true)
                                .build())
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .experimentalSetTrimOptimizationEnabled(true)
                        .setMaxDelayBetweenMuxerSamplesMs(60000L)
                        .build();
                // 保存transformer引用，以便在取消时使用
                currentTransformer.set(transformer);
                // startedTransformer keeps a reference even after the listener clears
                // currentTransformer, so the timeout path can still cancel this exact instance.
                startedTransformer.set(transformer);

                // 添加事件监听器
                transformer.addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult exportResult) {
                        // Clears currentTransformer only while it still holds this Transformer. If
                        // another export has replaced it, the loop exits without touching it.
                        while (!currentTransformer.compareAndSet(transformer, null)) {
                            // 如果已经被其他线程改变，退出循环
                            if (currentTransformer.get() != transformer) {
                                break;
                            }
                        }
                        exportedFile.set(finalOutput);
                        exportFinished.set(true);
                        exportCompleteLatch.countDown();
                    }

                    @Override
                    public void onError(Composition composition, ExportResult exportResult,
                                        ExportException exportException) {
                        while (!currentTransformer.compareAndSet(transformer, null)) {
                            // 如果已经被其他线程改变，退出循环
                            if (currentTransformer.get() != transformer) {
                                break;
                            }
                        }
                        exportError.set(exportException);
                        exportFinished.set(true);
                        exportCompleteLatch.countDown();
                    }
                });
                // start is called before polling begins. Both run on the main looper, so the first
                // poll runs only after this block returns.
                transformer.start(composition, finalOutput.getAbsolutePath());

                // 轮询进度
                final ProgressHolder holder = new ProgressHolder();
                // Polls every 100 ms on the main looper until the run ends. A progress state other
                // than available just skips that tick without reporting.
                final Runnable progressChecker = new Runnable() {
                    @Override
                    public void run() {
                        if (exportFinished.get()) {
                            return;
                        }
                        // Transformer.cancel() calls no listener: a cancelled export ends here.
                        if (cancelled.get()) {
                            exportFinished.set(true);
                            exportCompleteLatch.countDown();
                            return;
                        }
                        int state = transformer.getProgress(holder);
                        if (state == Transformer.PROGRESS_STATE_AVAILABLE && listener != null) {
                            listener.onProgress(holder.progress);
                        }
                        progressHandler.postDelayed(this, 100);
                    }
                };
                progressHandler.post(progressChecker);
            } catch (Exception e) {
                exportError.set(e);
                exportFinished.set(true);
                exportCompleteLatch.countDown();
            }
        });
        // 等待导出完成
        boolean completed = exportCompleteLatch.await(10 * 60, TimeUnit.SECONDS);

        // Cancellation is checked before the timeout result, so a cancel wins even if the
        // 10-minute wait also ran out.
        if (cancelled.get()) {
            throw new ExportCancelledException();
        }

        // On timeout the poller is stopped and the Transformer cancelled on the main looper; this
        // thread throws without waiting for that cancel to take effect.
        if (!completed) {
            exportFinished.set(true);
            progressHandler.post(() -> cancelStartedTransformer(startedTransformer.get()));
            throw new TimeoutException("Export full composition timeout");
        }

        // Listener errors arrive as ExportException; exceptions from building or starting the
        // Transformer are rethrown as they are.
        if (exportError.get() != null) {
            throw exportError.get();
        }

        // A run that completed but left no file at the expected path still fails.
        File outputFile = exportedFile.get();
        if (outputFile == null || !outputFile.exists()) {
            throw new RuntimeException("Export failed: output file missing");
        }
        return outputFile;
    }

    /**
     * 确定输出尺寸后，用一次 Transformer 导出整条总结时间线（含片头）。
     */
    private File exportFullCompositionOnce(List<SummaryRallyResp> summaryRallies, ExportParam exportParam,
                                           ExportProgressListener listener) throws Exception {
        // Size selection mirrors the one in buildPreviewComposition. The param already holds a
        // size after this, so that second pass keeps it.
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            throw new IllegalArgumentException("summaryRallies is null or empty");
        }
        int width = exportParam.getWidth() > 0 ? exportParam.getWidth() : 1920;
        int height = exportParam.getHeight() > 0 ? exportParam.getHeight() : 1080;
        if (exportParam.getWidth() <= 0 || exportParam.getHeight() <= 0) {
            int[] computed = computeOutputSizeForSummary(summaryRallies);
            width = computed[0];
            height = computed[1];
            exportParam.setWidth(width);
            exportParam.setHeight(height);
        }
        int[] cappedSize = capOutputDimensionsTo4K(width, height);
        exportParam.setWidth(cappedSize[0]);
        exportParam.setHeight(cappedSize[1]);
        // true adds the intro clips and their BGM sequence.
        Composition composition = buildPreviewComposition(summaryRallies, exportParam, true);
        if (composition == null) {
            throw new IOException("导出失败，请稍后重试");
        }
        return exportByComposition(composition, exportParam, listener);
    }

    /**
     * Requires max(1 GB, 1.5 × estimate), capped at 4 GB; an estimate of 3.2 GB therefore needs
     * min(4.8, 4) = 4 GB. A usable value of 0, meaning unknown, skips the check.
     */
    private void assertSufficientStorageForMultiRallyExport(ExportParam exportParam) throws IOException {
        float estimated = estimateMultiRallyEncodedOutputBytes(exportParam);
        float required = Math.min(computeRequiredMinFreeSpaceBytes(estimated), EXPORT_MAX_FREE_SPACE_BYTES);
        long usable = minUsableSpaceAcrossExportPaths();
        Logger.i(TAG, "存储预检(多回合): 预估成片约 " + formatGbHint(estimated)
                + " GB, 需空闲≥" + formatGbHint(required) + " GB (max(1GB,2×预估)), 当前 min(files,输出)≈" + formatGbHint(usable));
        if (usable > 0 && usable < required) {
            throw new IOException("空间不足，请保持至少 " + formatGbHint(required) + "GB空间（当前 " + formatGbHint(usable) + "GB）");
        }
    }

    /**
     * 整条时间线合成导出前的存储空间预检。
     */
    private void assertSufficientStorageForFullCompositionExport(List<SummaryRallyResp> summaryRallies, ExportParam exportParam) throws IOException {
        // Same rule without the 4 GB cap, so a long summary can require more than 4 GB of free
        // space here.
        float estimated = estimateFullCompositionEncodedOutputBytes(summaryRallies, exportParam);
        float required = computeRequiredMinFreeSpaceBytes(estimated);
        long usable = minUsableSpaceAcrossExportPaths();
        Logger.i(TAG, "存储预检(整条合成): 预估成片约 " + estimated
                + " B, 需空闲≥" + required + " B, 当前≈" + usable);
        if (usable > 0 && usable < required) {
            throw new IOException("系统存储空间不足，请保持至少 " + formatGbHint(required) + " GB 可用空间后再导出"
                    + "（需满足：不少于 1 GB，且不少于预估成片大小的 2 倍；当前可用约 " + formatGbHint(usable) + " GB）");
        }
    }

    /**
     * 取应用内部目录与输出目录中较小的可用空间；某一路径返回 0 时视为无法统计，只看另一路径。
     */
    private long minUsableSpaceAcrossExportPaths() {
        // For example, 5 GB free in the files dir and 3 GB in DCIM gives 3 GB; if DCIM reports 0
        // the result is 5 GB; both 0 gives 0, which the callers treat as unknown.
        long usableInternal = context.getFilesDir() != null ? context.getFilesDir().getUsableSpace() : 0L;
        long usableExport = outputDir != null ? outputDir.getUsableSpace() : 0L;
        if (usableInternal <= 0 && usableExport <= 0) {
            return 0L;
        }
        if (usableInternal <= 0) {
            return usableExport;
        }
        if (usableExport <= 0) {
            return usableInternal;
        }
        return Math.min(usableInternal, usableExport);
    }

    /**
     * 固定倍速的 SpeedProvider。
     */
    private SpeedProvider createFixedSpeedProvider(float speed, long durationUs) {
        // Returning C.TIME_UNSET from getNextSpeedChangeTimeUs tells Media3 the speed never
        // changes, so one constant rate covers the whole item.
        return new SpeedProvider() {
            @Override
            public float getSpeed(long presentationTimeUs) {
                return speed;
            }

            @Override
            public long getNextSpeedChangeTimeUs(long presentationTimeUs) {
                return C.TIME_UNSET;
            }
        };
    }

    private TextureOverlay createLabelEffect(String labelText, Context context, float overlayScale) {
        // Empty or null text gives null, and the caller then skips the label.
        if (labelText == null || labelText.isEmpty()) {
            Logger.e(TAG, "标签文本为空");
            return null;
        }

        // 1. 直接创建 SpannableString
        SpannableString spannable = new SpannableString(labelText);

        // 2. 设置文字颜色为白色
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE),
                0, labelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 3. 设置字体大小（转换为像素）
        float textSizeSp = 18f; // 文字大小 18sp
        // The size is converted from 18 sp with the device's display metrics, so the label's pixel
        // size depends on the device before overlayScale is applied.
        float textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSizeSp,
                context.getResources().getDisplayMetrics()
        );
        spannable.setSpan(new AbsoluteSizeSpan((int) textSizePx),
                0, labelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 4. 设置圆角背景
        float paddingDp = 16f; // 内边距 16dp
        float cornerRadiusDp = 4f; // 圆角半径 4dp
        // Padding and corner radius are converted from dp the same way, so the background box also
        // follows the device density.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                paddingDp,
                context.getResources().getDisplayMetrics()
        );
        int cornerRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                cornerRadiusDp,
                context.getResources().getDisplayMetrics()
        );

        // 使用自定义 Span 实现圆角背景
        LineBackgroundSpan backgroundSpan = new LineBackgroundSpan() {
            // rect and bgPaint are created once per span and reused for every line drawn, so
            // drawBackground allocates nothing.
            private final RectF rect = new RectF();

            private final Paint bgPaint = new Paint();

            {
                bgPaint.setColor(0xB31479B8); // 半透明背景
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAntiAlias(true);
            }

            @Override
            public void drawBackground(Canvas c, Paint p, int left, int right,
                                       int top, int baseline, int bottom,
                                       CharSequence text, int start, int end,
                                       int lineNumber) {
                // The rounded rectangle extends by the padding beyond the line box on every side.
                // save and restoreToCount keep the canvas state unchanged for the text drawn after
                // it.
                int saveCount = c.save();

                // 计算背景矩形（包含内边距）
                rect.set(
                        left - padding,
                        top - padding,
                        right + padding,
                        bottom + padding
                );

                // 绘制圆角矩形背景
                c.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);
                c.restoreToCount(saveCount);
            }
        };

        spannable.setSpan(backgroundSpan, 0, labelText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 5. 创建 overlay 设置 - 位置：左上角
        StaticOverlaySettings overlaySettings = new StaticOverlaySettings.Builder()
                .setBackgroundFrameAnchor(LABEL_OVERLAY_X, LABEL_OVERLAY_Y)
                .setOverlayFrameAnchor(-1f, 1f)   // overlay 图的左上角
                .setScale(overlayScale, overlayScale)
                .build();

        Logger.d(TAG, "Label effect created successfully with scale: " + overlayScale);

        // The overlay's top-left corner is pinned at the label anchor (-0.95, 0.95), 2.5% in from
        // the frame's top-left corner, and scaled the same on both axes.
        return TextOverlay.createStaticTextOverlay(spannable, overlaySettings);
    }

    // 构建片头：每个片段在关键击球附近截取 500ms，叠加半透明背景图并去掉音频
    @UnstableApi
    private IntroResult buildAndExportIntro(List<SummaryRallyResp> summaryRallies, int outputWidth, int outputHeight) {
        // Gives null on empty input or when no rally yields a clip. Otherwise the IntroResult
        // carries the intro items, the summed clip length that later sizes the BGM, and the BGM
        // URI.
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            return null;
        }

        List<EditedMediaItem> introItems = new ArrayList<>();
        long totalIntroDurationUs = 0L;

        for (SummaryRallyResp rally : summaryRallies) {
            // Local paths must exist here, so rallies with missing files are skipped rather than
            // failing the whole intro.
            Uri rallyUri = getRallyVideoUri(rally);
            if (rallyUri == null) {
                continue;
            }
            int startMs = rally.getStartMs() != null ? rally.getStartMs() : 0;
            int endMs = rally.getEndMs() != null ? rally.getEndMs() : (startMs + 1000);
            // Window choice: rally 10,000–20,000 with key hit 15,000 starts at 14,750 and gives
            // 14,750–15,250. Without a key hit it uses the midpoint, giving 15,000–15,500. A null
            // end is treated as start + 1000.
            int highlightStartMs = rally.getKeyHitMs() != null ? (rally.getKeyHitMs() - 250) : (startMs + endMs) / 2;
            int clipStartMs = Math.max(startMs, highlightStartMs);
            // The window is clipped to the rally, so rally 10,000–10,300 without a key hit gives
            // 10,150–10,300, only 150 ms. A window that ends up empty skips the rally.
            int clipEndMs = Math.min(endMs, highlightStartMs + INTRO_CLIP_MS);
            if (clipEndMs <= clipStartMs) {
                continue;
            }
            // A failed probe counts as 1920x1080, both for the scale and for picking the header
            // image's orientation.
            int[] rallySize = getVideoSizeFromUri(context, rallyUri);  // 返回 [width, height]
            if (rallySize[0] <= 0 || rallySize[1] <= 0) {
                rallySize[0] = 1920;
                rallySize[1] = 1080;
            }
            // 计算缩放比例（以宽为准，仅当输出尺寸与原始尺寸不同时）
            float scale = 1f;
            // Width-based scale: a 3840x2160 source into a 1920x1080 output gives 0.5, and the
            // header image is then sized 1920 x (2160 × 0.5) = 1080.
            if (rallySize[0] != outputWidth || rallySize[1] != outputHeight) {
                float requiredScale = (float) outputWidth / (float) rallySize[0];
                if (requiredScale > 0 && !Float.isNaN(requiredScale) && !Float.isInfinite(requiredScale)) {
                    scale = requiredScale;
                }
            }
            MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(rallyUri);

            mediaBuilder.setClippingConfiguration(
                    new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(clipStartMs)
                            .setEndPositionMs(clipEndMs)
                            .build()
            );
            List<Effect> clipEx = new ArrayList<>();
            List<TextureOverlay> videoEx = new ArrayList<>();
            try {
                // 2026 年 3 月 1 日（北京时间）前后使用不同的片头背景图，并按横竖屏选择资源
                int thumResId;
                // A square source picks the portrait header variant, because the orientation test
                // is strictly width greater than height.
                if (System.currentTimeMillis() < 1772294400000L) {
                    thumResId = rallySize[0] > rallySize[1] ? R.drawable.ai_summary_thum
                            : R.drawable.ai_summary_thum_v;
                } else {
                    thumResId = rallySize[0] > rallySize[1] ? R.drawable.ai_summary_thum2
                            : R.drawable.ai_summary_thum2_v;
                }
                // createHeaderEffect recycles this decoded bitmap once it has drawn it into its
                // own copy.
                Bitmap thumBitmap = BitmapFactory.decodeResource(context.getResources(), thumResId);
                if (thumBitmap != null && !thumBitmap.isRecycled()) {
                    TextureOverlay thum = createHeaderEffect(thumBitmap,
                            new int[]{scale != 1.0f ? outputWidth : rallySize[0], scale != 1.0f ? ((int) (rallySize[1] * scale)) : rallySize[1]},
                            new int[]{outputWidth, outputHeight});
                    if (thum != null) {
                        videoEx.add(thum);
                        Logger.d(TAG, "成功添加水印 thumOverlay");
                    } else {
                        Logger.w(TAG, "水印 thumOverlay 创建失败，跳过水印");
                    }
                } else {
                    Logger.w(TAG, "thum水印图片无效或已回收，跳过水印");
                }
            } catch (Exception e) {
                // 确保异常不会导致应用崩溃，跳过水印继续处理
                Logger.e(TAG, "创建水印 thum overlay 时发生异常，跳过水印", e);
            }

            // The scale effect goes into the list before the overlay effect, so the header is
            // drawn onto the already scaled frame.
            if (scale != 1.0f) {
                clipEx.add(new ScaleAndRotateTransformation.Builder().setScale(scale, scale).build());
                Logger.d(TAG, String.format("片头缩放(以宽为准): 从 %dx%d, scale=%.3f -> 有效宽=%d",
                        rallySize[0], rallySize[1], scale, outputWidth));
            }
            if (!videoEx.isEmpty()) {
                clipEx.add(new OverlayEffect(videoEx));
            }

            EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaBuilder.build());

            if (!clipEx.isEmpty()) {
                itemBuilder.setEffects(new Effects(
                        new ArrayList<>(),  // 无音频处理器
                        clipEx
                ));
            }
            // totalIntroDurationUs adds the clip length (end − start), whereas the item's own
            // duration is set to the clip end.
            long clipDurationUs = (long) (clipEndMs - clipStartMs) * 1000L;
            // 添加媒体项（时长取裁剪结束点）
            EditedMediaItem item = itemBuilder
                    .setRemoveAudio(true)
                    .setDurationUs(clipEndMs * 1000L)
                    .build();
            introItems.add(item);
            totalIntroDurationUs += clipDurationUs;
        }

        if (introItems.isEmpty()) {
            return null;
        }

        Uri bgmUri = getSummarySoundEffectsUri();
        return new IntroResult(introItems, totalIntroDurationUs, bgmUri);
    }

    /** 按片头时长拼接 BGM（raw 资源 summary_sound_effects），BGM 不够长时循环。 */
    private List<EditedMediaItem> buildIntroBgmItems(long introDurationUs) {
        // Gives null for a zero duration, a missing resource or an unreadable BGM length; callers
        // then add no BGM sequence.
        if (introDurationUs <= 0) {
            return null;
        }
        Uri bgmUri = getSummarySoundEffectsUri();
        if (bgmUri == null) {
            return null;
        }
        long bgmDurationUs = getVideoDurationUsFromUri(context, bgmUri);
        if (bgmDurationUs <= 0) {
            return null;
        }
        List<EditedMediaItem> items = new ArrayList<>();
        long remainingUs = introDurationUs;
        // Loops the track: an intro of 2,500,000 µs with a 1,000,000 µs BGM gives two full copies
        // and a third clipped to 500 ms. A remainder under 1 ms truncates to 0 ms and ends the
        // loop.
        while (remainingUs > 0) {
            long clipUs = Math.min(remainingUs, bgmDurationUs);
            int clipEndMs = (int) (clipUs / 1000L);
            if (clipEndMs <= 0) {
                break;
            }
            MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(bgmUri);
            if (clipUs < bgmDurationUs) {
                mediaBuilder.setClippingConfiguration(
                        new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(0)
                                .setEndPositionMs(clipEndMs)
                                .build()
                );
            }
            // Full copies get the BGM's own duration; the clipped last copy gets its clip length.
            EditedMediaItem item = new EditedMediaItem.Builder(mediaBuilder.build())
                    .setDurationUs(Math.max(clipUs, clipEndMs * 1000L))
                    .build();
            items.add(item);
            remainingUs -= clipUs;
        }
        return items.isEmpty() ? null : items;
    }

    private Uri getSummarySoundEffectsUri() {
        try {
            // Looks the raw resource up by name at runtime. getIdentifier returns 0 when it is
            // absent, which gives null; the android.resource URI is built from the numeric id.
            int resId = context.getResources().getIdentifier(
                    "summary_sound_effects", "raw", context.getPackageName());
            if (resId != 0) {
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            }
        } catch (Exception e) {
            Logger.w(TAG, "getSummarySoundEffectsUri failed", e);
        }
        return null;
    }

    /**
     * Remote and content URIs pass without any check. A plain path must exist on disk, otherwise
     * the result is null.
     */
    private Uri getRallyVideoUri(SummaryRallyResp rally) {
        if (rally == null || rally.getVideoPath() == null || rally.getVideoPath().isEmpty()) {
            return null;
        }
        String videoPath = rally.getVideoPath();
        if (videoPath.startsWith("http://") || videoPath.startsWith("https://") || videoPath.startsWith("content://")) {
            return Uri.parse(videoPath);
        }
        File file = new File(videoPath);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Keeps events inside the rally range, inclusive at both ends: rally 1000–5000 keeps events at
     * 1000 and 5000 but drops 5001. A null list gives an empty list.
     */
    private List<GameEventInfoResp> findEventsInRally(List<GameEventInfoResp> allEvents, GameRallyResp rally) {
        if (allEvents == null) return new ArrayList<>();
        return allEvents.stream()
                .filter(event -> event.getMs() >= rally.getStartMs() && event.getMs() <= rally.getEndMs())
                .collect(Collectors.toList());
    }

    /**
     * The first interval containing the queried time wins; times outside every interval, or an
     * empty list, fall back to defaultSpeed.
     */
    private SpeedProvider createSpeedProvider(List<SpeedInterval> intervals, float defaultSpeed, long totalDuration) {
        return new SpeedProvider() {
            @Override
            public float getSpeed(long timeUs) {
                if (intervals.isEmpty()) {
                    return defaultSpeed;
                }
                for (SpeedInterval interval : intervals) {
                    if (timeUs >= interval.startTime && timeUs < interval.endTime) {
                        return interval.speed;
                    }
                }
                return defaultSpeed;
            }

            @Override
            public long getNextSpeedChangeTimeUs(long timeUs) {
                // Reports a possible change 200 ms after each query rather than at interval edges,
                // so the speed is re-read on that grid. Past totalDuration it reports none; with
                // 3,000,000 µs total, a query at 2,900,000 gives TIME_UNSET.
                long nextChange = timeUs + 200000;
                return nextChange > totalDuration ? C.TIME_UNSET : nextChange;
            }
        };
    }

    /**
     * 片段导出进度不可用时，在当前片段的进度区间内缓慢推进，最多到区间的 92%。
     */
    private void bumpSegmentIndeterminateProgress(float segmentBase, float segmentScale, float[] currentProgress,
                                                  ExportProgressListener listener) {
        if (listener == null || segmentScale <= 0f) {
            return;
        }
        // The target is one step of max(1.2% of the band, 0.05) above the current value, but never
        // above 92% of the band past its base. With base 20 and scale 20, each tick adds 0.24
        // until 38.4.
        float target = Math.min(segmentScale * 0.92f + segmentBase,
                Math.max(segmentScale * 0.012f, 0.05f) + currentProgress[0]);
        // Only steps larger than 0.01 are posted, and currentProgress is updated in place so the
        // next tick starts from the new value.
        if (target > currentProgress[0] + 0.01f) {
            currentProgress[0] = target;
            progressHandler.post(() -> listener.onProgress(target));
        }
    }

    /**
     * 统一处理导出失败回调，已取消时不再上报。
     */
    private void notifyExportError(ExportProgressListener listener, Exception error) {
        // Posts to the main thread. Once the cancel flag is set nothing is sent, so a cancelled
        // export never also shows an error.
        if (listener == null || error == null || cancelled.get()) {
            return;
        }
        progressHandler.post(() -> listener.onError(error));
    }

    /**
     * 为导出失败的常见系统错误给出稳定文案。
     */
    private Exception toReadableExportError(Exception error) {
        // Order of checks: messages from the readability check (containing 无法读取 or 授权) pass
        // unchanged, then keyword matches, then timeouts, then empty messages; anything else is
        // returned as it is.
        String detail = error.getMessage() != null ? error.getMessage() : "";
        String lower = detail.toLowerCase(Locale.ROOT);
        if (detail.contains("无法读取") || detail.contains("授权")) {
            return error;
        }
        // Matches lower-case keywords in the message, so "open failed: ENOENT" maps to the
        // source-missing text, with the original kept as the cause.
        if (lower.contains("permission") || lower.contains("security")
                || lower.contains("not found") || lower.contains("enoent")
                || lower.contains("could not open") || lower.contains("source error")) {
            return new IOException("无法读取总结里的源视频。本地视频可能已删除或授权已过期，请先重新关联后再保存。", error);
        }
        // Checked after the keyword test, so a timeout whose message mentions "not found" gets the
        // source-missing text instead of the timeout text.
        if (error instanceof TimeoutException) {
            return new IOException("导出超时，请确认源视频仍可访问后重试。", error);
        }
        if (detail.isEmpty()) {
            return new IOException("导出失败，请稍后重试", error);
        }
        return error;
    }

    /**
     * Returns the displayed size as [width, height], with 1920x1080 as the default. A 1920x1080
     * stream with rotation 90 reports 1080x1920. It is static so it needs no instance.
     */
    public static int[] getVideoSizeFromUri(Context context, Uri videoUri) {
        Logger.i(TAG, "Getting video size from URI: " + videoUri.toString());
        int[] size = new int[]{1920, 1080}; // 默认值
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only an exception from setDataSource or later reaches the MediaExtractor fallback.
            // Metadata that is merely missing or malformed keeps the default without trying the
            // fallback.
            retriever.setDataSource(context, videoUri);

            // 获取视频宽高
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // 获取视频旋转角度 (0, 90, 180, 270)
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            if (widthStr != null && heightStr != null) {
                try {
                    int encodedWidth = Integer.parseInt(widthStr);
                    int encodedHeight = Integer.parseInt(heightStr);
                    int rotation = rotationStr != null && !rotationStr.isEmpty() ? Integer.parseInt(rotationStr) : 0;

                    // 视频旋转了90度或270度时，显示尺寸需要交换宽高
                    if (encodedHeight > 0 && encodedWidth > 0) {
                        if (rotation == 90 || rotation == 270) {
                            size[0] = encodedHeight;
                            size[1] = encodedWidth;
                            Logger.i(TAG, String.format("视频旋转 %d°，显示尺寸: %dx%d (编码: %dx%d)",
                                    rotation, size[0], size[1], encodedWidth, encodedHeight));
                        } else {
                            // 旋转0度或180度时，宽高不需要交换
                            size[0] = encodedWidth;
                            size[1] = encodedHeight;
                            Logger.i(TAG, String.format("成功获取视频尺寸: %dx%d", size[0], size[1]));
                        }
                    } else {
                        Logger.w(TAG, String.format("视频尺寸无效: %dx%d，使用默认值 1920x1080",
                                encodedWidth, encodedHeight));
                    }
                } catch (NumberFormatException e) {
                    Logger.e(TAG,
                            "解析视频尺寸失败: width=" + widthStr + ", height=" + heightStr + ", rotation=" + rotationStr,
                            e);
                }
            } else {
                Logger.w(TAG, "无法从元数据获取视频尺寸，使用默认值 1920x1080");
            }
        } catch (Exception e) {
            Logger.e(TAG, "获取视频尺寸失败", e);

            // 尝试使用 MediaExtractor 作为备用方案
            MediaExtractor extractor = new MediaExtractor();
            try {
                // The fallback takes the first video track that has both width and height,
                // applying the rotation key when present. The loop stops early only when the size
                // is positive.
                extractor.setDataSource(context, videoUri, null);

                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                            int encodedWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                            int encodedHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

                            // 检查是否有旋转信息
                            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                                int rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                                if (rotation == 90 || rotation == 270) {
                                    // 旋转90度或270度时，交换宽高
                                    size[0] = encodedHeight;
                                    size[1] = encodedWidth;
                                } else {
                                    size[0] = encodedWidth;
                                    size[1] = encodedHeight;
                                }
                            } else {
                                // 没有旋转信息，使用原始宽高
                                size[0] = encodedWidth;
                                size[1] = encodedHeight;
                            }

                            if (size[0] > 0 && size[1] > 0) {
                                Logger.i(TAG,
                                        String.format("使用 MediaExtractor 获取视频尺寸: %dx%d", size[0], size[1]));
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                Logger.e(TAG, "使用 MediaExtractor 获取视频尺寸也失败", e2);
            } finally {
                extractor.release();
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.w(TAG, "释放 MediaMetadataRetriever 失败", e);
            }
        }

        return size;
    }

    /**
     * 将超过最大纹理尺寸的 Bitmap 等比缩小，并回收原图。
     */
    private static Bitmap scaleBitmapToMaxTextureSize(Bitmap source, int maxSize) {
        // Recycles the source whenever a scaled copy is made, so callers must use only the
        // returned bitmap. With max 4096, 6000x3000 gives scale 0.6827 and 4096x2048.
        if (source == null || source.isRecycled()) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return source;
        }
        float scale = maxSize / (float) Math.max(width, height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        if (scaled != source && !source.isRecycled()) {
            source.recycle();
        }
        return scaled;
    }

    /**
     * 带 Gainmap 的 HDR Bitmap 重新绘制为普通 ARGB_8888 Bitmap（Android 14 及以上）。
     */
    private static Bitmap ensureSdrBitmap(Bitmap source) {
        // Redrawing into a plain ARGB_8888 bitmap drops the gainmap, and the source is left for
        // the caller to recycle. Below API 34, or without a gainmap, the same bitmap comes back.
        if (source == null || source.isRecycled()) {
            return source;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && source.hasGainmap()) {
            Bitmap sdr = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(sdr).drawBitmap(source, 0, 0, null);
            return sdr;
        }
        return source;
    }

    /**
     * 片头背景图 overlay：半透明绘制后按给定尺寸缩放，左上角对齐画面左上角。
     */
    private TextureOverlay createHeaderEffect(Bitmap headerBitmap, int[] headerBitmapSize, int[] outputSize) {
        // headerBitmap:原始背景图像
        // headerBitmapSize:输出背景图像尺寸
        // outputSize:输出视频的尺寸

        // 设置背景图的透明度
        Bitmap headerBitmapMixAlpha = Bitmap.createBitmap(
                headerBitmap.getWidth(), headerBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // The paint alpha 256 × 0.4 truncates to 102 out of 255, so the header is drawn at about
        // 40% opacity into the copy.
        Canvas canvas = new Canvas(headerBitmapMixAlpha);
        Paint paint = new Paint();
        paint.setAlpha((int) (256 * 0.4));
        canvas.drawBitmap(headerBitmap, 0f, 0f, paint);

        Bitmap sdrBitmap = ensureSdrBitmap(headerBitmapMixAlpha);
        // sdrBitmap is either the alpha copy or a new SDR copy, never headerBitmap itself, so the
        // decoded original is always recycled here.
        if (sdrBitmap != headerBitmap && !headerBitmap.isRecycled()) {
            headerBitmap.recycle();
        }
        Bitmap overlayBitmap = scaleBitmapToMaxTextureSize(sdrBitmap, MAX_OVERLAY_BITMAP_DIMENSION);

        // 计算缩放比例
        float scaleX = headerBitmapSize[0] * 1.0f / overlayBitmap.getWidth();
        float scaleY = headerBitmapSize[1] * 1.0f / overlayBitmap.getHeight();

        // The scale factors turn the bitmap's pixel size into the requested size; a 1280x720
        // bitmap for a 1920x1080 target gets 1.5 on both axes. Separate X and Y factors stretch
        // the image when aspect ratios differ, and its top-left stays pinned to the frame's
        // top-left.
        return BitmapOverlay.createStaticBitmapOverlay(
                overlayBitmap,
                new StaticOverlaySettings.Builder()
                        .setBackgroundFrameAnchor(-1f, 1f)  // 视频画面左上角
                        .setOverlayFrameAnchor(-1f, 1f)   // 背景图的左上角
                        .setScale(scaleX, scaleY)
                        .build()
        );
    }

    private TextureOverlay createWatermarkEffect(Bitmap watermarkBitmap, float unifiedScale, boolean isLandscape) {
        // The passed bitmap is recycled when an SDR copy replaces it, and
        // scaleBitmapToMaxTextureSize may recycle the SDR bitmap in turn.
        Bitmap sdrBitmap = ensureSdrBitmap(watermarkBitmap);
        if (sdrBitmap != watermarkBitmap && watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            watermarkBitmap.recycle();
        }
        Bitmap overlayBitmap = scaleBitmapToMaxTextureSize(sdrBitmap, MAX_OVERLAY_BITMAP_DIMENSION);
        // For example, unified scale 1.0 gives 0.28, and unified scale 0.667 on a 720p output
        // gives about 0.187.
        float adjustedScale = WATERMARK_BASE_SCALE * unifiedScale * (isLandscape ? WATERMARK_SCALE_COEFF_LANDSCAPE : WATERMARK_SCALE_COEFF_PORTRAIT);

        // 水印位于画面右下角：overlay 图的右下角对齐到靠近画面右下角的锚点
        StaticOverlaySettings overlaySettings = new StaticOverlaySettings.Builder()
                .setBackgroundFrameAnchor(LOGO_OVERLAY_X, LOGO_OVERLAY_Y)  // 右下角
                .setOverlayFrameAnchor(1f, -1f)   // overlay图的右下角
                .setScale(adjustedScale, adjustedScale)
                .build();

        return BitmapOverlay.createStaticBitmapOverlay(overlayBitmap, overlaySettings);
    }

    // 创建画面中央的头像 TextureOverlay，宽度为输出宽度的一半
    private TextureOverlay createCenterAvatarOverlay(Bitmap avatarBitmap, int outputWidth, int outputHeight) {
        // Null or recycled input gives null, and callers then build their items without an avatar.
        if (avatarBitmap == null || avatarBitmap.isRecycled()) {
            return null;
        }
        // Redraws the avatar into a new ARGB_8888 bitmap with HIGHLIGHT_AVATAR_ALPHA. The input
        // bitmap is always recycled afterwards, so callers must not reuse it.
        Bitmap processed = Bitmap.createBitmap(avatarBitmap.getWidth(), avatarBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(processed);
        Paint paint = new Paint();
        paint.setAlpha((int) (255 * HIGHLIGHT_AVATAR_ALPHA));
        canvas.drawBitmap(avatarBitmap, 0f, 0f, paint);

        Bitmap scaled = ensureSdrBitmap(processed);
        if (scaled != avatarBitmap && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }
        scaled = scaleBitmapToMaxTextureSize(scaled, MAX_OVERLAY_BITMAP_DIMENSION);

        // Output 1920 wide and a bitmap 800 wide give 960 / 800 = 1.2. Anchors (0, 0) on both
        // sides centre the avatar in the frame.
        float targetWidth = outputWidth * HIGHLIGHT_AVATAR_WIDTH_RATIO;
        float scale = targetWidth / scaled.getWidth();
        if (scale <= 0f || Float.isNaN(scale) || Float.isInfinite(scale)) {
            scale = 1f;
        }

        return BitmapOverlay.createStaticBitmapOverlay(
                scaled,
                new StaticOverlaySettings.Builder()
                        .setBackgroundFrameAnchor(0f, 0f)
                        .setOverlayFrameAnchor(0f, 0f)
                        .setScale(scale, scale)
                        .build()
        );
    }

    /**
     * Picks the summary_year raw clip for landscape output and summary_year_v otherwise. It gives
     * null when the resource is absent or the lookup throws.
     */
    private Uri getTransitionVideoUri(boolean isLandscape) {
        try {
            String rawName = isLandscape ? "summary_year" : "summary_year_v";
            int resId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
            if (resId != 0) {
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            }
        } catch (Exception e) {
            Logger.e(TAG, "getTransitionVideoUri failed", e);
        }
        return null;
    }

    /**
     * Picks raw resource endding for landscape output and endding_v otherwise, with the same null
     * rules as the transition lookup.
     */
    private Uri getHighlightEndingVideoUri(boolean isLandscape) {
        try {
            String videoResourceName = isLandscape ? "endding" : "endding_v";
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int resId = resources.getIdentifier(videoResourceName, "raw", packageName);
            if (resId != 0) {
                return Uri.parse("android.resource://" + packageName + "/" + resId);
            }
        } catch (Exception e) {
            Logger.e(TAG, "getHighlightEndingVideoUri failed", e);
        }
        return null;
    }

    /**
     * 返回本地视频时长（毫秒）；HTTP(S) 地址不探测，返回 -1。
     */
    private int localVideoDurationMs(Uri localVideoUri) {
        // Null URIs and HTTP(S) give -1 without any network access; every other scheme is probed
        // with MediaMetadataRetriever.
        if (localVideoUri == null) {
            return -1;
        }
        String scheme = localVideoUri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return getVideoDurationMsFromUri(context, localVideoUri);
        }
        return -1;
    }

    /**
     * Builds a one-item Composition for the first rally in singleExportParam: clamps the clip to
     * the source, scales by width to the output, adds watermark and top-left overlays, and applies
     * slow motion or a fixed speed. index sets the round label number; monthNumber 1–12 selects
     * the month image, and other values turn it off.
     */
    private Composition createSingleRallyComposition(ExportParam singleExportParam, int[] videoOutputSize,
                                                     int index, int monthNumber) {
        GameRallyResp rally = singleExportParam.getRallies().get(0);
        // HTTP(S) sources are never probed for duration, and they take the param's width and
        // height as their source size when both are set.
        boolean isHttpExport =
                singleExportParam.getVideoUri() != null
                        && singleExportParam.getVideoUri().getScheme() != null
                        && (singleExportParam.getVideoUri().getScheme().equalsIgnoreCase("http")
                        || singleExportParam.getVideoUri().getScheme().equalsIgnoreCase("https"));

        // Caps the caller's array in place, so the caller sees the capped size after this call
        // returns.
        int[] cappedOutputSize = capOutputDimensionsTo4K(videoOutputSize[0], videoOutputSize[1]);
        videoOutputSize[0] = cappedOutputSize[0];
        videoOutputSize[1] = cappedOutputSize[1];
        EditedMediaItemSequence.Builder sequenceBuilder = new EditedMediaItemSequence.Builder();

        // 获取实际视频尺寸
        int[] itVideoSize;
        if (isHttpExport
                && singleExportParam.getWidth() > 0
                && singleExportParam.getHeight() > 0) {
            itVideoSize = new int[]{singleExportParam.getWidth(), singleExportParam.getHeight()};
            Logger.i(TAG, String.format("使用 ExportParam 中的尺寸作为实际视频尺寸: %dx%d, URI=%s",
                    itVideoSize[0], itVideoSize[1], singleExportParam.getVideoUri()));
        } else {
            itVideoSize = getVideoSizeFromUri(context, singleExportParam.getVideoUri());
        }
        // A failed probe counts as 1920x1080 for the scale and the orientation tests below.
        if (itVideoSize[0] <= 0 || itVideoSize[1] <= 0) {
            Logger.w(TAG,
                    String.format("无法获取视频尺寸，使用默认值 1920x1080。URI: %s", singleExportParam.getVideoUri()));
            itVideoSize[0] = 1920;
            itVideoSize[1] = 1080;
        }

        float unifiedScale = getUnifiedOverlayScale(videoOutputSize[0], videoOutputSize[1]);
        // isLandscape treats a square output as landscape, while isPortraitOutput below needs
        // height strictly greater than width.
        boolean isLandscape = videoOutputSize[0] >= videoOutputSize[1];

        float overlayScale = unifiedScale;
        float dateLabelScale = unifiedScale;
        boolean isPortraitOutput = videoOutputSize[1] > videoOutputSize[0];
        boolean isLandscapeSegment = itVideoSize[0] > itVideoSize[1];
        // For example, a 1920x1080 clip in a 1080x1920 output gives the watermark and month image
        // unified × 2/3, while the round label keeps the unified scale.
        if (isPortraitOutput && isLandscapeSegment) {
            // 竖屏输出中的横屏片段：水印与月份图片缩小，回合标签保持原比例
            overlayScale = unifiedScale * LANDSCAPE_SEGMENT_IN_PORTRAIT_OVERLAY_SCALE;
        }
        Logger.i(TAG, String.format("创建 Composition - 实际视频尺寸: %dx%d, 输出尺寸: %dx%d, 横屏=%s",
                itVideoSize[0], itVideoSize[1], videoOutputSize[0], videoOutputSize[1], isLandscape));
        List<TextureOverlay> overlays = new ArrayList<>();

        // ==================== 步骤1: 右下角水印 ====================
        if (singleExportParam.isShowWatermark()) {
            try {
                // The watermark drawable is decoded again for each rally, and
                // createWatermarkEffect may recycle it.
                Bitmap wartermarkBitmap = BitmapFactory.decodeResource(context.getResources(), watermarkResId);
                if (wartermarkBitmap != null && !wartermarkBitmap.isRecycled()) {
                    TextureOverlay watermarkOverlay = createWatermarkEffect(wartermarkBitmap, overlayScale, isLandscape);
                    if (watermarkOverlay != null) {
                        overlays.add(watermarkOverlay);
                        Logger.d(TAG, "成功添加水印 overlay");
                    } else {
                        Logger.w(TAG, "水印 overlay 创建失败，跳过水印");
                    }
                } else {
                    Logger.w(TAG, "水印图片无效或已回收，跳过水印");
                }
            } catch (Exception e) {
                Logger.e(TAG, "创建水印 overlay 时发生异常，跳过水印", e);
            }
        }

        // ==================== 步骤2: 左上角月份图片或回合标签 ====================
        if (singleExportParam.isShowMonthLabel() && monthNumber > 0 && monthNumber <= 12) {
            try {
                // The month image takes priority: the round label is used only when the month
                // image is turned off or monthNumber is outside 1–12.
                TextureOverlay monthLabelOverlay = createTopLeftMonthImageEffect(monthNumber, videoOutputSize[0], videoOutputSize[1], overlayScale, isLandscape);
                if (monthLabelOverlay != null) {
                    overlays.add(monthLabelOverlay);
                    Logger.d(TAG, "成功添加月份图片 overlay: month" + monthNumber);
                } else {
                    Logger.w(TAG, "月份图片 overlay 创建失败，跳过月份标签");
                }
            } catch (Exception e) {
                Logger.e(TAG, "创建月份图片 overlay 时发生异常，跳过月份标签", e);
            }
        } else if (singleExportParam.isShowRoundLabel()) {
            try {
                // The padding spaces widen the text box and so its background; index 0 gives "
                // Rally 1  ".
                String labelText = "  Rally " + (index + 1) + "  ";
                TextureOverlay labelOverlay = createLabelEffect(labelText, context, dateLabelScale);
                if (labelOverlay != null) {
                    overlays.add(labelOverlay);
                    Logger.d(TAG, "成功添加回合标签 overlay");
                } else {
                    Logger.w(TAG, "回合标签 overlay 创建失败，跳过标签");
                }
            } catch (Exception e) {
                Logger.e(TAG, "创建回合标签 overlay 时发生异常，跳过标签", e);
            }
        }

        // 视频效果与音频处理器列表
        List<Effect> videoEx = new ArrayList<>();
        // audioEx stays empty and only fills the audio slot of Effects.
        List<AudioProcessor> audioEx = new ArrayList<>();

        int videoDurationMs;
        // A start below 0 is raised to 0; a null end becomes 0 and is then repaired by the checks
        // below.
        int clipStartMs = Math.max(0, rally.getStartMs() != null ? rally.getStartMs() : 0);
        int clipEndMs = rally.getEndMs() != null ? rally.getEndMs() : 0;
        if (isHttpExport) {
            Logger.i(TAG, "HTTP(S) 视频导出，跳过 getVideoDurationMsFromUri，按剪辑区间导出。URI=" + singleExportParam.getVideoUri());
            videoDurationMs = -1;
        } else {
            videoDurationMs = getVideoDurationMsFromUri(context, singleExportParam.getVideoUri());
        }

        // 验证并修正时间范围
        if (clipEndMs <= clipStartMs) {
            // An empty or inverted range becomes 1000 ms long, e.g. start 70,000 with a null end
            // gives 70,000–71,000, which the source clamp below may shorten.
            Logger.w(TAG, String.format("结束时间(%d)必须大于开始时间(%d)，调整为开始时间+1000ms", clipEndMs, clipStartMs));
            clipEndMs = clipStartMs + 1000;
        }

        // 验证时间范围是否在视频时长内
        if (videoDurationMs > 0) {
            // On a 60,000 ms source, a start at or past the end moves to 59,999 and the end to
            // 60,000. HTTP(S) sources skip this step because their duration is -1.
            if (clipStartMs >= videoDurationMs) {
                clipStartMs = Math.max(0, videoDurationMs - 1);
            }
            if (clipEndMs > videoDurationMs) {
                Logger.w(TAG, String.format("裁剪结束时间(%dms)超过视频时长(%dms)，限制为视频时长", clipEndMs, videoDurationMs));
                clipEndMs = videoDurationMs;
            }
        }
        // 片段不足 500ms 时尽量补足
        if (clipEndMs - clipStartMs < 500) {
            // Padding to 500 ms first extends the end, then pulls the start back if the source end
            // blocks it. 5000–5200 becomes 5000–5500, while 59,999–60,000 on a 60,000 ms source
            // becomes 59,500–60,000.
            int adjustedEnd = clipStartMs + 500;
            if (videoDurationMs > 0) {
                adjustedEnd = Math.min(adjustedEnd, videoDurationMs);
            }
            if (adjustedEnd > clipEndMs) {
                clipEndMs = adjustedEnd;
            }
            // 尝试同时调整开始时间
            int finalDurationMs = clipEndMs - clipStartMs;
            if (finalDurationMs < 500) {
                int adjustedStart = Math.max(0, clipEndMs - 500);
                if (adjustedStart < clipStartMs) {
                    Logger.w(TAG, String.format("片段太短(%dms)，开始时间从 %d 调整为 %d", finalDurationMs, clipStartMs, adjustedStart));
                    clipStartMs = adjustedStart;
                }
            }
        }
        // 最终验证
        if (clipEndMs <= clipStartMs) {
            // Final guard that keeps at least 1 ms, staying within the source when its length is
            // known.
            clipEndMs = clipStartMs + 1; // 至少1ms
            if (videoDurationMs > 0 && clipEndMs > videoDurationMs) {
                clipStartMs = Math.max(0, videoDurationMs - 1);
                clipEndMs = videoDurationMs;
            }
        }
        Logger.d(TAG, String.format("创建媒体项: URI=%s, startMs=%d, endMs=%d, duration=%dms",
                singleExportParam.getVideoUri(), clipStartMs, clipEndMs, (clipEndMs - clipStartMs)));

        MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(singleExportParam.getVideoUri());
        // 裁剪配置
        mediaBuilder.setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clipStartMs)
                        .setEndPositionMs(clipEndMs)
                        .build()
        );

        // ==================== 步骤3: 视频缩放（当视频尺寸与目标尺寸不同时） ====================
        if (videoOutputSize[0] > 0 && videoOutputSize[1] > 0) {
            // Width-based scale: 3840x2160 into a 1920-wide output gives 0.5. A 1080x1920 clip in
            // a 1920-wide output gives about 1.78 and becomes 3413 px tall, so heights differ
            // whenever aspect ratios do.
            if (itVideoSize[0] == videoOutputSize[0] && itVideoSize[1] == videoOutputSize[1]) {
                Logger.d(TAG, String.format("视频尺寸已是目标 %dx%d，无需缩放",
                        videoOutputSize[0], videoOutputSize[1]));
            } else {
                // 计算缩放比例：以宽度为准，高度等比例缩放
                float scale = (float) videoOutputSize[0] / (float) itVideoSize[0];

                // 检查 scale 有效性
                if (scale <= 0 || Float.isNaN(scale) || Float.isInfinite(scale)) {
                    Logger.w(
                            TAG,
                            String.format("计算出的缩放值无效: %f，视频尺寸: %dx%d，目标尺寸: %dx%d",
                                    scale,
                                    itVideoSize[0], itVideoSize[1],
                                    videoOutputSize[0], videoOutputSize[1]
                            )
                    );
                    scale = 1.0f;
                }

                Logger.i(TAG,
                        String.format("添加缩放效果(以宽为准): 从 %dx%d 到 宽=%d，scale=%.3f",
                                itVideoSize[0], itVideoSize[1],
                                videoOutputSize[0], scale));

                videoEx.add(new ScaleAndRotateTransformation.Builder()
                        .setScale(scale, scale)
                        .build());
            }
        }

        // The overlay effect is added after scaling, so overlays are drawn on the already scaled
        // frame.
        if (!overlays.isEmpty()) {
            videoEx.add(new OverlayEffect(overlays));
        }

        // ==================== 步骤4: 创建速率控制器（如果需要） ====================

        SpeedProvider speedProvider = null;
        // Events inside the rally range turn on slow motion, and in that case the base speed
        // applies only outside the slow intervals.
        List<GameEventInfoResp> gameEvents = findEventsInRally(singleExportParam.getGameEvents(), rally);
        if (gameEvents != null && !gameEvents.isEmpty()) {
            Logger.i(TAG, "创建速度控制器, 慢放速度点位，共" + gameEvents.size() + "个");
            List<SpeedInterval> intervals = new ArrayList<>();
            // Each event slows playback to 0.4× from 1000 ms before it for 1300 ms, capped at the
            // clip end. With clip 3000–8000 and an event at 5000, the interval is
            // 1,000,000–2,300,000 µs after the clip start.
            for (GameEventInfoResp event : gameEvents) {
                // 事件前 1000ms 开始，持续 1300ms 慢放
                long startTime = Math.max(0, event.getMs() - 1000);
                long endTime = Math.min(startTime + 1300, clipEndMs);
                // 计算相对于媒体项开始位置的时间
                long relativeStartTime = Math.max(0, (startTime - clipStartMs) * 1000);
                long relativeEndTime = Math.max(relativeStartTime, (endTime - clipStartMs) * 1000);
                intervals.add(new SpeedInterval(relativeStartTime, relativeEndTime, 0.4f));
            }
            long speedProviderDurationUs = Math.max(1, (clipEndMs - clipStartMs) * 1000L);
            speedProvider = createSpeedProvider(intervals, singleExportParam.getSpeed(), speedProviderDurationUs);
        } else if (singleExportParam.getSpeed() != 1.0f) {
            // 没有慢放事件时使用固定倍速
            Logger.i(TAG, "创建固定速度控制器，速度: " + singleExportParam.getSpeed());
            long speedProviderDurationUs = Math.max(1, (clipEndMs - clipStartMs) * 1000L);
            speedProvider = createFixedSpeedProvider(singleExportParam.getSpeed(), speedProviderDurationUs);
        }

        // ==================== 步骤5: 配置编辑媒体项 ====================
        long clipEndUs = clipEndMs * 1000L;
        long mediaDurationUs;
        // Known local files use the probed length; HTTP(S) or an unknown length uses the clip end.
        // The item duration is the larger of that and the clip end, e.g. an HTTP clip ending at
        // 8000 ms gives 8,000,000 µs.
        if (!isHttpExport && videoDurationMs > 0) {
            mediaDurationUs = videoDurationMs * 1000L;
        } else {
            mediaDurationUs = Math.max(clipEndUs, 1L);
        }
        long itemDurationUs;
        if (mediaDurationUs < clipEndUs) {
            Logger.w(TAG, String.format("视频时长(%dus)小于裁剪结束点(%dus)，按裁剪结束点作为媒体时长",
                    mediaDurationUs, clipEndUs));
            itemDurationUs = clipEndUs;
        } else {
            itemDurationUs = mediaDurationUs;
        }
        // Rally clips keep their audio, in contrast to intro and opening slices.
        EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaBuilder.build())
                .setDurationUs(itemDurationUs)
                .setRemoveAudio(false);

        // 设置效果
        if (!videoEx.isEmpty()) {
            Logger.i(TAG, "Setting effects for rally " + index);
            itemBuilder.setEffects(new Effects(
                    audioEx,
                    videoEx
            ));
        }
        // Only one speed provider is set: the slow-motion one when events exist, otherwise a fixed
        // one for speeds other than 1.0.
        if (speedProvider != null) {
            itemBuilder.setSpeed(speedProvider);
        }
        sequenceBuilder.addItem(itemBuilder.build());

        EditedMediaItemSequence sequence = sequenceBuilder.build();
        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        sequences.add(sequence);

        Composition.Builder compBuilder = new Composition.Builder(sequences);
        compBuilder.setHdrMode(2); // 启用色调映射
        return compBuilder.build();
    }

    /**
     * Returns the usable end, or -1 telling the caller to drop the slice. With a 60,000 ms video,
     * (1000, 500) gives 1001, (58,000, 62,000) gives 60,000 and (61,000, 62,000) gives -1. With an
     * unknown length (≤ 0) it only makes sure the end is past the start.
     */
    private static int clampClipEndMs(int clipStartMs, int clipEndMs, int videoDurationMs) {
        int adjustedEndMs = clipEndMs;
        if (adjustedEndMs <= clipStartMs) {
            adjustedEndMs = clipStartMs + 1;
        }
        if (videoDurationMs <= 0) {
            return adjustedEndMs;
        }
        if (clipStartMs >= videoDurationMs) {
            return -1;
        }
        if (adjustedEndMs > videoDurationMs) {
            Logger.w(TAG, String.format(
                    "裁剪结束时间(%dms)超过视频时长(%dms)，限制为视频时长",
                    adjustedEndMs, videoDurationMs));
            adjustedEndMs = videoDurationMs;
        }
        if (adjustedEndMs <= clipStartMs) {
            return -1;
        }
        return adjustedEndMs;
    }

    /**
     * Duration passed to setDurationUs: the source length in µs, never less than the clip end.
     * (8000, -1) gives 8,000,000 and (8000, 60,000) gives 60,000,000.
     */
    private static long sourceDurationUs(int clipEndMs, int videoDurationMs) {
        long clipEndUs = clipEndMs * 1000L;
        if (videoDurationMs <= 0) {
            return clipEndUs;
        }
        long sourceDurationUs = videoDurationMs * 1000L;
        return Math.max(clipEndUs, sourceDurationUs);
    }

    /**
     * 获取视频时长（从 Uri）。
     *
     * @param context 上下文
     * @param uri     视频 Uri
     * @return 视频时长（毫秒），失败返回 -1
     */
    private int getVideoDurationMsFromUri(Context context, Uri uri) {
        // Reads METADATA_KEY_DURATION in ms. Missing metadata, a parse error or a setDataSource
        // failure all give -1, and the retriever is released in every case.
        if (context == null || uri == null) {
            return -1;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                return Integer.parseInt(durationStr);
            }
        } catch (Exception e) {
            Logger.w(TAG, "获取视频时长失败: " + uri, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.w(TAG, "释放 MediaMetadataRetriever 失败", e);
            }
        }
        return -1;
    }

    /**
     * 获取视频持续时间（从 Uri），返回微秒，失败返回 -1
     */
    private long getVideoDurationUsFromUri(Context context, Uri uri) {
        // Same probe as getVideoDurationMsFromUri, parsed as long and converted to µs; it sizes
        // the BGM, transition and ending clips.
        if (context == null || uri == null) {
            return -1;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                long durationMs = Long.parseLong(durationStr);
                return durationMs * 1000L;
            }
        } catch (Exception e) {
            Logger.w(TAG, "获取视频持续时间失败: " + uri, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.w(TAG, "释放 MediaMetadataRetriever 失败", e);
            }
        }
        return -1;
    }

    /**
     * 创建过渡视频Composition（用于插入转场视频）
     */
    private Composition createTransitionComposition(Uri transitionUri, int[] videoOutputSize) {
        // ==================== 步骤1: 构建转场视频媒体项 ====================
        MediaItem transitionItem = MediaItem.fromUri(transitionUri);

        // ==================== 步骤2: 创建效果列表和缩放（如果需要） ====================
        List<Effect> videoEx = new ArrayList<>();

        // The scale is width-based and added only when it is valid; a failed size probe reports
        // 1920x1080.
        int[] transitionVideoSize = getVideoSizeFromUri(context, transitionUri);
        int videoWidth = transitionVideoSize[0];

        // 如果视频尺寸与目标尺寸不一致，以宽度为准等比缩放
        if (videoWidth != videoOutputSize[0] || transitionVideoSize[1] != videoOutputSize[1]) {
            float scale = (float) videoOutputSize[0] / (float) videoWidth;

            // 检查 scale 有效性
            if (scale > 0 && !Float.isNaN(scale) && !Float.isInfinite(scale)) {
                videoEx.add(new ScaleAndRotateTransformation.Builder()
                        .setScale(scale, scale)
                        .build());
            }
        }

        // ==================== 步骤3: 获取视频持续时间（微秒） ====================
        long videoDurationUs = getVideoDurationUsFromUri(context, transitionUri);
        // Gives null when the clip's duration cannot be read.
        if (videoDurationUs <= 0) {
            Logger.w(TAG, "转场视频时长无效，跳过转场: " + transitionUri);
            return null;
        }

        // ==================== 步骤4: 配置编辑媒体项 ====================
        EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(transitionItem);
        itemBuilder.setDurationUs(videoDurationUs);
        // 设置效果
        if (!videoEx.isEmpty()) {
            itemBuilder.setEffects(new Effects(
                    new ArrayList<>(),
                    videoEx
            ));
        }

        // 创建序列
        EditedMediaItemSequence sequence = new EditedMediaItemSequence.Builder()
                .addItem(itemBuilder.build())
                .experimentalSetForceAudioTrack(true)
                .build();

        Composition.Builder compBuilder = new Composition.Builder(Collections.singletonList(sequence));
        compBuilder.setHdrMode(2); // 启用色调映射
        return compBuilder.build();
    }

    /**
     * 加载月份图片，失败时记录错误并返回 null。
     *
     * @param month 月份（1-12）
     * @return 加载的 bitmap，失败时返回 null
     */
    private Bitmap loadMonthBitmap(int month) {
        // Resolves drawable month<n> by name at runtime, and gives null when no such resource
        // exists.
        String imageName = "month" + month;
        int resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if (resId == 0) {
            Logger.w(TAG, "未找到月份图片资源: " + imageName);
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    private TextureOverlay createTopLeftMonthImageEffect(int month, int outputWidth, int outputHeight, float unifiedScale, boolean isLandscape) {
        Logger.d(TAG, "创建左上角月份图片: month" + month +
                ", 视频尺寸: " + outputWidth + "x" + outputHeight);

        // Invalid output sizes, a missing image or a zero-sized image all give null, and the
        // caller then skips the month image.
        if (outputWidth <= 0 || outputHeight <= 0) {
            Logger.e(TAG, "无效的视频尺寸: " + outputWidth + "x" + outputHeight);
            return null;
        }

        // 加载月份图片
        Bitmap originalBitmap = loadMonthBitmap(month);
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            Logger.e(TAG, "无法加载月份图片或图片已回收: month" + month);
            return null;
        }

        // The decoded bitmap is recycled when an SDR copy replaces it.
        Bitmap bitmap = ensureSdrBitmap(originalBitmap);
        if (bitmap != originalBitmap && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        if (imageWidth <= 0 || imageHeight <= 0) {
            Logger.e(TAG, "无效的图片尺寸: " + imageWidth + "x" + imageHeight);
            return null;
        }

        Logger.d(TAG, String.format("月份图片尺寸: %dx%d", imageWidth, imageHeight));

        // 计算偏移量（从屏幕边缘向内偏移20像素）
        // StaticOverlaySettings 的锚点范围是 -1.0~1.0，表示从中心到边缘的归一化距离
        float offsetX = 20f / (outputWidth / 2.0f);
        // The 20 px offsets are converted to normalized units. On 1920x1080 that is 20/960 ≈ 0.021
        // to the right and 20/540 ≈ 0.037 down, giving an anchor of about (-0.929, 0.913).
        float offsetY = -20f / (outputHeight / 2.0f);  // Y轴向下为负

        // 验证偏移量计算结果是否合理
        if (Float.isNaN(offsetX) || Float.isInfinite(offsetX) || Math.abs(offsetX) > 0.5f) {
            // Outputs narrower than 80 px would push the offset past 0.5; a fixed 0.02 is used
            // instead. The same rule applies to heights under 80 px below.
            Logger.w(TAG, "偏移量X无效或过大: " + offsetX + "，使用默认值 0.02");
            offsetX = 0.02f;
        }
        if (Float.isNaN(offsetY) || Float.isInfinite(offsetY) || Math.abs(offsetY) > 0.5f) {
            Logger.w(TAG, "偏移量Y无效或过大: " + offsetY + "，使用默认值 -0.02");
            offsetY = -0.02f;
        }

        // 计算缩放比例（使用统一的缩放因子）
        float scale = MONTH_BASE_SCALE * unifiedScale * (isLandscape ? MONTH_SCALE_COEFF_LANDSCAPE : MONTH_SCALE_COEFF_PORTRAIT);

        // 计算锚点：左上角基准位置加上偏移量
        float anchorX = LABEL_OVERLAY_X + offsetX;
        float anchorY = LABEL_OVERLAY_Y + offsetY;

        // 超出范围时使用默认值
        if (anchorX < -1f || anchorX > 1f || Float.isNaN(anchorX) || Float.isInfinite(anchorX)) {
            Logger.w(TAG, "锚点X坐标无效: " + anchorX + "，使用默认值 -0.95");
            anchorX = -0.95f;
        }
        if (anchorY < -1f || anchorY > 1f || Float.isNaN(anchorY) || Float.isInfinite(anchorY)) {
            Logger.w(TAG, "锚点Y坐标无效: " + anchorY + "，使用默认值 0.95");
            anchorY = 0.95f;
        }

        // The scale is 0.28 × the unified scale, e.g. 0.28 on a 1080p output, with the image's
        // top-left corner placed at the anchor.
        StaticOverlaySettings overlaySettings = new StaticOverlaySettings.Builder()
                .setBackgroundFrameAnchor(anchorX, anchorY)
                .setOverlayFrameAnchor(-1f, 1f)   // overlay 图的左上角
                .setScale(scale, scale)
                .build();

        Logger.d(TAG,
                String.format("左上角月份图片创建成功: 图片尺寸=%dx%d, 缩放=%.3f, 偏移=(%.3f, %.3f), 锚点=(%.3f, %.3f)",
                        imageWidth, imageHeight, scale, offsetX, offsetY, anchorX, anchorY));

        // 使用图片创建 BitmapOverlay
        return BitmapOverlay.createStaticBitmapOverlay(scaleBitmapToMaxTextureSize(bitmap, MAX_OVERLAY_BITMAP_DIMENSION), overlaySettings);
    }

    /**
     * Entry point for the per-rally export. Checks run on the calling thread, and a failure shows
     * a Toast and returns null without calling the listener. Otherwise the job is queued on the
     * shared executor and a cancel Runnable is returned.
     */
    public Runnable exportVideo(ExportParam param, ExportProgressListener listener) {
        Logger.i(TAG, "准备导出, param:" + param);
        Logger.i(TAG, "Target FPS for merge: " + param.getTargetFps());

        cancelled.set(false);
        if (param.getRallies() == null || param.getRallies().isEmpty()) {
            Logger.w(TAG, "Empty or null rallies list, returning early");
            Toast.makeText(context, "不能导出空回合列表", Toast.LENGTH_SHORT).show();
            return null;
        }
        // totalRallies decides each segment's share of the 0–80 progress band.
        param.setTotalRallies(param.getRallies().size());
        if (!outputDir.exists()) {
            boolean created = outputDir.mkdirs();
            if (!created) {
                Logger.e(TAG, "Failed to create output directory: " + outputDir.getAbsolutePath());
                Toast.makeText(context, "创建输出文件失败", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        // The storage check uses the multi-rally estimate with the 4 GB cap, and its message is
        // shown as a long Toast.
        try {
            assertSufficientStorageForMultiRallyExport(param);
        } catch (IOException insufficientStorage) {
            Toast.makeText(context, insufficientStorage.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }

        executor.execute(() -> mergeAndExportAllSegments(param, listener));

        return this::cancelExport;
    }

    /**
     * Runs the two phases in order: segment export fills progress 0–80, then the merge fills
     * 85–100. The listener's onCompleted and onError are called directly on this worker thread.
     */
    public void mergeAndExportAllSegments(ExportParam baseParam, ExportProgressListener listener) {
        List<File> segments = new ArrayList<>();
        try {
            Logger.i(TAG, "开始导出");

            // exportAllSegments deletes its own partial files before rethrowing, so segments is
            // still the empty list when the catch below runs after a segment failure.
            segments = exportAllSegments(baseParam, listener);

            // Temp segment files are removed on cancel, on failure and after a successful merge.
            if (cancelled.get()) {
                cleanupSegmentFiles(segments);
                throw new ExportCancelledException();
            }
            // ==================== 分步导出，最后合并 ====================
            baseParam.getVideoId();
            // 用 MediaMuxer 合并片段（合并进度在 mergeSegments 内回调）
            File merged = mergeSegments(segments, baseParam, listener);

            // A cancel that arrives during the merge is checked again here, so the merged file is
            // not reported.
            if (cancelled.get()) {
                cleanupSegmentFiles(segments);
                throw new ExportCancelledException();
            }

            // 清理片段文件（因为最终视频已生成）
            cleanupSegmentFiles(segments);
            Logger.i(TAG, "导出成功: " + merged.getAbsolutePath());
            listener.onCompleted(BaseResult.success(null), merged.getAbsolutePath());

        } catch (ExportCancelledException e) {
            Logger.i(TAG, "导出已取消");
            // On this path cancellation reaches the listener as an error.
            listener.onError(new RuntimeException("导出已取消"));
        } catch (Exception e) {
            Logger.e(TAG, "导出失败：" + e.getMessage());
            cleanupSegmentFiles(segments);
            listener.onError(e);
        }
    }

    /**
     * Exports rallies strictly one after another; each call blocks until its segment is finished.
     * The cancel flag is checked before each rally.
     */
    private List<File> exportAllSegments(ExportParam baseParam, ExportProgressListener listener) throws Exception {
        List<File> segments = new ArrayList<>();
        try {
            for (int i = 0; i < baseParam.getRallies().size(); i++) {
                if (cancelled.get()) {
                    throw new ExportCancelledException();
                }
                final int segmentIndex = i;
                ExportParam singleParam = createSingleRallyParam(baseParam, baseParam.getRallies().get(segmentIndex), segmentIndex);

                File segment = exportSingleRallyAsSegment(
                        listener,
                        singleParam,
                        segmentIndex
                );
                segments.add(segment);
            }
        } catch (Exception e) {
            // Deletes the segments already produced before rethrowing, so the caller never
            // receives a partial list.
            cleanupSegmentFiles(segments);
            throw e;
        }
        return segments;
    }

    /**
     * Copies the shared settings into a param holding one rally, with transitions off and
     * rallyIndex set. Only events inside that rally are kept, and a null event list stays unset.
     */
    private ExportParam createSingleRallyParam(ExportParam baseParam, GameRallyResp rally, int index) {
        ExportParam param = new ExportParam();
        param.setVideoUri(baseParam.getVideoUri());
        param.setVideoId(baseParam.getVideoId());
        param.setSpeed(baseParam.getSpeed());
        param.setShowWatermark(baseParam.isShowWatermark());
        param.setWidth(baseParam.getWidth());
        param.setHeight(baseParam.getHeight());
        param.setTargetFps(baseParam.getTargetFps());
        param.setShowRoundLabel(baseParam.isShowRoundLabel());
        // 分段导出时不包含过渡效果
        param.setTransition(TransitionType.NONE);
        param.setTotalRallies(baseParam.getTotalRallies());
        param.setRallyIndex(index);

        List<GameRallyResp> singleRallies = new ArrayList<>();
        singleRallies.add(rally);
        param.setRallies(singleRallies);
        if (baseParam.getGameEvents() != null) {
            List<GameEventInfoResp> relevantEvents = findEventsInRally(baseParam.getGameEvents(), rally);
            param.setGameEvents(relevantEvents);
        }
        return param;
    }

    /**
     * Summary rallies can each name their own source file, so the URI comes from videoPath
     * (HTTP(S) and content strings parsed, others taken as file paths), with the base URI as
     * fallback.
     */
    private ExportParam createSingleSummarySegmentParam(ExportParam baseParam, SummaryRallyResp summaryRally, int index, int totalRallies) {
        ExportParam param = new ExportParam();
        param.setVideoId(summaryRally.getVideoId() != null ? summaryRally.getVideoId() : baseParam.getVideoId());

        Uri videoUri;
        if (summaryRally.getVideoPath() != null && !summaryRally.getVideoPath().isEmpty()) {
            String videoPath = summaryRally.getVideoPath();
            if (videoPath.startsWith("http://") || videoPath.startsWith("https://") || videoPath.startsWith("content://")) {
                videoUri = Uri.parse(videoPath);
            } else {
                videoUri = Uri.fromFile(new File(videoPath));
            }
        } else {
            videoUri = baseParam.getVideoUri();
        }
        param.setVideoUri(videoUri);

        param.setSpeed(baseParam.getSpeed());
        param.setShowWatermark(baseParam.isShowWatermark());
        int width = baseParam.getWidth() > 0 ? baseParam.getWidth() : 1920;
        int height = baseParam.getHeight() > 0 ? baseParam.getHeight() : 1080;
        param.setWidth(width);
        param.setHeight(height);
        // Summary clips show the month image instead of round labels. The empty event list turns
        // off slow motion and leaves only the base speed.
        param.setShowRoundLabel(false);
        param.setShowMonthLabel(true);
        // 分段导出时不包含过渡效果，避免在每个片段内部添加过渡
        param.setTransition(TransitionType.NONE);
        param.setTotalRallies(totalRallies);
        param.setRallyIndex(index);
        param.setTargetFps(baseParam.getTargetFps());
        // A fresh GameRallyResp carries the summary clip's range, order and video id, so
        // createSingleRallyComposition can treat it like any rally.
        GameRallyResp segmentSpec = new GameRallyResp();
        segmentSpec.setStartMs(summaryRally.getStartMs());
        segmentSpec.setEndMs(summaryRally.getEndMs());
        segmentSpec.setRallyOrder(summaryRally.getRallyOrder());
        segmentSpec.setVideoId(summaryRally.getVideoId());
        List<GameRallyResp> singleRallies = new ArrayList<>();
        singleRallies.add(segmentSpec);
        param.setRallies(singleRallies);
        param.setGameEvents(new ArrayList<>());
        return param;
    }

    /**
     * Default overload: no month image (-1), and progress mapped from the rally index into the
     * 0–80 band.
     */
    private File exportSingleRallyAsSegment(ExportProgressListener listener, ExportParam singleParam, int index)
            throws Exception {
        return exportSingleRallyAsSegment(listener, singleParam, index, -1, false, 0, 0, 0f);
    }

    /**
     * 将单个回合作为一个独立的视频片段导出，并把片段进度映射到整体进度。
     */
    private File exportSingleRallyAsSegment(
            ExportProgressListener listener,
            ExportParam singleParam,
            int index,
            int monthNumber,
            boolean hasExternalProgress,
            int segmentIndex,
            int totalSegments,
            float fixedSegHoldProgressCap) throws Exception {
        // 使用CountDownLatch等待异步导出完成
        final CountDownLatch completeLatch = new CountDownLatch(1);
        final AtomicReference<Exception> errorRef = new AtomicReference<>();
        final AtomicReference<File> segmentRef = new AtomicReference<>();
        final AtomicBoolean completeFlag = new AtomicBoolean(false);
        final AtomicReference<Transformer> segmentTransformerRef = new AtomicReference<>();

        // Everything from validation to start runs on the main looper. Any exception there
        // releases the latch with the error, so the waiting thread rethrows it.
        progressHandler.post(() -> {
            try {
                if (cancelled.get()) {
                    throw new ExportCancelledException();
                }

                GameRallyResp rally = singleParam.getRallies().get(0);
                if (rally == null) {
                    throw new IllegalArgumentException("回合数据为空");
                }

                // 验证回合时间范围的有效性
                int startMs = rally.getStartMs();
                int endMs = rally.getEndMs();
                // Unlike createSingleRallyComposition, an invalid range fails here instead of
                // being repaired.
                if (startMs < 0 || endMs <= startMs) {
                    throw new IllegalArgumentException(
                            String.format("无效的时间范围: startMs=%d, endMs=%d", startMs, endMs));
                }

                // 验证片段时长是否合理（至少500ms）
                int durationMs = endMs - startMs;
                // Short clips are stretched to 500 ms, and the rally object itself is updated:
                // 2000–2300 becomes 2000–2500. The log below still prints the original 300 ms.
                if (durationMs < 500) {
                    Logger.w(TAG, String.format(
                            "片段太短 (%dms)，调整为至少500ms", durationMs));
                    endMs = startMs + 500;
                    rally.setEndMs(endMs);
                }

                // 验证视频URI是否有效
                Uri videoUri = singleParam.getVideoUri();
                if (videoUri == null) {
                    throw new IllegalArgumentException("视频URI为空");
                }

                Logger.i(TAG, String.format(
                        "导出片段 %d: URI=%s, startMs=%d, endMs=%d, duration=%dms",
                        index + 1, videoUri, startMs, endMs, durationMs));

                // The output size falls back to 1920x1080; createSingleRallyComposition caps it
                // and writes the capped size back into this array.
                int[] videoSize = new int[]{
                        singleParam.getWidth() > 0 ? singleParam.getWidth() : 1920,
                        singleParam.getHeight() > 0 ? singleParam.getHeight() : 1080
                };
                Composition segmentComposition = createSingleRallyComposition(
                        singleParam,
                        videoSize,
                        index,
                        monthNumber
                );

                // 为片段创建临时输出文件
                File segmentFile = new File(getSegmentExportWorkDir(), singleParam.getVideoId() + "_" + index + "_" + System.currentTimeMillis() + ".mp4");

                // 创建Transformer
                DefaultDecoderFactory decoderFactory = new DefaultDecoderFactory.Builder(context)
                        .setEnableDecoderFallback(true)
                        .build();
                // Decoder fallback lets another decoder be tried when the preferred one fails.
                // Unlike the full-composition export, no custom encoder settings are given.
                final Transformer segmentTransformer = new Transformer.Builder(context)
                        .setAssetLoaderFactory(new ExoPlayerAssetLoader.Factory(context, decoderFactory, Clock.DEFAULT))
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .experimentalSetTrimOptimizationEnabled(true)
                        .setMaxDelayBetweenMuxerSamplesMs(60000L)
                        .build();

                // 保存transformer引用，以便在取消时使用
                currentTransformer.set(segmentTransformer);
                segmentTransformerRef.set(segmentTransformer);

                // With external progress the segments share a capped band: cap 0.6, 3 segments and
                // segmentIndex 1 give offset 20 and scale 20. Otherwise 4 rallies at index 2 give
                // offset 40 and scale 20 within 0–80.
                final float progressScale;
                final float progressOffset;
                if (hasExternalProgress) {
                    progressScale = fixedSegHoldProgressCap / totalSegments * 100f;
                    progressOffset = (float) segmentIndex / totalSegments * fixedSegHoldProgressCap * 100f;
                } else {
                    progressOffset = (float) index / singleParam.getTotalRallies() * 0.8f * 100f;
                    progressScale = 0.8f / singleParam.getTotalRallies() * 100f;
                }
                // 注：最终进度 = progressOffset + 内部进度*progressScale

                // 添加事件监听器
                segmentTransformer.addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult exportResult) {
                        while (!currentTransformer.compareAndSet(segmentTransformer, null)) {
                            // 如果已经被其他线程设置了，退出循环
                            if (currentTransformer.get() != segmentTransformer) {
                                break;
                            }
                        }
                        Logger.i(TAG, "回合 " + (index + 1) + " 导出完成: " + segmentFile.getAbsolutePath());
                        segmentRef.set(segmentFile);
                        completeFlag.set(true);
                        completeLatch.countDown();
                    }

                    @Override
                    public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                        while (!currentTransformer.compareAndSet(segmentTransformer, null)) {
                            // 如果已经被其他线程设置了，退出循环
                            if (currentTransformer.get() != segmentTransformer) {
                                break;
                            }
                        }
                        Logger.e(TAG, String.format(
                                "回合 %d 导出失败: errorCode=%d, message=%s",
                                index + 1, exportException.errorCode, exportException.getMessage()), exportException);
                        errorRef.set(exportException);
                        completeFlag.set(true);
                        completeLatch.countDown();
                    }
                });

                // 开始导出
                segmentTransformer.start(segmentComposition, segmentFile.getAbsolutePath());

                // 轮询片段导出进度
                final ProgressHolder segmentProgressHolder = new ProgressHolder();
                // indeterminateProgress is a one-slot array so the poller can keep its running
                // value from one tick to the next.
                final float segmentStartProgress = progressOffset;
                final float[] indeterminateProgress = {segmentStartProgress};

                final Runnable progressChecker = new Runnable() {
                    @Override
                    public void run() {
                        if (completeFlag.get()) {
                            return;
                        }
                        // Transformer.cancel() calls no listener: a cancelled segment ends here.
                        if (cancelled.get()) {
                            completeFlag.set(true);
                            completeLatch.countDown();
                            return;
                        }
                        int state = segmentTransformer.getProgress(segmentProgressHolder);
                        // Available progress maps the segment's 0–100 value into its band; offset
                        // 40, scale 20 and 50% give 50.
                        if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                            // 将片段的内部进度映射到整体进度区间
                            float globalProgress = progressOffset + segmentProgressHolder.progress / 100f * progressScale;
                            if (listener != null) {
                                listener.onProgress(globalProgress);
                            }
                        } else {
                            // 进度不可用时在本片段区间内缓慢推进，避免界面进度停滞
                            bumpSegmentIndeterminateProgress(segmentStartProgress, progressScale, indeterminateProgress, listener);
                        }
                        // 继续检查进度
                        progressHandler.postDelayed(this, 100);
                    }
                };
                progressHandler.post(progressChecker);
            } catch (Exception e) {
                errorRef.set(e);
                completeFlag.set(true);
                completeLatch.countDown();
            }
        });

        // 等待导出完成
        boolean completed = completeLatch.await(2 * 60, TimeUnit.SECONDS);

        // 检查是否被取消
        if (cancelled.get()) {
            throw new ExportCancelledException();
        }

        // Each segment gets two minutes. On timeout the poller is stopped, the Transformer
        // cancelled on the main looper, and the caller's cleanup removes earlier segments.
        if (!completed) {
            completeFlag.set(true);
            progressHandler.post(() -> cancelStartedTransformer(segmentTransformerRef.get()));
            Logger.upload(false, uploaded -> {
            });
            throw new TimeoutException("回合 " + (index + 1) + " 导出超时");
        }

        if (errorRef.get() != null) {
            Exception error = errorRef.get();
            Logger.e(
                    TAG,
                    String.format("回合 %d 导出失败，详细信息: %s", index + 1, singleParam),
                    error
            );
            // Logs the deepest cause up to two levels down, then wraps the error with the rally
            // number and, for ExportException, its error code.
            if (error.getCause() != null) {
                if (error.getCause().getCause() != null) {
                    Logger.e(TAG, "最根本原因: " + error.getCause().getCause().getMessage(), error.getCause().getCause());
                } else {
                    Logger.e(TAG, "根本原因: " + error.getCause().getMessage(), error.getCause());
                }
            }
            String logTag = "回合 " + (index + 1) + " 导出失败";
            if (error instanceof ExportException) {
                logTag += String.format("（错误码：%d）", ((ExportException) error).errorCode);
            } else {
                logTag += ": " + error.getMessage();
            }
            Logger.upload(false, uploaded -> {
            });
            throw new RuntimeException(logTag, error);
        }

        // A completed segment whose file is missing still fails.
        File outputFile = segmentRef.get();
        if (outputFile == null || !outputFile.exists()) {
            throw new RuntimeException("回合 " + (index + 1) + " 导出失败: 输出文件不存在");
        }

        // 记录片段文件信息
        Logger.i(TAG, String.format(
                "回合 %d 导出成功: %s, 文件大小: %d bytes",
                index + 1, outputFile.getAbsolutePath(), outputFile.length()));

        return outputFile;
    }

    /**
     * Picks the video read buffer from the frame area: 3840x2160 or larger gets 4 MB, anything
     * above 1920x1080 (such as 2560x1440) gets 2 MB, and 1920x1080 or smaller gets 1 MB.
     */
    private static int mergeSegmentReadBufferCapacity(int targetWidth, int targetHeight) {
        long pixels = (long) targetWidth * targetHeight;
        if (pixels >= 3840L * 2160L) {
            return 4 * 1024 * 1024;
        } else if (pixels > 1920L * 1080L) {
            return 2 * 1024 * 1024;
        }
        return 1024 * 1024;
    }

    private File mergeSegments(List<File> segments, ExportParam baseParam, ExportProgressListener listener) throws Exception {
        // Throws when there are no segments, and next checks that every file still exists before
        // any format is read.
        if (segments.isEmpty()) {
            throw new IOException("No segments to merge");
        }
        ensureAllSegmentFilesExist(segments);

        // 读取首个片段的旋转元数据，确保合并后的播放方向正确
        MediaFormat firstSegmentForRotation = getTrackFormats(segments.get(0))[0];
        // Rotation is read from the first segment only and later applied to the whole merged file.
        int rotationDegrees = 0;
        if (firstSegmentForRotation.containsKey(MediaFormat.KEY_ROTATION)) {
            rotationDegrees = firstSegmentForRotation.getInteger(MediaFormat.KEY_ROTATION);
        }

        // One segment needs no muxing: it is moved into outputDir, or copied in 8 KB blocks when
        // rename fails. A copied original is removed later by mergeAndExportAllSegments. This file
        // name has no video id, unlike the multi-segment one.
        if (segments.size() == 1) {
            File singleMergedFile = new File(outputDir, "tennis_" + System.currentTimeMillis() + ".mp4");
            if (!segments.get(0).renameTo(singleMergedFile)) {
                try (InputStream in = new FileInputStream(segments.get(0));
                     OutputStream out = new FileOutputStream(singleMergedFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            return singleMergedFile;
        }

        // ==================== 使用MediaMuxer合并视频段（不重新编码） ====================
        String videoId = baseParam.getVideoId() != null ? baseParam.getVideoId() : "export";
        File mergedFile = new File(outputDir, "tennis_" + videoId + "_" + System.currentTimeMillis() + ".mp4");

        // 从第一个段获取格式信息
        MediaFormat[] formats = getTrackFormats(segments.get(0));
        // The first segment's track formats become the muxer's track formats for every segment.
        MediaFormat videoFormat = formats[0];
        MediaFormat audioFormat = formats[1];
        if (videoFormat == null) {
            throw new IOException("No video track found in first segment");
        }

        int actualWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int actualHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        boolean hasTargetSize = baseParam.getWidth() > 0 && baseParam.getHeight() > 0;
        int targetWidth = hasTargetSize ? baseParam.getWidth() : 1920;
        int targetHeight = hasTargetSize ? baseParam.getHeight() : 1080;
        // Only the format's declared width, height and frame rate are set to the target values;
        // samples are copied as they were encoded.
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, targetWidth);
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, targetHeight);
        // Apply target FPS for consistency
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, baseParam.getTargetFps());

        // ==================== 音频格式处理（不转码，直接复制） ====================
        if (audioFormat != null) {
            // 只要有一个段没有音轨，就不写入音轨
            for (File segment : segments) {
                // Audio is muxed only if every segment has an audio track, so a single silent
                // segment turns audio off for the whole file.
                if (getTrackFormats(segment)[1] == null) {
                    Logger.w(TAG, "Segment " + segment.getName() + " has no audio track");
                    Logger.w(TAG, "Some segments don't have audio, skipping audio track in muxer");
                    audioFormat = null;
                    break;
                }
            }
            if (audioFormat != null) {
                Logger.i(TAG, "Using audio sample rate: " + audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        + " Hz, channel count: " + audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
        } else {
            Logger.i(TAG, "No audio tracks found in first segment");
        }

        MediaMuxer muxer = null;

        try {
            // 创建MediaMuxer
            muxer = new MediaMuxer(mergedFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // 设置方向
            if (rotationDegrees == 90) {
                // Only 90, 180 and 270 are passed on as orientation hints; 0 or any other value
                // keeps the default.
                muxer.setOrientationHint(90);
            } else if (rotationDegrees == 180) {
                muxer.setOrientationHint(180);
            } else if (rotationDegrees == 270) {
                muxer.setOrientationHint(270);
            }

            // 添加视频轨道
            int videoTrackIndex = muxer.addTrack(videoFormat);
            boolean hasAudioTrack = false;
            int audioTrackIndex = -1;
            if (audioFormat != null) {
                audioTrackIndex = muxer.addTrack(audioFormat);
                hasAudioTrack = true;
            }

            // 启动muxer
            muxer.start();

            // 初始化变量用于合并段
            int segmentReadBufferCapacity = mergeSegmentReadBufferCapacity(
                    Math.max(targetWidth, actualWidth),
                    Math.max(targetHeight, actualHeight)
            );
            // The video buffer is sized from the larger of the target and actual frame size, and
            // audio gets a fixed 512 KB. One buffer per track is reused for every sample.
            ByteBuffer videoBuffer = ByteBuffer.allocateDirect(segmentReadBufferCapacity);
            ByteBuffer audioBuffer = ByteBuffer.allocateDirect(512 * 1024); // 音频缓冲区512KB
            // videoTime and audioTime carry each track's running timestamp offset from one segment
            // to the next.
            long videoTime = 0;
            long audioTime = 0;
            int segmentIndex = 0;
            boolean hasVideoData = false;
            boolean hasAudioData = false;
            final int totalSegments = segments.size();
            // 逐个处理每个段
            while (segmentIndex < segments.size()) {
                // 检查取消标志
                if (cancelled.get()) {
                    throw new ExportCancelledException();
                }
                int currentSegmentIndex = segmentIndex + 1;
                Logger.i(TAG, "Processing segment " + currentSegmentIndex + "/" + totalSegments);

                // 创建MediaExtractor读取当前段
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(segments.get(segmentIndex).getAbsolutePath());

                    // 查找视频和音频轨道
                    int videoTrack = -1;
                    int audioTrack = -1;
                    // Takes the first video track and the first audio track found in each segment.
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/") && videoTrack == -1) {
                            videoTrack = i;
                        } else if (mime.startsWith("audio/") && audioTrack == -1) {
                            audioTrack = i;
                        }
                    }

                    // 复制视频样本
                    if (videoTrack != -1) {
                        Logger.i(TAG, "复制视频轨道 " + videoTrack);
                        extractor.selectTrack(videoTrack);
                        // A track's offset advances only when copySamples returns a later time,
                        // and hasVideoData records that some video was written.
                        long videoEndTime = copySamples(extractor, muxer, videoTrackIndex, videoTime, videoBuffer);
                        if (videoEndTime > videoTime) {
                            videoTime = videoEndTime;
                            hasVideoData = true;
                        }
                        extractor.unselectTrack(videoTrack);
                    }

                    // 复制音频样本
                    if (audioTrack != -1 && audioTrackIndex != -1) {
                        Logger.i(TAG, "复制音频轨道 " + audioTrack);
                        extractor.selectTrack(audioTrack);
                        long audioEndTime = copySamples(extractor, muxer, audioTrackIndex, audioTime, audioBuffer);
                        if (audioEndTime > audioTime) {
                            audioTime = audioEndTime;
                            hasAudioData = true;
                        }
                        extractor.unselectTrack(audioTrack);
                    }
                } finally {
                    extractor.release();
                }

                segmentIndex++;
                // Merge progress runs from 85 to 100; with three segments it reports 90, 95 and
                // 100.
                final float progress = (float) segmentIndex / segments.size() * 0.15f * 100f + 85f;
                if (null != listener) {
                    progressHandler.post(() -> listener.onProgress(progress));
                }
            }

            // 检查是否有数据被写入
            if (!hasVideoData) {
                throw new IOException("No video data was written to muxer");
            }
            if (hasAudioTrack && !hasAudioData) {
                Logger.w(TAG, "Warning: Audio track was added but no audio data was written");
            }
            // 停止muxer
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                // 如果stop失败，可能是因为没有数据
                Logger.e(TAG, "Failed to stop muxer, possibly due to empty track", e);
                throw new IOException("Failed to stop muxer: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            // On any failure the partial merged file is deleted and the error is wrapped in an
            // IOException.
            Logger.e(TAG, "Failed to merge segments", e);
            if (mergedFile.exists()) {
                mergedFile.delete();
            }
            throw new IOException("Merge failed", e);
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    Logger.e(TAG, "Error releasing muxer", e);
                }
            }
        }

        return mergedFile;
    }

    /**
     * 从MediaExtractor复制样本到MediaMuxer，返回下一段应使用的时间偏移量
     */
    private long copySamples(MediaExtractor extractor, MediaMuxer muxer, int muxerTrackIndex,
                             long timeOffset, ByteBuffer buffer) throws IOException {
        // Timestamps are shifted by timeOffset, and each one must exceed the previous, otherwise
        // it becomes previous + 1000 µs. A segment whose last video sample is at 4,966,666 µs
        // returns 4,967,666, and the next segment's sample at 0 is written at 4,967,666.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long lastPresentationTimeUs = -1L;

        while (true) {
            buffer.clear();
            int sampleSize = extractor.readSampleData(buffer, 0);

            if (sampleSize < 0) {
                // 没有更多样本，结束
                break;
            }
            long sampleTime = extractor.getSampleTime();

            // Negative sample times are treated as 0 before the offset is added.
            if (sampleTime < 0) {
                sampleTime = 0;
            }

            long adjustedTime = sampleTime + timeOffset;

            // 确保时间戳递增
            if (adjustedTime <= lastPresentationTimeUs) {
                adjustedTime = lastPresentationTimeUs + 1000; // 至少增加1ms
            }
            // Sample flags, such as key frames, are copied as they are.
            bufferInfo.set(0, sampleSize, adjustedTime, extractor.getSampleFlags());

            muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);
            lastPresentationTimeUs = adjustedTime;
            if (!extractor.advance()) {
                break;
            }
        }

        // With no samples at all, lastPresentationTimeUs stays -1 and 999 is returned.
        return lastPresentationTimeUs + 1000; // 加1ms作为下一段的起始时间，确保递增
    }

    /**
     * Returns [video, audio]; either slot is null when the file lacks that track, and only the
     * first track of each kind is taken.
     */
    private MediaFormat[] getTrackFormats(File segmentFile) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat videoFormat = null;
        MediaFormat audioFormat = null;
        try {
            extractor.setDataSource(segmentFile.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && videoFormat == null) {
                    videoFormat = format;
                } else if (mime.startsWith("audio/") && audioFormat == null) {
                    audioFormat = format;
                }
            }
        } finally {
            extractor.release();
        }
        return new MediaFormat[]{videoFormat, audioFormat};
    }

    private void ensureAllSegmentFilesExist(List<File> segments) throws IOException {
        // Fails on the first missing or non-file entry, reporting its 1-based position and path.
        for (int i = 0; i < segments.size(); i++) {
            File segmentFile = segments.get(i);
            if (segmentFile == null || !segmentFile.exists() || !segmentFile.isFile()) {
                throw new IOException("分段文件缺失（第 " + (i + 1) + " 段），路径=" + (segmentFile != null ? segmentFile.getAbsolutePath() : "null"));
            }
        }
    }

    private File getSegmentExportWorkDir() {
        // Temporary segments live in video_export_segments under the app's files dir. The
        // directory is returned even when it could not be created; only an error is logged.
        File workDir = new File(context.getFilesDir(), "video_export_segments");
        if (!workDir.exists() && !workDir.mkdirs()) {
            Logger.e(TAG, "无法创建分段导出目录: " + workDir.getAbsolutePath());
        }
        return workDir;
    }

    /**
     * 清理段文件
     */
    private void cleanupSegmentFiles(List<File> segments) {
        // Deletes each existing file and ignores the delete result; null entries are skipped.
        for (File segment : segments) {
            if (segment != null && segment.exists()) {
                Logger.i(TAG, "清理 temp file: " + segment.getAbsolutePath());
                segment.delete();
            }
        }
    }
}
