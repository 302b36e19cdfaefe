package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.listeners.TextDoubleClickListener
import listeners.TextListListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.LayerTouchListener
import callbacks.ObserverRegistry
import app.ui.callbacks.ShiftMenuListener
import app.context.StudioLib
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.PhotoHistoryItem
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
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.AttachingDetector
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

open class StylePageLayout @JvmOverloads constructor(
        context: Context
) : View(context), Observer, AttachingDetector.AttachListener, ShiftMenuListener {

    protected lateinit var doubleTapGestureDetector: GestureDetector
        private set

    private lateinit var delayedRunner: CenteringLines

    val aligningLayersCountData = MutableLiveData<Int>(0)

    lateinit var attachingDetector: AttachingDetector
        private set

    private var layerChangeListener: LayerSelectListener? = null
    private var cookieManager: SoftKeyboardWatcher? = null

    protected lateinit var coroutineScope: CoroutineScope
        private set
    private var styleId: Int = 0
    var layerClickListener: LayerTouchListener? = null
        private set
    var stylePageWidth: Int = 0
        private set
    var stylePageHeight: Int = 0
        private set
    var stylePage: StylePage? = null
        private set
    private var lastClickTime: Long = 0
    protected var styleLeft = 0
        private set
    private var attached = false
    protected var styleTop = 0
        private set
    var ratio: Float = 0f
        private set
    var mainAligningLayer = -1
        private set
    val touchableLayers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    protected var fillColor = Color.WHITE
        private set
    private val handler: Handler = Handler()
    private var isLocked2 = false
    override var shiftMenuOpened: Boolean = false
    var isTouchHandled: Boolean = false

    private lateinit var svgCookies: SvgCookies

    var touchEnabled = true
        private set
    private var isInitialized = false
    var showAttachingLines: Boolean = false
        private set
    private val addedLayers = ArrayList<StyleLayer<*, *>>()
    private lateinit var lazyAnchor: kotlin.Lazy<*>

    fun interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    fun interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    protected open fun handleLayerDoubleTap(layer: StyleLayer<*, *>) {
        isTouchHandled = false
        // Drops every pending message and callback on this handler, not only those for this layer.
        handler.removeCallbacksAndMessages(null)
        if (layer is StyleTextLayer<*>) {
            (context as? TextDoubleClickListener)?.let {
                it.onTextDoubleClick()
                return
            }
        } else if (layer is TextListLayer) {
            (context as? TextListListener)?.let {
                it.onTextListClick()
            }
        }
    }

    override fun onAttached(elementId: Int, alignType: AlignType) {
        // Marks the touchable layer whose layer index matches the element id as ready; nothing
        // happens if none matches.
        touchableLayers.firstOrNull { it.style.layerIndex == elementId }?.setReady(true)
    }

    fun duplicateLayer(layer: StyleLayer<*, *>, shiftLeft: Float, shiftTop: Float, withUUID: UUID?, index: Int?): StyleLayer<*, *>? {
        val layerHistory = layer.createHistoryItem("COMMON")
        layerHistory.styleItem.uuid = withUUID ?: UUID.randomUUID()
        // The copy gets the next layer index above its source.
        layerHistory.styleItem.layerIndex = layerHistory.styleItem.layerIndex + 1
        val newLayer = addLayer(layerHistory.styleItem)
        if (layer is PhotoLayer && layer.usesPhotoDelegate) {
            layer.thumbnail?.let { thumbnail ->
                val size1 = thumbnail.run { Math.max(width, height) }
                val size2 = layer.run { Math.max(width, height) }

                // Scale is corrected by the ratio of the thumbnail's longer side to the layer's
                // longer side. For example, 512 against 1024 multiplies the scale by 0.5.
                if (size1 != size2) {
                    (layerHistory as PhotoHistoryItem).cookie.let { it.scale *= (size1.toFloat() / size2.toFloat()) }
                }
            }
        }

        newLayer?.let {
            it.applyHistory(layerHistory)
            it.onPan(shiftLeft, shiftTop)
            (it as? PhotoLayer)?.copyPixelsFrom(layer as PhotoLayer)

            index?.let { idx -> it.setIndex(idx) }
            // When an explicit index is given, the current selection is left unchanged.
            if (index == null) {
                setSelected(it)
            }
            // Both a REMOVE item and an ADD item are recorded for the new layer, into the two
            // separate history calls.
            addHistoryItem(it.createHistoryItem("REMOVE"))
            addCommonHistoryItem(it.createHistoryItem("ADD"))
        }

        return newLayer
    }

    fun reorderLayers() {
        addedLayers.apply {
            // Snapshot of the current layers, needed because layers is cleared below before it is
            // refilled.
            clear()
            addAll(layers)
        }
        // Layer index 1 is pulled out and kept first. The rest split into page-independent layers
        // (pageIndex -1), ordered by LayerOrderComparator, and page layers, ordered by
        // LayerPositionComparator. Page layers are added last.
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

        touchableLayers.apply {
            clear()
            // Reversed so the last layer in draw order is hit-tested first; only layers that pass
            // isLayerReady can receive touches.
            addAll(layers.asReversed().asSequence().filter { isLayerReady(it) })
        }

    }

    override fun onDetached(elementId: Int) {
        touchableLayers.firstOrNull { it.style.layerIndex == elementId }?.setReady(false)
    }

    open fun release() {
        ObserverRegistry.unregister(this)
    }

    protected open fun processStudioMotionEvent(event: MotionEvent): Boolean {
        val selectedLayer = getSelected()
        val isTouchOnControls = selectedLayer?.isShadowed == true

        if (handleControlsTouch(event, isTouchOnControls)) return true

        if ((selectedLayer is SvgLayerElement || selectedLayer is StyleTextLayer<*>) && !isTouchOnControls) {
            // A selected SVG or text layer is dropped when no touchable layer is editing. Only
            // ACTION_DOWN is reported as consumed.
            if (touchableLayers.isEmpty() || touchableLayers.none { it.isEditing }) {
                setSelected(null)
                return event.action == MotionEvent.ACTION_DOWN
            }
        }


        for (layer in touchableLayers) {
            // While the touch is on the selected layer's controls, only the drawn layer may take
            // it. The first layer that consumes the event ends the loop.
            if ((layer.isDrawn || !isTouchOnControls) && layer.onTouchMove(event)) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isInitialized = false
                        val addToHistory: Boolean
                        if (layer is PhotoLayer && layer.isEmptyContent) {
                            val now = System.currentTimeMillis()
                            // Click callbacks are debounced to one per 500 ms. lastClickTime is
                            // shared by the DOWN and UP branches, so both count towards the same
                            // window.
                            if (now - lastClickTime >= 500) {
                                layerClickListener?.onLayerTouch(layer, event)
                                lastClickTime = System.currentTimeMillis()
                            }
                            addToHistory = false
                        } else {
                            if (layer is StyleTextLayer<*> && layer.component.isChanged) {
                                addCommonHistoryItem(layer.createHistoryItem("COMMON"))
                            }
                            addToHistory = true
                        }
                        // Marks whether the press began on the already selected layer. ACTION_UP
                        // uses this to detect a tap on a selected photo.
                        layer.setStretched(layer.isDrawn)
                        setSelected(layer)
                        if (addToHistory) {
                            addHistoryItem(layer.createHistoryItem("COMMON"))
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // A press of 200 ms or less between down and up counts as a tap.
                        if (layer.isStretched && layer is PhotoLayer && !layer.isEmptyContent && event.eventTime - event.downTime <= 200) {
                            val now = System.currentTimeMillis()
                            if (now - lastClickTime >= 500) {
                                layerClickListener?.onLayerTouch(layer, event)
                                lastClickTime = System.currentTimeMillis()
                            }
                        }

                        delayedRunner.applyShift(layer.rawBounds) { left, top -> layer.onPan(left, top) }
                        // A common history item is written only if a move happened or the press
                        // lasted over 200 ms, so a plain tap leaves no entry.
                        if (isInitialized || event.eventTime - event.downTime > 200) {
                            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
                        }
                        layer.setEditing(false)
                        layer.setStretched(false)
                        layer.setShadowed(false)
                        isInitialized = false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Records that a move happened since the last down, for the history check
                        // on ACTION_UP.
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

    fun dispatchLayerState(layer: StyleLayer<*, *>?) {
        when {
            // Repeating video posts the photo layer state directly; otherwise a callback is
            // scheduled instead.
            layer is PhotoLayer && layer.isFlagged -> if (layer.style.isRepeatVideo) {
                postPhotoLayerState(layer)
            } else {
                scheduleLayerCallback(layer)
            }

            layer is BackgroundLayer && layer.isVideo -> postLayerState(layer)
        }
    }

    fun updateStylePage() {
        postUiUpdate { createStylePageState(this) }
    }

    fun releaseLayers() {
        layers.forEach {
            when (it) {
                is StyleTextLayer<*> -> cookieManager?.removeListener(it.component)
                is WatermarkLayer -> cookieManager?.removeListener(it.textLayer)
            }
            it.release()
        }
        updateStylePage()
        layers.clear()
    }

    fun updateStylePageIfNeeded(layer: StyleLayer<*, *>?) {
        layer?.let {
            when {
                layer is PhotoLayer -> if (layer.isFlagged) {
                    updateStylePage()
                }

                layer is BackgroundLayer && layer.isVideo -> updateStylePage()

            }
        }
    }

    fun getAnimationLayers(): List<StyleLayer<*, *>> {
        val result = ArrayList<StyleLayer<*, *>>()
        layers.forEach {
            // Only layers with an applied offset that are not unset qualify. Photo layers also
            // need a photo delegate or a non-empty animation.
            if (it.isOffsetApplied && !it.isUnset) {
                when (it) {
                    is GifLayer2, is SvgLayerElement, is StyleTextLayer<*>,
                    is WatermarkLayer, is TextListLayer, is ShapeLayer -> result.add(it)

                    is PhotoLayer -> if (it.usesPhotoDelegate || it.style.animation.isNotEmpty()) {
                        result.add(it)
                    }
                }
            }
        }

        return result
    }


    /**
     * @return null if the selected layer is neither a [BackgroundLayer] nor a [FillLayer] or has no photo to measure
     */
    fun getBackgroundPhotoSize(): IntArray? = when (val l = getSelected()) {
        is BackgroundLayer -> {
            val pp = when {
                // A file path takes priority over a texture id. A texture with neither path nor
                // file name gives no size.
                l.backgroundComponent.filePath.isNotEmpty() -> PhotoPath.ofPath(l.backgroundComponent.filePath)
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
            // FillLayer styles must be StyleFile; any other type throws ClassCastException.
            val style = l.style as StyleFile
            val pp = if (style.uri.isNotEmpty()) PhotoPath.of(style.path, style.uri) else null
            pp?.let { getPhotoSize(pp) }
        }

        else -> null
    }

    val globalLayers: List<StyleLayer<*, *>>
        get() = layers.filter { it.style.pageIndex == -1 }

    fun getPhotoLayer(): PhotoLayer? {
        // Only a photo layer without a photo delegate is returned.
        return layers.firstOrNull { it is PhotoLayer && !it.usesPhotoDelegate } as? PhotoLayer
    }

    val previousTextLayer: StyleTextLayer<*>?
        get() = touchableLayers.filterIsInstance<StyleTextLayer<*>>().let {
            // Prefers the selected text layer. Otherwise it takes the last text layer in touch
            // order, which is the first in draw order.
            it.firstOrNull { tl -> tl.isDrawn } ?: it.lastOrNull()
        }

    fun getSelected(): StyleLayer<*, *>? {
        // The selection is the first drawn layer in draw order; null when none is drawn.
        return layers.firstOrNull { it.isDrawn }
    }

    val stylePack: ContentItem<PackValidity>
        get() = StudioLib.getPacksStore().getPack(styleId)

    fun getTransformableLayers(): List<StyleLayer<*, *>> = touchableLayers.filter {
        // Watermark, background, fill and photo layers without a delegate are never transformable.
        it !is WatermarkLayer && it !is BackgroundLayer && it !is FillLayer && (it !is PhotoLayer || it.usesPhotoDelegate)
    }
}
