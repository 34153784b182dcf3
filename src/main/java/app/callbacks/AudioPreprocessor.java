package app.callbacks;

import app.dsp.MelExtractor;

/**
 * Turns each audio window into the classifier's input; ChunkIterator reads the log-mel extractor it holds.
 */
public final class AudioPreprocessor {
    public final Object melExtractor;

    public AudioPreprocessor(MelExtractor melExtractor) {
        this.melExtractor = melExtractor;
    }
}
