/*
 * Packages the arguments for one call to AnimationStylePageLayout.dispatchLayerProgress so that
 * the call can run later as a Runnable. Every value is fixed at construction, and run forwards
 * them unchanged and in the same order.
 */
package com.ixlevia.posters.ui.view;

import com.ixlevia.posters.ui.layer.BaseLayer;

import java.util.List;

public final class LayoutAnimationRunnable implements Runnable {
	public final BaseLayer layer;
	public final int fromIndex;
	public final int toIndex;
	public final AnimationStylePageLayout layout;
	public final int index;
	public final List order;
	public final int step;
	public final long startTime;

	public LayoutAnimationRunnable(BaseLayer layer, int fromIndex, int toIndex, AnimationStylePageLayout layout, int index, List order, int step, long startTime) {
		this.layer = layer;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.layout = layout;
		this.index = index;
		this.order = order;
		this.step = step;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		// The order list is held by reference, so changes made to it before run are seen by the
		// dispatch.
		AnimationStylePageLayout.dispatchLayerProgress(layer, fromIndex, toIndex, layout, index, order, step, startTime);
	}
}
