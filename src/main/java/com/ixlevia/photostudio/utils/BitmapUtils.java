/*
 * Decodes photos, from a path or a uri, and app resources into Bitmaps sized to a limit, reads
 * image bounds without decoding pixels, and offers pixel copy, rotation, scaling, watermark and
 * drawable helpers. The sized loaders share one pattern: a bounds-only pass through
 * decodeStreamBitmap fills outWidth and outHeight, calculateSampleSize or
 * calculateSampleSizeForBounds turns those into a power-of-two inSampleSize, a second decode uses
 * that sample, and createScaledBitmap makes the exact final size. Streams come from FileIOTools;
 * when a KeyStreamCipher is passed or PresetKeyResolver returns one, the stream is read through
 * DecryptingInputStream. The static blurredBitmap field is shared state: blur sets it,
 * getBlurredBitmap and getTextColor read it, and clear drops it.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.TransformInfo;
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;
import com.ixlevia.posters.utils.PresetKeyResolver;
import app.context.StudioLib;
import app.posters.copy.StylePathResolver;
import logging.Logger;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.security.MessageDigest;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Every member is static and blurredBitmap is the only field, so the class holds no per-instance
 * state.
 */
public class BitmapUtils {
    /** The blurred copy of the photo that the text editor shows behind its panels. */
    private static Bitmap blurredBitmap;

