/*
 * Decodes the first video track of a URI with MediaCodec on its own HandlerThread and hands each
 * decoded frame that falls inside given millisecond ranges ("rallies") to a FrameCallback. The
 * constructor opens the extractor and starts the thread; startReading stores the ranges and posts
 * setupAndDecode, which reads track metadata, configures the decoder and runs processAllRallies.
 * processAllRallies either seeks or decodes straight through to each range, and processRally feeds
 * samples and drains output frames until the range ends. Frame counters, color format and decode
 * size are fields shared across these methods and live on for the next rally. stopReading clears
 * the running flag and posts release on the same thread, so release runs after the decode message
 * returns.
 */
package com.lanreto.ralvovel.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanreto.ralvovel.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class VideoFrameReader {
    private static final String TAG = "VideoFrameReader";
    /**
     * Each dequeue call waits at most 10 ms for a buffer before the loop moves on.
     */
    private static final int TIMEOUT_US = 10000;

    private HandlerThread mDecoderThread;
    private Handler mDecoderHandler;
    private MediaExtractor mExtractor;

    private MediaCodec mDecoder;
    MediaFormat outputFormat;
    /**
     * Stays null until known from the track format, an output format change, or a guess from the
     * first delivered buffer; once set it is reused for every later frame.
     */
    Integer colorFormat;
    private int decodeWidth;
    private int decodeHeight;

    /**
     * One-based count of frames delivered in the current rally; reset to 0 at the start of each
     * rally.
     */
    private int rallyFrame = 0;
    /**
     * Running frame number in the video; after a seek it is rebuilt from the sync frame time, then
     * incremented for each decoded frame up to the rally end.
     */
    private int absoluteFrameIndex = 0;
    /**
     * Each element holds a rally's start at index 0 and end at index 1, in milliseconds; they are
     * multiplied by 1000 to compare with microsecond timestamps.
     */
    List<int[]> rallies;
    int[] currentRally;
    int currentRallyIndex = 0;
    /**
     * The absoluteFrameIndex of the first frame delivered in the current rally.
     */
    private int currentRallyStartFrame = 0;
    private int mVideoTrackIndex = -1;
    /**
     * Rallies whose start is at most 3 s after the previous rally's end are reached by decoding
     * through the gap rather than seeking.
     */
    private static final long MAX_CONSECUTIVE_RALLY_GAP_US = 3_000_000L;

    /**
     * Volatile because stopReading writes it from the caller's thread while the decoding loops
     * read it on the decoder thread.
     */
    private volatile boolean mIsRunning = false;

    private FrameCallback mCallback;
    Integer totalFrames;
    /**
     * Accumulator supplied by the caller; each processRally loop pass adds its wall time in ms,
     * including dequeue waits and callback time.
     */
    AtomicLong readCost;
    /**
     * Replaced by the track's frame rate in setupAndDecode, which fails if none is given.
     */
    int frameRate = 30;
    private AtomicLong seekCost = new AtomicLong(0L);

    /**
     * Decoding callbacks run on the decoder thread; onError can also run on the constructing
     * thread.
     */
    public interface FrameCallback {
        /**
         * The frame is the decoder's output ByteBuffer with position and limit set to the valid
         * bytes; it is released back to the codec right after this call returns, so it must not be
         * used afterwards.
         */
        void onFrameAvailable(
                Object frame,
                Integer colorFormat,
                int width,
                int height,
                int absoluteFrameIndex,
                int rallyFrame,
                int totalFrames,
                int skippedFrames,
                int fps
        );

        /**
         * Called once the rally loop ends, whether all rallies were processed or reading was
         * stopped.
         */
        void onDecodingFinished(int absoluteFrameIndex, int totalFrames, int fps);

        void onError(Exception e);

        void ignoreFrame(int rallyFrame, int currentRally);

        /**
         * Called only for a rally that ended by end of stream or by a frame past its end, not for
         * one cut short by stopReading.
         */
        void onRallyFinished(int rallyIndex, int rallyFrame, int skippedFrames, int currentRallyStartFrame, int absoluteFrameIndex);
    }

    /**
     * On IOException the extractor is released, onError is called and the exception is rethrown
     * unchecked, so no decoder thread is started in that case.
     */
    public VideoFrameReader(Uri videoUri, FrameCallback callback, Context context, AtomicLong readCost) {
        try {
            this.readCost = readCost;
            mCallback = callback;
            mExtractor = new MediaExtractor();

            mExtractor.setDataSource(context, videoUri, null);

            // The first track whose MIME type starts with "video/" is used; later video tracks are
            // ignored.
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    mVideoTrackIndex = i;
                    break;
                }
            }

            if (mVideoTrackIndex == -1) {
                throw new IOException("No video track found");
            }

            // The thread's Looper serializes the decode run and the later release, which both go
            // through mDecoderHandler.
            mDecoderThread = new HandlerThread("VideoDecoder");
            mDecoderThread.start();
            mDecoderHandler = new Handler(mDecoderThread.getLooper());

        } catch (IOException e) {
            Logger.e(TAG, "Initialization failed", e);
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }
            if (mCallback != null) {
                mCallback.onError(e);
            }
            throw new RuntimeException(e);
        }
    }

    public static void runDecoder(VideoFrameReader reader) {
        reader.setupAndDecode();
    }

    /**
     * Updates colorFormat and the decode size from a decoder output format; a size that works out
     * non-positive leaves the previous size in place.
     */
    private void applyOutputFormat(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            Logger.d("Decoder", "Color format: " + colorFormat);
        }

        int newWidth = decodeWidth;
        int newHeight = decodeHeight;

        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            newWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        }
        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            newHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        // The crop rectangle, when present, gives the visible frame size
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1919 give a
            // width of 1920.
            newWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            newHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        }

        if (newWidth > 0 && newHeight > 0) {
            decodeWidth = newWidth;
            decodeHeight = newHeight;
        }

        Logger.i(TAG, "解码输出尺寸: " + decodeWidth + "x" + decodeHeight);
    }

    // Infers the color format from the buffer size: 1.5 bytes per pixel for YUV420, 4 for RGBA
    private int guessColorFormatFromBuffer(ByteBuffer outputBuffer, int width, int height) {
        final int actualSize = outputBuffer.remaining();
        final int yuvLogFrameSize = width * height;
        final int yuv420Size = yuvLogFrameSize * 3 / 2;
        final int argbSize = yuvLogFrameSize * 4;

        // For 1920x1080, 3,110,400 bytes means YUV420 and 8,294,400 means RGBA; any other size,
        // such as a padded stride, falls back to YUV420.
        if (actualSize == yuv420Size) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
        else if (actualSize == argbSize) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible;
        }
        else {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
    }

    /**
     * lastRallyEndTimeUs starts at 0, so a first rally beginning within 3 s of the video start is
     * decoded from the beginning without a seek.
     */
    private void processAllRallies(int targetWidth, int targetHeight, int skippedFrames) {
        long lastRallyEndTimeUs = 0;
        for (int i = 0; i < rallies.size(); i++) {
            if (!mIsRunning) break;
            currentRallyIndex = i;
            currentRally = rallies.get(i);
            rallyFrame = 0;
            final long rallyStartUs = currentRally[0] * 1000L;
            final long rallyEndUs = currentRally[1] * 1000L;

            Logger.i(TAG, "处理回合 " + i + ": " +
                    currentRally[0] + "ms - " + currentRally[1] + "ms");
            // Short gaps are decoded through instead of seeking
            if (rallyStartUs - lastRallyEndTimeUs <= MAX_CONSECUTIVE_RALLY_GAP_US) {
                Logger.d(TAG, "回合间隔小于3秒，直接继续解码");
            } else {
                long startTime = System.currentTimeMillis();
                // The extractor lands on the nearest sync sample, which may lie before or after
                // the rally start; the flush drops frames still queued in the decoder so none from
                // the old position reach the new rally.
                mExtractor.seekTo(rallyStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                mDecoder.flush();
                long costMs = System.currentTimeMillis() - startTime;
                seekCost.addAndGet(costMs);
                Logger.i(TAG, "Seek耗时: " + costMs + "ms");
                long currentKeyframeTimestamp = mExtractor.getSampleTime();
                if (currentKeyframeTimestamp != -1) {
                    // Example: at 25 fps a sync sample at 4,000,000 us sets the index to 100; if
                    // the extractor has no sample (-1) the index is left unchanged.
                    absoluteFrameIndex = (int) (frameRate * currentKeyframeTimestamp / 1_000_000L);
                    if (rallyStartUs == currentKeyframeTimestamp) {
                        Logger.i(TAG, "Seek后重新计算absoluteFrameIndex: " + absoluteFrameIndex +
                                ", 当前关键帧时间戳: " + currentKeyframeTimestamp + "us, 等于回合开始时间");
                    } else {
                        Logger.i(TAG, "Seek后重新计算absoluteFrameIndex: " + absoluteFrameIndex +
                                ", 当前关键帧时间戳: " + currentKeyframeTimestamp + "us, " +
                                "不等于回合开始时间，差距：" + (rallyStartUs - currentKeyframeTimestamp));
                    }
                }
            }

            // processRally returns false only when mIsRunning was cleared, so a stop ends the walk
            // over the rallies.
            if (!processRally(targetWidth, targetHeight, skippedFrames, rallyStartUs, rallyEndUs)) {
                break;
            }

            lastRallyEndTimeUs = rallyEndUs;
        }
        if (mCallback != null) {
            mCallback.onDecodingFinished(absoluteFrameIndex, totalFrames, frameRate);
        }
    }

    /**
     * Each pass queues at most one sample and dequeues at most one output buffer; returns true
     * when an end-of-stream buffer or a frame past rallyEndUs ends the rally.
     */
    private boolean processRally(int targetWidth, int targetHeight, int skippedFrames, long rallyStartUs, long rallyEndUs) {
        boolean rallyFinished = false;
        boolean outputDone = false;
        boolean inputEOS = false;
        boolean frameAfterEnd = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // The loop ends on stop, on end of stream, or on the first output frame past the rally
        // end.
        while (mIsRunning && !outputDone && !rallyFinished) {
            long readTimeStart = System.currentTimeMillis();
            if (!inputEOS) {
                // A negative index means no input buffer freed up within the timeout, so this pass
                // only drains output.
                int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer inputBuffer = mDecoder.getInputBuffer(inIndex);
                    // A negative size means the extractor has no samples left; an empty buffer
                    // carrying the end-of-stream flag is queued once and input feeding stops.
                    int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize >= 0) {
                        long pts = mExtractor.getSampleTime();
                        // A sample past the rally end is queued and the extractor advanced too, so
                        // the frames still inside the decoder keep draining until an output frame
                        // passes the rally end.
                        mDecoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0);
                        mExtractor.advance();
                    }
                    else {
                        mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEOS = true;
                    }
                }
            }
            int outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);

            switch (outIndex) {
                // The new size and color format apply to every frame delivered after this point.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                    MediaFormat newFormat = mDecoder.getOutputFormat();
                    applyOutputFormat(newFormat);
                    break;
                }
                case MediaCodec.INFO_TRY_AGAIN_LATER: {
                    break;
                }
                // Output buffers are fetched per index with getOutputBuffer, so nothing has to be
                // refreshed here.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                    break;
                }
                default: {
                    if (outIndex >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                            rallyFinished = true;
                        }

                        if (info.size > 0 && mCallback != null) {
                            long pts = info.presentationTimeUs;
                            // Every decoded frame is counted, also those before rallyStartUs
                            // (between the sync frame and the rally start after a seek, or in a gap
                            // decoded through), so absoluteFrameIndex stays the frame's number in
                            // the video. A frame past the end ends the rally and is released
                            // without a callback. Frames before rallyStartUs are released without a
                            // callback.
                            if (pts <= rallyEndUs) {
                                absoluteFrameIndex++;
                            }
                            if (pts >= rallyStartUs && pts <= rallyEndUs) {
                                rallyFrame++;
                                // Example at 25 fps: after a seek to a sync frame at 4,000,000 us
                                // the index is 100; the 25 frames from 4.00 s to 4.96 s bring it
                                // to 125, so a rally starting at 5,000,000 us records 126 as its
                                // start frame.
                                if (rallyFrame == 1) {
                                    currentRallyStartFrame = absoluteFrameIndex;
                                }

                                Logger.d(TAG, "Rally " + currentRallyIndex + ", Processor frame No: " + rallyFrame + ", Raw Frame No: " + absoluteFrameIndex);

                                ByteBuffer outputBuffer = mDecoder.getOutputBuffer(outIndex);
                                outputBuffer.position(info.offset);
                                outputBuffer.limit(info.offset + info.size);

                                // Only reached when neither the track nor an output format change
                                // gave a color format.
                                if (colorFormat == null) {
                                    colorFormat = guessColorFormatFromBuffer(outputBuffer, decodeWidth, decodeHeight);
                                }
                                mCallback.onFrameAvailable(outputBuffer, colorFormat, decodeWidth, decodeHeight,
                                        absoluteFrameIndex, rallyFrame, totalFrames, skippedFrames, frameRate);

                            }
                            else if (pts > rallyEndUs) {
                                frameAfterEnd = true;
                                Logger.d(TAG, "Rally finished: " + currentRallyIndex + ", 当前时间=" + pts + ", 回合结束时间=" + rallyEndUs);
                                outputDone = true;
                                rallyFinished = true;
                            }
                        }
                        // Every dequeued buffer is returned, delivered or not; false because
                        // output goes to ByteBuffers, not a surface.
                        mDecoder.releaseOutputBuffer(outIndex, false);
                    }
                    break;
                }
            }
            // Measured per loop pass, so waits that time out are counted too.
            readCost.addAndGet(System.currentTimeMillis() - readTimeStart);
        }
        if (mCallback != null && rallyFinished) {
            mCallback.onRallyFinished(currentRallyIndex, rallyFrame, skippedFrames, currentRallyStartFrame, absoluteFrameIndex);
        }
        // The frame past the end is counted after the rally reports its last frame.
        if (frameAfterEnd) {
            absoluteFrameIndex++;
        }
        return rallyFinished;
    }

    /**
     * Flushes, waits 50 ms, then stops and releases the decoder; the finally makes stop and
     * release run even if the sleep is interrupted. Any exception is logged and not rethrown.
     */
    private void release() {
        try {
            if (mDecoder != null) {
                try {
                    mDecoder.flush();
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "Decoder flush skipped", e);
                }
                try {
                    Thread.sleep(50);
                } finally {
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                }
            }
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }

            if (mDecoderThread != null) {
                // quitSafely lets messages already due on the Looper finish before the thread
                // ends.
                mDecoderThread.quitSafely();

                // When release runs on the decoder thread itself, as it does when posted by
                // stopReading or called from setupAndDecode, joining would wait on the current
                // thread, so the join is skipped.
                if (Thread.currentThread() != mDecoderThread) {
                    try {
                        mDecoderThread.join(3000);
                    } catch (InterruptedException e) {
                        mDecoderThread.interrupt();

                        Logger.w(TAG, "Interrupted while waiting for the decoder thread to die.", e);
                    }
                }
                mDecoderThread = null;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Release error", e);
        }
    }

    /**
     * Requires duration and frame rate in the track format; a missing value, or a frame rate of
     * zero or below, throws, which reports onError and releases everything.
     */
    private void setupAndDecode() {
        try {
            mExtractor.selectTrack(mVideoTrackIndex);
            MediaFormat format = mExtractor.getTrackFormat(mVideoTrackIndex);

            int targetWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            int targetHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            String mime = format.getString(MediaFormat.KEY_MIME);

            long durationUs;
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    int fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    if (fps <= 0) {
                        Logger.w(TAG, "视频帧率信息异常: " + fps);
                        throw new RuntimeException("视频帧率信息异常：" + fps);
                    }
                    frameRate = fps;

                    if (format.containsKey("frame-count")) {
                        totalFrames = format.getInteger("frame-count");
                    } else {
                        // Example: 30 fps and 10,500,000 us give 315 frames.
                        totalFrames = (int) (fps * durationUs / 1_000_000L);
                        Logger.i(TAG, "计算视频总帧数：" + totalFrames);
                    }
                } else {
                    Logger.w(TAG, "帧率信息缺失，使用默认值: 30");
                    throw new RuntimeException("视频帧率信息缺失");
                }
            } else {
                throw new RuntimeException("视频时长信息缺失");
            }

            this.decodeWidth = targetWidth;
            this.decodeHeight = targetHeight;

            final int step = 30;
            // Example: 60 fps gives 1, 120 fps gives 3, and 30 or 24 fps give 0; the value is only
            // passed on to the callbacks.
            int skipFrames = Math.max(0, (frameRate / step) - 1);

            Logger.i(TAG,
                    "视频元数据:" + "\n" +
                            "宽度=" + targetWidth + "\n" +
                            "高度=" + targetHeight + "\n" +
                            "时长(ms)=" + durationUs / 1_000 + "\n" +
                            "帧率=" + frameRate + "\n" +
                            "skipFrame=" + skipFrames + "\n" +
                            "总帧数=" + totalFrames
            );


            mDecoder = MediaCodec.createDecoderByType(mime);

            // No surface is given, so decoded frames come back as ByteBuffers.
            mDecoder.configure(format, null, null, 0);
            Logger.d(TAG, "Output mime format: " + mime);
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                Logger.d(TAG, "setupDecoder Color format: " + colorFormat);
            }

            mDecoder.start();

            absoluteFrameIndex = 0;

            processAllRallies(targetWidth, targetHeight, skipFrames);
            Logger.i(TAG, "Seek总耗时: " + seekCost.get() + "ms");
        } catch (Exception e) {
            Logger.e(TAG, "Decoder setup failed", e);
            if (mCallback != null) {
                mCallback.onError(e);
            }
            release();
        }
    }

    /**
     * Ignored when there is no video track or reading is already running; currentRally is read at
     * index currentRallyIndex, so an empty list throws here on the calling thread.
     */
    public void startReading(List<int[]> rallies) {
        if (mVideoTrackIndex == -1 || mIsRunning) {
            return;
        }

        this.rallies = rallies;
        Logger.i(TAG, "rallies 时间范围: " + Arrays.deepToString(rallies.toArray()));
        currentRally = rallies.get(currentRallyIndex);
        mIsRunning = true;
        // Decoding runs on the handler thread, so this returns right away.
        mDecoderHandler.post(() -> runDecoder(this));
    }

    public void stopReading() {
        mIsRunning = false;
        // The release message queues behind a decode run still in progress and runs after the
        // cleared flag ends its loops.
        mDecoderHandler.post(this::release);
    }
}
