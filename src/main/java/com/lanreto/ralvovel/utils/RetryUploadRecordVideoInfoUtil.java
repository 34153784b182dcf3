/*
 * Sends a recorded video's metadata, cover image and point file to the server. Requests that
 * cannot start are stored in SharedPreferences under "pending_upload_" keys for a later retry.
 * callServer works on its own thread: initVideo runs synchronously and swaps in the server's
 * videoId, then updateVideo is started, and uploadCover's completion callback starts
 * updatePointFile. The caller's consumer gets the videoId or null from updatePointFile.
 * checkAndUploadPendingVideos replays each stored request through callServer, deletes its key on
 * success and polls a counter until every callback has fired.
 */
package com.lanreto.ralvovel.utils;

import app.session.AppHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.gson.Gson;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.req.UpdateCoverReq;
import com.lanreto.ralvovel.api.req.UpdateVideoBasicReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.InitVideo4ClientResp;
import com.lanreto.ralvovel.api.resp.Tuple2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 上传视频相关工具类
 *  当网络不可用时，视频信息会被缓存到SharedPreferences中
 *  网络恢复后可通过checkAndUploadPendingVideos上传缓存的视频信息
 */
public class RetryUploadRecordVideoInfoUtil {

    private static final String TAG = "RetryUploadRecordVideo";

    /**
     * 缓存视频信息到SharedPreferences中
     *
     * @param initVideo 视频信息
     *                  当网络不可用时调用此方法
     */
    public static void cacheVideoInfoForLaterUpload(InitVideo4ClientReq initVideo) {
        try {
            SharedPreferences.Editor editor = ((SharedPreferences) AppHelper.getInstance().target).edit();
            String json = new Gson().toJson(initVideo);
            // One key per videoId, so caching the same id again overwrites the earlier entry
            // instead of adding a second one.
            String key = "pending_upload_" + initVideo.getVideoId();
            editor.putString(key, json);
            editor.apply();
            Logger.i(TAG, "视频信息已缓存，等待网络恢复后上传：" + initVideo.getVideoId());
        } catch (Exception e) {
        }
    }


    /**
     * 调用视频分析服务
     *
     * @param videoFile     原子视频文件
     * @param initVideo     视频信息
     * @param handleUpload  回调
     * @param applicationContext Context
     */
    public static void callServer(Context applicationContext, File videoFile, InitVideo4ClientReq initVideo, Consumer<String> handleUpload) {
        // initVideo blocks on a synchronous network call, so the whole chain runs on this new
        // thread rather than the caller's.
        Thread t1 = new Thread(() -> {
            try {
                // The flag is set before the network check, so it is raised even when the upload
                // is deferred.
                TennisApp.refreshHome = true;
                // 检查网络状态
                if (!NetworkCheckUtil.isNetworkAvailable()) {
                    Logger.i(TAG, "网络不可用，延迟上传缓存的视频信息");
                    cacheVideoInfoForLaterUpload(initVideo); //缓存
                    // A null result means failure; checkAndUploadPendingVideos keeps the cached
                    // entry when it sees null.
                    handleUpload.accept(null); //网络有问题，直接当失败返回。
                    return;
                }

                // initVideo overwrites the request's videoId with the server's, so every later
                // step uses the server id. If it returns false, the request is cached for
                // checkAndUploadPendingVideos and handleUpload gets null.
                if (RetryUploadRecordVideoInfoUtil.initVideo(initVideo)) {
                    //只有当初始化视频信息成功之后才更新视频信息并上传封面，封面处理完成后上传打点文件。
                    Uri videoUri = Uri.fromFile(videoFile);
                    // Fire-and-forget: its outcome is only logged and does not affect what
                    // handleUpload receives.
                    updateVideo(initVideo);
                    // The cover callback ignores its argument and always starts the point-file
                    // upload, whose callbacks deliver the final result to handleUpload.
                    RetryUploadRecordVideoInfoUtil.uploadCover(applicationContext, initVideo.getVideoId(), initVideo.getTitle(), videoUri, initVideo.getVideoDuration(), videoId -> updatePointFile(initVideo, handleUpload));
                } else {
                    cacheVideoInfoForLaterUpload(initVideo);
                    handleUpload.accept(null);
                }
            } catch (Exception ignored) {
                // Any exception, including the RuntimeException that uploadCover throws, ends here
                // with null; unlike the two branches above, nothing is cached on this path.
                handleUpload.accept(null);
            }
        });
        t1.start();
    }

