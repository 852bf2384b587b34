// Stand-in for ML Kit face detection (not served): hands out SkinFaceDetector.
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) { return new SkinFaceDetector(options); }
}
