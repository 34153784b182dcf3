/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (com.arthenica:mobile-ffmpeg-min, served by no
 * registry). Only the member the app calls: execute(String), for the options the app passes
 * ("-i <input> -ar <rate> -ac <channels> -y <output>"). It really does the work: the input audio is decoded to PCM
 * (a RIFF/WAVE file is read directly; any other container goes through Android's MediaExtractor and MediaCodec),
 * mixed to the asked channel count, resampled to the asked rate with a windowed-sinc low-pass filter, and written
 * as a 16-bit PCM WAV file (whatever the output file's extension). Other options, or input that cannot be
 * decoded, end with return code 1, as ffmpeg does; the reason is kept for Config.printLastCommandOutput.
 */
package com.arthenica.mobileffmpeg;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static final int RETURN_CODE_SUCCESS = 0;
    private static final int RETURN_CODE_FAILURE = 1;

    /** Decoded audio: samples[channel][frame] in -1..1. */
    static final class Pcm {
        final float[][] samples;
        final int rate;
        final String codec;

        Pcm(float[][] samples, int rate, String codec) {
            this.samples = samples;
            this.rate = rate;
            this.codec = codec;
        }
    }

    /** Runs one command line; 0 on success, 1 on failure. */
    public static int execute(String command) {
        StringBuilder log = new StringBuilder();
        try {
            List<String> args = parseArguments(command);
            String input = null;
            String output = null;
            int rate = -1;
            int channels = -1;
            boolean overwrite = false;
            // Only -i, -ar, -ac and -y are understood here. A repeated -i keeps just the last
            // input, and a second output name is rejected. ffmpeg, by contrast, accepts all of its
            // options, several inputs and several outputs.
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                switch (arg) {
                    case "-i":
                        input = args.get(++i);
                        break;
                    case "-ar":
                        rate = Integer.parseInt(args.get(++i));
                        break;
                    case "-ac":
                        channels = Integer.parseInt(args.get(++i));
                        break;
                    case "-y":
                        overwrite = true;
                        break;
                    default:
                        if (arg.startsWith("-") || output != null) {
                            throw new IllegalArgumentException("Unrecognized option or argument '" + arg + "'");
                        }
                        output = arg;
                }
            }
            if (input == null || output == null) {
                throw new IllegalArgumentException("At least one input and one output file must be specified");
            }
            File outFile = new File(output);
            if (outFile.exists() && !overwrite) {
                throw new IOException("File '" + output + "' already exists. Exiting.");
            }

            Pcm pcm = decode(new File(input));
            // The log holds only this short input and output summary, not ffmpeg's banner, stream
            // mapping and progress lines. The time= value is written in milliseconds, where ffmpeg
            // prints hours, minutes and seconds.
            log.append("Input #0, from '").append(input).append("':\n  Stream #0:0: Audio: ").append(pcm.codec)
                    .append(", ").append(pcm.rate).append(" Hz, ").append(pcm.samples.length).append(" channels\n");
            int outRate = rate > 0 ? rate : pcm.rate;
            int outChannels = channels > 0 ? channels : pcm.samples.length;
            float[][] mixed = mix(pcm.samples, outChannels);
            float[][] resampled = new float[outChannels][];
            for (int c = 0; c < outChannels; c++) {
                resampled[c] = resample(mixed[c], pcm.rate, outRate);
            }
            writeWav(outFile, resampled, outRate);
            log.append("Output #0, wav, to '").append(output).append("':\n  Stream #0:0: Audio: pcm_s16le, ")
                    .append(outRate).append(" Hz, ").append(outChannels).append(" channels, s16\n")
                    .append("size=").append(outFile.length() / 1024).append("kB time=")
                    .append(resampled[0].length * 1000L / outRate).append("ms\n");
            Config.lastCommandOutput = log.toString();
            return RETURN_CODE_SUCCESS;
        } catch (Exception | OutOfMemoryError e) {
            log.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
            Config.lastCommandOutput = log.toString();
            return RETURN_CODE_FAILURE;
        }
    }

    /** Splits a command line on spaces; text inside double or single quotes stays one argument. */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else {
                    current.append(ch);
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                inArg = true;
            } else if (ch == ' ' || ch == '\t') {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(ch);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(current.toString());
        }
        return args;
    }

    static Pcm decode(File input) throws IOException {
        if (!input.isFile()) {
            throw new IOException(input.getPath() + ": No such file or directory");
        }
        byte[] head = new byte[12];
        try (RandomAccessFile raf = new RandomAccessFile(input, "r")) {
            if (raf.length() >= 12) {
                raf.readFully(head);
            }
        }
        String riff = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
        String wave = new String(head, 8, 4, StandardCharsets.ISO_8859_1);
        if ("RIFF".equals(riff) && "WAVE".equals(wave)) {
            return readWav(Files.readAllBytes(input.toPath()));
        }
        return decodeWithMediaCodec(input);
    }

    /** Reads PCM (8/16/24/32-bit integer), IEEE float (32/64-bit) and WAVE_FORMAT_EXTENSIBLE files. */
    static Pcm readWav(byte[] b) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        int format = -1, channels = 0, rate = 0, bits = 0, dataOff = -1;
        long dataLen = 0;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            long len = bb.getInt(pos + 4) & 0xffffffffL;
            if ("fmt ".equals(id) && pos + 24 <= b.length) {
                format = bb.getShort(pos + 8) & 0xffff;
                channels = bb.getShort(pos + 10) & 0xffff;
                rate = bb.getInt(pos + 12);
                bits = bb.getShort(pos + 22) & 0xffff;
                if (format == 0xFFFE && len >= 40 && pos + 34 <= b.length) {
                    format = bb.getShort(pos + 32) & 0xffff; // sub-format GUID starts with the format tag
                }
            } else if ("data".equals(id)) {
                dataOff = pos + 8;
                // A length of 0 or past the end (a header never finalised, or a stream) means "to the end".
                dataLen = len == 0 || dataOff + len > b.length ? b.length - dataOff : len;
                break;
            }
            pos += 8 + (int) len + (int) (len & 1);
            if (len > b.length) {
                break;
            }
        }
        if (format < 0 || dataOff < 0) {
            throw new IOException("Invalid data found when processing input (WAV without fmt or data chunk)");
        }
        if (channels <= 0 || rate <= 0 || bits <= 0 || bits % 8 != 0) {
            throw new IOException("Invalid WAV format: " + channels + " channels, " + rate + " Hz, " + bits + " bits");
        }
        boolean isFloat = format == 3;
        if (format != 1 && !isFloat) {
            throw new IOException("Unsupported WAV format tag " + format);
        }
        if (isFloat && bits != 32 && bits != 64) {
            throw new IOException("Unsupported float WAV with " + bits + " bits");
        }
        int bytes = bits / 8;
        int frames = (int) (dataLen / ((long) bytes * channels));
        float[][] samples = new float[channels][frames];
        int p = dataOff;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                float v;
                if (isFloat) {
                    v = bits == 32 ? bb.getFloat(p) : (float) bb.getDouble(p);
                } else if (bits == 8) {
                    v = ((b[p] & 0xff) - 128) / 128f;
                } else if (bits == 16) {
                    v = bb.getShort(p) / 32768f;
                } else if (bits == 24) {
                    int s = (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | (b[p + 2] << 16);
                    v = s / 8388608f;
                } else {
                    v = (float) (bb.getInt(p) / 2147483648.0);
                }
                samples[c][f] = v;
                p += bytes;
            }
        }
        String codec = isFloat ? "pcm_f" + bits + "le" : (bits == 8 ? "pcm_u8" : "pcm_s" + bits + "le");
        return new Pcm(samples, rate, codec);
    }

    /** Decodes the first audio track of any container Android can read, with the platform's decoders. */
    static Pcm decodeWithMediaCodec(File input) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(input.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            // The first audio track found is the one decoded, whereas ffmpeg by default picks the
            // audio stream it rates best, mostly the one with the most channels.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = f;
                    break;
                }
            }
            if (track < 0) {
                throw new IOException("Output file does not contain any stream (no audio track in input)");
            }
            extractor.selectTrack(track);
            String mime = format.getString(MediaFormat.KEY_MIME);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int encoding = 2; // AudioFormat.ENCODING_PCM_16BIT
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayPcm out = new ByteArrayPcm();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int idle = 0;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10_000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        encoding = of.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                } else if (outIndex >= 0) {
                    idle = 0;
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        out.append(buffer);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (inputDone && ++idle > 500) {
                    throw new IOException("Decoder " + mime + " produced no end of stream");
                }
            }
            return new Pcm(out.toChannels(channels, encoding), rate, mime);
        } catch (RuntimeException e) {
            throw new IOException("Invalid data found when processing input: " + e.getMessage(), e);
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /** Collects decoder output bytes. */
    static final class ByteArrayPcm {
        byte[] data = new byte[1 << 16];
        int size;

        void append(ByteBuffer buffer) {
            int n = buffer.remaining();
            if (size + n > data.length) {
                byte[] grown = new byte[Math.max(data.length * 2, size + n)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            buffer.get(data, size, n);
            size += n;
        }

        /** encoding: 2 = 16-bit, 3 = 8-bit, 4 = float (android.media.AudioFormat). */
        float[][] toChannels(int channels, int encoding) {
            int bytes = encoding == 4 ? 4 : encoding == 3 ? 1 : 2;
            ByteBuffer bb = ByteBuffer.wrap(data, 0, size).order(ByteOrder.nativeOrder());
            int frames = size / (bytes * channels);
            float[][] samples = new float[channels][frames];
            int p = 0;
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    samples[c][f] = bytes == 4 ? bb.getFloat(p) : bytes == 1 ? ((data[p] & 0xff) - 128) / 128f
                            : bb.getShort(p) / 32768f;
                    p += bytes;
                }
            }
            return samples;
        }
    }

    /** Down-mixes by averaging (to mono) or maps input channels round-robin (other counts). */
    static float[][] mix(float[][] in, int outChannels) {
        int frames = in[0].length;
        float[][] out = new float[outChannels][];
        if (outChannels == in.length) {
            return in;
        }
        // Every input channel weighs the same in this mono average, and other counts copy channels
        // round-robin. ffmpeg instead mixes by channel layout, giving centre and surround channels
        // their own levels and leaving LFE out by default.
        if (outChannels == 1) {
            float[] mono = new float[frames];
            for (float[] channel : in) {
                for (int f = 0; f < frames; f++) {
                    mono[f] += channel[f];
                }
            }
            for (int f = 0; f < frames; f++) {
                mono[f] /= in.length;
            }
            out[0] = mono;
            return out;
        }
        for (int c = 0; c < outChannels; c++) {
            out[c] = in[c % in.length];
        }
        return out;
    }

    static final int ZERO_CROSSINGS = 16;
    static final int TABLE_STEPS = 512;

    /**
     * Band-limited resampling: each output sample is the input convolved with a Kaiser-windowed sinc whose cutoff
     * sits just under the lower of the two Nyquist frequencies (so downsampling does not alias).
     */
    static float[] resample(float[] in, int inRate, int outRate) {
        if (inRate == outRate) {
            return in.clone();
        }
        double ratio = (double) outRate / inRate;
        double cutoff = Math.min(1.0, ratio) * 0.95;
        // Kernel h(t) = cutoff * sinc(cutoff * t) * window(t / halfWidth), t in input samples, tabulated.
        double halfWidth = ZERO_CROSSINGS / cutoff;
        int tableSize = (int) Math.ceil(halfWidth * TABLE_STEPS) + 2;
        float[] table = new float[tableSize];
        double beta = 8.0;
        double i0Beta = besselI0(beta);
        for (int i = 0; i < tableSize; i++) {
            double t = (double) i / TABLE_STEPS;
            if (t > halfWidth) {
                break;
            }
            double x = cutoff * t;
            double sinc = x == 0 ? 1.0 : Math.sin(Math.PI * x) / (Math.PI * x);
            double r = t / halfWidth;
            double window = besselI0(beta * Math.sqrt(Math.max(0.0, 1 - r * r))) / i0Beta;
            table[i] = (float) (cutoff * sinc * window);
        }
        int outLength = (int) ((long) in.length * outRate / inRate);
        float[] out = new float[outLength];
        for (int n = 0; n < outLength; n++) {
            double center = n / ratio;
            int first = (int) Math.ceil(center - halfWidth);
            int last = (int) Math.floor(center + halfWidth);
            double sum = 0;
            for (int k = Math.max(0, first); k <= last && k < in.length; k++) {
                double pos = Math.abs(center - k) * TABLE_STEPS;
                int idx = (int) pos;
                double frac = pos - idx;
                double h = table[idx] + (table[idx + 1] - table[idx]) * frac;
                sum += in[k] * h;
            }
            out[n] = (float) sum;
        }
        return out;
    }

    static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double halfX = x / 2;
        for (int k = 1; k < 50; k++) {
            term *= (halfX / k) * (halfX / k);
            sum += term;
            if (term < sum * 1e-12) {
                break;
            }
        }
        return sum;
    }

    /**
     * Writes only the 44-byte RIFF header and the samples, while ffmpeg's WAV muxer also adds a
     * LIST INFO chunk naming its encoder unless -bitexact is given.
     */
    static void writeWav(File file, float[][] samples, int rate) throws IOException {
        int channels = samples.length;
        int frames = samples[0].length;
        long dataLen = (long) frames * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt((int) (36 + dataLen))
                .put("WAVE".getBytes(StandardCharsets.ISO_8859_1))
                .put("fmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt((int) dataLen);
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file), 1 << 16)) {
            os.write(header.array());
            byte[] frameBytes = new byte[channels * 2];
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    float v = Math.max(-1f, Math.min(1f, samples[c][f]));
                    int s = Math.round(v * 32767f);
                    frameBytes[c * 2] = (byte) s;
                    frameBytes[c * 2 + 1] = (byte) (s >> 8);
                }
                os.write(frameBytes);
            }
        }
    }
}
