// Stand-in for ML Kit's FaceDetectorOptions and its Builder.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1, LANDMARK_MODE_NONE = 1,
        CONTOUR_MODE_ALL = 2, CLASSIFICATION_MODE_NONE = 1;

    private int performanceMode, landmarkMode, contourMode, classificationMode;
    private float minFaceSize;

    public static class Builder {
        private final FaceDetectorOptions o = new FaceDetectorOptions();

        public Builder setPerformanceMode(int mode) { o.performanceMode = mode; return this; }
        public Builder setLandmarkMode(int mode) { o.landmarkMode = mode; return this; }
        public Builder setContourMode(int mode) { o.contourMode = mode; return this; }
        public Builder setClassificationMode(int mode) { o.classificationMode = mode; return this; }
        public Builder setMinFaceSize(float size) { o.minFaceSize = size; return this; }
        /**
         * Returns its object, so later setters alter it; ML Kit's build makes a new one each call.
         */
        public FaceDetectorOptions build() { return o; }
    }
}