    /** A mutable ARGB copy of the photo for the text editor to draw on. */
    public static Bitmap prepareBitmap(@NonNull Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Keeps a blurred copy of the bitmap, made from a quarter-size copy when downscale is set. */
    public static void blur(@NonNull Bitmap bitmap, boolean downscale) {
        // The quarter-size path divides each side by 4, and Math.max(1, ...) keeps a side from
        // reaching 0, which createScaledBitmap rejects. For example, 1000x750 becomes 250x187, and
        // a 3-pixel-wide image stays 1 pixel wide. The other path gives the blur its own mutable
        // ARGB_8888 copy rather than the caller's bitmap.
        Bitmap source = downscale
            ? Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 4), Math.max(1, bitmap.getHeight() / 4), true)
            : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The new result replaces any earlier blurredBitmap without recycling it.
        blurredBitmap = app.edit.filter.BitmapEffects.blur(source, 20);
    }

    @Nullable
    public static Bitmap getBlurredBitmap() {
        // Null until blur has run, and null again after clear.
        return blurredBitmap;
    }

    public static void clear() {
        // The reference is dropped but not recycled, so a bitmap already handed out by
        // getBlurredBitmap stays drawable.
        blurredBitmap = null;
    }

    /** A text colour that reads on the blurred background: black over light, white over dark. */
    public static int getTextColor() {
        // Before any blur there is no background to test, so white is the fallback.
        if (blurredBitmap == null) {
            return Color.WHITE;
        }
        // Filtering the whole blurred image down to one pixel gives a single colour for the
        // background, and the contrast colour is chosen from that pixel.
        Bitmap pixel = Bitmap.createScaledBitmap(blurredBitmap, 1, 1, true);
        return ColorUtils.getContrastColor(pixel.getPixel(0, 0));
    }

    /** The bitmap of a drag handle. */
    public static Bitmap getHandleBitmap() {
        // Decodes a new bitmap from the resource on every call; nothing is cached.
        return BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), com.ixlevia.posters.R.drawable.corner_handle);
    }

    public static void recycle(@Nullable Bitmap bitmap) {
        // Does nothing for null or an already recycled bitmap, so calling it twice on the same
        // bitmap does no harm.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Decodes the photo, or the resource resID when photoPath is null, optionally into the
     * reusable bitmap src. It then cuts out crop, given as fractions of the decoded size, and
     * scales so that the longer side equals maxSize, shrinking or enlarging as needed. When
     * maxSize is 0 or less, the sample size and the divider are both 1 and the decoded size is
     * kept.
     */
    @Nullable
    public static Bitmap decodeCroppedBitmap(PhotoPath photoPath, int resID, int maxSize, @Nullable Bitmap src, KeyStreamCipher key, @Nullable RectF crop) {
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        // A caller's key takes precedence; otherwise the key is looked up from the photo and may
        // still be null, which decodeStreamBitmap treats as an unwrapped stream.
        key = key != null ? key :  PresetKeyResolver.getStyleKeyFromPhoto(photoPath);
        String path = null;
        String uri = null;

        if (photoPath != null) {
            path = photoPath.getPath();
            uri = photoPath.getUri();
            // Only photos get a bounds pass. For a resource, outWidth and outHeight stay 0, so
            // calculateSampleSize returns 1 and the resource is decoded at full size.
            decodeStreamBitmap(path, uri, boundsOptions, key);
        }

        // Example: a 4000x3000 photo with maxSize 1000 gives halves 2000 and 1500; sample 1 passes
        // the test and doubles to 2, then 1500/2 = 750 is below 1000, so the sample is 2 and the
        // decode is about 2000x1500.
        final int scale = calculateSampleSize(boundsOptions, maxSize);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        // With inScaled off, a resource is not stretched to the screen density, so the sizes below
        // are raw pixels.
        options.inScaled = false;

        if (src != null) {
            // The decoder may refuse a reused bitmap it cannot fill; that case is handled by the
            // catch below.
            options.inBitmap = src;
        }

        Bitmap bitmap;

        try {
            if (photoPath != null) {
                bitmap = decodeStreamBitmap(path, uri, options, key);
            } else {
                bitmap = BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resID, options);
            }
            if (crop != null && bitmap != null) {
                // The crop fractions are applied to the sampled size before the final scale, so
                // maxSize limits the cropped area. Example: left 0.25 and width 0.5 on a 2000-wide
                // decode give x = 500 and width = 1000.
                bitmap = Bitmap.createBitmap(bitmap,
                        (int)(crop.left * bitmap.getWidth()),
                        (int)(crop.top * bitmap.getHeight()),
                        (int)(crop.width() * bitmap.getWidth()),
                        (int)(crop.height() * bitmap.getHeight()));
            }

            // A null decode into a reused bitmap is treated like a rejected inBitmap, so control
            // jumps to the retry.
            if (src != null && bitmap == null) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            // The retry keeps the sample size but drops inBitmap. An IllegalArgumentException from
            // the crop call also lands here, and the retry decodes without cropping.
            options.inBitmap = null;
            if (photoPath != null) {
                bitmap = decodeStreamBitmap(path, uri, options, key);
            } else {
                bitmap = BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resID, options);
            }
        }

        if (bitmap != null) {
            HackBitmapFactory.hackBitmap(bitmap);

            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            float divider;
            if (maxSize <= 0) {
                divider = 1.0f;
            } else {
                // Example: a 2000x1500 decode with maxSize 1000 gives a divider of 2 and a result
                // of 1000x750; an 800x600 decode gives 0.8 and is enlarged to 1000x750.
                divider = (float) Math.max(w, h) / maxSize;
            }

            final int bw = (int) (w / divider);
            final int bh = (int) (h / divider);

            try {
                if (bitmap.getWidth() != bw || bitmap.getHeight() != bh) {
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bw, bh, true);
                    // The decoded bitmap is freed only after the scaled copy exists, so a failed
                    // scale still leaves a usable bitmap.
                    HackBitmapFactory.free(bitmap);
                    return scaled;
                }
            } catch (OutOfMemoryError e) {
                // When memory runs out for the scaled copy, the bitmap at its sampled size is
                // returned instead.
                return bitmap;
            }
        }

        return bitmap;
    }

    public static Bitmap loadScaledBitmap(PhotoPath photoPath, int maxSize, boolean fit) {
        // No key is passed, so decodeScaledBitmap looks one up from the photo.
        return decodeScaledBitmap(photoPath, null, maxSize, fit);
    }

    public static Bitmap loadFittedBitmap(PhotoPath photoPath, @Nullable KeyStreamCipher key, int maxSize) {
        return decodeScaledBitmap(photoPath, key, maxSize, true);
    }

    /**
     * photoPath must not be null, since its path and uri are read at once. The method makes three
     * decode passes: raw bounds, then bounds at the chosen sample size, then the pixel decode. Any
     * remaining fractional factor is left for createScaledBitmap.
     */
    public static Bitmap decodeScaledBitmap(PhotoPath photoPath, @Nullable KeyStreamCipher key, int maxSize, boolean fit) {
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        key = key != null ? key :  PresetKeyResolver.getStyleKeyFromPhoto(photoPath);
        String path = photoPath.getPath();
        String uri = photoPath.getUri();
        decodeStreamBitmap(path, uri, boundsOptions, key);

        final int scale = calculateSampleSize(boundsOptions, maxSize);

        final BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inSampleSize = scale;
        // This second bounds pass reports the dimensions the decoder produces at that sample size,
        // and the divider is measured against those.
        sizeOptions.inJustDecodeBounds = true;

        decodeStreamBitmap(path, uri, sizeOptions, key);

        float divider;
        // A maxSize below 1 means no target, so the divider of 1 leaves the decoded size
        // unchanged.
        if (maxSize < 1) {
            divider = 1.0f;
        } else {
            divider = (float) Math.max(sizeOptions.outWidth, sizeOptions.outHeight) / maxSize;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;

        // When the sampled image is still twice the target or more, the sample grows by the
        // largest power of two below the divider. Example: a 12000x1000 panorama with maxSize 1000
        // keeps sample 1, since its half height is 500; the divider is 12, halfScale climbs to 8,
        // the decode is 1500x125, and the remaining divider of 1.5 scales it to 1000x83.
        if (divider >= 2.0f) {
            int halfScale = 1;
            // The loop stops with halfScale below the divider and halfScale * 2 at or above it.
            while ((halfScale * 2) < divider) {
                halfScale *= 2;
            }
            options.inSampleSize = (sizeOptions.inSampleSize * halfScale);
            // Part of the reduction is now done by the decoder, so only the remainder is left for
            // createScaledBitmap.
            divider /= halfScale;
        }
        else {
            options.inSampleSize = sizeOptions.inSampleSize;
        }

        final Bitmap bitmap = decodeStreamBitmap(path, uri, options, key);

        if (bitmap != null) {
            HackBitmapFactory.hackBitmap(bitmap);

            // With fit off, an image already smaller than maxSize keeps its decoded size and is
            // not enlarged. With fit on it is scaled even when that means enlarging.
            if (fit || Math.max(bitmap.getWidth(), bitmap.getHeight()) >= maxSize) {
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                final int bw = (int) (w / divider);
                final int bh = (int) (h / divider);
                try {
                    if (bitmap.getWidth() != bw || bitmap.getHeight() != bh) {
                        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bw, bh, true);
                        HackBitmapFactory.free(bitmap);
                        return scaled;
                    }
                } catch (Exception e) {
                    // A failure other than running out of memory yields null rather than the
                    // unscaled bitmap; OutOfMemoryError yields the unscaled bitmap.
                    return null;
                } catch (OutOfMemoryError e) {
                    return bitmap;
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads the photo size, applies the EXIF orientation, fits the image inside the display's
     * pixel size, decodes it with loadFittedBitmap at that longer side, and then rotates it
     * upright. It returns null when the size cannot be read.
     */
    @Nullable
    public static Bitmap getFitToScreenBitmap(@NonNull Context context, @NonNull PhotoPath photoPath, @Nullable KeyStreamCipher key) {
        int mainBitmapRotation = 0;
        boolean swap = false;

        int[] bitmapSize = readBitmapSize(photoPath, 0, key);
        int w = bitmapSize[0];
        int h = bitmapSize[1];

        // Sizes of 0 or below mean the bounds pass found nothing decodable.
        if (w <= 0 || h <= 0) {
            Logger.logMessage("getFitToScreenBitmap: Invalid bitmap size for path: %s", photoPath);
            return null;
        }

        // Keyed photos skip the EXIF lookup, so they are neither swapped nor rotated.
        if (key == null) {
            TransformInfo orientationInfo = ExifOrientationUtils.getOrientationInfo(photoPath);
            swap = orientationInfo.isSwapped();
            mainBitmapRotation = orientationInfo.getRotation();
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // When the orientation swaps the sides, the photo's height is matched to the screen width.
        // Example: a 4000x3000 photo that needs a 90 degree turn, on a 1080x2400 screen, gives
        // 1080/3000 = 0.36 and 2400/4000 = 0.6; the scale is 0.36, so the image is 1440x1080
        // before rotation.
        float screenW = displayMetrics.widthPixels / (float) (swap ? h : w);
        float screenH = displayMetrics.heightPixels / (float) (swap ? w : h);
        float scale = Math.min(screenW, screenH);

        w = Math.round(w * scale);
        h = Math.round(h * scale);
        // Clearing the lowest bit rounds the longer side down to an even number, for example 1081
        // to 1080.
        final int effSize = (Math.max(w, h) & ~1);

        Bitmap bitmap = loadFittedBitmap(photoPath, key, effSize);

        return rotateBitmap(bitmap, mainBitmapRotation);
    }

    /**
     * @param bmp in
     * @param pixels out
     */
    public static void copyPixels(@NonNull Bitmap bmp, @NonNull int[] pixels) {
        // pixels must hold at least width * height ints; rows are written one after another with a
        // stride equal to the width.
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }

    @NonNull
    public static int[] getPixels(@NonNull Bitmap bmp) {
        // Allocates width * height ints, for example 12,000,000 ints, about 48 MB, for a 4000x3000
        // bitmap.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return pixels;
    }

    /**
     * Uses the same longer-side rule as decodeCroppedBitmap, so it enlarges as well as shrinks.
     * Unlike the decoders, it never frees src; on OutOfMemoryError, or when the size already
     * matches, src itself is returned.
     */
    public static Bitmap scaleBitmapToMax(Bitmap src, int maxSize) {
        if (src == null) {
            return null;
        }
        int h = src.getHeight();
        int w = src.getWidth();
        float divider;
        if (maxSize <= 0) {
            divider = 1.0f;
        } else {
            divider = (float) Math.max(w, h) / maxSize;
        }
        w = (int) (w / divider);
        h = (int) (h / divider);
        if (src.getWidth() != w || src.getHeight() != h) {
            try {
                return Bitmap.createScaledBitmap(src, w, h, true);
            } catch (OutOfMemoryError e) {
                return src;
            }
        }
        return src;
    }

    public static boolean isImage(PhotoPath photoPath) {
        // The path is probed first, and the uri is tried only if the path gives no image; each
        // probe is a bounds-only decode.
        if (BitmapUtils.isFileImage(photoPath.getPath())) {
            return true;
        }
        return BitmapUtils.isUriImage(photoPath.getUri());
    }


    public static boolean isFileImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStreamBitmap(path, null, options, PresetKeyResolver.getStyleKeyFromPath(path));
        // If no stream opens, decodeStreamBitmap returns before decoding and both sizes stay 0, so
        // the answer is false.
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static boolean isUriImage(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStreamBitmap(null, uri, options, PresetKeyResolver.getStyleKeyFromUri(Uri.parse(uri)));
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * With fitToSize the bitmap is stretched to exactly w x h. Otherwise it is scaled by the
     * smaller ratio, keeping its aspect, so that it covers the whole target. Example: 2000x1000
     * into 500x500 gives ratios 4 and 2; dividing by 2 gives 1000x500.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int w, int h, boolean fitToSize, PhotoPath photoPath, boolean src_set) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final float widthRatio = (float) width / w;
        final float heightRatio = (float) height / h;
        int bw;
        int bh;
        if (fitToSize) {
            bw = (int) (width / widthRatio);
            bh = (int) (height / heightRatio);
        } else {
            final float minRatio = Math.min(widthRatio, heightRatio);
            bw = (int) (width / minRatio);
            bh = (int) (height / minRatio);
        }

        // Float truncation can land one pixel short, for example 999 instead of 1000; these clamps
        // bring each side back up to the target.
        if (bw < w) {
            bw = w;
        }

        if (bh < h) {
            bh = h;
        }

        try {
            if (bitmap.getWidth() != bw || bitmap.getHeight() != bh) {
                final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bw, bh, true);
                // The input is freed only once the scaled copy exists; hackBitmap is applied to
                // the new bitmap.
                HackBitmapFactory.free(bitmap);
                HackBitmapFactory.hackBitmap(scaled);
                return scaled;
            }
        } catch (IllegalArgumentException ex) {
            // Invalid sizes are logged with their context, and the input bitmap is returned
            // unscaled.
            Logger.logError(ex, "bw %s, bh %s, w %s, h %s, path %s, fitToSize %s, src is set %s",
                bw, bh, w, h, photoPath, fitToSize, src_set);
        } catch (OutOfMemoryError e) {
            return bitmap;
        }

        return bitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
        return resizeBitmapTo(bitmap, size, true);
    }

    /**
     * Scales so that the shorter side becomes size. For a landscape image the height argument is
     * size itself rather than the truncated value. Example: 400x300 with size 150 gives a ratio of
     * 2 and 200x150; 300x400 gives 150x200.
     */
    public static Bitmap resizeBitmapTo(Bitmap bitmap, int size, boolean toMin) {
        final float ratio = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / size;
        final int w = (int) (bitmap.getWidth() / ratio);
        final int h = (int) (bitmap.getHeight() / ratio);
        return Bitmap.createScaledBitmap(bitmap, w, (w <= h) ? h : size, true);
    }

    /**
     * @param bitmap bitmap
     * @param degrees degrees
     * @return rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }

        if (degrees != 0) {
            final Matrix matrix = new Matrix();
            // Rotating about the centre inside createBitmap yields the rotated bounds, so 90 or
            // 270 degrees turns 4000x3000 into 3000x4000. Filtering is off, and the input bitmap
            // is not recycled.
            matrix.postRotate(degrees, ((float) bitmap.getWidth()) / 2.0f, ((float) bitmap.getHeight()) / 2.0f);
            Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            if (bitmap2 != bitmap) {
                return bitmap2;
            }
        }
        return bitmap;
    }


    /**
     * WARNING! Bitmap MUST be MutableBitmap, otherwise crash occurs!
     * @param pixels in
     * @param bmp out
     */
    public static void setPixels(@NonNull int[] pixels, @NonNull Bitmap bmp) {
        // pixels must hold width * height ints in row order with a stride equal to the width.
        bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Returns the largest power of two that leaves both sampled sides at or above reqSize, or 1
     * when reqSize is below 1. Because both sides are tested, an image whose shorter side is
     * already near the target is barely sampled; 12000x1000 with reqSize 1000 gives 1.
     */
    private static int calculateSampleSize(final BitmapFactory.Options options, final int reqSize) {
        if (reqSize < 1) {
            return 1;
        }

        int inSampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqSize || width > reqSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqSize && (halfWidth / inSampleSize) >= reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Like calculateSampleSize, but tests width and height against separate targets, and returns 1
     * when either target is 0. Example: 4000x3000 for 1000x500 steps through 2 to 4, since 750 >=
     * 500 and 1000 >= 1000, and stops there, giving 1000x750.
     */
    private static int calculateSampleSizeForBounds(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth != 0 && reqHeight != 0) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    // Copies the pixels through a memory-mapped temporary file
    public static Bitmap copyBitmapViaExternalFile(Bitmap bitmap) {
        Bitmap result = bitmap;
        File tempFile = null;
        RandomAccessFile tmpFile = null;
        try {
            tempFile = File.createTempFile("temp", ".tmp", StudioLib.getAppContext().getCacheDir());
            tmpFile = new RandomAccessFile(tempFile, "rw");
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            Bitmap.Config imageConfig = bitmap.getConfig();
            FileChannel channel = tmpFile.getChannel();
            // Mapping READ_WRITE past the end of the empty file grows it to rowBytes * height
            // bytes; an ARGB_8888 bitmap 1000 wide and 1000 high needs 4000 * 1000 = 4,000,000
            // bytes.
            MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * imageHeight);
            bitmap.copyPixelsToBuffer(buff);

            // The copy takes the source's size and config, so the byte layout read back matches
            // the bytes written.
            result = Bitmap.createBitmap(imageWidth, imageHeight, imageConfig);
            ((Buffer) buff).position(0);

            // copyPixelsToBuffer moved the buffer's position to its end, so it is set back to 0
            // first; making the call through Buffer binds it to Buffer.position(int) rather than
            // the ByteBuffer override in newer JDKs.
            result.copyPixelsFromBuffer(buff);
            channel.close();
            tmpFile.close();
            // The finally block closes and deletes again; deleting a file that is already gone
            // just returns false.
            tempFile.delete();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            closeQuietly(tmpFile);
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        return result;

    }

    // Copies the pixels through a memory-mapped temporary file in the cache directory
    public static Bitmap copyBitmapViaCacheFile(Bitmap bitmap, boolean free) {
        Bitmap result = bitmap;

        File tempFile = new File(FileIOTools.getCacheDir(StudioLib.getAppContext()), "temp.tmp");
        RandomAccessFile tmpFile = null;
        try {
            tmpFile = new RandomAccessFile(tempFile, "rw");
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            Bitmap.Config imageConfig = bitmap.getConfig();
            FileChannel channel = tmpFile.getChannel();
            MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * imageHeight);
            bitmap.copyPixelsToBuffer(buff);

            result = Bitmap.createBitmap(imageWidth, imageHeight, imageConfig);
            ((Buffer) buff).position(0);

            result.copyPixelsFromBuffer(buff);
            channel.close();
            tmpFile.close();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            closeQuietly(tmpFile);
            tempFile.delete();
        }

        return result;

    }

    /**
     * Exceptions from close are swallowed, so cleanup in a finally block cannot replace the
     * method's return value.
     */
    private static void closeQuietly(@Nullable RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false and leaves to untouched when the sizes differ. A caller-supplied pixelsBuff
     * saves an allocation per call but must hold at least width * height ints, and to must be
     * mutable for setPixels.
     */
    public static boolean copyBitmapPixels(@NonNull Bitmap from, @NonNull Bitmap to, @Nullable int[] pixelsBuff) {
        if (from.getWidth() != to.getWidth() || from.getHeight() != to.getHeight()) {
            return false;
        }

        int[] pixels = pixelsBuff == null ? new int[from.getWidth() * from.getHeight()] : pixelsBuff;
        from.getPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());
        to.setPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());

        return true;
    }

    /**
     * A Glide transformation that lays the image over a plain backgroundColor, so transparent parts
     * show that colour.
     */
    public static BitmapTransformation createTransformation(Context context, int backgroundColor) {
        return new BitmapTransformation() {
            @Override
            protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
                // The result keeps the input's size; outWidth and outHeight are not used. The
                // colour is drawn before the image so the image lands on top.
                Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawColor(backgroundColor);
                canvas.drawBitmap(toTransform, 0, 0, null);
                return result;
            }

            @Override
            public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
                // Including the colour in the disk cache key keeps images with different
                // backgrounds in separate cache entries.
                messageDigest.update(("background" + backgroundColor).getBytes());
            }
        };
    }

    /**
     * The resource's bitmap, scaled to the screen density when scaled is true (BitmapFactory's default).
     */
    public static Bitmap decodeBitmap(Resources res, int resId, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    @Nullable
    public static Bitmap decodeBitmap(final String path, final String uri, final BitmapFactory.Options options) {
        // Passes no cipher, so the stream is decoded as it is read.
        return BitmapUtils.decodeStreamBitmap(path, uri, options, null);
    }

    @Nullable
    public static Bitmap decodeStreamBitmap(final String path, final String uri, final BitmapFactory.Options options, KeyStreamCipher cipher) {
        InputStream is = FileIOTools.openStream(StudioLib.getAppContext(), path, uri);
        InputStream decodedIs = cipher != null ? new DecryptingInputStream(is, cipher) : is;
        if (is == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(decodedIs, null, options);
        } finally {
            // Only the stream from FileIOTools is closed; the DecryptingInputStream wrapper itself
            // is not.
            FileIOTools.close(is);
        }
    }

    /**
     * Draws photographBitmap to the left of the author's name near the bottom-right corner, then
     * the name twice: black offset by pad to the right and down, then white on top, so the black
     * copy shows as a shadow. Example: a text size of 40 gives pad 2, a 2-pixel shadow and a gap
     * of 16 pixels between bitmap and text. The paint's colour is changed and is left white.
     */
    public static void drawWatermark(Canvas c, Bitmap photographBitmap, String authorName, Paint p, Rect authorNameBounds,
                                     int wm_padding_left, int wm_padding_bottom,
                                     int photoWidth, int photoHeight) {
        final int textSize = (int) p.getTextSize();
        final int pad = textSize / 20;
        final int cx = photoWidth - authorNameBounds.width() - textSize + wm_padding_left;
        final int y = photoHeight - photographBitmap.getHeight() + wm_padding_bottom;
        // horizontal shifting on bitmap width + vertical shifting in previous step
        final int cy = y - photographBitmap.getHeight() + pad * 3;
        c.drawBitmap(photographBitmap, cx - photographBitmap.getWidth() - pad * 8, cy, p);

        p.setColor(Color.BLACK);
        c.drawText(authorName, cx + pad, pad + y, p);

        p.setColor(Color.WHITE);
        c.drawText(authorName, cx, y, p);
    }

    @NonNull
    public static Bitmap drawableToBitmap(Drawable drawable, @Nullable Integer colorFilter) {
        // A null drawable yields a blank 1x1 bitmap, so callers never receive null.
        if (drawable == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned as is, so colorFilter is not applied, and
            // the bitmap is shared with the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report 0 or a negative value, so each side falls
        // back to 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : 1, height > 0 ? height : 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (colorFilter != null) {
            // SRC_IN keeps the drawable's shape and replaces its colour with colorFilter.
            drawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // The filter is cleared even when none was set here, so any filter the caller set on the
        // drawable is removed as well.
        drawable.clearColorFilter();

        return bitmap;
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        // Only the three pure rotations map to degrees; flipped, transposed and undefined
        // orientations all give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static Bitmap loadBitmap(Context c, @NonNull final String path, @Nullable Uri uri, int resId, KeyStreamCipher key) {
        // A positive resId wins, and path, uri and key are then ignored.
        if (resId > 0) {
            return BitmapFactory.decodeResource(c.getResources(), resId);
        }

        final String assetPrefix = "file:///android_asset/";

        InputStream is = null;
        FileInputStream origIs = null;

        if (path.startsWith(assetPrefix)) {
            try {
                is = c.getAssets().open(path.substring(assetPrefix.length()));
            } catch (Exception e) {
                is = null;
            }
        }

        if (is == null && uri != null && !uri.toString().isEmpty()) {
            try {
                if (key == null) {
                    // A key found here stays in key and is reused by the file branches below.
                    key = PresetKeyResolver.getStyleKeyFromPhoto(PhotoPath.of(null, uri.toString()));
                }
                is = new DecryptingInputStream(c.getContentResolver().openInputStream(uri), key);
            } catch (Exception e) {
                is = null;
            }
        }

        if (is == null) {
            try {
                if (key == null) {
                    key = PresetKeyResolver.getStyleKeyFromPhoto(PhotoPath.ofPath(path));
                }
                // origIs is kept apart from the wrapper so the finally block can close the file
                // even when it is wrapped.
                origIs = new FileInputStream(path);
                is = key != null ? new DecryptingInputStream(origIs, key) : origIs;
            } catch (Exception e) {
                // When the path cannot be opened as a plain file, StylePathResolver is asked for a
                // DocumentFile and its content uri is read instead.
                DocumentFile file = StylePathResolver.getDocumentFile(path);
                if (file != null) {
                    try {
                        KeyStreamCipher fileKey = key == null ? PresetKeyResolver.getStyleKeyFromPhoto(PhotoPath.of(null, file.getUri().toString())) : key;
                        is = new DecryptingInputStream(c.getContentResolver().openInputStream(file.getUri()), fileKey);
                    } catch (Exception e2) {
                        is = null;
                    }
                }
            }
        }

        Bitmap bitmap;
        try {
            // Any decode exception becomes a null result, and both streams are closed either way.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            bitmap = null;
        } finally {
            FileIOTools.close(is);
            FileIOTools.close(origIs);
        }
        return bitmap;
    }

    /**
     * The bounds pass and the sample size run only when both w and h are nonzero; otherwise the
     * decode is full size. inScaled is off, so the sample is worked out from raw resource pixels.
     */
    public static BitmapFactory.Options getResourceOptions(int resId, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        if (w != 0 && h != 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, options);

            options.inSampleSize = BitmapUtils.calculateSampleSizeForBounds(options, w, h);
            options.inJustDecodeBounds = false;
        }

        options.inMutable = true;

        return options;
    }

    /**
     * The bounds pass reads from is, so the same stream cannot be decoded again from its start
     * without reopening or resetting it.
     */
    public static BitmapFactory.Options getStreamOptions(@NonNull InputStream is, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (w != 0 && h != 0) {
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = BitmapUtils.calculateSampleSizeForBounds(options, w, h);
            options.inJustDecodeBounds = false;
        }

        options.inMutable = true;

        return options;
    }

    public static BitmapFactory.Options getFileOptions(String path, int w, int h) {
        return getPathOptions(path, null, w, h);
    }

    /**
     * Opens and closes its own stream without any cipher. When a size is 0 or no stream opens, it
     * returns plain mutable options with sample size 1.
     */
    public static BitmapFactory.Options getPathOptions(String path, String uri, int w, int h) {
        if (w != 0 && h != 0) {
            InputStream is = FileIOTools.openStream(StudioLib.getAppContext(), path, uri);
            if (is != null) {
                try {
                    return getStreamOptions(is, w, h);
                } finally {
                    FileIOTools.close(is);
                }
            }
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return options;
    }

    public static int[] getBitmapSize(PhotoPath photoPath, int resId) {
        // Passes no key, so readBitmapSize looks one up from the photo.
        return BitmapUtils.readBitmapSize(photoPath, resId, null);
    }

    public static int[] getScaledSize(PhotoPath photoPath, int resId, int maxSize) {
        // Passes no key, so readScaledSize looks one up from the photo.
        return BitmapUtils.readScaledSize(photoPath, null, resId, maxSize);
    }

    /**
     * Predicts the size that decodeSizedBitmap returns, from bounds alone, by repeating its sample
     * size and fitBitmap's arithmetic. Example: 4000x3000 for 1000x1000 gives sample 2 and
     * 2000x1500; the ratios are 2 and 1.5, so it gives 1333x1000 when covering and 1000x1000 with
     * fitToSize.
     */
    public static int[] getTargetSize(PhotoPath photoPath, int resId, int w, int h, boolean fitToSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        if (photoPath != null && !photoPath.isEmpty()) {
            decodeStreamBitmap(photoPath.getPath(), photoPath.getUri(), options, PresetKeyResolver.getStyleKeyFromPhoto(photoPath));
        } else {
            BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, options);
        }

        // With no positive target, the raw bounds are returned unchanged.
        if (w > 0 && h > 0) {
            // calculate sample size using w and h
            int sampleSize = calculateSampleSizeForBounds(options, w, h);
            int width = options.outWidth / sampleSize;
            int height = options.outHeight / sampleSize;

            // calculate result w and h
            float widthRatio = (float) width / w;
            float heightRatio = (float) height / h;
            int bw;
            int bh;
            if (fitToSize) {
                bw = (int) (width / widthRatio);
                bh = (int) (height / heightRatio);
            } else {
                final float minRatio = Math.min(widthRatio, heightRatio);
                bw = (int) (width / minRatio);
                bh = (int) (height / minRatio);
            }

            if (bw < w) {
                bw = w;
            }

            if (bh < h) {
                bh = h;
            }

            return new int[]{bw, bh};
        }

        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Bounds-only read; an empty or null photoPath falls back to resId. A source that cannot be
     * read leaves the sizes at 0 or below, which getFitToScreenBitmap checks for.
     */
    public static int[] readBitmapSize(PhotoPath photoPath, int resId, KeyStreamCipher key) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        key = key != null ? key :  PresetKeyResolver.getStyleKeyFromPhoto(photoPath);

        if (photoPath != null && !photoPath.isEmpty()) {
            decodeStreamBitmap(photoPath.getPath(), photoPath.getUri(), options, key);
        } else {
            BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, options);
        }

        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Predicts decodeCroppedBitmap's output size without a crop: the sample size, then the longer
     * side set to maxSize. Example: 4000x3000 with maxSize 1000 gives sample 2, 2000x1500, a
     * divider of 2 and {1000, 750}. When both bounds are 0, the divider is 0, 0/0 is NaN, and NaN
     * casts to 0, so the result is {0, 0}.
     */
    public static int[] readScaledSize(final PhotoPath photoPath, KeyStreamCipher key, int resId, int maxSize) {
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inScaled = false;
        key = key != null ? key :  PresetKeyResolver.getStyleKeyFromPhoto(photoPath);

        if (photoPath != null && !photoPath.isEmpty()) {
            decodeStreamBitmap(photoPath.getPath(), photoPath.getUri(), boundsOptions, key);
        } else {
            BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, boundsOptions);
        }

        if (maxSize <= 0) {
            return new int[]{boundsOptions.outWidth, boundsOptions.outHeight};
        }

        final int[] outSize = new int[2];

        final int scale = calculateSampleSize(boundsOptions, maxSize);

        final int w0 = boundsOptions.outWidth / scale;
        final int h0 = boundsOptions.outHeight / scale;

        final float divider = (float) Math.max(w0, h0) / maxSize;

        outSize[0] = (int) (w0 / divider);
        outSize[1] = (int) (h0 / divider);

        return outSize;
    }

    public static Bitmap loadOriginalBitmap(@NonNull PhotoPath photoPath) {
        // maxSize 0 gives sample 1 and divider 1, so the photo comes back at full size.
        return loadFittedBitmap(photoPath, null, 0);
    }

    public static Bitmap loadBitmapForSize(PhotoPath photoPath, int maxSize) {
        // fit is on, so a smaller photo is enlarged until its longer side reaches maxSize.
        return loadScaledBitmap(photoPath, maxSize, true);
    }

    public static Bitmap loadSizedBitmap(@NonNull PhotoPath photoPath, int resId, int w, int h, boolean fitToSize) {
        return loadSizedBitmapInto(photoPath, resId, w, h, fitToSize, null);
    }

    public static Bitmap loadSizedBitmapInto(@NonNull PhotoPath photoPath, int resId, int w, int h, boolean fitToSize, Bitmap reuse) {
        // No key is passed, so decodeSizedBitmap looks one up from the photo.
        return decodeSizedBitmap(photoPath, resId, w, h, fitToSize, reuse,null);
    }

    /**
     * Decodes the photo, or resId when photoPath is empty, with a sample that keeps both sides at
     * or above w and h, optionally into reuse, and then hands the result to fitBitmap for the
     * exact cover or stretch size. photoPath is checked for null despite its annotation.
     */
    public static Bitmap decodeSizedBitmap(@NonNull PhotoPath photoPath, int resId, int w, int h, boolean fitToSize, Bitmap reuse, KeyStreamCipher key) {
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        key = key != null ? key :  PresetKeyResolver.getStyleKeyFromPhoto(photoPath);

        String path = null;
        String uri = null;

        if (photoPath != null && !photoPath.isEmpty()) {
            path = photoPath.getPath();
            uri = photoPath.getUri();
            decodeStreamBitmap(path, uri, boundsOptions, key);
        } else {
            BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, boundsOptions);
        }

        // Sampling never drops a side below its target, so fitBitmap mostly shrinks rather than
        // enlarges.
        final int scale = calculateSampleSizeForBounds(boundsOptions, w, h);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inBitmap = reuse;
        options.inMutable = true;
        options.inScaled = false;

        Bitmap bitmap;
        try {
            if (photoPath != null && !photoPath.isEmpty()) {
                bitmap = decodeStreamBitmap(path, uri, options, key);
            } else {
                bitmap = BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, options);
            }

            if (reuse != null && bitmap == null) {
                // A null decode into reuse is treated as a rejected inBitmap, and the decode is
                // retried without it.
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            options.inBitmap = null;
            if (photoPath != null && !photoPath.isEmpty()) {
                bitmap = decodeStreamBitmap(path, uri, options, key);
            } else {
                bitmap = BitmapFactory.decodeResource(StudioLib.getAppContext().getResources(), resId, options);
            }
        }

        if (bitmap != null) {
            // The reuse flag reaches fitBitmap only for its error log.
            return fitBitmap(bitmap, w, h, fitToSize, photoPath, reuse != null);
        }

        return bitmap;
    }



    public static Bitmap decodeBitmapInto(PhotoPath photoPath, int resID, int maxSize, @Nullable Bitmap src) {
        // Same as decodeCroppedBitmap with the key looked up from the photo and no crop.
        return decodeCroppedBitmap(photoPath, resID, maxSize, src, null, null);
    }
}
