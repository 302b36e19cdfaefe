/*
 * Static entry points for creating, cropping and releasing bitmaps, each forwarded to one shared
 * BitmapAllocator. Allocation failures are logged with the requested size and rethrown as
 * IllegalArgumentException; release only prints the size when AppConstants.isProVersion is set and
 * does not recycle the bitmap.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import logging.Logger;

public class HackBitmapFactory {

    static class BitmapAllocator {
        public void free2(Bitmap b) {
            if (AppConstants.isProVersion) {
                System.out.println("::::Free bitmap, w: " + b.getWidth() + " h: " + b.getHeight());
            }
        }

        public Bitmap allocate(int w, int h, Bitmap.Config conf) {
            // Only Exception subclasses are wrapped; an OutOfMemoryError is an Error and passes
            // through without the log line.
            try {
                return Bitmap.createBitmap(w, h, conf);
            } catch (Exception e) {
                Logger.error(e, "alloc_dx %s, alloc_dy %s", w, h);
                throw new IllegalArgumentException("Can't alloc bitmap", e);
            }
        }

        public Bitmap cropBitmap(Bitmap b, int src_dx, int src_dy, int dx, int dy, Matrix mat, boolean sameSizeAllowed) {
            // Non-positive sizes are only logged; the call continues and Bitmap.createBitmap then
            // throws IllegalArgumentException for them.
            if (dx <= 0 || dy <= 0) {
                Logger.error(new IllegalArgumentException("Wrong bitmap parameters"), "width %s, height %s", dx, dy);
            }
            return Bitmap.createBitmap(b, src_dx, src_dy, dx, dy, mat, sameSizeAllowed);
        }

        public void hackBitmap2(Bitmap bitmap) {
            return;
        }
    }

    private static final BitmapAllocator factory = new BitmapAllocator();

    public static Bitmap alloc(int w, int h, Bitmap.Config conf) {
        return factory.allocate(w, h, conf);
    }

    public static Bitmap alloc(Bitmap b, int src_dx, int src_dy, int dx, int dy, Matrix mat, boolean sameSizeAllowed) {
        return factory.cropBitmap(b, src_dx, src_dy, dx, dy, mat, sameSizeAllowed);
    }

    /**
     * Null is ignored, so the allocator never sees a null bitmap.
     */
    public static void free(Bitmap b) {
        if (b != null) {
            factory.free2(b);
        }

    }

    public static void hackBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            factory.hackBitmap2(bitmap);
        }
    }

}
