package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * STAND-IN for ML Kit's InputImage (the face-detection SDK is not served by Maven Central): holds
 * the bitmap and its rotation for the stand-in face detector.
 */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
