package app.callbacks;

import app.audio.AudioChunks;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The local audio classifier: the preprocessor (log-mel), the class labels and the interpreter that scores
 * each window. detect reads a PCM WAV file and hands its samples to AudioChunks, which classifies one 500 ms
 * window every 200 ms and writes "startMs endMs prob label" lines to the result path.
 */
public final class RallyDetector {
    /**
     * Window of one classified row, and the step between rows, in milliseconds; ChunkIterator writes the
     * same bounds (200 * i to 200 * i + 500).
     */
    public static final int WINDOW_MS = 500;
    public static final int HOP_MS = 200;

    public final Object preprocessor;
    public final Object labels;
    /** The TFLite interpreter; null until the model is loaded. */
    public volatile Object interpreter;

    public RallyDetector(AudioPreprocessor preprocessor, ArrayList<String> labels) {
        this.preprocessor = preprocessor;
        this.labels = labels;
    }

    /**
     * Nothing runs until the result is iterated; each iteration step classifies up to 512 windows. For
     * example 5 s at 16000 Hz gives (80000 - 8000) / 3200 + 1 = 23 windows.
     */
    public Iterable detect(File audio, String resultPath, int sampleRate) throws IOException {
        float[] samples = readWavMono(audio);
        int window = sampleRate * WINDOW_MS / 1000;
        int hop = sampleRate * HOP_MS / 1000;
        int totalFrames = samples.length < window ? 1 : (samples.length - window) / hop + 1;
        return new AudioChunks(this, totalFrames, samples, window, hop, resultPath);
    }

    /**
     * Reads a little-endian PCM WAV (16-bit integer or 32-bit float) into samples in [-1, 1], the channels
     * averaged.
     */
    static float[] readWavMono(File file) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.remaining() < 12 || buf.getInt(0) != 0x46464952 || buf.getInt(8) != 0x45564157) {
            throw new IOException("不是 WAV 文件: " + file.getName());
        }
        int format = -1, channels = 0, bits = 0;
        int pos = 12;
        while (pos + 8 <= buf.limit()) {
            int id = buf.getInt(pos);
            int size = buf.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66) { // "fmt "
                format = buf.getShort(body) & 0xFFFF;
                channels = buf.getShort(body + 2) & 0xFFFF;
                bits = buf.getShort(body + 14) & 0xFFFF;
            } else if (id == 0x61746164) { // "data"
                if (channels <= 0 || !((format == 1 && bits == 16) || (format == 3 && bits == 32))) {
                    throw new IOException("不支持的 WAV 格式: format=" + format + ", bits=" + bits);
                }
                // A size past the end (e.g. a header never patched) reads up to the end of the file.
                int end = size < 0 || body + size > buf.limit() ? buf.limit() : body + size;
                int frameBytes = channels * bits / 8;
                int frames = (end - body) / frameBytes;
                float[] out = new float[frames];
                for (int i = 0; i < frames; i++) {
                    float sum = 0f;
                    for (int c = 0; c < channels; c++) {
                        int at = body + i * frameBytes + c * bits / 8;
                        sum += format == 1 ? buf.getShort(at) / 32768f : buf.getFloat(at);
                    }
                    out[i] = sum / channels;
                }
                return out;
            }
            pos = body + size + (size & 1);
        }
        throw new IOException("WAV 文件缺少数据块: " + file.getName());
    }
}
