package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

/**
 * STAND-IN for ML Kit's Face. The stand-in detector finds no tracking id and no classification,
 * so those stay null.
 */
public final class Face {
    private final Rect boundingBox;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<FaceLandmark> getAllLandmarks() {
        return landmarks;
    }

    public Integer getTrackingId() {
        return null;
    }

    public Float getSmilingProbability() {
        return null;
    }

    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }
}
