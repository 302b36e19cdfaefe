package com.ixlevia.posters.ui.view

import android.net.Uri
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import callbacks.StyleControllerCallback
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.posters.R
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.StylePagesHistoryItem
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.fragment.TextListOptionsFragment
import com.ixlevia.posters.ui.fragment.TextOptionsFragment
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.texture.control.TransformUtils

class StyleController : BaseStyleController<StylePageLayout>(), StyleControllerCallback,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var callbacks: DialogListener? = null
    private var pendingJob: FabListener? = null
    private var photoViewModel: LayerPhotoViewModel? = null
    private var isDirty = false
    private var hasFontChanges = false
    private var isAnimating = false
    private var historyItems: MutableList<BaseStyleHistoryItem> = mutableListOf()
    private var cookies: MutableMap<Int, StyleBase> = mutableMapOf()

    private val historyManager = HistoryManager<BaseHistoryItem>()

    private val currentPosition = pageLimit

    private var alignEnabled = false
    private var autoSave = false
    private val idCounter = AtomicLong()

    /**
     * Without a style layout nothing happens, and the cancel and confirm callbacks are not fired.
     */
    fun replaceWithVideo(data: Uri, start: Long, end: Long) {
        if (!hasStyleLayout()) return

        callbacks?.onCancel()

        activity.lifecycleScope.launch {
            // The replacement runs after a 500 ms pause and off the main thread. The following UI
            // updates run back in the lifecycle scope once it finishes.
            delay(500)
            withContext(Dispatchers.Default) {
                replaceWithVideoLayer(data, start, end)
            }

            // The selection is read after the replacement so it refers to the new layer.
            val currentLayer = styleLayout.selected

            getGalleryViewModel()?.apply {
                setShowVideo(isLayerInGallery(currentLayer))
                setShowSimpleStyles(true)
                updateSelectedPhotoPath(null, data.toString(), true)
            }

            getPhotoViewModel()?.setVideoLayer(true)
            getPhotoViewModel()?.setSegmentationButton(false)
            callbacks?.onConfirm()
            activity.invalidateOptionsMenu()

            // The layer height is forced only when it differs from the minimum options height.
            if (aligningCount != optionsHeightMin) {
                updateLayerHeight(aligningCount, forceUpdate = true)
            }
        }

    }

    fun refreshMenu() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is TextListOptionsFragment || !hasStyleLayout()) return

        val layer = styleLayout.selected
        if (layer is TextListLayer) {
            fragment.updateUI(layer.controllerView)
        }

    }

    fun clearSelectionAndMenu() {
        if (hasStyleLayout()) {
            styleLayout.clearSelection()
        }
        activity.invalidateOptionsMenu()
    }

    fun resetLayout() {
        styleLayout.stopVideoPlayback()
        styleLayout.relayout(keepSelection = true)
    }

    fun setSelectedLayerValue(value: Int) {
        if (!hasStyleLayout()) return

        when (val layer = styleLayout.selected) {
            is StyleTextLayer -> {
                layer.component.setTextParam(value)
                styleLayout.invalidate()
            }
            is SvgLayerElement -> {
                // A value of 0 resets the SVG view instead of setting the shadow alpha.
                if (value == 0) {
                    layer.svgView.reset()
                } else {
                    layer.svgView.setShadowAlpha(TransformUtils.toAlpha(value))
                }
                styleLayout.invalidate()
            }
            is PhotoLayer -> {
                layer.glowAlpha = value
                styleLayout.invalidate()
            }
        }

    }

    /**
     * Only layers still present are restored; cookies for missing style ids are skipped. The `!!`
     * holds because each key comes from the map itself.
     */
    fun restoreSavedStyles() {
        for (styleId in cookies.keys) {
            val layer = styleLayout.touchableLayers.firstOrNull { it.style.id == styleId } ?: continue
            val cookie = cookies[styleId]!!
            layer.applyCookie(cookie)
        }
        // The saved cookies and their history items are dropped once applied, so a second call
        // does nothing.
        historyItems.clear()
        cookies.clear()
        updateNavigationVisibility()
    }

    fun prepareTextEditing() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is TextOptionsFragment || !hasStyleLayout()) return

        val layer = styleLayout.selected
        if (layer is StyleTextLayer) {
            fragment.updateUI(layer.component, layer.isReversed)
            adjustHeightForLineCount(layer.component.lineCount(), layer.component.isSingleLine())
        }

    }

    /**
     * Redo applies the newer item of the pair. For an item with page index -1, the layers to
     * update are collected from the global layers of every page fragment whose style uuid matches.
     */
    override fun onRedo(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val historyItem = pair.second
        val pageIndex = historyItem.styleItem.pageIndex
        val layersToUpdate = mutableListOf<Pair<StylePageFragment, StyleLayer<*, *>>>()

        // Items not bound to a page refer to global layers shared by all pages
        if (pageIndex == -1) {
            val pagerAdapter = getPagerAdapter()
            if (pagerAdapter != null) {
                for (i in 0 until pagerAdapter.itemCount) {
                    val fragment = pagerAdapter.getFragmentAt(i) ?: continue
                    fragment.styleLayout?.globalLayers?.forEach { layer ->
                        if (historyItem.styleItem.uuid == layer.style.uuid) {
                            layersToUpdate += fragment to layer
                        }
                    }
                }
            }
        }

        // Page-bound items switch the pager to their page without animation before the change is
        // applied, so it lands on the visible page.
        if (pageIndex != -1 && pageIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(pageIndex, false)
        }

        // Unlisted events fall through to the layer redo, which gets an empty list unless the item
        // had page index -1.
        when (historyItem.event) {
            "CHANGE_LAYER" -> applyStyleHistoryChange(pair)
            "ADD" -> applyHistoryItem(historyItem)
            "REMOVE" -> undoStyleChange(historyItem)
            "FILTER" -> restorePhotoHistory(historyItem)
            "RATIO" -> restoreRatioHistory(historyItem)
            "ADD_PAGE" -> restorePage(historyItem as PageHistoryItem)
            "REMOVE_PAGE" -> removePage(historyItem as PageHistoryItem)
            "CHANGE_STYLE" -> {
                val current = historyItem as StylePagesHistoryItem
                applyStylePages(
                    current.getStylePages(),
                    current.getSaveParams(),
                    false
                )
            }
            "REPLACE" -> applyRedoHistory(pair)
            else -> redoLayerHistory(pair, layersToUpdate)
        }

        // Every redo marks the project changed and triggers an auto-save.
        isDirty = true
        autoSaveProject()
    }

    fun resetUiState() {
        if (hasStyleLayout()) {
            styleLayout.clearSelection()
        }

        activity.invalidateOptionsMenu()
        updateLayerHeight(currentPosition)

        pendingJob?.onFabClosed()
        // The FAB is shown only when aligning is enabled and there is nothing to undo.
        pendingJob?.onFabShowChanged(alignEnabled && !historyManager.canUndo())
    }

    fun setShadowOffset(shadowX: Float, shadowY: Float) {
        val layer = styleLayout.selected

        if (layer is StyleTextLayer) {
            layer.component.setShadowOffset(shadowX, shadowY)
            styleLayout.invalidate()
            return
        }

        if (layer is SvgLayerElement) {
            layer.svgView.setShadowX(shadowX)
            layer.svgView.setShadowY(shadowY)
            styleLayout.invalidate()
            return
        }

        if (layer is PhotoLayer) {
            // For photo layers the x value sets the shadow radius and the y value sets the offset.
            layer.shadowRadius = shadowX
            layer.shadowOffset = shadowY
        }
    }

    /**
     * Returns true if filtering was applied to the current layer
     */
    fun applyFilterToLayer(layer: StyleLayer<*, *>?): Boolean {
        // Returns false without a photo view model, or when the layer is not the photo layer that
        // view model tracks.
        val viewModel = photoViewModel ?: return false

        if (layer is PhotoLayer && layer.style.uuid == viewModel.getLayerUuid()) {
            if (viewModel.restorePreviousAdjustments()) {
                applyPhotoAdjustments(viewModel.getAdjustmentsLive().value?.copy(), layer)
                // The "FILTER" event here is the one onRedo routes to the photo history restore.
                pushSyncHistoryItem(layer.createHistoryItem("FILTER"))
                return true
            }
        }

        return false
    }

    fun scheduleSelectedUpdate() {
        if (styleLayout.selected == null) return

        // Aligning is deferred until the soft keyboard has closed.
        runAfterKeyboardClosed { showLayersAligning() }
    }

    fun hasOverlayLayer(): Boolean {
        return styleLayout.touchableLayers.any { it is GifLayer2 }
    }

    fun setBackgroundShape(shape: DrawFigureBgHelper.ShapeType, valueType: ValueType) {
        if (!hasStyleLayout()) return

        val layer = styleLayout.selected
        // The shape is applied only to text layers, and only for the background color value type.
        if (layer is StyleTextLayer && valueType == ValueType.BACKGROUND_COLOR) {
            layer.component.applyShape(shape, true)
        }
    }

    fun hasGlobalLayers(): Boolean {
        return activity.supportFragmentManager.fragments.any { fragment ->
            fragment is StylePageFragment && fragment.styleLayout?.globalLayers?.isNotEmpty() == true
        }
    }

    fun isStylesLoaded(): Boolean = autoSave

    companion object

    fun resetStyle() {
        // Flags are cleared at once, before the coroutine runs. History and the style store are
        // reset inside it.
        isAnimating = false
        isDirty = false
        hasFontChanges = false

        callbacks?.onCancel()
        activity.lifecycleScope.launch {
            runWithAnimation(false)
            resetUiState()

            historyManager.clearHistory(true)
            historyManager.clearStates()
            styleStore.reset()

            delay(500)
            // After the delay a content item is required to be present.
            val style = currentContentItem()!!
            if (!isPackLoaded(style)) {
                updateSavedState(false)
            }
        }
    }

    override fun onSoftKeyboardClosed() {
    }
}
