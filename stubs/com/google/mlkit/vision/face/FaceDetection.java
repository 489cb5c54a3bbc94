// Stand-in for ML Kit's FaceDetection: makes face detectors.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) { return new FaceDetector(); }
}
