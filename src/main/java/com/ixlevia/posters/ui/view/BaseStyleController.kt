/*
 * Controls the style-editing screen for an activity, linking a ViewPager2 of style page fragments
 * to the Style that subclasses return from getStyle. It sets up the pager and reads back every
 * page fragment's layout to build animation layers, serialize the style into custom styles, and
 * collect the pack ids used by layers. Aspect-ratio changes are posted to the main thread, where
 * they compute a new page size, push undo and sync history items, and resize styleLayout.
 * styleLayout must be assigned by a subclass before any ratio or layer-count call, and the pager
 * lookups need the activity's views to exist.
 */
package com.ixlevia.posters.ui.view

import android.os.Bundle
import android.os.Parcelable
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.ui.adapters.StylePagerAdapter
import app.context.StudioLib
import app.filter.FilterManager
import com.ixlevia.lib.algorithm.FiltersAndFineTune
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.buildStyleJson
import com.ixlevia.posters.utils.StylePreviewGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import animation.AnimationLayer
import kotlin.math.roundToInt
import kotlin.math.abs
import kotlin.math.round
import kotlin.LazyThreadSafetyMode

abstract class BaseStyleController<T : StylePageLayout>(val activity: AppCompatActivity) {
    /**
     * Lateinit, so getLayerCount and onRatioChangeSync throw until a subclass assigns it;
     * hasStyleLayout lets callers check first.
     */
    open lateinit var styleLayout: T
        protected set
    private var pagerAdapter: StylePagerAdapter? = null

    var sizeDialogShown = false

    var previewEnabled = false

    var animationsEnabled = false
    protected var stylePreviewPending = false

    var styleId = -1

    var pageIndex = -1

    /**
     * Resolved once, on first access, so styleId and getStyle must already be valid by then; later
     * changes to styleId do not refresh either config.
     */
    val styleConfig: ContentItem<*>? by lazy { resolveStyleConfig() }
    protected val defaultStyleConfig: ContentItem<*>? by lazy { findConfigForStyleId() }

    /**
     * LazyThreadSafetyMode.NONE skips locking, so these views should only be read from the main
     * thread, and only after the activity's content view holds them.
     */
    val viewPager by lazy(LazyThreadSafetyMode.NONE) { findViewPager() }
    val stylePreviewView by lazy(LazyThreadSafetyMode.NONE) { findStylePreview() }


    protected val previewLayout by lazy(LazyThreadSafetyMode.NONE) { findPreviewLayout() }
    /**
     * Looked up eagerly in the constructor, unlike the lazy views, so the controller must be
     * created after the layout containing fragment_layout is set.
     */
    protected val fragmentLayout: FrameLayout = activity.findViewById(R.id.fragment_layout)

    /**
     * Runs the callback in the activity's lifecycleScope, so it is cancelled with the activity's
     * lifecycle instead of outliving it.
     */
    protected fun uiThread(callback: () -> Unit) {
        with(activity) {
            lifecycleScope.launch {
                callback()
            }
        }
    }

    /**
     * Serializes the current style and its fragments with buildStyleJson, then hands that JSON to
     * CustomStyleBuilder to overwrite the given style id; the id passed in is returned unchanged.
     */
    protected suspend fun updateCustomStyle(styleId: Int, withPreview: Boolean): Int {
        val style = getStyle()
        val styleFragments = activity.supportFragmentManager.fragments
        val currentStyle = buildStyleJson(style, styleFragments, false, false)
        CustomStyleBuilder(currentStyle).updateCustomStyle(styleId, animationsEnabled)
        return styleId
    }

    /**
     * The preview directory is the pack's path parsed as a Uri, or null when the pack store has no
     * pack for styleId; previews are generated for this single id and the pending flag is cleared
     * afterwards.
     */
    protected suspend fun updateStylePreview(styleId: Int) {
        val style = getStyle()
        val styleFragments: List<Fragment> = activity.supportFragmentManager.fragments
        val previewDir = StudioLib.getPacksStore().getPack(styleId)?.path?.let { android.net.Uri.parse(it) }
        StylePreviewGenerator.generatePreviews(previewDir, intArrayOf(styleId), false)
        stylePreviewPending = false
    }

    abstract fun getStyle(): Style

    fun getPagerAdapter() = pagerAdapter

    open fun pushHistoryItem(baseStyleHistoryItem: BaseStyleHistoryItem) {
    }

    open fun pushSyncHistoryItem(baseStyleHistoryItem: BaseStyleHistoryItem) {
    }

    abstract fun onPageSelected(pageIndex: Int)

