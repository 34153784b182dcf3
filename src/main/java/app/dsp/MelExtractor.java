package app.dsp;

import app.audio.SpectrogramConfig;

/**
 * Log-mel parameters for ChunkIterator: config holds the spectrogram settings and melFilters the triangular
 * filter bank, numBands rows over the fftSize / 2 + 1 power bins of one window (fftSize = the smallest power
 * of two holding the window), on the HTK mel scale from 0 Hz to half the sample rate.
 */
public final class MelExtractor {
    public final Object config;
    public final Object melFilters;

    public MelExtractor(SpectrogramConfig config) {
        this.config = config;
        int winLen = (int) (config.windowMillis * config.sampleRate / 1000.0);
        int fftSize = 1;
        while (fftSize < winLen) {
            fftSize <<= 1;
        }
        int bins = fftSize / 2 + 1;
        double maxMel = hzToMel(config.sampleRate / 2.0);
        // numBands + 2 edges evenly spaced in mel, e.g. 64 bands need 66 edges.
        double[] edgeBins = new double[config.numBands + 2];
        for (int i = 0; i < edgeBins.length; i++) {
            double hz = melToHz(maxMel * i / (config.numBands + 1));
            edgeBins[i] = hz * fftSize / config.sampleRate;
        }
        float[][] filters = new float[config.numBands][bins];
        for (int m = 0; m < config.numBands; m++) {
            double left = edgeBins[m], center = edgeBins[m + 1], right = edgeBins[m + 2];
            for (int k = 0; k < bins; k++) {
                double w = 0;
                if (k > left && k <= center) {
                    w = (k - left) / (center - left);
                } else if (k > center && k < right) {
                    w = (right - k) / (right - center);
                }
                filters[m][k] = (float) w;
            }
        }
        this.melFilters = filters;
    }

    static double hzToMel(double hz) {
        return 2595.0 * Math.log10(1.0 + hz / 700.0);
    }

    static double melToHz(double mel) {
        return 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0);
    }
}
