/*
 * Captures a layer, layout, index, order list, step and start time, and on run passes them
 * unchanged to AnimationStylePageLayout.dispatchLayerStep; unlike LayoutAnimationRunnable it
 * carries no from and to indices.
 */
package com.ixlevia.posters.ui.view;

import com.ixlevia.posters.ui.layer.BaseLayer;

import java.util.List;

public final class PageAnimationRunnable implements Runnable {
	public final BaseLayer layer;
	public final AnimationStylePageLayout layout;
	public final int index;
	public final List order;
	public final int step;
	public final long startTime;

	public PageAnimationRunnable(BaseLayer layer, AnimationStylePageLayout layout, int index, List order, int step, long startTime) {
		this.layer = layer;
		this.layout = layout;
		this.index = index;
		this.order = order;
		this.step = step;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		AnimationStylePageLayout.dispatchLayerStep(layer, layout, index, order, step, startTime);
	}
}
