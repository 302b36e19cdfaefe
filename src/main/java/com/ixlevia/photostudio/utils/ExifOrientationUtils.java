/*
 * Turns a photo's EXIF orientation tag into rotation and flip values. getExifOrientation reads the
 * tag through the content URI first. It falls back to the file path only when that read gives
 * ORIENTATION_UNDEFINED. getRotationDegrees maps the tag to degrees, and getOrientationInfo maps
 * it to a rotation Matrix plus one flip flag. Read failures are caught and turned into fallback
 * values instead of being thrown.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.TransformInfo;



import java.io.InputStream;

public class ExifOrientationUtils {

    /**
     * Get rotation degrees from EXIF orientation
     *
     * @return degrees
     */
    public static int getRotationDegrees(PhotoPath photoPath) {
        // A null or empty path gives 0 without touching any file.
        if (photoPath == null || photoPath.isEmpty()) {
            return 0;
        }

        switch (getExifOrientation(photoPath)) {
            // Transposed and transversed tags fold into a ±90 rotation and a vertical flip folds
            // into 180, so the flip itself is lost. FLIP_HORIZONTAL falls to the default and gives
            // 0.
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return -90;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            default:
                return 0;
        }
    }

    /**
     * Read EXIF orientation
     *
     * @param selectedImage the uri of the file to read EXIF information
     * @return defined in class android.media.ExifInterface
     */
    public static int readExifOrientation(Uri selectedImage) {
        // If the resolver returns no stream, the result stays NORMAL. A missing tag reads as 1,
        // which is also NORMAL.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream inputStream = null;

        try {
            inputStream = StudioLib.getAppContext().getContentResolver().openInputStream(selectedImage);
            if (inputStream != null) {
                ExifInterface exif = new ExifInterface(inputStream);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            }
        } catch (Exception ignored) {
            // Returning UNDEFINED on failure is what makes getExifOrientation try the file path
            // next.
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        } finally {
            // The close is in finally, so it also runs when parsing throws.
            FileIOTools.close(inputStream);
        }

        return orientation;
    }

    /**
     * Get EXIF Orientation
     *
     * @return defined in class android.media.ExifInterface
     */
    public static int getExifOrientation(PhotoPath photoPath) {
        // photoPath must not be null here; getRotationDegrees checks that before calling.
        if (photoPath.isEmpty()) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }

        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        String uri = photoPath.getUri();
        if (!TextUtils.isEmpty(uri)) {
            orientation = readExifOrientation(Uri.parse(uri));
        }

        String filePath = photoPath.getPath();
        // The file path is tried only when the URI is absent or failed. A URI that reads NORMAL
        // ends the lookup.
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED && !TextUtils.isEmpty(filePath)) {
            orientation = readFileOrientation(filePath);
        }

        return orientation;
    }

    /**
     * Read EXIF orientation
     *
     * @param filePath the path of the file to read EXIF information
     * @return defined in class android.media.ExifInterface
     */
    @Deprecated
    public static int readFileOrientation(@NonNull String filePath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        // Paths ending in lowercase ".png" skip EXIF reading and report NORMAL.
        if (filePath.endsWith(".png")) {
            return orientation;
        }

        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (Exception ignored) {
            // 0 equals ORIENTATION_UNDEFINED, which matches the failure value of the URI branch.
            orientation = 0;
        }

        return orientation;
    }

    /**
     * Get TransformInfo
     *
     * @return {@link TransformInfo} object
     */
    public static TransformInfo getOrientationInfo(PhotoPath photoPath) {
        Matrix m = new Matrix();

        int orientation = getExifOrientation(photoPath);

        int rotation = 0;
        boolean horizontalFlip = false;
        boolean verticalFlip = false;
        // UNDEFINED and any unlisted value leave rotation 0 with no flip.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation = -90;
                verticalFlip = true;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation = 90;
                verticalFlip = true;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                horizontalFlip = true;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation = 180;
                verticalFlip = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = -90;
                break;
        }

        // TransformInfo carries a single flip flag, so a vertical flip is reported as horizontal.
        // For example, TRANSPOSE gives rotation 90 with the flag true.
        horizontalFlip = horizontalFlip || verticalFlip;

        // Only the rotation goes into the matrix; flips are left to whoever reads the flag.
        if (rotation != 0) {
            m.postRotate(rotation);
        }

        return new TransformInfo(m, rotation, horizontalFlip);
    }
}
