package wave;

/**
 * A periodic shape over one cycle, used by TrackPostProcessor.waveValue for shape 7.
 */
public interface WaveFunction {
    /**
     * Value of the shape at phase p, 0 <= p < 1.
     */
    double valueAt(double p);
}
