package com.ixlevia.posters.ui.view

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.GsonProvider
import app.context.StudioLib
import callbacks.Cancelable
import callbacks.Hint
import app.ui.callbacks.ViewProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var hint: Hint? = null
    private var fillTogglePreviewJob: Cancelable? = null
    private var stateFlag = false
    private var pendingFlag = false
    private var busyFlag = false
    private var lockFlag = false
    private var layerId: UUID? = null
    private var editText: CustomEditText? = null
    private var backgroundIndex: Int = -1
    private val idCounter: AtomicLong
    private var visibilityState: MutableLiveData<Boolean>? = null
    private val baseHeight: Int
    private val maxHeight: Int
    internal val baseOffset2: Int
    private val aspectToReverseTranslate: Int
    private var pageOffset = 0
    private var restoredFlag = false
    private var reloadFlag = false
    private var pendingHistoryItems: List<BaseStyleHistoryItem>? = null

    companion object

    /**
     * Show fill fragment
     */
    private fun showFillFragment() {
        val photoLayer = styleLayout.selected as? PhotoLayer ?: return

        photoLayer.autoAlignEnabled = true
        hint?.hide()

        val pageSize = pageSizeOnScreen

        val margin = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
        val barIconHeight = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
        // There is room to place the page below the fragment area when the space above the bottom
        // bar exceeds page height plus action bar plus margin. Example: bottom 1800, baseOffset2
        // 100, icon 150 gives 1550; a page of 1000 plus 120 plus 30 is 1150, so the offset is 1800
        // - 1000 - 120 - 30 = 650.
        val adjustedY =
            fragmentLayout.bottom - baseOffset2 - barIconHeight > pageSize.second + actionBarHeight + margin
        applyPageOffset(
            if (adjustedY) fragmentLayout.bottom - pageSize.second - actionBarHeight - margin
            else barIconHeight + baseOffset2
        )

        setMenuEnabled2(false)

        // With no fragment in the container, the offset and disabled menu stay applied, but no
        // history item is pushed and no fill fragment is shown.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) {
            return
        }

        // save action to history
        pushHistoryItem(photoLayer.createHistoryItem("COMMON"))
        // add fragment
        with(activity.supportFragmentManager) {
            // The commit goes through even after the activity state is saved, so this transaction
            // can be lost on restore.
            beginTransaction()
                .replace(R.id.fragment_layout, FillFragment.newInstance(photoLayer), "FillFragment")
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    private fun saveLastSelectedFont() {
        layerId?.let { id ->
            if (StudioLib.getSettings().getInt("LAST_SELECTED_FONT_ID", -1) == -1) styleLayout.layers.firstOrNull {
                it.styleItem.id == id
            }?.let { layer ->
                (layer as? StyleTextLayer)?.getCookie()?.let { cookie ->
                    (cookie as? BaseTextCookie)?.let { textCookie ->
                        (textCookie as? TextCookie)?.let {
                            StudioLib.getSettings().putInt(
                                "LAST_SELECTED_FONT_ID", it.fontId
                            )
                        }
                    }
                }
            }
            layerId = null
        }
    }

    private fun buildPageBundles(isRestored: Boolean, pageSize: Pair<Int, Int>): List<Bundle> {
        val args = mutableListOf<Bundle>()
        // On restore, pages are rebuilt from each live page layout so edits survive, and
        // style.pages is replaced with these rebuilt pages.
        if (isRestored) {
            val modifiedPages = arrayListOf<StylePage>()
            for (fragment in activity.supportFragmentManager.fragments.filterIsInstance<StylePageFragment>()) {
                val json = fragment.styleLayout!!.toJson()
                json.addProperty("id", fragment.pageId)
                val page = GsonProvider.gson.fromJson(json, StylePage::class.java)!!

                modifiedPages.add(page)
                args.add(
                    StylePageFragment.createArguments(
                        fragment.pageId,
                        styleId,
                        page,
                        pageSize.first,
                        pageSize.second,
                        false,
                        watermark = style.watermark
                    )
                )
            }
            style.pages = modifiedPages
        } else {
            // Each fresh page gets a new history id. The total width is the page width times the
            // page count, e.g. 3 pages of 1080 give 3240.
            style.pages.forEach { page ->
                args.add(
                    StylePageFragment.createArguments(
                        nextHistoryId,
                        styleId,
                        page,
                        pageSize.first,
                        pageSize.second,
                        false,
                        style.strings,
                        pageSize.first * style.pages.size,
                        activity.intent.getParcelableExtra<Uri>("SELECTED_PHOTO_PATH"),
                        style.watermark
                    )
                )
            }
        }

        // The extra is removed so that a later rebuild does not apply the selected photo again.
        activity.intent.removeExtra("SELECTED_PHOTO_PATH")

        return args
    }

    private fun isLayerLocked(layer: StyleLayer<*, *>): Boolean = when {
        layer is PhotoLayer && layer.isFlagged -> true
        layer is BackgroundLayer && layer.isVideo -> true
        else -> false
    }

    /**
     * A locked layer is never removable. A FillLayer at index 0 is removable only when it is a
     * photo fill.
     */
    private fun isLayerRemovable(layer: StyleLayer<*, *>, isEmptyLayer: Boolean) = when {
        isLayerLocked(layer) -> false

        layer is PhotoLayer && !isEmptyLayer && canEditPhotoLayer(layer) -> true

        layer is WatermarkLayer && editText == null && canEditPhotoLayer(styleLayout.photoLayer) -> true

        layer is BackgroundLayer -> true

        layer is FillLayer -> layer.layerIndex != 0 || layer.isPhotoFill

        else -> false
    }

    // Undoes a layer step on the current page, or on every page that holds one of the global layers
    private fun applyHistoryItem(
        item: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>,
        globalLayers: List<Pair<StylePageFragment, StyleLayer<*, *>>>
    ) {
        val (historyItem, parentItem) = item

        if (globalLayers.isEmpty()) {

            styleLayout.touchableLayers.forEach { layer ->
                if (layer.styleItem.id == historyItem.styleItem.id) {
                    if (historyItem.event == "REPLACE") {
                        val previous = historyItem.previousItem ?: historyItem
                        // A REPLACE whose previous item is a photo item with an empty name and uri
                        // undoes a removal.
                        val isUndoRemoval = (layer is PhotoLayer || layer is BackgroundLayer) &&
                            previous is PhotoHistoryItem &&
                            previous.cookie.name.isEmpty() && previous.cookie.uriString.isEmpty()

                        if (isUndoRemoval) {
                            undoLayerChange(layer, historyItem, parentItem)
                        } else {
                            fillTogglePreviewJob?.onCancel()
                            if (historyItem.event == "REPLACE" && parentItem.event == "RATIO") {
                                applyPageOffset(aspectToReverseTranslate, false)
                            }
                            // Replay waits 500 ms on the main thread. The job belongs to the
                            // activity lifecycle and ends with it.
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                delay(500L)
                                replayCommonHistory(layer, historyItem, parentItem)
                            }
                        }
                        // This skips only to the next layer; the loop keeps scanning.
                        return@forEach
                    }

                    if (layer is BackgroundLayer && historyItem.previousItem != null) {
                        // The cast throws if a background layer's previous item is not a
                        // BackgroundHistoryItem.
                        val backgroundHistory = historyItem.previousItem as BackgroundHistoryItem
                        backgroundIndex = backgroundHistory.cookie.selectedIndex
                        applyBackgroundHistory(backgroundHistory)

                        // This is an exact float comparison. With measuredHeight 0 the division
                        // gives Infinity or NaN, so the animated path runs.
                        if (backgroundHistory.cookie.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                            fillTogglePreviewJob?.onCancel()
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                delay(500L)
                                animateToRatio(backgroundHistory.cookie.ratio, false)
                                styleLayout.prepareLayerUpdate(layer)
                                styleLayout.updateLayer(layer, isFixedOrder = false)
                                layer.applyHistoryItemOrParent(backgroundHistory)
                                styleLayout.finishLayerUpdate(layer)
                                restoreHistoryItem(backgroundHistory, parentItem, layer)
                            }
                            return@forEach
                        }
                    }

                    // Prepare, update, apply and finish run in this order for every direct history
                    // step.
                    styleLayout.prepareLayerUpdate(layer)
                    styleLayout.updateLayer(layer, isFixedOrder = false)
                    layer.applyHistoryItemOrParent(historyItem)
                    styleLayout.finishLayerUpdate(layer)
                    // When previousItem is null or not a BaseStyleHistoryItem, the item itself is
                    // used.
                    updateAfterHistoryEvent(historyItem.previousItem as? BaseStyleHistoryItem ?: historyItem, parentItem, layer)
                }
            }
            return
        }

        for ((pageFragment, pageLayer) in globalLayers) {
            undoHistoryItem(pageLayer, historyItem, parentItem)
            // The current page redraws through the update above; other pages are invalidated and
            // marked to invalidate again.
            if (pageFragment.styleLayout != styleLayout) {
                pageFragment.styleLayout?.invalidate()
                pageFragment.setPostInvalidate()
            }
        }
    }

    private fun applyHistoryLayerOrder(item: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val layerToUndo = styleLayout.touchableLayers.find { it.styleItem.id == item.first.previousItem?.id }

        // Different items mean two layers swap positions. Equal items mean one layer moved,
        // shifting those in between.
        if (item.first != item.second) {

            val layerToRedo = styleLayout.touchableLayers.find { it.styleItem.id == item.second.previousItem?.id }
            layerToUndo?.let { undoLayer ->
                layerToRedo?.let { redoLayer ->
                    undoLayer.index = (item.first.previousItem as BaseStyleHistoryItem).styleItem.position
                    redoLayer.index = (item.second.previousItem as BaseStyleHistoryItem).styleItem.position
                    styleLayout.reorderLayers()
                }
            }
        } else layerToUndo?.let { undoLayer ->
            val fromIndexRaw = item.first.styleItem.position
            val toIndexRaw = (item.first.previousItem as BaseStyleHistoryItem).styleItem.position

            // Moving back from 5 to 2: layers at positions 2..4 become 3..5 and this layer takes
            // 2. Moving from 2 to 5: layers at 3..5 become 2..4 and this layer takes 5. The moved
            // layer's own position is outside both ranges, and positions with no layer are
            // skipped.
            if (fromIndexRaw > toIndexRaw) {
                undoLayer.index = toIndexRaw
                (toIndexRaw until fromIndexRaw).mapNotNull {
                    it to styleLayout.layers.find { layer ->
                        layer.styleItem.position == it
                    }
                }.forEach { it.second?.index = it.first + 1 }
            } else {
                ((fromIndexRaw + 1)..toIndexRaw).mapNotNull {
                    it to styleLayout.layers.find { layer ->
                        layer.styleItem.position == it
                    }
                }.forEach { it.second?.index = it.first - 1 }
                undoLayer.index = toIndexRaw
            }

            styleLayout.reorderLayers()
        }

        // Reapplying the selection keeps it in step with the new order.
        styleLayout.updateSelection(styleLayout.selected)
        styleLayout.invalidate()
    }
}
