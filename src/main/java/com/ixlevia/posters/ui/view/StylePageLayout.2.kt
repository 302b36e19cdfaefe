package com.ixlevia.posters.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.MutableLiveData
import org.greenrobot.eventbus.EventBus as MessageBus
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.PreviousListener
import callbacks.RatioChangeListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppFlags
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.LayerState
import com.ixlevia.posters.utils.LayerTextState
import com.ixlevia.posters.utils.StylePageLayoutState
import com.ixlevia.posters.utils.GsonProvider
import app.context.StudioLib as Core
import events.LayerChangedEvent
import logging.Logger2 as Logger
import java.util.ArrayList
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

open class StylePageLayout(context: Context) : View(context), Observer, AttachingDetector.AttachListener,
    ShiftMenuListener {

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    private var lastTouchTime = 0L
    private var pendingRunnable: Runnable? = null
    private var doubleTapOccurred = false
    private var dataSource: HistoryListener<Any>? = null
    private var previousListener: PreviousListener<Any>? = null
    private var layerChangeListener: LayerChangeListener? = null
    private var actionListener: VisibilityListener? = null
    private var pageWidth = 0
    private var ratioListener: RatioChangeListener? = null
    private var pageHeight = 0
    private var transformListener: TransformListener? = null
    private var pageScale = 0f
    private var videoView: VideoView? = null
    private var stylePage: StylePage? = null
    private var selectedLayer: StyleLayer<*, *>? = null
    private var isLocked = false
    private var gestureListener: LayerTouchListener? = null
    private var allowAttaching = false
    private var pendingHistoryItem: BaseStyleHistoryItem? = null
    private var isInitialized = false
    private var layerSelectedOnTouch = false
    private var styleId = 0
    private var lastX = 0f
    private var lastY = 0f
    private var touchEnabled = true
    private var activeLayerIndex = -1
    private val aligningLayersCountData = MutableLiveData<Int>(0)
    private val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private var lastScaleX = 1.0f
    private var lastScaleY = 1.0f
    private val touchMatrix = Matrix()
    private var selectedIndex = -1
    private val selectedUuids = ArrayList<UUID>()
    private var lastSelectedIndex = -1
    private val primaryLazy: Lazy<*>
    private val secondaryLazy: Lazy<*>
    private val handler: Handler
    private val gestureDetector: GestureDetector
    private val attachingDetector: AttachingDetector
    private val delayedRunner: CenteringLines
    private var photoGesturesEnabled = false
    private var isEditMode = false
    private val svgCookies: SvgCookies

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun onShowHelp(showHelpIfNeed: Boolean)
    }

    /**
     * Drags shorter than the tap timeout are ignored unless they already count as a scroll.
     * Otherwise the direction comes from the larger axis of movement since the last point. For
     * example, dx = 5 and dy = -12 gives TOP.
     */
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

    /**
     * Also clears isInitialized, so the next move has to count as a drag again before history is
     * recorded.
     */
    private fun releaseLayer(selected: StyleLayer<*, *>) {
        selected.isEditing = false
        isInitialized = false
        selectedLayer = null
    }

    /**
     * Removes the posted runnable from the view queue before dropping the reference, so it cannot
     * fire later.
     */
    private fun cancelPendingRunnable() {
        val runnable = pendingRunnable
        if (runnable != null) {
            removeCallbacks(runnable)
        }
        pendingRunnable = null
        doubleTapOccurred = false
    }

    private fun stopVideo() {
        videoView?.stop()
    }

    private fun hideAttachingDialog() {
        Core.getSettings().setString("SHOW_ATTACHING_DIALOG", "0")
    }

    private fun processPostersMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The scale is captured on DOWN, so the mapping below applies only when the scale
            // changes during the gesture.
            lastScaleX = scaleX
            lastScaleY = scaleY
            layerSelectedOnTouch = false
        }
        // Map the touch into the unscaled coordinate space of the page
        if (lastScaleX != scaleX || lastScaleY != scaleY) {
            // Scales about (width / 2, top). With scaleX = 2 and width = 1000, x = 600 maps to
            // 700. The matrix is reset after each event so the scaling never builds up across
            // events.
            touchMatrix.postScale(scaleX, scaleY, width / 2.0f, top.toFloat())
            event.transform(touchMatrix)
            touchMatrix.reset()
        }
        // This runs only for an UP with no drag and no selection made by this touch. The flag is
        // true when nothing is selected, or when the only selected layer is the drawn one.
        if (event.action == MotionEvent.ACTION_UP && !isInitialized && !layerSelectedOnTouch) {
            val drawnLayer = layers.firstOrNull { it.isDrawn }
            val selectedLayers = layers.filter { it.isSelected }
            updateLayerOrder(selectedLayers.isEmpty() || selectedLayers.size == 1 && drawnLayer == selectedLayers[0])
        }
        // With the watermark selected, the photo layer becomes the target unless a selected layer
        // is not a base photo. Otherwise the drawn selected layer is the target. A base layer
        // (background, fill, watermark, or a non-delegate photo at layer index 1) yields null when
        // any other layer is also selected.
        val isWatermarkSelected = selected is WatermarkLayer
        val target: StyleLayer<*, *>? = if (isWatermarkSelected) {
            if (layers.any { it.isSelected && (it !is PhotoLayer || it.usesPhotoDelegate()) }) null else photoLayer
        } else {
            val drawnSelected = layers.firstOrNull { it.isDrawn && it.isSelected }
            val isBaseLayer = drawnSelected is BackgroundLayer || drawnSelected is FillLayer ||
                drawnSelected is WatermarkLayer ||
                drawnSelected is PhotoLayer && !drawnSelected.usesPhotoDelegate() && drawnSelected.style.layerIndex == 1
            if (isBaseLayer && layers.any { it != drawnSelected && it.isSelected }) null else drawnSelected
        }
        // The gesture detector sees every event after the scale mapping, so it works in page
        // coordinates.
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            delayedRunner.reset()
        }
        loop@ for (layer in layers) {
            if (layer == target && !layer.isBlocked) {
                val isTextEditing = layer is StyleTextLayer<*> && layer.textComponent.isInEditMode
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isInitialized = false
                        if (!isTextEditing) {
                            // The history item is prepared on DOWN but added only on the first
                            // real drag, so a plain tap never adds history.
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
                            // Falls back to a fresh item when none is pending, for example when
                            // text editing skipped creation on DOWN.
                            addHistoryItem(pendingHistoryItem ?: layer.createHistoryItem("COMMON"))
                            pendingHistoryItem = null
                        }
                    }

                    // An item that was never committed is dropped at the end of the gesture.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pendingHistoryItem = null
                }
            }
            // The target handles the event only when it is not the active anchor layer and its
            // onTouchMove accepts it. The event is then consumed.
            if (layer == target && target != null && activeLayerIndex != target.style.layerIndex &&
                layer.onTouchMove(event)
            ) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Attach targets are rebuilt on every DOWN. They are filled only when one
                        // of the settings is on, or attaching is allowed for a movable layer
                        // outside the animation layout.
                        attachingDetector.getRects().clear()
                        if (Core.getSettings().getBoolean("SHOW_ATTACHING_DIALOG") ||
                            Core.getSettings().getBoolean("ALLOW_ATTACHING") ||
                            allowAttaching && this !is AnimationStylePageLayout && !layer.onTouchDown(event) && layer.isMovable
                        ) {
                            val attachableLayers = layers.filter {
                                !it.isDrawn && it !is WatermarkLayer && it !is BackgroundLayer && it !is FillLayer &&
                                    (it !is PhotoLayer || it.usesPhotoDelegate())
                            }
                            for (attachable in attachableLayers) {
                                attachingDetector.getRects().put(attachable.style.layerIndex, attachable.rect)
                            }
                        }
                        setViewSamePoint(target)
                        lastX = event.x
                        lastY = event.y
                    }

                    MotionEvent.ACTION_UP -> handleTouchUpSelectedLayer(event, layer)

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
            // A drawn, non-active layer receives the DOWN, but the loop moves on to the next
            // layer.
            if (layer.isDrawn && event.action == MotionEvent.ACTION_DOWN && activeLayerIndex != layer.style.layerIndex) {
                layer.onTouchMove(event)
                continue@loop
            }
            // Layers that are unselected, or drawn and not active, are skipped. The exception is
            // the watermark-case target, which snaps and records history on UP.
            if (layer.isDrawn && activeLayerIndex != layer.style.layerIndex || !layer.isSelected) {
                if (layer == target && isWatermarkSelected) {
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            delayedRunner.finish(layer.rect, layer::translate)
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
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (target == null) {
                        return true
                    }
                    invalidate()
                    continue@loop
                }

                MotionEvent.ACTION_UP -> {
                    // While an anchor layer is active, UP toggles the check on other eligible
                    // layers and refreshes the count of checked, non-drawn ones. The event is
                    // always consumed.
                    val anchorIndex = activeLayerIndex
                    if (anchorIndex != -1) {
                        if (anchorIndex != layer.style.layerIndex && layer !is WatermarkLayer &&
                            layer !is BackgroundLayer && (layer !is PhotoLayer || layer.usesPhotoDelegate())
                        ) {
                            layer.isChecked = !layer.isChecked
                            aligningLayersCountData.setValue(transformableLayers.count { it.isChecked && !it.isDrawn })
                            postUiUpdate { invalidate() }
                        }
                        return true
                    }
                    delayedRunner.finish(layer.rect, layer::translate)
                    // A scaling or rotating layer gives way to another selected layer that is
                    // idle.
                    val otherSelectedIdle = (layer.isScaling || layer.isRotating) &&
                        layers.any { it.isSelected && !it.isScaling && !it.isRotating }
                    if (!otherSelectedIdle && selectedLayer == null && (!isInitialized || target == null) &&
                        !layerSelectedOnTouch
                    ) {
                        layer.onTouchMove(event)
                        isInitialized = false
                        selectedUuids.clear()
                        // toSet drops duplicate uuids before the list is filled.
                        selectedUuids.addAll(layers.filter { it.isSelected }.map { it.style.uuid }.toSet())
                        // A tap on a fill or base photo layer selects the watermark instead, if
                        // layers2 holds one.
                        if (layer is FillLayer || layer is PhotoLayer && !layer.usesPhotoDelegate()) {
                            val watermark = layers2.firstOrNull { it is WatermarkLayer }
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
                    if (photoGesturesEnabled && layer is PhotoLayer && layer.supportsGestures()) {
                        gestureListener?.onLayerTouch(layer, event)
                    }
                    if (target == null) {
                        // With no target, a scaling or rotating layer lets the loop move on when
                        // an idle, eligible selected layer exists.
                        if ((layer.isScaling || layer.isRotating) && selectedLayer == null) {
                            if (layers.any {
                                    !it.isScaling && !it.isRotating &&
                                        (!it.isDrawn || activeLayerIndex == it.style.layerIndex) && it.isSelected
                                }
                            ) {
                                continue@loop
                            }
                        }
                        // The first eligible non-base layer is selected on DOWN. A base photo at
                        // layer index 1 consumes the event without being selected.
                        if (activeLayerIndex == -1 && layer !is BackgroundLayer && layer !is WatermarkLayer &&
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
        // Returning true for an unhandled DOWN keeps the rest of the gesture coming to this view.
        return event.action == MotionEvent.ACTION_DOWN
    }

    /**
     * Prefers a copy of the previous text layer, then the page's first string, then a default
     * built from the pack colour.
     */
    private fun createDefaultText(defaultPageIndex: Int, styleBgColor: Int): StyleText {
        val lastLayer = layers2.lastOrNull()
        val previousLayer = previousTextLayer
        val newStyle = previousLayer?.let {
            GsonProvider.getGson().fromJson(previousLayer.toJson(false, false), StyleText::class.java).apply {
                // Placed two above the top layer. For example, a top layer at index 5 gives 7.
                layerIndex = (lastLayer?.style?.layerIndex ?: previousLayer.style.layerIndex) + 2
                pageIndex = previousLayer.style.pageIndex
            }
        }

        val page = newStyle?.pageIndex ?: defaultPageIndex
        // Used only by the two createDefault branches below.
        val layerIndex = (newStyle?.layerIndex ?: lastLayer?.style?.layerIndex ?: 1073741823) + 1

        if (newStyle != null) {
            return StyleText.fromTemplate(newStyle, "", pageWidth, pageHeight)
        }
        val texts = this.stylePage?.strings ?: emptyList()
        if (texts.isNotEmpty()) {
            return StyleText.fromTemplate(texts.first(), "", pageWidth, pageHeight)
        }
        val pack = Core.getPackageStore().getPack(styleId)
        if (pack == null) {
            val intent = (context as Activity).intent
            Logger.error(
                IllegalStateException("pack must not be null"),
                "styleId %s, isStoreInitialized %s, intentStyleId %s",
                styleId,
                Core.getPackageStore().isInitialized(),
                intent?.getIntExtra("PACKAGE_ID", 0)
            )
            // When the pack is missing, the caller's background colour is used unchanged.
            return StyleText.createDefault(pageWidth, pageHeight, layerIndex, page, styleBgColor, false)
        }
        val color = resolveBackgroundColor(pack.content as Style, styleBgColor)
        return StyleText.createDefault(pageWidth, pageHeight, layerIndex, page, color, false)
    }

    private fun isLayerModified(layer: StyleLayer<*, *>): Boolean {
        return layer.isModified
    }

    private fun saveState(): StylePageLayoutState {
        val w = layoutParams.width
        val h = layoutParams.height
        // The layout size is offset by the canvas values. With w = 800, h = 600, canvasWidth = 20
        // and canvasHeight = 40, this gives Rect(20, 40, 820, 640).
        val bounds = Rect(0, 0, w, h)
        bounds.offset(canvasWidth, canvasHeight)
        val states = ArrayList<Any>()
        for (layer in layers2) {
            // Text layers also keep isReversed. States follow the order of layers2.
            val state = if (layer is StyleTextLayer<*>) {
                LayerTextState(
                    layer.style,
                    layer.createHistoryItem("COMMON"),
                    layer.isDrawn,
                    layer.isReversed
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

    private fun postLayerChangedEvent() {
        // The event is posted only in the pro version.
        if (AppFlags.isProVersion) {
            MessageBus.getDefault().post(LayerChangedEvent())
        }
    }

    private fun scheduleLayerCallback(layer: PhotoLayer) {
        postUiUpdate { applyVideoLayerState(this, layer) }
    }
}
