/*
 * Cuts each rally out of one source video, can overlay a watermark and a numbered rally label,
 * slows playback around game events inside each rally, can insert short transition clips between
 * rallies, and exports the result as an H.264/AAC MP4 into the public DCIM directory with media3
 * Transformer. exportVideo drives the whole flow. It reads the source size, caps it to 4K, derives
 * an overlay scale, builds one EditedMediaItem per rally plus any transition items, wraps them in
 * a single sequence and composition, and then starts the export. Completion and errors reach the
 * caller through ExportProgressListener. A main-looper Handler polls progress every 500 ms until
 * the transformer stops reporting an active export. When enabled, the watermark overlay object is
 * built once and shared by every rally item.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.util.TypedValue;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.AlphaScale;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import transition.TransitionType;

import com.google.gson.Gson;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.bo.ExportParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class VideoExportHelper {
    private static final String TAG = "VideoExportHelper";

    /**
     * Upper bounds for the exported frame. A source that exceeds either bound is shrunk by one
     * uniform factor so that both edges fit (see capOutputDimensionsTo4K).
     */
    private static final int MAX_EXPORT_WIDTH_4K = 3840;
    private static final int MAX_EXPORT_HEIGHT_4K = 2160;
    /** Max edge length in pixels for overlay bitmaps. */
    private static final int MAX_OVERLAY_BITMAP_DIMENSION = 4096;

    /**
     * Anchors use media3's normalized frame coordinates, where x runs from -1 (left) to 1 (right)
     * and y from -1 (bottom) to 1 (top). These values place the label near the top-left corner and
     * the watermark near the bottom-right corner.
     */
    private final float LABEL_OVERLAY_X = -0.95f; //标签的水平锚点位置
    private final float LABEL_OVERLAY_Y = 0.95f; //标签的垂直锚点位置
    private final float LOGO_OVERLAY_X = 0.95f; //水印的水平锚点位置
    private final float LOGO_OVERLAY_Y = -0.95f; //水印的垂直锚点位置
    private final Context context;
    
    // 添加监听器接口
    public interface ExportProgressListener {
        void onProgress(float progress);
        @UnstableApi
        void onCompleted(BaseResult<Object> result,String filePath);
        void onError(Throwable error);
    }

    /**
     * Set to true once an export starts and read by the progress poll before each check. Only the
     * poll's default branch clears it, so the flag decides whether an already scheduled check
     * keeps looping.
     */
    private final AtomicBoolean isExporting = new AtomicBoolean(false);

    private int watermarkResId;
    private File outputDir;
    /**
     * Bound to the main looper. The progress poll for each export runs here, so onProgress is
     * delivered on the main thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only to log the ExportResult when an export fails.
     */
    Gson gson = new Gson();

    /**
     * Output always goes to the shared public DCIM directory. The watermark resource is decoded
     * only when an export asks for a watermark.
     */
    public VideoExportHelper(Context context, int watermarkResId) {
        this.context = context;
        this.watermarkResId = watermarkResId;
        outputDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Logger.d(TAG, "VideoExportHelper initialized with watermarkResId: " + watermarkResId); 
    }

    /**
     * Inclusive at both ends. For a rally of 1000..5000 ms, events at 1000 and 5000 ms count and
     * one at 5001 ms does not.
     */
    public static boolean isEventInRally(GameRallyResp rally,GameEventInfoResp event){
        return event.getMs() >= rally.getStartMs() && event.getMs() <= rally.getEndMs();
    }

    /**
     * Returns 1.0 when both edges are at least 1920x1080; otherwise returns the smaller of the
     * width and height ratios to that base. For example, 1280x720 gives min(0.667, 0.667) = 0.667
     * and 1920x800 gives min(1.0, 0.741) = 0.741, so overlays shrink along with a smaller frame.
     */
    private float calculateAdaptiveScale(int videoWidth, int videoHeight) {
        Logger.i(TAG, String.format("Calculating adaptive scale - Video: %dx%d",
                videoWidth, videoHeight));

        // 基于最大分辨率1920x1080计算缩放因子
        float baseWidth = 1920;
        float baseHeight = 1080;
        
        if (videoWidth >= baseWidth && videoHeight >= baseHeight) {
            Logger.i(TAG, "Video equal or larger than base resolution, using scale: 1.0");
            return 1.0f;
        }else {
            float scale = Math.min(videoWidth / baseWidth, videoHeight / baseHeight);
            Logger.i(TAG, "Video smaller than base resolution, calculated scale: " + scale);
            return scale;
        }
    }

    /** Caps export dimensions to 4K UHD while preserving aspect ratio (never upscales smaller inputs). */
    private static int[] capOutputDimensionsTo4K(int videoWidth, int videoHeight) {
        // Non-positive sizes pass through unchanged, so nothing below divides by zero.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new int[]{videoWidth, videoHeight};
        }
        if (videoWidth <= MAX_EXPORT_WIDTH_4K && videoHeight <= MAX_EXPORT_HEIGHT_4K) {
            return new int[]{videoWidth, videoHeight};
        }
        // One factor for both axes keeps the aspect ratio. For example, 7680x4320 gives min(0.5,
        // 0.5) = 0.5, which yields 3840x2160. 4096x2160 gives min(0.9375, 1.0) = 0.9375, which
        // yields 3840x2025.
        float scale = Math.min(
                (float) MAX_EXPORT_WIDTH_4K / videoWidth,
                (float) MAX_EXPORT_HEIGHT_4K / videoHeight);
        // Clamping to at least 1 keeps an extreme aspect ratio from rounding an edge down to zero.
        int outW = Math.max(1, Math.round(videoWidth * scale));
        int outH = Math.max(1, Math.round(videoHeight * scale));
        return new int[]{outW, outH};
    }
    /**
     * A half-open range [startTime, endTime) in microseconds, measured from the start of the
     * clipped rally rather than the source file, as matched by the dynamic speed provider.
     */
    public static class SpeedInterval {
        final long startTime;  // 微秒
        final long endTime;    // 微秒
        final float speed;     // 播放速度
        
        public SpeedInterval(long startTime, long endTime, float speed) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.speed = speed;
        }
    }
    /**
     * Intervals are scanned in list order and the first one containing timeUs wins, so where
     * intervals overlap, the earlier one in the list decides. Times outside every interval, or an
     * empty list, fall back to defaultSpeed.
     */
    private SpeedProvider createDynamicSpeedProvider(List<SpeedInterval> speedIntervals,
                                                     long durationUs,
                                                     float defaultSpeed) {
        return new SpeedProvider() {
            @Override
            public float getSpeed(long timeUs) {
                if (speedIntervals.isEmpty()) {
                    return defaultSpeed;
                }
                
                // 遍历检查时间点落在哪个区间
                for (SpeedInterval interval : speedIntervals) {
                    if (timeUs >= interval.startTime && timeUs < interval.endTime) {
                        return interval.speed;
                    }
                }
                
                return defaultSpeed;  // 不在任何区间内则使用默认播放速度
            }
            
            // Reports a possible speed change every 200 ms, capped at durationUs, so media3
            // re-queries the speed on that grid rather than at the exact interval edges. For
            // example, at 900000 us it returns 1100000, and near the end it returns durationUs.
            @Override
            public long getNextSpeedChangeTimeUs(long timeUs) {
                // 简单返回当前时间加200毫秒
                return Math.min(timeUs + 200_000,durationUs);
            }
        };
    }

    /**
     * Constant speed. C.TIME_UNSET from getNextSpeedChangeTimeUs tells media3 the speed never
     * changes for this item.
     */
    private SpeedProvider createFixedSpeedProvider(float speed) {
        return new SpeedProvider() {
            @Override
            public float getSpeed(long timeUs) {
                return speed;
            }

            @Override
            public long getNextSpeedChangeTimeUs(long timeUs) {
                return C.TIME_UNSET;
            }
        };
    }

    /**
     * Builds white 18 sp text over a rounded, translucent fill and turns it into a static text
     * overlay. The overlay's top-left corner (-1, 1) sits on the label anchor, and the overlay is
     * scaled by the adaptive scale on both axes. Text size, padding and corner radius are
     * converted with the device's display metrics, so their pixel size depends on screen density
     * before scale is applied.
     */
    private TextureOverlay createLabelEffect(String text, float scale, Context context) {
        Logger.d(TAG, "Creating label effect - label: " + text + ", scale: " + scale);
        
        SpannableString spannableText = new SpannableString(text);

        // 设置文字颜色为白色
        spannableText.setSpan(
            new ForegroundColorSpan(Color.WHITE),
            0,
            text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // 设置大字号
        float textSizeInSp = 18;
        float textSizeInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            textSizeInSp,
            context.getResources().getDisplayMetrics()
        );

        spannableText.setSpan(
            new AbsoluteSizeSpan((int)textSizeInPx),
            0,
            text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 修改背景的动态填充
        final int padding = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16,
            context.getResources().getDisplayMetrics()
        ); // 将16dp转换为当前设备的像素值

        // 圆角半径
        final int cornerRadius = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4, // 固定值，不需要根据scale调整
            context.getResources().getDisplayMetrics()
        );

        // Draws behind each line of the text. The rectangle extends padding pixels outward on
        // every side so the fill surrounds the glyphs. save and restoreToCount leave the canvas
        // unchanged for the text drawn afterward.
        spannableText.setSpan(new LineBackgroundSpan() {
            private final Paint bgPaint = new Paint();
            private final RectF rect = new RectF();

            {
                // The value is ARGB, so the high byte 0xb3 is the alpha, about 70% opaque.
                bgPaint.setColor(0xb31479b8);  // 半透明背景色
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAntiAlias(true);
            }

            @Override
            public void drawBackground(Canvas canvas, Paint paint,
                                    int left, int right, int top, int baseline, int bottom,
                                    CharSequence text, int start, int end, int lineNumber) {
                int saveCount = canvas.save();

                // 计算背景矩形，包含动态padding
                rect.set(left - padding, top - padding,
                        right + padding, bottom + padding);

                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);

                canvas.restoreToCount(saveCount);
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Pins the overlay's top-left corner to the label anchor, so the label grows rightward and
        // downward from near the frame's top-left.
        StaticOverlaySettings settings = new StaticOverlaySettings.Builder()
                .setBackgroundFrameAnchor(LABEL_OVERLAY_X, LABEL_OVERLAY_Y)
                .setOverlayFrameAnchor(-1f, 1f)
                .setScale(scale, scale)
                .build();
        Logger.d(TAG, "Label effect created successfully"); 
        return TextOverlay.createStaticTextOverlay(spannableText, settings);
    }


    /**
     * Maps a transition type to one static video effect on the transition image: FADE scales alpha
     * to zero, SLIDE scales the x axis to zero, and WIPE rotates by 90 degrees. Any other type
     * yields an empty effect list. No audio processors are added.
     */
    private Effects createTransitionEffects(TransitionType transitionType) {
        Logger.i(TAG, "Creating transition effects for type: " + transitionType);
        List<Effect> effects = new ArrayList<>();

        if (transitionType == TransitionType.FADE) {
            Logger.d(TAG, "Adding fade transition effect");
            // 添加淡入淡出效果
            effects.add(new AlphaScale(0.0f));
        } else if (transitionType == TransitionType.SLIDE) {
            Logger.d(TAG, "Adding slide transition effect");
            // 添加滑动效果
            effects.add(new ScaleAndRotateTransformation.Builder()
                    .setScale(0.0f, 1.0f)
                    .build());
        } else if (transitionType == TransitionType.WIPE) {
            Logger.d(TAG, "Adding wipe transition effect");
            // 添加擦除效果
            effects.add(new ScaleAndRotateTransformation.Builder()
                    .setRotationDegrees(90.0f)
                    .build());
        }

        return new Effects(new ArrayList<>(), effects);
    }
    /**
     * Each transition is its own 0.5 s item showing one black image at 30 frames per second,
     * placed between two rally items in the sequence.
     */
    private EditedMediaItem createTransitionItem(TransitionType transitionType) {
        Logger.i(TAG, "Creating transition item of type: " + transitionType);
        // The image duration in ms comes from the same microsecond constant: 500000 / 1000 = 500
        // ms, which matches setDurationUs. At 30 fps that is 15 frames.
        return new EditedMediaItem.Builder(new MediaItem.Builder().setUri(BLANK_FRAME_URI)
                        .setMimeType(MimeTypes.IMAGE_PNG).setImageDurationMs(TRANSITION_DURATION_US / 1000).build())
                .setDurationUs(TRANSITION_DURATION_US)
                .setFrameRate(30)
                .setEffects(createTransitionEffects(transitionType))
                .build();
    }

    /**
     * Shared by the image duration and the item duration, so the two stay equal.
     */
    private static final long TRANSITION_DURATION_US = 500_000; // 0.5秒过渡动画
    /** A 1x1 black PNG, embedded so the transition has a source the transformer can load. */
    private static final String BLANK_FRAME_URI =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR42mNgAAAAAgAB5Sfe/AAAAABJRU5ErkJggg==";

   /**
    * Clamps the bitmap to 4096 px per edge, then pins its bottom-right corner (1, -1) to the
    * watermark anchor at one fifth of the adaptive scale. For example, an adaptive scale of 0.667
    * gives a watermark scale of 0.133.
    */
   private TextureOverlay createWatermarkEffect(Bitmap originalBitmap, float scale) {
       Logger.d(TAG, "Creating watermark effect with scale: " + scale);

       Bitmap watermarkBitmap = scaleBitmapToMaxTextureSize(originalBitmap, MAX_OVERLAY_BITMAP_DIMENSION);

       float watermarkScale = scale * 0.2f;
       StaticOverlaySettings watermarkSettings = new StaticOverlaySettings.Builder()
               .setBackgroundFrameAnchor(LOGO_OVERLAY_X, LOGO_OVERLAY_Y)
               .setOverlayFrameAnchor(1f, -1f)
               .setScale(watermarkScale, watermarkScale)
               .build();
       return BitmapOverlay.createStaticBitmapOverlay(watermarkBitmap, watermarkSettings);
   }

   /**
    * Keeps the largest edge at or below {@code maxTexture}; the original bitmap is recycled when replaced.
    */
   private static Bitmap scaleBitmapToMaxTextureSize(Bitmap bitmap, int maxTexture) {
       // Null or recycled input is returned as is, without any scaling.
       if (bitmap == null || bitmap.isRecycled()) {
           return bitmap;
       }
       int w = bitmap.getWidth();
       int h = bitmap.getHeight();
       if (w <= maxTexture && h <= maxTexture) {
           return bitmap;
       }
       // The longer edge decides the factor. For example, 8000x2000 with a limit of 4096 gives a
       // scale of 0.512 and a result of 4096x1024.
       float scale = (float) maxTexture / Math.max(w, h);
       int nw = Math.max(1, Math.round(w * scale));
       int nh = Math.max(1, Math.round(h * scale));
       Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
       // createScaledBitmap may return the same object, so the source is recycled only when a new
       // bitmap replaced it. After a resize, the caller's original bitmap is no longer usable.
       if (scaled != bitmap && !bitmap.isRecycled()) {
           bitmap.recycle();
       }
       return scaled;
   }

    /**
     * A null event list yields an empty list, so the caller can test isEmpty directly. Filtering
     * uses the inclusive range of isEventInRally.
     */
    private List<GameEventInfoResp> findEventsInRally( List<GameEventInfoResp> events,GameRallyResp rally) {
        if (events == null) {
            return new ArrayList<>();
        }
        return events.stream()
            .filter(event -> isEventInRally(rally, event))
            .collect(Collectors.toList());
    }
    /**
     * Falls back to 1920x1080 when the source cannot be opened or lacks width or height metadata.
     * Exceptions are logged rather than thrown, and the retriever is released in the finally block
     * whether or not reading succeeded.
     */
    private int[] getVideoSizeFromUri(Context context, Uri videoUri) {
        Logger.i(TAG, "Getting video size from URI: " + videoUri.toString()); 
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int[] size = {1920, 1080}; // 默认分辨率
        
        try {
            retriever.setDataSource(context, videoUri);
            
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            
            if (widthStr != null && heightStr != null) {
                size[0] = Integer.parseInt(widthStr);
                size[1] = Integer.parseInt(heightStr);
                Logger.i(TAG, "Successfully extracted video dimensions from metadata"); 
            }
        } catch (Exception e) {
            Logger.e(TAG, "获取视频尺寸失败", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e(TAG, "获取视频尺寸失败", e);
            }
        }
        
        return size;
    }
 
   /**
    * Returns without any callback when there are no rallies. Failure to create the output
    * directory is the only error reported before the export starts. Everything after
    * transformer.start runs asynchronously, so this method returns before the file is written.
    */
   @OptIn(markerClass = UnstableApi.class)
   public void exportVideo(ExportParam param, ExportProgressListener listener) {
       Logger.i(TAG, "Starting exportVideo param:" + param);

       if (param.getRallies() == null || param.getRallies().isEmpty()) {
           Logger.w(TAG, "Empty or null rallies list, returning early"); 
           return;
       }
 
       if (!outputDir.exists()) {
           Logger.d(TAG, "Output directory does not exist, attempting to create: " + outputDir.getAbsolutePath()); 
           if (!outputDir.mkdirs()) {
               Logger.e(TAG, "Failed to create output directory: " + outputDir.getAbsolutePath()); 
               listener.onError(new IOException("Failed to create output directory"));
               return;
           }
           Logger.i(TAG, "Successfully created output directory: " + outputDir.getAbsolutePath()); 
       }
       Logger.i("导出视频", "exportVideoDir: " + outputDir.getAbsolutePath()); 

       // 获取视频的实际分辨率
       Logger.d(TAG, "Getting video size from URI"); 
       // The size is read once and reused for every rally, because every clip comes from the same
       // URI.
       int[] videoSize = getVideoSizeFromUri(context, param.getVideoUri());
       int[] outSize = capOutputDimensionsTo4K(videoSize[0], videoSize[1]);
       if (outSize[0] != videoSize[0] || outSize[1] != videoSize[1]) {
           Logger.i(TAG, String.format("Output capped to 4K: %dx%d -> %dx%d",
                   videoSize[0], videoSize[1], outSize[0], outSize[1]));
       }
       Logger.i(TAG, String.format("Video dimensions - Width: %d, Height: %d",
               outSize[0], outSize[1]));

       // The overlay scale is based on the capped size, so a capped 8K source gets 1.0 like any
       // frame of at least 1920x1080.
       float adaptiveScale = calculateAdaptiveScale(outSize[0], outSize[1]);
       Logger.d(TAG, "Calculated overlay scale: " + adaptiveScale);

       // 准备水印效果
       TextureOverlay watermarkEffectObject = null;
       if (param.isShowWatermark()) {
           Logger.i(TAG, "Creating watermark overlay");
           // Decoded once per export and wrapped in a single overlay object that every rally's
           // OverlayEffect reuses.
           Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), watermarkResId);
           watermarkEffectObject = createWatermarkEffect(originalBitmap, adaptiveScale);
           }

           List<EditedMediaItem> allItems = new ArrayList<>();

           // 为每个回合添加视频和特效
           for (int i = 0; i < param.getRallies().size(); i++) {
               Logger.i(TAG, String.format("Processing rally %d/%d", i + 1, param.getRallies().size()));

               List<Effect> videoEffects = new ArrayList<>();
               List<AudioProcessor> audioProcessors = new ArrayList<>();

               // Only for sources above 4K: applies the same uniform factor that
               // capOutputDimensionsTo4K used, for example 0.5 for a 7680x4320 source.
               if (videoSize[0] > MAX_EXPORT_WIDTH_4K || videoSize[1] > MAX_EXPORT_HEIGHT_4K) {
                   float capScale = Math.min(
                           (float) outSize[0] / videoSize[0],
                           (float) outSize[1] / videoSize[1]);
                   videoEffects.add(new ScaleAndRotateTransformation.Builder()
                           .setScale(capScale, capScale)
                           .build());
               }

               // Overlays are collected first and wrapped in one OverlayEffect only when at least
               // one is enabled, so rallies without overlays carry no overlay effect.
               List<TextureOverlay> overlayEffects = new ArrayList<>();

               if (param.isShowWatermark()) {
                   Logger.i(TAG, "Adding watermark overlay to rally " + (i + 1));
                   overlayEffects.add(watermarkEffectObject);
               }

               // 添加回合标签
               if (param.isShowRoundLabel()) {
                   // Rally numbers are 1-based and padded with two spaces on each side; index 0
                   // gives "  Rally 1  ". A new label overlay is built per rally because the text
                   // differs each time.
                   String labelText = "  Rally " + (i + 1) + "  ";
                   Logger.i(TAG, "Adding label overlay to rally " + (i + 1) + ": " + labelText);
                   TextureOverlay roundLabelEffect = createLabelEffect(labelText, adaptiveScale, context);
                   overlayEffects.add(roundLabelEffect);
               }
               if (!overlayEffects.isEmpty()){
                   Logger.i(TAG, "Creating overlay effect with " + overlayEffects.size() + " overlays"); 
                   videoEffects.add(new OverlayEffect(overlayEffects));        
               }

               // 创建编辑后的媒体项
               GameRallyResp rally = param.getRallies().get(i);
               SpeedProvider speedProvider = null;
               // When the rally contains events, the speed varies over time. Without events, a
               // fixed provider is used only when the requested speed differs from 1.0; otherwise
               // the item plays at normal speed.
               List<GameEventInfoResp> rallyEvents = findEventsInRally(param.getGameEvents(),rally);
               if(rallyEvents != null && !rallyEvents.isEmpty()){
                   List<SpeedInterval> speedIntervals = new ArrayList<>();
                   // Each event yields a 0.4x window that starts 1 s before it and lasts 1.3 s, is
                   // cut at the rally end, and is then shifted to clip-relative microseconds. For
                   // example, with a rally of 2000..9000 ms and an event at 5000 ms, the window is
                   // 4000..5300 ms, stored as 2000000..3300000 us.
                   for (GameEventInfoResp event : rallyEvents) {
                       // 从事件前1秒开始、持续1.3秒的区间
                       
                       long intervalStartMs = Math.max(0,event.getMs() - 1000);
                       long intervalEndMs = Math.min(intervalStartMs + 1300,rally.getEndMs());
                       
                       // 转换为微秒并调整偏移
                       long intervalStartTime = (intervalStartMs - rally.getStartMs()) * 1000;
                       long intervalEndTime = (intervalEndMs - rally.getStartMs()) * 1000;
                   
                        // 添加速度区间
                        speedIntervals.add(new SpeedInterval(
                                intervalStartTime,
                            intervalEndTime,
                                0.4f  // 期望的播放倍速
                        ));
                    }
                   
                   // The clip length in microseconds caps the 200 ms change grid; for example,
                   // 2000..9000 ms gives 7000000 us. Time outside every window plays at
                   // param.getSpeed().
                   long durationUs = (rally.getEndMs() - rally.getStartMs()) * 1000L;
                   speedProvider = createDynamicSpeedProvider(speedIntervals, durationUs, param.getSpeed());
               }else if(param.getSpeed() != 1.0f){
                   // 没有事件时使用固定速度
                   speedProvider = createFixedSpeedProvider(param.getSpeed());
               }

               // Clips the shared source between the rally's start and end in ms. The clipped item
               // starts at time zero, which is why the speed windows are offset by the rally
               // start.
               MediaItem mediaItem = new MediaItem.Builder()
                       .setUri(param.getVideoUri())
                       .setClippingConfiguration(
                               new MediaItem.ClippingConfiguration.Builder()
                                       .setStartPositionMs(rally.getStartMs())
                                       .setEndPositionMs(rally.getEndMs())
                                       .build()
                       )
                       .build();
               Logger.i(TAG, String.format("Created media item for rally %d - start: %d ms, end: %d ms", 
                   i + 1, rally.getStartMs(), rally.getEndMs()));
               
               EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaItem)
                       .setRemoveAudio(false); // 保持音频，可根据需要调整

               // Effects are attached only when video effects exist; the audio processor list
               // stays empty.
               if (!videoEffects.isEmpty()) {
                   Logger.i(TAG, "Setting effects for rally " + (i + 1));
                   itemBuilder.setEffects(new Effects(audioProcessors, videoEffects));
               }

               if (speedProvider != null) {
                   itemBuilder.setSpeed(speedProvider);
               }

               // A transition item follows every rally except the last, unless the type is NONE.
               // Three rallies therefore give: rally, transition, rally, transition, rally.
               allItems.add(itemBuilder.build());

        // 如果不是最后一个回合，添加转场效果
        if (i < param.getRallies().size() - 1 && param.getTransition() != TransitionType.NONE) {
            Logger.i(TAG, "Adding transition after rally " + (i + 1) + ", type: " + param.getTransition()); 
            allItems.add(createTransitionItem(param.getTransition()));
        }
    }

           // 构建合成序列
           Logger.i(TAG, "Building main sequence"); 
           // All rally and transition items play back to back in one sequence, in list order.
           EditedMediaItemSequence mainSequence = EditedMediaItemSequence.withAudioAndVideoFrom(allItems);

           // 创建合成
           List<EditedMediaItemSequence> sequences = new ArrayList<>();
           sequences.add(mainSequence);

           // 准备 Presentation 视频处理效果
           List<Effect> presentationEffect = new ArrayList<>();
           // 添加 Presentation 效果
           presentationEffect.add(Presentation.createForWidthAndHeight(
                   outSize[0],
                   outSize[1],
                   Presentation.LAYOUT_SCALE_TO_FIT
           ));

           // Presentation fits every frame, including the 1x1 transition image, into outSize, so
           // the whole output has a single resolution.
           Composition composition = new Composition.Builder(sequences)
                   .setEffects(new Effects(new ArrayList<>(), presentationEffect)) // 直接使用 presentationEffect
                   .build();

           // 准备输出文件: tennis_{id}_{currentTimestamp}.mp4
           File outputFile = new File(outputDir,
               "tennis_" + param.getVideoId() + "_" + System.currentTimeMillis() + ".mp4");
           // The file name combines the video id and the current time in ms, so repeated exports
           // of the same video get distinct names.
           Logger.i(TAG, "Output file path: " + outputFile.getAbsolutePath()); 
        // 开始导出
           Logger.i(TAG, "Building transformer"); 
           // Re-encodes to H.264 video and AAC audio with trim optimization enabled, and allows up
           // to 30000 ms between muxer samples.
           Transformer transformer = new Transformer.Builder(context)
               .setVideoMimeType(MimeTypes.VIDEO_H264)
               .setAudioMimeType(MimeTypes.AUDIO_AAC)
                   .experimentalSetTrimOptimizationEnabled(true)
                   .setMaxDelayBetweenMuxerSamplesMs(30_000)
                   .build();
   
        // onCompleted still checks exportException and routes it to onError. onError prefers the
        // exception stored in the result and falls back to the one passed in. Neither callback
        // touches isExporting; polling stops once the transformer no longer reports an active
        // export.
        transformer.addListener(new Transformer.Listener() {
            @OptIn(markerClass = UnstableApi.class)
            @Override
            public void onCompleted(Composition composition, ExportResult exportResult) {
                // 导出完成
                Logger.i(TAG, "Export completed successfully: " + outputFile.getAbsolutePath()); 
                if (exportResult.exportException != null) {
                      Logger.e(TAG,  "导出异常："+ exportResult.exportException.getMessage(),exportResult.exportException);
                      listener.onError(exportResult.exportException);
                      return;
                }
                listener.onCompleted(BaseResult.success(true), outputFile.getAbsolutePath());
                Logger.i(TAG, "成功导出:" + outputFile.getAbsolutePath());
            }
@OptIn(markerClass = UnstableApi.class)
            @Override
            public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                // 错误处理
                Logger.e(TAG, "Export failed with error: " + exportException.getMessage(), exportException); 
                if(exportResult != null && exportResult.exportException != null){
                    Logger.e(TAG, "Export result: " + gson.toJson(exportResult));
                    listener.onError(exportResult.exportException);
                }else{
                    listener.onError(exportException);
                }
            }
        });

           // 启动导出
           Logger.i(TAG, "Starting transformer for export");
           // Only begins the export; the outcome arrives later through the listener registered
           // above.
           transformer.start(composition, outputFile.getAbsolutePath());
           
           // 在transformer.start()后添加进度监控
           ProgressHolder progressHolder = new ProgressHolder();
        // Set after start, so the first poll finds the flag already true.
        isExporting.set(true);

        // Re-posts itself every 500 ms while the transformer reports an available, waiting or
        // unavailable state. Any other state clears the flag and ends the loop. Only the available
        // state forwards a value to onProgress, namely the 0 to 100 percentage from
        // ProgressHolder.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isExporting.get()) {
                    // 如果不再导出，停止进度更新
                    Logger.i(TAG, "Export stopped or completed"); 
                    return;
                }

                // progressHolder is filled only when this returns PROGRESS_STATE_AVAILABLE, so its
                // value is read only in that branch.
                int progressState = transformer.getProgress(progressHolder);
                switch (progressState) {
                    case Transformer.PROGRESS_STATE_AVAILABLE:
                        Logger.i(TAG, "Progress update: " + progressHolder.progress);
                        listener.onProgress(progressHolder.progress);
                        scheduleNextProgressUpdate();
                        break;

                    case Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY:
                        // 等待进度可用
                        Logger.i(TAG, "Waiting for progress availability"); 
                        scheduleNextProgressUpdate();
                        break;

                    case Transformer.PROGRESS_STATE_UNAVAILABLE:
                        // 进度不可用
                        Logger.i(TAG, "Progress unavailable"); 
                        scheduleNextProgressUpdate();
                        break;

                    default:
                        // 其他状态（如没有进行中的导出）停止进度更新
                        Logger.i(TAG, "Export finished or encountered an error, stopping progress updates"); 
                        isExporting.set(false);
                        break;
                }
            }

            private void scheduleNextProgressUpdate() {
                // 每500毫秒检查一次进度
                progressHandler.postDelayed(this, 500);
            }
        });
   }

}
