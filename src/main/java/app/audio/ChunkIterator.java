/*
 * Turns interleaved audio samples into successive batches of at most 512 frames, classifies each
 * batch with a TensorFlow Lite interpreter and writes one text line per frame to an output file.
 * Each next() call de-interleaves frames from cursor onward, builds a log-mel spectrogram for each
 * frame row with a windowed radix-2 FFT and the extractor's filter bank, zero-means every band
 * over time, runs the model, applies softmax and picks the top label. The cursor advances only
 * after the lines are written, and the returned InferenceResult carries that progress against
 * totalFrames. Call next() only while hasNext() is true, since need is otherwise zero or negative.
 */
package app.audio;

import app.callbacks.AudioPreprocessor;
import app.callbacks.RallyDetector;
import app.dsp.MelExtractor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public final class ChunkIterator implements Iterator {

    public final RallyDetector model;
    public final int totalFrames;
    public final float[] samples;
    public final int channels;
    public final String outputPath;
    public final int stride;

    /**
     * Index of the first frame not yet written; while it is 0 the next batch truncates the output
     * file instead of appending.
     */
    public int cursor = 0;

    public ChunkIterator(RallyDetector model, int totalFrames, float[] samples, int channels, int frameStride,
            String outputPath) {
        this.model = model;
        this.totalFrames = totalFrames;
        this.samples = samples;
        this.channels = channels;
        this.stride = frameStride;
        this.outputPath = outputPath;
    }

    @Override
    public final boolean hasNext() {
        return cursor < totalFrames;
    }

    @Override
    public final Object next() {
        // Number of frames for this chunk, at most 512
        int need = Math.min(512, Math.min(cursor + 512, totalFrames) - cursor);

        // De-interleave into [need][channels] and zero-pad if necessary
        float[][] chunk = new float[need][channels];
        // need works out to min(512, totalFrames - cursor); with totalFrames 1200 and cursor 1024
        // it is 176. Frame f begins at f * stride in samples, so stride may exceed channels and
        // skip values between frames.
        for (int f = cursor; f < cursor + need; f++) {
            int base = f * stride;
            for (int c = 0; c < channels; c++) {
                int idx = base + c;
                if (idx < samples.length)
                    chunk[f - cursor][c] = samples[idx];
                else
                    chunk[f - cursor][c] = 0f;
            }
        }
        AudioPreprocessor preprocessor = (AudioPreprocessor) model.preprocessor;
        if (chunk.length == 1) {
            float[] only = chunk[0];
            if (only.length > 0) {
                chunk = new float[][] { only };
            }
        }
        MelExtractor extractor = (MelExtractor) preprocessor.melExtractor;

        // Log-mel spectrogram of every row: spectros[row][band][time]
        int batch = chunk.length;
        float[][][] spectros = new float[batch][][];
        // Each row holds one frame's channel values and is treated as its own signal, so frames is
        // (row length - winLen) / hop + 1, raised to 1 when that comes out zero or negative.
        for (int row = 0; row < batch; row++) {
            float[] signal = chunk[row];
            SpectrogramConfig config = (SpectrogramConfig) extractor.config;
            int sampleRate = config.sampleRate;
            // Window and hop lengths in samples; with sampleRate 16000, 25 and 10 milliseconds
            // they come to 400 and 160.
            int winLen = (int) (config.windowMillis * sampleRate / 1000.0);
            int hop = (int) (config.hopMillis * sampleRate / 1000.0);
            int frames = (signal.length - winLen) / hop + 1;
            if (frames < 1) {
                frames = 1;
            }
            int numBands = config.numBands;
            float[][] mel = new float[numBands][frames];
            for (int t = 0; t < frames; t++) {
                int start = t * hop;
                // A window that would run past the signal's end stops the time loop, so the
                // remaining mel columns stay 0; when winLen exceeds the row length every column
                // stays 0.
                if (start + winLen > signal.length) {
                    break;
                }
                float[] frame = new float[winLen];
                for (int i = 0; i < winLen; i++) {
                    frame[i] = signal[start + i];
                }
                // Hann-shaped window raised to the power 0.85
                for (int i = 0; i < winLen; i++) {
                    double weight = Math.pow(0.5 - Math.cos(i * 2 * Math.PI / (winLen - 1)) * 0.5, 0.85);
                    frame[i] = (float) (frame[i] * weight);
                }
                // Smallest power of two that holds the frame
                int fftSize;
                // Doubles from 1 until it reaches winLen, so 400 gives 512 and bins becomes 257.
                for (fftSize = 1; fftSize < winLen; fftSize <<= 1) {
                }
                int bins = fftSize / 2 + 1;
                float[] re = new float[fftSize];
                float[] im = new float[fftSize];
                for (int i = 0; i < winLen; i++) {
                    re[i] = frame[i];
                }
                // bits is log2 of fftSize, 9 for 512, so the reversal below reverses only the low
                // bits of each index.
                int bits = 0;
                for (int n = fftSize; n > 1; n /= 2) {
                    bits++;
                }
                // Bit-reversal permutation
                for (int i = 0; i < fftSize; i++) {
                    // Swapping only when i < j moves each pair once; letting j < i through as well
                    // would swap it back.
                    int j = Integer.reverse(i) >>> (32 - bits);
                    if (i < j) {
                        float tmpRe = re[i];
                        re[i] = re[j];
                        re[j] = tmpRe;
                        float tmpIm = im[i];
                        im[i] = im[j];
                        im[j] = tmpIm;
                    }
                }
                // Iterative radix-2 FFT
                for (int size = 2; size <= fftSize; size *= 2) {
                    // Each stage merges blocks of length size; the twiddle factor starts at 1 and
                    // is rotated by angle after every butterfly through complex multiplication,
                    // instead of calling cos and sin for each k.
                    double angle = -2.0F * Math.PI / size;
                    float stepRe = (float) Math.cos(angle);
                    float stepIm = (float) Math.sin(angle);
                    for (int block = 0; block < fftSize; block += size) {
                        float curRe = 1.0F;
                        float curIm = 0.0F;
                        for (int k = 0; k < size / 2; k++) {
                            int top = block + k;
                            int bottom = top + size / 2;
                            float bottomRe = re[bottom];
                            float bottomIm = im[bottom];
                            float tRe = bottomRe * curRe - bottomIm * curIm;
                            float tIm = bottomIm * curRe + bottomRe * curIm;
                            re[bottom] = re[top] - tRe;
                            im[bottom] = im[top] - tIm;
                            re[top] += tRe;
                            im[top] += tIm;
                            float nextRe = curRe * stepRe - curIm * stepIm;
                            curIm = curIm * stepRe + curRe * stepIm;
                            curRe = nextRe;
                        }
                    }
                }
                // Squared magnitude of the bins 0 through fftSize / 2; for a real input the higher
                // bins mirror these.
                float[] power = new float[bins];
                for (int k = 0; k < bins; k++) {
                    float binRe = re[k];
                    float binIm = im[k];
                    power[k] = binIm * binIm + binRe * binRe;
                }
                // Apply the mel filter bank, clamped to the floor
                float[] bands = new float[numBands];
                double floor = config.floor;
                for (int m = 0; m < numBands; m++) {
                    float[][] filters = (float[][]) extractor.melFilters;
                    // Taking the shorter of filter and spectrum keeps a filter of any length from
                    // indexing past power.
                    int n = Math.min(filters[m].length, bins);
                    float energy = 0.0F;
                    for (int k = 0; k < n; k++) {
                        energy = power[k] * filters[m][k] + energy;
                    }
                    bands[m] = Math.max(energy, (float) floor);
                }
                for (int m = 0; m < numBands; m++) {
                    // Natural log of each clamped energy; the floor keeps the log away from zero
                    // and negative infinity.
                    bands[m] = (float) Math.log(Math.max(bands[m], floor));
                }
                for (int m = 0; m < numBands; m++) {
                    mel[m][t] = bands[m];
                }
            }
            spectros[row] = mel;
        }

        // mel[batch][band][time] -> mono[batch][time][band]
        int B = spectros.length;
        int S = spectros[0].length; // mel bands
        int F = spectros[0][0].length; // time frames
        // Reordered to [batch][time][band], the layout handed to the interpreter below.
        float[][][] mono = new float[B][F][S];
        for (int b = 0; b < B; b++) {
            for (int s = 0; s < S; s++) {
                for (int f = 0; f < F; f++) {
                    mono[b][f][s] = spectros[b][s][f];
                }
            }
        }
        int chunksNum = mono.length;
        int mels = mono[0].length;
        int stft = mono[0][0].length;
        // zero-mean each mel band over time
        for (int c = 0; c < chunksNum; c++) {
            // Here mels holds the time-frame count (mono[0].length) and stft the band count, so
            // the mean of each band over its time frames is subtracted from that band.
            for (int m = 0; m < stft; m++) {
                float sum = 0f;
                for (int f = 0; f < mels; f++)
                    sum += mono[c][f][m];
                float mean = sum / mels;
                for (int f = 0; f < mels; f++)
                    mono[c][f][m] -= mean;
            }
        }
        // Run model
        int numSamples = mono.length;
        ArrayList labels = (ArrayList) model.labels;
        int numClasses = labels.size();
        // One output row per batch row, as wide as the label list; run fills it in place.
        float[][] probs = new float[numSamples][numClasses];
        ((org.tensorflow.lite.Interpreter) model.interpreter).run(mono, probs);

        // Softmax over each row of logits
        float[][] softmax = new float[probs.length][probs[0].length];
        // The interpreter output is treated as logits, and subtracting the row maximum keeps every
        // exponent at or below 0, so exp cannot overflow and the largest term is exactly 1.
        for (int i = 0; i < probs.length; i++) {
            // find max logit for numerical stability
            float maxLogit = probs[i][0];
            for (int j = 1; j < probs[i].length; j++) {
                if (probs[i][j] > maxLogit) {
                    maxLogit = probs[i][j];
                }
            }
            float sum = 0f;
            // exponentiate and accumulate
            for (int j = 0; j < probs[i].length; j++) {
                softmax[i][j] = (float) Math.exp(probs[i][j] - maxLogit);
                sum += softmax[i][j];
            }
            // normalize
            for (int j = 0; j < probs[i].length; j++) {
                softmax[i][j] /= sum;
            }
        }

        // Determine max class
        ArrayList<String> predictedClasses = new ArrayList<>();
        ArrayList<Float> probabilities = new ArrayList<>();
        // On a tie the lower index wins, since only a strictly greater value replaces max.
        for (int i = 0; i < softmax.length; i++) {
            float max = softmax[i][0];
            int predictedIndex = 0;
            for (int j = 1; j < softmax[i].length; j++) {
                if (softmax[i][j] > max) {
                    max = softmax[i][j];
                    predictedIndex = j;
                }
            }
            predictedClasses.add((String) labels.get(predictedIndex));
            // Rounds to five decimals: 0.734567 becomes round(73456.7) = 73457, which is cast to
            // float and divided to give 0.73457.
            probabilities.add((float) Math.round(max * 100000) / 100000);
        }

        final int newCursor = cursor + need;
        ArrayList<TimeRange> timeRanges = new ArrayList<>();
        // Ranges use the global frame index, so frame 3 maps to 600 through 1100; neighbouring
        // ranges overlap because the step of 200 is shorter than the span of 500.
        for (int i = cursor; i < newCursor; i++) {
            timeRanges.add(new TimeRange(200 * (i), 200 * i + 500));
        }

        // The first batch overwrites any existing file, and later batches append to it.
        final boolean append = cursor != 0;

        try (
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(outputPath, append),
                                StandardCharsets.UTF_8));) {
            for (int i = 0; i < predictedClasses.size(); i++) {
                // Each line is start, end, rounded probability and label separated by spaces, with
                // a trailing space before the newline.
                writer.write(timeRanges.get(i).start + " " + timeRanges.get(i).end + " " + probabilities.get(i) + " "
                        + predictedClasses.get(i) + " " + "\n");
            }
        } catch (IOException e) {
            // A write error reaches the caller, so the lines are not reported as saved.
            throw new UncheckedIOException(e);
        }

        // Reached only after the lines are written; a failed write leaves the cursor in place.
        cursor = newCursor;

        // Reports progress as the updated cursor out of totalFrames.
        return new InferenceResult(cursor, totalFrames);
    }
}
