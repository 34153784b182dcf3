/*
 * Turns a chosen video into an audio file and a rally result, with all work on one background
 * thread. Both public entry points queue a job on the single executor. The job resolves the name,
 * size and capture time from the Uri. It opens the video, copying it into app storage when needed,
 * reads track metadata and extracts the audio track as M4A, MP3 or WAV. It may then resample the
 * audio to 16 kHz with FFmpeg. The audio is then sent to the server in 1 MB chunks and polled
 * until status 2, or it goes through the local rally detector with upload as the fallback.
 * processVideo also registers the video first, with a duplicate pre-check unless reloading, and
 * uploads a cover frame at the end. Progress runs 0–65 for extraction, 65–85 for chunk upload and
 * 85–100 for rally computation.
 */
package com.lanreto.ralvovel.utils;

import app.audio.AudioTrackerTennis;
import app.audio.InferenceResult;
import app.callbacks.RallyDetector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.gson.Gson;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.req.PreCheckExistsVideoReq;
import com.lanreto.ralvovel.api.req.UpdateCoverReq;
import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.InitVideo4ClientResp;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.traker.VideoAnalysisProgress;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * 音频处理核心服务（Java实现）
 * 功能：视频→音频提取(MP3/M4A/WAV)→分片上传或本地推理→状态轮询
 * 线程模型：单线程 ExecutorService 异步执行，回调在工作线程中触发
 */
public class AudioProcessingHelper {
    private static final String TAG = "AudioProcessingHelper";
    /**
     * Size of each upload slice, and also the capacity of the sample buffers used by the WAV and
     * M4A extractors.
     */
    private static final int CHUNK_SIZE = 1024 * 1024; // 1MB
    private final Context context;
    private final ServerApi serverApi;
    /**
     * A single-thread executor makes runs queue: two processVideo calls run one after the other.
     * They never overlap on the shared cache file paths or on the local tracker reached from this
     * helper.
     */
    private final ExecutorService executorService;
    Activity activity;

    // 回调接口定义
    public interface ProgressCallback {
        /**
         * progress is an integer from 0 to 100. stage is a short label such as the chunk counter
         * "分析：2/3", and message repeats the percentage.
         */
        void onProgressUpdate(int progress, String stage, String message);
    }

    /**
     * Pairs an opened extractor with the Uri that actually backs it: either the original or a file
     * Uri for a local copy. fileLength is 0 when the source was opened directly, and the real
     * copied length otherwise. processVideoFile uses fileLength only when the size taken from the
     * Uri was not positive.
     */
    public static final class OpenedVideo {
        final MediaExtractor extractor;
        final Uri uri;
        final long fileLength;

        public OpenedVideo(MediaExtractor extractor, Uri uri, long fileLength) {
            this.extractor = extractor;
            this.uri = uri;
            this.fileLength = fileLength;
        }
    }

    public interface SuccessCallback {
        /**
         * rallyResult can be null when detectLocalGpu reaches its final return without throwing.
         */
        void onSuccess(String videoId, AudioRallyResult rallyResult);
    }

    public interface ErrorCallback {
        void onError(String message);
    }

    public interface ExistsCallback {
        /**
         * existsId is the non-null string returned by the server pre-check for an already known
         * video.
         */
        void exists(String existsId);
    }

    /**
     * Outcome of processVideoFile. error holds the cause whenever audioExtractionSuccess is false.
     * existsVideo is set before the duplicate exception, so callers can stop quietly.
     * originalSampleRate becomes 16000 once resampling succeeds, and outputPath then points at the
     * resampled file.
     */
    public static class VideoProcessResult {
        int originalSampleRate;
        String outputPath;
        InitVideo4ClientReq videoInfo;
        boolean wav;
        boolean audioExtractionSuccess = false;
        boolean existsVideo = false;
        Exception error = null;

        /**
         * Only this class creates instances; a fresh one starts with extraction marked
         * unsuccessful and no error.
         */
        private VideoProcessResult() {}
    }

    /**
     * Content resolver queries, cache directory and files directory all go through the application
     * context taken here. The executor is created once per helper and lives until destroy.
     */
    public AudioProcessingHelper(Activity activity, ServerApi serverApi) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.serverApi = serverApi;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // shutdown lets the running job and any queued jobs finish. Any execute call after this
        // throws RejectedExecutionException from the executor.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * 视频处理主方法（同步流水线：提取→初始化→上传音频→上传封面）
     */
    public void processVideo(
            Uri videoUri,
            String uploadType,
            boolean isReload,
            @Nullable ProgressCallback progressCallback,
            @Nullable SuccessCallback successCallback,
            @Nullable ExistsCallback existsCallback,
            @Nullable ErrorCallback errorCallback
    ) {
        // Returns at once; every step below runs on the worker thread, and so does every callback.
        executorService.execute(() -> {
            try {
                // The file name is never null because of the fallbacks in
                // getFileNameAndCreateTimeFromUri, but it is still checked for blankness.
                Tuple2<String, Long> tuple2 = getFileNameAndCreateTimeFromUri(context, videoUri);
                // May be -1 when no size source works; processVideoFile then tries the length of a
                // copied local file instead.
                long videoSize = getFileSizeFromUri(context, videoUri);
                if (isBlank(tuple2.getT1())) {
                    throw new RuntimeException("无法获取视频文件名，请重新选择视频");
                }
                // Only the resource value "local", in any case, selects on-device inference. Any
                // other value, including null, selects the server upload path.
                boolean audioLocalDeal = "local".equalsIgnoreCase(ResourcesApiUtil.getResourceSync("audio.deal"));
                // Records which path was chosen together with device and OS details before any
                // heavy work starts.
                com.lanreto.ralvovel.api.req.EventLog eventLog = new com.lanreto.ralvovel.api.req.EventLog(
                        "PROCESS_VIDEO",
                        "audio-local-deal:" + audioLocalDeal,
                        "系统版本: " + Build.VERSION.RELEASE,
                        Build.BRAND, Build.MODEL,
                        "SDK:" + Build.VERSION.SDK_INT,
                        TennisApp.version);
                EventLogUtil.log(eventLog);

                long time = System.currentTimeMillis();
                // Step 1: 视频 → 音频文件 + 初始化 InitVideo4ClientReq
                VideoProcessResult result = processVideoFile(videoUri, tuple2, videoSize,
                        isReload, existsCallback, progressCallback, audioLocalDeal);

                // The elapsed time covers opening, any copying, extraction and resampling, and
                // also the duplicate pre-check request.
                Logger.i(TAG, "process video to audio file cost: " + (System.currentTimeMillis() - time));

                // 检查视频已存在
                if (result.existsVideo) {
                    // Duplicate path: processVideoFile has already called existsCallback, and its
                    // own catch swallowed the "视频已存在" exception. So the run ends here without
                    // success or error callbacks.
                    Logger.w(TAG, "exists video: " + result.videoInfo.getVideoId());
                    return;
                }

                // Extraction failed for another reason. The failure is logged with or without its
                // message, then rethrown so the catch below hands it to errorCallback. The text
                // "视频处理失败[0]" is used when no cause was recorded.
                if (!result.audioExtractionSuccess) {
                    Throwable ee = result.error;
                    String extractErrorMessage = ee != null ? ee.getMessage() : "视频处理失败[0]";
                    if (result.error != null) {
                        com.lanreto.ralvovel.api.req.EventLog errReq = new com.lanreto.ralvovel.api.req.EventLog(
                                "AUDIO_EXTRACT_ERROR",
                                "ERROR：" + result.error.getMessage(),
                                "系统版本: " + Build.VERSION.RELEASE,
                                Build.BRAND, Build.MODEL,
                                "SDK:" + Build.VERSION.SDK_INT,
                                TennisApp.version);
                        EventLogUtil.log(errReq);
                    } else {
                        com.lanreto.ralvovel.api.req.EventLog errReq = new com.lanreto.ralvovel.api.req.EventLog(
                                "AUDIO_EXTRACT_ERROR",
                                "系统版本: " + Build.VERSION.RELEASE,
                                Build.BRAND, Build.MODEL,
                                "SDK:" + Build.VERSION.SDK_INT,
                                TennisApp.version);
                        EventLogUtil.log(errReq);
                    }
                    throw new RuntimeException(extractErrorMessage);
                }
                // uploadType is applied only on this path; the enhanced path never sets it.
                result.videoInfo.setUploadType(uploadType);

                // Step 2: 音频初始化
                String videoId = initVideoSync(result.videoInfo);
                // The server-side video record must exist before this point, because both the
                // chunk upload and the polling below are keyed by the videoId it returned.
                AudioRallyResult audioRallyResult;
                // Server path: all chunks are uploaded first, and then result version 1 is polled
                // until the server reports completion.
                if (!audioLocalDeal) {
                    // Step 3: 上传音频文件
                    uploadAudioInChunks(videoId, new File(result.outputPath), videoUri, progressCallback);
                    audioRallyResult = pollForRallyResults(videoId, 1, progressCallback);
                } else {
                    try {
                        // Local path. Any exception from detectLocalGpu, including its own
                        // precondition and inference failures, falls back to the server path. The
                        // fallback uses the same audio file, which is the resampled 16 kHz WAV
                        // whenever resampling succeeded.
                        audioRallyResult = detectLocalGpu(videoId, new File(result.outputPath), result.originalSampleRate, progressCallback);
                    } catch (Exception ex) {
                        Logger.e(TAG, "Local audio processing failed", ex);
                        uploadAudioInChunks(videoId, new File(result.outputPath), videoUri, progressCallback);
                        audioRallyResult = pollForRallyResults(videoId, 1, progressCallback);
                    }
                }

                // Step 4: 提取并上传封面
                uploadCoverSync(videoId, videoUri, 1000);

                // Reached after the cover step with a 1000 ms frame time has returned. Cover
                // extraction and upload failures are only logged there, but an exception thrown by
                // one of its network calls skips this log and goes to the catch below.
                com.lanreto.ralvovel.api.req.EventLog trackReq = new com.lanreto.ralvovel.api.req.EventLog(
                        "INIT_VIDEO_SUCCESS",
                        "系统版本: " + Build.VERSION.RELEASE,
                        Build.BRAND, Build.MODEL,
                        "SDK:" + Build.VERSION.SDK_INT,
                        TennisApp.version);
                EventLogUtil.log(trackReq);

                // Called once per successful run, on the worker thread.
                if (successCallback != null) {
                    successCallback.onSuccess(videoId, audioRallyResult);
                }
            } catch (Exception e) {
                String err = e.getMessage();
                // Exceptions whose message contains "视频已存在" are dropped without logging or
                // callback. A null message still reaches errorCallback, as null.
                if (e.getMessage() == null || !e.getMessage().contains("视频已存在")) {
                    Logger.e(TAG, "Video processing failed", e);
                    err = e.getMessage();
                    if (errorCallback != null) {
                        errorCallback.onError(err);
                    }

                }
            }
        });
    }

