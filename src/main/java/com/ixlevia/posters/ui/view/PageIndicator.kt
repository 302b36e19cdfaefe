/*
 * Shows one dot image per page of a bound ViewPager and marks the current page as checked.
 * bindViewPager rebuilds the dots and registers this view both as a page-change listener and as an
 * observer of the adapter's data set. A change to the adapter rebinds the same pager, selecting a
 * page repaints the dots, and detaching from the window unregisters both callbacks.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.database.DataSetObserver
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixlevia.posters.R

class PageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {
    private var viewPager: ViewPager? = null

    /**
     * Rebuilding the dots on every adapter change keeps their number equal to adapter.count.
     */
    private val dataSetObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            bindViewPager(viewPager)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Assumes every child is an ImageView that bindViewPager added for one page index. For
     * example, with 3 dots and position 1, only the middle dot gets dot_checked.
     */
    override fun onPageSelected(position: Int) {
        val n = childCount
        for (i in 0 until n) {
            val child = getChildAt(i) as ImageView
            val drawable = if (i == position) R.drawable.dot_checked else R.drawable.dot_unchecked
            child.setImageResource(drawable)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    fun bindViewPager(viewPager: ViewPager?) {
        // The old pager and adapter must stop calling this view first, so that rebinding the same
        // pager does not register it twice.
        unbindViewPager()
        this.viewPager = viewPager

        // Detach all views
        removeAllViews()
        // A null pager leaves the indicator empty and unbound.
        if (viewPager == null) return
        val adapter = viewPager.adapter
        // With no adapter, no dots are drawn, but the page listener is still added below.
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver)
            val dot = resources.getDimensionPixelSize(R.dimen.dot)
            // One LayoutParams instance is shared by all the dots.
            val dotLP = LayoutParams(dot, dot)
            dotLP.leftMargin = resources.getDimensionPixelSize(R.dimen.dot_margin)
            dotLP.rightMargin = resources.getDimensionPixelSize(R.dimen.dot_margin)
            dotLP.gravity = Gravity.CENTER_VERTICAL
            val count = adapter.count
            val currentItem = viewPager.currentItem
            for (i in 0 until count) {
                val dotImage = ImageView(context)
                val src = if (i == currentItem) R.drawable.dot_checked else R.drawable.dot_unchecked
                dotImage.setImageResource(src)
                addView(dotImage, dotLP)
            }
        }
        viewPager.addOnPageChangeListener(this)
    }

    private fun unbindViewPager() {
        // Unregister Observer / Listener
        if (viewPager != null) {
            viewPager!!.removeOnPageChangeListener(this)
            if (viewPager!!.adapter != null) {
                // The adapter's observable throws IllegalStateException if this observer is not
                // registered, for example when the pager's adapter was replaced after binding.
                try {
                    viewPager!!.adapter!!.unregisterDataSetObserver(dataSetObserver)
                } catch (ignore: IllegalStateException) {
                }

            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops callbacks from the pager and adapter once the view leaves the window.
        unbindViewPager()
    }
}
