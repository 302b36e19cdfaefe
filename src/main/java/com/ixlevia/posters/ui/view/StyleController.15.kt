package com.ixlevia.posters.ui.view

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.ExportListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.history.TextListHistoryItem
import com.ixlevia.posters.ui.fragment.OtherStylesFragment
import com.ixlevia.posters.ui.fragment.PhotoPreviewDialog
import com.ixlevia.posters.ui.fragment.ShapeOptionsFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.PhotoQuality
import com.ixlevia.posters.utils.PosterPageRenderer
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.config.AppRemoteConfig
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.context.StudioLib

class StyleController(activity: AppCompatActivity) : BaseStyleController<StylePageLayout>(activity),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {
    private var layerId: UUID? = null

    private var isLayoutReady = false
    private var navigationHeight = 0

    private val idCounter = AtomicLong()

    lateinit var rootLayout: ConstraintLayout
    private set

    private var loadingState = MutableLiveData(false)
    val loading: LiveData<Boolean>
        get() = loadingState
    private var lastHistoryItem: BaseStyleHistoryItem? = null

    private var autoSave = false
    private var historyItems: List<BaseStyleHistoryItem> = ArrayList()

    private var animationEnabled = false

    private fun applyRedoHistory(change: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val item = change.first
        val layer = getStyleLayout().getTouchableLayers()
            .firstOrNull { it.style.uuid == item.styleItem.uuid } ?: return
        val to = change.second
        // A photo or background item whose target cookie has an empty name and path is undone as a
        // replacement.
        when {
            (layer is PhotoLayer || layer is BackgroundLayer) &&
            (to is PhotoHistoryItem &&
                    to.cookie.name.isEmpty() &&
                    to.cookie.path.isEmpty()) -> {
                applyReplaceHistory(layer, item, to)
            }

            layer is TextListLayer -> {
                val to = to as TextListHistoryItem
                val cookie = to.cookie
                // With drawDots set only the even-indexed columns are kept, so five columns give
                // indices 0, 2 and 4.
                val columns = cookie.columnCookies.filterIndexed { index, _ -> !cookie.drawDots || index % 2 == 0 }
                    .map { col ->
                        val textCookies = col.textCookies.map {
                            // Either cookie class may carry the selection flag; anything else
                            // counts as not selected.
                            val selected = (it as? TextCookie)?.isTextCellSelected
                                ?: (it as? com.ixlevia.photostudio.data.TextCookie)?.isTextCellSelected
                                ?: false
                            TextCell(it.text, selected)
                        }.toMutableList()
                        TextColumn(textCookies, col.columnId)
                    }
                layer.setColumns(columns)
            }

            else -> {
                dialogListener?.onCancel()
                // Going from a replace to a ratio change snaps the pager back to the current page
                // without animation.
                if (item.type == "REPLACE" && to.type == "RATIO") {
                    animatePagerTo(currentPosition, false)
                }
                // The change is applied 500 ms later on the main thread.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(500)
                    redoLayerChange(layer, item, to)
                }
            }
        }
    }

    private fun showShapeOptions() {
        val shapeLayer = getStyleLayout().selected as? ShapeLayer ?: return
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)
        // An open shape panel is updated in place instead of pushing another copy onto the back
        // stack.
        if (fragment is ShapeOptionsFragment) {
            fragment.updateUI(shapeLayer.getShapeComponent())
        } else {
            hideFragmentPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    ShapeOptionsFragment.newInstance(shapeLayer.getShapeComponent()),
                    "ShapeOptionsFragment"
                )
                .addToBackStack("ShapeOptionsFragment").commitAllowingStateLoss()
            animatePagerTo(BASE_OFFSET)
        }
    }

    private fun showOtherStyles() {
        fabListener?.onFabCloseChanged(false)
        // Nothing happens when the panel is already shown; an unknown category passes an empty
        // SKU.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is OtherStylesFragment) {
            hideFragmentPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    OtherStylesFragment.createInstance(
                        App.getConfig().getCategory(styleId)?.sku ?: "",
                        styleId
                    ),
                    "OtherStylesFragment"
                )
                .addToBackStack("OtherStylesFragment").commit()
            animatePagerTo(otherStylesOffset, onEnd = this::dismissSelectedOptions)
        }
    }

    fun hasActiveStylePage(): Boolean {
        // True when any attached style page holds video layers.
        return activity.supportFragmentManager.fragments.any { fragment ->
            (fragment as? StylePageFragment)?.getStyleLayout()?.hasVideoLayers() == true
        }
    }

    fun getStyleReady(): Boolean = isAnimating

    /**
     * Copies the given layer, or the selected one when none is given. The copy is shifted by half
     * of the layer's smaller side in the direction where it still fits on the page.
     */
    suspend fun copyLayer(lr: StyleLayer<*, *>?, newUuid: UUID?, index: Int?): StyleLayer<*, *>? {
        // Returns null when no layer is given and none is selected.
        val layer = lr ?: getStyleLayout().selected ?: return null
        val bounds = layer.rawBounds
        // The offset is half the smaller side: a 200 x 100 layer moves by 50. It moves back only
        // when the forward step would cross the far edge and there is room behind; otherwise
        // forward if the near edge stays inside, else not at all.
        val dx = minOf(bounds.width() / 2f, bounds.height() / 2f).let { d ->
            when {
                bounds.right + d > getStyleLayout().width && bounds.left - d > 0 -> -d
                bounds.left + d < getStyleLayout().width -> d
                else -> 0f
            }
        }
        val dy = minOf(bounds.width() / 2f, bounds.height() / 2f).let { d ->
            when {
                bounds.bottom + d > getStyleLayout().height && bounds.top - d > 0 -> -d
                bounds.top + d < getStyleLayout().height -> d
                else -> 0f
            }
        }
        // The filter is applied and the layer reloaded before the copy is made from it.
        applyFilterToLayer(layer)
        runOnUiThread {
            reloadLayer(layer)
        }
        return withContext(Dispatchers.Main) {
            getStyleLayout().addCopiedLayer(layer, dx, dy, newUuid, index)
        }
    }

    fun onShowMoreFonts() {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                // Waits for a page to be selected when no style layout exists yet, so the reset
                // has pages to act on.
                awaitPageSelected(viewPager)
            }
            resetPages()
        }
    }

    fun showPhotoPreview(uri: Uri, requestCode: Int) {
        PhotoPreviewDialog.newInstance(uri, requestCode)
            .show(activity.supportFragmentManager, PhotoPreviewDialog::class.java.simpleName)
    }

    fun hasTextEditor(): Boolean {
        return editText != null
    }

    fun save(
        callback: ExportListener,
        retry: Boolean,
        useFfmpeg: Boolean = false,
        photoBook: Boolean = false,
        statsFlag: Boolean
    ) {
        if (hasStyleLayout()) {
            setSizeDialogShown(true)
            val ratio = getStyleLayout().stylePageWidth.toFloat() / getStyleLayout().stylePageHeight
            val items = getPageCookies(true)
            val hasGif = items.any { item -> item.a().any { it is GifCookie } }
            val hasVideo = items.any { it.d() }
            val hasUserVideo = items.any { it.c() }
            val width: Int
            val height: Int
            // Explicit save parameters on the style override every quality setting below.
            if (getStyle().saveParams != null) {
                width = getStyle().saveParams!!.width
                height = getStyle().saveParams!!.height
            } else {
                val videoQuality =
                    if (ratio == 1f) {
                        0
                    } else {
                        StudioLib.getSettings().getInt("VIDEO_QUALITY_V2")
                    }
                val size = if (hasGif || hasVideo || photoBook) {
                    VideoQuality.values()[videoQuality].resolution
                } else {
                    PhotoQuality.values()[StudioLib.getSettings().getInt("PHOTO_QUALITY_V2")].shortSide
                }
                // Landscape pages and plain images take the size as the width; portrait or square
                // pages with GIF, video or photo-book content take it as the height.
                if (ratio > 1f || !hasGif && !hasVideo && !photoBook) {
                    // Rounds the derived side down to an even number: with a size of 1080 and a
                    // ratio of 4/3, 1080 / 1.333 = 810 stays 810, while a result of 607 becomes
                    // 606.
                    height = (size / ratio).toInt() / 2 * 2
                    width = size
                } else {
                    width = (size * ratio).toInt() / 2 * 2
                    height = size
                }
            }
            val type = when {
                photoBook -> "photo_book_video"
                hasUserVideo -> "user_video"
                hasVideo -> "video"
                hasGif -> "image_with_gif"
                else -> "image"
            }
            Statistics.logSave(
                width, height,
                styleId,
                getStyle().id,
                ratio,
                activity.intent.getStringExtra("GRID_FORMAT"),
                items,
                type,
                null,
                Statistics.extractIntentExtras(activity.intent),
                currentStyleName,
                autoSave,
                statsFlag
            )

            val config = StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig
            Statistics.logRemoteConfig(config.typeOfPopulars, config.categoriesConfiguration)

            val gridFormat = activity.intent.getStringExtra("GRID_FORMAT")
            val isFreeFormat = gridFormat.isNullOrEmpty()
            val generateVideo = !isFreeFormat
            // A grid format marks a video export, and its page cookies are rendered in reverse
            // order.
            if (!isFreeFormat) {
                items.reverse()
            }

            // Layer state and the page are refreshed before rendering only when animated or
            // photo-book content is exported.
            if ((hasVideo || hasGif || photoBook) && hasStyleLayout()) {
                getStyleLayout().updateLayerState(true)
                getStyleLayout().updateStylePage()
            }

            if (photoBook) {
                activity.lifecycleScope.launch {
                    savePhotoBook(items, width, height, this@StyleController, callback, useFfmpeg)
                }
            } else {
                PosterPageRenderer(
                    items,
                    width,
                    height,
                    callback,
                    false,
                    generateVideo,
                    useFfmpeg,
                    statsFlag
                ).start()
            }
            // Set as soon as the export is started, not when the callback reports a result.
            areChangesSaved = true
        } else if (retry) {
            // Retries only once, one second later, with retry set to false; useFfmpeg and
            // photoBook fall back to their defaults on that retry.
            postDelayed(1000) { save(callback, false, statsFlag = statsFlag) }
        }
    }

    companion object
}
