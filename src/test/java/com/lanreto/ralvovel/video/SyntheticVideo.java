package com.lanreto.ralvovel.video;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Test video source: a MediaExtractor shadow over raw NV12 frames with real sample times
 * (frame i at i / fps s) and a sync frame every syncEvery frames, plus a pass-through
 * "video/raw" decoder. Robolectric's own extractor shadow has no sample times or seeking.
 */
@Implements(MediaExtractor.class)
public class SyntheticVideo {
    static final String MIME = "video/raw";
    private static byte[][] frames;
    private static MediaFormat format;
    private static int fps;
    private static int syncEvery;

    private int pos;

    /** Installs frames of width x height NV12 (COLOR_FormatYUV420SemiPlanar) at fps. */
    public static void install(byte[][] videoFrames, int width, int height, int frameRate, int syncInterval) {
        frames = videoFrames;
        fps = frameRate;
        syncEvery = syncInterval;
        format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setLong(MediaFormat.KEY_DURATION, videoFrames.length * 1_000_000L / frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        int size = videoFrames[0].length;
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    /** An NV12 frame of luma background with chroma 128. */
    public static byte[] frame(int width, int height, int background) {
        byte[] f = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(f, 0, width * height, (byte) background);
        java.util.Arrays.fill(f, width * height, f.length, (byte) 128);
        return f;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (pos >= frames.length) {
            return -1;
        }
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.put(frames[pos]);
        return frames[pos].length;
    }

    @Implementation
    protected long getSampleTime() {
        return pos >= frames.length ? -1 : pos * 1_000_000L / fps;
    }

    @Implementation
    protected boolean advance() {
        pos++;
        return pos < frames.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int frame = (int) (timeUs * fps / 1_000_000L);
        pos = Math.min(frame - frame % syncEvery, frames.length);
    }

    @Implementation
    protected void release() {
    }
}
