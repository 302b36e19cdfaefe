package com.google.mlkit.vision.face;

/** STAND-IN for ML Kit's FaceDetection entry point. */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
