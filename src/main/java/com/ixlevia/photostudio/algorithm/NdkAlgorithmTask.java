/*
 * Runs one pixel filter over an ARGB array through NDKBridge and reports the outcome to an
 * AlgorithmCallback. The constructor stores the filter type (maskMode) and its parameters, and
 * autoTest turns on the debug copy of the original pixels into mask. run() makes a bridge if none
 * was set, filters the inherited pixels array in place, then hands the same array to onSuccess.
 * Any Throwable is logged and passed to onError, and it is rethrown only when there is no
 * callback.
 */
package com.ixlevia.photostudio.algorithm;

import app.context.StudioLib;
import app.edit.filter.AlgorithmCallback;
import app.edit.filter.BaseBitmapRenderer;
import logging.Logger;

public class NdkAlgorithmTask extends BaseBitmapRenderer {
	protected boolean verbose = !StudioLib.getBuildConfig().logging;
	protected float[] filterParams;
	protected int maskMode;
	protected boolean useMask;

	/**
	 * setBridge lets a caller share a configured bridge; otherwise run makes a new one with no
	 * encoder set.
	 */
	protected NDKBridge bridge;

	public void setBridge(NDKBridge bridge) {
		this.bridge = bridge;
	}

    public NdkAlgorithmTask(int[] src, AlgorithmCallback callback, int width, int height, int maskMode,
			float[] filterParams) {
        this(src, callback, width, height, maskMode, filterParams, false);
    }

    public NdkAlgorithmTask(int[] src, AlgorithmCallback listener, int width, int height, int maskMode,
                            float[] filterParams, boolean autoTest) {
        super(src, listener, width, height);
        this.maskMode = maskMode;
        this.filterParams = filterParams;
        this.useMask = autoTest;
    }

    @Override
	public void run() throws OutOfMemoryError {
		int res;
		try {
			if (verbose) {
				if (filterParams != null) {
					StringBuilder builder = new StringBuilder();
					for (float filterParam : filterParams) {
						builder.append(filterParam).append(' ');
					}
				}
			}

			// The mask is sized to pixels so the debug copy receives every pixel.
			if (useMask && mask == null) {
				mask = new int[pixels.length];
			}

			if (bridge == null) {
				bridge = new NDKBridge();
			}

			// maskMode is the algorithm type; verbose is passed as true here, and useMask doubles
			// as the debug flag.
			res = bridge.applyFilterPixels(pixels, mask, width, height, maskMode, filterParams, true, useMask);

			// A result of 1 is treated as out of memory and reaches the catch below like any other
			// failure.
			if (res == 1) {
				throw new OutOfMemoryError();
			}

			if (callback != null) {
				callback.onSuccess(pixels, width, height);
			}
		} catch (Throwable e) {
			Logger.logException(e, "::::NDK algorithm error:");
			if (callback != null) {
				callback.onError(e);
			} else {
				// With no callback the failure goes on to the caller after logging.
				throw e;
			}
		}
	}
}
