/*
 * Supplies a MatrixTransformation that holds no state of its own; the matrix for each presentation
 * time comes from DefaultShaderProgram's static method d.
 */
package androidx.media3.effect;

import android.graphics.Matrix;

public final class u_2 implements MatrixTransformation {
    @Override // androidx.media3.effect.MatrixTransformation
    public final Matrix getMatrix(long j) {
        return DefaultShaderProgram.d(j);
    }
}
