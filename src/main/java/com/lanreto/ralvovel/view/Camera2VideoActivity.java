/*
 * Records 1920x1080 MP4 video from the first back-facing camera and, in parallel, feeds smaller
 * YUV frames to a tracking processor, then uploads the recording's metadata and moves to the
 * result screen. The control path runs from openCamera, which checks frame-rate support, starts
 * the background thread and sizes the ImageReader, through cameraStateCallback to
 * createCameraPreview and startPreview. The start button calls startRecordingVideo, which prepares
 * the MediaRecorder and processor, starts a consumer thread and rebuilds the session with a
 * recorder surface. The ImageReader listener pushes frames into the bounded frameQueue, and
 * runConsumerLoop takes them off to processImage. stopRecordingVideo stops the recorder, drains
 * the queue, finishes the processor and uploads; the recordingVideo and isProcessing flags, plus
 * the activity's monitor, coordinate these threads.
 */
package com.lanreto.ralvovel.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.callbacks.ShareResponseRunnable;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.traker.TrackerTennis;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.FastYuvConverter;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.MediaNotify;
import com.lanreto.ralvovel.utils.RetryUploadRecordVideoInfoUtil;
import com.lanreto.ralvovel.utils.TimeTransformUtil;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import tennis.tracking.FrameCaptureProcessor;
import tennis.tracking.TfliteModelHolder;
import tennis.tracking.TrackPostProcessor;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Work runs on three threads: the UI thread (buttons, lifecycle, start and stop), the
 * "CameraBackground" handler thread (camera and session callbacks, ImageReader listener) and a
 * per-recording "CameraImageProcessor" thread that consumes queued frames.
 */
public class Camera2VideoActivity extends AppCompatActivity {
    private static final String TAG = "Camera2Video";
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    /**
     * The preview size becomes the TextureView buffer size in createCameraPreview; the record size
     * goes to MediaRecorder.setVideoSize and into the uploaded videoInfo.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    private static final int RECORD_WIDTH = 1920;
    private static final int RECORD_HEIGHT = 1080;

    /**
     * Defaults for the ImageReader size; chooseAlgorithmSize keeps them only when it finds no
     * better YUV_420_888 output size.
     */
    private static final int ALGORITHM_WIDTH = 854;
    private static final int ALGORITHM_HEIGHT = 480;

    /**
     * Maximum number of Images the ImageReader can hand out at once; the drop-oldest rule in the
     * reader listener is derived from this count, so changing it changes how deep frameQueue can
     * grow.
     */
    private static final int IMAGE_READER_BUFFERS = 5;

    /**
     * Vendor-specific keys, built from their string names. The request key is set only when
     * vendorHfpsSupported is true, to 1 at 60 fps and 0 otherwise; the two characteristic keys are
     * only read, in detectVendorHfps60.
     */
    private static final CaptureRequest.Key<Integer> KEY_MTK_HFPS_MODE =
            new CaptureRequest.Key<>("com.mediatek.streamingfeature.hfpsMode", Integer.class);
    private static final android.hardware.camera2.CameraCharacteristics.Key<int[]> KEY_MTK_HFPS_MODES =
            new android.hardware.camera2.CameraCharacteristics.Key<>(
                    "com.mediatek.streamingfeature.availableHfpsModes", int[].class);
    private static final android.hardware.camera2.CameraCharacteristics.Key<int[]> KEY_MTK_HFPS_MAX_RES =
            new android.hardware.camera2.CameraCharacteristics.Key<>(
                    "com.mediatek.streamingfeature.availableHfpsMaxResolutions", int[].class);
    /**
     * Recomputed by detectVendorHfps60 on each openCamera; when true, isFrameRateSupported accepts
     * 60 fps even if no AE target range contains 60.
     */
    private boolean vendorHfpsSupported = false;

    TextView recordingTimeText;

    private TextureView textureView;
    ProgressDialogHelper progressDialog = new ProgressDialogHelper(this);

    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics cameraCharacteristics;
    private Surface previewSurface;
    private ImageReader imageReader;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private MediaRecorder mediaRecorder;
    private String videoPath;
    /**
     * True from a successful setup in startRecordingVideo until stopRecordingVideo begins; it
     * decides whether the reader listener queues frames or discards them, keeps the timer
     * rescheduling, and blocks the frame-rate toggle.
     */
    private boolean recordingVideo = false;

    private final Object processLock = new Object();
    private volatile Image pendingImage = null;
    /**
     * Total milliseconds spent in processImage during one recording; reset at start and logged at
     * stop.
     */
    private AtomicLong readCost = new AtomicLong(0);
    /**
     * Incremented once per reader callback while recording, before acquireNextImage, so the final
     * count used at stop also covers frames that were dropped from the queue.
     */
    private AtomicInteger frameNum = new AtomicInteger(0);
    /**
     * The producer's drop rule keeps the queue at three entries or fewer, so this capacity only
     * matters as the offer limit.
     */
    private static final int MAX_QUEUE_SIZE = 10;

    private Handler timerHandler = new Handler();
    private long recordingStartTime = 0;

    /**
     * Pairs of (frame index, Image). The reader listener is the only producer; the consumer thread
     * and stopRecordingVideo both remove entries. Whoever removes an entry must close its Image so
     * the reader's buffer is returned.
     */
    private final BlockingQueue<Tuple2<Integer, Image>> frameQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

    /**
     * Loop condition of runConsumerLoop. Set before the consumer thread starts and cleared at stop
     * or when starting fails, which ends the loop within one poll timeout.
     */
    private volatile boolean isProcessing = false;

    // 动态帧率
    private int FRAME_RATE = 60;

    // 统计录制实际帧率（基于 ImageReader 出帧间隔）
    private long fpsSampleStartNs = 0L;
    private long fpsSampleLastNs = 0L;
    private int  fpsSampleCount = 0;

