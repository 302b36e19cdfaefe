/*
 * Performance and classification modes are ignored here; ML Kit honours them.
 */
package com.google.mlkit.vision.face;

/** STAND-IN for ML Kit's FaceDetectorOptions: only the landmark mode changes what is found. */
public final class FaceDetectorOptions {
    public static final int LANDMARK_MODE_ALL = 2;

    final int landmarkMode;

    private FaceDetectorOptions(int landmarkMode) {
        this.landmarkMode = landmarkMode;
    }

    public static final class Builder {
        private int landmarkMode = 1;

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarkMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarkMode);
        }
    }
}
