/*
 * Settings read per row to size windows, hops, mel bands and the log floor.
 */
package app.audio;

public final class SpectrogramConfig {
    public int sampleRate;
    public int windowMillis;
    public int hopMillis;
    public int numBands;
    public double floor;

}
