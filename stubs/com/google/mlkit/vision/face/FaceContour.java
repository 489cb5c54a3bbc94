// Stand-in for ML Kit's FaceContour: the contour types used here, with ML Kit's numbering.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import java.util.List;

public class FaceContour {
    public static final int FACE = 1, LEFT_EYEBROW_TOP = 2, LEFT_EYEBROW_BOTTOM = 3,
        RIGHT_EYEBROW_TOP = 4, RIGHT_EYEBROW_BOTTOM = 5, UPPER_LIP_TOP = 8, UPPER_LIP_BOTTOM = 9,
        LOWER_LIP_TOP = 10, LOWER_LIP_BOTTOM = 11, LEFT_CHEEK = 14, RIGHT_CHEEK = 15;

    private final List<PointF> points;

    FaceContour(List<PointF> points) { this.points = points; }

    public List<PointF> getPoints() { return points; }
}
