package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.CookiesManager
import com.ixlevia.photostudio.utils.DelayedRunner
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.LayerState
import com.ixlevia.posters.utils.LayerTextState
import com.ixlevia.posters.utils.TextLayerFactory
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.PreviousListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import app.ui.callbacks.VisibilityListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

open class StylePageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Observer, AttachingDetector.AttachListener,
    ShiftMenuListener {

    private var pageWidth: Int = 0
    private var pageHeight: Int = 0
    private var touchEnabled = true
    private var isAttached = false
    /**
     * -1 means no page index has been set.
     */
    private var pageIndex = -1
    /**
     * Starts at 0, meaning no layers are aligning.
     */
    private val aligningLayersCountData = MutableLiveData(0)
    private var stylePage: StylePage? = null
    private var selectedLayer: StyleLayer<*, *>? = null
    /**
     * Copy-on-write iterators work on a snapshot, so changing the list while iterating it does not
     * throw ConcurrentModificationException.
     */
    private val layers: CopyOnWriteArrayList<StyleLayer<*, *>> = CopyOnWriteArrayList()
    private val layers2: CopyOnWriteArrayList<StyleLayer<*, *>> = CopyOnWriteArrayList()
    private var layerListener: LayerTouchListener? = null
    private var handled: Boolean = false
    private var layersLocked = false
    private var isTouchHandled = false
    private var inputLocked = false
    private var isDragging = false
    private var lastClickTime = 0L
    private var lastViewWidth = 0
    private var lastX = 0f
    private var lastY = 0f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var scale = 1f
    private var lastScaleX = 1f
    private val matrix = Matrix()
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * -1 means no active layer.
     */
    private var activeLayerIndex = -1
    private var isInitialized = false

    /**
     * Layers created while restoring the page state.
     */
    private val addedLayers: MutableList<StyleLayer<*, *>> = ArrayList()
    private val globalLayerIds: MutableList<UUID> = ArrayList()
    /**
     * NaN marks that no touch point has been recorded yet.
     */
    private val lastTouchPoint = PointF(Float.NaN, Float.NaN)
    private var touchDownTime = 0L
    private var pendingRunnable: Runnable? = null
    private var doubleTapOccurred = false

    /**
     * Layers under the double tap point, selected one after another.
     */
    private val layerCache: MutableList<StyleLayer<*, *>> = ArrayList()
    /**
     * Index into layerCache; -1 means none of the cached layers is drawn.
     */
    private var selectedIndex = -1
    private var cookieManager: CookiesManager? = null
    private var dataSource: HistoryListener<Any>? = null
    private var previousListener: PreviousListener<Any>? = null
    private var history: HistoryManager.ItemChangeListener<BaseStyleHistoryItem>? = null
    private var attachListener: ToggleListener? = null
    private var ratioListener: OnRatioChangeListener? = null
    private var helpListener: HelpListener? = null
    private var actionListener: VisibilityListener? = null
    private var layerChangeListener: LayerSelectListener? = null
    private var transformListener: TransformListener? = null
    /**
     * 0 until a page scale is assigned.
     */
    private var pageScale: Float = 0f
    private val handler: Handler
    private val gestureDetector: GestureDetector
    private val attachingDetector: AttachingDetector
    private var isScaling = false
    private val coroutineScope: CoroutineScope
    private var videoView: VideoView? = null
    private val paint: Paint
    private val endPoint: PointF
    private val downPoint: PointF
    private var isRotating = false
    private var isLayerChanged = false
    private var pendingHistoryItem: BaseStyleHistoryItem? = null
    private val tempLayers: MutableList<StyleLayer<*, *>>
    private val delayedRunner: DelayedRunner
    private val savedSvgCookies: SvgCookies
    private val tempSvgCookies: SvgCookies

    /**
     * Creates an action that disables video playback of [layer] and then runs [actionAfterListenerEvent].
     */
    private fun createLayerAction(layer: StyleLayer<*, *>, actionAfterListenerEvent: () -> Unit): () -> Unit {
        // The returned lambda always turns off video for the layer before running the follow-up
        // action.
        return {
            setLayerVideoEnabled(false, layer)
            actionAfterListenerEvent.invoke()
        }
    }

    private fun isScrollGesture(event: MotionEvent): Boolean {
        // At least two historical samples are needed to compare the first and last positions of
        // this move batch.
        if (event.action == MotionEvent.ACTION_MOVE && event.historySize >= 2) {
            val dx: Float = Math.abs(event.getHistoricalX(0) - event.getHistoricalX(event.historySize - 1))
            val dy: Float = Math.abs(event.getHistoricalY(0) - event.getHistoricalY(event.historySize - 1))
            // A shift of 2 px or more on either axis counts as a scroll. For example, x going 10 →
            // 11.5 and y going 5 → 7 gives dy = 2, so the result is true.
            return dx >= 2 || dy >= 2
        }
        return false
    }

    /**
     * Restores the layers according to the list of [LayerState].
     */
    private fun restoreLayers(list: List<LayerState>) {
        // Cleared first so that only the layers from this restore end up in layers2.
        addedLayers.clear()
        // The sizes come from layoutParams, not the measured size, so layoutParams must be set
        // before restoring. Reading width from null params throws.
        val width = layoutParams.width
        val height = layoutParams.height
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

        // Layers become interactive only while the view is attached.
        if (isAttached) {
            addedLayers.forEach { it.setInteractive(true) }
        }

        // layers2 is replaced as a whole by the restored set, never merged with it.
        layers2.clear()
        layers2.addAll(addedLayers)
        reorderLayers()
        onLayersChanged()
        actionListener?.onVisibilityChanged(hasAnimationLayers())
        // Posted to the UI thread queue, so the listener is called after this method returns, with
        // null as its argument.
        post { dataSource?.onDataChanged(null) }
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
        layer.backgroundComponent.addObserver(this)
        layer.isDrawn = state.isSelected
        addedLayers.add(layer)
        // Background and file layers apply their history on Dispatchers.Default. postInvalidate
        // can be called from that thread to request a redraw once the history is applied. Shape,
        // text, list and watermark layers apply history synchronously.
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
                // Photo layers are the only file layers that get this view as their page listener.
                photoLayer.setPageListener(this)
                photoLayer
            }

            FileType.FILL -> FillLayer(context, styleFile, width, height, pageWidth)
            FileType.GIF -> {
                val gifLayer = GifLayer2(context, styleFile, width, height, pageWidth)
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
                // The screen size is given before canLoadPath is checked.
                svgLayerElement.svgView.updateScreenSize(viewWidth, viewHeight)
                // When the SVG cannot load its path, the method returns before locking, drawing
                // state or adding, so this state produces no layer.
                if (!svgLayerElement.svgView.canLoadPath) return
                svgLayerElement
            }
        }

        // The lock flag is taken from layersLocked at restore time. A later change of layersLocked
        // is not applied here.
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
        layer.applyHistory(state.historyItem)
        layer.isDrawn = state.isSelected
        addedLayers.add(layer)
        // The selection listener is called for each restored shape, text, text list and watermark
        // layer, in list order.
        layerChangeListener?.onLayerSelected(layer)
    }

    /**
     * Handler for the double tap on this layout.
     * Finds all layers intersecting with the tap point and in case they are more than one, sequentially selects them on double taps.
     */
    private fun handleDoubleTap(event: MotionEvent) {
        // Only layers with isOffsetApplied that pass hitTest count as touched. The list keeps the
        // order of layers.
        val touched = layers
            .filter { layer: StyleLayer<*, *> -> layer.isOffsetApplied && layer.hitTest(event) }
            .toMutableList()
        // With fewer than two layers under the point there is nothing to cycle, and layerCache and
        // selectedIndex keep their previous contents.
        if (touched.size < 2) {
            return
        }
        layerCache.clear()
        layerCache.addAll(touched)
        // This is -1 when none of the touched layers is drawn, which makes the first pick index 0.
        selectedIndex = layerCache.indexOfFirst { it.isDrawn }
        val runnable = Runnable {
            // Selects the next layer in the cycle unless a double tap has already been handled.
            if (!doubleTapOccurred) {
                // Kotlin's mod stays non-negative for a positive divisor, so the pick wraps
                // around. With 3 cached layers, a selectedIndex of 2 gives 0, and a selectedIndex
                // of -1 (no drawn layer) also gives 0.
                val targetIndex = (selectedIndex + 1).mod(layerCache.size)
                setSelected(layerCache[targetIndex])
                doubleTapOccurred = true
                invalidate()
            }
        }
        // Runs 10 ms after doubleTapTimeout has passed. The handle is kept in pendingRunnable so
        // the posted runnable can be referred to later.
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
        val textLayer = TextLayerFactory.create(context, text, width, height, pageWidth, pageHeight, layersLocked, this)
        // A StyleText item must come with a LayerTextState; any other state type throws
        // ClassCastException.
        val textState = state as LayerTextState
        // Text data and screen size are set before applyHistory, so the history item is applied on
        // top of them.
        textLayer.applyTextData(textState.textData)
        textLayer.textComponent.setScreenSize(viewWidth, viewHeight)
        textLayer.textComponent.addObserver(this)
        textLayer.applyHistory(state.historyItem)
        textLayer.isDrawn = state.isSelected
        addedLayers.add(textLayer)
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
        history?.onItemRemoved(historyItem)
    }

    /**
     * Forwards [pair] to the [HistoryManager.ItemChangeListener].
     */
    private fun addHistoryPair(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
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
        history?.onPairAdded(pair)
    }

    companion object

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
}
