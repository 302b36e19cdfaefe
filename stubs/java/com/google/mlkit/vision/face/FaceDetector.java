package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for ML Kit's face detector (not served by Maven Central). It hands the work to the
 * platform's android.media.FaceDetector, which finds the eyes of frontal faces: each face's box is
 * built around the eye midpoint from the eye distance, and with LANDMARK_MODE_ALL the two eyes are
 * its landmarks.
 */
public final class FaceDetector {
    private static final int MAX_FACES = 8;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            Bitmap source = image.getBitmapInternal();
            // The platform detector needs RGB_565 and an even width.
            int width = source.getWidth() & ~1;
            Bitmap rgb = Bitmap.createBitmap(source, 0, 0, width, source.getHeight()).copy(Bitmap.Config.RGB_565, false);
            android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
            int count = new android.media.FaceDetector(width, rgb.getHeight(), MAX_FACES).findFaces(rgb, found);
            List<Face> faces = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                PointF mid = new PointF();
                found[i].getMidPoint(mid);
                float eyes = found[i].eyesDistance();
                Rect box = new Rect((int) (mid.x - eyes), (int) (mid.y - eyes * 0.8f), (int) (mid.x + eyes), (int) (mid.y + eyes * 1.6f));
                List<FaceLandmark> landmarks = new ArrayList<>();
                if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
                    landmarks.add(new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(mid.x - eyes / 2, mid.y)));
                    landmarks.add(new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(mid.x + eyes / 2, mid.y)));
                }
                faces.add(new Face(box, landmarks));
            }
            return Tasks.forResult(faces);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
