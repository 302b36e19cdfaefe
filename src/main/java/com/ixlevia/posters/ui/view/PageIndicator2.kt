/*
 * Shows one dot per page of a ViewPager2, with the dot for the current page checked. bindPager is
 * the single entry point: it drops the old pager's callbacks, rebuilds the dots from the adapter's
 * item count and registers a page callback that restyles them. The adapter observer calls
 * bindPager again on a full data change, and detaching from the window unregisters both callbacks.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.posters.R

class PageIndicator2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private var pager: ViewPager2? = null

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            bindPager(pager)
        }
    }

    /**
     * Assumes every child is an ImageView, which holds because bindPager adds nothing else; with
     * three dots and position 1, they read unchecked, checked, unchecked.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            for (i in 0 until childCount) {
                val page = getChildAt(i) as ImageView
                if (i == position) {
                    page.setImageResource(R.drawable.dot_checked)
                } else {
                    page.setImageResource(R.drawable.dot_unchecked)
                }
            }
        }
    }

    private fun detachPager() {
        pager?.also { pager ->
            pager.unregisterOnPageChangeCallback(pageChangeListener)
            val adapter = pager.adapter
            if (adapter != null) {
                // RecyclerView's observable throws IllegalStateException for an observer that was
                // never registered, as when the adapter was set after bindPager ran.
                try {
                    adapter.unregisterAdapterDataObserver(adapterObserver)
                } catch (ignored: IllegalStateException) { }
            }
        }
    }


    fun bindPager(viewPager: ViewPager2?) {
        // Unregistering first keeps the callbacks from being added twice when the same pager is
        // bound again.
        detachPager()
        pager = viewPager
        removeAllViews()
        // A null pager leaves the indicator empty and unbound.
        if (viewPager == null) {
            return
        }

        val adapter = viewPager.adapter
        // Without an adapter no dots are drawn, but the page callback is still registered below.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver)

            val dotSize = resources.getDimensionPixelSize(R.dimen.dot)
            val layoutParams = LayoutParams(dotSize, dotSize)
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.dot_margin)
            layoutParams.rightMargin = layoutParams.leftMargin
            layoutParams.gravity = Gravity.CENTER_VERTICAL

            val count = adapter.itemCount
            val currentItem = viewPager.currentItem
            for (i in 0 until count) {
                val resId = if (i == currentItem) R.drawable.dot_checked else R.drawable.dot_unchecked
                val dot = ImageView(context)
                dot.setImageResource(resId)
                addView(dot, layoutParams)
            }
        }
        viewPager.registerOnPageChangeCallback(pageChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detachPager()
    }

}
