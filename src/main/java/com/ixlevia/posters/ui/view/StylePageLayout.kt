/*
 * Holds one poster page as an Android View: it turns a StylePage, or a saved state, into an
 * ordered list of layer objects, draws them in that order and routes touches to them. Layers come
 * in through setStylePage, restoreLayers, createLayer and the add and replace methods, and these
 * paths end in reorderLayers, which rebuilds both layers and touchableLayers. The selection is the
 * first layer whose isDrawn is set. selectLayer moves that mark and reports the previous selection
 * to listeners taken from the Context. Edits are bracketed by two history calls, one with the
 * state before the change and one with the state after it, both forwarded to the Context's
 * HistoryManager.ItemChangeListener. Touches go to processStudioMotionEvent when attached is set
 * and to processPostersMotionEvent otherwise, and saved state is kept in a static in-memory map
 * keyed by page id and Context class name.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import app.ui.callbacks.ValueListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import app.context.StudioLib
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.math.abs
import android.graphics.Matrix

import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.LayerState
import com.ixlevia.posters.utils.LayerTextState
import com.ixlevia.posters.utils.TextLayerFactory
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.PreviousListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.app.Activity
import android.graphics.Rect
import android.view.ViewConfiguration
import org.greenrobot.eventbus.EventBus as MessageBus

import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.utils.StylePageLayoutState
import com.ixlevia.posters.utils.GsonProvider
import app.context.StudioLib as Core
import events.LayerChangedEvent
import logging.Logger
import java.util.ArrayList
import android.graphics.RectF
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher

import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import app.ui.callbacks.PhotoToolsProvider
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.TextComponent
import android.graphics.Color
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.utils.ColorUtils
import java.io.File
import kotlin.math.max
import kotlin.math.min
import android.annotation.SuppressLint
import androidx.annotation.ColorInt
import com.ixlevia.photostudio.data.MultiClipart
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListColumn
import com.ixlevia.posters.utils.TextListType
import kotlin.Lazy
import com.ixlevia.photostudio.visual.components.GridPainter
import app.listeners.TextDoubleClickListener
import app.listeners.TextClickListener
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.utils.AlignType
import android.graphics.Canvas
import android.os.Bundle
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.withSave
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.StyleBase
import events.ReloadStylePageEvent
import poster.json.PageBuilder
import kotlinx.coroutines.cancelChildren
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ixlevia.photostudio.awaitLayoutChange
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.history.ElementHistoryItem
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.layer.SizedLayer
import java.util.Observable

/**
 * Implements Observer so layer components can trigger a redraw through update,
 * AttachingDetector.AttachListener so the detector can mark layers ready through onAttached and
 * onDetached, and ShiftMenuListener so the shift menu can block selection changes. The class is
 * open: the open hooks near the end do nothing here and are meant for the animation page.
 */
