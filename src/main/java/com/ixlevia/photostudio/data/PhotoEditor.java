/*
 * Wraps one image source, given as a file path, a content URI or both, and keeps its decoded
 * bitmap, file naming, orientation and detected faces in a single PhotoState. Bitmaps enter
 * through loadBitmap, setBitmap or updateBitmap. Committing a bitmap registers the editor with
 * FaceDetector. The detector's callback then stores face and eye data, draws debug markers in
 * non-release builds and passes the results on. copyScaled and clone build a separate editor from
 * a copied state, with the bitmap either copied or downscaled.
 */
package com.ixlevia.photostudio.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.ContentUriUtils;
import com.ixlevia.photostudio.utils.ExifOrientationUtils;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceData;
import com.ixlevia.photostudio.utils.facedetector.RelativeFaceLandMark;

import app.context.StudioLib;
import facedetect.FaceDetector;

import java.util.List;
import java.util.Vector;

public class PhotoEditor implements FaceDetector.FaceDetectionListener {
    /**
     * Holds all per-photo data. setState copies into this object rather than replacing it, so the
     * reference never changes.
     */
    private final PhotoState state;
    private PhotoPath photoPath;

    /**
     * Cleared whenever setSource switches the source. copyScaled passes these entries into the
     * copy.
     */
    private final Vector<Operation> operations;
    /**
     * Optional downstream listener that onFacesDetected calls after it has stored the results.
     */
    private FaceDetector.FaceDetectionListener listener;

    private PhotoEditor(String filePath, String fileUri) {
        state = new PhotoState();
        operations = new Vector<>();
        state.path = filePath;
        state.uri = fileUri;
        // Order matters here. resolveFiles may use the extension to build a generated name and may
        // replace the path with one resolved from the URI, and loadBounds then decodes from that
        // path.
        loadExtension();
        resolveFiles();
        loadBounds();
    }

    public static PhotoEditor create(String filePath, String fileUri) {
        return new PhotoEditor(filePath, fileUri);
    }

    @Deprecated
    public static boolean checkFilePath(String path) {
        return BitmapUtils.isFileImage(path);
    }

    @Deprecated
    public static boolean checkFilePathResolver(String path, ContentResolver cr) {
        return BitmapUtils.isUriImage(path);
    }

    private void loadBounds() {
        // With neither a path nor a URI there is nothing to decode, so the sizes are left
        // unchanged (zero after setSource).
        if (TextUtils.isEmpty(state.path) && TextUtils.isEmpty(state.uri)) {
            return;
        }
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Only the header is read: outWidth and outHeight are filled without allocating pixels.
        bfo.inJustDecodeBounds = true;
        BitmapUtils.decodeBitmap(state.path, state.uri, bfo);
        state.originalWidth = bfo.outWidth;
        state.originalHeight = bfo.outHeight;
        state.destWidth = state.originalWidth;
        state.destHeight = state.originalHeight;
    }

    private void resolveFiles() {
        if (TextUtils.isEmpty(state.path) && TextUtils.isEmpty(state.uri)) {
            return;
        }

        // A direct file path takes priority, and the URI is only consulted when no path is given.
        if (!TextUtils.isEmpty(state.path)) {
            state.fileName = ResourceUtils.getFileName(state.path);
            state.fileNameWithExt = ResourceUtils.getFileNameWithExt(state.path);
            state.dirPath = ResourceUtils.getDirectoryPath(state.path);
            return;
        }

        if (!TextUtils.isEmpty(state.uri)) {
            // Tries to map the content URI back to a file path, so the name and folder come from
            // the real file.
            String resolvedPath = ContentUriUtils.resolveFilePath(StudioLib.getAppContext(), Uri.parse(state.uri), false);
            if (!TextUtils.isEmpty(resolvedPath)) {
                state.path = resolvedPath;
            }
        }

        if (!TextUtils.isEmpty(state.path)) {
            state.fileName = ResourceUtils.getFileName(state.path);
            state.fileNameWithExt = ResourceUtils.getFileNameWithExt(state.path);
            state.dirPath = ResourceUtils.getDirectoryPath(state.path);
        } else {
            // No file path could be resolved: generate a new name in the configured save folder
            state.fileName = FileIOTools.getNewFileName();
            // The generated name takes the extension found by loadExtension, which is why that
            // step runs first.
            state.fileNameWithExt = state.fileName + '.' + state.photoExtension;
            state.dirPath = FileIOTools.getRealPath(StudioLib.getRemoteConfig().getString("SAVE_FILE_PATH"));
        }
    }

