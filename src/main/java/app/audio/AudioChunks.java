/*
 * Holds the model, interleaved samples and output settings, and each iterator() call creates a new
 * ChunkIterator starting at frame 0, so iterating twice runs inference again and rewrites the
 * output file from its start.
 */
package app.audio;

import app.callbacks.RallyDetector;

import java.util.Iterator;

public final class AudioChunks implements Iterable {

    public final RallyDetector model;
    public final int totalFrames;
    public final float[] samples;
    public final int channels;
    public final String outputPath;
    public final int stride;

    public AudioChunks(RallyDetector model, int totalFrames, float[] samples, int channels, int frameStride,
            String outputPath) {
        this.model = model;
        this.totalFrames = totalFrames;
        this.samples = samples;
        this.channels = channels;
        this.stride = frameStride;
        this.outputPath = outputPath;
    }

    @Override
    public final Iterator iterator() {
        return new ChunkIterator(model, totalFrames, samples, channels, stride, outputPath);
    }
}
