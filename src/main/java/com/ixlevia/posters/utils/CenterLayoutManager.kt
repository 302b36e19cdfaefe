/*
 * A grid layout manager whose programmatic smooth scrolls bring the target item to the middle of
 * the visible area instead of just into view. Both constructors create one scroller, which each
 * smoothScrollToPosition call retargets and starts.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CenterLayoutManager : GridLayoutManager {

	private var scroller: CenterSmoothScroller? = null

	constructor(context: Context, spanCount: Int) : super(context, spanCount) {
		initScroller(context)
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
		context, attrs, defStyleAttr, defStyleRes
	) {
		initScroller(context)
	}

	private fun initScroller(context: Context) {
		scroller = CenterSmoothScroller(context)
	}

	/**
	 * Only position is used; recyclerView and state are ignored.
	 */
	override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
		scroller?.targetPosition = position
		startSmoothScroll(scroller)
	}

	private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
		// Aligns the center of the target view with the center of the visible area
		override fun calculateDtToFit(
			viewStart: Int,
			viewEnd: Int,
			boxStart: Int,
			boxEnd: Int,
			snapPreference: Int
		): Int {
			// Box center minus view center: box 0..1000 and view 100..300 give 500 − 200 = 300,
			// shifting the view so its center lands at 500.
			return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
		}
		override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
			// Milliseconds per pixel fall as density rises; at 480 dpi this is 150 / 480 = 0.3125.
			return 150f / displayMetrics.densityDpi
		}

		companion object
	}
}
