/*
 * Immutable start and end pair written as each output line's first two fields.
 */
package app.audio;

public final class TimeRange {
    public final int start;
    public final int end;

    public TimeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
