package com.ixlevia.posters.ui.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.fragment.WatermarkOptionsFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StyleController : BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {
    private var isEditing = false

    private val idCounter = AtomicLong()

    /**
     * Alignment needs a non-null layer that is not a watermark, background or fill layer, and at
     * least two transformable layers in the layout. A photo layer qualifies only when it uses its
     * photo delegate.
     */
    private fun canAlignLayer(layer: StyleLayer<*, *>?): Boolean =
        layer != null &&
                layer !is WatermarkLayer &&
                layer !is BackgroundLayer &&
                layer !is FillLayer &&
                (layer !is PhotoLayer || layer.usesPhotoDelegate()) &&
                styleLayout.transformableLayers.size >= 2


    private var canMoveLayerDown = false

    private val baseHeight: Int
    private val maxHeight: Int
    private var currentHeight: Int = 0

    private val historyManager: HistoryManager<BaseHistoryItem>

    private var areChangesSaved = false
    private var alwaysShowSave = false

    private var isFontChanged = false
    private var backgroundIndex = -1

    private val currentPosition: Int

    private var flagT = false
    private var flagR = false

    private val rootLayout: ConstraintLayout

    private var pendingJob: FabListener? = null
    private var pendingJob2: DialogListener? = null
    private val alignCountObserver: Observer<Int>

    private var layerId: UUID? = null
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null
    private var editText: CustomEditText? = null
    private var gridItemSize = 0
    private var fontsPage: Int? = null

    private var historyItems = mutableListOf<BaseStyleHistoryItem>()

    private fun redoLayerHistory(
        pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>,
        globalLayers: List<Pair<StylePageFragment, StyleLayer<*, *>>>
    ) {
        val item = pair.first
        // With no global layers, the item applies only to this layout's touchable layers whose
        // style uuid matches the item.
        if (globalLayers.isEmpty()) {
            for (layer in styleLayout.touchableLayers) {
                if (layer.style.uuid != item.styleItem.uuid) {
                    continue
                }
                if (item.event == "REPLACE") {
                    val secondItem = pair.second
                    if ((layer is PhotoLayer || layer is BackgroundLayer) && secondItem is PhotoHistoryItem) {
                        // A photo item with both an empty name and an empty uri is applied at
                        // once, with no 500 ms delay.
                        if (secondItem.photo.name.isEmpty() && secondItem.photo.uri.isEmpty()) {
                            applyReplaceHistory(layer, item, secondItem)
                            continue
                        }
                    }
                    pendingJob2?.dismiss()
                    // item.event is already REPLACE here, so only the second item's event decides
                    // whether the layer state is refreshed.
                    if (item.event == "REPLACE" && secondItem.event == "RATIO") {
                        refreshLayerState(currentPosition, false)
                    }
                    // This runs 500 ms later in the activity's lifecycle scope. It is cancelled if
                    // that scope ends first, so the replacement may never be applied.
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        delay(500L)
                        redoCommonHistory(layer, item, secondItem)
                    }
                    continue
                }
                if (layer is BackgroundLayer) {
                    val historyItem = item as BackgroundHistoryItem
                    backgroundIndex = historyItem.background.index
                    applyBackgroundHistory(historyItem)
                    // Exact float comparison against width/height. For example, 1080x1920 gives
                    // 0.5625. A zero-sized layout gives NaN or Infinity, which never matches, so
                    // it takes the delayed path.
                    if (historyItem.background.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                        pendingJob2?.dismiss()
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            delay(500L)
                            // The ratio changes before the item is applied, so the layer is
                            // restored against the new layout size.
                            changeRatio(historyItem.background.ratio, false)
                            layer.applyHistoryItem(historyItem)
                            updateAfterHistoryEvent(historyItem, pair.second, layer)
                        }
                        // This skips the immediate applyHistoryItem below, so the item is not
                        // applied twice.
                        continue
                    }
                }
                layer.applyHistoryItem(item)
                updateAfterHistoryEvent(item, pair.second, layer)
            }
            return
        }
        for ((fragment, layer) in globalLayers) {
            redoCommonHistory(layer, item, pair.second)
            // Layouts of other pages are redrawn here, because redoCommonHistory acts only on the
            // layer.
            if (fragment.styleLayout != styleLayout) {
                fragment.styleLayout?.invalidate()
                fragment.setPostInvalidate()
            }
        }
    }

    private fun updateLayerModels(layer: StyleLayer<*, *>?, resetPhotoAdjustments: Boolean) {
        layerPhotoViewModel?.let { photoViewModel ->
            if (layer is PhotoLayer) {
                val photoStyle = layer.style
                photoViewModel.setLayer(
                    photoStyle.uuid,
                    PhotoPath.create(
                        if (photoStyle.name.isEmpty()) "" else photoStyle.path + photoStyle.name,
                        photoStyle.uri
                    ),
                    layer.layerIndex,
                    photoStyle.photoAdjustments
                )
                // The reset runs after setLayer, so it clears the adjustments of the layer just
                // set.
                if (resetPhotoAdjustments) {
                    photoViewModel.resetAll()
                }
                photoViewModel.setSegmentationButton(photoViewModel.isUsableStyleFile(photoStyle))
            }
            // This runs for every layer. A null layer or a style that is not a StyleFile counts as
            // not video.
            photoViewModel.setVideoLayer((layer?.style as? StyleFile)?.isVideo == true)
        }
        galleryViewModel?.let { galleryViewModel ->
            galleryViewModel.setShowVideo(canReplaceLayerImage(layer))
            val style = layer?.style
            if (layer != null && style is StyleFile) {
                // A style without a uri is selected by path plus name. Otherwise it is selected by
                // uri.
                if (style.uri.isEmpty()) {
                    galleryViewModel.setSelectedPath(style.path + style.name)
                } else {
                    galleryViewModel.setSelectedPath(null, style.uri, true)
                }
            } else {
                galleryViewModel.resetSelectedPath()
            }
        }
    }

    private fun updateWatermarkOptions(layer: WatermarkLayer) {
        val fragmentLayout = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragmentLayout is WatermarkOptionsFragment) {
            val watermarkOptionsFragment = fragmentLayout as WatermarkOptionsFragment
            watermarkOptionsFragment.updateUI(layer.progress)
            styleLayout.invalidate()
        }
    }

    private fun hasAligningPages(): Boolean {
        val fragmentManager = activity.supportFragmentManager
        val fragments = fragmentManager.fragments
        val filteredFragments = fragments.filterIsInstance<StylePageFragment>()

        for (fragment in filteredFragments) {
            val layout = fragment.styleLayout
            if (layout != null && layout.hasAnimationLayers()) {
                return true
            }
        }
        return false
    }

    private fun applyReplaceHistory(
        layer: StyleLayer<*, *>,
        itemFirst: BaseStyleHistoryItem,
        itemSecond: BaseStyleHistoryItem
    ) {
        styleLayout.clearLayer(layer)
        styleLayout.updateLayer(layer, false)
        // With a RATIO second item, the layer update waits for the ratio-change callback.
        // Otherwise the item is applied now and the rest runs after the next layout.
        if (itemFirst.event == "REPLACE" && itemSecond.event == "RATIO") {
            val item = itemSecond as RatioHistoryItem
            onRatioChange(item.ratio, false, itemFirst, item.saveParams) {
                scheduleLayerUpdate(this, itemFirst, itemSecond, layer)
            }
        } else {
            layer.applyHistoryItem(itemFirst)
            onLayerChanged(layer)
            postOnLayout {
                restoreHistoryItemAction(this, itemFirst, itemSecond, layer)
            }
        }
        // For a PhotoLayer, itemFirst must be a PhotoHistoryItem, or this cast throws
        // ClassCastException.
        if (layer is PhotoLayer) {
            val item = itemFirst as PhotoHistoryItem
            galleryViewModel?.setSelectedPath(item.photo.path + item.photo.name, item.photo.uri)
        }
    }

    private fun restoreRatioHistory(item0: BaseStyleHistoryItem) {
        // The caller must pass a RatioHistoryItem, or this cast throws.
        val item: RatioHistoryItem = item0 as RatioHistoryItem
        onRatioChange(
            item.ratio,
            false,
            null,
            item.saveParams
        )
        styleLayout.invalidate()
    }

    companion object {
        private fun showLayersAligning(controller: StyleController) {
            controller.pendingJob?.onFabPinChanged()
            controller.refreshLayerState(controller.maxHeight, false)
            controller.setMenuVisible(false)
            controller.historyItems.clear()
            // A layer must be selected before aligning starts, or `!!` throws
            // NullPointerException.
            controller.styleLayout.setMainAligningLayer(controller.styleLayout.selected!!.style.layerIndex)
            controller.styleLayout.selected!!.setDirty(true)
            controller.styleLayout.invalidate()
            controller.updateNavigationVisibility()
            // The fragment is added and the observer registered only when aligning is not already
            // shown, so repeated calls add no second back-stack entry.
            if (controller.activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is LayersAligningFragment) {
                controller.activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, LayersAligningFragment.newInstance())
                    .addToBackStack("LayersAligningFragment")
                    .commitAllowingStateLoss()
                controller.styleLayout.aligningLayersCountData.observe(
                    controller.activity,
                    controller.alignCountObserver
                )
                controller.styleLayout.aligningLayersCountData.setValue(0)
            }
        }

        private fun reapplyCurrentIndex(controller: StyleController) {
            controller.refreshLayerState(controller.gridItemSize, flag3 = true)
        }
    }
}
