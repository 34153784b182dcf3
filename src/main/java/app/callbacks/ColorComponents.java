/*
 * Exposes a color as four float components: red, green, blue and alpha.
 */
package app.callbacks;

public interface ColorComponents {
    float getRed();
    float getGreen();
    float getBlue();
    float getAlpha();
}