    /**
     * Builds one AnimationLayer per StylePageFragment, in fragment manager order; a page with no
     * stylePage gets id, width and height 0, and a fragment whose styleLayout is still null
     * throws.
     */
    protected fun getPageCookies(withoutAnimation: Boolean = false): List<AnimationLayer> {
        val pages = arrayListOf<AnimationLayer>()
        activity.supportFragmentManager.fragments.forEach {
            if (it is StylePageFragment) {
                val stylePage = it.styleLayout!!.stylePage
                val pageCookies = it.styleLayout!!.getStyleLayers(withoutAnimation)
                pages.add(AnimationLayer(pageCookies, stylePage?.id ?: 0, stylePage?.width ?: 0, stylePage?.height ?: 0))
            }
        }

        return pages
    }

    fun hasStyleLayout() = this::styleLayout.isInitialized

    /**
     * Only photo layers with enabled adjustments are processed; without a thumbnail the method
     * returns before touching the layer.
     */
    fun applyPhotoAdjustments(layer: StyleLayer<*, *>) {
        if (layer is PhotoLayer && layer.styleItem.hasEnabledAdjustments()) {
            val file = layer.styleItem
            val bitmap = layer.thumbnail ?: return
            layer.clearContent()
            val cookie = file.photoAdjustments ?: return
            // When the filter belongs to the series S block and the layer is rotated by anything
            // other than a multiple of 180 degrees, the same true flag is passed for both reset
            // arguments.
            val resetBitmap = FilterManager.isSeriesSBlock(cookie.filterId) && layer.rotation % 180 != 0f
            val pixels = BitmapUtils.getPixels(bitmap)!!
            layer.setPixels(pixels)
            FiltersAndFineTune.applyAdjustments(
                pixels, bitmap.width, bitmap.height,
                cookie.filterId,
                cookie.filterLevelProgress,
                cookie.filterOpacityProgress,
                resetBitmap, resetBitmap,
                cookie.brightnessProgress,
                cookie.contrastProgress,
                cookie.saturationProgress,
                cookie.temperatureProgress,
                cookie.highlightsProgress,
                cookie.midtonesProgress,
                cookie.shadowsProgress
            )
            // The same array is set a second time after the filter call, so the layer receives its
            // state after adjustment.
            layer.setPixels(pixels)
        }
    }

