/*
 * Shows a horizontally paging, auto-advancing strip of promotional banners with indicator dots,
 * and hides itself entirely when no banner passes the filters. setBannerContent builds a
 * BannerAdapter from the config list, binds it to the ViewPager through BannerPagerAdapter, and
 * calls load, which filters and shuffles the banners and asks Glide for each preview bitmap. Each
 * finished bitmap is stored on the main thread and makes its banner visible to the pager. It then
 * triggers refresh, which resizes the pager, rebuilds the dots and restarts the auto-scroll timer.
 * Attaching reloads images and refreshes, and detaching stops the timer and drops cached bitmaps.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.os.Looper
import android.util.AttributeSet
import android.util.Pair
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import app.ui.adapters.BannerPagerAdapter
import posters.config.BannerConfig
import android.os.Handler as MainThreadHandler
import app.context.ContentUrls
import app.context.StudioLib
import app.ui.callbacks.BannerListener
import logging.Logger

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.LoadingImageBackground
import com.ixlevia.photostudio.visual.components.ImageReveal
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App

import java.lang.ref.WeakReference
import java.util.Random

/**
 * Also acts as the pager's page-change listener, so it can track dragging and move the highlighted
 * dot.
 */
class LongBannerView : ConstraintLayout, ViewPager.OnPageChangeListener {

    /**
     * Source of pages for BannerPagerAdapter: getCount and createView describe the pages, and load
     * fills them; BannerAdapter is the implementation used here.
     */
    interface BannerContentProvider {
        fun getCount(): Int
        fun createView(position: Int): View?
        fun load()
    }

    /**
     * Held weakly; every use goes through contentView and quietly does nothing once the pager is
     * gone.
     */
    private var contentViewRef: WeakReference<ViewPager>? = null

    private var pointsView: ViewGroup? = null

    private var pagerAdapter: BannerPagerAdapter? = null

    private var adapter: BannerAdapter? = null

    private var progressView: View? = null

    /**
     * True while the user drags the pager; the auto-scroll tick does not advance while it is set.
     */
    private var dragging: Boolean = false

    private var contentProvider: BannerContentProvider? = null

    private val contentView: ViewPager?
        get() = contentViewRef?.get()

    private var clickListener: BannerListener? = null

    /**
     * Main-looper handler that runs the auto-scroll ticks and carries Glide callbacks onto the
     * main thread; its pending work is cancelled on detach, on new content and before each
     * refresh.
     */
    private var scheduler: MainThreadHandler? = null

    /**
     * Non-null only while the view is collapsed because no banner qualified; it keeps the height
     * from before collapsing so a later load can restore it.
     */
    private var collapsedHeight: Int? = null


    /**
     * Elvis binds tighter than >, so this reads as (count ?: 0) > 0: it is true once at least one
     * banner image has loaded.
     */
    private val hasBanners: Boolean
        get() = adapter?.getCount() ?: 0 > 0

    fun getOnLongBannerClickListener() = clickListener
    fun setOnLongBannerClickListener(listener: BannerListener?) {
        clickListener = listener
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
       initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
    }

    private fun initViews() {
        View.inflate(context, R.layout.long_banner_layout, this)
        contentViewRef = WeakReference(findViewById(R.id.content_view))
        pointsView = findViewById<ViewGroup>(R.id.points_view)
        progressView = findViewById<View>(R.id.progress_view)
        scheduler = MainThreadHandler(Looper.getMainLooper())
    }

