/*
 * Keeps the Matrix given at construction in a final field and returns it from getMatrix.
 */
package camera.transform;

import android.graphics.Matrix;
import android.util.Size;

public final class MatrixTransform {

    public final Matrix matrix;

    public MatrixTransform(Matrix matrix, Size screenSize) {
        this.matrix = matrix;
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