    /**
     * The change callback forwards to the abstract onPageSelected, and user swiping is turned off,
     * so pages change only through code.
     */
    protected open fun setupPager(fragmentArgsList: List<Bundle>) {
        pagerAdapter = StylePagerAdapter(activity, fragmentArgsList)
        viewPager.adapter = pagerAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                this@BaseStyleController.onPageSelected(position)
            }
        })
        viewPager.isUserInputEnabled = false
        // ViewPager2 rejects an offscreen limit of 0, so the limit is set only for a non-empty
        // list; keeping every page alive lets getPageCookies and getPageLayerIds see all
        // fragments.
        if (fragmentArgsList.size > 0) {
            viewPager.offscreenPageLimit = fragmentArgsList.size
        }
    }

    fun getLayerCount() = styleLayout.layers.size

    /**
     * Posts onto the main dispatcher and returns at once; the work happens in onRatioChangeSync.
     */
    fun onRatioChange(
        newRatio: Float,
        writeRatioToHistory: Boolean = true,
        item: BaseStyleHistoryItem? = null,
        saveParams: SaveParams? = null,
        callback: (() -> Unit)? = null
    ) = post {
        onRatioChangeSync(newRatio, writeRatioToHistory, item, saveParams, callback)
    }

    protected suspend fun onRatioChangeSync(
        newRatio: Float,
        writeRatioToHistory: Boolean,
        item: BaseStyleHistoryItem?,
        saveParams: SaveParams?,
        callback: (() -> Unit)?
    ) {
        // A ratio of -1 means derive it: from the background photo if there is one (3000x2000
        // gives 1.5), otherwise from the layout's width and height, each divided by
        // styleLayout.ratio and rounded.
        var newRatio = newRatio
        val photoSize = styleLayout.getBackgroundPhotoSize()
        if (newRatio == -1f && photoSize != null) {
            newRatio = photoSize[0].toFloat() / photoSize[1].toFloat()
        } else if (newRatio == -1f) {
            newRatio =
                round((styleLayout.getWidth() / styleLayout.ratio).toDouble()).toFloat() / round(
                    (styleLayout.getHeight() / styleLayout.ratio).toDouble()
                )
                    .toFloat()
        }
        val ratio = newRatio
        // The available height adds fragmentLayout's height to the pager's, so the page may use
        // the space of that panel as well.
        val size = calculatePageSize(
            ratio,
            viewPager.width,
            viewPager.height + fragmentLayout.height
        )
        // Nothing happens when the computed size matches the current measured size and the save
        // params are equal, which keeps repeated calls from adding duplicate history entries.
        if (styleLayout.getMeasuredWidth() != size.first || styleLayout.getMeasuredHeight() != size.second
            || getStyle().saveParams != saveParams
        ) {
            if (writeRatioToHistory) {
                // History is written only when a background or fill layer exists; the undo item
                // carries the old measured ratio and old save params, and the sync item carries
                // the new ones.
                val layer =
                    styleLayout.touchableLayers.firstOrNull { it is BackgroundLayer || it is FillLayer }
                if (layer != null) {
                    pushHistoryItem(
                        RatioHistoryItem(
                            "RATIO",
                            layer.styleItem,
                            styleLayout.getMeasuredWidth()
                                .toFloat() / styleLayout.getMeasuredHeight(),
                            getStyle().saveParams
                        )
                    )
                    pushSyncHistoryItem(RatioHistoryItem("RATIO", layer.styleItem, ratio, saveParams))
                }
            }
            // Save params are stored before the layout is resized, so code reacting to the resize
            // sees the new values.
            getStyle().saveParams = saveParams
            withContext(Dispatchers.Main) {
                styleLayout.stylePageWidth = viewPager.width
                // The logical page height comes from the pager width, for example 1080 / 1.5 =
                // 720, while the displayed size comes from calculatePageSize.
                styleLayout.stylePageHeight = (viewPager.width / ratio).toInt()
                styleLayout.updateStylePageSize(size.first, size.second, item)
                callback?.invoke()
            }
        }
    }

    protected fun post(block: suspend () -> Unit) {
        postDelayed(0, block)
    }

    protected fun postDelayed(delayMillis: Long, block: suspend () -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(delayMillis)
            // Skips the block if the scope was cancelled during the delay.
            if (isActive) block()
        }
    }

    /**
     * Fits a page of pageRatio into the view, starting from full height; roundToInt throws on NaN,
     * so a NaN ratio uses toInt, which yields 0.
     */
    protected fun calculatePageSize(
        pageRatio: Float,
        viewWidth: Int,
        viewHeight: Int
    ): Pair<Int, Int> {
        val margin = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        var newPageWidth = (viewHeight * pageRatio).let { if (pageRatio.isNaN()) it.toInt() else it.roundToInt() }
        var newPageHeight: Int
        val diff = viewWidth - newPageWidth
        // If the leftover width is under the margin, the width shrinks by that gap: with a
        // 1080x1600 view, ratio 1.0 and a 32 px margin, width 1600 gives diff -520, so the width
        // becomes 1080 and the height 1080.
        if (diff < margin) {
            newPageWidth -= abs(diff)
            newPageHeight =
                if (!pageRatio.isNaN()) {
                    (newPageWidth / pageRatio).roundToInt()
                } else {
                    (newPageWidth / pageRatio).toInt()
                }
        } else {
            newPageHeight =
                if (!pageRatio.isNaN()) {
                    (newPageWidth / pageRatio).roundToInt()
                } else {
                    (newPageWidth / pageRatio).toInt()
                }
        }
        return Pair(newPageWidth, newPageHeight)
    }

    /**
     * With a non-null SELECTED_PHOTO_PATH extra, the ratio comes from the preview view's layout
     * params instead of the page; unlike onRatioChangeSync, only the pager height is used.
     */
    protected fun calculatePageSizeFor(stylePage: StylePage): Pair<Int, Int> {
        val stylePageSize = if (activity.intent.hasExtra("SELECTED_PHOTO_PATH") && activity.intent.getParcelableExtra<Parcelable?>("SELECTED_PHOTO_PATH") !== null) {
            stylePreviewView.layoutParams.width.toFloat() / stylePreviewView.layoutParams.height
        } else {
            stylePage.width.toFloat() / stylePage.height
        }
        return calculatePageSize(stylePageSize, viewPager.width, viewPager.height)
    }

    /**
     * Width over height gives the ratio, and the change is always written to history.
     */
    fun applySaveParams(saveParams: SaveParams) {
        onRatioChange(
            saveParams.width.toFloat() / saveParams.height.toFloat(),
            true,
            null,
            saveParams
        )
    }

    /**
     * Like updateCustomStyle, but creates a new custom style from the default for styleId and
     * returns the id produced by CustomStyleBuilder.
     */
    protected suspend fun createCustomStyle(
        removeDefault: Boolean = false,
        withPreview: Boolean = true
    ): Int {
        val style = getStyle()
        val styleFragments = activity.supportFragmentManager.fragments
        val currentStyle = buildStyleJson(style, styleFragments, false, false)
        return CustomStyleBuilder(currentStyle).createCustomStyleFromDefault(
            styleId,
            removeDefault,
            animationsEnabled
        )
    }

    /**
     * Falls back to the first page's size with dimension id 0 when no save params exist, so the
     * style needs at least one page.
     */
    fun showDimensionsDialog(showSizePreview: Boolean = false) {
        val saveParams = getStyle().saveParams
        if (saveParams != null) {
            StyleDimensionsDialogFragment.newDimensionsInstance(saveParams.width, saveParams.height, saveParams.dimensionId, showSizePreview)
                .show(activity.supportFragmentManager, StyleDimensionsDialogFragment.tag)
        } else {
            val stylePage = getStyle().pages[0] as StylePage
            StyleDimensionsDialogFragment.newDimensionsInstance(stylePage.width, stylePage.height, 0, showSizePreview)
                .show(activity.supportFragmentManager, StyleDimensionsDialogFragment.tag)
        }
    }

    /**
     * Flattens the pack ids from every page fragment's layout; ids are not deduplicated, and a
     * fragment without a styleLayout throws.
     */
    fun getPageLayerIds(): Collection<Int> {
      return activity.supportFragmentManager.fragments
          .filterIsInstance<StylePageFragment>()
          .map { it.getFragmentStyleLayout() }
          .flatMap { it.getTouchableLayerIds() }
          .toList()
    }

    /**
     * Sticker packs are collected first, then filter packs; an id of 0 means none and is dropped,
     * and only ids for which the pack store's isFree returns true are kept.
     */
    private fun getTouchableLayerIds(styleLayout: StylePageLayout): List<Int> {
        val packs = arrayListOf<Int>()
        val packManager = StudioLib.getPacksStore()

        packs.addAll(styleLayout.touchableLayers
            .filterIsInstance<SvgLayerElement>()
            .map { it.getStickerClipartId() }
            .filter { !it.isNoneClipart() }
            .filter { packManager.isPackDownloaded(it) }
        )

        packs.addAll(styleLayout.touchableLayers
            .filterIsInstance<PhotoLayer>()
            .map { it.getPhotoFilterId() }
            .filter { !it.isNoneFilter() }
            .filter { packManager.isPackDownloaded(it) }
        )

        return packs
    }

    /**
     * A missing adjustment uses filter id 0, and an unknown filter or pack yields 0, which
     * isNoneFilter then drops.
     */
    private fun PhotoLayer.getPhotoFilterId(): Int {
        return FilterManager.getInstance().getFilter(this.styleItem.photoAdjustments?.filterId ?: 0)?.packId ?: 0
    }

    private fun Int.isNoneFilter() = this == 0

    private fun PackManager<*, *>.isPackDownloaded(packId: Int) = isFree(packId)

    /**
     * The explicit JVM name avoids a signature clash with the private
     * getTouchableLayerIds(StylePageLayout), since both compile to methods taking a
     * StylePageLayout.
     */
    @JvmName("touchableLayerIds")
    private fun StylePageLayout.getTouchableLayerIds() = getTouchableLayerIds(this)

    private fun StylePageFragment.getFragmentStyleLayout(): StylePageLayout = styleLayout!!

    private fun SvgLayerElement.getStickerClipartId(): Int {
        return StickersStore.getInstance().getClipart(this.styleItem.stickerId)?.pack ?: 0
    }

    private fun Int.isNoneClipart() = this == 0

    private fun findViewPager(): ViewPager2 = activity.findViewById(R.id.view_pager)

    private fun findStylePreview(): AppCompatImageView = activity.findViewById(R.id.style_preview)

    private fun findPreviewLayout(): ViewGroup = activity.findViewById(R.id.preview_layout)

    private fun resolveStyleConfig(): ContentItem<*>? {
        // When originalId is at most 2 or equals styleId, the config for styleId is used;
        // otherwise the original style's pack is looked up, falling back to the styleId config if
        // it is missing.
        return if (getStyle().originalId <= 2 || getStyle().originalId == styleId) {
            defaultStyleConfig
        } else {
            StudioLib.getPacksStore().getPack(getStyle().originalId) ?: defaultStyleConfig
        }
    }

    private fun findConfigForStyleId(): ContentItem<*>? = StudioLib.getPacksStore().getPack(styleId)
}
