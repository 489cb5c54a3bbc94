// Stand-in for WebRTC's RendererCommon: GL transform matrices as android.graphics.Matrix.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
    /** Column-major 4x4 to 3x3: keeps x, y and the w row and column, drops z. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]});
        return matrix;
    }
}
