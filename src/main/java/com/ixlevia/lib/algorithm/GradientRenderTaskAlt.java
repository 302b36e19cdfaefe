/*
 * Follows the same flow as GradientRenderTask. A nested NdkAlgorithmTask runs on the same pixel
 * array with a bridge that renders a gradient at the task's size. When useMask is set, the
 * snapshot taken before the run becomes resultPixels, and completion or any Throwable goes to the
 * callback. Here the gradient comes from renderGradientBitmapDefault, which takes no fourth
 * argument, and a different set of modes is recognized.
 */
package com.ixlevia.lib.algorithm;

import android.graphics.Bitmap;

import app.edit.filter.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.algorithm.NdkAlgorithmTask;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;

import gradient.GradientUtils;

public class GradientRenderTaskAlt extends NdkAlgorithmTask {
    GradientRenderTaskAlt(int[] pixels,
                       AlgorithmCallback callback,
                       int width,
                       int height,
                       int maskMode,
                       float[] filterParameters,
                       boolean useMask) {
        super(pixels, callback, width, height, maskMode, filterParameters, useMask);

    }

    private void renderGradient() {
        int[] origPixels = null;
        if (useMask) {
            // The snapshot is taken before the nested task, which is given this same array.
            origPixels = new int[pixels.length];
            System.arraycopy(pixels, 0, origPixels, 0, pixels.length);
        }

        GradientBitmapLoaderAlt loader = new GradientBitmapLoaderAlt();
        // A null callback keeps completion reporting with this task; the loader must be set as
        // bridge before run().
        NdkAlgorithmTask task = new NdkAlgorithmTask(pixels, null, width, height, maskMode, filterParams);
        task.setBridge(loader);
        task.run();

        if (useMask) {
            resultPixels = origPixels;
        }

        if (callback != null) {
            callback.onComplete(pixels, width, height);
        }
    }

    @Override
    public void run() {
        try {
            renderGradient();
        } catch (Throwable throwable) {
            // Throwables from onComplete land here too; without a callback they are dropped.
            if (callback != null) {
                callback.onError(throwable);
            }
        }
    }

    // Supplies the gradient bitmap that matches the current mode to the native algorithm.
    class GradientBitmapLoaderAlt extends NDKBridge {
        @Override
        public Bitmap loadBitmap(String filePath, int maxWidth, int maxHeight, boolean fixRotate) {
            Bitmap result = null;
            int width = GradientRenderTaskAlt.this.width;
            int height = GradientRenderTaskAlt.this.height;
            try {
                // Only 503, 504, 505, 508 and 509 are recognized, mapping in order to g125 through
                // g129; 506, 507 and any other mode, like a rendering failure, return null.
                switch (GradientRenderTaskAlt.this.maskMode) {
                    case 503:
                        result = GradientUtils.renderGradientBitmapDefault(width, height, GradientEnum.g125);
                        break;
                    case 504:
                        result = GradientUtils.renderGradientBitmapDefault(width, height, GradientEnum.g126);
                        break;
                    case 505:
                        result = GradientUtils.renderGradientBitmapDefault(width, height, GradientEnum.g127);
                        break;
                    case 508:
                        result = GradientUtils.renderGradientBitmapDefault(width, height, GradientEnum.g128);
                        break;
                    case 509:
                        result = GradientUtils.renderGradientBitmapDefault(width, height, GradientEnum.g129);
                        break;
                }
            } catch (Throwable ignored) {
            }
            return result;
        }
    }

}