    /**
     * Rereads the preferences on every call, so a call made after uploads have finished reflects
     * the keys removed by their callbacks.
     */
    public static int cacheNumber() {
        int checkPendingVideos = 0;
        SharedPreferences sharedPreferences = (SharedPreferences) AppHelper.getInstance().target;
        Map<String, ?> allEntries = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("pending_upload_")) {
                checkPendingVideos++;
            }
        }
        return checkPendingVideos;
    }

    /**
     * 检查并上传之前缓存的视频信息
     * 当网络恢复时调用此方法
     * Blocks until every pending upload has called back, so it must run off the main thread.
     *
     */

    public static void checkAndUploadPendingVideos(Context applicationContext, Consumer<Boolean> handleUpload) {
        try {
            SharedPreferences sharedPreferences = (SharedPreferences) AppHelper.getInstance().target;
            Map<String, ?> allEntries = sharedPreferences.getAll();
            int checkPendingVideos = cacheNumber();
            // With nothing pending, the caller gets true at once and no thread is started.
            if (checkPendingVideos <= 0) {
                handleUpload.accept(true);
                return;
            }

            Logger.i(TAG, "开始上传缓存的视频信息");
            Gson gson = new Gson();

            // Counts the pending entries still in flight; each one's callback counts down.
            AtomicInteger videoNum = new AtomicInteger(checkPendingVideos);
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().startsWith("pending_upload_")) {
                    try {
                        // A non-String value or malformed JSON throws here, and the catch below
                        // counts the entry down without removing it.
                        InitVideo4ClientReq initVideo = gson.fromJson((String) entry.getValue(), InitVideo4ClientReq.class);
                        File videoFile = new File(initVideo.getVideoPath());
                        // Each entry gets its own callServer thread, so the pending uploads run
                        // concurrently and their callbacks arrive on other threads.
                        callServer(applicationContext, videoFile, initVideo, videoId -> {
                            // 上传成功后移除对应缓存
                            if (videoId != null) {
                                // Only a non-null videoId clears the key; a failed entry stays
                                // cached, and a network failure rewrites it under the same key.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.remove(entry.getKey());
                                editor.apply();
                            }
                            // Counted down on success and failure alike, so the wait loop below
                            // can finish.
                            videoNum.decrementAndGet();
                        });
                    } catch (Exception e) {
                        // 跳过无法解析的缓存项
                        videoNum.decrementAndGet();
                    }
                }
            }

            // There is no timeout: this returns only after every counted entry has called back,
            // polling every 100 ms.
            while (videoNum.get() > 0) {
                try {
                    Thread.sleep(100);
                    Logger.d(TAG, "等待上传缓存视频信息完成: " + videoNum.get());
                } catch (InterruptedException e) {
                    // An interrupt becomes a RuntimeException, which the outer catch turns into
                    // handleUpload(false).
                    throw new RuntimeException(e);
                }
            }

            //回调已经全部上传成功（失败的记录仍留在缓存中）
            handleUpload.accept(cacheNumber() == 0);
        } catch (Exception ignored) {
            handleUpload.accept(false);
        }

    }

    /**
     * The path is the app cache directory plus videoId plus extension, e.g. "abc" with
     * ".cover.jpg" gives <cacheDir>/abc.cover.jpg.
     */
    public static String getOutputFilePath(Context context, String videoId, String extension) {
        File cacheDir = context.getCacheDir();
        String fileName = videoId + extension;
        File outputFile = new File(cacheDir, fileName);
        return outputFile.getAbsolutePath();
    }

    /**
     * 上传视频视频封面信息
     *
     * @param context   Android Context
     * @param videoUri  视频URI
     * @param videoId   视频ID（建议与服务端一致）
     * @param onSuccess 上传成功回调
     */
    public static void uploadCover(Context context, String videoId, String title, Uri videoUri, long videoDuration, Consumer<String> onSuccess) {
        // The file is named from videoId, so each video has its own cover path.
        String coverPath = getOutputFilePath(context, videoId, ".cover.jpg");
        Logger.i(TAG, videoId + " 封面抽取：Cover path: " + coverPath);

        // The retriever is closed when this block exits, whatever the outcome.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // 1. 从视频提取帧（时长一半处，最多第60秒）
            retriever.setDataSource(context, videoUri);
            // videoDuration is in milliseconds and getFrameAtTime takes microseconds, hence *
            // 1000. A 30000 ms video gives 15,000,000 µs; a 200000 ms video is capped at 60000 ms,
            // which gives 60,000,000 µs.
            long targetFrame = Math.min(60000, videoDuration / 2) * 1000;
            Bitmap frame = retriever.getFrameAtTime(targetFrame);

            // With no frame there is no cover upload; onSuccess is still called, so the point file
            // is sent.
            if (frame != null) {
                // 2. 保存为JPEG文件
                try (FileOutputStream fos = new FileOutputStream(coverPath)) {
                    // The JPEG is written at quality 90 to coverPath before the multipart body
                    // reads the same file.
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                    // 3. 创建封面Multipart对象
                    File coverFile = new File(coverPath);
                    // The text part sent is the constant "COVER"; the video id is linked to the
                    // cover only later, through updateVideoCover.
                    RequestBody videoIdPart = RequestBody.create("COVER", MediaType.parse("text/plain"));
                    RequestBody fileBody = RequestBody.create(coverFile, MediaType.parse("image/jpeg"));
                    MultipartBody.Part coverPart = MultipartBody.Part.createFormData("file", coverFile.getName(), fileBody);

                    // 4. 执行上传
                    RetrofitClient.getClient().create(ServerApi.class)
                            .uploadImg(videoIdPart, coverPart)
                            .enqueue(new Callback<BaseResult<Tuple2<String, String>>>() {
                                @Override
                                public void onResponse(Call<BaseResult<Tuple2<String, String>>> call,
                                                       Response<BaseResult<Tuple2<String, String>>> response) {
                                    // On success the returned pair's first value is only logged,
                                    // and its second is stored as this video's cover.
                                    if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                                        Logger.i(TAG, "封面图片上传成功: " + response.body().getData().getT1());
                                        UpdateCoverReq req = new UpdateCoverReq();
                                        req.setVideoCover(response.body().getData().getT2());
                                        req.setVideoId(videoId);
                                        RetrofitClient.getClient().create(ServerApi.class).updateVideoCover(req).enqueue(new Callback<BaseResult<Boolean>>() {
                                            @Override
                                            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                                                // The update result is only logged; every outcome of
                                                // both calls ends in onSuccess(""), so the
                                                // point-file upload always follows.
                                                boolean result = response.body() != null && response.body().ifSuccess()
                                                        && Boolean.TRUE.equals(response.body().getData());
                                                Logger.i(TAG, "封面更新状态: " + result);
                                                onSuccess.accept("");
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResult<Boolean>> call, Throwable throwable) {
                                                Logger.w(TAG, "封面更新失败: " + throwable.getMessage());
                                                onSuccess.accept("");
                                            }
                                        });
                                    } else {
                                        Logger.w(TAG, "封面图片上传失败: " + response.message());
                                        onSuccess.accept("");
                                    }
                                }

                                @Override
                                public void onFailure(Call<BaseResult<Tuple2<String, String>>> call, Throwable throwable) {
                                    Logger.w(TAG, "封面图片上传失败: " + throwable.getMessage());
                                    onSuccess.accept("");
                                }
                            });
                } catch (IOException e) {
                    // This is not an IOException, so the outer catch does not handle it; it leaves
                    // uploadCover without calling onSuccess, and in callServer it ends in
                    // handleUpload(null).
                    throw new RuntimeException(e);
                }
            } else {
                onSuccess.accept("");
            }
        } catch (IOException e) {
            Logger.e(TAG, "Cover extraction error", e);
            // This is thrown to the caller. Inside callServer the outer catch absorbs it and
            // handleUpload gets null.
            throw new RuntimeException("获取时长失败", e);
        }
    }

    /**
     * A blocking call, so it must run off the main thread. It returns true only for an HTTP
     * success whose non-null body reports ifSuccess; any exception yields false.
     */
    public static boolean initVideo(InitVideo4ClientReq initVideoForClient) {
        try {
            retrofit2.Response<BaseResult<InitVideo4ClientResp>> execute = RetrofitClient.getClient().create(ServerApi.class)
                    .initVideoForClient(initVideoForClient).execute();
            if (execute.isSuccessful() && execute.body() != null) {
                BaseResult<InitVideo4ClientResp> body = execute.body();
                //视频初始化成功
                if (body.ifSuccess()) {
                    initVideoForClient.setVideoId(body.getData().getVideoId());
                    return true;
                }
                body.getMsg();
            } else {
                execute.message();
            }
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * Sends the videoId as a text part and the point file as a multipart file. The consumer gets
     * the videoId when the server reports success, and null on an HTTP error, an unsuccessful body
     * or a network failure.
     */
    public static void updatePointFile(InitVideo4ClientReq initVideo, Consumer<String> handleUpload) {
        //调用服务端上传打点文件。
        File file = new File(initVideo.getPointFilePath());
        RequestBody videoIdRequestBody = RequestBody.create(initVideo.getVideoId(), MediaType.parse("text/plain"));
        RequestBody bodyForFile = RequestBody.create(file, MediaType.parse("text/plain"));
        MultipartBody.Part partForFile = MultipartBody.Part.createFormData("file", file.getName(), bodyForFile);
        RetrofitClient.getClient().create(ServerApi.class)
                .uploadPointFile(videoIdRequestBody, partForFile).enqueue(new Callback<BaseResult<List<Integer[]>>>() {
                    @Override
                    public void onResponse(Call<BaseResult<List<Integer[]>>> call, Response<BaseResult<List<Integer[]>>> response) {
                        // Cleared on any HTTP response, successful or not; onFailure leaves it
                        // unchanged.
                        TennisApp.isAnalysis = false;
                        if (response.isSuccessful()) {
                            BaseResult<List<Integer[]>> data = response.body();
                            if (data != null && data.ifSuccess()) {
                                //更新成功
                                handleUpload.accept(initVideo.getVideoId());
                            } else {
                                handleUpload.accept(null);
                            }
                        } else {
                            handleUpload.accept(null);
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseResult<List<Integer[]>>> call, Throwable throwable) {
                        handleUpload.accept(null);
                    }
                });
    }

    /**
     * Copies id, path, duration and size from the request, which by now holds the server's videoId
     * after initVideo. It is fire-and-forget: failures are only logged.
     */
    public static void updateVideo(InitVideo4ClientReq initVideo) {
        UpdateVideoBasicReq updateVideo = new UpdateVideoBasicReq();
        updateVideo.setVideoId(initVideo.getVideoId());
        updateVideo.setVideoPath(initVideo.getVideoPath());
        updateVideo.setVideoDuration(initVideo.getVideoDuration());
        updateVideo.setVideoSize(initVideo.getVideoSize());
        RetrofitClient.getClient().create(ServerApi.class)
                .updateVideo(updateVideo).enqueue(new Callback<BaseResult<Boolean>>() {
                    @Override
                    public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            BaseResult<Boolean> body = response.body();
                            if (!body.ifSuccess()) {
                                Logger.e(TAG, initVideo.getVideoId() + ", capture video update failed:" + body.getMsg());
                                //服务端更新失败，不处理逻辑
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<Boolean>> call, Throwable throwable) {
                        Logger.e(TAG, initVideo.getVideoId() + ", capture video update failed:网络错误", throwable);
                        //网络错误，逻辑不处理
                    }
                });
    }
}
