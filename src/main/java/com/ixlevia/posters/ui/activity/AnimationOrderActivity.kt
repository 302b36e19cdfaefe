/*
 * Lets the user drag the styles of a poster's first page into a new animation order and returns
 * the reordered page. onCreate reads a required StylePages extra and an optional background page
 * before it builds the list, because setupDragList uses both. The list shows the first page's
 * non-background styles, sorted by StyleOrderComparator. The overridden finish always returns a
 * new StylePages of the same size with RESULT_OK. That page has one AnimationLayer holding the
 * adapter's items in their dragged order.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.adapters.OrderListAdapter
import com.ixlevia.posters.R
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.utils.tintToolbar
import com.woxthebox.draglistview.DragListView
import animation.AnimationLayer

class AnimationOrderActivity : AppCompatActivity() {
    private lateinit var dragListAnimations : DragListView

    private lateinit var stylePage : StylePages
    private var backgroundStylePage : StylePages? = null
    private lateinit var animationsOrderAdapter: OrderListAdapter

    companion object {
        const val KEY_STYLE_PAGE = "STYLE_PAGE"
        const val KEY_STYLE_BACKGROUND = "STYLE_BACKGROUND"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animation_order)
        // The page extra is required; if the caller leaves it out, the !! throws.
        stylePage = intent.getParcelableExtra(KEY_STYLE_PAGE)!!
        if (intent.hasExtra(KEY_STYLE_BACKGROUND)) {
            // Without this extra, backgroundStylePage stays null and the adapter gets a null
            // background style.
            backgroundStylePage = intent.getParcelableExtra(KEY_STYLE_BACKGROUND)
        }

        setupToolbar()
        setupDragList()
    }

    private fun setupDragList() {
        dragListAnimations = findViewById(R.id.list_animations)
        dragListAnimations.apply {
            setScrollingEnabled(true)
            setCanNotDragAboveTopItem(false)
            setCanDragHorizontally(false)
            setLayoutManager(LinearLayoutManager(this@AnimationOrderActivity))
        }

        // The safe calls guard only against a null page. An empty pages list throws in get(0), and
        // an empty styles list throws in first().
        val backgroungStyle = backgroundStylePage?.pages?.get(0)?.styles?.first()
        // Converting width to float avoids integer division. For example, 1080 by 1920 gives
        // 0.5625 rather than 0.
        val ratio = stylePage.width.toFloat() / stylePage.height
        val adapter = OrderListAdapter(this, backgroungStyle, ratio).apply {
            setHasStableIds(true)
        }
        animationsOrderAdapter = adapter

        // The first page must be an AnimationLayer, or the cast throws. BackgroundCookie entries
        // are filtered out here, and finish rebuilds the page from this list alone, so the
        // returned layer holds none of them.
        adapter.itemList = (stylePage.pages[0] as AnimationLayer).styles.filter { it !is BackgroundCookie }.sortedWith(StyleOrderComparator()).toMutableList()
        dragListAnimations.setAdapter(adapter, true)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.tintToolbar()
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.animation_order)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back presses and the home button both end here, so every exit returns the current order with
     * RESULT_OK.
     */
    override fun finish() {
        val intent = Intent()
        val width = stylePage.width
        val height = stylePage.height
        // Only the first page's reordered styles are kept: a StylePages with several pages comes
        // back with just one layer.
        stylePage = StylePages(width, height, listOf(AnimationLayer(animationsOrderAdapter.itemList)))
        intent.putExtra(KEY_STYLE_PAGE, stylePage)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    // Orders styles by animation order; non-animated styles count as 0, animated ones without an animation as null.
    class StyleOrderComparator : Comparator<Any?> {
        /**
         * compareValues puts null before any number, so animated styles without an animation come
         * first. For example, orders null, 2 and a non-animated 0 sort as null, 0, 2. sortedWith
         * is stable, so equal orders keep their incoming sequence.
         */
        override fun compare(p0: Any?, p1: Any?): Int {
            val first = if (p0 is AnimatedStyle) p0.animation?.order else 0
            val second = if (p1 is AnimatedStyle) p1.animation?.order else 0
            return compareValues(first, second)
        }
    }
}
