// Stand-in for ML Kit's Face: a bounding box and contour point lists, in the input image's pixels.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import java.util.List;
import java.util.Map;

public class Face {
    private final Rect boundingBox;
    private final Map<Integer, List<PointF>> contours;

    /** contours: FaceContour type to its points. */
    public Face(Rect boundingBox, Map<Integer, List<PointF>> contours) {
        this.boundingBox = boundingBox;
        this.contours = contours;
    }

    public Rect getBoundingBox() { return boundingBox; }

    public FaceContour getContour(int type) {
        List<PointF> points = contours.get(type);
        return points == null ? null : new FaceContour(points);
    }
}
