package com.ixlevia.posters.ui.view

import android.animation.ValueAnimator
import android.graphics.RectF
import android.view.Menu
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.lifecycle.Observer
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextComponent
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.copyDrawingRect
import com.ixlevia.posters.utils.loadImageWithCallback
import com.ixlevia.posters.utils.shift.ShiftDirection
import com.ixlevia.posters.utils.shift.ShiftOffset
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.context.StudioLib
import app.image.writer.StyleDiffer
import app.edit.shift.ScreenScale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class StyleController : 
    BaseStyleController<StylePageLayout>(), 
    ViewProgressListener,
    HistoryManager.ActionCallback<BaseStyleHistoryItem>, 
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    private val historyManager = HistoryManager<BaseHistoryItem>()
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var available = false
    private val alignCountObserver: Observer<Int>
    
    private val fadeAnimator = ValueAnimator()
    private val eventManager = SoftKeyboardWatcher()
    private var animationEnabled = false
    private val idCounter = AtomicLong()
    
    private var gridItemSize: Int = 0
    private var currentPosition2 = 0
    private var alignEnabled = false
    private val baseOffset2: Int
    
    private var cookies: MutableMap<Int, StyleBase> = hashMapOf()
    private var historyItems: MutableList<BaseStyleHistoryItem> = mutableListOf()
    private var isTouchEnabled = false
    private var isHistoryEnabled = false
    
    private var isEmptyStyle = false
    private var alwaysShowSave = false
    
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var isLayoutReady = false

    private var pendingJob: FabListener? = null

    private var backgroundChanged = false
    private var isClipChanged = false
    private var isFilesChanged = false
    private var isOverlayEnabled = false

    companion object

    /**
     * Reverses enableLayerControls: it unlocks input and sets the bottom offset by context. That
     * context is the shadow fill panel, the background grid, or the base offset.
     */
    fun updateSelectedLayerState() {
        styleLayout.setInputLocked(false)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        when {
            fragment is FillFragment && fragment.valueType == ValueType.SHADOW -> {
                applyBottomOffset(
                    baseOffset2 + activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
                )
            }
            styleLayout.selected is BackgroundLayer -> {
                applyBottomOffset(gridItemSize, true, false)
            }
            else -> {
                applyBottomOffset(baseOffset2)
            }
        }
        when (val selected = styleLayout.selected) {
            is StyleTextLayer -> selected.component.setEnabled(false)
            is SvgLayerElement -> selected.svgView.setKeepSize(false)
            is PhotoLayer -> selected.setPreviewing(false)
        }
    }

    fun getPhotoViewModel(): LayerPhotoViewModel? = layerPhotoViewModel

    /**
     * Locks input and reserves room for the configuration panel while the selected layer is
     * edited.
     */
    fun enableLayerControls() {
        styleLayout.setInputLocked(true)
        applyBottomOffset(
            activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size)
        )
        when (val selected = styleLayout.selected) {
            is StyleTextLayer -> selected.component.setEnabled(true)
            is SvgLayerElement -> selected.svgView.setKeepSize(true)
            is PhotoLayer -> selected.setPreviewing(true)
        }
    }

    fun hideSelectionOverlay() {
        styleLayout.setInputLocked(false)
    }

    fun removeAlignObserver() {
        styleLayout.aligningLayersCountData.removeObserver(alignCountObserver)
    }

    fun prepareOptionsMenu(menu: Menu) {
        val favoriteItem = menu.findItem(R.id.menu_action_favourite_option)
        if (favoriteItem != null) {
            // An empty style never shows the favourite action.
            if (isEmptyStyle) {
                favoriteItem.isVisible = false
            } else {
                updateFavouriteMenuItem(favoriteItem)
            }
        }
    }

    fun showSelectionOverlay() {
        styleLayout.setInputLocked(true)
    }

    fun shiftSelectedLayer(shiftDirection: ShiftDirection, currentMultiplier: Float, firstTime: Boolean) {
        val layer = styleLayout.selected
        if (layer != null) {
            val shiftSize = ScreenScale.sizeFor(
                styleLayout.width, styleLayout.height, ScreenScale.defaultMultiplier * currentMultiplier
            )
            var shiftPoint = shiftDirection.toShiftOffset(shiftSize.offsetX, shiftSize.offsetY)
            val rect = layer.rect
            val newRect = RectF(rect)
            newRect.offset(shiftPoint.offsetX, shiftPoint.offsetY)
            val targetRect = RectF()
            styleLayout.copyDrawingRect(targetRect)
            
            // Clamp each step so the layer stops at the drawing-rect edge. Example for DOWN:
            // bottom 90, limit 100, step 15 gives a new bottom of 105 and a delta of 5, so the
            // step is reduced by signumY times 5. A layer already at or past that edge gets a zero
            // offset.
            when (shiftDirection) {
                ShiftDirection.DOWN -> {
                    shiftPoint = if (rect.bottom < targetRect.bottom) {
                        if (newRect.bottom >= targetRect.bottom) {
                            val delta = newRect.bottom - targetRect.bottom
                            shiftPoint.copy(offsetY = shiftPoint.offsetY - shiftDirection.signumY * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.UP -> {
                    shiftPoint = if (rect.top > targetRect.top) {
                        if (newRect.top <= targetRect.top) {
                            val delta = targetRect.top - newRect.top
                            shiftPoint.copy(offsetY = shiftPoint.offsetY - shiftDirection.signumY * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.LEFT -> {
                    shiftPoint = if (rect.left > targetRect.left) {
                        if (newRect.left <= targetRect.left) {
                            val delta = targetRect.left - newRect.left
                            shiftPoint.copy(offsetX = shiftPoint.offsetX - shiftDirection.signumX * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.RIGHT -> {
                    shiftPoint = if (rect.right < targetRect.right) {
                        if (newRect.right >= targetRect.right) {
                            val delta = newRect.right - targetRect.right
                            shiftPoint.copy(offsetX = shiftPoint.offsetX - shiftDirection.signumX * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.CENTER_HORIZONTAL -> resetSelectedLayer()
                ShiftDirection.CENTER_VERTICAL -> resetSelectedLayer2()
                ShiftDirection.NONE -> {}
            }
            
            // A zero offset skips both the pan and the redraw.
            if (!shiftPoint.isZero()) {
                layer.onPan(shiftPoint.offsetX, shiftPoint.offsetY)
                styleLayout.postInvalidate()
            }
        }
    }

    fun resetSelectedLayer() {
        styleLayout.selected?.takeIf { it !is WatermarkLayer && it !is BackgroundLayer }?.let { layer ->
            if (layer is PhotoLayer && !layer.usesPhotoDelegate()) return@let
            // The snapshots taken before and after the reset become one undoable step. Watermark
            // and background layers are never reset. A PhotoLayer is reset only when it uses the
            // photo delegate.
            pushHistoryItem(layer.createHistoryItem("COMMON"))
            when (layer) {
                is StyleTextLayer -> layer.component.resetPaint()
                is SvgLayerElement -> layer.svgView.centerHorizontal()
                is PhotoLayer -> layer.rotateBy90()
                is GifLayer2 -> layer.getGifComponent().centerHorizontal()
                is TextListLayer -> layer.getControllerView().centerHorizontal()
                is ShapeLayer -> layer.getShapeComponent().centerHorizontal()
            }
            pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        }
    }

    /**
     * The soft keyboard is hidden on resume only when a CustomEditText holds focus.
     */
    fun onResumeView() {
        val focus = activity.currentFocus
        if (focus is CustomEditText) {
            hideSoftKeyboard(styleLayout.selected)
        }
        if (AppConfig.isProVersion) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        }
        if (hasStyleLayout()) {
            styleLayout.onLayersChanged()
        }
    }

    fun undo() {
        historyManager.undo()
    }

    fun isSelectedInteractive(): Boolean {
        return isLayerInteractive(styleLayout.selected)
    }

    /**
     * Adds a global layout listener to the view pager.
     */
    fun addLayoutListener() {
        val size = Ref.ObjectRef<Int>()
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(LayoutSizeListener(size, this))
    }

    /**
     * A copy of the adjustments is applied. The photo layer is null when there is no view model,
     * no layer UUID, or the found layer is not a PhotoLayer.
     */
    fun applyPhotoAdjustments(photoAdjustments: PhotoAdjustments?) {
        val viewModel = layerPhotoViewModel
        var selectedLayerUuid: UUID? = null
        if (viewModel != null) {
            selectedLayerUuid = viewModel.layerUuid
        }
        var photoLayer: PhotoLayer? = null
        if (selectedLayerUuid != null) {
            photoLayer = findLayerByUuid(selectedLayerUuid) as? PhotoLayer
        }
        // A null photoAdjustments is passed on as null.
        applyAdjustmentsToPhotoLayer(photoAdjustments?.copy(), photoLayer)
    }

    fun redo() {
        historyManager.redo()
    }

    /**
     * Only touchable layers that are dirty and not yet drawn are aligned to the selected layer's
     * rect. With no selection nothing happens.
     */
    fun alignLayers(alignType: AlignType) {
        val selected = styleLayout.selected
        if (selected != null) {
            val mutableList = mutableListOf<StyleLayer<*, *>>()
            for (layer in styleLayout.touchableLayers) {
                if (layer.isDirty() && !layer.getIsDrawn()) mutableList.add(layer)
            }
            for (styleLayer in mutableList) {
                // Each layer is snapshotted once per align session, keyed by style id, so repeated
                // aligns keep the state from before the first one. createCookie(true) must not
                // return null here, or the `!!` throws.
                if (!cookies.containsKey(styleLayer.style.id)) {
                    val item = styleLayer.createHistoryItem("COMMON")
                    historyItems.add(item)
                    val style = styleLayer.createCookie(true)!!
                    cookies.put(styleLayer.style.id, style)
                }

                when (styleLayer) {
                    is StyleTextLayer -> {
                        val baseTextComponent = styleLayer.component
                        if (baseTextComponent is TextComponent)
                            baseTextComponent.alignToBounds(selected.rect, alignType)
                    }
                    is SvgLayerElement -> {
                        styleLayer.svgView.alignToBounds(selected.rect, alignType)
                    }
                    is PhotoLayer -> {
                        styleLayer.alignPhoto(selected.rect, alignType)
                    }
                    is GifLayer2 -> {
                        styleLayer.getGifComponent().alignToBounds(selected.rect, alignType)
                    }
                    is TextListLayer -> {
                        styleLayer.getControllerView().alignToBounds(selected.rect, alignType)
                    }
                    is ShapeLayer -> {
                        styleLayer.getShapeComponent().alignToBounds(selected.rect, alignType)
                        // Shape layers need an explicit invalidate after aligning.
                        styleLayout.invalidate()
                    }
                }
            }
        }
    }

    fun releaseResources() {
        viewPager.adapter = null
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        eventManager.removeListener(this)
        fadeAnimator.removeAllListeners()
        fadeAnimator.cancel()
        eventManager.removeAllListeners()
        // The history listeners are detached only if this controller is the registered one, so
        // another owner's listener is left in place.
        if (historyManager.isListener(this as HistoryManager.ActionCallback<BaseHistoryItem>)) {
            historyManager.setListener(null)
            historyManager.setUndoRedoListener(null)
        }
        historyManager.clear()
        if (hasStyleLayout()) {
            styleLayout.release()
        }
    }

    fun applyResultStyle(resultStyle: Style, isSaved: Boolean) {
        applyBottomOffset(0, false)
        runWithAnimation(false)
        if (isSaved) {
            onCustomStyleSaved(false)
        } else {
            // The change flags are computed against the default style config, which must be set or
            // `!!` throws. A deep copy is passed so the comparison cannot alter the config's
            // content.
            backgroundChanged = StyleDiffer.hasStyleChanges((defaultStyleConfig!!.content as Style).deepCopy(), resultStyle)
            isClipChanged = (defaultStyleConfig!!.content as Style).clip != resultStyle.clip
            isFilesChanged = (defaultStyleConfig!!.content as Style).files != resultStyle.files
        }
        // Only these five fields are taken from the result. The current style object itself is
        // kept.
        style.pages = resultStyle.pages
        style.audio = resultStyle.audio
        style.clip = resultStyle.clip
        style.files = resultStyle.files
        style.saveParams = resultStyle.saveParams
    }

    override fun onUndoAvailableChanged(isAvailable: Boolean) {
        available = isAvailable
        activity.invalidateOptionsMenu()
        val noSelection = !hasStyleLayout() || styleLayout.selected == null
        // The FAB is shown only when aligning is enabled, undo is unavailable, and no layer is
        // selected or there is no style layout.
        pendingJob?.onFabShowChanged(alignEnabled && !isAvailable && noSelection)
    }

    fun getEventManager(): SoftKeyboardWatcher {
        return eventManager
    }

    /**
     * A newly added selected layer is removed if the pending item is a "REMOVE" event. The pending
     * item is cleared in every case.
     */
    fun finishPendingChange() {
        if (hasStyleLayout()) {
            val layer = styleLayout.selected
            if (layer != null && layer.isNewLayerAdded()) {
                if (lastHistoryItem?.event == "REMOVE") {
                    styleLayout.removeSelectedLayer(false)
                }
            }
        }
        lastHistoryItem = null
    }

    fun loadStyleImage() {
        // Deselects first so no selection overlay is on the layout while the preview image loads.
        styleLayout.setSelected(null)
        // Load style preview image
        stylePreviewView.loadImageWithCallback(
            StudioLib.getApiClient().getPackPath(defaultStyleConfig!!),
            R.drawable.ic_placeholder_editor,
            true,
            PosterPackManager.isBizStyleId(defaultStyleConfig!!.packId)
        ) { drawable ->
            reloadWithResource(this, drawable)
        }
    }

    /**
     * Only stores the "before" state. Nothing reaches the history until pushSyncHistoryItem pairs
     * it with an "after" item.
     */
    override fun pushHistoryItem(item: BaseStyleHistoryItem) {
        lastHistoryItem = item
    }

    /**
     * Records an entry only if pushHistoryItem stored a "before" item first. It records when the
     * items are of the same class but unequal, when their events differ, or when both are
     * "CHANGE_LAYER". An equal item of the same class with any other event is dropped as a no-op.
     */
    override fun pushSyncHistoryItem(item: BaseStyleHistoryItem) {
        val historyItem = lastHistoryItem
        if (historyItem != null) {
            when {
                item::class.java == historyItem::class.java && item != historyItem -> {
                    recordHistoryItem(item)
                }
                item.event != historyItem.event -> {
                    recordHistoryItem(item)
                }
                item.event == "CHANGE_LAYER" && historyItem.event == "CHANGE_LAYER" -> {
                    recordHistoryItem(item)
                }
            }
        }
        // The pending item is cleared only when the classes match. An item of another class stays
        // pending for a later matching call.
        if (item::class.java == lastHistoryItem?.javaClass) {
            lastHistoryItem = null
        }
    }

    /**
     * Replays every saved "before" item against a fresh "after" item so each aligned layer gets an
     * undo entry. first throws if no touchable layer has the item's style id. The session state is
     * cleared before navigating back. Nothing runs when mainAligningLayer is -1.
     */
    fun restoreAlignedLayers() {
        if (styleLayout.mainAligningLayer != -1) {
            for (item in historyItems) {
                pushHistoryItem(item)
                pushSyncHistoryItem(styleLayout.touchableLayers.first {
                    item.content.id == it.style.id
                }.createHistoryItem("COMMON"))
            }
            historyItems.clear()
            cookies.clear()
            activity.onBackPressed()
        }
    }

    /**
     * Captures the selected layer's state before a view action so a later pushSyncHistoryItem can
     * record the change. With no selection nothing is captured.
     */
    override fun onViewAction(viewId: Int) {
        val layer = styleLayout.selected ?: return
        lastHistoryItem = layer.createHistoryItem("COMMON")
    }

    fun applyCookie(style: StyleBase) {
        styleLayout.selected?.applyCookie(style)
    }
}