    private void loadExtension() {
        // Detects the image format from whichever of path and URI is set; isPng compares the
        // result with "png".
        state.photoExtension = ResourceUtils.getImageFormat(StudioLib.getAppContext(), PhotoPath.of(state.path, state.uri));
    }

    public void applyExifRotation(boolean withStates) {
        // Does nothing without a bitmap. For 90, 180 and 270 the bitmap is rotated about its
        // centre into a new bitmap. With 90 or 270, a 4000x3000 image becomes 3000x4000, so
        // updateBitmap takes its copy branch instead of reusing pixels.
        if (state.bmp != null) {
            if (state.orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Matrix matrix = new Matrix();
                matrix.postRotate(270, state.bmp.getWidth() / 2f, state.bmp.getHeight() / 2f);
                Bitmap oldBitmap = state.bmp;
                Bitmap rotated = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                updateBitmap(rotated, null, withStates);
            } else if (state.orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90, state.bmp.getWidth() / 2f, state.bmp.getHeight() / 2f);
                Bitmap oldBitmap = state.bmp;
                Bitmap rotated = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                updateBitmap(rotated, null, withStates);
            } else if (state.orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180, state.bmp.getWidth() / 2f, state.bmp.getHeight() / 2f);
                Bitmap oldBitmap = state.bmp;
                Bitmap rotated = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
                updateBitmap(rotated, null, withStates);
            } else {
                // Other orientations leave the pixels alone, but face detection still runs when
                // withStates is set.
                if (withStates) {
                    commitBitmap();
                }
            }
        }
    }

    /**
     * Resets the per-source data, then reruns the constructor's loading steps plus
     * loadOrientation. The bitmap currently held is not cleared.
     */
    public void setSource(String path, String uri) {
        state.path = path;
        state.uri = uri;
        operations.clear();
        state.orientation = 0;
        state.prevOrientation = 0;
        state.isChanged = false;
        state.transparentMode = false;
        state.eyes.clear();
        List<RelativeFaceData> faces = state.faces;
        if (faces != null) faces.clear();
        state.faceCenterX = -1;
        state.faceCenterY = -1;
        state.destWidth = 0;
        state.destHeight = 0;
        state.originalWidth = 0;
        state.originalHeight = 0;
        loadExtension();
        resolveFiles();
        loadBounds();
        loadOrientation();
    }

    public void setPhotoPath(PhotoPath photoPath) {
        this.photoPath = photoPath;
    }

    public void setBitmap(Bitmap bitmap, int[] intBuffer) {
        updateBitmap(bitmap, intBuffer, true);
    }

    public void updateBitmap(Bitmap bitmap, int[] intBuffer, boolean withStates) {
        // Passing null, or the bitmap already held, is ignored: no change flag is set and no
        // detection starts.
        if (bitmap != null && state.bmp != bitmap) {
            if (state.bmp != null && state.bmp.isMutable() &&
                    state.bmp.getWidth() == bitmap.getWidth() && state.bmp.getHeight() == bitmap.getHeight()) {
                // Same size and mutable: copy the pixels into the existing bitmap
                final Bitmap newBmp = bitmap;
                // The caller's buffer is reused only if it holds at least width*height ints. For
                // example, a 100x50 bitmap needs 5000; otherwise a new array is allocated.
                intBuffer = intBuffer == null || intBuffer.length < bitmap.getWidth() * bitmap.getHeight() ?
                        new int[newBmp.getWidth() * newBmp.getHeight()] : intBuffer;
                // Alpha is switched on when the source has it but never switched off here, so an
                // opaque source keeps an existing alpha flag.
                if (newBmp.hasAlpha()) {
                    state.bmp.setHasAlpha(true);
                }
                newBmp.getPixels(intBuffer, 0, newBmp.getWidth(), 0, 0, newBmp.getWidth(), newBmp.getHeight());
                state.bmp.setPixels(intBuffer, 0, newBmp.getWidth(), 0, 0, newBmp.getWidth(), newBmp.getHeight());
            } else {
                // Otherwise the held bitmap becomes a mutable copy, and the bitmap passed in is
                // not kept.
                state.bmp = bitmap.copy(bitmap.getConfig(), true);
            }
            state.isChanged = true;
            if (withStates) {
                commitBitmap();
            }
        }
    }

    @Override
    public void onFacesDetected(float facesAspectRatio, float inputAspectRatio, List<RelativeFaceData> faces) {
        // Unregisters before handling the results; commitBitmap registers again for the next
        // detection.
        FaceDetector.removeListener(this);
        state.faceCenterX = facesAspectRatio;
        state.faceCenterY = inputAspectRatio;
        state.faces = faces;

        // For each face, landmarks of type 4 and 10 are scaled to bitmap pixels and stored as its
        // left and right points under the face index. A missing landmark stays at (-1, -1), which
        // the drawing code below checks for. The scaling reads the bitmap size, so a bitmap must
        // be held.
        if (!faces.isEmpty()) {
            for (int i = 0; i < faces.size(); i++) {
                PointF left = new PointF(-1f, -1f);
                PointF right = new PointF(-1f, -1f);

                for (RelativeFaceLandMark mark : faces.get(i).getLandmarks()) {
                    if (mark.getLandmarkType() == 4) {
                        left = mark.getScaledPoint(state.bmp.getWidth(), state.bmp.getHeight());
                    } else if (mark.getLandmarkType() == 10) {
                        right = mark.getScaledPoint(state.bmp.getWidth(), state.bmp.getHeight());
                    }
                }

                state.eyes.append(i, new Pair<>(left, right));
            }
        }

        // Draw face markers onto the bitmap unless the build config disables it
        if (!StudioLib.getBuildConfig().isRelease && !StudioLib.getBuildConfig().isProduction && faces.size() > 0) {

            // Canvas needs a mutable bitmap, so an immutable one is first replaced by a copy.
            if (!state.bmp.isMutable()) {
                state.bmp = BitmapUtils.copyBitmapViaCacheFile(state.bmp, false);
            }

            Canvas canvas = new Canvas(state.bmp);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLUE);

            for (int i = 0; i < faces.size(); i++) {
                    final RectF bounds = faces.get(i).getScaledBoundingBox(state.bmp.getWidth(), state.bmp.getHeight());
                    float w = bounds.width();
                    canvas.drawRect(bounds, paint);

                    PointF leftMouse = null;
                    PointF rightMouse = null;
                    PointF noseBase = null;

                for (RelativeFaceLandMark mark : faces.get(i).getLandmarks()) {
                    // Types 5, 11 and 0 give an extra rectangle: its x edges come from the first
                    // two, its top from type 5 and its bottom from type 0. It is drawn only if all
                    // three are present.
                    if (mark.getLandmarkType() == 5) {
                        leftMouse = mark.getScaledPoint(state.bmp.getWidth(), state.bmp.getHeight());
                    } else if (mark.getLandmarkType() == 0) {
                        noseBase = mark.getScaledPoint(state.bmp.getWidth(), state.bmp.getHeight());
                    } else if (mark.getLandmarkType() == 11) {
                        rightMouse = mark.getScaledPoint(state.bmp.getWidth(), state.bmp.getHeight());
                    }
                }

                if (leftMouse != null && rightMouse != null && noseBase != null) {
                    canvas.drawRect(new RectF(leftMouse.x, leftMouse.y, rightMouse.x, noseBase.y), paint);
                }

                if (state.eyes.get(i) != null) {
                    final PointF leftEye = state.eyes.get(i).first;
                    final PointF rightEye = state.eyes.get(i).second;

                    // The circle radius is a tenth of the face box width; for example, a box 200
                    // px wide gives radius 20.
                    final int eyeSize = (int) (w / 10f);

                    if (leftEye.x != -1 && leftEye.y != -1) {
                        canvas.drawCircle(leftEye.x, leftEye.y, eyeSize, paint);
                    }

                    if (rightEye.x != -1 && rightEye.y != -1) {
                        canvas.drawCircle(rightEye.x, rightEye.y, eyeSize, paint);
                    }
                }
            }
        }
        // Forwards the same arguments only after the state and any markers are updated.
        if (listener != null) {
            listener.onFacesDetected(facesAspectRatio, inputAspectRatio, faces);
        }
    }

    public Bitmap getBitmap() {
        return state.bmp;
    }

    public void updateWriteAccess() {
        if (TextUtils.isEmpty(state.uri)) {
            // Without a URI, rewriting counts as allowed whenever a file path exists.
            state.isRewriteGranted = !TextUtils.isEmpty(state.path);
            return;
        }
        try {
            state.isRewriteGranted = FileIOTools.isWritePermissionGranted(StudioLib.getAppContext(), Uri.parse(state.uri));
        } catch (SecurityException ex) {
            // A SecurityException from the permission check is treated as granted.
            state.isRewriteGranted = true;
        }
    }

    @Override
    @NonNull
    public PhotoEditor clone() {
        // Passing the larger initial side as the scale makes the factor in copyScaled 1, so the
        // bitmap is copied without resizing.
        return copyScaled(Math.max(state.initialWidth, state.initialHeight));
    }

    @NonNull
    public PhotoEditor copyScaled(int scale) {
        // create re-reads bounds and names from the source, then setState overwrites them with the
        // copied state.
        PhotoEditor clone = PhotoEditor.create(state.path, state.uri);
        PhotoState cloneState = new PhotoState();
        cloneState.copyFrom(state);
        // The factor is the larger initial side divided by scale. For example, initial 2000x1500
        // with scale 1000 gives 2.0, so the bitmap is halved and the initial size is reset to the
        // result.
        final float scaleFactor = (float) Math.max(cloneState.initialWidth, cloneState.initialHeight) / scale;

        if (state.bmp != null) {
            // A factor of 1, or a non-positive one from zero initial sizes, makes a full-size
            // mutable copy instead.
            if (scaleFactor == 1f || (scaleFactor <= 0f)) {
                cloneState.bmp = state.bmp.copy(state.bmp.getConfig(), true);
            } else {
                cloneState.bmp = Bitmap.createScaledBitmap(state.bmp, (int) (state.bmp.getWidth() / scaleFactor), (int) (state.bmp.getHeight() / scaleFactor), true);
                cloneState.initialWidth = cloneState.bmp.getWidth();
                cloneState.initialHeight = cloneState.bmp.getHeight();
            }
        }

        clone.setState(cloneState);
        clone.photoPath = photoPath != null ? photoPath.copy() : null;
        // The list is new, but the Operation objects in it are the same ones this editor holds.
        clone.operations.addAll(operations);

        return clone;
    }

    public Bitmap loadScaledBitmap(int newWidth, int newHeight) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This is integer division. An original 4000 wide with newWidth 1000 decodes at sample
        // size 4. A newWidth above the original gives 0, which BitmapFactory treats as 1, and a
        // newWidth of zero throws ArithmeticException.
        opts.inSampleSize = getOriginalWidth() / newWidth;
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPreferQualityOverSpeed = true;
        opts.inMutable = true;

        Bitmap bmp = BitmapUtils.decodeBitmap(state.path, state.uri, opts);
        if (bmp == null) {
            throw new Exception("Can't open file, path: " + state.path + " " + state.uri);
        }
        // The sampled decode rarely hits the target exactly, so the result is resized to exactly
        // newWidth x newHeight, without keeping the aspect ratio.
        if (bmp.getWidth() != newWidth || bmp.getHeight() != newHeight) {
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
        }
        return bmp;
    }

    public void commitBitmap() {
        if (state.bmp != null) {
            // Registers before starting detection so that the result reaches onFacesDetected.
            FaceDetector.addListener(this);
            FaceDetector.detectFaces(state.bmp);
        }
    }

    public int loadOrientation() {
        int orientation = 0;
        // Orientation is 0 when neither a path nor a URI is set. Both the current and previous
        // orientation are overwritten with it.
        if (!PhotoPath.of(state.path, state.uri).isEmpty()) {
            orientation = ExifOrientationUtils.getExifOrientation(PhotoPath.of(state.path, state.uri));
        }

        state.prevOrientation = orientation;
        state.orientation = orientation;
        return orientation;
    }

    public void clearBitmap() {
        List<RelativeFaceData> faces = state.faces;
        if (faces != null) faces.clear();
        state.faceCenterX = -1;
        state.faceCenterY = -1;

        // Stops listening for detection results, because the callback reads the bitmap size and
        // needs a bitmap.
        FaceDetector.removeListener(this);

        state.bmp = null;
    }

    public String getFileName() {
        return state.fileName;
    }

    public String getFileNameWithExtension() {
        return state.fileNameWithExt;
    }

    public int getOriginalWidth() {
        return state.originalWidth;
    }

    public String getPath() {
        return state.path;
    }

    public String getSavePath() {
        return state.dirPath;
    }

    public Point getFitSize(DisplayMetrics displayMetrics) {
        // Calling loadOrientation here also resets the stored orientation from the file. With 90
        // or 270 the display is compared against swapped sides, but the result keeps the unrotated
        // width and height order.
        int orientation = loadOrientation();
        boolean isRotated = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        // The smaller ratio makes both sides fit. For example, 4000x3000 on a 1080x1920 display
        // gives min(0.27, 0.64) = 0.27, which yields 1080x810.
        float ratio = Math.min((float) displayMetrics.widthPixels / (isRotated ? state.originalHeight : state.originalWidth),
                (float) displayMetrics.heightPixels / (isRotated ? state.originalWidth : state.originalHeight));
        // Sizes are rounded down to even values
        return new Point((Math.round(state.originalWidth * ratio) & ~1), (Math.round(state.originalHeight * ratio) & ~1));
    }

    public String getUriString() {
        return state.uri;
    }

    public void setState(PhotoState photoState) {
        // Copies fields into the existing state, so the held object stays the same.
        state.copyFrom(photoState);
    }

    public boolean isBitmapEmpty() {
        // A recycled bitmap counts as empty, just like a missing one.
        return state.bmp == null || state.bmp.isRecycled();
    }

    public boolean isPng() {
        // This is an exact, case-sensitive match on the detected extension.
        return state.photoExtension.equals("png");
    }

    public Bitmap loadBitmap(int maxSize, int alternateMaxSize) throws Exception {
        // The two sizes become the target width and height. The initial size recorded here is what
        // copyScaled and clone scale against.
        state.bmp = loadScaledBitmap(maxSize, alternateMaxSize);
        state.initialWidth = state.bmp.getWidth();
        state.initialHeight = state.bmp.getHeight();
        return state.bmp;
    }
}