    // 算法输入尺寸（以实际可用为准）
    private int algorithmWidth = ALGORITHM_WIDTH;
    private int algorithmHeight = ALGORITHM_HEIGHT;

    // OpenCV YUV 快速转换器
    private FastYuvConverter fastYuvConverter;

    // 实时精剪追踪 Processor（null 表示精剪模型未就绪，本次只录制视频）
    private FrameCaptureProcessor captureTrackProcessor;

    InitVideo4ClientReq videoInfo;  // 视频信息

    /**
     * Multiple of 90 in [0, 270], updated by orientationListener and read once per recording when
     * the recorder's orientation hint is computed.
     */
    private int deviceOrientation = 0;
    private OrientationEventListener orientationListener;

    static {
        org.opencv.android.OpenCVLoader.initDebug();
    }

    /**
     * Updates the elapsed-time label and reposts itself every second; once recordingVideo turns
     * false, the next run does not repost, so the updates stop within a second even without
     * removeCallbacks.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordingVideo) {
                String timeStr = TimeTransformUtil.formatMs((int) (System.currentTimeMillis() - recordingStartTime));
                recordingTimeText.setText(timeStr);
                timerHandler.postDelayed(this, 1000); // 每1000ms（1秒）实时更新一次
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2_video);

        textureView = findViewById(R.id.textureView);
        adjustTextureViewSize();

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives 360,
                // which the modulo below turns into 0.
                int rounded = (orientation + 45) / 90 * 90;
                deviceOrientation = rounded % 360;
            }
        };

        // 动态帧率 UI，点击在 30/60 帧之间切换
        TextView textFps = findViewById(R.id.textFps);
        textFps.setOnClickListener(v -> onTextViewClick(textFps, v));
        textFps.setText("帧率 " + FRAME_RATE);

        ImageButton startButton = findViewById(R.id.buttonStart);
        ImageButton stopButton = findViewById(R.id.buttonStop);
        recordingTimeText = findViewById(R.id.recordingTimeText);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // The recordingVideo check prevents a second start; startRecordingVideo repeats that check
        // under the monitor.
        startButton.setOnClickListener(v -> {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            recordingTimeText.setVisibility(View.VISIBLE);
            if (!recordingVideo) {
                startRecordingVideo();
            }
        });
        // stopRecordingVideo returns immediately when nothing is recording, so a stray tap only
        // toggles the buttons.
        stopButton.setOnClickListener(v -> {
            recordingTimeText.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            Logger.i(TAG, "手动停止录制");
            stopRecordingVideo();
        });
        View rootView = findViewById(R.id.root_layout);
        // 控制面板避开系统栏
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> handleWindowInsets(v, insets));

        // Bit mask of granted permissions: 1 for camera, 2 for microphone. 3 needs no request, 0
        // asks for both, 1 asks only for the microphone, and the default case (2) asks only for
        // the camera.
        int permissions = 0;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissions += 1;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            permissions += 2;
        }
        if (permissions != 3) {
            switch (permissions) {
                case 0:
                    Toast.makeText(Camera2VideoActivity.this, "为录制网球视频，请授予摄像头和麦克风权限", Toast.LENGTH_LONG).show();
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CAMERA_PERMISSION);
                    break;
                case 1:
                    Toast.makeText(Camera2VideoActivity.this, "为录制网球视频，请授予摄像头和麦克风权限", Toast.LENGTH_LONG).show();
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CAMERA_PERMISSION);
                    break;
                default:
                    Toast.makeText(Camera2VideoActivity.this, "为录制网球视频，请授予摄像头和麦克风权限", Toast.LENGTH_LONG).show();
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
        Logger.i(TAG,"OPEN Camera: first preview");
        // Without the camera permission openCamera returns before opening; after the permission
        // dialog closes, onResume calls it again because cameraDevice is still null.
        openCamera();
    }

    /**
     * Switches between 30 and 60 fps when not recording and the target is supported. An open
     * camera gets a fresh preview session, because fps controls are also passed as session
     * parameters, which only take effect when a session is created.
     */
    void onTextViewClick(TextView textFps, View v) {
        if (recordingVideo) return;
        int targetFps = FRAME_RATE == 30 ? 60 : 30;
        if (!isFrameRateSupported(targetFps)) {
            Toast.makeText(this, "设备不支持" + targetFps + "帧", Toast.LENGTH_SHORT).show();
            return;
        }
        FRAME_RATE = targetFps;
        textFps.setText("帧率 " + FRAME_RATE);
        Logger.i(TAG, "切换目标帧率=" + FRAME_RATE + ", vendorHfps=" + vendorHfpsSupported
                + ", aeRange=" + getTargetFpsRange(FRAME_RATE));
        if (cameraDevice != null) {
            createCameraPreview();
        }
    }

    /**
     * Returns the insets unconsumed so that other views still receive them; only the control
     * panel's top margin is adjusted.
     */
    WindowInsetsCompat handleWindowInsets(View v, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        applyTopMargin(findViewById(R.id.controlPanel), top);
        return insets;
    }

