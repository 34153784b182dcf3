package app.audio;

/**
 * Progress of one local audio inference run: first frames done out of second.
 */
public final class InferenceResult {
    public final int first;
    public final int second;

    public InferenceResult(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