    /**
     * Re-requests every preview and refreshes, which brings back the bitmaps and dots removed on
     * detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        adapter?.loadImages()
        adapter?.refresh()
    }

    /**
     * Cancelling pending ticks here stops the self-reposting Runnable from running while the view
     * is off the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scheduler?.removeCallbacksAndMessages(null)

        pointsView?.removeAllViews()
        adapter?.clearBitmaps()
    }

    /**
     * Binds the provider to the pager and then starts loading; if the pager is already gone, only
     * the provider is remembered.
     */
    private fun setBannerContentProvider(provider: BannerContentProvider) {
        contentProvider = provider
        val viewPager = contentView ?: return
        pagerAdapter = BannerPagerAdapter(provider)
        viewPager.adapter = pagerAdapter
        // Start in the middle so the pager can scroll endlessly in both directions
        viewPager.setCurrentItem(1073741823, false)
        viewPager.addOnPageChangeListener(this)
        provider.load()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager.SCROLL_STATE_IDLE -> {
                dragging = false
            }
            ViewPager.SCROLL_STATE_DRAGGING -> {
                dragging = true
            }
            ViewPager.SCROLL_STATE_SETTLING -> {
            }
        }
    }

    /**
     * Maps the endless pager position back to a banner index to highlight its dot; with three
     * visible banners, the starting position 1073741823 gives 1073741823 % 3 = 0, the first dot.
     * Nothing changes while no banner is visible.
     */
    override fun onPageSelected(position: Int) {
        if (contentProvider!!.getCount() > 0) {
            val id = position % contentProvider!!.getCount()
            val count = pointsView!!.childCount
            for (i in 0 until count) {
                val child = pointsView!!.getChildAt(i) as ImageView
                child.setImageResource(if (i == id) R.drawable.banner_point_checked else R.drawable.banner_point_unchecked)
            }
        }
    }

    /**
     * Advances one page with the default animation; because the pager starts near the middle,
     * repeated ticks keep finding a next page.
     */
    private fun scrollToNextPage() {
        val viewPager = contentView ?: return
        val currentItem = viewPager.currentItem
        viewPager.currentItem = currentItem + 1
    }

    /**
     * Adapters compare by their banner lists, so an equal list keeps the current adapter and skips
     * the reload and spinner; otherwise the old bitmaps and scheduled ticks are dropped before the
     * new adapter is bound.
     */
    fun setBannerContent(bannerList: List<BannerConfig>?) {
        val newAdapter = BannerAdapter(bannerList)
        if (newAdapter == adapter) return

        progressView?.visibility = View.VISIBLE

        adapter?.clearBitmaps()
        adapter = newAdapter
        scheduler?.removeCallbacksAndMessages(null)
        setBannerContentProvider(newAdapter)
    }

    /**
     * Owns the filtered banners, their loaded bitmaps and the visible subset; it is both the
     * pager's content provider and the Glide listener for every preview request.
     */
    inner class BannerAdapter(private val banners: List<BannerConfig>?) : BannerContentProvider,
            RequestListener<Bitmap> {

        /**
         * Every banner that passed the filters, under a unique random key; SparseArray keeps its
         * keys sorted, so index order is a random order.
         */
        private val itemsByKey = SparseArray<BannerItem>()

        /**
         * Only banners whose bitmap has arrived, in arrival order; the pager's count and positions
         * come from this list.
         */
        private val visibleItems = ArrayList<BannerItem>()

        /**
         * Bitmaps keyed by the Glide model's string, which createView looks up by previewUrl.
         */
        private val bitmapCache = HashMap<String, Bitmap>()

        override fun getCount() = visibleItems.size

        /**
         * Rebuilds the item set. Subscription banners are dropped when hasSubscription is false,
         * and banners with an appPackage are dropped when that app is installed or
         * isPurchased(7780) is false.
         */
        override fun load() {
            itemsByKey.clear()
            visibleItems.clear()
            val random = Random()
            val hasSubscription = !StudioLib.getPacksStore().hasCustomSource()
            val isPurchased = StudioLib.getPacksStore().isPurchased(7780)
            if (!banners.isNullOrEmpty()) {
                for (banner in banners) {
                    if (banner.subscription != null && !hasSubscription) {
                        continue
                    }
                    if (banner.appPackage.isNotEmpty() &&
                        (App.isAppInstalled(context, banner.appPackage) || !isPurchased)
                    ) {
                        continue
                    }
                    // Random keys shuffle the order of the banners. The image is a content URL
                    // from the config, so the server setting applies to it (ContentUrls).
                    val item = banner.copy(previewUrl = banner.previewUrl?.let { ContentUrls.resolve(it) })
                    var key: Int
                    // Retries until the key is unused, so no two banners share a key.
                    do {
                        key = random.nextInt()
                    } while (itemsByKey.indexOfKey(key) >= 0)
                    itemsByKey.put(key, BannerItem(item))
                }
            }

            // No banner is left, so the current height is remembered once and the view collapses
            // to zero height and GONE; the parent must already have set layoutParams.
            if (itemsByKey.size() == 0) {
                if (collapsedHeight == null) collapsedHeight = layoutParams.height
                visibility = View.GONE
                layoutParams.height = 0
                return
            }

            // A previously collapsed view gets its saved height back and becomes visible again.
            collapsedHeight?.let {
                layoutParams.height = it
                collapsedHeight = null
                visibility = View.VISIBLE
            }

            loadImages()
        }

        /**
         * Width is the screen width minus the decorator space on both sides, halved on tablets,
         * and height is width × 0.36203703, truncated. For example, a 1080 px screen with 16 px
         * spacing gives 1048 × 379, or 524 × 189 on a tablet.
         */
        private fun computeSize(): Pair<Int, Int> {
            val margin = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space) * 2
            var width = resources.displayMetrics.widthPixels - margin
            if (StudioLib.isTablet()) {
                width /= 2
            }
            return Pair.create(width, (width * 0.36203703f).toInt())
        }

        /**
         * Requests a bitmap at banner size for every filtered item; results come back through
         * onResourceReady or onLoadFailed on this adapter.
         */
        fun loadImages() {
            val size = computeSize()
            for (i in 0 until itemsByKey.size()) {
                val item = itemsByKey.valueAt(i)
                Glide.with(this@LongBannerView).asBitmap().load(item.banner.previewUrl).apply(
                    RequestOptions()
                        .centerCrop()
                        .priority(Priority.LOW)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                )
                    .listener(this).submit(size.first, size.second)
            }
        }

        /**
         * Runs after each stored bitmap and on attach, and must run on the main thread.
         */
        fun refresh() {
            val size = computeSize()
            contentView?.layoutParams?.height = size.second
            pagerAdapter?.updateCount()
            pagerAdapter?.notifyDataSetChanged()
            // Dots are rebuilt, one per cached bitmap, only when more than one banner passed the
            // filters; with a single banner any earlier dots stay as they are.
            if (itemsByKey.size() > 1) {
                pointsView!!.removeAllViews()
                for (i in 0 until bitmapCache.size) {
                    val imageView = ImageView(context)
                    imageView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    imageView.setImageResource(R.drawable.banner_point_unchecked)
                    imageView.setPadding(2, 0, 2, 20)
                    pointsView!!.addView(imageView)
                }
            }
            // Restarts the auto-scroll loop: the first tick comes after INITIAL_SLEEP_INTERVAL_MS,
            // then one every BANNERS_SCROLL_INTERVAL. A tick with no visible banner ends the loop,
            // while a tick during a drag or with only one banner just reschedules.
            scheduler!!.removeCallbacksAndMessages(null)
            scheduler!!.postDelayed(object : Runnable {
                override fun run() {
                    if (hasBanners) {
                        if (!dragging && adapter!!.getCount() > 1) {
                            scrollToNextPage()
                        }
                        scheduler!!.postDelayed(this, BANNERS_SCROLL_INTERVAL)
                    }
                }
            }, INITIAL_SLEEP_INTERVAL_MS)
            progressView!!.visibility = View.GONE
        }

        /**
         * Builds the page for a position in the visible list; any failure, such as an out-of-range
         * position, yields null and is logged only when AppConstants.isProVersion is set.
         */
        override fun createView(position: Int): View? {
            try {
                val item = visibleItems[position]
                val view = View.inflate(context, R.layout.long_banner_simple, null)

                val banner = view.findViewById<ImageReveal>(R.id.banner)
                banner.visibility = View.VISIBLE

                val size = computeSize()
                banner.layoutParams.height = size.second
                banner.setImageBitmap(bitmapCache[item.banner.previewUrl])
                banner.setOnClickListener { onItemClick(item, it) }
                applyBannerBackground(view, item, position)
                return view
            } catch (e: Throwable) {
                if (AppConstants.isProVersion) {
                    Logger.error(e, "::::Error")
                }
            }
            return null
        }

        private fun onItemClick(item: BannerItem, view: View) {
            item.onClick()
        }

        private fun refreshOnMainThread(adapter: BannerAdapter) {
            adapter.refresh()
        }

        /**
         * Caches the bitmap, then marks as visible the first not-yet-visible item whose previewUrl
         * occurs in the model string. Items without a previewUrl are skipped, and BannerItem
         * equality makes contains compare by config.
         */
        private fun storeResource(model: Any, resource: Bitmap) {
            bitmapCache[model.toString()] = resource

            for (i in 0 until itemsByKey.size()) {
                val item = itemsByKey.valueAt(i)
                if (!visibleItems.contains(item) && model.toString()
                        .contains(item.banner.previewUrl ?: continue)
                ) {
                    visibleItems.add(item)
                    break
                }
            }

            // While detached, onAttachedToWindow refreshes again.
            if (isAttachedToWindow) {
                refreshOnMainThread(this)
            }
        }

        override fun onResourceReady(
            resource: Bitmap,
            model: Any,
            target: Target<Bitmap>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // The cache, the lists and refresh() are used on the main thread only, so a background
            // callback posts the update there.
            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                storeResource(model, resource)
            } else {
                scheduler!!.post {
                    storeResource(model, resource)
                }
            }
            // Returning false lets Glide still hand the bitmap to its target as usual.
            return false
        }

        /**
         * Only banners with a previewTitle show the title label. Its background is a filled shape
         * whose bottom edge rises from the bottom-left corner to 70% of the height on the right;
         * for a 100 px label the right bottom point sits at 70. The color is the banner's own
         * unless it is 0, otherwise one taken from LoadingImageBackground.ALL by position.
         */
        private fun applyBannerBackground(content: View, item: BannerItem, position: Int) {
            if (item.banner.previewTitle.isNullOrEmpty()) return
            with (content.findViewById<TextView>(R.id.banner_text)) {
                visibility = View.VISIBLE
                text = item.banner.previewTitle
                // The shape needs the label's final size, so an unmeasured label defers the same
                // drawing to its next layout through a listener that removes itself.
                if (isLaidOut && !isLayoutRequested) {
                    val path = Path().apply {
                        moveTo( 0f, 0f); // Верхний левый угол
                        lineTo(width + paddingLeft + paddingRight.toFloat(), 0f); // Верхний правый угол
                        lineTo(width + paddingLeft + paddingRight.toFloat(), height - (height * 0.3).toInt().toFloat()); // правый нижний скошеный угол
                        lineTo(0f, height.toFloat()); // Нижний левый угол
                        close()
                    }

                    val clr = item.banner.color.takeIf { it != 0 } ?: this@LongBannerView.resources.getColor(
                        LoadingImageBackground.ALL[position % LoadingImageBackground.ALL.size].drawableId)
                    val shape = ShapeDrawable(PathShape(path, width.toFloat(), height.toFloat()))
                    shape.paint.color = clr
                    this.background = shape
                } else {
                    addOnLayoutChangeListener(object : OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val path = Path().apply {
                                moveTo( 0f, 0f); // Верхний левый угол
                                lineTo(width + paddingLeft + paddingRight.toFloat(), 0f); // Верхний правый угол
                                lineTo(width + paddingLeft + paddingRight.toFloat(), height - (height * 0.3).toInt().toFloat()); // правый нижний скошеный угол
                                lineTo(0f, height.toFloat()); // Нижний левый угол
                                close()
                            }

                            val clr = item.banner.color.takeIf { it != 0 } ?: this@LongBannerView.resources.getColor(
                                LoadingImageBackground.ALL[position % LoadingImageBackground.ALL.size].drawableId)
                            val shape = ShapeDrawable(PathShape(path, width.toFloat(), height.toFloat()))
                            shape.paint.color = clr
                            this@with.background = shape
                        }
                    })
                }

            }
        }

        /**
         * A failed item never enters visibleItems, so no page or dot appears for it.
         */
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        /**
         * Drops the bitmaps only; visibleItems keeps its entries until the next load.
         */
        fun clearBitmaps() {
            bitmapCache.clear()
        }

        /**
         * Two adapters are equal when they hold equal banner lists or both hold null;
         * setBannerContent relies on this to skip reloads.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other == null || BannerAdapter::class.java != other.javaClass) {
                return false
            }

            val adapter = other as BannerAdapter

            return banners?.let { it == adapter.banners } ?: (adapter.banners == null)
        }

        override fun hashCode(): Int {
            return banners?.hashCode() ?: 0
        }

        /**
         * Wraps one config; equality and hash follow the config, so the same banner matches across
         * lists.
         */
        inner class BannerItem(val banner: BannerConfig) {

            /**
             * Passes the click, with its config, to the view's listener if one is set.
             */
            fun onClick() {
                clickListener?.onBannerLoaded(banner)
            }

            override fun equals(o: Any?): Boolean {
                if (this === o) return true
                if (o == null || BannerItem::class.java != o.javaClass) return false

                val that = o as BannerItem

                return banner == that.banner
            }

            override fun hashCode(): Int {
                return banner.hashCode()
            }
        }
    }

    /**
     * Both values are milliseconds, as passed to Handler.postDelayed.
     */
    companion object {
        // How often changing bitmaps
        private const val BANNERS_SCROLL_INTERVAL: Long = 10000

        // Period of inactivity at the start
        private const val INITIAL_SLEEP_INTERVAL_MS: Long = 1000
    }
}
