/*
 * Runs a native algorithm task over a pixel array and supplies it, through a custom NDKBridge,
 * with a gradient bitmap chosen by maskMode. run() wraps the work and sends any Throwable to the
 * callback's onError. renderGradient can snapshot the pixels first, then runs a nested
 * NdkAlgorithmTask on the same array with this task's loader as bridge. When useMask is set it
 * stores the snapshot as resultPixels, and it then reports completion with pixels. The loader
 * ignores its file and size arguments and renders at the task's own width and height.
 */
package com.ixlevia.lib.algorithm;

import android.graphics.Bitmap;

import app.edit.filter.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.algorithm.NdkAlgorithmTask;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;

import gradient.GradientUtils;

class GradientRenderTask extends NdkAlgorithmTask {
    GradientRenderTask(int[] pixels,
                       AlgorithmCallback callback,
                       int width,
                       int height,
                       int maskMode,
                       float[] filterParameters,
                       boolean useMask) {
        super(pixels, callback, width, height, maskMode, filterParameters, useMask);
        // The loader reads maskMode through the outer instance, so it is assigned here as well as
        // passed to super.
        this.maskMode = maskMode;
    }

    private void renderGradient() {
        int[] origPixels = null;
        if (useMask) {
            // The copy holds the pixels as they were before the nested task, which is given this
            // same array.
            origPixels = new int[pixels.length];
            System.arraycopy(pixels, 0, origPixels, 0, pixels.length);
        }

        GradientBitmapLoader bridge = new GradientBitmapLoader();
        // The nested task gets a null callback so only this task reports completion, and its
        // bridge must be set before run().
        NdkAlgorithmTask task = new NdkAlgorithmTask(pixels, null, width, height, maskMode, filterParams);
        task.setBridge(bridge);
        task.run();

        if (useMask) {
            resultPixels = origPixels;
        }

        // Completion reports pixels, not resultPixels, even when useMask put the snapshot there.
        if (callback != null) {
            callback.onComplete(pixels, width, height);
        }
    }
    @Override
    public void run() {
        try {
            renderGradient();
        } catch (Throwable throwable) {
            // Throwables from the callback's own onComplete land here too; with a null callback
            // the Throwable is dropped.
            if (callback != null) {
                callback.onError(throwable);
            }
        }
    }

    // Supplies the gradient bitmap that matches the current mode to the native algorithm.
    class GradientBitmapLoader extends NDKBridge {
        @Override
        public Bitmap loadBitmap(String filePath, int maxWidth, int maxHeight, boolean fixRotate) {
            Bitmap result = null;
            int width = GradientRenderTask.this.width;
            int height = GradientRenderTask.this.height;
            try {
                // Modes 301 to 310 map in order to GradientEnum.g51 through g60; any other mode,
                // or a failure while rendering, returns null.
                switch (GradientRenderTask.this.maskMode) {
                    case 301:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g51, null);
                        break;
                    case 302:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g52, null);
                        break;
                    case 303:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g53, null);
                        break;
                    case 304:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g54, null);
                        break;
                    case 305:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g55, null);
                        break;
                    case 306:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g56, null);
                        break;
                    case 307:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g57, null);
                        break;
                    case 308:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g58, null);
                        break;
                    case 309:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g59, null);
                        break;
                    case 310:
                        result = GradientUtils.renderGradientBitmapSafe(width, height, GradientEnum.g60, null);
                        break;
                }
            } catch (Throwable ignored) {
            }
            return result;
        }
    }

}
