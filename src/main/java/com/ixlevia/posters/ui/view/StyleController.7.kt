package com.ixlevia.posters.ui.view

import android.net.Uri
import android.text.Layout
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.KeySelectListener
import callbacks.TextScaleChangeListener
import app.ui.callbacks.ToggleVisibilityListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImageWithCallback
import app.filter.FilterManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.context.StudioLib

/**
 * Editing controller for a style page. It applies layer edits as history pairs, replays undo and
 * redo, and calls back into whichever listener interfaces the hosting activity implements.
 */
class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
        HistoryManager.HistoryListener<BaseStyleHistoryItem?>, HistoryManager.UndoRedoAvailabilityListener,
        TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var jobHandler: TextScaleChangeListener? = null
    private var pendingJob: FabListener? = null
    private var areChangesSaved: Boolean = false
    private var pendingJob2: DialogListener? = null
    private var photoListener: ToggleVisibilityListener? = null
    private var isEmptyStyle: Boolean = false
    private var helpOverlay: KeySelectListener? = null
    private var backgroundChanged: Boolean = false
    private var areSavedSettingsApplied: Boolean = false
    private var alwaysShowSave: Boolean = false
    private var isRatioChanged: Boolean = false
    private var customWatermarkStyle: Boolean = false
    private var hasSaveOption: Boolean = false

    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private var packPosition: Int = 0
    /**
     * -1 means no background has been picked, so no usage time is recorded.
     */
    private var backgroundIndex: Int = -1
    private val idCounter = AtomicLong()
    private val maxHeight: Int
    private val baseOffset2: Int
    private val currentPosition: Int
    private var sizeUpdateRequired: Boolean = false
    private var isEditing: Boolean = false
    private var isPhotoRequired: Boolean = false
    private val secondaryViewDelegate: Lazy<View>
    private val primaryViewDelegate: Lazy<View>

    private var gridItemSize: Int = 0

    private val secondaryView: View
        get() = secondaryViewDelegate.value

    private val primaryView: View
        get() = primaryViewDelegate.value

    // Picks up the callbacks that the hosting activity implements
    private fun bindActivityListeners() {
        // Each interface is checked on its own. Any the activity does not implement leaves its
        // field null, and the later `?.` calls on that field do nothing.
        if (activity is TextScaleChangeListener) {
            jobHandler = activity as TextScaleChangeListener
        }
        if (activity is DialogListener) {
            pendingJob2 = activity as DialogListener
        }
        // Reading these properties creates both lazy views. Both views share the activity as their
        // click listener.
        if (activity is View.OnClickListener) {
            secondaryView.setOnClickListener(activity as View.OnClickListener)
            primaryView.setOnClickListener(activity as View.OnClickListener)
        }
        if (activity is FabListener) {
            pendingJob = activity as FabListener
        }
        if (activity is ToggleVisibilityListener) {
            photoListener = activity as ToggleVisibilityListener
        }
        if (activity is KeySelectListener) {
            helpOverlay = activity as KeySelectListener
        }
    }

    private fun applyTextAlignment() {
        val layer = styleLayout.selected as? StyleTextLayer ?: return
        // A snapshot is pushed before the change and a synced one after it, so the pair holds the
        // before and after states of the same layer.
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        // Alignment cycles NORMAL → CENTER → OPPOSITE → NORMAL. Any other value falls back to
        // NORMAL.
        layer.component.setAlignment(
            when (layer.component.alignment) {
                Layout.Alignment.ALIGN_NORMAL -> Layout.Alignment.ALIGN_CENTER
                Layout.Alignment.ALIGN_CENTER -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            },
            true
        )
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        prepareTextEditing()
    }

    private fun readIntentExtras() {
        val intent = activity.intent
        isEmptyStyle = intent.getBooleanExtra("IS_EMPTY_STYLE", false)
        customWatermarkStyle = intent.hasExtra("SELECTED_PHOTO_PATH")
        // A selected photo path always forces the save option on, whatever the explicit flag says.
        alwaysShowSave = intent.getBooleanExtra("ALWAYS_SHOW_SAVE", false) || customWatermarkStyle
        styleId = intent.getIntExtra("PACK_ID", 0)
    }

    private fun toggleLayerAlignment() {
        val layer = styleLayout.selected as? TextListLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        val controllerViewInner = layer.controllerView
        controllerViewInner.alignment2 = when (controllerViewInner.alignment2) {
            Layout.Alignment.ALIGN_NORMAL -> Layout.Alignment.ALIGN_CENTER
            Layout.Alignment.ALIGN_CENTER -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        refreshMenu()
    }

    private fun getShareUrl(): String {
        if (activity.intent.hasExtra("SELECTED_PHOTO_PATH")) {
            val uri: Uri? = activity.intent.getParcelableExtra("SELECTED_PHOTO_PATH")
            return uri.toString()
        }

        var packToShareId = StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE")
        val language = LocaleHelper.resolveLocale().language
        // The remote parent style is shared only for an empty style whose parent pack is already
        // downloaded. Otherwise the current style pack is used.
        val resolvedPack = if (!isEmptyStyle || !PackDownloadFacade.getInstance().isPackDownloaded(packToShareId)) {
            getStylePack()!!
        } else {
            StudioLib.getPacksStore().getPackById(packToShareId)
        }
        packToShareId = resolvedPack.packId
        // The language is passed only when the category registry has it for this pack. Otherwise
        // an empty language is used.
        val effectiveLanguage = if (App.categoryRegistry.isAvailable(packToShareId, language)) language else ""
        return StudioLib.getApiClient().getFolderPath(resolvedPack, effectiveLanguage)
    }

    private fun onCustomStyleSaved(fromSaveDialog: Boolean) {
        areChangesSaved = true
        if (isEmptyStyle) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                getStyleSettings().reload()
            }
        }

        // Usage time is stamped on every save once a background has been chosen.
        if (backgroundIndex != -1) {
            App.settings.setUsageTime(backgroundIndex, System.currentTimeMillis())
        }

        val language = LocaleHelper.resolveLocale().language
        val effectiveLanguage = if (App.categoryRegistry.isAvailable(getStylePack()!!.packId, language)) language else ""
        stylePreviewView.loadImageWithCallback((StudioLib.getApiClient().getFolderPath(getStylePack()!!, effectiveLanguage)), R.drawable.ic_placeholder_editor, true, PosterPackManager.isBizStyleId(getStylePack()!!.packId)) {
            stylePreviewView.setImageDrawable(it)
        }

        // Cleanup, preview and finishing run only when the save came from the dialog.
        if (fromSaveDialog) {
            uninstallPendingPacks()
            setSizeDialogShown(false)
            pendingJob2?.onConfirm()

            if (!customWatermarkStyle) {
                showPreviewLayout()
            }

            finishEditing()
        }
    }

    private fun resetSelectedLayer2() {
        val selected = styleLayout.selected
        // Watermark and background layers have no transform to reset, and they push no history.
        if (selected == null || selected is WatermarkLayer || selected is BackgroundLayer) return

        // A photo layer not using the photo delegate is left alone, with no history entry.
        if (selected is PhotoLayer && !selected.usesPhotoDelegate()) return

        pushHistoryItem(selected.createHistoryItem("COMMON"))
        when (selected) {
            is StyleTextLayer -> selected.component.alignCenter()
            is SvgLayerElement -> selected.getSvgView().reset()
            is PhotoLayer -> selected.resetPhotoTransform()
            is GifLayer2 -> selected.gifComponent.reset()
            is TextListLayer -> selected.controllerView.reset()
            is ShapeLayer -> selected.getShapeComponent().reset()
        }
        pushSyncHistoryItem(selected.createHistoryItem("COMMON"))
    }

    private fun redoCommonHistory(layer: StyleLayer<*, *>, item: BaseStyleHistoryItem, secondItem: BaseStyleHistoryItem) {
        if (item.type == "REPLACE") {
            if (layer is PhotoLayer || layer is BackgroundLayer) {
                // A photo item with an empty name and path is applied at once, with no cancel and
                // no delay.
                if (secondItem is PhotoHistoryItem && secondItem.cookie.name.isEmpty() && secondItem.cookie.path.isEmpty()) {
                    applyReplaceHistory(layer, item, secondItem)
                    return
                }
            }

            pendingJob2?.onCancel()
            // A replace paired with a ratio change refreshes the layer operations before the
            // delayed replacement.
            if (item.type == "REPLACE" && secondItem.type == "RATIO") {
                updateLayersOperations(currentPosition, false)
            }

            // The replacement runs 500 ms later in a coroutine, so this method returns before the
            // layer changes.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                applyReplaceHistory(layer, item, secondItem)
            }
        } else {
            if (layer is BackgroundLayer) {
                val backgroundItem = item as BackgroundHistoryItem
                backgroundIndex = backgroundItem.cookie.index
                applyBackgroundHistory(backgroundItem)
                // Compares the stored ratio with the current view ratio, e.g. 1080×1920 gives
                // 0.5625. On a mismatch the ratio, undo and update all run after the delay, and
                // the early return stops a second immediate undo.
                if (backgroundItem.cookie.ratio != styleLayout.measuredWidth / styleLayout.measuredHeight.toFloat()) {
                    pendingJob2?.onCancel()
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        delay(500)
                        applyAspectRatio(backgroundItem.cookie.ratio, false)
                        layer.undoHistoryItem(backgroundItem)
                        updateAfterHistoryEvent(backgroundItem, secondItem, layer)
                    }

                    return
                }
            }

            layer.undoHistoryItem(item)
            updateAfterHistoryEvent(item, secondItem, layer)
        }
    }

    private fun canReplaceLayerImage(layer: StyleLayer<*, *>?): Boolean {
        if (layer == null) {
            return false
        }
        // Only StyleFile layers qualify. A save option or a FREE_PHOTO file rules replacement out.
        if (layer.getStyle() is StyleFile) {
            if (hasSaveOption) {
                return false
            } else if ((layer.getStyle() as? StyleFile)?.type == FileType.FREE_PHOTO) {
                return false
            }
        } else {
            return false
        }

        val type = (layer.getStyle() as StyleFile).type
        val fillLayer = layer as?  FillLayer

        // Any fill layer qualifies when it is locked or when the page has no video layers.
        val isLockedBlur = fillLayer != null && (fillLayer.isLocked2 || !styleLayout.hasVideoLayers)

        // A photo layer qualifies if it is not replace-blocked and either is a masked video or
        // sits on a page without video layers.
        return ((type == FileType.MASKED_VIDEO || !styleLayout.hasVideoLayers) && layer is PhotoLayer && !layer.isReplaceBlocked) || isLockedBlur
    }

    private fun isShiftMenuShown(): Boolean {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        return fragment?.tag == "ShiftMenuFragment"
    }

    private fun onPhotoAdjustmentsChanged(
        photoAdjustments: PhotoAdjustments?,
        layer: PhotoLayer?,
        forced: Boolean
    ) {
        // `&&` binds tighter than `||`. Null inputs always return. Otherwise the call is skipped
        // only when adjustments exist, match the layer's current ones, the mask is loaded and
        // nothing forces it.
        if (photoAdjustments == null || layer == null || hasAnyAdjustment(photoAdjustments) && !hasAdjustmentsChanged(layer, photoAdjustments) && layer.isMaskLoaded && !forced) {
            return
        }

        // The style takes the new adjustments before the empty check, so a full reset is stored as
        // well.
        layer.style.photoAdjustments = photoAdjustments.copy()
        if (!hasAnyAdjustment(photoAdjustments)) {
            layer.resetAdjustments()
            styleLayout.postInvalidate()
            return
        }

        // Without a thumbnail nothing is re-rendered, though the style has already been updated.
        val photoBmp = layer.thumbnail ?: return
        val isBlurSeries = FilterManager.isSeriesSBlock(photoAdjustments.filterId)
        val layerWidth = layer.getLayerWidth()
        // A blur-series filter is flagged when the layer width is not a multiple of 180. For
        // example, 360 gives false and 400 gives true.
        val isSpecial = isBlurSeries && layerWidth % 180 != 0
        activity.lifecycleScope.launch {
            applyAdjustedBitmap(photoBmp, photoAdjustments, isSpecial, layer)
        }
    }

    private fun openFillFragment3(valueType: ValueType) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            val component = layer.backgroundComponent
            pendingJob?.hide()
            updateLayersOperations(gridItemSize, true, true, true)
            setMenuEnabled(false)

            // The fill fragment replaces the current one, and history is pushed, only when the
            // container already holds a fragment.
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(component, valueType, style.pageLayout),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    companion object
}