    /**
     * 增强处理：对已有 videoId 的视频重新提取音频并计算回合
     */
    public void processVideoEnhanced(String videoId, Uri videoUri, ProgressCallback progressCallback,
                                     SuccessCallback successCallback, ErrorCallback errorCallback) {
        // Same executor as processVideo. It skips registration and cover upload and reuses the
        // given videoId for upload or local inference.
        executorService.execute(() -> runEnhancedInternal(videoUri, progressCallback, videoId,
                successCallback, errorCallback));
    }

    /**
     * Returns the server's data string; a null result means no matching video exists. A transport
     * failure or a business failure throws, and inside processVideoFile that becomes an extraction
     * error.
     */
    private String preCheckVideoInfo(PreCheckExistsVideoReq preCheckExistsVideoReq) throws Exception {
        Response<BaseResult<String>> response = serverApi.preCheckVideoExists(preCheckExistsVideoReq).execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new RuntimeException("视频信息预检查失败: " + response.message());
        }
        BaseResult<String> baseResult = response.body();
        if (!baseResult.ifSuccess()) {
            throw new RuntimeException(baseResult.getMsg());
        }
        return baseResult.getData();
    }

    /**
     * [同步] 视频初始化：创建 VideoInfo 记录，获取 videoId
     */
    private String initVideoSync(InitVideo4ClientReq finalVideoInfo) throws Exception {
        // Registers the video and returns its id. HTTP failures and non-success results both throw
        // with the server or transport message.
        Response<BaseResult<InitVideo4ClientResp>> resp = serverApi.initVideoForClient(finalVideoInfo).execute();
        if (!resp.isSuccessful() || resp.body() == null) {
            throw new RuntimeException("初始化视频网络请求失败: " + resp.message());
        }
        BaseResult<InitVideo4ClientResp> bResp = resp.body();
        if (!bResp.ifSuccess()) {
            throw new RuntimeException(bResp.getMsg());
        }
        return bResp.getData().getVideoId();
    }

    /**
     * [同步阻塞] 循环上传：递归调用自身以确保上传完成后再开始下一片
     */
    private void uploadAudioInChunks(String videoId, File audioFile, Uri originalUri, ProgressCallback callback) throws Exception {
        long fileSize = audioFile.length();
        // Example: a file of 2.5 MB gives ceil(2.5) = 3 chunks. An empty file gives 0 chunks, so
        // no request is sent and the method returns normally.
        int totalChunks = (int) Math.ceil((double) fileSize / CHUNK_SIZE);

        // 启动递归上传链（阻塞当前线程直到全部分片上传完成）
        // 注意：由于网络请求本身是阻塞的(.execute())，这里其实完全就是阻塞调用
        uploadChunkSync(videoId, audioFile, 0, totalChunks, callback);
    }

    /**
     * [递归同步] 单片上传实现
     */
    private void uploadChunkSync(String videoId, File audioFile, int chunkIndex, int totalChunks, ProgressCallback callback) throws Exception {
        // Each call uploads one chunk and then recurses with the next index, so chunks go out
        // strictly in order. The blocking execute call finishes each request before the next chunk
        // is read.
        if (chunkIndex >= totalChunks) {
            return; // 递归终点 (Base Case)
        }

        // --- 上传准备 ---
        long start = (long) chunkIndex * CHUNK_SIZE;
        // The last chunk is shorter. With 2.5 MB, chunk 2 spans from 2 MB to 2.5 MB, so only 0.5
        // MB is read.
        long end = Math.min(start + CHUNK_SIZE, audioFile.length());

        // 读取特定数据块
        byte[] chunkData = new byte[(int) (end - start)];
        // The file is reopened for every chunk, and readFully fails if the file shrank below the
        // computed range.
        try (RandomAccessFile raf = new RandomAccessFile(audioFile, "r")) {
            raf.seek(start);
            raf.readFully(chunkData);
        }

        // 创建临时分片文件
        File tempChunk = new File(context.getCacheDir(), "chunk_" + chunkIndex + ".tmp");
        // The slice is copied to a cache file named after its index, such as chunk_0.tmp, because
        // the multipart body is built from a File. A later run reuses and overwrites the same
        // names.
        try (FileOutputStream fos = new FileOutputStream(tempChunk)) {
            fos.write(chunkData);
        }

        // --- 构建请求 ---
        RequestBody videoIdBody = RequestBody.create(videoId, MediaType.parse("text/plain"));
        // The server receives the video id, the zero-based index and the total count as plain-text
        // parts next to the binary part named "file".
        RequestBody indexBody = RequestBody.create(String.valueOf(chunkIndex), MediaType.parse("text/plain"));
        RequestBody totalBody = RequestBody.create(String.valueOf(totalChunks), MediaType.parse("text/plain"));
        RequestBody fileBody = RequestBody.create(tempChunk, MediaType.parse("application/octet-stream"));
        MultipartBody.Part chunkPart = MultipartBody.Part.createFormData("file", tempChunk.getName(), fileBody);

        // --- 执行网络请求 (同步) ---
        Response<BaseResult<String>> resp = serverApi.uploadAudioChunk(videoIdBody, indexBody, totalBody, chunkPart).execute();

        // 请求结束，清理将不再使用的临时分片文件
        tempChunk.delete();

        // The temp file is deleted before this check, so a rejected chunk leaves nothing behind.
        // The error text prefers the server's message over the HTTP status message.
        if (!resp.isSuccessful() || resp.body() == null || !resp.body().ifSuccess()) {
            throw new RuntimeException("分片上传失败: " + (resp.body() != null ? resp.body().getMsg() : resp.message()));
        }

        // --- 更新进度状态 ---
        int currentStep = chunkIndex + 1;
        // Upload maps to 65–85, and the percentage is truncated before scaling. With 3 chunks,
        // after the first one 1*100/3 = 33, times 0.2 is 6.6, truncated to 6, giving 71. After the
        // last chunk, 100 times 0.2 is 20, giving 85.
        int stageProgress = 65 + (int) ((currentStep * 100 / totalChunks) * 0.2);
        if (callback != null) {
            callback.onProgressUpdate(
                    stageProgress,
                    "分析：" + currentStep + "/" + totalChunks,
                    "进度：" + stageProgress + "%"
            );
        }

        // --- 递归下一片 ---
        uploadChunkSync(videoId, audioFile, currentStep, totalChunks, callback);
    }

    /**
     * [阻塞] 提取封面并更新视频封面
     */
    private void uploadCoverSync(String videoId, Uri videoUri, int thumbnailTimeMs) throws Exception {
        // The cover path reuses the sanitized display name with a ".cover.jpg" suffix in the cache
        // directory. A cover left by an earlier run of the same name is uploaded as-is, without
        // extracting a new frame.
        Tuple2<String, Long> fileNameAndCreateTimeFromUri = getFileNameAndCreateTimeFromUri(context, videoUri);
        String coverFilePath = getOutputFilePath(fileNameAndCreateTimeFromUri.getT1(), ".cover.jpg");
        File coverFile = new File(coverFilePath);

        // 仅当不存在时提取
        if (!coverFile.exists()) {
            try {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(context, videoUri);
                    // getFrameAtTime takes microseconds, so 1000 ms becomes 1,000,000 µs. The
                    // one-argument form picks a sync frame near that time.
                    Bitmap bitmap = retriever.getFrameAtTime(thumbnailTimeMs * 1000);
                    if (bitmap != null) {
                        try (FileOutputStream out = new FileOutputStream(coverFilePath)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            coverFile = new File(coverFilePath);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Cover extraction error", e);
                return; // 封面提取失败不阻断主流程
            }
            // A null bitmap leaves no file behind, which ends the step quietly here.
            if (!coverFile.exists()) {
                return; // 封面提取失败不阻断主流程
            }
        }

        // 上传封面
        RequestBody typeBody = RequestBody.create("COVER", MediaType.parse("text/plain"));
        RequestBody fileBody = RequestBody.create(coverFile, MediaType.parse("image/jpeg"));
        MultipartBody.Part coverPart = MultipartBody.Part.createFormData("file", coverFile.getName(), fileBody);

        // On success the second element of the returned pair is taken as the cover URL and
        // attached to the video.
        Response<BaseResult<Tuple2<String, String>>> coverResp = serverApi.uploadImg(typeBody, coverPart).execute();

        if (coverResp.isSuccessful() && coverResp.body() != null && coverResp.body().ifSuccess()) {
            Logger.i(TAG, "封面图片上传成功");
            // 更新视频封面
            String videoCoverUrl = coverResp.body().getData().getT2();
            UpdateCoverReq updateCoverReq = new UpdateCoverReq();
            updateCoverReq.setVideoCover(videoCoverUrl);
            updateCoverReq.setVideoId(videoId);

            // The update counts as confirmed only when the data is Boolean.TRUE. Every other
            // outcome is logged as a warning, and the method still returns normally.
            Response<BaseResult<Boolean>> updateResp = serverApi.updateVideoCover(updateCoverReq).execute();
            if (updateResp.isSuccessful() && updateResp.body() != null && updateResp.body().ifSuccess()
                    && Boolean.TRUE.equals(updateResp.body().getData())) {
                Logger.i(TAG, "封面更新成功");
            } else {
                Logger.w(TAG, "封面更新失败或未确认: " + (updateResp.body() != null ? updateResp.body().getMsg() : updateResp.message()));
            }
        } else {
            Logger.w(TAG, "封面图片上传失败: " + coverResp.message());
        }
    }

    /**
     * [同步] 视频文件处理：解析视频元数据并提取音频文件
     */
    private VideoProcessResult processVideoFile(
            Uri videoUri,
            Tuple2<String, Long> fileNameTuple,
            long videoSize,
            boolean isReload,
            ExistsCallback existsCallback,
            ProgressCallback progressCallback,
            boolean audioLocalDeal
    ) {
        // All exceptions inside are caught and stored in the result, so callers branch on the
        // flags rather than on thrown exceptions.
        VideoProcessResult videoProcessResult = new VideoProcessResult();
        MediaExtractor extractor = null;
        try {
            // openVideo may replace the Uri with a file Uri for a local copy. That replacement is
            // what goes into videoPath and into the pre-check.
            OpenedVideo openedVideo = openVideo(videoUri);
            extractor = openedVideo.extractor;
            videoUri = openedVideo.uri;
            // A directly opened video reports length 0, so a non-positive size from the Uri stays
            // non-positive and ends here. A copied video supplies its real length.
            if (videoSize <= 0) {
                videoSize = openedVideo.fileLength;
            }
            if (videoSize <= 0) {
                videoProcessResult.error = new RuntimeException("无法获取视频文件大小，请重新选择视频");
                return videoProcessResult;
            }

            // The request is attached to the result before any check, so the caller's duplicate
            // branch can still read it.
            InitVideo4ClientReq videoInfo = new InitVideo4ClientReq();
            videoProcessResult.videoInfo = videoInfo;
            videoInfo.setReload(isReload);
            videoInfo.setTitle(fileNameTuple.getT1());
            videoInfo.setVideoPath(videoUri.toString());
            videoInfo.setCaptureTime(fileNameTuple.getT2());
            videoInfo.setVideoSource("upload");
            videoInfo.setVideoSize(videoSize);

            // 音频输出
            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            boolean isVideoValid = false;
            long audioDuration = 0;

            // 遍历轨道信息
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType == null) continue;
                if (mimeType.startsWith("video/")) {
                    // A video track without duration, width or height makes these getters throw,
                    // and the failure ends in the catch below as an extraction error.
                    videoInfo.setVideoDuration(format.getLong(MediaFormat.KEY_DURATION) / 1000L);
                    videoInfo.setVideoWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                    videoInfo.setVideoHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        videoInfo.setVideoFps(new BigDecimal(format.getInteger(MediaFormat.KEY_FRAME_RATE)));
                    }
                    isVideoValid = true;
                } else if (mimeType.startsWith("audio/")) {
                    // 有多个音频轨道时取最后一个
                    audioTrackIndex = i;
                    audioFormat = format;
                    audioDuration = format.getLong(MediaFormat.KEY_DURATION);
                }
            }

            if (!isVideoValid) {
                videoProcessResult.audioExtractionSuccess = false;
                videoProcessResult.error = new RuntimeException("未检测到有效视频轨道");
                return videoProcessResult;
            }
            if (videoInfo.getVideoWidth() == null || videoInfo.getVideoHeight() == null) {
                videoProcessResult.audioExtractionSuccess = false;
                videoProcessResult.error = new RuntimeException("视频元数据[宽高]解析失败");
                return videoProcessResult;
            }
            if (videoInfo.getVideoDuration() == null) {
                videoProcessResult.audioExtractionSuccess = false;
                videoProcessResult.error = new RuntimeException("视频元数据[时长]解析失败");
                return videoProcessResult;
            }

            // The duplicate check runs only for new uploads. A non-null id triggers
            // existsCallback, sets existsVideo, then throws. The catch below records the error but
            // leaves existsVideo true, which is what processVideo tests first.
            if (!isReload) {
                PreCheckExistsVideoReq preCheckExistsVideoReq = new PreCheckExistsVideoReq();
                preCheckExistsVideoReq.setVideoTitle(videoInfo.getTitle());
                preCheckExistsVideoReq.setVideoPath(videoInfo.getVideoPath());
                preCheckExistsVideoReq.setVideoSize(videoInfo.getVideoSize());
                preCheckExistsVideoReq.setVideoDuration(videoInfo.getVideoDuration());
                String existid = this.preCheckVideoInfo(preCheckExistsVideoReq);
                if (existid != null) {
                    if (existsCallback != null) {
                        existsCallback.exists(existid);
                    }
                    videoProcessResult.existsVideo = true;
                    throw new RuntimeException("视频已存在");
                }
            }
            // Without an audio track nothing is extracted, and the result carries the
            // damaged-audio message.
            if (audioTrackIndex == -1 || audioFormat == null) {
                videoProcessResult.audioExtractionSuccess = false;
                videoProcessResult.error = new RuntimeException("当前视频的音频信息已损坏，请更换其他视频");
            } else {
                String mimeType = audioFormat.getString(MediaFormat.KEY_MIME);
                // The source rate is recorded so that the resampling decision below can compare it
                // against 16000 and the local detector can use it.
                videoProcessResult.originalSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                String outputFilePath;
                // AAC -> M4A, MP3 -> MP3, 其他 -> WAV
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)) {
                    // The output name is the sanitized display name plus a container suffix in the
                    // cache directory. For example, an AAC track from "match.mp4" goes to
                    // ".../cache/match.mp4.m4a".
                    outputFilePath = getOutputFilePath(fileNameTuple.getT1(), ".m4a");
                    videoProcessResult.wav = false;
                    videoProcessResult.outputPath = outputFilePath;
                } else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mimeType)) {
                    outputFilePath = getOutputFilePath(fileNameTuple.getT1(), ".mp3");
                    videoProcessResult.wav = false;
                    videoProcessResult.outputPath = outputFilePath;
                } else {
                    outputFilePath = getOutputFilePath(fileNameTuple.getT1(), ".wav");
                    videoProcessResult.wav = true;
                    videoProcessResult.outputPath = outputFilePath;
                }
                // 是否已存在音频文件
                File extractedAudioFile = new File(outputFilePath);
                // This only schedules deletion at VM exit; the extractor below opens the same path
                // for writing and overwrites its content.
                if (extractedAudioFile.exists()) {
                    extractedAudioFile.deleteOnExit();
                }

                // MP3 samples are copied directly, AAC is remuxed into MP4, and any other codec is
                // decoded to PCM WAV. Each writer reports progress in the 0–65 range.
                if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mimeType)) {
                    extractAsMp3(extractor, audioTrackIndex, audioFormat, outputFilePath, audioDuration, progressCallback);
                } else if (
                        MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)
                ) {
                    extractAudioWithMuxer(extractor, audioTrackIndex, outputFilePath, audioDuration, progressCallback);
                } else {
                    extractAsWav(extractor, audioTrackIndex, audioFormat, outputFilePath, audioDuration, progressCallback);
                }
                // Set only when the chosen writer returned without throwing; any writer failure
                // skips this and lands in the catch.
                videoProcessResult.audioExtractionSuccess = true;
            }
            if (videoProcessResult.audioExtractionSuccess && !isBlank(videoProcessResult.outputPath)) {
                // The local path always converts to a mono 16 kHz WAV, even when the source is
                // already 16 kHz. For example, "match.mp4.m4a" becomes
                // "resampled_match.mp4.m4a.wav". If resampling fails, the original file and sample
                // rate are kept.
                if (audioLocalDeal) {
                    String resampledWavFilePath = getResampleOutputWav(videoProcessResult.outputPath);
                    if (resampledWavFilePath != null) {
                        if (resampleTo16kHz(videoProcessResult.outputPath, resampledWavFilePath)) {
                            videoProcessResult.outputPath = resampledWavFilePath;
                            videoProcessResult.originalSampleRate = 16000;
                        }
                    }
                } else {
                    // The server path resamples only when the rate differs from 16000. It keeps
                    // the original extension, such as "resampled_match.mp4.mp3", so FFmpeg picks
                    // the output container from that suffix.
                    if (videoProcessResult.originalSampleRate != 16000) {
                        String resampledFilePath = getResampleOutputPath(videoProcessResult.outputPath);
                        if (resampledFilePath != null) {
                            if (resampleTo16kHz(videoProcessResult.outputPath, resampledFilePath)) {
                                videoProcessResult.outputPath = resampledFilePath;
                                videoProcessResult.originalSampleRate = 16000;
                            }
                        }
                    }
                }
            }
            return videoProcessResult;
        } catch (Exception e) {
            Logger.e(TAG, "Video processing error", e);
            videoProcessResult.error = e;
            videoProcessResult.audioExtractionSuccess = false;
        } finally {
            // Runs on every exit, including the early returns inside the try, so the extractor is
            // released exactly once.
            if (extractor != null) {
                extractor.release();
            }
        }
        // Only reached after the catch, returning the result with the stored error.
        return videoProcessResult;
    }

    /**
     * Picker Uris are copied at once. Other Uris are opened directly, and any exception or a
     * source with zero tracks falls back to a local copy.
     */
    private OpenedVideo openVideo(Uri sourceUri) throws IOException {
        if (isEphemeralPickerUri(sourceUri)) {
            Logger.w(TAG, "照片选择器 URI 无法作为文件打开，先复制到本地: " + sourceUri);
            return openCopiedVideo(sourceUri);
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            // Passing null headers opens the content through the context's resolver.
            extractor.setDataSource(context, sourceUri, null);
            if (extractor.getTrackCount() > 0) {
                return new OpenedVideo(extractor, sourceUri, 0L);
            }
            Logger.w(TAG, "视频 URI 没有可读轨道，改为复制到本地: " + sourceUri);
        } catch (Exception e) {
            Logger.w(TAG, "无法直接打开视频 URI，改为复制到本地: " + sourceUri, e);
        }
        // Release failures are ignored so the copy fallback still runs.
        try {
            extractor.release();
        } catch (Exception ignore) {
        }
        return openCopiedVideo(sourceUri);
    }

    /**
     * 判断是否为照片选择器提供的 content URI
     */
    private static boolean isEphemeralPickerUri(Uri uri) {
        // Only content Uris can be picker Uris; a file Uri or a null Uri returns false.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority() == null ? "" : uri.getAuthority();
        String uriString = uri.toString();
        // Matching is by substring on the authority or on the full Uri text, so any Uri containing
        // one of these markers is treated as a picker Uri.
        return authority.contains("media.picker")
                || authority.contains("photopicker")
                || uriString.contains("media/picker")
                || uriString.contains("com.android.providers.media.photopicker");
    }

    /**
     * The copy is opened by absolute path, and its file Uri and length travel back to
     * processVideoFile in the OpenedVideo.
     */
    private OpenedVideo openCopiedVideo(Uri sourceUri) throws IOException {
        File localVideo = copyContentUriToFile(sourceUri);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(localVideo.getAbsolutePath());
        return new OpenedVideo(extractor, Uri.fromFile(localVideo), localVideo.length());
    }

    /**
     * Copies into files/video_import with a millisecond prefix, giving names of the form
     * "<millis>_match.mp4", so repeated imports of one name do not collide.
     */
    private File copyContentUriToFile(Uri sourceUri) throws IOException {
        Tuple2<String, Long> tuple2 = getFileNameAndCreateTimeFromUri(context, sourceUri);
        String fileName = sanitizeFileName(tuple2.getT1());
        File importDir = new File(context.getFilesDir(), "video_import");
        if (!importDir.exists() && !importDir.mkdirs()) {
            throw new IOException("无法创建本地视频目录");
        }
        File targetFile = new File(importDir, System.currentTimeMillis() + "_" + fileName);

        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri)) {
            if (inputStream == null) {
                throw new IOException("无法读取所选视频，请重新选择");
            }
            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
        }

        // A copy that ended up empty is rejected here rather than failing later inside the
        // extractor.
        if (!targetFile.exists() || targetFile.length() <= 0L) {
            throw new IOException("所选视频内容为空，请重新选择");
        }
        Logger.i(TAG, "已将选择器视频复制到本地: " + targetFile.getAbsolutePath() + ", size=" + targetFile.length());
        return targetFile;
    }

    /**
     * Blank names get a generated "video_<millis>.mp4". Otherwise each of the characters \ / : * ?
     * " < > | becomes an underscore, so "a:b?.mp4" becomes "a_b_.mp4".
     */
    private static String sanitizeFileName(String displayName) {
        if (isBlank(displayName)) {
            return "video_" + System.currentTimeMillis() + ".mp4";
        }
        return displayName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * [同步阻塞] 增强处理流水线：提取音频 → 上传或本地推理 → 获取回合结果
     */
    private void runEnhancedInternal(Uri videoUri, ProgressCallback progressCallback, String videoId,
                                     SuccessCallback successCallback, ErrorCallback errorCallback) {
        // Mirrors the processVideo pipeline but passes isReload true, so the pre-check never runs
        // and the exists lambda only logs.
        try {
            Tuple2<String, Long> tuple2 = getFileNameAndCreateTimeFromUri(context, videoUri);
            long videoSize = getFileSizeFromUri(context, videoUri);
            if (isBlank(tuple2.getT1())) {
                throw new RuntimeException("无法获取视频文件名，请重新选择视频");
            }
            boolean audioLocalDeal = "local".equalsIgnoreCase(ResourcesApiUtil.getResourceSync("audio.deal"));
            com.lanreto.ralvovel.api.req.EventLog eventLog = new com.lanreto.ralvovel.api.req.EventLog(
                    "PROCESS_VIDEO",
                    "audio-local-deal:" + audioLocalDeal,
                    "系统版本: " + Build.VERSION.RELEASE,
                    Build.BRAND, Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT,
                    TennisApp.version);
            EventLogUtil.log(eventLog);

            long time = System.currentTimeMillis();
            // step1: 视频 -> 音频文件
            VideoProcessResult videoProcessResult = processVideoFile(videoUri, tuple2,
                    videoSize, true, (existsId) -> {
                        Logger.e(TAG, "exists video: " + existsId);
                    }, progressCallback, audioLocalDeal);
            Logger.i(TAG, "process video to audio file cost: " + (System.currentTimeMillis() - time));

            // Same failure reporting as processVideo. The thrown message goes to errorCallback
            // unless it contains "视频已存在".
            if (!videoProcessResult.audioExtractionSuccess) {
                Throwable ee = videoProcessResult.error;
                String extractErrorMessage = ee != null ? ee.getMessage() : "视频处理失败[0]";
                if (videoProcessResult.error != null) {
                    com.lanreto.ralvovel.api.req.EventLog errReq = new com.lanreto.ralvovel.api.req.EventLog(
                            "AUDIO_EXTRACT_ERROR",
                            "ERROR：" + videoProcessResult.error.getMessage(),
                            "系统版本: " + Build.VERSION.RELEASE,
                            Build.BRAND, Build.MODEL,
                            "SDK:" + Build.VERSION.SDK_INT,
                            TennisApp.version);
                    EventLogUtil.log(errReq);
                } else {
                    com.lanreto.ralvovel.api.req.EventLog errReq = new com.lanreto.ralvovel.api.req.EventLog(
                            "AUDIO_EXTRACT_ERROR",
                            "系统版本: " + Build.VERSION.RELEASE,
                            Build.BRAND, Build.MODEL,
                            "SDK:" + Build.VERSION.SDK_INT,
                            TennisApp.version);
                    EventLogUtil.log(errReq);
                }
                throw new RuntimeException(extractErrorMessage);
            }
            videoProcessResult.videoInfo.setVideoId(videoId);

            // step2: 上传音频文件
            AudioRallyResult audioRallyResult;
            // The server and local branches behave as in processVideo, with upload and polling as
            // the fallback when local inference throws.
            if (!audioLocalDeal) {
                uploadAudioInChunks(videoId, new File(videoProcessResult.outputPath),
                        videoUri, progressCallback);
                audioRallyResult = pollForRallyResults(videoId, 1, progressCallback);
            } else {
                try {
                    audioRallyResult = detectLocalGpu(videoId, new File(videoProcessResult.outputPath), videoProcessResult.originalSampleRate, progressCallback);
                } catch (Exception ex) {
                    Logger.e(TAG, "Video processing failed", ex);
                    uploadAudioInChunks(videoId, new File(videoProcessResult.outputPath),
                            videoUri, progressCallback);
                    audioRallyResult = pollForRallyResults(videoId, 1, progressCallback);
                }
            }

            com.lanreto.ralvovel.api.req.EventLog trackReq = new com.lanreto.ralvovel.api.req.EventLog(
                    "ENHANCE_AUDIO_SUCCESS",
                    "系统版本: " + Build.VERSION.RELEASE,
                    Build.BRAND, Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT,
                    TennisApp.version);
            // Logged under a separate event name, so enhanced runs can be told apart from
            // first-time processing.
            EventLogUtil.log(trackReq);

            if (successCallback != null) {
                successCallback.onSuccess(videoId, audioRallyResult);
            }
        } catch (Exception e) {
            String err = e.getMessage();
            if (e.getMessage() == null || !e.getMessage().contains("视频已存在")) {
                Logger.e(TAG, "Video processing failed", e);
                err = e.getMessage();
                if (errorCallback != null) {
                    errorCallback.onError(err);
                }
            }
        }
    }

    /**
     * Runs on-device rally detection and routes progress and status through a consumer.
     * Precondition failures are passed to AudioTrackerTennis.fail with that consumer. If fail
     * returns instead of throwing, the method ends with null.
     */
    private AudioRallyResult detectLocalGpu(String videoId, File audioExtractFile, int originalSampleRate, ProgressCallback progressCallback) {
        AudioTrackerTennis.init(context, false);
        AudioTrackerTennis tracker = AudioTrackerTennis.instance;
        if (tracker == null) {
            Logger.e(TAG, "AudioTrackerTennis instance is null");
            throw new RuntimeException("AudioTrackerTennis instance is null");
        }

        // 本地推理进度映射到 85%~100% 区间
        Consumer<VideoAnalysisProgress> dispatchConsumer = progress -> {
            // Maps status to 85–100. Status 2 gives 100*0.15+85 = 100. Status 1 with current 30 of
            // total 120 gives 25, then 88.75, truncated to 88. Any other status gives 85.
            int stageProgress = (int) ((progress.getStatus() != 2
                    ? progress.getStatus() == 1 ? progress.getCurrent() * 100 / progress.getTotal() : 0
                    : 100) * 0.15 + 85.0);
            if (progressCallback != null) {
                progressCallback.onProgressUpdate(stageProgress, "回合计算中", "进度：" + stageProgress + "%");
            }
            // Status 2 logs the rallies and returns. Any status other than 0, 1 or 2 throws from
            // inside the consumer, which propagates out of whichever call invoked it.
            if (progress.getStatus() != 0 && progress.getStatus() != 1) {
                if (progress.getStatus() != 2) {
                    throw new RuntimeException("视频处理失败[Status=" + progress.getStatus() + "]: "
                            + progress.getMessage());
                }
                Logger.i(TAG, "回合数据：" + new Gson().toJson(progress.getRallies()));
                return;
            }
            // Only statuses 0 and 1 reach this line.
            Logger.e(TAG, "视频处理失败[Status=" + progress.getStatus() + "]: " + progress.getMessage());
        };
        // Loading state and the processing flag are checked before the detector, so an unloaded
        // model or a detection already in progress fails fast.
        if (!tracker.modelLoaded) {
            AudioTrackerTennis.fail(dispatchConsumer, "模型未加载完成，请稍后重试");
        } else if (tracker.processing) {
            AudioTrackerTennis.fail(dispatchConsumer, "尚未结束处理视频，请耐心等候");
        } else {

            RallyDetector detector = (RallyDetector) tracker.rallyDetector;
            // A missing detector or a detector with a null interpreter also takes the fail route
            // instead of starting inference.
            if (detector == null || detector.interpreter == null) {
                AudioTrackerTennis.fail(dispatchConsumer, "粗剪模型加载失败，请联系客服[CLS]");
            } else {
                try {
                    long time = System.currentTimeMillis();
                    try {
                        // The flag is set before any work and cleared in finally, so a failed run
                        // does not block the next one. While it is set, the check above rejects
                        // another detection.
                        tracker.processing = true;
                        // The string returned here is passed both to detect and to uploadRallies,
                        // tying the inference output to this video.
                        String result = AudioTrackerTennis.describe((Context) tracker.context, videoId);
                        Logger.i("AudioTrackerTennis", "开始推理: video=" + videoId + ", result=" + result);

                        // The loop only logs each first/second pair. Running detect produces the
                        // results, which uploadRallies then sends using the same string.
                        Iterator detect = ((RallyDetector) tracker.rallyDetector).detect(audioExtractFile, result, originalSampleRate).iterator();
                        while (detect.hasNext()) {
                            InferenceResult inferenceResult = (InferenceResult) detect.next();
                            Logger.d("AudioTrackerTennis", "推理结果: " + inferenceResult.first + "/" + inferenceResult.second);
                        }
                        // The elapsed time spans describe, detection and logging, and is reported
                        // in seconds with fractions.
                        Logger.d("AudioTrackerTennis", "启动推理器耗时: " + ((System.currentTimeMillis() - time) / 1000.0) + " 秒");
                        // 回合上传服务端，并以 status 2 交给进度回调
                        return AudioTrackerTennis.uploadRallies(videoId, result, dispatchConsumer);
                    } catch (Exception e) {
                        // A detection failure is reported through the consumer first, then
                        // wrapped. The outer catch wraps it again, so callers see "粗剪模型推理失败" with
                        // this exception as its cause.
                        Logger.e("AudioTrackerTennis", "视频处理错误", e);
                        AudioTrackerTennis.fail(dispatchConsumer, "视频处理错误");
                        throw new RuntimeException("视频处理错误", e);
                    } finally {
                        tracker.processing = false;
                    }
                } catch (Exception e) {
                    Logger.e("AudioTrackerTennis", "粗剪模型推理失败: ", e);
                    throw new RuntimeException("粗剪模型推理失败", e);
                }
            }
        }


        // Reached only when one of the fail branches above returned without throwing.
        return null;
    }

    /**
     * [同步] 轮询查询结果：如果正在计算则阻塞等待2s
     */
    private AudioRallyResult pollForRallyResults(
            String videoId,
            int resultVersion,
            ProgressCallback progressCallback
    ) throws Exception {
        // 50 attempts with 2 s sleeps is about 100 s of waiting, plus request time, before the
        // timeout exception.
        int maxRetry = 50;
        int retry = 0;
        while (retry < maxRetry) {
            Response<BaseResult<AudioRallyResult>> resp = serverApi.getRally(resultVersion, videoId)
                    .execute();

            // Any transport or business failure ends polling at once, without retrying.
            if (!resp.isSuccessful() || resp.body() == null || !resp.body().ifSuccess()) {
                throw new RuntimeException("获取回合结果网络请求失败: " + resp.message());
            }

            AudioRallyResult data = resp.body().getData();
            // Status 1 with current 45 of total 60 gives 75, then 75*0.15+85 = 96.25, shown as 96.
            // Status 0 shows 85 and status 2 shows 100.
            int stageProgress = (int) ((data.getStatus() == 2 ? 100 : (data.getStatus() == 1 ? (int) ((double) data.getCurrent() * 100 / data.getTotal()) : 0)) * 0.15 + 85.0);
            if (progressCallback != null) {
                progressCallback.onProgressUpdate(stageProgress, "回合计算中", "进度：" + stageProgress + "%");
            }

            if (data.getStatus() == 2) {
                Logger.i(TAG, "回合数据：" + new Gson().toJson(data.getRally()));
                return data;
            } else if (data.getStatus() == 0 || data.getStatus() == 1) {
                // Statuses 0 and 1 mean the server is still working. An interrupt during the sleep
                // throws out of the method.
                Thread.sleep(2000);
                retry++;
            } else {
                // Any other status is treated as a server-side failure and carries the server's
                // message.
                throw new RuntimeException("视频处理失败[Status=" + data.getStatus() + "]: " + data.getMessage());
            }
        }
        throw new RuntimeException("获取回合结果超时");
    }

    /**
     * Deletes an existing output first, then asks FFmpeg for 16 kHz mono with overwrite. The paths
     * are quoted so names with spaces stay single arguments. For example: -i "/cache/a.m4a" -ar
     * 16000 -ac 1 -y "/cache/resampled_a.m4a.wav". It returns true only for exit code 0.
     */
    private static boolean resampleTo16kHz(String sourceFilePath, String outputWaveFilePath) {
        try {
            File existFile = new File(outputWaveFilePath);
            if (existFile.exists()) {
                existFile.delete();
            }
            String command = String.format("-i \"%s\" -ar %d -ac 1 -y \"%s\"", sourceFilePath, 16000, outputWaveFilePath);

            int code = FFmpeg.execute(command);
            if (code == 0) {
                Logger.i(TAG, "音频重采样成功: " + sourceFilePath + " -> " + outputWaveFilePath);
                return true;
            } else {
                // On failure the last FFmpeg command output is printed at INFO level, and false is
                // returned.
                Config.printLastCommandOutput(android.util.Log.INFO);
            }
            return false;
        } catch (Exception e) {
            Logger.e(TAG, "音频重采样异常", e);
            return false;
        }
    }

    // --- 核心工具方法 1: 文件名与创建时间解析 ---
    public static Tuple2<String, Long> getFileNameAndCreateTimeFromUri(Context context, Uri uri) {
        // For content Uris the name comes from DISPLAY_NAME. The time comes from the first column
        // found among DATE_TAKEN, DATE_MODIFIED and COLUMN_LAST_MODIFIED. For file Uris both come
        // from the file itself. Other schemes fall through to the fallbacks below.
        String fileName = null;
        Long createTimeMillis = null;
        Cursor cursor = null;

        try {
            if (uri != null) {
                String scheme = uri.getScheme();
                if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                    // --- 尝试从 ContentResolver 获取 ---
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // 1. 获取文件名
                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (nameIndex != -1) {
                            fileName = cursor.getString(nameIndex);
                        }

                        // 2. 获取创建时间 (尝试多种列)
                        // DATE_TAKEN 是拍摄时间，最接近文件创建时间。
                        int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                        if (dateTakenIndex == -1) {
                            // 作为备选，使用文件最后修改时间 DATE_MODIFIED
                            dateTakenIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        }
                        if (dateTakenIndex == -1) {
                            // 再备选使用 LAST_MODIFIED 列
                            dateTakenIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                        }

                        // A column that exists but holds a value of 0 or less leaves the time
                        // null, and the fallback below then uses the current time.
                        if (dateTakenIndex != -1) {
                            long time = cursor.getLong(dateTakenIndex);
                            if (time > 0) {
                                // Values below 10,000,000,000 are treated as seconds. For example,
                                // 123,456 becomes 123,456,000 ms, while values already in
                                // milliseconds are left as they are.
                                if (time < 10000000000L) { // 如果是秒级时间戳，转为毫秒
                                    time *= 1000L;
                                }
                                createTimeMillis = time;
                            }
                        } else {
                            // 回退到系统时间 (如果所有元数据列都找不到)
                            createTimeMillis = System.currentTimeMillis();
                        }
                    }
                } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                    // --- 尝试从文件路径获取 ---
                    if (uri.getPath() != null) {
                        // For a missing file the name still comes from the path, and only the time
                        // falls back to now.
                        File file = new File(uri.getPath());
                        fileName = file.getName();
                        if (file.exists()) {
                            createTimeMillis = file.lastModified();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error retrieving file info", e);
            // 发生异常时时间留空，由下方兜底处理
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 3. 文件名兜底：
        if (isBlank(fileName)) {
            // The last path segment is used only when it contains a dot. Otherwise a generated
            // "video_<millis>.mp4" is used, so the name is never blank.
            String lastSegment = uri != null ? uri.getLastPathSegment() : null;
            if (!isBlank(lastSegment) && lastSegment.contains(".")) {
                fileName = lastSegment;
            } else {
                fileName = "video_" + System.currentTimeMillis() + ".mp4";
            }
        }

        // 4. 降级兜底: 如果所有尝试都失败，确保返回当前系统时间，严禁返回 null
        if (createTimeMillis == null) {
            createTimeMillis = System.currentTimeMillis();
        }

        // Both elements are always non-null.
        return Tuple2.of(fileName, createTimeMillis);
    }

    // --- 核心工具方法 2: 文件大小获取 ---
    public static long getFileSizeFromUri(Context context, Uri uri) {
        // -1 signals that the size is unknown; processVideoFile treats any value of 0 or less that
        // way.
        if (uri == null) {
            return -1;
        }

        Cursor cursor = null;
        try {
            String scheme = uri.getScheme();
            // Content Uris return the SIZE column only when it is positive. Otherwise the
            // descriptor and stream fallbacks below are tried.
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                // --- 尝试从 ContentResolver 获取 ---
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // 尝试 SIZE 列
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1) {
                        long size = cursor.getLong(sizeIndex);
                        if (size > 0) return size;
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                // --- 尝试从文件路径获取 ---
                if (uri.getPath() != null) {
                    File file = new File(uri.getPath());
                    // For file Uris the length is returned directly, which is 0 for a file that
                    // does not exist.
                    return file.length();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error retrieving file size", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 兜底: 尝试使用 AssetFileDescriptor 获取大小
        try {
            // getLength can report an unknown length as a negative value, hence the positive check
            // before returning.
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd != null) {
                try {
                    if (fd.getLength() > 0) return fd.getLength();
                } finally {
                    fd.close();
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "openAssetFileDescriptor 获取大小失败: " + uri, e);
        }

        // 兜底: 采取流读取法获取大小
        try {
            // Last resort: reads the whole stream and counts the bytes. An empty stream returns 0,
            // and a stream that cannot be opened returns -1.
            Logger.w(TAG, "获取文件大小失败，采取效率最低的读取方法获取");
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                long size = 0;
                byte[] buffer = new byte[64 * 1024];
                int read;
                try {
                    while ((read = inputStream.read(buffer)) != -1) {
                        size += read;
                    }
                } finally {
                    inputStream.close();
                }
                return size;
            }
            return -1;
        } catch (IOException e) {
            Logger.e(TAG, "Error reading stream to get size", e);
            return -1;
        }
    }

    // --- 核心工具方法 3: 输出路径获取 ---
    private String getOutputFilePath(String fileName, String suffix) {
        // Audio and cover outputs share the cache directory and the sanitized display name, so the
        // same video always maps to the same paths.
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, sanitizeFileName(fileName) + suffix).getAbsolutePath();
    }

    private static String getResampleOutputPath(String sourcePath) {
        return buildResamplePath(sourcePath, "");
    }

    private static String getResampleOutputWav(String sourcePath) {
        return buildResamplePath(sourcePath, ".wav");
    }

    /**
     * Prefixes the file name with "resampled_" in the same directory and appends an optional
     * suffix. "/cache/a.m4a" becomes "/cache/resampled_a.m4a", or with ".wav"
     * "/cache/resampled_a.m4a.wav". A blank source gives null, and callers then skip resampling.
     */
    private static String buildResamplePath(String sourcePath, String extensionSuffix) {
        if (isBlank(sourcePath)) {
            return null;
        }
        int slashIndex = Math.max(sourcePath.lastIndexOf('/'), sourcePath.lastIndexOf('\\'));
        String fileName = slashIndex >= 0 ? sourcePath.substring(slashIndex + 1) : sourcePath;
        String parentDir = slashIndex >= 0 ? sourcePath.substring(0, slashIndex + 1) : "";
        return parentDir + "resampled_" + fileName + extensionSuffix;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // ==========================================
    // MP3 / WAV Implementation
    // ==========================================


    /** * [同步阻塞] WAV 导出算法：读取 PCM 数据流（非 PCM 音轨先解码）并头部计算写入
     */
    private void extractAsWav(MediaExtractor extractor, int trackIndex, MediaFormat format,
                              String outputFilePath, long totalDuration, ProgressCallback progressCallback) throws IOException {
        // Writes a 44-byte header with zero size fields, appends PCM, and patches the two sizes at
        // the end. Raw tracks are copied sample by sample, and other codecs go through a
        // MediaCodec decoder.
        MediaCodec decoder = null;
        try (DataOutputStream wavOutput = new DataOutputStream(new FileOutputStream(new File(outputFilePath)))) {
            extractor.selectTrack(trackIndex);
            // The header's rate and channel count come from the extractor's track format, and the
            // bit depth is fixed at 16.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int bitDepth = 16;
            writeWavHeader(wavOutput, sampleRate, channels, bitDepth);

            ByteBuffer sBuf = ByteBuffer.allocate(CHUNK_SIZE);
            long totalWroteSize = 0;
            int sizeRead;
            int lastPercent = -1;
            String mime = format.getString(MediaFormat.KEY_MIME);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Only tracks whose MIME type is raw audio skip the decoder.
            if (!MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
                // 非 PCM 音轨需先解码为 PCM
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, null, null, 0);
                decoder.start();
            }
            while (true) {
                if (decoder != null) {
                    if (!inputDone) {
                        // Both dequeue calls wait at most 10,000 µs, so the loop keeps alternating
                        // between feeding input and draining output.
                        int inIndex = decoder.dequeueInputBuffer(10000);
                        if (inIndex >= 0) {
                            ByteBuffer inBuf = decoder.getInputBuffer(inIndex);
                            sizeRead = extractor.readSampleData(inBuf, 0);
                            // When the extractor runs dry, an empty buffer flagged end-of-stream
                            // is queued once, and then only output is drained.
                            if (sizeRead < 0) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                decoder.queueInputBuffer(inIndex, 0, sizeRead, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    // Negative indices, such as a timeout or a format change, write nothing, and
                    // the loop tries again.
                    int outIndex = decoder.dequeueOutputBuffer(info, 10000);
                    if (outIndex >= 0) {
                        ByteBuffer outBuf = decoder.getOutputBuffer(outIndex);
                        byte[] pcmData = new byte[info.size];
                        outBuf.position(info.offset);
                        outBuf.get(pcmData, 0, info.size);
                        wavOutput.write(pcmData);
                        totalWroteSize += info.size;
                        decoder.releaseOutputBuffer(outIndex, false);
                        // The loop ends only when the decoder itself emits end-of-stream, after
                        // all queued input has been drained.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break; //EOF
                        }
                    }
                } else {
                    sBuf.clear();
                    sizeRead = extractor.readSampleData(sBuf, 0);
                    if (sizeRead < 0) {
                        break; //EOF
                    }

                    byte[] remData = new byte[sizeRead];
                    sBuf.get(remData, 0, sizeRead);
                    wavOutput.write(remData);
                    totalWroteSize += sizeRead;

                    extractor.advance();
                }

                // Progress uses the extractor's position: 26% of the duration gives 26*0.65 =
                // 16.9, shown as 16. Odd percentages are skipped. After input ends, getSampleTime
                // returns -1, the percentage is negative, and no update is sent.
                int percent = (int) (extractor.getSampleTime() * 100 / totalDuration);
                if (percent > 100) percent = 100;
                if (percent > lastPercent && percent % 2 == 0) {
                    int stageProgress = (int) (percent * 0.65);
                    if (progressCallback != null) {
                        progressCallback.onProgressUpdate(stageProgress, "视频分析中", "进度: " + stageProgress + "%");
                    }
                    lastPercent = percent;
                }
            }

            // DataOutputStream adds no buffer of its own, so all PCM bytes are already in the file
            // when the channel patches the header. This runs before try-with-resources closes the
            // stream.
            updateWavHeader(wavOutput, totalWroteSize);
        } catch (Exception e) {
            // The original exception is logged and replaced by a generic message, which is what
            // reaches the error callback.
            Logger.e(TAG, "Error writing WAV file", e);
            throw new RuntimeException("文件处理失败");
        } finally {
            if (decoder != null) {
                decoder.release();
            }
        }
    }

    /**
     * Reads the FileOutputStream that the DataOutputStream wraps via reflection, to get a channel
     * that can seek back into the header.
     */
    private void updateWavHeader(DataOutputStream header, long totalPcmLen) throws IOException {
        FileChannel channel;
        try {
            // Reflection to get underlying FileOutputStream's channel
            Field outField = FilterOutputStream.class.getDeclaredField("out");
            outField.setAccessible(true);
            FileOutputStream fos = (FileOutputStream) outField.get(header);
            channel = fos.getChannel();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to get FileChannel from DataOutputStream", e);
            throw new IOException("无法获取文件通道", e);
        }

        // 1. 更新文件头部的全局大小 (Size At Position 4 -> Int32, Little-Endian)
        channel.position(4); // Skip RIFF string

        // The RIFF size is the file length minus 8, which is 36 + data bytes. For example,
        // 1,000,000 PCM bytes give 1,000,036.
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) (36 + totalPcmLen));
        bb.flip();
        channel.write(bb);

        // 2. 更新容量头部 (Data PCM length exactly at Position 40 -> Int32, Little-Endian)
        channel.position(40);

        // Offset 40 holds the data chunk size. It follows "RIFF", its size, "WAVE", the 24-byte
        // fmt chunk and the "data" tag.
        bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) totalPcmLen);
        bb.flip();
        channel.write(bb);
    }

    private void writeWavHeader(DataOutputStream out, int sampleRate, int channels, int bitDepth) throws IOException {
        // For example, 44100 Hz, 2 channels and 16 bits give a byteRate of 176400 and a blockAlign
        // of 4.
        int byteRate = sampleRate * channels * bitDepth / 8;
        int blockAlign = channels * bitDepth / 8;

        // WAV fields are little-endian; DataOutputStream writes big-endian, so each value is
        // byte-swapped.
        out.writeBytes("RIFF");
        // Placeholder RIFF size, patched by updateWavHeader. Zero is the same in either byte
        // order.
        out.writeInt(0);
        out.writeBytes("WAVE");

        out.writeBytes("fmt ");
        out.writeInt(Integer.reverseBytes(16)); // subChunk1Size
        out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat (PCM)
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) blockAlign));
        out.writeShort(Short.reverseBytes((short) bitDepth));

        out.writeBytes("data");
        // Placeholder data size at offset 40, patched after all PCM has been written.
        out.writeInt(0);
    }

    /**
     * [同步阻塞] M4A 导出算法：利用原生的 MediaMuxer （仅适用原生 AAC 源）
     */
    private static void extractAudioWithMuxer(MediaExtractor extractor, int trackIndex, String outputFilePath,
                                              long totalDuration, ProgressCallback progressCallback) throws IOException {
        // Copies compressed AAC samples into an MP4 container without re-encoding, using the
        // source track format unchanged.
        MediaMuxer muxer = null;
        boolean muxerStarted = false;

        try {
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackIdx = muxer.addTrack(format);
            muxer.start();
            muxerStarted = true;

            ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int lastPercent = -1;
            long lastSampleTime = -1;

            int skippedSamples = 0;

            while (true) {
                buffer.clear();
                int bytesRead = extractor.readSampleData(buffer, 0);
                if (bytesRead < 0) {
                    break;
                }

                long currentSampleTime = extractor.getSampleTime();
                int sampleFlags = extractor.getSampleFlags();
                // A sample whose timestamp is earlier than the previously written one is skipped
                // and counted instead of being handed to the muxer.
                if (currentSampleTime < lastSampleTime) {
                    skippedSamples++;
                    extractor.advance();
                    continue;
                }

                int bufferFlags = 0;
                // Extractor sample flags are translated into the matching MediaCodec buffer flags
                // that writeSampleData expects.
                if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    bufferFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                }
                if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                    bufferFlags |= MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
                }

                // The offset is 0 because the buffer is cleared and readSampleData fills it from
                // position 0.
                bufferInfo.set(0, bytesRead, currentSampleTime, bufferFlags);
                try {
                    muxer.writeSampleData(trackIdx, buffer, bufferInfo);
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "writeSampleData failed, attempting recovery", e);
                    // Recovery is attempted only for the very first sample, while lastSampleTime
                    // is still -1. The muxer is rebuilt once and the write retried. A failure
                    // after any sample has been written is rethrown.
                    if (lastSampleTime >= 0) {
                        throw e;
                    }
                    try {
                        muxer.stop();
                    } catch (IllegalStateException stopEx) {
                        Logger.e(TAG, "stop muxer failed", stopEx);
                    }
                    muxerStarted = false;
                    muxer.release();
                    muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    trackIdx = muxer.addTrack(format);
                    muxer.start();
                    muxerStarted = true;
                    muxer.writeSampleData(trackIdx, buffer, bufferInfo);
                }

                lastSampleTime = currentSampleTime;
                extractor.advance();

                // Progress follows the same even-percent and 0.65 scaling as the WAV path, with
                // the percentage capped at 100.
                int percent = (int) (100 * currentSampleTime / totalDuration);
                if (percent > 100) percent = 100;

                if (percent > lastPercent && percent % 2 == 0) {
                    int stageProgress = (int) (percent * 0.65);
                    if (progressCallback != null) {
                        progressCallback.onProgressUpdate(stageProgress, "视频分析中", "进度: " + stageProgress + "%");
                    }
                    lastPercent = percent;
                }
            }

            Logger.i(TAG, "处理完成，跳过了 " + skippedSamples + " 个乱序帧");

        } catch (Exception e) {
            Logger.e(TAG, "Audio processing error", e);
            // The cause is logged and replaced with the generic message shown to the user.
            throw new RuntimeException("文件处理失败");
        } finally {
            if (muxer != null) {
                // stop is called only after a successful start, and its failure is logged so that
                // release still runs.
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException e) {
                        Logger.e(TAG, "Muxer stop error", e);
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * [同步阻塞] MP3 处理算法：直接复制 MP3 码流到输出文件。
     */
    private void extractAsMp3(MediaExtractor extractor, int trackIndex, MediaFormat format,
                              String outputFilePath, long totalDuration, ProgressCallback progressCallback) throws IOException {
        // 确保扩展名为 .mp3
        if (!outputFilePath.toLowerCase().endsWith(".mp3")) {
            // processVideoFile already passes a path ending in ".mp3", so this guard changes
            // nothing on that call path.
            outputFilePath += ".mp3";
        }

        extractor.selectTrack(trackIndex);
        // The MPEG sample payloads are written back to back into the output file.
        FileOutputStream output = new FileOutputStream(outputFilePath);
        byte[] buffer = new byte[CHUNK_SIZE];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

        try {
            while (true) {
                byteBuffer.clear();
                int bytesRead = extractor.readSampleData(byteBuffer, 0);
                if (bytesRead < 0) break; // EOF

                long sampleTime = extractor.getSampleTime();
                // Copying stops at the first sample at or beyond the track's duration, or when the
                // extractor reports no sample time.
                if (sampleTime >= totalDuration || sampleTime == -1) break;

                output.write(buffer, 0, bytesRead);
                extractor.advance();

                int percent = (int) (sampleTime * 100 / totalDuration);
                // With no last-percent tracking, the same even value can be reported for several
                // consecutive samples.
                if (progressCallback != null && (percent % 2 == 0)) {
                    int stageProgress = (int) (percent * 0.65);
                    progressCallback.onProgressUpdate(stageProgress, "视频分析中", "进度: " + stageProgress + "%");
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Error writing MP3 file", e);
            throw new RuntimeException("文件处理失败");
        } finally {
            // The stream is closed in finally whether the loop ends normally or by exception.
            output.close();
        }
    }

}