    /**
     * Each layout pass of the TextureView re-checks its aspect ratio through applyPreviewAspect.
     */
    private void adjustTextureViewSize() {
        textureView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            applyPreviewAspect(r - l, b - t);
        });
    }

    /**
     * Forces 16:9 by enlarging one side, never shrinking. A 2400x1080 view (ratio 2.22) gets
     * height 2400 / (16/9) = 1350; a 1080x2400 view gets width round(2400 * 16/9) = 4267. The 0.02
     * tolerance and the equality check stop the relayout started by setLayoutParams from
     * repeating.
     */
    private void applyPreviewAspect(int width, int height) {
        if (textureView == null || width <= 0 || height <= 0) return;
        final float targetRatio = 16f / 9f;
        float currentRatio = (float) width / height;
        if (Math.abs(currentRatio - targetRatio) < 0.02f) return;

        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        if (currentRatio > targetRatio) {
            height = Math.round(width / targetRatio);
        } else {
            width = Math.round(height * targetRatio);
        }

        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            textureView.setLayoutParams(params);
        }
    }

    /**
     * Needs a parent whose layout params are MarginLayoutParams; the cast throws otherwise.
     */
    private void applyTopMargin(View view, int marginTop) {
        if (view == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = marginTop;
        view.setLayoutParams(params);
    }

    /**
     * Opening the camera waits for the texture, because createCameraPreview returns early while
     * the TextureView is unavailable. Returning true from onSurfaceTextureDestroyed lets the
     * TextureView release the SurfaceTexture.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            Logger.i(TAG,"OPEN Camera: TextureView.SurfaceTextureListener onSurfaceTextureAvailable");
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) { }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) { return true; }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) { }
    };

    @SuppressLint("MissingPermission")
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // 选择后置摄像头
            String[] cameraIds = manager.getCameraIdList();
            // Takes the first back-facing camera in list order and keeps its characteristics for
            // all later capability queries.
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    cameraCharacteristics = characteristics;
                    break;
                }
            }

            // cameraId keeps any earlier value, so this check only fails when no back camera was
            // ever found.
            if (cameraId == null) {
                Toast.makeText(this, "找不到后置摄像头", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            vendorHfpsSupported = detectVendorHfps60();
            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Logger.i(TAG, "AE FPS ranges=" + Arrays.toString(fpsRanges)
                    + ", vendorHfps60=" + vendorHfpsSupported);
            // Lowers the target to 30 and refreshes the label when 60 fps is unavailable by either
            // route.
            if (!isFrameRateSupported(60)) {
                FRAME_RATE = 30;
                runOnUiThread(() -> {
                    if (findViewById(R.id.textFps) != null) {
                        ((TextView) findViewById(R.id.textFps)).setText("帧率 " + FRAME_RATE);
                    }
                });
            }

            startBackgroundThread();
            chooseAlgorithmSize();
            setupImageReader();

            manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            Toast.makeText(this, "相机访问错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: with AE ranges [15,30] and [30,30], 30 is supported through an AE range, and 60 is
     * supported only when the vendor check passed. Without characteristics, every rate is reported
     * unsupported.
     */
    private boolean isFrameRateSupported(int targetFps) {
        if (cameraCharacteristics == null) return false;
        if (hasAeRangeFor(targetFps)) {
            return true;
        }
        return targetFps >= 60 && vendorHfpsSupported;
    }

    /**
     * True when some AE target range has lower <= target <= upper; a missing key or any exception
     * counts as false.
     */
    private boolean hasAeRangeFor(int targetFps) {
        try {
            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges == null) return false;
            for (Range<Integer> range : fpsRanges) {
                if (range.getUpper() >= targetFps && range.getLower() <= targetFps) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs both a nonzero entry in the modes list and a max-resolution triple (width, height,
     * fps) of at least 1920x1080 at 60 fps or more. For example, [1920, 1080, 60] qualifies and
     * [1280, 720, 120] does not.
     */
    private boolean detectVendorHfps60() {
        if (cameraCharacteristics == null) return false;
        try {
            int[] modes = cameraCharacteristics.get(KEY_MTK_HFPS_MODES);
            int[] maxRes = cameraCharacteristics.get(KEY_MTK_HFPS_MAX_RES);
            boolean nonZeroMode = false;
            if (modes != null) {
                for (int mode : modes) {
                    if (mode != 0) {
                        nonZeroMode = true;
                        break;
                    }
                }
            }

            boolean supports60p = false;
            if (maxRes != null && maxRes.length >= 3) {
                // Reads the array as consecutive triples; the i + 2 bound skips a trailing
                // incomplete triple.
                for (int i = 0; i + 2 < maxRes.length; i += 3) {
                    int width = maxRes[i];
                    int height = maxRes[i + 1];
                    int fps = maxRes[i + 2];
                    if (fps >= 60 && width >= 1920 && height >= 1080) {
                        supports60p = true;
                        break;
                    }
                }
            }

            Logger.i(TAG, "Vendor HFPS modes=" + Arrays.toString(modes)
                    + ", maxRes=" + Arrays.toString(maxRes)
                    + ", hasOn=" + nonZeroMode
                    + ", has60=" + supports60p);
            return nonZeroMode && supports60p;
        } catch (IllegalArgumentException e) {
            Logger.i(TAG, "设备无 MTK HFPS vendor tag");
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The AE range is always set. The vendor mode is set only on devices that passed
     * detectVendorHfps60, and a refusal of that key is logged while the AE range stays in place.
     */
    private void applyFpsControls(android.hardware.camera2.CaptureRequest.Builder builder) {
        Range<Integer> aeRange = getTargetFpsRange(FRAME_RATE);
        builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);
        if (vendorHfpsSupported) {
            try {
                int mode = FRAME_RATE >= 60 ? 1 : 0;
                builder.set(KEY_MTK_HFPS_MODE, mode);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "设置 hfpsMode 失败: " + e.getMessage());
            }
        }
    }

    /**
     * Prefers an exact [t, t] range, then the containing range with the highest lower bound,
     * keeping the first on ties. For example, with [15,60] and [30,60] and target 60 it returns
     * [30,60]. When nothing contains the target, it returns [t, t] even though the device did not
     * list it.
     */
    private Range<Integer> getTargetFpsRange(int targetFps) {
        if (cameraCharacteristics == null) {
            return new Range<>(targetFps, targetFps);
        }
        Range<Integer>[] ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null) {
            return new Range<>(targetFps, targetFps);
        }
        Range<Integer> bestExact = null;
        Range<Integer> bestWide = null;
        for (Range<Integer> range : ranges) {
            if (range.getUpper() < targetFps || range.getLower() > targetFps) {
                continue;
            }
            if (range.getLower() == targetFps && range.getUpper() == targetFps) {
                bestExact = range;
                break;
            }
            if (bestWide == null || range.getLower() > bestWide.getLower()) {
                bestWide = range;
            }
        }
        if (bestExact != null) {
            return bestExact;
        }
        if (bestWide != null) {
            return bestWide;
        }
        return new Range<>(targetFps, targetFps);
    }

    /**
     * 在已知 cameraCharacteristics 的前提下，为算法输入选择一个最合适的尺寸：
     * 1. 优先 ALGORITHM_WIDTH x ALGORITHM_HEIGHT（854x480）；
     * 2. 其次 640x480；
     * 3. 若不存在 1 和 2，则在高 <= 480、宽 >= 640 的尺寸中选最大的一个；
     * 4. 仍找不到则保持默认值（ALGORITHM_WIDTH x ALGORITHM_HEIGHT）。
     */
    private void chooseAlgorithmSize() {
        // Only YUV_420_888 sizes are considered because that is the ImageReader's format. Example
        // for step 3: from 1280x720, 720x480 and 640x360 it picks 720x480. The two exact matches
        // return before the final log line.
        if (cameraCharacteristics == null) {
            return;
        }

        StreamConfigurationMap map = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return;
        }

        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            return;
        }

        // 首选: ALGORITHM_WIDTH x ALGORITHM_HEIGHT (16:9)
        Size preferred = new Size(ALGORITHM_WIDTH, ALGORITHM_HEIGHT);
        // 次优选: 640x480（4:3）
        Size fallback43 = new Size(640, 480);

        // 1) 精确匹配 16:9 首选尺寸
        for (Size s : sizes) {
            if (s.getWidth() == preferred.getWidth() && s.getHeight() == preferred.getHeight()) {
                algorithmWidth = s.getWidth();
                algorithmHeight = s.getHeight();
                return;
            }
        }

        // 2) 精确匹配 4:3 次优选（640x480）
        for (Size s : sizes) {
            if (s.getWidth() == fallback43.getWidth() && s.getHeight() == fallback43.getHeight()) {
                algorithmWidth = s.getWidth();
                algorithmHeight = s.getHeight();
                return;
            }
        }

        // 3) 在允许的范围内找一个接近 480p 的尺寸（高 <= 480, 宽 >= 640）
        int bestW = 0;
        int bestH = 0;
        for (Size s : sizes) {
            if (s.getHeight() <= ALGORITHM_HEIGHT && s.getWidth() >= 640) {
                if (bestH == 0 ||
                        s.getHeight() > bestH ||
                        (s.getHeight() == bestH && s.getWidth() > bestW)) {
                    bestW = s.getWidth();
                    bestH = s.getHeight();
                }
            }
        }
        if (bestW > 0 && bestH > 0) {
            algorithmWidth = bestW;
            algorithmHeight = bestH;
        }

        // 若仍未找到，则保留默认的 ALGORITHM_WIDTH / ALGORITHM_HEIGHT（854x480）
        Logger.i("Camera2Video",
                "Algorithm size: " + algorithmWidth + "x" + algorithmHeight);
    }

    /**
     * These callbacks run on backgroundHandler. onDisconnected clears the field only when it still
     * holds this device, so an older device does not clear a newer one; onError ends the activity.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            if (cameraDevice == camera) {
                cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            Toast.makeText(Camera2VideoActivity.this, "相机错误: " + error, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Builds a session with two outputs, preview and ImageReader, and leaves startPreview to the
     * configured callback. It silently does nothing until the texture, device and reader all
     * exist, and it is called again by onOpened and by the frame-rate toggle.
     */
    private void createCameraPreview() {
        try {
            if (textureView == null || !textureView.isAvailable() || cameraDevice == null || imageReader == null) {
                return;
            }
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) return;
            // The camera picks the preview stream size from this buffer size, so the preview
            // stream is 1280x720 whatever the view's size.
            surfaceTexture.setDefaultBufferSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);

            // The previous Surface and session are dropped before new ones are made, so each call
            // leaves exactly one preview surface and session in the fields.
            if (previewSurface != null) {
                previewSurface.release();
            }
            previewSurface = new Surface(surfaceTexture);

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());

            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed while the session was configuring; in that
                    // case the session is not kept and no request is issued.
                    if (cameraDevice == null) return;
                    captureSession = session;
                    startPreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) { }
            };

            createCaptureSessionWithFps(surfaces, sessionCallback, false);

        } catch (Exception e) {
            // 忽略相机配置错误
        }
    }

    /**
     * Passes a template request with fps controls as session parameters, so the rate is known when
     * the streams are configured. Callbacks run on the background handler, or inline when that
     * thread is gone. Any non-access exception falls back to the older surface-list API without
     * session parameters; the repeating requests still carry the fps controls.
     */
    private void createCaptureSessionWithFps(List<Surface> surfaces,
                                             CameraCaptureSession.StateCallback callback,
                                             boolean forRecording) {
        try {
            List<OutputConfiguration> outputs = new ArrayList<>(surfaces.size());
            for (Surface surface : surfaces) {
                outputs.add(new OutputConfiguration(surface));
            }
            int template = forRecording
                    ? android.hardware.camera2.CameraDevice.TEMPLATE_RECORD
                    : android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW;
            android.hardware.camera2.CaptureRequest.Builder paramsBuilder =
                    cameraDevice.createCaptureRequest(template);
            applyFpsControls(paramsBuilder);

            SessionConfiguration sessionConfig = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputs,
                    command -> {
                        if (backgroundHandler != null) {
                            backgroundHandler.post(command);
                        } else {
                            command.run();
                        }
                    },
                    callback
            );
            sessionConfig.setSessionParameters(paramsBuilder.build());
            Logger.i(TAG, "createCaptureSession fps=" + FRAME_RATE
                    + " range=" + getTargetFpsRange(FRAME_RATE)
                    + " hfps=" + (vendorHfpsSupported && FRAME_RATE >= 60)
                    + " recording=" + forRecording);
            cameraDevice.createCaptureSession(sessionConfig);
        } catch (android.hardware.camera2.CameraAccessException e) {
            // 忽略相机访问错误
        } catch (Exception e) {
            // 回退到旧 API，至少画面能出
            try {
                cameraDevice.createCaptureSession(surfaces, callback, backgroundHandler);
            } catch (android.hardware.camera2.CameraAccessException ignored) {
            }
        }
    }

    /**
     * Streams every frame to both the preview and the ImageReader even before recording, which is
     * why the reader listener must close frames when not recording.
     */
    private void startPreview() {
        try {
            if (captureSession == null || cameraDevice == null) return;

            android.hardware.camera2.CaptureRequest.Builder previewBuilder = cameraDevice.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(imageReader.getSurface());
            applyFpsControls(previewBuilder);

            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (android.hardware.camera2.CameraAccessException e) {
            // 忽略预览错误
        }
    }

    /**
     * Scales linearly from 6 Mbps at 30 fps: 30 gives 6,000,000 and 60 gives 12,000,000 bits per
     * second.
     */
    private int calculateBitrate(int frameRate) {
        final int baseBitRate = 6000000;      // 1080p@30fps 保持约 6Mbps
        final int baseFrameRate = 30;         // 参考基准帧率
        return baseBitRate * frameRate / baseFrameRate;
    }

    private void setupMediaRecorder() throws IOException {
        // A recorder left by a start that failed later (e.g. the session did not configure) is
        // released before a new one replaces it.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires sources before the output format and the format before the file
        // and encoder settings, with prepare last; the calls below keep that order.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // 实时精剪追踪：精剪模型就绪时创建，否则用 null 表示本次只录制视频
        TrackerTennis tracker = TrackerTennis.getInstance();
        // The processor needs videoInfo's point-file path, so buildVideoInfo must run before this
        // method, as startRecordingVideo does.
        if (tracker != null && tracker.getDetector() != null) {
            String resPath = videoInfo.getPointFilePath();
            TfliteModelHolder preciseModel = tracker.getDetector();
            FrameCaptureProcessor processor = new FrameCaptureProcessor();
            // The blank frame is a 288-row by 512-column single-channel float Mat, because Mat
            // takes rows (inputSize[1]) before columns (inputSize[0]).
            int[] inputSize = {512, 288};
            processor.inputSize = inputSize;
            processor.frameBuffer = new Mat[60];
            processor.preprocessTime = new AtomicLong();
            processor.inferenceTime = new AtomicLong();
            processor.postprocessTime = new AtomicLong();
            processor.bufferSize = 0;
            processor.futures = new ArrayList<>();
            processor.startTime = System.currentTimeMillis();
            processor.model = preciseModel;
            // 空白帧，填充为全 0
            Mat blankFrame = processor.blankFrame = new Mat(inputSize[1], inputSize[0], CvType.CV_32FC1);
            Scalar fill = new Scalar(0.0, 0.0, 0.0, 0.0);
            blankFrame.setTo(fill);
            // One worker thread with room for three waiting tasks; further tasks go to the given
            // rejection handler.
            processor.executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(3), new ShareResponseRunnable(1));
            processor.postProcessor = new TrackPostProcessor(resPath, inputSize);
            captureTrackProcessor = processor;
        } else {
            captureTrackProcessor = null;
            Logger.w(TAG, "精剪模型未就绪，本次仅录制视频不做实时回合检测");
        }

        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        // Capture rate equals the playback frame rate, so the output is not time-lapse or slow
        // motion.
        mediaRecorder.setCaptureRate(FRAME_RATE);
        mediaRecorder.setVideoSize(RECORD_WIDTH, RECORD_HEIGHT);
        mediaRecorder.setVideoEncodingBitRate(calculateBitrate(FRAME_RATE));
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(128000);  // 比特率（128kbps）
        mediaRecorder.setAudioSamplingRate(44100);      // 采样率（44.1kHz）
        mediaRecorder.setAudioChannels(2);              // 双声道

        int orientationHint = recordingOrientationHint();
        mediaRecorder.setOrientationHint(orientationHint);
        Logger.i(TAG, "orientationHint=" + orientationHint + " device=" + deviceOrientation);

        // prepare can throw IOException; startRecordingVideo catches it, releases the recorder and
        // restores the preview.
        mediaRecorder.prepare();
    }

    /**
     * If the sensor does not report an orientation, 90 is assumed. Landscape device positions (90
     * or 270) add the device angle to the sensor angle, so with a sensor at 90 device 90 gives 180
     * and device 270 gives 0. Otherwise, with a sensor at 90: device 0 gives 90, and device
     * 180 gives (90 - 180 + 360) % 360 = 270.
     */
    private int recordingOrientationHint() {
        int sensorOrientation = 90;
        if (cameraCharacteristics != null) {
            Integer value = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (value != null) {
                sensorOrientation = value;
            }
        }
        if (deviceOrientation == 90 || deviceOrientation == 270) {
            return (sensorOrientation + deviceOrientation) % 360;
        }
        return (sensorOrientation - deviceOrientation + 360) % 360;
    }

    /**
     * Idempotent. The handler is built from the looper only after start(), when the looper exists.
     */
    private void startBackgroundThread() {
        if (backgroundThread != null) return;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages run before the looper stops; the fields are cleared
     * only after join returns and stay set if the join is interrupted.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Replaces any previous reader. The old reader's surface becomes unusable, which is why
     * openCamera calls this before opening the device and letting a new session pick up the new
     * surface.
     */
    private void setupImageReader() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // 使用算法输入宽高
        imageReader = ImageReader.newInstance(algorithmWidth, algorithmHeight, ImageFormat.YUV_420_888, IMAGE_READER_BUFFERS);
        fastYuvConverter = new FastYuvConverter(algorithmWidth, algorithmHeight);

        imageReader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                // While recording, acquireNextImage keeps every frame in order for the queue;
                // otherwise acquireLatestImage plus close returns buffers at once, since the
                // reader can hold only five Images.
                if(recordingVideo){
                    int currentFrame = frameNum.incrementAndGet(); // 原子递增
                    image = reader.acquireNextImage();

                    if (image != null) {
                        long frameTsNs = image.getTimestamp();
                        // The first timestamp is captured once per recording because
                        // startRecordingVideo resets it to 0.
                        if (fpsSampleStartNs == 0L) {
                            fpsSampleStartNs = frameTsNs;
                        }
                        fpsSampleLastNs = frameTsNs;
                        fpsSampleCount++;

                        // Example with five buffers: three queued, one held by the consumer and
                        // this new frame make five in use; dropping the oldest frees one, so the
                        // next acquire does not exceed the limit.
                        synchronized (frameQueue) {
                            // Drop-oldest also runs at IMAGE_READER_BUFFERS - 2 queued images: one more
                            // is held by the consumer and one is this frame, so the next acquire still fits.
                            if (frameQueue.remainingCapacity() == 0
                                    || frameQueue.size() >= IMAGE_READER_BUFFERS - 2) {
                                // 队列已满或读取缓冲将耗尽时丢弃最旧的一帧
                                Tuple2<Integer, Image> tuple = frameQueue.poll();
                                if (tuple != null){
                                    tuple.getT2().close();
                                    Logger.w(TAG, "丢弃"+tuple.getT1()+"帧");
                                }
                            }
                            // offer fails only when the queue is full; the frame is then closed so
                            // its buffer returns to the reader.
                            boolean isNew = frameQueue.offer(Tuple2.of(currentFrame, image));
                            if (!isNew) {
                                Logger.w(TAG, "放入队列失败："+currentFrame);
                                image.close();
                            }
                        }
                    }
                } else {
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                }
            } catch (Exception e) {
                // 忽略帧获取错误
                if (image != null) {
                    image.close();
                }
            }
        }, backgroundHandler);
    }

    /**
     * A new thread is started for each recording and ends once isProcessing turns false.
     */
    private void startConsumerThread() {
        Thread consumerThread = new Thread(this::runConsumerLoop);
        consumerThread.setName("CameraImageProcessor");
        consumerThread.setPriority(Thread.MAX_PRIORITY);
        consumerThread.start();
    }

    /** 消费帧队列，直到 isProcessing 为 false */
    private void runConsumerLoop() {
        while (isProcessing) {
            try {
                // The 15 ms timeout lets the loop re-check isProcessing regularly even when no
                // frames arrive.
                Tuple2<Integer, Image> tupl = this.frameQueue.poll(15, TimeUnit.MILLISECONDS);
                if (tupl != null) {
                    processImage(tupl);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // 继续处理下一帧
            }
        }
    }
    /** 处理单帧图像：YUV→Mat，交给 Processor 精剪（若 Processor 非 null）或本次不做检测，并释放 Image */
    private void processImage(Tuple2<Integer, Image> tupl) {
        long start = System.currentTimeMillis();
        Image image = tupl.getT2();
        try {
            if (image != null) {
                if (fastYuvConverter != null) {
                    int index = tupl.getT1();
                    long t0 = System.currentTimeMillis();
                    Mat textureMat = fastYuvConverter.convert(image);
                    long styleTime = System.currentTimeMillis();
                    if (captureTrackProcessor != null) {
                        captureTrackProcessor.onFrameAvailable(
                                textureMat,
                                0,
                                image.getWidth(),
                                image.getHeight(),
                                index,
                                index,
                                -1,
                                FRAME_RATE / 30 - 1,
                                FRAME_RATE
                        );
                    }
                }
            }
        } catch (Exception e) {
            // 精剪分析异常不影响录制，只捕获避免崩溃
        } finally {
            if (image != null) {
                image.close();
            }
            readCost.addAndGet(System.currentTimeMillis() - start);
        }
    }

    /**
     * Synchronized with stopRecordingVideo and with the record session's onConfigured.
     * buildVideoInfo must come first because it sets videoPath and the point-file path used by
     * setupMediaRecorder. The preview session is closed before a new session takes the recorder's
     * surface.
     */
    private synchronized void startRecordingVideo() {
        if (cameraDevice == null) return;
        if (recordingVideo) return;

        try {
            buildVideoInfo();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            setupMediaRecorder();
        } catch (Exception e) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            Toast.makeText(this, "开始录制失败", Toast.LENGTH_SHORT).show();
            createCameraPreview();
            return;
        }

        // 标记开始
        isProcessing = true;
        recordingVideo = true;
        EventLogUtil.log(new EventLog("CAPTURE_VIDEO", "帧率：" + FRAME_RATE, "系统版本: " + Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, "SDK:"+ Build.VERSION.SDK_INT, TennisApp.version));
        recordingStartTime = System.currentTimeMillis();
        timerHandler.post(timerRunnable);
        readCost.set(0);
        frameNum.set(0);
        fpsSampleStartNs = 0L;
        fpsSampleLastNs = 0L;
        fpsSampleCount = 0;
        try {
            // 启动消费者线程（消费帧队列）
            startConsumerThread();

            // The recorder's surface is valid only after prepare, which setupMediaRecorder has
            // already called.
            Surface recorderSurface = mediaRecorder.getSurface();
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(recorderSurface);
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());

            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    Logger.i(TAG, "createCaptureSession::onConfigured recording fps=" + FRAME_RATE);
                    // Taking the monitor means a concurrent stop either finishes before this block
                    // or waits until the recorder has started. If stop already ran, recordingVideo
                    // is false and the recorder is not started, but the session is kept so
                    // closeCamera can close it.
                    synchronized (Camera2VideoActivity.this) {
                        captureSession = session;
                        // Recording may have been stopped while the session was configuring.
                        if (!recordingVideo) return;
                        updatePreviewForRecording();
                        // The recorder starts after the repeating request is issued, so frames
                        // reach its surface from the first one.
                        mediaRecorder.start();
                    }
                    TennisApp.refreshHome = true;
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    recordingVideo = false;
                    isProcessing = false;
                    runOnUiThread(() -> Toast.makeText(Camera2VideoActivity.this, "录制会话配置失败", Toast.LENGTH_SHORT).show());
                }
            };

            createCaptureSessionWithFps(surfaces, sessionCallback, true);

        } catch (Exception e) {
            // 若开始失败，恢复状态
            recordingVideo = false;
            isProcessing = false;
            Toast.makeText(this, "开始录制失败", Toast.LENGTH_SHORT).show();
            createCameraPreview();
        }
    }

    /**
     * 录制时的重复请求：同时输出到录像、预览和算法 ImageReader
     */
    private void updatePreviewForRecording() {
        // The fps controls are applied again to each repeating request because session parameters
        // only affect stream configuration.
        try {
            android.hardware.camera2.CaptureRequest.Builder recordBuilder = cameraDevice.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_RECORD);
            recordBuilder.addTarget(mediaRecorder.getSurface());
            recordBuilder.addTarget(previewSurface);
            recordBuilder.addTarget(imageReader.getSurface());
            recordBuilder.set(android.hardware.camera2.CaptureRequest.CONTROL_MODE, android.hardware.camera2.CameraMetadata.CONTROL_MODE_AUTO);
            applyFpsControls(recordBuilder);

            captureSession.setRepeatingRequest(recordBuilder.build(), null, backgroundHandler);
        } catch (android.hardware.camera2.CameraAccessException e) {
            // 忽略录制错误
        }
    }

    /**
     * Clearing recordingVideo first stops the reader listener from queueing and stops the timer
     * from reposting. mediaRecorder.stop throws when no valid data was recorded, leaving ok false.
     * The recorder is reset and released in all cases.
     */
    private synchronized void stopRecordingVideo(){
        if (!recordingVideo) return;
        Logger.i(TAG, "停止录制视频");
        recordingVideo = false;
        progressDialog.showProgress("视频回合计算中", "");
        int progress = 0;
        boolean ok = false;
        try {
            Logger.i("Camera2Video", "视频读取转换花费(ms)："+this.readCost.get());
            if (this.mediaRecorder != null){
                this.mediaRecorder.stop();
                ok = true;
            }
            MediaNotify.notifyMediaScanner(this.videoPath,this);
            logActualRecordingFps();
            Toast.makeText(this, "视频已保存", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 忽略停止时的小问题
        } finally {
            if (this.mediaRecorder != null) {
                try {
                    if (ok) {
                        this.mediaRecorder.reset();
                    } else {
                        this.mediaRecorder.reset();
                    }
                } catch (Exception ignored) { }
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        }
        // Start paths that failed cleared isProcessing, so the drain, processor finish and upload
        // run only for a recording whose session was set up.
        if (!isProcessing) return;    // 未录制成功
        isProcessing = false;
        timerHandler.removeCallbacks(timerRunnable);
        // 阻塞处理队列中剩余的帧
        try {
            // Drains leftover frames on this thread; the consumer may still be polling for up to
            // one timeout, but each queued entry is removed and processed by only one of them.
            // Progress rises by 5 per iteration.
            while (!this.frameQueue.isEmpty()) {
                Tuple2<Integer, Image> tuple = frameQueue.poll(100, TimeUnit.MILLISECONDS);
                if (tuple != null) {
                    processImage(tuple);
                }
                this.progressDialog.updateProgress(progress+=5, "", "算法分析中");
            }
        } catch (InterruptedException e) {
            Logger.w(TAG, "队列被打断，但不重要。");
        }
        if (captureTrackProcessor != null) {
            this.progressDialog.updateProgress(50, "", "算法分析中");
            // Called only when a processor exists, rally first and decoding second; both receive
            // frameNum, the count of reader callbacks during the recording.
            captureTrackProcessor.onRallyFinished(0, frameNum.get(), FRAME_RATE / 30 - 1, 1, frameNum.get());
            this.progressDialog.updateProgress(60, "", "算法分析中");
            captureTrackProcessor.onDecodingFinished(frameNum.get(), frameNum.get(), FRAME_RATE);
            this.progressDialog.updateProgress(70, "", "算法分析中");
        }
        this.progressDialog.updateProgress(75, "", "算法分析中");
        // 获取并打印视频文件信息（大小、时长）
        File videoFile = new File(videoPath);
        // Size and duration replace the -1 placeholders from buildVideoInfo. The upload runs only
        // when the recorder stopped cleanly and the file exists.
        if (ok && videoFile.exists()) {

            long videoSize = videoFile.length();
            videoInfo.setVideoSize(videoSize);

            long videoDuration = getVideoDuration(videoPath);
            videoInfo.setVideoDuration(videoDuration);

            Logger.i(TAG, "视频文件信息 - 路径: " + videoPath + ", 大小: " + videoSize + " bytes, 时长: " + videoDuration + " ms");
            // The callback receives the server's video id; invokeJumpToVideoDetail treats null as
            // a failed analysis.
            RetryUploadRecordVideoInfoUtil.callServer(this, videoFile, videoInfo, videoId -> invokeJumpToVideoDetail(videoId));
        } else {
            // The progress dialog cannot be cancelled, so a failed recording ends it with a close
            // button.
            this.progressDialog.showError("视频录制失败");
        }
    }

    /**
     * 通过 ImageReader 的帧时间戳统计录制阶段的实际帧率，并读取最终生成的视频文件帧率。
     */
    private void logActualRecordingFps() {
        // Example: 301 frames whose timestamps span 5.0 s give 301 / 5.0 = 60.2. Fewer than two
        // samples, or no time span, leave -1.00 in the log.
        double imageFps = -1.0;
        if (fpsSampleCount > 1 && fpsSampleLastNs > fpsSampleStartNs) {
            double durationSec = (fpsSampleLastNs - fpsSampleStartNs) / 1_000_000_000.0;
            imageFps = (fpsSampleCount * 1.0) / durationSec;
        }

        String capturedFrameRateStr = null;
        if (videoPath != null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(videoPath);
                // The capture frame-rate key can be absent from the file, in which case the log
                // shows null.
                capturedFrameRateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            } catch (Exception e) {
                Logger.w(TAG, "读取成片帧率失败: " + e.getMessage());
            } finally {
                try {
                    mmr.release();
                } catch (Exception ignored) {
                }
            }
        }

        Logger.i(TAG, "录制帧率核对 target=" + FRAME_RATE
                + ", imageReaderFps=" + String.format(Locale.US, "%.2f", imageFps)
                + ", samples=" + fpsSampleCount
                + ", fileCaptureFps=" + capturedFrameRateStr
                + ", vendorHfps=" + vendorHfpsSupported);
    }

    /**
     * 获取视频文件时长（ms）
     */
    private long getVideoDuration(String videoPath) {
        // Returns 0 when the file cannot be read, the duration key is missing or the value is not
        // a number; the caller stores that 0 as the video duration.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0L;
        try {
            retriever.setDataSource(videoPath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                duration = Long.parseLong(durationStr);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return duration;
    }

    /**
     * A non-null id shows a success dialog, which opens the detail screen when confirmed. A null
     * id shows an error, posts a toast to the UI thread and goes straight to the home screen.
     */
    private void invokeJumpToVideoDetail(String videoId) {
        if(videoId != null) {
            // 展示成功提示，确认后进入视频详情
            this.progressDialog.showSuccess("分析成功", result -> jumpToVideoDetail(videoId));
            return;
        }
        // 失败时回到首页
        this.progressDialog.showError("回合计算失败，拍摄内容没有丢失，你可以开启网络后，在首页重新处理。");
        this.runOnUiThread(this::showAnalysisFailedToast);
        this.jumpToHome();
    }

    /**
     * Passes the id as the "videoId" extra and finishes this activity so it leaves the back stack.
     */
    private void jumpToVideoDetail(String videoId) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("videoId", videoId);
        startActivity(intent);
        this.finish();
    }

    private void showAnalysisFailedToast() {
        Toast.makeText(this, "回合计算失败，开启网络后，可在首页重新处理。", Toast.LENGTH_SHORT).show();
    }

    private void jumpToHome() {
        Intent mainIntent = new Intent(this, HomeActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Sets videoPath and a fresh videoInfo for each recording. The file name has one-second
     * resolution, while the video id uses the millisecond clock.
     */
    private InitVideo4ClientReq buildVideoInfo() {
        // 生成视频ID和文件路径
        String timestamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.getDefault()).format(new java.util.Date());
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File appDir = new File(dcimDir, "挥动网球");
        if (!appDir.exists()) appDir.mkdirs();
        String fileName = "挥动拍摄-" + timestamp + ".mp4";
        File videoFile = new File(appDir, fileName);
        videoPath = videoFile.getAbsolutePath();

        videoInfo = new InitVideo4ClientReq();
        videoInfo.setVideoId("VCR" + System.currentTimeMillis()); // 以时间戳区分
        videoInfo.setVideoPath(videoPath);
        videoInfo.setTitle(fileName);
        videoInfo.setPointFilePath(generateResPath(this, fileName));
        videoInfo.setVideoSource("record");
        videoInfo.setVideoSize(-1L);
        videoInfo.setVideoDuration(-1L);
        // Stores the target rate (for example 60), not the measured one.
        videoInfo.setVideoFps(new BigDecimal(FRAME_RATE));
        videoInfo.setVideoWidth(RECORD_WIDTH); // 1920
        videoInfo.setVideoHeight(RECORD_HEIGHT); // 1080
        videoInfo.setCaptureTime(System.currentTimeMillis()); // 默认拍摄时间为当前时间
        return videoInfo;
    }

    private String generateResPath(Context context, String fileName) {
        return context.getCacheDir() + "/point-" + fileName + ".txt";
    }

    /**
     * Releases in dependency order, session before device and reader before the preview surface,
     * and nulls each field so openCamera and createCameraPreview rebuild them.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        if (textureView.isAvailable()) {
            Logger.i(TAG,"OPEN Camera: onResume");
            if (cameraDevice == null) {
                openCamera();
            }
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (recordingVideo) {
            Logger.i(TAG,"onDestroy-停止录制");
            stopRecordingVideo();
        }

        synchronized (processLock) {
            if (pendingImage != null) {
                pendingImage.close();
                pendingImage = null;
            }
        }

        closeCamera();
        stopBackgroundThread();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }
}