open class StylePageLayout
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), Observer, AttachingDetector.AttachListener, ShiftMenuListener {
    // Page width in page units. setStylePage takes it from the StylePage, or from the measured
    // view width when a watermark page gets a selected photo; onRestoreInstanceState takes it from
    // the saved state. pageScale and computeLayerBounds divide the view width by it.
    private var pageWidth: Int = 0

    private var pageHeight: Int = 0

    // Both touch entry points return true at once while this is false, so every event is consumed
    // and no layer sees it.
    private var touchEnabled = true

    private var isAttached = false

    private var pageIndex = -1

    // Number of transformable layers marked isDirty and not drawn while an aligning session runs;
    // processPostersMotionEvent republishes it after each tap toggles a layer's mark.
    val aligningLayersCountData = MutableLiveData(0)

    // The page the layers were built from. onReloadStylePageEvent replaces it only when the event
    // carries the same id, createDefaultText reads its strings, and onSaveInstanceState keeps no
    // custom state while it is null.
    var stylePage: StylePage? = null

    // Not the selection, which is the first drawn layer (see getSelected). This field is only set
    // to null here (releaseLayer, updateLayerOrder, the delayed tap report) and is checked for
    // null before a tap may select a layer in processPostersMotionEvent.
    private var selectedLayer: StyleLayer<*, *>? = null

    // Draw order, bottom first. A CopyOnWriteArrayList, so onDraw and the touch loops iterate a
    // snapshot while coroutines or callbacks add and remove layers. After any add or remove,
    // reorderLayers must run so that the order and touchableLayers stay in step.
    val layers: CopyOnWriteArrayList<StyleLayer<*, *>> = CopyOnWriteArrayList()

    private var layerListener: LayerTouchListener? = null

    private var handled: Boolean = false

    // Given to restored layers as their isLocked value and set from isPhotoBook in setStylePage.
    // selectLayer also uses it as a one-shot flag: a non-null selection into an empty page sets
    // it, and reselecting the current layer while it is set clears it once.
    private var layersLocked = false

    // While set, a tap up on the posters target goes to handleLayerDoubleTap and does not schedule
    // the delayed single-tap report; the delayed report and handleLayerDoubleTap both clear it.
    private var isTouchHandled = false

    // Public switch with the same effect as touchEnabled: while true, both touch entry points
    // consume every event without passing it on.
    var inputLocked = false

    private var isDragging = false

    // Wall-clock time of the last layerClickListener report in processStudioMotionEvent; a new
    // report is only sent when at least 500 ms have passed since it.
    private var lastClickTime = 0L

    private var lastViewWidth = 0

    // Last position of the dragged layer's touch in processPostersMotionEvent, set on down and
    // after each move; attachLayerToDirection measures the drag direction against it.
    private var lastX = 0f

    private var lastY = 0f

    private var lastTouchX = 0f

    private var lastTouchY = 0f

    private var scale = 1f

    private var lastScaleX = 1f

    private val matrix = Matrix()

    private var viewWidth = 0

    private var viewHeight = 0

    // Marks the current gesture as a drag, not a tap. It is set when a move comes after the tap
    // timeout or forms a scroll, and cleared on down, on up and by releaseLayer. Whether the
    // after-history entry is written and whether a tap may select a layer both depend on it.
    private var isInitialized = false

    /**
     * Layers created while restoring the page state.
     */
    private val addedLayers: MutableList<StyleLayer<*, *>> = ArrayList()

    // Ordered uuids compared with the uuids of the layers whose isEditing is set. setViewSamePoint
    // only picks a layer when both lists are equal, and updateLayerOrder drops the selection when
    // they differ.
    private val globalLayerIds: MutableList<UUID> = ArrayList()

    // Position of the previous single-finger down that was not on the controls, NaN until the
    // first one. In handleControlsTouch, a new down within touchSlop of it counts as a double tap,
    // and a move farther than touchSlop from it cancels a pending cycle step.
    private val lastTouchPoint = PointF(Float.NaN, Float.NaN)

    private var touchDownTime = 0L

    // The cycle step posted by handleDoubleTap; kept so that cancelPendingRunnable can remove it
    // before it runs.
    private var pendingRunnable: Runnable? = null

    // Set by the GestureDetector's onDoubleTap and by the cycle step once it has run. While it is
    // set, handleControlsTouch swallows events and a pending cycle step does nothing;
    // cancelPendingRunnable clears it.
    private var doubleTapOccurred = false

    /**
     * Layers under the double tap point, selected one after another.
     */
    private val layerCache: MutableList<StyleLayer<*, *>> = ArrayList()

    // Index in layerCache of the drawn layer, or -1 when none of the cached layers is drawn. The
    // cycle step selects (selectedIndex + 1).mod(size): with 3 cached layers, index 2 wraps to 0
    // and -1 starts at 0.
    private var selectedIndex = -1


    // The Context cast to HistoryListener in setListeners. selectLayer sends it the previous
    // selection when notify is set, and restoreLayers sends it null once the restore is done.
    private var dataSource: HistoryListener<StyleLayer<*, *>?>? = null

    // Gets the previous selection from selectLayer when notify is false; dataSource gets it
    // otherwise.
    private var previousListener: PreviousListener<StyleLayer<*, *>?>? = null

    // Receives every history entry. The forwarding helpers below do nothing when the Context does
    // not implement this interface, so no history is kept then.
    private var history: HistoryManager.ItemChangeListener<BaseStyleHistoryItem>? = null

    // Told by updateLayerControls whether the layer can attach to the next layer in draw order
    // (onSelectedChanged) and to the previous one (onEnabledChanged).
    private var attachListener: ToggleListener? = null

    // Gets the new page ratio, width over height, when a replaced photo or video changes the shape
    // of the page, and onRatioReset when updateStylePageSize finishes.
    private var ratioListener: OnRatioChangeListener? = null

    private var helpListener: HelpListener? = null

    internal var layerChangeListener: LayerSelectListener? = null

    private var transformListener: TransformListener? = null

    // View width divided by pageWidth, set in setStylePage and taken back from the saved state;
    // saveState stores it.
    private var pageScale: Float = 0f

    // Handler on the looper of the constructing thread. postUiUpdate uses it for calls made off
    // the main thread, and handleLayerDoubleTap removes all its callbacks and messages, which
    // drops a queued single-tap report.
    private val handler: Handler = Handler()

    // Only double taps matter here: onDoubleTap sets doubleTapOccurred, which makes
    // handleControlsTouch swallow the rest of the gesture and stops a pending cycle step. Only
    // processPostersMotionEvent feeds it events.
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapOccurred = true
            return super.onDoubleTap(e)
        }
    })

    // Collects the rects of attachable layers on down and works out an attachment while a layer is
    // dragged. This view is its listener, and onDraw draws the guide line while isAttached is set.
    val attachingDetector = AttachingDetector()

    private var isScaling = false

    // MainScope for background history application and video hookups. onDetachedFromWindow cancels
    // its children, so no such job runs on a detached view.
    val coroutineScope: CoroutineScope = MainScope()

    // Shared video surface. It may be null, and then the video helpers return false or do nothing.
    var videoView: VideoView? = null

    // Used only for the attaching guide line drawn in onDraw.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.FILL
        strokeWidth = StudioLib.getContext().resources.getDimension(R.dimen.lineWidth)
        color = ContextCompat.getColor(StudioLib.getContext(), R.color.lineColor)
    }

    // Start and end of the attaching guide line; onDraw recomputes both on each frame from the
    // attached layer's rect.
    private val endPoint = PointF()

    private val downPoint = PointF()

    private var isRotating = false

    private var isLayerChanged = false

    // State of the target layer taken on down in processPostersMotionEvent. It is written as the
    // before-entry only when the gesture turns into a drag, and dropped on up or cancel, so a
    // plain tap leaves no history.
    private var pendingHistoryItem: BaseStyleHistoryItem? = null

    private val tempLayers: MutableList<StyleLayer<*, *>> = ArrayList()

    // Centering helper for the dragged layer: reset on down, fed the layer's bounds on each move,
    // drawn by onDraw while a layer is selected, and on up handed the bounds and the layer's onPan
    // through applyShift. onLayout gives it the view's own bounds.
    private val delayedRunner = CenteringLines()


    /**
     * Creates an action that disables video playback of [layer] and then runs [actionAfterListenerEvent].
     */
    private fun createLayerAction(layer: StyleLayer<*, *>, actionAfterListenerEvent: () -> Unit): () -> Unit {
        return {
            setLayerVideoEnabled(false, layer)
            actionAfterListenerEvent.invoke()
        }
    }

    // A move batch counts as a scroll when its first and last historical samples differ by at
    // least 2 px on either axis; any other action, or fewer than two samples, does not. Example: x
    // 100 then 101.5 and y 50 then 52 give dx 1.5 and dy 2, so it is a scroll.
    private fun isScrollGesture(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE && event.historySize >= 2) {
            val dx: Float = Math.abs(event.getHistoricalX(0) - event.getHistoricalX(event.historySize - 1))
            val dy: Float = Math.abs(event.getHistoricalY(0) - event.getHistoricalY(event.historySize - 1))
            return dx >= 2 || dy >= 2
        }
        return false
    }

    /**
     * Restores the layers according to the list of [LayerState].
     */
    private fun restoreLayers(list: List<LayerState>) {
        // Cleared first so that only the layers from this restore end up in layers.
        addedLayers.clear()
        // The layers are sized from the layout params, which onRestoreInstanceState sets from the
        // saved view rect just before calling this method.
        val width = layoutParams.width
        val height = layoutParams.height
        // Each state is rebuilt by the class of its style item; a state whose item is of another
        // class is skipped and leaves no layer.
        list.forEach { layerState: LayerState ->
            when (layerState.styleItem) {
                is StyleFile -> onRestoreStyleFile(layerState, width, height)
                is StyleText -> addTextLayer(layerState, width, height)
                is StyleWatermark -> addWatermarkLayer(layerState, width, height)
                is StyleBackground -> onRestoreStyleBackground(layerState, width, height)
                is StyleTextList -> addTextListLayer(layerState, width, height)
                is StyleShape -> addShapeLayer(layerState, width, height)
            }
        }

        // Layers restored into an attached view are made interactive before they can be seen
        // through layers.
        if (isAttached) {
            addedLayers.forEach { it.isInteractive = true }
        }

        // layers is replaced as a whole by the restored set, never merged with it.
        layers.clear()
        layers.addAll(addedLayers)
        // Rebuilds the final draw order and touchableLayers from the restored set.
        reorderLayers()
        onLayersChanged()
        visibilityListener?.onVisibilityChanged(hasAnimationLayers())
        // Posted, so the history listener hears of the restore only after this call has returned,
        // with null as the previous selection.
        post { dataSource?.onHistoryChanged(null, false) }
        postInvalidate()
    }

    /**
     * Restores a background layer from [state].
     * @param state the layer state. See [LayerState].
     * @param width: Prescaled layerWidth of the file.
     * @param height: Prescaled height of the file.
     */
    private fun onRestoreStyleBackground(state: LayerState, width: Int, height: Int) {
        val styleBackground = state.styleItem as StyleBackground
        val layer = BackgroundLayer(context, styleBackground, width, height, pageWidth)

        layer.isLocked = layersLocked
        // The page redraws through update whenever the background component notifies its
        // observers.
        layer.backgroundComponent.addObserver(this)
        layer.isDrawn = state.isSelected
        addedLayers.add(layer)
        // History is applied on the Default dispatcher, so the layer may draw in its plain style
        // first. postInvalidate is used because this coroutine does not run on the main thread.
        coroutineScope.launch(Dispatchers.Default) {
            layer.applyHistory(state.historyItem)
            postInvalidate()
        }
    }

    /**
     * Restores a file layer from [state]; the layer class depends on the file type.
     */
    private fun onRestoreStyleFile(state: LayerState, width: Int, height: Int) {
        val styleFile = state.styleItem as StyleFile
        // Photo and video types become a PhotoLayer, FILL a FillLayer, GIF a StyleGifLayer, and
        // any other type an SVG element.
        val styleLayer: StyleLayer<*, *> = when (styleFile.type) {
            FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                val photoLayer = PhotoLayer(
                    context,
                    styleFile,
                    width,
                    height,
                    pageWidth,
                    pageHeight
                )
                photoLayer.addObserver(this)
                photoLayer
            }

            FileType.FILL -> FillLayer(context, styleFile, width, height, pageWidth)
            FileType.GIF -> {
                val gifLayer = StyleGifLayer(context, styleFile, width, height, pageWidth)
                gifLayer.gifComponent.addObserver(this)
                gifLayer
            }

            else -> {
                val svgLayerElement = SvgLayerElement(
                    context,
                    styleFile,
                    width,
                    height,
                    pageWidth,
                    pageHeight
                )
                svgLayerElement.svgView.addObserver(this)
                // The SVG content is sized to viewWidth and viewHeight, as set in this view.
                svgLayerElement.svgView.setContentSize(viewWidth, viewHeight)
                // An SVG without layer data is dropped: returning here skips adding it and
                // applying its history.
                if (!svgLayerElement.svgView.hasLayerData()) return
                svgLayerElement
            }
        }

        // Lock and drawn flags are set before the layer enters addedLayers; the history is applied
        // later by the coroutine.
        styleLayer.isLocked = layersLocked
        styleLayer.isDrawn = state.isSelected
        addedLayers.add(styleLayer)
        coroutineScope.launch(Dispatchers.Default) {
            styleLayer.applyHistory(state.historyItem)
            postInvalidate()
        }
    }

    /**
     * Restores a shape layer from [state].
     * @param state the layer state. See [LayerState].
     * @param width: Prescaled layerWidth of the file.
     * @param height: Prescaled height of the file.
     */
    private fun addShapeLayer(state: LayerState, width: Int, height: Int) {
        val shape = state.styleItem as StyleShape
        val layer = ShapeLayer(context, shape, width, height, pageWidth, pageHeight)
        // Unlike file and background layers, history is applied synchronously here.
        layer.applyHistory(state.historyItem)
        layer.isDrawn = state.isSelected
        addedLayers.add(layer)
        // The listener is told about each restored layer, whether or not it is drawn.
        layerChangeListener?.onLayerSelected(layer)
    }

    /**
     * Handler for the double tap on this layout.
     * Finds all layers intersecting with the tap point and in case they are more than one, sequentially selects them on double taps.
     */
    private fun handleDoubleTap(event: MotionEvent) {
        // Only touch-enabled (isOffsetApplied) layers under the point count. With fewer than two
        // of them, nothing is cached and nothing is posted, so the selection stays as it is.
        val touched = layers
            .filter { layer: StyleLayer<*, *> -> layer.isOffsetApplied && layer.hitTest(event) }
            .toMutableList()
        if (touched.size < 2) {
            return
        }
        layerCache.clear()
        layerCache.addAll(touched)
        // The cycle continues from the drawn layer; when none of the cached layers is drawn, the
        // index is -1 and the step starts at index 0.
        selectedIndex = layerCache.indexOfFirst { it.isDrawn }
        val runnable = Runnable {
            // Selects the next layer in the cycle unless a double tap has already been handled.
            if (!doubleTapOccurred) {
                val targetIndex = (selectedIndex + 1).mod(layerCache.size)
                setSelected(layerCache[targetIndex])
                doubleTapOccurred = true
                invalidate()
            }
        }
        // Runs 10 ms after the system double tap timeout; cancelPendingRunnable removes it on the
        // next plain down or on a move beyond touchSlop.
        postDelayed(runnable, doubleTapTimeout.toLong() + 10)
        pendingRunnable = runnable
    }

    /**
     * Restores a text layer from [state].
     * @param state the layer state. See [LayerState].
     * @param width: Prescaled layerWidth of the file.
     * @param height: Prescaled height of the file.
     */
    private fun addTextLayer(state: LayerState, width: Int, height: Int) {
        val text = state.styleItem as StyleText
        val textLayer = TextLayerFactory.createLayer(context, text, width, height, pageWidth, pageHeight, layersLocked, this)
        // Text items must come with a LayerTextState, because the reversed flag is stored only
        // there; saveState writes text layers in that form. Any other state class fails this cast.
        val textState = state as LayerTextState
        textLayer.reversed = textState.textData
        // Text margins come from viewWidth and viewHeight.
        textLayer.textComponent.setMargins(viewWidth, viewHeight)
        textLayer.textComponent.addObserver(this)
        textLayer.applyHistory(state.historyItem)
        textLayer.isDrawn = state.isSelected
        addedLayers.add(textLayer)
        // The listener is told about each restored text layer, drawn or not.
        layerChangeListener?.onLayerSelected(textLayer)
    }

    /**
     * Restores a text list layer from [state].
     * @param state the layer state. See [LayerState].
     * @param width: Prescaled layerWidth of the file.
     * @param height: Prescaled height of the file.
     */
    private fun addTextListLayer(state: LayerState, width: Int, height: Int) {
        val textList = state.styleItem as StyleTextList
        val textListLayer =
            TextListLayer(context, textList, width, height, pageWidth, pageHeight, this, layersLocked, false)
        // Text list history is applied synchronously.
        textListLayer.applyHistory(state.historyItem)
        textListLayer.isDrawn = state.isSelected
        addedLayers.add(textListLayer)
        layerChangeListener?.onLayerSelected(textListLayer)
    }

    /**
     * Restores a watermark layer from [state].
     * @param state the layer state. See [LayerState].
     * @param width: Prescaled layerWidth of the file.
     * @param height: Prescaled height of the file.
     */
    private fun addWatermarkLayer(state: LayerState, width: Int, height: Int) {
        val watermark = state.styleItem as StyleWatermark
        val watermarkLayer = WatermarkLayer(context, watermark, width, height, pageWidth, pageHeight)
        watermarkLayer.isLocked = layersLocked
        // The watermark's inner text layer notifies this view, which then redraws through update.
        watermarkLayer.textLayer.addObserver(this)
        watermarkLayer.applyHistory(state.historyItem)
        watermarkLayer.isDrawn = state.isSelected
        addedLayers.add(watermarkLayer)
        layerChangeListener?.onLayerSelected(watermarkLayer)
    }

    /**
     * Forwards [historyItem] to the [HistoryManager.ItemChangeListener].
     */
    private fun addHistoryItem(historyItem: BaseStyleHistoryItem) {
        // Callers pass the state taken before a change; the matching state after it goes through
        // addCommonHistoryItem or addCommonHistoryPair. Both land on the same listener, through
        // different methods.
        history?.onItemRemoved(historyItem)
    }

    /**
     * Forwards [pair] to the [HistoryManager.ItemChangeListener].
     */
    private fun addHistoryPair(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        // Pair form for changes that touch two things at once, such as a layer together with the
        // page ratio, or two layers that swap their indexes.
        history?.onPairRemoved(pair)
    }

    /**
     * Forwards [historyItem] to the [HistoryManager.ItemChangeListener].
     */
    private fun addCommonHistoryItem(historyItem: BaseStyleHistoryItem) {
        history?.onItemAdded(historyItem)
    }

    /**
     * Forwards [pair] to the [HistoryManager.ItemChangeListener].
     */
    private fun addCommonHistoryPair(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        history?.onPairChanged(pair)
    }

    companion object {
        /**
         * Page states kept in memory across view recreation, keyed by page and screen; a bundle is
         * dropped once restored.
         */
        private val stateStorage = HashMap<String, Bundle>()
    }

    /**
     * Notified when help may be shown.
     */
    interface HelpListener {

        /**
         * @param showHelpIfNeed true if the help should be shown when needed.
         */
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    /**
     * Listener about the position changes of the layers.
     */
    interface TransformListener {

        /**
         * @param deltaX the horizontal shift.
         * @param deltaY the vertical shift.
         * @param deltaScale the scale change.
         */
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    /**
     * This listener gets notified when the ratio of the page is changed or reset.
     */
    interface OnRatioChangeListener {

        /**
         * Method invoked when the ratio is changed.
         * @param ratio the new ratio value.
         * @param writeRatioToHistory whether the ratio change should be written to the history.
         */
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)

        /**
         * Method invoked when the ratio is reset.
         */
        fun onRatioReset()
    }

    // Selects the touch mode: when true, onTouchEvent goes to processStudioMotionEvent and new
    // layers are created locked; when false, processPostersMotionEvent handles touches.
    // dispatchTouchToLayers also widens group touches when it is set.
    private var attached = false

    private var valueListener: ValueListener? = null


    private var toggleListener: ToggleListener? = null

    private var visibilityListener: VisibilityListener? = null

    private var touchHandled = false

    private var layerChanged = false

    private var touchDistance = 0f

    private val countLiveData = MutableLiveData(0)

    private var zoomX = 1.0f

    private var zoomY = 1.0f

    private var pageColor = -1

    // Lazy, so ViewConfiguration is read on first use. Distance in pixels within which a second
    // down counts as the same point in handleControlsTouch.
    private val touchSlop: Int by lazy { ViewConfiguration.get(context).scaledTouchSlop }

    // System double tap timeout in ms; the cycle step in handleDoubleTap is delayed by it plus 10
    // ms.
    private val doubleTapTimeout: Int by lazy { ViewConfiguration.getDoubleTapTimeout() }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val firstPoint = PointF()

    private val secondPoint = PointF()

    private val centeringLines = CenteringLines()

    private var isEditable: Boolean

    private var drawOutline: Boolean

    // Reads the XML attributes with defaults false, -1 and false, and recycles the TypedArray
    // before setListeners runs. The listeners are taken from the Context once, at construction.
    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.StylePageLayout, defStyleAttr, 0)
        isEditable = array.getBoolean(R.styleable.StylePageLayout_isEditable, false)
        pageColor = array.getColor(R.styleable.StylePageLayout_pageColor, -1)
        drawOutline = array.getBoolean(R.styleable.StylePageLayout_drawOutline, false)
        array.recycle()
        setListeners(context)
    }

    private val firstCookies = SvgCookies(0)

    private val secondCookies = SvgCookies(0)

    /**
     * Replaces the photo of a layer
     *
     * @param layer      layer whose photo will be replaced
     * @param uri        new photo uri
     * @param path       new photo path
     * @param addToHistory push current state to history or not
     */
    fun replaceLayerContent(
        layer: PhotoLayer,
        uri: Uri?,
        path: String?,
        addToHistory: Boolean,
        simpleStyleId: Int,
        textureId: Int,
        clearFilterAndFineTuneAdjustments: Boolean,
        segmentationApplied: Boolean
    ) {
        // Ends editing and forgets any drag in progress before the content changes, so a running
        // gesture does not act on the replaced content.
        releaseLayer(layer)
        val previousFile = layer.style
        val photoPath = PhotoPath.of(path, uri?.toString())!!
        // Read without EXIF rotation (withRotation false), so width and height are as stored in
        // the file.
        val originalPhotoSize = getPhotoSize(photoPath, simpleStyleId, false)

        val name = layer.style.name
        // With no mask rect yet, or a mask tagged with the current file name, the mask becomes the
        // layer's current raw bounds and takes that name. computeLayerBounds then fits the new
        // photo into it.
        if (layer.maskRect.isEmpty || layer.maskUri == name) {
            layer.maskRect = layer.rawBounds
            layer.maskUri = name
        }
        val newBounds = computeLayerBounds(layer, originalPhotoSize)
        // Before-entry. For the base layer (layerIndex 1) of a page with a watermark, a photo with
        // another ratio also saves the current page ratio. Ratios count as equal within 0.01: a
        // 1080x1350 view gives 0.8 and a 4000x3000 photo 1.333, so the pair is written.
        if (addToHistory) {
            val isPhotoRatio = abs((measuredWidth.toFloat() / measuredHeight) - (originalPhotoSize[0].toFloat() / originalPhotoSize[1])) < 0.01
            if (layer.style.layerIndex == 1 && layers.any { it is WatermarkLayer } && !isPhotoRatio) {
                val historyData = Pair(layer.createHistoryItem("REPLACE"),
                        RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight))
                addHistoryPair(historyData)
            } else {
                addHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }
        layer.setLayerId(simpleStyleId) // assign layer id
        // The new file keeps mask, indexes, uuid, slide data and mask settings. The old name
        // survives only when no path is given and it ends in ".svg", and MASKED_VIDEO turns into
        // MASKED_PHOTO because the new content is an image.
        val nameAFilePath = if (path == null && previousFile.name.endsWith(".svg")) previousFile.name else ""
        val nameBFileMask = previousFile.maskName
        val sbsFilePath = if (path == null) previousFile.path else path
        val svgPalette = if (uri != null) uri.toString() else ""
        val fileType = if (previousFile.type == FileType.MASKED_VIDEO) FileType.MASKED_PHOTO else previousFile.type
        val newFile = StyleFile(
                nameAFilePath, nameBFileMask, sbsFilePath, svgPalette, fileType,
                layerIndex = previousFile.layerIndex,
                pageIndex = previousFile.pageIndex,
                uuid = previousFile.uuid,
                x1 = newBounds.left,
                y1 = newBounds.top,
                x2 = newBounds.right,
                y2 = newBounds.bottom,
                angle = layer.rotation,
                shadowX = layer.shadowRadius,
                shadowY = layer.shadowOffset,
                shadowSize = layer.glowAlpha,
                shadowColor = layer.glowRadius,
                shadowAlpha = layer.glowColor,
                textureId = textureId,
                maskSettings = layer.style.maskSettings,
                slide = previousFile.slide,
                slidesCount = previousFile.slidesCount
        )
        newFile.segmentationApplied = segmentationApplied
        // Unless the caller asks to clear them, the previous filter and fine tune adjustments
        // carry over through copy().
        if (!clearFilterAndFineTuneAdjustments) {
            val adjustments = previousFile.photoAdjustments
            newFile.photoAdjustments = adjustments?.copy()
        }
        layer.style = newFile
        layer.updateDelegate()
        val isPhotoRatio = abs((measuredWidth.toFloat() / measuredHeight) - (originalPhotoSize[0].toFloat() / originalPhotoSize[1])) < 0.01
        // With a watermark on the page, the page takes the ratio of the new photo
        if (layer.style.layerIndex == 1 && layers.any { it is WatermarkLayer } && !isPhotoRatio) {
            // writeRatioToHistory is false because this method records the ratio itself, in the
            // pair written below.
            ratioListener?.onRatioChanged(originalPhotoSize[0].toFloat() / originalPhotoSize[1], false)
            if (addToHistory) {
                val data = Pair(layer.createHistoryItem("REPLACE"), RatioHistoryItem(
                        "RATIO", layer.style,
                        originalPhotoSize[0].toFloat() / originalPhotoSize[1]))
                addCommonHistoryPair(data)
            }
        } else {
            if (addToHistory) {
                addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }
        // dispatchLayerState acts only on video layers, so for an image it does nothing.
        dispatchLayerState(layer)

        layerChangeListener?.onLayerSelected(layer)
        // invalidate runs directly on the main thread and is posted from any other thread.
        postUiUpdate { invalidate() }
    }

    /**
     * State of the view
     */
    class ViewState : View.BaseSavedState {

        /**
         * Only the page id goes into the parcel; the layer state itself stays in stateStorage
         * under a key built from this id.
         */
        var pageId: Int = 0
            private set

        constructor(source: Parcelable, pageId: Int) : super(source) {
            this.pageId = pageId
        }

        /**
         * Reads in the order writeToParcel writes: the superclass data first, then pageId.
         */
        constructor(source: Parcel) : super(source) {
            pageId = source.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(pageId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewState> = object : Parcelable.Creator<ViewState> {
                override fun createFromParcel(source: Parcel): ViewState {
                    return ViewState(source)
                }

                override fun newArray(size: Int): Array<ViewState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // Left and top offsets of the view in its parent, taken in setStylePage or from the saved
    // rect. They serve as text margins, the grid origin and the offset of the saved rect.
    private var canvasWidth: Int = 0

    private var canvasHeight: Int = 0

    private var lastTouchTime = 0L

    // Carried into StylePageLayoutState by saveState.
    var isLocked = false

    // Receives layer touches: the Context when it is a LayerTouchListener, otherwise the fallback
    // that setListeners builds.
    private var gestureListener: LayerTouchListener? = null

    private var allowAttaching = false

    // Set when a down has already selected a layer in processPostersMotionEvent, so the up of the
    // same gesture neither selects again nor drops the selection.
    private var layerSelectedOnTouch = false

    // Id of the style pack. It is used to find the pack for default colours and sticker colours,
    // and in stylePack.
    private var styleId = 0

    private var lastScaleY = 1.0f

    // Scratch matrix, reset after each use, that maps touches when the view's scale changes during
    // a gesture.
    private val touchMatrix = Matrix()

    private val selectedUuids = ArrayList<UUID>()

    private var lastSelectedIndex = -1


    // When set, a down on a photo layer with a delegate is also reported to gestureListener.
    private var photoGesturesEnabled = false

    private var isEditMode = false


    // Short touches, under the tap timeout, update the attachment only if the move batch is a
    // scroll. The direction follows the larger axis of motion since lastX and lastY: dx 3 and dy
    // -10 give TOP, dx 12 and dy 4 give RIGHT, and equal sizes fall to the horizontal branch.
    private fun attachLayerToDirection(selected: StyleLayer<*, *>, event: MotionEvent) {
        val duration = event.eventTime - event.downTime
        if (duration < ViewConfiguration.getTapTimeout()) {
            if (!isScrollGesture(event)) return
        }

        val direction = if (abs(event.x - lastX) < abs(event.y - lastY)) {
            if (event.y - lastY > 0) AttachingDetector.AttachDirection.BOTTOM else AttachingDetector.AttachDirection.TOP
        } else {
            if (event.x - lastX > 0) AttachingDetector.AttachDirection.RIGHT else AttachingDetector.AttachDirection.LEFT
        }
        attachingDetector.updateAttachment(selected.rect, direction)
    }

    // Ends editing of the layer and clears the drag state. isDrawn is left as it is, so the layer
    // is still the selection.
    private fun releaseLayer(selected: StyleLayer<*, *>) {
        selected.isEditing = false
        isInitialized = false
        selectedLayer = null
    }

    // Also clears doubleTapOccurred, so the next gesture starts with no double tap state.
    private fun cancelPendingRunnable() {
        val runnable = pendingRunnable
        if (runnable != null) {
            removeCallbacks(runnable)
        }
        pendingRunnable = null
        doubleTapOccurred = false
    }

    private fun stopVideo() {
        videoView?.stopPlayback()

    }

    // Writes "0" for the dialog setting; applyAttachingAlignment calls it after an attachment when
    // only the dialog flag is enabled in remote config.
    private fun hideAttachingDialog() {
        Core.getSettings().setString("SHOW_ATTACHING_DIALOG", "0")
    }

    // Touch handling when attached is false. It picks a target layer, writes before and after
    // history around drags, drives attaching and centering, and selects layers on down or up. It
    // returns true when a branch handles the event; otherwise only ACTION_DOWN is claimed, so the
    // view keeps getting the rest of the gesture.
    private fun processPostersMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The scale at down is the reference; only a scale change during the gesture makes the
            // mapping below run.
            lastScaleX = scaleX
            lastScaleY = scaleY
            layerSelectedOnTouch = false
        }
        // Map the touch into the unscaled coordinate space of the page
        if (lastScaleX != scaleX || lastScaleY != scaleY) {
            touchMatrix.postScale(scaleX, scaleY, width / 2.0f, top.toFloat())
            event.transform(touchMatrix)
            touchMatrix.reset()
        }
        // An up that was not a drag and did not select on down may drop the selection through
        // updateLayerOrder. Listeners are notified when nothing is selected, or only the drawn
        // layer is.
        if (event.action == MotionEvent.ACTION_UP && !isInitialized && !layerSelectedOnTouch) {
            val drawnLayer = layers.firstOrNull { it.isDrawn }
            val selectedLayers = layers.filter { it.isSelected }
            updateLayerOrder(selectedLayers.isEmpty() || selectedLayers.size == 1 && drawnLayer == selectedLayers[0])
        }
        // Target choice. With the watermark drawn, the first photo without a delegate gets the
        // gesture unless another selected layer is not such a photo. Otherwise the drawn and
        // selected layer is the target, but a base layer (background, fill, watermark or base
        // photo) gives way, as null, to any other selected layer.
        val isWatermarkSelected = selected is WatermarkLayer
        val target: StyleLayer<*, *>? = if (isWatermarkSelected) {
            if (layers.any { it.isSelected && (it !is PhotoLayer || it.usesPhotoDelegate()) }) null else getPhotoLayer()
        } else {
            val drawnSelected = layers.firstOrNull { it.isDrawn && it.isSelected }
            val isBaseLayer = drawnSelected is BackgroundLayer || drawnSelected is FillLayer ||
                drawnSelected is WatermarkLayer ||
                drawnSelected is PhotoLayer && !drawnSelected.usesPhotoDelegate() && drawnSelected.style.layerIndex == 1
            if (isBaseLayer && layers.any { it != drawnSelected && it.isSelected }) null else drawnSelected
        }
        // The detector sees every event, so onDoubleTap can set doubleTapOccurred.
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            delayedRunner.reset()
        }
        // While aligning, taps go to the touchable layers top first, so the layer
        // tapped is the one checked and not the background under it.
        loop@ for (layer in if (mainAligningLayer != -1) touchableLayers else layers) {
            // History bracket for the target: the state is taken on down, written as the
            // before-entry once the gesture becomes a drag (tap timeout passed, or a scroll), and
            // the after-entry comes from handleTouchUpSelectedLayer. Text in edit mode skips the
            // capture and is marked as a drag at once.
            if (layer == target && !layer.isLocked) {
                val isTextEditing = layer is StyleTextLayer<*> && layer.textComponent.isEditable
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isInitialized = false
                        if (!isTextEditing) {
                            pendingHistoryItem = layer.createHistoryItem("COMMON")
                        }
                    }

                    MotionEvent.ACTION_MOVE -> if (!isInitialized) {
                        if (isTextEditing) {
                            isInitialized = true
                        } else if (event.eventTime - event.downTime > ViewConfiguration.getTapTimeout() ||
                            isScrollGesture(event)
                        ) {
                            isInitialized = true
                            addHistoryItem(pendingHistoryItem ?: layer.createHistoryItem("COMMON"))
                            pendingHistoryItem = null
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pendingHistoryItem = null
                }
            }
            // The target takes the gesture when it is not the anchor of an aligning session and
            // its onTouchMove accepts the event; the method then returns true.
            if (layer == target && target != null && mainAligningLayer != target.style.layerIndex &&
                layer.onTouchMove(event)
            ) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        attachingDetector.rects.clear()
                        // Attachable rects are collected only when a settings flag is on, or when
                        // attaching is allowed for a movable layer on a page that is not the
                        // animation page. The candidates are undrawn layers other than watermark,
                        // background, fill and photos without a delegate, keyed by layerIndex.
                        if (Core.getSettings().getBoolean("SHOW_ATTACHING_DIALOG") ||
                            Core.getSettings().getBoolean("ALLOW_ATTACHING") ||
                            allowAttaching && this !is AnimationStylePageLayout && !layer.onTouchDown(event) && layer.canBeMoved()
                        ) {
                            val attachableLayers = layers.filter {
                                !it.isDrawn && it !is WatermarkLayer && it !is BackgroundLayer && it !is FillLayer &&
                                    (it !is PhotoLayer || it.usesPhotoDelegate())
                            }
                            for (attachable in attachableLayers) {
                                attachingDetector.rects.put(attachable.style.layerIndex, attachable.rect)
                            }
                        }
                        // Remembers the layer under the same point for the fallback
                        // gestureListener.
                        setViewSamePoint(target)
                        lastX = event.x
                        lastY = event.y
                    }

                    MotionEvent.ACTION_UP -> handleTouchUpSelectedLayer(event, layer)

                    // On each move, global photos report their offsets, the attachment and the
                    // centering lines are recomputed, and LayerChangedEvent is posted when
                    // isProVersion is set.
                    MotionEvent.ACTION_MOVE -> {
                        notifyLayerPositionChanged(layer)
                        attachLayerToDirection(layer, event)
                        postLayerChangedEvent()
                        lastX = event.x
                        lastY = event.y
                        delayedRunner.updateFromBounds(layer.rect)
                        invalidate()
                    }
                }
                return true
            }
            // A down on a drawn layer that is not the target is passed to that layer, but the loop
            // goes on.
            if (layer.isDrawn && event.action == MotionEvent.ACTION_DOWN && mainAligningLayer != layer.style.layerIndex) {
                layer.onTouchMove(event)
                continue@loop
            }
            // Drawn layers, except the aligning anchor, and unselected layers are skipped. With
            // the watermark selected, the target's up applies the centering shift and writes the
            // after-entry.
            if (layer.isDrawn && mainAligningLayer != layer.style.layerIndex || !layer.isSelected) {
                if (layer == target && isWatermarkSelected) {
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            delayedRunner.applyShift(layer.rect, layer::onPan)
                            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
                            layer.isEditing = false
                            isInitialized = false
                            invalidate()
                        }

                        MotionEvent.ACTION_MOVE -> invalidate()
                    }
                }
                continue@loop
            }
            // From here on, the layer is selected and not drawn, or it is the aligning anchor.
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // With no target, a move is consumed at once.
                    if (target == null) {
                        return true
                    }
                    invalidate()
                    continue@loop
                }

                MotionEvent.ACTION_UP -> {
                    // In aligning mode an up toggles isDirty on any eligible layer other than the
                    // anchor and republishes the count: marking three layers gives 3, and tapping
                    // one of them again gives 2. The event is consumed either way.
                    val anchorIndex = mainAligningLayer
                    if (anchorIndex != -1) {
                        if (anchorIndex != layer.style.layerIndex && layer !is WatermarkLayer &&
                            layer !is BackgroundLayer && (layer !is PhotoLayer || layer.usesPhotoDelegate())
                        ) {
                            layer.isDirty = !layer.isDirty
                            aligningLayersCountData.setValue(transformableLayers.count { it.isDirty && !it.isDrawn })
                            postUiUpdate { invalidate() }
                        }
                        return true
                    }
                    delayedRunner.applyShift(layer.rect, layer::onPan)
                    // A layer that is scaling or rotating does not take the tap while another
                    // selected layer is idle.
                    val otherSelectedIdle = (layer.isScaling || layer.isRotating) &&
                        layers.any { it.isSelected && !it.isScaling && !it.isRotating }
                    // A tap selects only when there was no drag (or no target), selectedLayer is
                    // null and no selection was made on down.
                    if (!otherSelectedIdle && selectedLayer == null && (!isInitialized || target == null) &&
                        !layerSelectedOnTouch
                    ) {
                        layer.onTouchMove(event)
                        isInitialized = false
                        selectedUuids.clear()
                        selectedUuids.addAll(layers.filter { it.isSelected }.map { it.style.uuid }.toSet())
                        // A tap on a fill or base photo layer selects the watermark instead, if
                        // layers holds one.
                        if (layer is FillLayer || layer is PhotoLayer && !layer.usesPhotoDelegate()) {
                            val watermark = layers.firstOrNull { it is WatermarkLayer }
                            if (watermark != null) {
                                setSelected(watermark)
                                return true
                            }
                        }
                        setSelected(layer)
                        return true
                    }
                    layer.onTouchMove(event)
                    invalidate()
                    continue@loop
                }

                MotionEvent.ACTION_DOWN -> {
                    // Photo gestures, when enabled, also see the down on a photo with a delegate.
                    if (photoGesturesEnabled && layer is PhotoLayer && layer.usesPhotoDelegate()) {
                        gestureListener?.onLayerTouch(layer, event)
                    }
                    // With no target, a down selects the layer under the finger, unless it is a
                    // background, watermark or fill, and sets layerSelectedOnTouch. The base photo
                    // (layerIndex 1, no delegate) is never selected this way, and during aligning
                    // nothing is selected, though the event is still consumed.
                    if (target == null) {
                        if ((layer.isScaling || layer.isRotating) && selectedLayer == null) {
                            if (layers.any {
                                    !it.isScaling && !it.isRotating &&
                                        (!it.isDrawn || mainAligningLayer == it.style.layerIndex) && it.isSelected
                                }
                            ) {
                                continue@loop
                            }
                        }
                        if (mainAligningLayer == -1 && layer !is BackgroundLayer && layer !is WatermarkLayer &&
                            layer !is FillLayer
                        ) {
                            if (layer is PhotoLayer && !layer.usesPhotoDelegate() && layer.style.layerIndex == 1) {
                                return true
                            }
                            setSelected(layer)
                            layerSelectedOnTouch = true
                            layer.onTouchMove(event)
                        }
                        return true
                    }
                }

                else -> continue@loop
            }
        }
        // Unhandled events: only a down is claimed.
        return event.action == MotionEvent.ACTION_DOWN
    }

    // Builds the style of a new text layer. A copy of the previous text layer made through its
    // JSON comes first, placed two indexes above the top layer; then the page's first string; then
    // a colour text one index above the top layer, coloured from the style pack, or with
    // styleBgColor when the pack is missing.
    private fun createDefaultText(defaultPageIndex: Int, styleBgColor: Int): StyleText {
        val lastLayer = layers.lastOrNull()
        val previousLayer = previousTextLayer
        val newStyle = previousLayer?.let {
            GsonProvider.getGson().fromJson(previousLayer.toJson(false, false), StyleText::class.java).apply {
                layerIndex = (lastLayer?.style?.layerIndex ?: previousLayer.style.layerIndex) + 2
                pageIndex = previousLayer.style.pageIndex
            }
        }

        val page = newStyle?.pageIndex ?: defaultPageIndex
        val layerIndex = (newStyle?.layerIndex ?: lastLayer?.style?.layerIndex ?: 1073741823) + 1

        if (newStyle != null) {
            return StyleText.createWithText(newStyle, "", pageWidth, pageHeight)
        }
        val texts = this.stylePage?.strings ?: emptyList()
        if (texts.isNotEmpty()) {
            return StyleText.createWithText(texts.first(), "", pageWidth, pageHeight)
        }
        val pack = Core.getPackageStore().getPack(styleId)
        if (pack == null) {
            // Precondition: the Context is an Activity, since only its intent is read for the log;
            // the cast throws otherwise.
            val intent = (context as Activity).intent
            Logger.error(
                IllegalStateException("pack must not be null"),
                "styleId %s, isStoreInitialized %s, intentStyleId %s",
                styleId,
                Core.getPackageStore().isReady(),
                intent?.getIntExtra("PACKAGE_ID", 0)
            )
            return StyleText.createColorText(pageWidth, pageHeight, layerIndex, page, styleBgColor, false)
        }
        // The pack content must be a Style for this cast.
        val color = resolveBackgroundColor(pack.content as Style, styleBgColor)
        return StyleText.createColorText(pageWidth, pageHeight, layerIndex, page, color, false)
    }

    private fun isLayerModified(layer: StyleLayer<*, *>): Boolean {
        return layer.isDirty
    }

    // Snapshot for onSaveInstanceState: one LayerState per layer in draw order, holding a COMMON
    // history item and the drawn flag, plus page size, scale, style id, view rect and isLocked.
    // The rect takes its size from the layout params and its offset from left and top: 1080x1350
    // at left 0, top 120 gives (0, 120, 1080, 1470).
    private fun saveState(): StylePageLayoutState {
        val w = layoutParams.width
        val h = layoutParams.height
        val bounds = Rect(0, 0, w, h)
        bounds.offset(canvasWidth, canvasHeight)
        val states = ArrayList<LayerState>()
        for (layer in layers) {
            // Text layers also keep isReversed. States follow the order of layers.
            val state = if (layer is StyleTextLayer<*>) {
                LayerTextState(
                    layer.style,
                    layer.createHistoryItem("COMMON"),
                    layer.isDrawn,
                    layer.reversed
                )
            } else {
                LayerState(
                    layer.style,
                    layer.createHistoryItem("COMMON"),
                    layer.isDrawn
                )
            }
            states.add(state)
        }
        return StylePageLayoutState(states, stylePage, pageScale, pageWidth, pageHeight, styleId, bounds, isLocked)
    }

    // Posted to the default EventBus only when isProVersion is set.
    private fun postLayerChangedEvent() {
        if (AppConstants.isProVersion) {
            MessageBus.getDefault().post(LayerChangedEvent())
        }
    }

    // Used for video photos that do not repeat: calls setLayerVideoEnabled(true) for the layer on
    // the UI thread.
    private fun scheduleLayerCallback(layer: PhotoLayer) {
        postUiUpdate { setLayerVideoEnabled(true, layer) }
    }

    private var isMoved = false

    private var touchedLayerIndex: Int = -1

    private val pendingLayers = mutableListOf<StyleLayer<*, *>>()

    private val svgCookies = SvgCookies(0)

    // Puts a video into a background layer. Poster videos in builds where isNotProBuild is set are
    // read with the style key of simpleStyleId, or the current style when it is 0. History, ratio
    // and redraw follow the before and after scheme of the photo replacements; the page ratio
    // changes only with updateSize and a video ratio that differs from the view's by 0.01 or more.
    private fun replaceVideoLayer(
        layer: BackgroundLayer,
        uri: Uri?,
        path: String?,
        videoStart: Long,
        videoEnd: Long,
        addToHistory: Boolean,
        simpleStyleId: Int,
        updateSize: Boolean
    ) {
        val internalPath = PhotoPath.create(path, uri.toString())!!
        val cipher: KeyStreamCipher? = if (PresetKeyResolver.isPosterVideo(internalPath) && AppConstants.isNotProBuild) {
            if (simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(simpleStyleId)
        } else {
            null
        }

        val initialDims = VideoFrameHelper.getDimensions(internalPath, cipher = cipher)
        val newPhotoWidth = initialDims[0]
        val newPhotoHeight = initialDims[1]

        // Example: a 1080x1920 view (0.5625) and a 1920x1080 video (1.778) differ, so with
        // updateSize the pair is written and the page takes the ratio 1.778.
        val isSameRatio = Math.abs(measuredWidth.toFloat() / measuredHeight - newPhotoWidth.toFloat() / newPhotoHeight) < 0.01

        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                addHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight)))
            } else {
                addHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }

        layer.setSelectedId(simpleStyleId)
        layer.style.textureId = -1
        layer.style.path = path ?: ""
        layer.style.simpleStyleId = simpleStyleId
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd

        layer.reloadStyle()

        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                addCommonHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, newPhotoWidth.toFloat() / newPhotoHeight)))
            } else {
                addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }

        if (!isSameRatio && updateSize) {
            ratioListener?.onRatioChanged(newPhotoWidth.toFloat() / newPhotoHeight, false)
        }

        postUiUpdate {
            invalidate()
        }

        // The listener is told only when this background is the current selection.
        if (selected == layer) {
            layerChangeListener?.onLayerSelected(layer)
        }
    }

    // Puts an image into a background layer. A custom image (simpleStyleId 0) is registered as a
    // texture and its id is stored; an image from a style clears both the texture and gradient
    // ids. Any running video is stopped first.
    private fun replaceLayerPhotoWithSize(
        layer: BackgroundLayer,
        uri: Uri?,
        path: String?,
        simpleStyleId: Int,
        updateSize: Boolean,
        addToHistory: Boolean
    ) {
        stopVideo()

        val internalPath = PhotoPath.create(path, uri?.toString())
        val size = getPhotoSize(internalPath)
        val isSameRatio = Math.abs(measuredWidth.toFloat() / measuredHeight - size[0].toFloat() / size[1]) < 0.01

        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                addHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight)))
            } else {
                addHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }

        layer.setSelectedId(simpleStyleId)
        layer.style.path = path ?: ""
        layer.style.simpleStyleId = simpleStyleId
        if (simpleStyleId == 0) {
            layer.style.textureId = TextureRepository.instance.addCustomTexture(path, uri?.toString())
        } else {
            layer.style.textureId = -1
            layer.style.gradientId = -1
        }

        layer.reloadStyle()

        if (!isSameRatio && updateSize) {
            ratioListener?.onRatioChanged(size[0].toFloat() / size[1], false)
            if (addToHistory) {
                addCommonHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, size[0].toFloat() / size[1])))
            }
        } else if (addToHistory) {
            addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
        }

        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
        }
    }

    // Re-applies the page files to the file based layers whose content differs, keeping their ids
    private fun updateStyleFiles(stylePage: StylePage) {
        // File layers in layers must follow stylePage.files one to one and in the same order.
        // Extra files throw on the index, and a layer of the wrong class fails the cast.
        val photoLayers = layers.filter { it.style is StyleFile }
        // Advances for every file, including types that are not handled, so file positions and
        // file-layer positions stay aligned.
        var activeIndex = 0

        stylePage.files.forEach {
            when (it.type) {
                FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                    val pl = photoLayers[activeIndex] as PhotoLayer
                    // Only files whose name or uri changed are swapped in; the layer keeps its
                    // uuid, so history and selection still find it, and its id is reset to 0.
                    if (it.name != pl.style.name || it.uri != pl.style.uri) {
                        val uuid = pl.style.uuid
                        pl.setLayerId(0)
                        pl.style = it.duplicate()
                        pl.style.uuid = uuid
                        pl.updateDelegate()
                        layerChangeListener?.onLayerSelected(pl)
                    }
                }
                FileType.FILL -> {
                    val fl = photoLayers[activeIndex] as FillLayer
                    if (it.name != fl.style.name || it.uri != fl.style.uri) {
                        val uuid = fl.style.uuid
                        fl.setPhotoId(0)
                        fl.style = it.duplicate()
                        fl.style.uuid = uuid
                        fl.initFill()
                        layerChangeListener?.onLayerSelected(fl)
                    }
                }
                else -> Unit
            }
            activeIndex++
        }
        invalidate()
    }

    // Drops the selection once the set of global layers no longer matches the stored ids
    private fun updateLayerOrder(notify: Boolean) {
        // The editing layers stand for the current global set, compared in order with
        // globalLayerIds.
        val list = layers.filter { it.isEditing }
        if (globalLayerIds != list.map { it.style.uuid }) {
            selectedLayer = null
            val selected = layers.find { it.isSelected }
            setSelectedLayer(null, notify)

            if (selected != null) {
                // If the old selection is among them but is not the last unlocked, non-sticker one
                // (or the last one when none qualifies), it is marked active.
                val sharedIds = list
                if (sharedIds.contains(selected)) {
                    val lastValid = sharedIds.lastOrNull { !it.isLocked && !it.isStickerLayer } ?: sharedIds.last()
                    if (lastValid != selected) {
                        selected.isActive = true
                    }
                }
            }
        }
    }

    // On the UI thread: if videoView accepts the background, playback stops once the first frame
    // is rendered, so the first frame stays on screen; otherwise video is disabled and playback
    // stopped.
    private fun postLayerState(layer: BackgroundLayer) {
        postUiUpdate {
            if (setLayerVideoEnabled(true, layer)) {
                videoView?.setOnRenderedFirstFrameListener {
                    videoView?.stopPlayback()
                }
            } else {
                setLayerVideoEnabled(false, layer)
                videoView?.stopPlayback()
            }
        }
    }

    // Same as postLayerState for a repeating video photo, stopping playback before disabling when
    // videoView does not accept the file.
    private fun postPhotoLayerState(layer: PhotoLayer) {
        postUiUpdate {
            if (setLayerVideoEnabled(true, layer)) {
                videoView?.setOnRenderedFirstFrameListener {
                    videoView?.stopPlayback()
                }
            } else {
                videoView?.stopPlayback()
                setLayerVideoEnabled(false, layer)
            }
        }
    }

    // Runs the action on the UI thread, posting it when called from another thread
    private fun postUiUpdate(action: () -> Unit) {
        // invalidate and other view calls must run on the main thread, so calls from other threads
        // are posted through handler.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            handler?.post { action() }
        } else {
            action()
        }
    }

    // Bounds for a replaced photo, in layer space. The base photo of a watermark page whose ratio
    // changes gets an empty RectF, as the page takes the photo's ratio instead. Photos with a
    // delegate are fitted to their mask, and unmasked photos above index 1 are shown at 45% around
    // the layer centre; any other case gets an empty RectF.
    private fun computeLayerBounds(layer: PhotoLayer, sizes: IntArray): RectF {
        val scaleFactor = width.toFloat() / pageWidth
        val w = sizes[0]
        val h = sizes[1]
        val viewAspect = measuredWidth.toFloat() / measuredHeight
        val photoAspect = w.toFloat() / h
        val isRatioPreserved = Math.abs(viewAspect - photoAspect) < 0.01
        val hasWatermark = layers.any { it is WatermarkLayer }
        val isBackgroundLayer1 = layer.style.layerIndex == 1

        if (isBackgroundLayer1 && hasWatermark && !isRatioPreserved) {
            return RectF()
        }

        if (layer.usesPhotoDelegate()) {
            val maskRect = layer.maskRect.takeIf { !it.isEmpty } ?: layer.rawBounds
            val maskAspect = maskRect.width() / maskRect.height()
            val targetPhotoAspect = 1f / photoAspect

            if (Math.abs(maskAspect - targetPhotoAspect) < 0.01) {
                val result = RectF(maskRect)
                val invertedScale = 1f / scaleFactor
                result.top *= invertedScale
                result.left *= invertedScale
                result.right *= invertedScale
                result.bottom *= invertedScale
                return result
            }

            // The photo's ratio is fitted to the mask's longer side around the mask centre: a
            // 400x300 mask and a 3000x2000 photo give width 400 and height 400 × 2000 / 3000 ≈
            // 266.7, centred on the mask.
            if (maskRect.width() >= maskRect.height()) {
                val newWidth = maskRect.width()
                val newHeight = newWidth * targetPhotoAspect
                val left = maskRect.centerX() - newWidth / 2f
                val top = maskRect.centerY() - newHeight / 2f
                return RectF(left, top, left + newWidth, top + newHeight)
            } else {
                val newHeight = maskRect.height()
                val newWidth = newHeight * photoAspect
                val left = maskRect.centerX() - newWidth / 2f
                val top = maskRect.centerY() - newHeight / 2f
                return RectF(left, top, left + newWidth, top + newHeight)
            }
        }

        if (layer.style.maskName.isEmpty() && layer.style.layerIndex > 1) {
            // Example: view scale 0.5 and a 2000x1000 photo give 1000x500, which becomes 450x225
            // at 45% and is centred on the layer centre.
            val result = RectF(0f, 0f, w * scaleFactor, h * scaleFactor)
            val center = layer.center
            val scaleMatrix = Matrix()
            scaleMatrix.preScale(0.45f, 0.45f)
            scaleMatrix.mapRect(result)
            result.offset(center.x - result.centerX(), center.y - result.centerY())
            return result
        }

        return RectF()
    }

    // Gives an SVG element a photo texture. The uri's file path is used when it resolves,
    // otherwise a second resolution is registered by path. A copy of the layer's cookie gets full
    // alpha (255) and the new texture id, bracketed by COMMON history entries.
    private fun replaceLayerPhoto(layer: SvgLayerElement, uri: Uri, path: String?, addToHistory: Boolean) {
        val filePath = ContentUriUtils.resolveFilePath(StudioLib.getAppContext(), uri, false)
        val textureId = if (filePath == null) {
            TextureRepository.instance.addTextureByPath(ContentUriUtils.resolveFilePath(StudioLib.getAppContext(), uri, true))
        } else {
            TextureRepository.instance.addCustomTexture(filePath, uri.toString())
        }

        svgCookies.id = layer.getCookie().id
        svgCookies.copyFrom(layer.getCookie())
        svgCookies.alpha = 255

        addHistoryItem(layer.createHistoryItem("COMMON"))
        svgCookies.textureId = textureId

        layer.svgView.setTexture(textureId, svgCookies)

        addCommonHistoryItem(layer.createHistoryItem("COMMON"))

        postUiUpdate {
            invalidate()
        }
    }

    private var softKeyboardWatcher: SoftKeyboardWatcher? = null


    private var templateId = 0

    // Layer that shares the touch point with the dragged one, chosen by setViewSamePoint; the
    // fallback gestureListener hands a tap to it.
    var viewInTheSamePoint: StyleLayer<*, *>? = null
        private set

    private var backgroundColor = -1

    private val aligningLayersCount = MutableLiveData<Int>(0)

    // Each callback is taken by casting the Context; an interface the Context lacks leaves its
    // field null, and calls through it are skipped. A Context that is a LayerTouchListener takes
    // all layer touches; otherwise the fallback below is installed.
    private fun setListeners(context: Context) {
        attachingDetector.listener = this
        dataSource = context as? HistoryListener<StyleLayer<*, *>?>
        history = context as? HistoryManager.ItemChangeListener<BaseStyleHistoryItem>
        toggleListener = context as? ToggleListener
        ratioListener = context as? OnRatioChangeListener
        visibilityListener = context as? VisibilityListener
        helpListener = context as? HelpListener
        layerChangeListener = context as? LayerSelectListener
        if (context is PhotoToolsProvider) {
            softKeyboardWatcher = context.getPhotoTools()
        }
        if (context is VisibilityListener) {
            visibilityListener = context
        }
        if (context is HelpListener) {
            helpListener = context
        }
        if (context is TransformListener) {
            transformListener = context
        }
        if (context is PreviousListener<*>) {
            previousListener = context as PreviousListener<StyleLayer<*, *>?>
        }
        if (context is LayerTouchListener) {
            gestureListener = context
            return
        }
        gestureListener = object : LayerTouchListener {
            // With viewInTheSamePoint set, that layer gets the touch, stops editing and becomes
            // the selection; with none, the selection is cleared.
            override fun onLayerTouch(layer: StyleLayer<*, *>, event: MotionEvent) {
                if (viewInTheSamePoint != null) {
                    var watermarkLayer: WatermarkLayer? = null
                    val layerInTheSamePoint = viewInTheSamePoint!!
                    layerInTheSamePoint.onTouchMove(event)
                    layerInTheSamePoint.isEditing = false
                    // A photo layer without its own delegate hands the touch to the watermark
                    if (layers.any { it is WatermarkLayer } &&
                        layerInTheSamePoint is PhotoLayer && !layerInTheSamePoint.usesPhotoDelegate()
                    ) {
                        watermarkLayer = layers.firstOrNull { it is WatermarkLayer } as WatermarkLayer?
                    }
                    setSelected(watermarkLayer ?: viewInTheSamePoint)
                    return
                }
                setSelected(null)
            }
        }
    }

    // Picks the touchable layer that shares the touch point with the selected one
    private fun setViewSamePoint(selectedTouchableLayer: StyleLayer<*, *>) {
        val touchableLayers = layers.filter { it.isEditing }.toList()
        // Acts only when the editing layers are exactly the stored global set, in the same order;
        // otherwise viewInTheSamePoint keeps its old value.
        if (globalLayerIds != touchableLayers.map { it.style.uuid }) {
            return
        }
        // With two or more editing layers, at least one masked and not a sticker: a masked
        // selection picks the nearest such layer below it, then an unmasked or sticker layer, then
        // any other. The first unmasked or sticker layer picks the last masked one, and any other
        // picks the last unmasked or sticker layer before it, else the last layer.
        if (touchableLayers.size > 1 && touchableLayers.any { !it.isUnmasked && !it.isStickerLayer }) {
            viewInTheSamePoint = if (!selectedTouchableLayer.isUnmasked && !selectedTouchableLayer.isStickerLayer) {
                touchableLayers.lastOrNull {
                    it != selectedTouchableLayer && !it.isUnmasked && !it.isStickerLayer &&
                        selectedTouchableLayer.style.layerIndex > it.style.layerIndex
                } ?: touchableLayers.lastOrNull { it.isUnmasked || it.isStickerLayer }
                    ?: touchableLayers.lastOrNull { it != selectedTouchableLayer }
            } else if (touchableLayers.firstOrNull { it.isUnmasked || it.isStickerLayer } == selectedTouchableLayer) {
                touchableLayers.lastOrNull { !it.isUnmasked && !it.isStickerLayer } ?: touchableLayers.last()
            } else {
                touchableLayers.lastOrNull {
                    (it.isUnmasked || it.isStickerLayer) && touchableLayers.indexOf(it) <
                        (if (touchableLayers.contains(selectedTouchableLayer)) touchableLayers.indexOf(selectedTouchableLayer) else 0)
                } ?: touchableLayers.last()
            }
            return
        }
        // Otherwise the first editing layer with another layerIndex, or null.
        viewInTheSamePoint = layers.firstOrNull {
            it.style.layerIndex != selectedTouchableLayer.style.layerIndex && it.isEditing
        }
    }

    // Duration from the video metadata, or 0 when no retriever could be made or the field is
    // missing. The retriever is released before the value is returned. Poster videos in builds
    // where isNotProBuild is set need the style key to be read.
    private fun getVideoDuration(photoPath: PhotoPath, styleId: Int): Long {
        val isPosterVideo = PresetKeyResolver.isPosterVideo(photoPath)
        val styleKey = if (isPosterVideo && AppConstants.isNotProBuild) {
            if (styleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(styleId)
        } else null
        val retriever = VideoFrameHelper.createRetriever(photoPath, styleKey) ?: return 0L
        val duration = retriever.extractMetadata(9)?.toLong()
        retriever.release()
        return duration ?: 0L
    }

    private fun notifyLayerPositionChanged(layer: StyleLayer<*, *>) {
        // Only global photo layers (pageIndex -1) report. The offsets from consumeOffsets and the
        // mask rotation go to the transform listener, with the rotation in the deltaScale slot.
        if (layer.style.pageIndex == -1) {
            val photoLayer = layer as? PhotoLayer
            if (photoLayer != null) {
                val offset = photoLayer.consumeOffsets()
                val rotation = photoLayer.maskRotation
                transformListener?.onTransform(offset.first, offset.second, rotation)
            }
        }
    }

    // Puts an image into a fill layer. With updateSize and a different ratio, the old page ratio
    // is saved with the layer; otherwise only the layer is saved. The new StyleFile keeps mask,
    // type, indexes and uuid, and its colour is emptied before initFill. The new ratio is sent
    // only when history is written.
    private fun replaceLayerImage(
        styleLayer: FillLayer,
        uri: Uri?,
        path: String?,
        styleId: Int,
        updateSize: Boolean,
        addToHistory: Boolean
    ) {
        releaseLayer(styleLayer)
        val photoPath = PhotoPath.create(path, uri?.toString())
        val photoSize = getPhotoSize(photoPath)
        val isSameRatio = abs(measuredWidth.toFloat() / measuredHeight - photoSize[0].toFloat() / photoSize[1]) < 0.01
        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addHistoryItem(styleLayer.createHistoryItem("REPLACE"))
                } else {
                    addHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            styleLayer.createHistoryItem("REPLACE"),
                            RatioHistoryItem("RATIO", styleLayer.style, measuredWidth.toFloat() / measuredHeight)
                        )
                    )
                }
            } else {
                addHistoryItem(styleLayer.createHistoryItem("REPLACE"))
            }
        }
        styleLayer.setPhotoId(styleId)
        val file = styleLayer.style
        styleLayer.style = StyleFile(
            "",
            file.maskName,
            path ?: "",
            uri?.toString() ?: "",
            file.type,
            0,
            file.layerIndex,
            file.pageIndex,
            file.uuid
        )
        styleLayer.style.color = ""
        styleLayer.setColor(null)
        styleLayer.initFill()
        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addCommonHistoryItem(styleLayer.createHistoryItem("REPLACE"))
                } else {
                    addCommonHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            styleLayer.createHistoryItem("REPLACE"),
                            RatioHistoryItem("RATIO", styleLayer.style, photoSize[0].toFloat() / photoSize[1])
                        )
                    )
                }
            } else {
                addCommonHistoryItem(styleLayer.createHistoryItem("REPLACE"))
            }
            if (updateSize && !isSameRatio) {
                ratioListener?.onRatioChanged(photoSize[0].toFloat() / photoSize[1], false)
            }
        }
        layerChangeListener?.onLayerSelected(styleLayer)
        postUiUpdate { invalidate() }
        // Redraws again only for a layer that holds video.
        updateStylePageIfNeeded(styleLayer)

    }

    // When the detector reports an attachment and remote config enables attaching or its dialog,
    // the layer's component is aligned to the attached layer's rect with the detector's align
    // type, through the component of each layer class. In that case it returns true even when no
    // layer has the attached index. The detector is reset on every path.
    private fun applyAttachingAlignment(layer: StyleLayer<*, *>): Boolean {
        val isAttached = attachingDetector.isAttached
        if (isAttached && (StudioLib.getRemoteConfig().isEnabled("ALLOW_ATTACHING") ||
                StudioLib.getRemoteConfig().isEnabled("SHOW_ATTACHING_DIALOG"))
        ) {
            val attachedLayer = layers.firstOrNull { it.style.layerIndex == attachingDetector.selectedId }
            if (attachedLayer != null) {
                if (layer is PhotoLayer) {
                    layer.alignPhoto(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is StyleTextLayer) {
                    if (layer.component is TextComponent) {
                        val component = layer.component as TextComponent
                        component.alignToBounds(attachedLayer.rect, attachingDetector.alignType!!)
                    }
                } else if (layer is StyleGifLayer) {
                    layer.gifComponent.alignTo(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is SvgLayerElement) {
                    layer.svgView.align(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is TextListLayer) {
                    layer.controllerView.alignToRect(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is ShapeLayer) {
                    layer.shapeComponent.alignTo(attachedLayer.rect, attachingDetector.alignType!!)
                }
                attachedLayer.isReady = false
            }
            attachingDetector.reset()
            if (StudioLib.getRemoteConfig().isEnabled("SHOW_ATTACHING_DIALOG") &&
                !StudioLib.getRemoteConfig().isEnabled("ALLOW_ATTACHING")
            ) {
                hideAttachingDialog()
            }
            return true
        }
        // Without an enabled attachment, the target only loses isReady and false is returned.
        layers.firstOrNull { it.style.layerIndex == attachingDetector.selectedId }?.isReady = false
        attachingDetector.reset()
        return false
    }

    private var downTime = 0L

    // Sets the layers' touch flags before the mode handler runs. On down, layerCache is rebuilt
    // with the touch-enabled layers under the point, and each layer is selected when hit, or when
    // it is the only layer and not SVG or text (unless the touch is a group touch). A second
    // pointer leaves only the drawn layer selected, and an up clears isShadowed.
    private fun dispatchTouchToLayers(ev: MotionEvent, isGroupTouch: Boolean) {
        layers.forEach { layer ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_UP -> layer.isShadowed = false
                MotionEvent.ACTION_POINTER_DOWN -> layer.isSelected = layer.isDrawn
                MotionEvent.ACTION_DOWN -> {
                    layerCache.clear()
                    layers.forEach { touched ->
                        if (touched.isOffsetApplied && touched.hitTest(ev)) {
                            layerCache.add(touched)
                        }
                    }
                    // Select topmost visible layer
                    selectedIndex = layerCache.withIndex().firstOrNull { it.value.isDrawn }?.index ?: -1
                    downTime = ev.downTime
                    layer.isSelected =
                        layer.hitTest(ev) || (layers.size == 1 && (layer !is SvgLayerElement && layer !is StyleTextLayer || isGroupTouch))
                    if (attached && isGroupTouch) {
                        if (layer is StyleTextLayer) {
                            layer.isSelected = layer.isSelected || layer.isDrawn && layer.isExclusive()
                        } else if (layer is SvgLayerElement) {
                            layer.isSelected = layer.isSelected || layer.isDrawn && layer.isForceTouch()

                        }
                    }
                    if (layer.isDrawn) {
                        // The drawn layer may claim the touch for its controls through
                        // onTouchDown; isShadowed records that and forces the selection.
                        layer.apply { isShadowed = onTouchDown(ev) }
                        if (layer.isShadowed) layer.isSelected = true
                    }
                    lastTouchX = ev.x
                    lastTouchY = ev.y
                }
            }
        }
    }

    // Double tap front end for processStudioMotionEvent; returns true to swallow the event.
    // Example: a down at (100, 100) followed by a down at (104, 103) is 5 px away, within a
    // touchSlop of 8 px, so handleDoubleTap runs. A move more than touchSlop from the last down
    // cancels a pending cycle step.
    private fun handleControlsTouch(
        ev: MotionEvent,
        isTouchOnControls: Boolean
    ): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            if (!lastTouchPoint.x.isNaN()
                && java.lang.Math.hypot((ev.x - lastTouchPoint.x).toDouble(), (ev.y - lastTouchPoint.y).toDouble()).toFloat() > touchSlop
            ) {
                cancelPendingRunnable()
            }
        }

        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.pointerCount == 1 && !isTouchOnControls) {
            cancelPendingRunnable()
            // double tap detection
            if (!lastTouchPoint.x.isNaN()
                && java.lang.Math.hypot((ev.x - lastTouchPoint.x).toDouble(), (ev.y - lastTouchPoint.y).toDouble()).toFloat() <= touchSlop
            ) {
                handleDoubleTap(ev)
                return true
            }
            // Not a double tap: this down becomes the reference point, and layerCache and
            // selectedIndex are rebuilt as in dispatchTouchToLayers.
            lastTouchPoint.set(ev.x, ev.y)
            downTime = ev.downTime

            layerCache.clear()
            layers.forEach { layer ->
                if (layer.isOffsetApplied && layer.hitTest(ev)) {
                    layerCache.add(layer)
                }
            }

            selectedIndex = layerCache.withIndex().firstOrNull { it.value.isDrawn }?.index ?: -1
        }

        // Once a double tap is in play, the rest of the gesture is swallowed, and an up or cancel
        // ends it.
        if (doubleTapOccurred) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                cancelPendingRunnable()
            }
            return true
        }
        return false
    }

    // Ends a gesture on the posters target. An unselected layer only resets the centering lines. A
    // drag, or a touch longer than the tap timeout, writes the after-entry, unless text is being
    // edited.
    private fun handleTouchUpSelectedLayer(ev: MotionEvent, l: StyleLayer<*, *>) {
        if (!l.isSelected) {
            delayedRunner.reset()
            return
        }
        if (l.canBeMoved()) {
            delayedRunner.applyShift(l.rect, l::onPan)
        } else {
            // сбрасываем центрирование для этого слоя
            delayedRunner.reset()
        }
        if ((l !is StyleTextLayer || !l.component.isEditable)
            && (ev.eventTime - ev.downTime > ViewConfiguration.getTapTimeout() || isInitialized)
        ) {
            addCommonHistoryItem(l.createHistoryItem("COMMON"))
        }
        // Example: a 60 ms tap with a 300 ms double tap timeout is reported 240 ms after the up.
        // Afterwards the layer loses isSelected and the drag state is cleared.
        if (!isTouchHandled && ev.eventTime - ev.downTime <= ViewConfiguration.getTapTimeout() && !isInitialized) {
            // A short tap is reported only after the double tap timeout has passed, with a copy of
            // the event, as the framework recycles ev once dispatch returns
            val upEvent = MotionEvent.obtain(ev)
            handler.postDelayed({
                isTouchHandled = false
                if (!handled) {
                    gestureListener?.onLayerTouch(l, upEvent)
                }
                upEvent.recycle()
                l.isSelected = false
                isInitialized = false
                selectedLayer = null
            }, ViewConfiguration.getDoubleTapTimeout() - (ev.eventTime - ev.downTime))
            return
        }
        // The double-tap path runs only while isTouchHandled is set; the layer is then released
        // and the view redrawn.
        if (isTouchHandled) {
            handleLayerDoubleTap(l)
        }
        releaseLayer(l)
        invalidate()
    }

    fun hasAnimationLayers(): Boolean = getAnimationLayers().isNotEmpty()

    // True when any photo or background layer holds a video.
    fun hasVideoLayers(): Boolean = layers.any {
        when {
            it is PhotoLayer && it.isVideo -> true
            it is BackgroundLayer && it.isVideo -> true
            else -> false
        }
    }

    // Puts a video into a photo layer. The new MASKED_VIDEO StyleFile keeps mask, path, indexes
    // and uuid, takes the layer's rotation, and gets the video range and repeat flag. The page
    // ratio follows the video only for the base layer (layerIndex 1) of a page with a watermark
    // when the ratios differ by 0.01 or more.
    fun replaceLayerWithMaskedVideo(layer: PhotoLayer, uri: Uri, path: String?, videoStart: Long, videoEnd: Long, addToHistory: Boolean, simpleStyleId: Int, repeatVideo: Boolean = true) {
        val oldStyle = layer.style

        stopVideo()
        layer.isEditing = false
        val photoPath = PhotoPath.create(path, uri.toString())!!
        val isEnhancedVideo =
            PresetKeyResolver.isPosterVideo(photoPath) && AppConstants.isNotProBuild
        val styleKey: KeyStreamCipher? =
            if (isEnhancedVideo) {
                if (simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(
                    simpleStyleId
                )
            } else {
                null
            }
        val currentVideoInfo = VideoFrameHelper.getDimensions(photoPath, cipher = styleKey)
        val needShadowResize = !(Math.abs(
            measuredWidth.toFloat() / measuredHeight - currentVideoInfo[0].toFloat() / currentVideoInfo[1]
        ) < 0.01)

        // Used only as a flag: non-null means the page ratio must follow the video, in history and
        // through onRatioChanged.
        val watermarkLayer =
            if (layer.style.layerIndex == 1) layers.find { it is WatermarkLayer }?.takeIf { needShadowResize } else null
        if (addToHistory) {
            if (watermarkLayer != null) {
                addHistoryPair(
                    Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                        layer.createHistoryItem("REPLACE"),
                        RatioHistoryItem(
                            "RATIO",
                            layer.style,
                            measuredWidth.toFloat() / measuredHeight
                        ),
                    )
                )
            } else {
                addHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }

        layer.setLayerId(simpleStyleId)
        layer.style = StyleFile(
            "", oldStyle.maskName, oldStyle.path, uri.toString(), FileType.MASKED_VIDEO, 0, oldStyle.layerIndex,
            oldStyle.pageIndex, oldStyle.uuid, 0f, 0f, 0f, 0f, 1f, 1f, layer.rotation
        )
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd
        layer.style.repeatVideo = repeatVideo
        // A fresh Animation that keeps only the old order, or -1 when there was none.
        layer.animation = Animation(order = layer.animation?.order ?: -1)
        layer.updateDelegate()

        // if video aspect ratio changed and new history item added - add ratio history item
        if (addToHistory) {
            when (watermarkLayer) {
                null -> {
                    addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
                }
                else -> {
                    addCommonHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            layer.createHistoryItem("REPLACE"),
                            RatioHistoryItem(
                                "RATIO",
                                layer.style,
                                currentVideoInfo[0].toFloat() / currentVideoInfo[1]
                            ),
                        )
                    )
                }
            }
        }

        if (watermarkLayer != null) {
            ratioListener?.onRatioChanged(
                (currentVideoInfo[0].toFloat() / currentVideoInfo[1]),
                false
            )
        }
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
            // Run on the UI thread after the redraw, so the video hookup sees the new file.
            dispatchLayerState(layer)
        }
    }

    fun stopVideoPlayback() {
        videoView?.stopPlayback()
    }

    // The argument order differs: replaceLayerFill takes clearFilterAndFineTuneAdjustments before
    // textureId.
    fun replaceSelectedLayerFill(uri: Uri, path: String?, simpleStyleId: Int, updateSize: Boolean, addToHistory: Boolean, textureId: Int, clearFilterAndFineTuneAdjustments: Boolean, segmentationApplied: Boolean) {
        replaceLayerFill(selected, uri, path, simpleStyleId, updateSize, addToHistory, clearFilterAndFineTuneAdjustments, textureId, segmentationApplied)
    }

    // Dispatches by layer class and uri kind. Photo, fill and background layers take images and
    // videos, and SVG elements take images only. Videos are used from 0 to their full duration. A
    // null layer, another layer class or a uri that is neither image nor video does nothing.
    fun replaceLayerFill(layer: StyleLayer<*, *>?, uri: Uri, path: String?, simpleStyleId: Int, updateSize: Boolean, addToHistory: Boolean, clearFilterAndFineTuneAdjustments: Boolean, textureId: Int, segmentationApplied: Boolean) {
        if (layer is PhotoLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                // The image is passed with a null path, so the uri is its only source.
                replaceLayerContent(layer, uri, null, addToHistory, simpleStyleId, textureId, clearFilterAndFineTuneAdjustments, segmentationApplied)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceLayerWithMaskedVideo(layer, uri, path, 0L, duration, addToHistory, simpleStyleId)
            }
        } else if (layer is FillLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceLayerImage(layer, uri, null, simpleStyleId, updateSize, addToHistory)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceLayerFillWithVideo(layer, uri, path, 0L, duration, addToHistory, simpleStyleId, updateSize)
            }
        } else if (layer is BackgroundLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceLayerPhotoWithSize(layer, uri, path, simpleStyleId, updateSize, addToHistory)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceVideoLayer(layer, uri, path, 0L, duration, addToHistory, simpleStyleId, updateSize)
            }
        } else if (layer is SvgLayerElement) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceLayerPhoto(layer, uri, path, addToHistory)
            }
        }
    }

    // Entry for group touches: the flags are set with isGroupTouch, then the first layer whose
    // onTouchEvent takes the event is selected on down, without notify, or loses isSelected on up.
    fun handleTouchEvent(ev: MotionEvent): Boolean {
        if (inputLocked || !touchEnabled) {
            return true
        }

        dispatchTouchToLayers(ev, true)
        layers.forEach { layer ->
            if (layer.onTouchEvent(ev)) {
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    selectLayer(layer, false, notify = false)
                } else if (ev.action == MotionEvent.ACTION_UP) {
                    layer.isSelected = false
                }
                return true
            }
        }
        return ev.action == MotionEvent.ACTION_DOWN
    }

    // Puts a video into a fill layer, with the history and ratio scheme of replaceLayerImage.
    // Here, though, onRatioChanged is sent whether or not history is written, and the video range
    // and repeat flag are stored in the new file.
    private fun replaceLayerFillWithVideo(
        layer: FillLayer,
        uri: Uri?,
        path: String?,
        videoStart: Long,
        videoEnd: Long,
        addToHistory: Boolean = true,
        simpleStyleId: Int = 0,
        updateSize: Boolean = true,
        repeatVideo: Boolean = true
    ) {
        val photoPath = PhotoPath.create(path, uri.toString())!!
        val isEnhancedVideo =
            PresetKeyResolver.isPosterVideo(photoPath) && AppConstants.isNotProBuild
        val styleKey: KeyStreamCipher? =
            if (isEnhancedVideo) {
                if (simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(
                    simpleStyleId
                )
            } else {
                null
            }
        val currentVideoInfo = VideoFrameHelper.getDimensions(photoPath, cipher = styleKey)
        val isSameRatio = Math.abs(measuredWidth.toFloat() / measuredHeight - currentVideoInfo[0].toFloat() / currentVideoInfo[1]) < 0.01

        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addHistoryItem(
                        layer.createHistoryItem("REPLACE")
                    )
                } else {
                    addHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            layer.createHistoryItem("REPLACE"),
                            RatioHistoryItem(
                                "RATIO",
                                layer.style,
                                measuredWidth.toFloat() / measuredHeight
                            ),
                        )
                    )
                }
            } else {
                addHistoryItem(
                    layer.createHistoryItem("REPLACE")
                )
            }
        }

        layer.setPhotoId(simpleStyleId)
        val oldStyle = layer.style
        layer.style = StyleFile("", oldStyle.maskName, path ?: "", uri?.toString() ?: "", oldStyle.type, 0, oldStyle.layerIndex, oldStyle.pageIndex, oldStyle.uuid)
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd
        layer.style.repeatVideo = repeatVideo
        layer.initFill()

        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addCommonHistoryItem(
                        layer.createHistoryItem("REPLACE")
                    )
                } else {
                    addCommonHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            layer.createHistoryItem("REPLACE"),
                            RatioHistoryItem(
                                "RATIO",
                                layer.style,
                                currentVideoInfo[0].toFloat() / currentVideoInfo[1]
                            ),
                        )
                    )
                }
            } else {
                addCommonHistoryItem(
                    layer.createHistoryItem("REPLACE")
                )
            }
        }
        if (updateSize && !isSameRatio) {
            ratioListener?.onRatioChanged(currentVideoInfo[0].toFloat() / currentVideoInfo[1], false)
        }
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
        }
        dispatchLayerState(layer)
    }

    // Swaps layerIndex with the layer just below in draw order, bracketed by a pair of history
    // entries for both, then reorders. Example: the selection at index 7 and the layer below at
    // index 5 become 5 and 7. At the bottom only the controls update.
    fun moveSelectedBackward() {
        val selectedLayer = selected ?: return
        val selectedIndex = layers.indexOf(selectedLayer)
        if (selectedIndex > 0) {
            val selectedLayerIndex = selectedLayer.style.layerIndex
            val downLayer = layers[selectedIndex - 1]
            addHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to downLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            selectedLayer.setIndex(downLayer.style.layerIndex)
            downLayer.setIndex(selectedLayerIndex)
            addCommonHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to downLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            reorderLayers()
            invalidate()
        }
        updateLayerControls(selectedLayer)
    }

    // Moves a layer by rewriting layerIndex as list position + 1, and the layers in between shift
    // by one step. Example: moving position 1 to 3 gives the moved layer index 4, and positions 2
    // and 3 get indexes 2 and 3, one below their old position + 1. Only the moved layer is written
    // to history.
    fun moveLayer(oldPosition: Int, newPosition: Int) {
        val currentLayer = layers[oldPosition]
        if (oldPosition < layers.size && newPosition < layers.size) {
            addHistoryItem(currentLayer.createHistoryItem("CHANGE_LAYER"))
            currentLayer.setIndex(newPosition + 1)
            // Shift the layers between the old and the new position by one step
            if (oldPosition < newPosition) {
                for (i in oldPosition + 1..newPosition) {
                    layers[i].setIndex(i)
                }
            } else {
                for (i in newPosition until oldPosition) {
                    layers[i].setIndex(i + 2)
                }
            }
            addCommonHistoryItem(currentLayer.createHistoryItem("CHANGE_LAYER"))
        }
        updateLayerControls(selected)
    }

    // Only a photo selection takes the video, with the given range, with history and with the
    // current style (id 0).
    fun setSelectedVideo(uri: Uri, videoStart: Long, videoEnd: Long) {
        val selected = this.selected
        if (selected is PhotoLayer) {
            replaceLayerWithMaskedVideo(selected, uri, null, videoStart, videoEnd, true, 0)
        }
    }

    // New fill covering the whole view at alpha 127, one index above the first layer with a page
    // index, or above Int.MAX_VALUE / 2 when there is none. An empty lastColor falls back to the
    // default colour resource. The before-entry is REMOVE and the after-entry ADD.
    fun addFillLayer(defaultPageIndex: Int, lastColor: String) {
        val lastLayer = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)
        val style = StyleFile(
            name = "",
            type = FileType.FILL,
            layerIndex = layerIndex + 1,
            pageIndex = pageIndex,
            uuid = UUID.randomUUID(),
            x1 = 0f,
            y1 = 0f,
            x2 = width.toFloat(),
            y2 = height.toFloat(),
            color = if (lastColor.isEmpty()) {
                ColorUtils.toHexString(ContextCompat.getColor(context, R.color.defaultColor))
            } else {
                lastColor
            },
            alpha = 127
        )

        // createLayer gives a FillLayer for the FILL type, so this cast holds.
        val fill = createLayer(style) as FillLayer

        setSelected(fill)
        addHistoryItem(fill.createHistoryItem("REMOVE"))
        addCommonHistoryItem(fill.createHistoryItem("ADD"))
    }

    // Mirror of moveSelectedBackward with the layer just above; at the top only the controls
    // update.
    fun moveSelectedForward() {
        val selectedLayer = selected ?: return
        val selectedIndex = layers.indexOf(selectedLayer)
        if (selectedIndex < layers.size - 1) {
            val selectedLayerIndex = selectedLayer.style.layerIndex
            val upLayer = layers[selectedIndex + 1]
            addHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to upLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            selectedLayer.setIndex(upLayer.style.layerIndex)
            upLayer.setIndex(selectedLayerIndex)
            addCommonHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to upLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            reorderLayers()
            invalidate()
        }
        updateLayerControls(selectedLayer)
    }

    fun addGifLayer(path: String, defaultPageIndex: Int) {
        val lastLayer: StyleLayer<*, *>? = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)
        // The path must have a parent directory; the StyleFile stores the file name and that
        // directory with a trailing separator.
        val file = File(path)
        val styleFile: StyleFile
        styleFile = StyleFile(
            file.name,
            "",
            file.parentFile!!.absolutePath + File.separator,
            "",
            FileType.GIF,
            0,
            layerIndex + 1,
            pageIndex,
            UUID.randomUUID()
        )
        val layer = createLayer(styleFile) as StyleGifLayer
        setSelected(layer)
        addHistoryItem(layer.createHistoryItem("REMOVE"))
        addCommonHistoryItem(layer.createHistoryItem("ADD"))
    }

    // Central factory for new layers. It builds the class that fits the item and, on success,
    // locks the layer when attached is set, adds it, reorders and tells the visibility and
    // selection listeners. It returns null for an SVG without data and for a StyleFile type it
    // does not handle. Sizes default to the measured view size.
    @JvmOverloads
    fun createLayer(
        styleItem: StyleItem,
        layerWidth: Int? = null,
        layerHeight: Int? = null,
        fromHistoryChanging: Boolean = false
    ): StyleLayer<*, *>? {
        val targetWidth = layerWidth ?: measuredWidth
        val targetHeight = layerHeight ?: measuredHeight
        var layer: StyleLayer<*, *>? = null

        if (styleItem is StyleText) {
            layer = TextLayerFactory.createLayer(
                context,
                styleItem,
                targetWidth,
                targetHeight,
                pageWidth,
                pageHeight,
                attached,
                this,
            ).apply {
                // New text gets canvasWidth and canvasHeight, the view's left and top, as margins.
                component.setMargins(canvasWidth, canvasHeight)
                component.addObserver(this@StylePageLayout)
            }
        } else if(styleItem is StyleTextList) {
            layer = TextListLayer(
                context,
                styleItem,
                targetWidth,
                targetHeight,
                pageWidth,
                pageHeight,
                this,
                attached,
                !fromHistoryChanging,
            )
        } else if (styleItem is StyleFile) {
            when (styleItem.type) {
                FileType.ELEMENT -> {
                    val element = SvgLayerElement(
                        context,
                        styleItem,
                        targetWidth,
                        targetHeight,
                        pageWidth,
                        pageHeight,
                        true,
                    )
                    layer = element
                    element.svgView.addObserver(this)
                    // SVG content is sized to the view's left and top offsets, as setStylePage
                    // also does.
                    element.svgView.setContentSize(canvasWidth, canvasHeight)

                    // An SVG that failed to load yields no layer, so it is not added to layers
                    // and null is returned.
                    if (!element.svgView.hasLayerData()) {
                        layer = null
                    }
                }
                FileType.MASKED_PHOTO,
                FileType.FREE_PHOTO,
                FileType.MASKED_VIDEO -> {
                    layer = PhotoLayer(
                        context = context,
                        styleItem = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        pageWidth = pageWidth,
                        pageHeight = pageHeight,
                    ).also {
                        it.addObserver(this)
                    }
                }
                FileType.FILL -> {
                    layer = FillLayer(
                        context = context,
                        styleItem = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        pageWidth = pageWidth
                    )
                }
                FileType.GIF -> {
                    layer = StyleGifLayer(
                        context = context,
                        styleItem = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        stylePageWidth = pageWidth
                    ).also {
                        it.gifComponent.addObserver(this)
                    }
                }
            }
        } else if (styleItem is StyleWatermark) {
            layer = WatermarkLayer(
                context = context,
                styleItem = styleItem,
                width = targetWidth,
                height = targetHeight,
                stylePageWidth = pageWidth,
                stylePageHeight = pageHeight,
            ).also {
                it.textLayer.addObserver(this)
            }
        } else if (styleItem is StyleBackground) {
            layer = BackgroundLayer(
                context = context,
                styleItem = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
            ).also {
                it.backgroundComponent.addObserver(this)
            }
        } else if (styleItem is StyleShape) {
            layer = ShapeLayer(
                context = context,
                styleItem = styleItem,

                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
            ).also {
                it.shapeComponent.addObserver(this)
            }
        }

        if (layer != null) {
            // The non-null assertions hold because the layer was checked just above.
            layer!!.isLocked = attached
            layers.add(layer!!)
            reorderLayers()
            visibilityListener?.onVisibilityChanged(hasAnimationLayers())
            layerChangeListener?.onLayerSelected(layer)
        }
        // The help listener is asked unless a new text is added outside history changes; a fill
        // with a colour asks for no help.
        if (styleItem !is StyleText || fromHistoryChanging) {
            helpListener?.showHelpIfNeeded(
                !(styleItem is StyleFile && styleItem.type == FileType.FILL && styleItem.color.isNotEmpty())
            )
        }
        return layer
    }

    // Without own colours, the colours of the style the first photo or fill layer came from are used
    fun resolveBackgroundColor(style: Style, styleBgColor: Int): Int {
        // A colour whose alpha is 0 is made opaque by OR-ing 0xFF000000: 0x00336699 becomes
        // 0xFF336699. The page's own style colours win over those of the layer's pack.
        return if (style.colors.isEmpty()) {
            val styleId = layers.find { it is PhotoLayer && it.layerIndex != 0 || it is FillLayer && it.layerIndex != 0 }?.let {
                when (it) {
                    is PhotoLayer -> {
                        it.layerIndex
                    }
                    is FillLayer -> {
                        it.layerIndex
                    }
                    else -> {
                        0
                    }
                }
            } ?: return styleBgColor

            if (styleId != 0) {
                val background = StudioLib.getPacksStore().getPack(styleId).content as Style
                if (background.colors.isEmpty()) {
                    styleBgColor
                } else {
                    if (Color.alpha(background.colors[0]) == 0) {
                        background.colors[0] or 0xFF000000.toInt()
                    } else background.colors[0]
                }
            } else {
                styleBgColor
            }
        } else {
            if (Color.alpha(style.colors[0]) == 0) {
                style.colors[0] or 0xFF000000.toInt()
            } else {
                style.colors[0]
            }
        }
    }

    // Places a new free photo centred on the page. The size is read limited to the page's longer
    // side, then scaled by view width over page width. A photo that fits is shown at 45%, and one
    // that overflows is scaled to fit. Example: page 1000x1000, view 500 wide, a 1000x667 read
    // gives 500x333.5, shown at 45% as 225x150 centred at (500, 500).
    fun addPhotoLayer(uri: Uri?, defaultPageIndex: Int, segmentationApplied: Boolean) {
        val lastLayer = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)

        val canvasScale = width.toFloat() / pageWidth
        val photoSize = BitmapUtils.getScaledSize(PhotoPath.of(null, uri.toString()), 0, max(pageWidth, pageHeight))
        val photoWidth = photoSize[0] * canvasScale
        val photoHeight = photoSize[1] * canvasScale

        val photoBounds = RectF(0f, 0f, photoWidth, photoHeight)
        val pageBounds = RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())
        var scale = 0.45f
        val transform = Matrix()
        if (!pageBounds.contains(photoBounds)) {
            scale = if (pageBounds.width() < photoBounds.width() && pageBounds.height() < photoBounds.height()) {
                min(pageBounds.width() / photoBounds.width(), pageBounds.height() / photoBounds.height())
            } else if (pageBounds.width() < photoBounds.width()) {
                pageBounds.width() / photoBounds.width()
            } else if (pageBounds.height() < photoBounds.height()) {
                pageBounds.height() / photoBounds.height()
            } else {
                0.45f
            }
        }
        transform.preScale(scale, scale, photoBounds.centerX(), photoBounds.centerY())
        transform.postTranslate((pageWidth - photoBounds.width()) / 2, (pageHeight - photoBounds.height()) / 2)
        transform.mapRect(photoBounds)
        val style = StyleFile(
            name = "",
            uri = uri?.toString()!!,
            type = FileType.FREE_PHOTO,
            layerIndex = layerIndex + 1,
            pageIndex = pageIndex,
            uuid = UUID.randomUUID(),
            x1 = photoBounds.left,
            y1 = photoBounds.top,
            x2 = photoBounds.right,
            y2 = photoBounds.bottom
        )
        style.segmentationApplied = segmentationApplied
        val layer = createLayer(style)
        setSelected(layer!!)
        addHistoryItem(layer.createHistoryItem("REMOVE"))
        addCommonHistoryItem(layer.createHistoryItem("ADD"))
    }

    // True when any layer is drawn, that is, when there is a selection.
    fun hasEditableLayer(): Boolean {
        if (layers?.isEmpty() == true) return false
        layers?.forEach { if (it.isDrawn) return true }
        return false
    }

    private var isReady: Boolean = false

    private var layerSelectListener: LayerSelectListener? = null


    private var isProcessing: Boolean = false

    // Shape bounds are fractions of the view. A circle is half the shorter side and centred; any
    // other shape takes the middle box from 0.25 to 0.75. Example: in a 1000x500 view the circle
    // spans x 0.375 to 0.625 and y 0.25 to 0.75, 250x250 px.
    fun addShapeLayer(defaultPageIndex: Int, @ColorInt shapeColor: Int, shapeType: ShapeType):
            ShapeLayer {
        refreshLayerSelection()
        val selected = layers.lastOrNull()
        val index = (selected?.style?.layerIndex ?: (Int.MAX_VALUE / 2)) + 1
        val style: StyleShape = if (shapeType == ShapeType.CIRCLE) {
            val x0: Float
            val x1: Float
            val y0: Float
            val y1: Float
            if (measuredWidth > measuredHeight) {
                val border =
                    1.0f - (measuredHeight / 2f) / measuredWidth
                x0 = border / 2
                x1 = x0 + (measuredHeight / 2f / measuredWidth)
                y0 = 0.25f
                y1 = 0.75f
            } else {
                val border =
                    1.0f - (measuredWidth / 2f) / measuredHeight
                x0 = 0.25f
                x1 = 0.75f
                y0 = border / 2
                y1 = y0 + (measuredWidth / 2f / measuredHeight)
            }
            StyleShape(
                type = shapeType.ordinal,
                x1 = x0,
                y1 = y0,
                x2 = x1,
                y2 = y1,
                shapeColor = shapeColor,
                layerIndex = index
            )
        } else {
            StyleShape(
                type = shapeType.ordinal,
                x1 = 0.25f,
                y1 = 0.25f,
                x2 = 0.75f,
                y2 = 0.75f,
                shapeColor = shapeColor,
                layerIndex = index
            )
        }

        style.pageIndex = defaultPageIndex
        val layer = createLayer(style) as ShapeLayer
        layer.shapeComponent.addObserver(this)
        // Selected with notify, so dataSource hears of the change.
        selectLayer(layer, false, true)
        return layer
    }

    /**
     * Add layer for svg sticker
     * @param stickerId Sticker id
     * @param defaultPageIndex page number
     * @param styledCookie cookie that should be applyed to svg layer
     * @param setSelected if layer should be selected
     * @param isNewSticker If sticker is new
     * @param withoutStyle if the style pack is not required
     * @return new svg layer
     */
    fun addSticker(
        stickerId: Int,
        defaultPageIndex: Int,
        styledCookie: SvgCookies?,
        setSelected: Boolean,
        isNewSticker: Boolean,
        withoutStyle: Boolean
    ): SvgLayerElement? {
        // An unknown sticker id gives null before anything is created.
        val clipart = StickersStore.getInstance().getClipart(stickerId) ?: return null
        // Placed one index above the last layer with a page index.
        val selected = layers.findLast {
            it.style.pageIndex != -1
        }
        val pageIndex = selected?.style?.pageIndex ?: defaultPageIndex
        val index = (selected?.style?.layerIndex ?: (Int.MAX_VALUE / 2)) + 1
        val style = StyleFile(
            if (clipart.filePath.isNullOrEmpty()) "" else {
                File(clipart.filePath).let {
                    if (clipart is MultiClipart) "" else it.name
                }
            },
            "",
            if (clipart.filePath.isNullOrEmpty()) "" else {
                val file = File(clipart.filePath)
                if (clipart is MultiClipart) clipart.filePath
                else file.parentFile.absolutePath + File.separator
            },
            clipart.path ?: ""
        ).also {
            it.stickerId = stickerId
            it.type = FileType.ELEMENT
            it.layerIndex = index
            it.pageIndex = pageIndex
        }
        val pack = StudioLib.getPacksStore().getPack(styleId)
        // A missing pack aborts only when the style's colours are needed.
        if (pack == null && !withoutStyle) {
            Logger.error(
                IllegalStateException("pack must not be null"), "styleId %s, isStoreInitialized %s, intentStyleId %s",
                styleId,
                StudioLib.getPacksStore().isReady(),

                ((context as Activity).intent?.getIntExtra("PACKAGE_ID", 0)))
            return null
        }
        val layer = createLayer(style) as? SvgLayerElement
        layer?.let {
            // Without a cookie, a single-colour sticker takes the style's first colour, made
            // opaque if its alpha is 0; with a cookie, the cookie's settings are applied.
            if (styledCookie == null) {
                val picture = it.svgView.layerData.picture
                if (picture?.isSingleColor() == true && !withoutStyle) {
                    val style = pack.content as Style
                    if (style.colors.isNotEmpty()) {
                        val newColor = style.colors[0]
                        val newColorWithAlpha = if (Color.alpha(newColor) == 0) {
                            newColor or 0xff000000.toInt()
                        } else newColor
                        it.svgView.setColor(newColorWithAlpha)
                    }
                }
            } else {
                it.svgView.applyCookies(styledCookie)
            }
            if (setSelected) {
                setSelected(it)
            }
            addHistoryItem(it.createHistoryItem("REMOVE"))

            val pic = it.svgView.layerData.picture
            if (pic != null && pic.isSingleColor()) {
                it.svgView.setColor(ResourceUtils.getAttrColor(context, R.attr.colorStickerDefault))
            }
            addCommonHistoryItem(it.createHistoryItem("ADD"))
        }
        return layer
    }

    /**
     * Callback that should be overrided in children classes if some additional actions needed
     */
    open fun onLayersChanged() {
        //no-op by default
    }

    // Shorthand for setSelectedLayer with notify set.
    fun setSelected(layer: StyleLayer<*, *>?) = setSelectedLayer(layer, true)

    // Ignored while the shift menu is open. During an aligning session a null selection is also
    // ignored, so aligning cannot clear the selection.
    fun setSelectedLayer(selectedLayer: StyleLayer<*, *>?, notify: Boolean) {
        if (shiftMenuOpened) return

        if (selectedLayer != null || mainAligningLayer == -1) {
            selectLayer(selectedLayer, isFromHistory = false, notify = notify)
        }
    }

    /**
     * Add text layer
     * @param defaultPageIndex default page number for new layer
     * @param setSelected if new layer should be selected
     * @return new text layer
     */
    fun addTextLayer(
        defaultPageIndex: Int,
        @ColorInt styleBgColor: Int,
        setSelected: Boolean
    ): StyleTextLayer<BaseTextCookie>? {
        // Stops video playback on the UI thread before the new layer is made.
        refreshLayerSelection()
        val layer = createLayer(
            createDefaultText(
                defaultPageIndex = defaultPageIndex,
                styleBgColor = styleBgColor
            )
        ) as StyleTextLayer<BaseTextCookie>
        if (setSelected) selectLayer(layer, isFromHistory = false, notify = false)
        return layer
    }

    // Moves the isDrawn mark. Reselecting the current layer does nothing unless layersLocked is
    // set; then that flag is cleared and the previous selection is reported as null. The previous
    // selection, not the new one, goes to dataSource when notify is set, else to previousListener.
    // Passing null just clears the current mark.
    fun selectLayer(selectedLayer: StyleLayer<*, *>?, isFromHistory: Boolean, notify: Boolean) {
        if (shiftMenuOpened) return

        if (selectedLayer != null && layers.isEmpty()) {
            layersLocked = true
        }
        var selected = layers.firstOrNull {
            it.isDrawn
        }
        if (selected == selectedLayer && selectedLayer != null) {
            if (!layersLocked) return
            layersLocked = false
            selected = null
        }

        selectedLayer?.isDrawn = true

        if (selected != selectedLayer) {
            selected?.isDrawn = false
            selected?.isEditing = false
        }

        if (notify) {
            dataSource?.onHistoryChanged(selected, isFromHistory)
        } else {
            previousListener?.onPreviousChanged(selected)
        }
        postUiUpdate { invalidate() }
    }

    /**
     * Add text list layer
     * @param defaultPageIndex default page number for new layer
     * @param textList columns of text cells to be placed on TextListLayer
     * @return new text list layer
     */
    fun addTextListLayer(
        defaultPageIndex: Int,
        @ColorInt styleBgColor: Int,
        textList: List<TextColumn>,
        textListType: TextListType
    ): TextListLayer {
        // Stops video playback on the UI thread before the list is built.
        refreshLayerSelection()
        val listTextColumn = ArrayList<TextListColumn>()

        val paddingWidth = resources.getDimensionPixelSize(R.dimen.text_list_column_padding).toFloat() / 2
        // Columns share the width after padding: width 1000, padding 24 (half 12) and 3 columns
        // give (1000 − 12 × 2 × 3) / 3 ≈ 309.3.
        val textWidth = (width - paddingWidth * 2 * textList.size) / textList.size

        //select font name
        val fontNameList = StyleText.DEFAULT_FONT_NAMES.toMutableList().also {
            if (textListType == TextListType.PRICE) {
                it.remove("Blogger Sans-Bold.ttf")
            }
        }
        val fontName = fontNameList.random()
        val lastFontId = StyleText.getLastSelectedFontId()

        var columnIndex = 0
        textList.forEach { column ->
            val textListText = ArrayList<StyleText>()
            column.textList?.forEach {
                textListText.add(
                    TextListLayer.createText(
                        stylePageLayout = this,
                        layerIndex = columnIndex,
                        text = it.text, maxWidth = textWidth.toInt(), isTextCellSelected = it.isSelected,
                        fontName = if (textListType == TextListType.PRICE && columnIndex == 1) {
                            "Blogger Sans-Bold.ttf"
                        } else fontName,
                        fontId = if (lastFontId == -1 ||
                            (textListType == TextListType.PRICE && columnIndex == 1)) -1
                        else lastFontId,
                        alignment = if (textListType == TextListType.PRICE && columnIndex == 1) "right" else "left",
                        styleBgColor = styleBgColor
                    )
                )
            }
            // Precondition: every column has a uuid.
            listTextColumn.add(TextListColumn(textListText, column.uuid!!))
            columnIndex++
        }

        val selected = layers.lastOrNull()
        val index = (selected?.style?.layerIndex ?: (Int.MAX_VALUE / 2)) + 1
        val style = StyleTextList(
            listTextColumn,
            0f,
            0f,
            0f,
            BaseTextComponent.CaseState.FIRST_BIG.ordinal,
            textListType.ordinal,
            false,
            false,
            false,
            null,
            index
        ).also {
            it.pageIndex = defaultPageIndex
        }
        val layer = createLayer(style) as TextListLayer
        selectLayer(layer, isFromHistory = false, notify = false)
        return layer
    }

    // Attaches videoView to the layer, or to the page's first video layer when null, and sets the
    // layer's preview flag to the opposite of enabled. The video view is shown when enabled is
    // false. Returns whether videoView accepted the layer's file, and false when there is no
    // videoView.
    fun setLayerVideoEnabled(enabled: Boolean, layer: StyleLayer<*, *>?): Boolean {
        val target = layer ?: getVideoLayer()
        val videoView = videoView ?: return false
        var isVideoViewAttached = false

        when (target) {
            is PhotoLayer -> {
                isVideoViewAttached = videoView.applyStyleFile(target.style, target.layerIndex)
                target.setVideoView(videoView)
                target.previewing = !enabled
            }
            is BackgroundLayer -> {
                isVideoViewAttached = videoView.applyBackground(target.style, target.layerIndex)
                target.setVideoView(videoView)
                target.isVideoEnabled = !enabled
            }
        }
        setVideoVisible(!enabled)
        invalidate()
        return isVideoViewAttached
    }

    // True unless the selected photo or fill already has this uri, or the selected SVG's texture
    // came from it; any other selection gives true.
    fun hasDifferentUri(uri: Uri?): Boolean {
        val layer = selected
        when (layer) {
            is PhotoLayer -> {
                return layer.style.uri != uri?.toString()
            }
            is FillLayer -> {
                return layer.style.uri != uri?.toString()
            }
            is SvgLayerElement -> {
                val path = TextureRepository.getInstance().getTexturePhotoPath(layer.svgView.textureId)
                if (path != null && path.uri == uri?.toString()) {
                    return false
                }
            }
        }
        return true
    }

    // Only stops video playback, on the UI thread.
    fun refreshLayerSelection() {
        postUiUpdate { stopVideo() }
    }

    interface OnTransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface RatioListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)

        fun onRatioChangeFinished()
    }

    /**
     * Creates the layers of the page: background, files, texts, text lists, shapes and watermark.
     * Does nothing but remember [styleId] if the page already has layers.
     *
     * @param styleId the id of the style the page belongs to
     * @param stylePage the page to set the layers for
     * @param selectedPhoto the photo loaded into the first masked photo file
     * @param animationEditor flag indicating whether the layers will be used in the animation editor
     * @param styleFiles files of the style that may span several pages
     * @param isPhotoBook flag indicating whether the layers are for a photo book
     */
    fun setStylePage(
        styleId: Int,
        stylePage: StylePage,
        selectedPhoto: Uri?,
        animationEditor: Boolean,
        styleFiles: List<StyleFile>?,
        allStyleWidth: Int,
        isPhotoBook: Boolean
    ) {
        // The style id is stored even when layers already exist and nothing else changes.
        this.styleId = styleId
        // While layers holds anything, only styleId changes, and the page, photo and files passed
        // in are ignored.
        if (layers.isEmpty()) {
            // addedLayers collects just this build, so it is emptied to avoid adding an earlier
            // batch to layers again.
            addedLayers.clear()
            layersLocked = isPhotoBook
            val width = measuredWidth
            val height = measuredHeight
            // The view's left and top offsets are kept as canvasWidth and canvasHeight and used as
            // the grid origin and text margins.
            canvasWidth = left
            canvasHeight = top
            if (GridPainter.instance != null) {
                GridPainter.setGridBounds(
                    canvasWidth.toFloat(),
                    canvasHeight.toFloat(),
                    canvasWidth + width.toFloat(),
                    canvasHeight + height.toFloat()
                )
            }
            this.stylePage = stylePage
            // A watermark page with a chosen photo uses the view size as page size, so pageScale
            // is 1.
            if (stylePage.watermark != null && selectedPhoto != null) {
                pageWidth = width
                pageHeight = height
            } else {
                pageWidth = stylePage.width
                pageHeight = stylePage.height
            }

            pageScale = width.toFloat() / pageWidth
            val background = stylePage.background
            if (background != null) {
                val backgroundLayer = BackgroundLayer(
                    context,
                    background,
                    width, height, pageWidth
                )
                backgroundLayer.isLocked = attached
                backgroundLayer.backgroundComponent.addObserver(this)
                addedLayers.add(backgroundLayer)

                // A background from a style pack whose first file is a video is replaced by that
                // video, without history or ratio change. Any other background hooks videoView up
                // on the main dispatcher.
                when {
                    (background.simpleStyleId != 0) -> {
                        val simpleStyle = StudioLib.getPackageStore().getPack(background.simpleStyleId).content as Style
                        if (simpleStyle.pages.size > 0 && simpleStyle.pages[0].files.size > 0) {
                            val file = simpleStyle.pages[0].files[0]
                            if (file.isVideo()) {
                                val videoPath = file.path + file.name
                                val videoStyleId = background.simpleStyleId
                                replaceVideoLayer(
                                    backgroundLayer,
                                    Uri.fromFile(File(videoPath)),
                                    videoPath,
                                    file.videoStart,
                                    file.videoEnd,
                                    false,
                                    videoStyleId,
                                    false
                                )
                            }
                        }
                    }

                    else -> {
                        coroutineScope.launch(Dispatchers.Main) {
                            videoView?.let {
                                it.applyBackground(
                                    backgroundLayer.style,
                                    backgroundLayer.layerIndex
                                )
                                backgroundLayer.setVideoView(it)
                            }
                        }
                    }
                }
                layerChangeListener?.onLayerSelected(backgroundLayer)
            }

            // Style files are taken when they start on this page or span it: slide 2 with
            // slidesCount 3 covers pages 2, 3 and 4.
            styleFiles?.let {
                val matrix = Matrix()
                it.forEach { styleFile ->
                    if (styleFile.slide == stylePage.id ||
                        styleFile.slide < stylePage.id && styleFile.slide + styleFile.slidesCount > stylePage.id
                    ) {
                        when (styleFile.type) {
                            FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                                // A file spanning several pages is shifted so that this page shows its own part
                                val x = -((stylePage.id - styleFile.slide) * stylePage.width).toFloat()
                                // Example: on page 3 with width 1000, a file from slide 2 is 3000
                                // wide and shifted by −1000, mask included.
                                val layer = PhotoLayer(
                                    context,
                                    styleFile.duplicate(),
                                    stylePage.width * styleFile.slidesCount,
                                    height,
                                    pageWidth,
                                    pageHeight
                                )
                                layer.isLocked = attached
                                layer.addObserver(this)
                                matrix.reset()
                                matrix.postTranslate(x, 0f)
                                layer.maskRect.let { rect -> matrix.mapRect(rect) }
                                layer.onPan(x, 0f)
                                addedLayers.add(layer)
                            }
                            else -> Logger.log(":::: Global layers not support this type of file")
                        }
                    }
                }
            }
            stylePage.files.forEachIndexed { index, styleFile ->
                when (styleFile.type) {
                    FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                        val layer = PhotoLayer(
                            context,
                            styleFile.duplicate(),
                            width, height, pageWidth, pageHeight
                        )
                        layer.isLocked = attached
                        layer.addObserver(this)
                        addedLayers.add(layer)
                        // The base masked photo takes the selected photo, without history.
                        if (styleFile.layerIndex == 1 && styleFile.type == FileType.MASKED_PHOTO && selectedPhoto != null) {
                            replaceLayerContent(layer, selectedPhoto, null, false, 0, -1, false, false)
                        }
                        if (styleFile.type == FileType.MASKED_VIDEO) {
                            coroutineScope.launch(Dispatchers.Main) {
                                videoView?.let {
                                    it.applyStyleFile(styleFile, layer.layerIndex)
                                    layer.setVideoView(it)
                                    invalidate()
                                }
                            }
                        }
                        layerChangeListener?.onLayerSelected(layer)
                    }
                    FileType.ELEMENT -> {
                        val layer = SvgLayerElement(
                            context,
                            styleFile.duplicate(),
                            width,
                            height,
                            pageWidth,
                            pageHeight
                        )
                        layer.isLocked = attached
                        if (layer.svgView.hasLayerData()) {
                            layer.svgView.setContentSize(canvasWidth, canvasHeight)
                            layer.svgView.addObserver(this)
                            addedLayers.add(layer)
                            layerChangeListener?.onLayerSelected(layer)
                        }
                    }
                    FileType.FILL -> {
                        val layer = FillLayer(
                            context,
                            styleFile.duplicate(),
                            width,
                            height, pageWidth
                        )
                        addedLayers.add(layer)
                        layerChangeListener?.onLayerSelected(layer)
                    }
                    FileType.GIF -> {
                        val layer = StyleGifLayer(
                            context,
                            styleFile.duplicate(),
                            width, height, pageWidth
                        )
                        layer.isLocked = attached
                        layer.gifComponent.addObserver(this)
                        // Files without a z-index are ordered by their position in the page
                        if (layer.style.layerIndex == 0) {
                            // Example: the third file, index 2, gets Int.MAX_VALUE / 3 + 2.
                            layer.style.layerIndex = index + (Int.MAX_VALUE / 3)
                        }

                        addedLayers.add(layer)
                        layerChangeListener?.onLayerSelected(layer)
                    }
                }
            }

            stylePage.strings?.forEach {
                val layer = TextLayerFactory.createLayer(
                    context,
                    it.copy(),
                    width,
                    height,
                    pageWidth,
                    pageHeight,
                    attached,
                    this
                )
                layer.textComponent.setMargins(canvasWidth, canvasHeight)
                layer.textComponent.addObserver(this)
                addedLayers.add(layer)
                layerChangeListener?.onLayerSelected(layer)
            }

            stylePage.textLists?.forEach {
                val layer = TextListLayer(
                    context,
                    it.copy(), width, height, pageWidth, pageHeight, this, attached
                )
                addedLayers.add(layer)
            }

            stylePage.shapes?.forEach {
                val layer = ShapeLayer(
                    context,
                    it.copy(), width, height, pageWidth, pageHeight
                )
                layer.shapeComponent.addObserver(this)
                addedLayers.add(layer)
            }

            stylePage.watermark?.let {
                val watermarkLayer = WatermarkLayer(
                    context,
                    it, width, height, pageWidth, pageHeight
                )
                watermarkLayer.isLocked = attached
                watermarkLayer.isSelected = true
                watermarkLayer.textLayer.addObserver(this)
                addedLayers.add(watermarkLayer)
                layerChangeListener?.onLayerSelected(watermarkLayer)

                if (it.logo.isNotEmpty()) {
                    val watermarkElement = watermarkLayer.createLogoStyleFile()
                    if (watermarkElement != null) {
                        watermarkElement.type = FileType.ELEMENT
                        // The watermark logo is placed at Int.MAX_VALUE / 2 and marked as part of
                        // the watermark.
                        watermarkElement.layerIndex = Int.MAX_VALUE / 2
                        val svgLayer = SvgLayerElement(
                            context,
                            watermarkElement, width, height, pageWidth, pageHeight
                        )
                        svgLayer.isLocked = attached
                        svgLayer.setPartOfWatermark(true)
                        if (svgLayer.svgView.hasLayerData()) {
                            svgLayer.svgView.addObserver(this)
                            addedLayers.add(svgLayer)
                            layerChangeListener?.onLayerSelected(svgLayer)
                        }
                    }
                }
            }

            if (isAttached) {
                // When the view is attached, every new layer is fixed before it becomes visible in
                // layers.
                addedLayers.forEach {
                    it.isInteractive = true
                }
            }
            // layers is a CopyOnWriteArrayList, so addAll publishes the whole batch in one copy.
            // Readers iterating it see either none or all of the new layers.
            layers.addAll(addedLayers)
            reorderLayers()

            // If a drag flag is still set, the first selected layer is selected again on the main
            // dispatcher after the build.
            if (isInitialized) {
                coroutineScope.launch(Dispatchers.Main) {
                    setSelected(layers.firstOrNull { it.isSelected })
                }
            }
            if (animationEditor && !isPhotoBook) {
                startAnimationEditing()
            }
            onLayersChanged()
            // Visibility here follows hasEditableLayer; the other paths use hasAnimationLayers.
            visibilityListener?.onVisibilityChanged(hasEditableLayer())
            postInvalidate()
            helpListener?.showHelpIfNeeded(true)
        }
    }

    /**
     * Clears the selection of all layers in the page.
     */
    fun clearSelection() {
        val clearedLayers = layers.map { layer ->
            if (layer.isSelected) layer.isSelected = false
            // The selection is the drawn layer (see getSelected), so its mark goes as well.
            layer.isDrawn = false
        }
        // Stops video playback on the UI thread.
        pendingLayers.clear()
        refreshLayerSelection()
        // map yields one entry per layer, so any layer at all causes a redraw.
        if (clearedLayers.isNotEmpty()) invalidate()
    }

    protected lateinit var doubleTapGestureDetector: GestureDetector
        private set

    // Gets touches on empty photo layers and short taps on filled, already drawn photo layers in
    // processStudioMotionEvent.
    var layerClickListener: LayerTouchListener? = null
        private set

    /** The page's size in page units (pageWidth, pageHeight), as callers and the saved state name it. */
    var stylePageWidth: Int
        get() = pageWidth
        set(value) { pageWidth = value }

    // Setter and getter for pageHeight, like stylePageWidth.
    var stylePageHeight: Int
        get() = pageHeight
        set(value) { pageHeight = value }

    protected var styleLeft = 0
        private set

    protected var styleTop = 0
        private set

    // New view width over page width, set by updateStylePageSize.
    var ratio: Float = 0f
        private set

    // layerIndex of the anchor layer of an aligning session, -1 when not aligning; while it is
    // set, taps toggle the other layers' isDirty instead of selecting them.
    var mainAligningLayer = -1

    // Topmost first, holding only layers with isOffsetApplied; rebuilt by reorderLayers and
    // setNotSelectedLayersTouchable.
    val touchableLayers = CopyOnWriteArrayList<StyleLayer<*, *>>()

    protected var fillColor = Color.WHITE
        private set

    // While true, setSelectedLayer and selectLayer return at once.
    private var isShiftMenuOpened = false

    val shiftMenuOpened: Boolean
        get() = isShiftMenuOpened

    var showAttachingLines: Boolean = false

    private lateinit var lazyAnchor: kotlin.Lazy<*>

    // Removes all pending handler callbacks, including a queued single-tap report, then forwards
    // to the Context's text double click listener for text or its text click listener for a text
    // list.
    protected open fun handleLayerDoubleTap(layer: StyleLayer<*, *>) {
        isTouchHandled = false
        handler.removeCallbacksAndMessages(null)
        if (layer is StyleTextLayer<*>) {
            (context as? TextDoubleClickListener)?.let {
                it.onTextDoubleClick()
                return
            }
        } else if (layer is TextListLayer) {
            (context as? TextClickListener)?.let {
                it.onTextClick()
            }
        }
    }

    // Detector callbacks: the touchable layer with that layerIndex gets isReady set here and
    // cleared in onDetached.
    override fun onAttached(elementId: Int, alignType: AlignType) {
        touchableLayers.firstOrNull { it.style.layerIndex == elementId }?.isReady = true
    }

    // Copies through a COMMON history item: the copy gets a new uuid (or withUUID) and a
    // layerIndex one higher, receives the same history and is shifted by shiftLeft and shiftTop. A
    // photo with a delegate whose thumbnail differs in size rescales the cookie: 512 against 1024
    // halves it. With index given, the copy takes it and is not selected.
    fun duplicateLayer(layer: StyleLayer<*, *>, shiftLeft: Float, shiftTop: Float, withUUID: UUID?, index: Int?): StyleLayer<*, *>? {
        val layerHistory = layer.createHistoryItem("COMMON")
        layerHistory.styleItem.uuid = withUUID ?: UUID.randomUUID()
        layerHistory.styleItem.layerIndex = layerHistory.styleItem.layerIndex + 1
        val newLayer = createLayer(layerHistory.styleItem)
        if (layer is PhotoLayer && layer.usesPhotoDelegate()) {
            layer.thumbnail?.let { thumbnail ->
                val size1 = thumbnail.run { Math.max(width, height) }
                val size2 = layer.run { Math.max(width, height) }

                if (size1 != size2) {
                    (layerHistory as PhotoHistoryItem).cookie.let { it.scale *= (size1.toFloat() / size2.toFloat()) }
                }
            }
        }

        newLayer?.let {
            it.applyHistory(layerHistory)
            it.onPan(shiftLeft, shiftTop)
            (it as? PhotoLayer)?.copyMaskPixels(layer as PhotoLayer)

            index?.let { idx -> it.setIndex(idx) }
            if (index == null) {
                setSelected(it)
            }
            addHistoryItem(it.createHistoryItem("REMOVE"))
            addCommonHistoryItem(it.createHistoryItem("ADD"))
        }

        return newLayer
    }

    // Replaces the content of addedLayers with a copy of layers and uses it as the source. Final
    // order: the layer with layerIndex 1, then global layers (pageIndex -1) by
    // LayerOrderComparator, then page layers by LayerPositionComparator.
    fun reorderLayers() {
        addedLayers.apply {
            clear()
            addAll(layers)
        }
        val simpleLayers = addedLayers.filter { it.style.layerIndex != 1 && it.style.pageIndex == -1 }.sortedWith(LayerOrderComparator()).toMutableList()
        val pageLayers = addedLayers.filter { it.style.layerIndex != 1 && it.style.pageIndex != -1 }.sortedWith(LayerPositionComparator())

        layers.apply {
            clear()
            addedLayers.firstOrNull { it.style.layerIndex == 1 }?.let {
                add(it)
            }
            addAll(simpleLayers)
            addAll(pageLayers)
        }

        // Reversed, so the touch loops try the topmost layer first.
        touchableLayers.apply {
            clear()
            addAll(layers.asReversed().asSequence().filter { it.isOffsetApplied })
        }

    }

    override fun onDetached(elementId: Int) {
        touchableLayers.firstOrNull { it.style.layerIndex == elementId }?.isReady = false
    }

    // Unregisters from EventBus only if registered, so repeated calls do not throw.
    open fun release() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    // Touch handling when attached is set. When the touch is on the selected layer's controls,
    // only drawn layers are tried; otherwise the topmost touchable layer whose onTouchMove takes
    // the event wins. An SVG or text selection with no editing layer left is cleared on a touch
    // off its controls. The return value follows the posters path.
    protected open fun processStudioMotionEvent(event: MotionEvent): Boolean {
        val selectedLayer = selected
        val isTouchOnControls = selectedLayer?.isShadowed == true

        if (handleControlsTouch(event, isTouchOnControls)) return true

        if ((selectedLayer is SvgLayerElement || selectedLayer is StyleTextLayer<*>) && !isTouchOnControls) {
            if (touchableLayers.isEmpty() || touchableLayers.none { it.isEditing }) {
                setSelected(null)
                return event.action == MotionEvent.ACTION_DOWN
            }
        }


        for (layer in touchableLayers) {
            if ((layer.isDrawn || !isTouchOnControls) && layer.onTouchMove(event)) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isInitialized = false
                        val addToHistory: Boolean
                        // An empty photo is reported to layerClickListener at most once per 500 ms
                        // and leaves no history.
                        if (layer is PhotoLayer && layer.isEmpty) {
                            val now = System.currentTimeMillis()
                            if (now - lastClickTime >= 500) {
                                layerClickListener?.onLayerTouch(layer, event)
                                lastClickTime = System.currentTimeMillis()
                            }
                            addToHistory = false
                        } else {
                            // A text left modified gets its state recorded before the new gesture
                            // begins.
                            if (layer is StyleTextLayer<*> && layer.component.isModified()) {
                                addCommonHistoryItem(layer.createHistoryItem("COMMON"))
                            }
                            addToHistory = true
                        }
                        // Records whether the layer was already drawn at down; the up uses it to
                        // tell a tap on the current photo.
                        layer.isStretched = layer.isDrawn
                        setSelected(layer)
                        if (addToHistory) {
                            addHistoryItem(layer.createHistoryItem("COMMON"))
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // A tap of 200 ms or less on the already drawn, filled photo is reported,
                        // with the same 500 ms limit.
                        if (layer.isStretched && layer is PhotoLayer && !layer.isEmpty && event.eventTime - event.downTime <= 200) {
                            val now = System.currentTimeMillis()
                            if (now - lastClickTime >= 500) {
                                layerClickListener?.onLayerTouch(layer, event)
                                lastClickTime = System.currentTimeMillis()
                            }
                        }

                        // The centering shift here uses raw bounds, while the posters path uses
                        // rect.
                        delayedRunner.applyShift(layer.rawBounds) { left, top -> layer.onPan(left, top) }
                        if (isInitialized || event.eventTime - event.downTime > 200) {
                            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
                        }
                        layer.isEditing = false
                        layer.isStretched = false
                        layer.isShadowed = false
                        isInitialized = false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        isInitialized = true
                        if ((layer.isDrawn && layer is StyleTextLayer<*>) || layer is SvgLayerElement) {
                            delayedRunner.updateFromBounds(layer.rawBounds)
                        }
                        invalidate()
                    }
                }
                return true
            }
        }
        return event.action == MotionEvent.ACTION_DOWN
    }

    // Hooks a video layer up to playback: a repeating video photo shows its first frame and stops,
    // a non-repeating one is enabled, and a video background goes through postLayerState. Other
    // layers are ignored.
    fun dispatchLayerState(layer: StyleLayer<*, *>?) {
        when {
            layer is PhotoLayer && layer.isVideo -> if (layer.style.repeatVideo) {
                postPhotoLayerState(layer)
            } else {
                scheduleLayerCallback(layer)
            }

            layer is BackgroundLayer && layer.isVideo -> postLayerState(layer)
        }
    }

    // Only redraws, on the UI thread.
    fun updateStylePage() {
        postUiUpdate { invalidate() }
    }

    // Detaches text components from the keyboard watcher, releases every layer, then empties
    // layers.
    fun releaseLayers() {
        layers.forEach {
            when (it) {
                is StyleTextLayer<*> -> softKeyboardWatcher?.removeListener(it.component)
                is WatermarkLayer -> softKeyboardWatcher?.removeListener(it.textLayer)
            }
            it.release()
        }
        updateStylePage()
        layers.clear()
    }

    // Redraws only for a photo or background that holds video.
    fun updateStylePageIfNeeded(layer: StyleLayer<*, *>?) {
        layer?.let {
            when {
                layer is PhotoLayer -> if (layer.isVideo) {
                    updateStylePage()
                }

                layer is BackgroundLayer && layer.isVideo -> updateStylePage()

            }
        }
    }

    // Touch-enabled layers that are not unset and of an animatable class; photos count only with a
    // delegate or an animation, and backgrounds and fills never do.
    fun getAnimationLayers(): List<StyleLayer<*, *>> {
        val result = ArrayList<StyleLayer<*, *>>()
        layers.forEach {
            if (it.isOffsetApplied && !it.isUnset) {
                when (it) {
                    is StyleGifLayer, is SvgLayerElement, is StyleTextLayer<*>,
                    is WatermarkLayer, is TextListLayer, is ShapeLayer -> result.add(it)

                    is PhotoLayer -> if (it.usesPhotoDelegate() || it.style.animation != null) {
                        result.add(it)
                    }
                }
            }
        }

        return result
    }

    /**
     * Puts the page into the animation editor: the layers get their animations, then the page sets
     * up its playback.
     */
    fun startAnimationEditing() {
        // Order matters: the animations must exist before the subclass sets up playback.
        prepareAnimations()
        onSetupStyleComplete()
    }

    /** Gives the animated layers that have none an animation; only the animation page does. */
    open fun prepareAnimations() {}

    /** Gives every animated layer a new random animation; only the animation page does. */
    open fun randomizeAnimations() {}

    /** The page's layers are ready for the animation editor. */
    protected open fun onSetupStyleComplete() {}

    /** The page's animations have played to the end. */
    protected open fun onAnimationsFinished() {}

    /**
     * @return null if the selected layer is neither a [BackgroundLayer] nor a [FillLayer] or has no photo to measure
     */
    fun getBackgroundPhotoSize(): IntArray? = when (val l = selected) {
        is BackgroundLayer -> {
            val pp = when {
                // The component's path comes first; otherwise the registered texture's path and
                // file name are used.
                l.backgroundComponent.path.isNotEmpty() -> PhotoPath.ofPath(l.backgroundComponent.path)
                l.backgroundComponent.textureId > -1 -> {
                    TextureRepository.getInstance().getTexture(l.backgroundComponent.textureId)?.let {
                        if (it.path != null || it.fileName != null) {
                            PhotoPath.of(it.path, it.fileName)
                        } else null
                    }
                }

                else -> null
            }
            pp?.let { getPhotoSize(it) }
        }

        is FillLayer -> {
            val style = l.style as StyleFile
            val pp = if (style.uri.isNotEmpty()) PhotoPath.of(style.path, style.uri) else null
            pp?.let { getPhotoSize(pp) }
        }

        else -> null
    }

    // Layers with pageIndex -1, shared across pages.
    val globalLayers: List<StyleLayer<*, *>>
        get() = layers.filter { it.style.pageIndex == -1 }

    // First photo layer without a delegate, or null.
    fun getPhotoLayer(): PhotoLayer? {
        return layers.firstOrNull { it is PhotoLayer && !it.usesPhotoDelegate() } as? PhotoLayer
    }

    // Template for a new text: the drawn text layer, else the bottom-most touchable text, since
    // touchableLayers is topmost first.
    val previousTextLayer: StyleTextLayer<*>?
        get() = touchableLayers.filterIsInstance<StyleTextLayer<*>>().let {
            it.firstOrNull { tl -> tl.isDrawn } ?: it.lastOrNull()
        }

    // The selection is the first drawn layer in draw order. JvmName gives Java callers
    // selectedLayer().
    @get:JvmName("selectedLayer")
    val selected: StyleLayer<*, *>?
        get() = getSelected()

    fun getSelected(): StyleLayer<*, *>? {
        return layers.firstOrNull { it.isDrawn }
    }

    // The pack must be a ContentItem<PackValidity>; the cast throws otherwise.
    val stylePack: ContentItem<PackValidity>
        get() = StudioLib.getPacksStore().getPack(styleId) as ContentItem<PackValidity>

    // Touchable layers that take part in aligning: no watermark, background, fill or photo without
    // a delegate.
    val transformableLayers: List<StyleLayer<*, *>> get() = touchableLayers.filter {
        it !is WatermarkLayer && it !is BackgroundLayer && it !is FillLayer && (it !is PhotoLayer || it.usesPhotoDelegate())
    }

    private var isPhotoBook: Boolean = false

    private var isChanged: Boolean = false

    private var historyItem: BaseStyleHistoryItem? = null

    // First photo or background layer holding video, bottom first.
    fun getVideoLayer() : StyleLayer<*,*>? {
        for (layer in layers) {
            val isVideoLayer = when (layer) {
                 is PhotoLayer -> layer.isVideo
                 is BackgroundLayer -> layer.isVideo
                 else -> null
            }
            if (isVideoLayer == true) return layer
        }
        return null
    }

    open fun onViewReady() {
    }

    fun selectLayer(styleItem: StyleItem) {
        val layer = layers.find { it.style.uuid == styleItem.uuid }
        removeLayer(layer, false)
    }

    fun collectLayerJson(savePaths: Boolean, isForEditor: Boolean): List<Pair<UUID, JsonElement>> {
        val result = mutableListOf<Pair<UUID, JsonElement>>()
        for (layer in layers) {
            if (!layer.isUnset)
                continue
            when (layer) {
                is FillLayer, is PhotoLayer, is StyleGifLayer, is SvgLayerElement -> {
                    result.add((layer.style as StyleFile).uuid to layer.toJson(savePaths, isForEditor)!!)
                }
            }
        }
        return result
    }

    // The history bracket is reversed for a removal: ADD before and REMOVE after. The layer is
    // released after the after-entry is taken, then order, visibility and help are refreshed. A
    // null layer does nothing.
    fun removeLayer(layer: StyleLayer<*,*>?, recordToHistory: Boolean = true, withInvalidate: Boolean = true) {
        layer?.let {
            if (recordToHistory) {
                addHistoryItem(it.createHistoryItem("ADD"))
            }
            layers.remove(it)
            if (it is StyleTextLayer) {
                softKeyboardWatcher?.removeListener(it.component)
            }
            if (recordToHistory) {
                addCommonHistoryItem(it.createHistoryItem("REMOVE"))
            }
            it.release()
            reorderLayers()
            visibilityListener?.onVisibilityChanged(hasAnimationLayers())
            helpListener?.showHelpIfNeeded(true)
            if (withInvalidate) invalidate()
        }
    }

    // Serialises the page in draw order and skips unset layers. Texts, file layers, text lists and
    // shapes go into arrays; there is one watermark and one background object, and the last one of
    // each wins.
    fun buildStyleJson(savePaths: Boolean, isForEditor: Boolean): JsonObject{
        val stringsArrays = JsonArray()
        val filesArray = JsonArray()
        val textListArray = JsonArray()
        val shapeArray = JsonArray()
        var watermark: JsonObject? = null
        var background: JsonObject? = null
        for (layer in layers) {
            if (layer.isUnset)
                continue
            when(layer) {
                is StyleTextLayer -> stringsArrays.add(layer.toJson(savePaths, isForEditor))
                is FillLayer, is PhotoLayer, is StyleGifLayer, is SvgLayerElement -> filesArray.add(layer.toJson(savePaths, isForEditor))
                is WatermarkLayer -> {
                    watermark = layer.toJson(savePaths, isForEditor)
                }
                is BackgroundLayer -> background = layer.toJson(savePaths, isForEditor)
                is TextListLayer -> textListArray.add(layer.toJson(savePaths, isForEditor))
                is ShapeLayer -> shapeArray.add(layer.toJson(savePaths, isForEditor))
            }
        }
        val builder = PageBuilder()
            .withBackground(background)
            .withFiles(filesArray)
            .withWatermark(watermark)
            .withStrings(stringsArrays)
            .withSize(pageWidth, pageHeight)
            .withTextLists(textListArray)
            .withShapes(shapeArray)
        return builder.json
    }

    fun removeLayerWithHistory(layer: StyleLayer<*,*>) {
        removeLayer(layer, recordToHistory = true, withInvalidate = true)
    }

    // Flips the selected SVG horizontally, with history; any other selection is ignored.
    fun applyCommonOption() {
        val layer = selected
        if (layer is SvgLayerElement) {
            addHistoryItem(layer.createHistoryItem("COMMON"))
            layer.svgView.flipHorizontally()
            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
            invalidate()
        }
    }

    fun cancelApplyToOthers(layer: PhotoLayer) {
        layer.isApplyToOthersMode = false
        invalidate()
    }

    fun removeSelectedLayer(recordToHistory: Boolean) {
        selected?.let { removeLayer(it, recordToHistory, true) }
    }

    // Flips the selected SVG vertically, with history; any other selection is ignored.
    fun clearCommonOption() {
        val layer = selected
        if (layer is SvgLayerElement) {
            addHistoryItem(layer.createHistoryItem("COMMON"))
            layer.svgView.flipVertically()
            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
            invalidate()
        }
    }

    // When a top margin is set, all margins of ConstraintLayout params are zeroed, and layout is
    // requested on the next loop pass.
    fun resetTopMargin() {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            if (it.topMargin != 0) {
                (layoutParams as? ConstraintLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
                post {
                    requestLayout()
                }
            }
        }
    }

    // Cookies of all layers, skipping null ones. With withoutAnimation, an animated cookie's
    // animation is set to null on the object getCookie returned.
    open fun getStyleLayers(withoutAnimation: Boolean): List<StyleBase> = layers.mapNotNull { layer ->
        layer.getCookie()?.let { cookie ->
            if (withoutAnimation && cookie is AnimatedStyle) {
                cookie.animation = null
            }
            cookie
        }
    }

    // View
    override fun onAttachedToWindow() {
        // Registers for ReloadStylePageEvent when isProVersion is set, and makes this view render
        // in software.
        super.onAttachedToWindow()
        if (AppConstants.isProVersion) {
            EventBus.getDefault().register(this)
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    // Cancels running coroutine children after detaching, so no layer job touches a detached view.
    override fun onDetachedFromWindow() {
        if (AppConstants.isProVersion) {
            EventBus.getDefault().unregister(this)
        }
        super.onDetachedFromWindow()
        coroutineScope.coroutineContext.cancelChildren()
    }

    // Draws nothing while there are no layers. Layers draw bottom to top, then the centering lines
    // while a layer is selected, then the attaching guide: a full-width horizontal line at the
    // target's top or bottom, or a full-height vertical line at its left or right, depending on
    // the align type.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (layers.isEmpty()) return
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor)
        }
        for (layer in layers) {
            layer.draw(canvas)
        }
        if (layers.any{ it.isDrawn }) {
            delayedRunner.draw(canvas)
        }
        if (attachingDetector.isAttached) {
            val layer = layers.find { it.style.layerIndex == attachingDetector.selectedId }
            layer?.let { targetLayer ->
                val rect = targetLayer.rect
                when (attachingDetector.alignType) {
                    AlignType.TOP_TO_TOP, AlignType.TOP_TO_BOTTOM -> {
                        // Indexed assignment on a PointF calls PointF.set(x, y).
                        downPoint[0f] = rect.top
                        endPoint[width.toFloat()] = rect.top
                    }
                    AlignType.BOTTOM_TO_BOTTOM, AlignType.BOTTOM_TO_TOP -> {
                        downPoint[0f] = rect.bottom
                        endPoint[width.toFloat()] = rect.bottom
                    }
                    AlignType.LEFT_TO_LEFT, AlignType.LEFT_TO_RIGHT -> {
                        downPoint[rect.left] = 0f
                        endPoint[rect.left] = height.toFloat()
                    }
                    AlignType.RIGHT_TO_RIGHT, AlignType.RIGHT_TO_LEFT -> {
                        downPoint[rect.right] = 0f
                        endPoint[rect.right] = height.toFloat()
                    }
                    else -> {}
                }
                canvas.withSave {
                    save()
                    drawLine(downPoint.x, downPoint.y, endPoint.x, endPoint.y, paint)
                    restore()
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Centering lines get the view's own bounds, starting at 0, 0.
        delayedRunner.setBoundsCoords(0, 0, right - left, bottom - top)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadStylePageEvent(event: ReloadStylePageEvent) {
        // Requires stylePage; the files are updated against the current layers before the page is
        // replaced.
        if (event.stylePage.id == stylePage!!.id) {
            updateStyleFiles(event.stylePage)
            stylePage = event.stylePage
        }
    }

    // The key is "StylePageLayout" + page id + the Context's class simple name, as in
    // onSaveInstanceState: page 4 in MainActivity gives "StylePageLayout4MainActivity". The bundle
    // is removed once used, so a second restore falls through. The layout params are set from the
    // saved rect before restoreLayers reads them.
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is ViewState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        val key = "StylePageLayout" + state.pageId + context.javaClass.simpleName
        val bundleViewState = stateStorage[key]
        if (bundleViewState != null) {
            val layoutState = bundleViewState.getParcelable<StylePageLayoutState>(key)
            if (layoutState != null) {
                stateStorage.remove(key)
                // Восстанавливаем состояние
                styleId = layoutState.styleId
                stylePage = layoutState.stylePage
                pageWidth = layoutState.stylePageWidth
                pageHeight = layoutState.stylePageHeight
                canvasWidth = layoutState.viewRect.left
                canvasHeight = layoutState.viewRect.top
                isPhotoBook = layoutState.isPhotoBook
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = canvasWidth
                params.topMargin = canvasHeight
                params.width = layoutState.viewRect.width()
                params.height = layoutState.viewRect.height()
                layoutParams = params
                pageScale = layoutState.ratio
                restoreLayers(layoutState.layerStateList)
                return
            }
        }
    }

    // Without a page, no custom state is kept. The layer state goes into the static in-memory map
    // and only the page id is parcelled, so the state lasts while the process lives.
    override fun onSaveInstanceState(): Parcelable? {
        val pageId = stylePage?.id ?: return super.onSaveInstanceState()
        val stylePageKey = "StylePageLayout$pageId" + context.javaClass.simpleName
        val bundleViewState = Bundle()
        bundleViewState.putParcelable(stylePageKey, saveState())
        stateStorage[stylePageKey] = bundleViewState
        return ViewState(super.onSaveInstanceState(), pageId)
    }

    // In attached mode, a text in edit mode blocks layer touches completely.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (inputLocked || !touchEnabled) return true

        if (layers.isNotEmpty() && layers.any { it is StyleTextLayer && it.component.isEditable && attached }) {
            return true
        }

        dispatchTouchToLayers(event, false)

        return if (attached) processStudioMotionEvent(event) else processPostersMotionEvent(event)
    }

    // Poster images and images from a pack are read with the style key. The size is limited to the
    // page's longer side. With withRotation, an EXIF orientation that swaps the axes swaps the
    // values: [1000, 750] becomes [750, 1000].
    fun getPhotoSize(photoPath: PhotoPath, simpleStyleId: Int = 0, withRotation: Boolean = true): IntArray {
        val styleKey = when {
            PresetKeyResolver.isPosterImage(photoPath) || simpleStyleId != 0 -> {
                if (simpleStyleId == 0) {
                    PresetKeyResolver.getCurrentStyleKey()
                } else {
                    PresetKeyResolver.getStyleKey(simpleStyleId)
                }
            }
            else -> null
        }
        val size = BitmapUtils.readScaledSize(photoPath, styleKey, 0, max(pageWidth, pageHeight))
        val info = ExifOrientationUtils.getOrientationInfo(photoPath)
        if (withRotation && info.isSwapped()) {
            val w = size[0]
            size[0] = size[1]
            size[1] = w
        }
        return size
    }

    var selectionChangedListener: HistoryListener<Any>? = null

    protected var isDoubleTapOccurred = false

    var isStudioVersion = false

    var isTransformDisabled = false

    // Matches each cookie with the layer of the same class and uuid. An AnimatedStyle cookie sets
    // that layer's animation type (NONE when it has none) and takes its list position as order;
    // unmatched cookies still count, so the third cookie gets order 2.
    fun applyLayerAnimations(layerCookies: List<Any>) {
        var count = 0
        for (layerData in layerCookies) {
            var animation: Animation? = null

            when (layerData) {
                is TextCookie -> {
                    animation = layers.find { it is StyleTextLayer && it.style.uuid == layerData.uuid }?.animation
                }
                is SvgCookies -> {
                    animation = layers.find { it is SvgLayerElement && it.style.uuid == layerData.uuid }?.animation
                }
                is PhotoCookie -> {
                    animation = layers.find { it is PhotoLayer && it.style.uuid == layerData.uuid }?.animation
                }
                is GifCookie -> {
                    animation = layers.find { it is StyleGifLayer && it.style.uuid == layerData.uuid }?.animation
                }
                is WatermarkCookie -> {
                    animation = layers.find { it is WatermarkLayer && it.style.uuid == layerData.uuid }?.animation
                }
                is TextListCookie -> {
                    animation = layers.find { it is TextListLayer && it.style.uuid == layerData.uuid }?.animation
                }
                is ShapeCookie -> {
                    animation = layers.find { it is ShapeLayer && it.style.uuid == layerData.uuid }?.animation
                }
            }

            if (animation != null && layerData is AnimatedStyle) {
                animation.order = count
                val animationType = layerData.animation?.type
                animation.type = animationType ?: AnimationType.NONE
            }
            count++
        }
    }

    fun applyLayerFlagLater(layer: StyleLayer<*, *>, clearModeValue: Boolean) {
        // Runs the clear mode update for the layer on the UI thread.
        postUiUpdate {
            UpdateClearModeAction(layer, clearModeValue, this@StylePageLayout).invoke()
        }
    }

    // Counts base layers (photos without a delegate, and backgrounds) whose uuid is not in
    // globalLayers; a null or empty list counts them all. Each counted layer must be a SizedLayer.
    fun countLayers(globalLayers: List<UUID>?): Int {
        var i = 0
        for (layer in layers) {
            if (layer is PhotoLayer && !layer.usesPhotoDelegate() || layer is BackgroundLayer) {
                val globalLayerIds = globalLayers
                if (globalLayerIds == null || globalLayerIds.isEmpty() || !globalLayerIds.contains((layer as SizedLayer).uuid)) {
                    i++
                }
            }
        }
        return i
    }

    open fun onStateReset() {
    }

    // Clears a layer's photo: name and uri are emptied, MASKED_VIDEO goes back to MASKED_PHOTO,
    // the bounds are empty and the rotation is kept, bracketed by REPLACE history.
    fun setEmptyPhotoLayer(layer: PhotoLayer) {
        var photoFile = layer.style
        addHistoryItem(layer.createHistoryItem("REPLACE"))
        val rect = RectF()
        val type = if (photoFile.type == FileType.MASKED_VIDEO) {
            FileType.MASKED_PHOTO
        } else {
            photoFile.type
        }
        photoFile = StyleFile(
            "", photoFile.maskName, photoFile.path,
            "", type, 0, photoFile.layerIndex,
            photoFile.pageIndex, photoFile.uuid,
            rect.left, rect.top, rect.right, rect.bottom,
            layer.rotation
        )
        layer.style = photoFile
        layer.setLayerId(0)
        layer.updateDelegate()
        addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
        }
    }

    // Undrawn layers become touchable only when isTouchable is set and their style allows it; the
    // drawn layer keeps its flag.
    fun setNotSelectedLayersTouchable(isTouchable: Boolean) {
        for (layer in layers) {
            if (!layer.isDrawn) {
                layer.isOffsetApplied = isTouchable && layer.style.isTouchable
            }
        }
        touchableLayers.clear()
        // Selectable layers in reverse order
        touchableLayers.addAll(layers.asReversed().asSequence().filter { it.isOffsetApplied })
    }

    // Resizes the page to width × height. Each layer is resized and then gets back its state from
    // before the resize, or historyItem for the matching uuid; text lists and shapes keep the
    // resized state. Then the layout params are set, and the coroutine suspends until layout
    // changes before the ratio listener is reset. Example: width 540 with page width 1080 gives
    // ratio 0.5.
    suspend fun updateStylePageSize(width: Int, height: Int, historyItem: BaseStyleHistoryItem?) {
        if (GridPainter.instance != null) {
            GridPainter.setGridBounds(
                styleLeft.toFloat(),
                styleTop.toFloat(),
                styleLeft.toFloat() + width,
                styleTop.toFloat() + height
            )
        }
        ratio = width.toFloat() / stylePageWidth

        var skipLayer: SvgLayerElement? = null
        var backgroundPhotoStyle: StyleFile? = null

        for (layer in layers) {
            val layerHistoryItem = layer.createHistoryItem("COMMON")

            layer.onSizeChanged(width, height, stylePageWidth, stylePageHeight)


            val isSvgLayer = layer is SvgLayerElement

            // SVG history takes its x and y from the resized cookie, so applying it does not move
            // the element back.
            if (isSvgLayer && layerHistoryItem is ElementHistoryItem) {
                layerHistoryItem.cookie.x = (layer as SvgLayerElement).svgView.copyCookies().x
                layerHistoryItem.cookie.y = layer.svgView.copyCookies().y
            }

            if (historyItem != null && layer.style.uuid == historyItem.styleItem.uuid) {
                layer.applyHistory(historyItem)
            } else if (layer !is TextListLayer && layer !is ShapeLayer) {
                layer.applyHistory(layerHistoryItem)
            }

            if (layer is PhotoLayer) {
                if (!layer.usesPhotoDelegate()) {
                    layer.updateDelegate()
                }
            } else if (isSvgLayer) {
                val svgLayer = layer as SvgLayerElement
                if (svgLayer.isKeepSize()) {
                    skipLayer = svgLayer
                } else {
                    svgLayer.svgView.addObserver(this)
                }
            } else if (layer is WatermarkLayer) {
                backgroundPhotoStyle = layer.createLogoStyleFile()
            } else if (layer is StyleGifLayer) {
                layer.gifComponent.addObserver(this)
            } else if (layer is BackgroundLayer) {
                val backgroundLayer = layer
                backgroundLayer.reloadStyle()

                if (backgroundLayer.isVideo) {
                    val videoView = videoView
                    if (videoView != null) {
                        videoView.applyBackground(backgroundLayer.style, backgroundLayer.layerIndex)
                        backgroundLayer.setVideoView(videoView)
                        videoView.setPlaybackModeSecondary()
                    }
                }
                postUiUpdate { invalidate() }
            } else if (layer is FillLayer) {
                layer.initFill()
                postUiUpdate { invalidate() }
            }
            layerChangeListener?.onLayerSelected(layer)
        }

        // A keep-size SVG is switched to the watermark logo file, but only when both were found.
        if (skipLayer != null && backgroundPhotoStyle != null) {
            skipLayer.style = backgroundPhotoStyle
            skipLayer.setupSticker()
        }

        if (isTransformDisabled) {
            for (layer in addedLayers) {
                layer.isInteractive = true
            }
        }

        layoutParams.width = width
        layoutParams.height = height
        requestLayout()
        awaitLayoutChange()
        ratioListener?.onRatioReset()
    }

    // Observer callback from layer components: redraws directly on the main thread and posts the
    // redraw otherwise.
    override fun update(o: Observable?, arg: Any?) {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    fun updateLayerControls(layer: StyleLayer<*, *>?) {
        // indexOf gives -1 for a null or absent layer; the attach check then reads layers[0], and
        // the detach check is false.
        val layerIndex = layers.indexOf(layer)

        val canAttachListener = attachListener
        if (canAttachListener != null) {
            // Attaching needs a next layer in layers, and neither this layer nor that one may be
            // unset.
            val canAttach = layerIndex < layers.size - 1 &&
                    (layer == null || !layer.isUnset) &&
                    !layers[layerIndex + 1].isUnset
            canAttachListener.onSelectedChanged(canAttach)
        }

        val canDetachListener = attachListener
        if (canDetachListener != null) {
            val canAttach = layerIndex > 0 &&
                    (layer == null || !layer.isUnset) &&
                    !layers.getOrNull(layerIndex - 1)?.isUnset.run { this == true }
            canDetachListener.onEnabledChanged(canAttach)
        }
    }

    fun setVideoVisible(isVisible: Boolean) {
        videoView?.let {
            // INVISIBLE hides the video but keeps its place in the layout.
            it.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun setShiftMenuOpened(isOpened: Boolean) {
        // setSelectedLayer and selectLayer read this flag through shiftMenuOpened.
        isShiftMenuOpened = isOpened
    }
}
