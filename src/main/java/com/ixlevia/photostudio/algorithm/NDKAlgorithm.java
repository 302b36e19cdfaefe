/*
 * Runs one native image filter in place on the task's pixels, using an algorithm id and float
 * parameters, then passes the result to the listener. The bridge is created on first run and
 * reused. A native result of 1 becomes an OutOfMemoryError, and any failure goes to the listener's
 * error callback, or is rethrown when no listener is set.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.utils.AppConfig;

import app.effects.FilterTask;
import app.effects.ResultListener;

public class NDKAlgorithm extends FilterTask {
	protected NDKBridge bridge;
	protected int algorithmId;
	/**
	 * Filter parameters passed unchanged to native code; null is logged but not rejected.
	 */
	protected float[] attrs;
	protected boolean logEnabled = true;
	protected boolean useAlphaMask;
	
	public NDKAlgorithm(int[] pixelArray, ResultListener resultListener, int w, int h,
						int i, float[] attrs) {
		this(pixelArray, resultListener, w, h, i, attrs, false);
	}
	
	public NDKAlgorithm(int[] pixelArray, ResultListener resultListener, int w, int h,
						int i, float[] attrs, boolean useAlphaMask) {
		super(pixelArray, resultListener, w, h);
		this.algorithmId = i;
		this.attrs = attrs;
		this.useAlphaMask = useAlphaMask;
	}

	@Override
	public void run() throws OutOfMemoryError {
		try { 
			if (AppConfig.isFullVersion && logEnabled) {
				System.out.println("::::Start NDKAlgorithm, ID: " + algorithmId + " w: " + width + " h: " + height);
                if (attrs == null) {
                    System.out.println("::::run NDKAlgorithm, attrs is null");
                } else {

                    StringBuilder sb = new StringBuilder();
                    for (float f : attrs) {
                        sb.append(f);
                        sb.append(' ');
                    }
                    System.out.println("::::run NDKAlgorithm, attrs: " + sb.toString());
                }
			}

			// With the alpha mask on, native code gets a second array of the same length,
			// allocated only if none exists.
			if (useAlphaMask && originalPixels == null) {
				originalPixels = new int[pixels.length];
			}

            if (bridge == null) {
                bridge = new NDKBridge();
            }
            int res = bridge.applyFilterWithLogging(pixels, originalPixels, width, height, algorithmId, attrs, true, useAlphaMask);
            // native code reports a failed allocation with 1
            if (res == 1) {
                throw new OutOfMemoryError();
            }
			if (listener != null) {
				listener.onResult(pixels, width, height);
			}

		} catch (Throwable e) {
			if (AppConfig.isFullVersion) {
				System.out.println("::::NDK algorithm error: " + e);
			}
			if (listener != null) {
				listener.onError(e);
			} else {
				// Without a listener, the failure propagates to the caller.
				throw e;
			}
		}
	}
}
