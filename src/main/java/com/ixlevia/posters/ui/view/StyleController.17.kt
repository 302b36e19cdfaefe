package com.ixlevia.posters.ui.view

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.StylePagesHistoryItem
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.DominantColorExtractor
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    private var currentHeight = 0
    private val maxHeight: Int
    private var lastPanelHeight = 0
    private var isDirty = false
    private var isLayoutReady = false
    private var canMoveLayerDown = false
    private var fontsPage: Int? = null
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null

    private var pendingJob: FabListener? = null

    fun refreshOnUiThread(textSize: Float) {
        // Posts refreshAll to the UI thread so this can be called from background work.
        activity.runOnUiThread {
            refreshAll()
        }
    }
    /** Привязывает ViewModel фото‑слоёв. */
    fun setLayerPhotoViewModel(viewModel: LayerPhotoViewModel?) {
        layerPhotoViewModel = viewModel
    }

    fun setGalleryViewModel(viewModel: GalleryViewModel?) {
        galleryViewModel = viewModel
    }

    fun updateFontsForSelected() {
        val layer = styleLayout.selected
        if (layer is TextListLayer) {
            refreshMenu()
            adjustHeightForFonts(layer.controllerView.isUnset)
        }
    }

    /** Пересчитывает высоту слоя; если размер не задан и высота не больше высоты панели, обновляет слушатель лейаута. */
    fun setSizeAndCalculate(size: Int?, withMaxCalculate: Boolean) {
        // With no explicit size, content that already fits the fragment only needs the layout
        // listener refreshed. A size is applied otherwise, falling back to the last panel height.
        if (size == null && currentHeight <= fragmentLayout.height) {
            updateGlobalLayoutListener()
            return
        }
        applySizeAndCalculate(size ?: lastPanelHeight, withMaxCalculate = withMaxCalculate)
    }

    fun addSticker(stickerId: Int) {
        pendingJob?.cancel()
        launchJob {
            // Until a page is selected there is no style layout yet, so this suspends until
            // styleLayout and currentItem refer to the shown page.
            if (!hasStyleLayout) {
                viewPager.awaitPageSelected()
            }
            styleLayout.addSticker(stickerId, viewPager.currentItem, null)
        }
    }

    fun addText(withFontsPage: Int?) {
        fontsPage = withFontsPage
        pendingJob?.cancel()
        launchJob {
            if (!hasStyleLayout) {
                viewPager.awaitPageSelected()
            }
            // A video background sets the page index from the dominant colour of its preview.
            // Otherwise the index is set only when undo is possible or the style is a known or
            // simple style.
            val backgroundLayer =
                styleLayout.layers.filterIsInstance<BackgroundLayer>()
                    .firstOrNull { it.isVideo }
            if (backgroundLayer != null) {
                backgroundLayer.previewBitmap?.let {
                    setCurrentPageIndex(DominantColorExtractor.getDominantColor(it))
                }
            } else if (canUndo ||
                PosterPackManager.containsStyle(styleId) ||
                App.instance().findCategory("simple_style")?.hasId(styleId) == true
            ) {
                setCurrentPageIndex(countSuspending())
            }
            val layer = styleLayout.addText(viewPager.currentItem, lastPosition)
            setSelectedLayerId(layer.style.uuid)
            setSoftKeyboardVisible(true)
            notifyLayerChanged(layer)
        }
    }

    fun fillWithPictures(pictures: List<Uri>) {
        var filledCount = 0
        // filledCount is passed into fillPhotoLayers and replaced with its result.
        launchJob {
            resetUiState()
            hideFragmentPanel()
            callbacks?.showProgressDialog()
            delay(500L)
            // The fill runs on Dispatchers.Default. The dialog is dismissed and the menu
            // invalidated only after it returns.
            withContext(Dispatchers.Default) {
                filledCount = fillPhotoLayers(pictures, filledCount)
            }
            callbacks?.dismissProgressDialog()
            activity.invalidateOptionsMenu()
        }
    }

    fun resetSelection() {
        styleLayout.clearSelection()
    }

    /** Пересчитывает высоту страниц под текущий размер фрагмента. */
    fun updateLayoutHeight() {
        if (currentHeight != maxHeight && isLayoutReady) {
            val layout = activity.findViewById<RelativeLayout>(R.id.top_ad_layout)
            if (layout != null) {
                // Sizes are read now only if the ad layout is laid out and no new layout is
                // pending. Otherwise the same calculation is deferred to its next layout change.
                if (layout.isLaidOut && !layout.isLayoutRequested) {
                    // Keeps layerIndex when the panel height equals it, else caps the height at
                    // gridItemSize. For example, with gridItemSize 600 a height of 900 gives 600
                    // and a height of 400 stays 400.
                    val savedHeight =
                        if (fragmentLayout.layoutParams.height == layerIndex) layerIndex else {
                            if (fragmentLayout.layoutParams.height >= gridItemSize) gridItemSize else fragmentLayout.layoutParams.height
                        }
                    // The pager height is saved before recalculating and restored afterwards, so
                    // only the panel size changes here.
                    val savedPagerHeight = pageHeight
                    applySizeAndCalculate(
                        if (canEditSelectedText) styleOffset else savedHeight,
                        false,
                        withMaxCalculate = fragmentLayout.layoutParams.height != layerIndex && !canEditSelectedText
                    )
                    restorePageHeight(savedPagerHeight)
                } else {
                    layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                            // Removed before doing anything else so this one-shot listener runs on
                            // the next layout pass only; otherwise every later layout change would
                            // recalculate the sizes again.
                            v.removeOnLayoutChangeListener(this)
                            val savedHeight =
                                if (fragmentLayout.layoutParams.height == layerIndex) layerIndex else {
                                    if (fragmentLayout.layoutParams.height >= gridItemSize) gridItemSize else fragmentLayout.layoutParams.height
                                }
                            val savedPagerHeight = pageHeight
                            applySizeAndCalculate(
                                if (canEditSelectedText) styleOffset else savedHeight,
                                false,
                                withMaxCalculate = fragmentLayout.layoutParams.height != layerIndex && !canEditSelectedText
                            )
                            restorePageHeight(savedPagerHeight)
                        }
                    })
                }
            }
        } else {
            updateGlobalLayoutListener()
        }
    }

    fun setMenuEnabled(isEnabled: Boolean) {
        // The options menu is rebuilt so the new flag takes effect.
        this.canMoveLayerDown = isEnabled
        activity.invalidateOptionsMenu()
    }

    fun setTextureScale(textureScale: Float) {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Only a FillFragment reacts to the scale. Any other fragment ignores it.
        if (fragment is FillFragment) {
            fragment.onTextureScaleChanged(textureScale)
        }
    }

    override fun onRedo(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        var histItem1: BaseHistoryItem = pair.second
        val styleItem = pair.second.styleItem
        val page = styleItem.page
        val uuids = mutableListOf<Pair<StylePageFragment, StyleLayer<*, *>>>()
        // Page -1 marks a global layer. Every page's global layer with the same uuid is collected,
        // and these pairs are used only by applyLayerHistory.
        if (page == -1) {
            pagerAdapter?.let { adapter ->
                val pageCount = adapter.itemCount
                repeat(pageCount) { index ->
                    val fragmentAtPage =
                        adapter.getFragmentAt(index) ?: return@repeat
                    fragmentAtPage.styleLayout?.let { styleLayout ->
                        styleLayout.globalLayers.forEach { item1 ->
                            if (styleItem.uuid == item1.style.uuid) {
                                uuids.add(Pair(fragmentAtPage, item1))
                            }
                        }
                    }
                }
            }
        }
        // Jumps to the item's page without animation before the change is applied.
        if (page != -1 && page != viewPager.currentItem) {
            viewPager.setCurrentItem(page, false)
        }
        // Dispatches on the event of the previous history item, not of pair.second.
        when (histItem1.previousItem?.event) {
            "CHANGE_STYLE" -> {
                val previous = histItem1.previousItem as StylePagesHistoryItem
                applyStylePages(previous.stylePages, previous.saveParams, false)
            }
            "CHANGE_LAYER" -> {
                applyHistoryLayerOrder(pair)
            }
            "ADD" -> {
                applyHistoryItem(pair.second)
            }
            "REMOVE" -> {
                undoStyleChange(pair.second)
            }
            "RATIO" -> {
                undoRatioChange(pair.second)
            }
            "REPLACE" -> {
                replaceLayerFromHistory(pair)
            }
            "FILTER" -> {
                // Restores from the previous item when there is one, else from pair.second.
                if (histItem1.previousItem != null) {
                    histItem1 = histItem1.previousItem as BaseHistoryItem
                }
                restorePhotoHistory(histItem1 as BaseStyleHistoryItem)
            }
            "ADD_PAGE" -> {
                restorePage(pair.second as PageHistoryItem)
            }
            "REMOVE_PAGE" -> {
                removePage(pair.second as PageHistoryItem)
            }
            else -> {
                applyLayerHistory(pair, uuids)
            }
        }
        // Every redo marks the project dirty and triggers an autosave, whatever the event.
        isDirty = true
        autoSaveProject()
    }

    // Event bridging helpers

    fun forwardActivityResult(intent: Intent) {
        val layout = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Result code -1 equals Activity.RESULT_OK. A missing fragment means nothing is delivered.
        layout?.onActivityResult(2001, -1, intent)
    }

    fun sendLayerEvent(event: String) {
        // Does nothing unless the selected layer is a PhotoLayer.
        val photoLayer = styleLayout.selected as? PhotoLayer ?: return
        val item = photoLayer.createHistoryItem(event)
        pushHistoryItem(item)
    }

    companion object
}
