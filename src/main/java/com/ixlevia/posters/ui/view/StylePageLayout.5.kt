package com.ixlevia.posters.ui.view

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.MutableLiveData
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

open class StylePageLayout : View, Observer, AttachingDetector.AttachListener,
    ShiftMenuListener {

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun showHelp(showHelpIfNeed: Boolean)
    }

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)

        fun onRatioReset()
    }

    var pageWidth: Int = 0
        private set
    var pageHeight: Int = 0
        private set
    var styleId: Int = 0
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var touchEnabled = true
    private var activeLayerIndex = -1
    private val aligningLayersCountData = MutableLiveData<Int>(0)
    var scale: Float = 1f
    private var backgroundColor: Int = Color.WHITE
    /**
     * NaN means no earlier down point. Every distance check against NaN fails, so the first down
     * can never count as a double tap.
     */
    private val lastTouchPoint = PointF(
        java.lang.Float.NaN,
        java.lang.Float.NaN
    )
    private val layerCache: MutableList<StyleLayer<*, *>> = mutableListOf()
    private var selectedIndex = -1
    private val handler: Handler
    private val paint: Paint
    private val pendingLayers: List<StyleLayer<*, *>>
    private val delayedRunner: CenteringLines
    private var attached: Boolean = false
    private var isAttached: Boolean = false
    private val svgCookies: SvgCookies
    protected var isTouchHandled = false
        private set
    private var downTime = 0L
    var doubleTapOccurred = false
        private set
    /**
     * CopyOnWriteArrayList lets forEach run over a snapshot. Layers added or removed during a
     * touch pass are not visited, and no ConcurrentModificationException is thrown.
     */
    private val layers: MutableList<StyleLayer<*, *>> = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2: MutableList<StyleLayer<*, *>> = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private var history: HistoryManager.ItemChangeListener<BaseStyleHistoryItem>? = null
    private var ratioListener: OnRatioChangeListener? = null
    private var actionListener: VisibilityListener? = null
    private var layerChangeListener: LayerSelectListener? = null
    private var videoView: VideoView? = null
    private var selectedLayer: StyleLayer<*, *>? = null
    private var gestureListener: LayerTouchListener? = null
    private var inputLocked = false
    protected var isInitialized: Boolean = false
    private var handled = false

    private fun dispatchTouchToLayers(ev: MotionEvent, isGroupTouch: Boolean) {
        // UP clears the shadow flag on every layer, and POINTER_DOWN selects exactly the drawn
        // layers.
        layers.forEach { layer ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_UP -> layer.isShadowed = false
                MotionEvent.ACTION_POINTER_DOWN -> layer.setIsSelected(layer.isDrawn)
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
                    // A layer is selected when hit. A sole layer is also selected when it is
                    // neither SVG nor text, or when the touch is a group touch.
                    layer.setIsSelected(
                        layer.hitTest(ev) || (layers.size == 1 && (layer !is SvgLayerElement && layer !is StyleTextLayer || isGroupTouch))
                    )
                    // For a group touch while attached, drawn text layers marked exclusive and
                    // drawn SVG layers with force touch stay selected even without a hit.
                    if (attached && isGroupTouch) {
                        if (layer is StyleTextLayer) {
                            layer.setIsSelected(layer.isSelected || layer.isDrawn && layer.getIsExclusive())
                        } else if (layer is SvgLayerElement) {
                            layer.setIsSelected(layer.isSelected || layer.isDrawn && layer.isForceTouch)
                        }
                    }
                    if (layer.isDrawn) {
                        // onTouchDown decides the shadow flag, and a shadowed layer is always
                        // selected.
                        layer.apply { isShadowed = onTouchDown(ev) }
                        if (layer.isShadowed) layer.setIsSelected(true)
                    }
                    lastTouchX = ev.x
                    lastTouchY = ev.y
                }
            }
        }
    }

    private fun handleControlsTouch(
        ev: MotionEvent,
        isTouchOnControls: Boolean
    ): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            // Moving farther than the touch slop from the last down point cancels the pending
            // runnable.
            if (!lastTouchPoint.x.isNaN()
                && java.lang.Math.hypot((ev.x - lastTouchPoint.x).toDouble(), (ev.y - lastTouchPoint.y).toDouble()).toFloat() > getTouchSlop()
            ) {
                cancelPendingRunnable()
            }
        }

        // Only a single-pointer down outside the controls is considered. A down within touch slop
        // of the previous down point is treated as a double tap; only distance is checked here.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.pointerCount == 1 && !isTouchOnControls) {
            cancelPendingRunnable()
            // double tap detection
            if (!lastTouchPoint.x.isNaN()
                && java.lang.Math.hypot((ev.x - lastTouchPoint.x).toDouble(), (ev.y - lastTouchPoint.y).toDouble()).toFloat() <= getTouchSlop()
            ) {
                handleDoubleTap(ev)
                return true
            }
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

        // While a double tap is in progress every event is consumed. Up or cancel also drops the
        // pending runnable.
        if (doubleTapOccurred) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                cancelPendingRunnable()
            }
            return true
        }
        return false
    }

    private fun handleTouchUpSelectedLayer(ev: MotionEvent, l: StyleLayer<*, *>) {
        // An unselected layer only resets centering; no shift or history item is applied.
        if (!l.isSelected) {
            delayedRunner.reset()
            return
        }
        if (!isCenteringSuppressed(l)) {
            delayedRunner.applyShift(l.rect, l::shift)
        } else {
            // сбрасываем центрирование для этого слоя
            delayedRunner.reset()
        }
        // History is recorded unless a text layer is in edit mode, and only when the press was
        // longer than the tap timeout or isInitialized is set.
        if ((l !is StyleTextLayer || !l.component.isInEditMode)
            && (ev.eventTime - ev.downTime > ViewConfiguration.getTapTimeout() || isInitialized)
        ) {
            recordCommonHistoryItem(l.createHistoryItem("COMMON"))
        }
        // Only a short tap, not yet handled and not initialized, takes this path. It returns
        // before releaseLayer and invalidate, so the posted block does the deselecting and clears
        // selectedLayer instead.
        if (!isTouchHandled && ev.eventTime - ev.downTime <= ViewConfiguration.getTapTimeout() && !isInitialized) {
            // A short tap is reported only after the double tap timeout has passed
            handler.postDelayed({
                isTouchHandled = false
                if (!handled) {
                    gestureListener?.onLayerTouch(l, ev)
                }
                l.setIsSelected(false)
                isInitialized = false
                selectedLayer = null
            }, ViewConfiguration.getDoubleTapTimeout() - (ev.eventTime - ev.downTime))
            return
        }
        // isTouchHandled marks a second tap on the same layer.
        if (isTouchHandled) {
            onLayerDoubleTap(l)
        }
        releaseLayer(l)
        invalidate()
    }

    fun hasAnimationLayers(): Boolean = getAnimationLayers().isNotEmpty()

    /**
     * Video content is a flagged PhotoLayer or a BackgroundLayer holding video.
     */
    fun hasVideoLayers(): Boolean = layers2.any {
        when {
            it is PhotoLayer && (it as PhotoLayer).isFlagged -> true
            it is BackgroundLayer && (it as BackgroundLayer).isVideo -> true
            else -> false
        }
    }

    fun replaceLayerWithMaskedVideo(layer: PhotoLayer, uri: Uri, path: String?, videoStart: Long, videoEnd: Long, addToHistory: Boolean, simpleStyleId: Int, repeatVideo: Boolean = true) {
        val oldStyle = layer.style

        stopLayerVideo(layer)
        setLayerEditMode(layer, false)
        // Throws if PhotoPath.create returns null.
        val photoPath = PhotoPath.create(path, uri.toString())!!
        val isEnhancedVideo =
            PresetKeyResolver.isPosterVideo(photoPath) && AppConstants.isNotProBuild
        // A key is used only for poster videos in non-pro builds. A simpleStyleId of 0 takes the
        // current style key instead of a looked-up one.
        val styleKey: KeyStreamCipher? =
            if (isEnhancedVideo) {
                if (simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(
                    simpleStyleId
                )
            } else {
                null
            }
        val currentVideoInfo = VideoFrameHelper.getDimensions(photoPath, cipher = styleKey)
        // True when the page and video aspect ratios differ by 0.01 or more. For example, a
        // 1080x1080 page (1.0) and a 1920x1080 video (about 1.778) differ by about 0.778, so this
        // is true.
        val needShadowResize = !(Math.abs(
            measuredWidth.toFloat() / measuredHeight - currentVideoInfo[0].toFloat() / currentVideoInfo[1]
        ) < 0.01)

        // A ratio change is handled only for the layer at index 1, only when a WatermarkLayer
        // exists, and only when the ratios differ. Otherwise this is null and no ratio item or
        // ratio callback follows.
        val watermarkLayer =
            if (layer.style.layerIndex == 1) layers2.find { it is WatermarkLayer }?.takeIf { needShadowResize } else null
        // The "before" items must be added while layer.style still holds the old file and the page
        // still has its old ratio. The matching "after" items are recorded once the style has been
        // replaced.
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
        // The new file is typed MASKED_VIDEO and points at the new URI. It keeps the old mask
        // name, path, layer and page index, uuid and the current rotation.
        layer.style = StyleFile(
            "", oldStyle.maskName, oldStyle.path, uri.toString(), FileType.MASKED_VIDEO, 0, oldStyle.layerIndex,
            oldStyle.pageIndex, oldStyle.uuid, 0f, 0f, 0f, 0f, 1f, 1f, layer.rotation
        )
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd
        layer.style.repeatVideo = repeatVideo
        // Animation settings are reset, but the layer keeps its animation order, or -1 if it had
        // no animation.
        layer.animation = Animation(order = layer.animation?.order ?: -1)
        layer.updateDelegate()

        // if video aspect ratio changed and new history item added - add ratio history item
        if (addToHistory) {
            when (watermarkLayer) {
                null -> {
                    recordCommonHistoryItem(layer.createHistoryItem("REPLACE"))
                }
                else -> {
                    recordHistoryPair(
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

        // writeRatioToHistory is false because, when history is on, the ratio change is already
        // part of the recorded pair.
        if (watermarkLayer != null) {
            ratioListener?.onRatioChanged(
                (currentVideoInfo[0].toFloat() / currentVideoInfo[1]),
                false
            )
        }
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
            refreshLayer(layer)
        }
    }

    fun stopVideoPlayback() {
        videoView?.stopPlayback()
    }

    fun replaceSelectedLayerFill(uri: Uri, path: String?, simpleStyleId: Int, updateSize: Boolean, addToHistory: Boolean, textureId: Int, clearFilterAndFineTuneAdjustments: Boolean, segmentationApplied: Boolean) {
        replaceLayerFill(getSelected(), uri, path, simpleStyleId, updateSize, addToHistory, clearFilterAndFineTuneAdjustments, textureId, segmentationApplied)
    }

    /**
     * The action depends on the layer type and the URI kind. SVG layers accept images only. A null
     * layer, any other layer type, or a URI that is neither image nor video does nothing.
     */
    fun replaceLayerFill(layer: StyleLayer<*, *>?, uri: Uri, path: String?, simpleStyleId: Int, updateSize: Boolean, addToHistory: Boolean, clearFilterAndFineTuneAdjustments: Boolean, textureId: Int, segmentationApplied: Boolean) {
        if (layer is PhotoLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceLayerWithImage(layer, uri, null, addToHistory, simpleStyleId, textureId, clearFilterAndFineTuneAdjustments, segmentationApplied)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                // The full clip is used: it starts at 0 and ends at its duration.
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceLayerWithMaskedVideo(layer, uri, path, 0L, duration, addToHistory, simpleStyleId)
            }
        } else if (layer is FillLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceLayerFillWithImage(layer, uri, null, simpleStyleId, updateSize, addToHistory)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceLayerFillWithVideo(layer, uri, path, 0L, duration, addToHistory, simpleStyleId, updateSize)
            }
        } else if (layer is BackgroundLayer) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceBackgroundWithImage(layer, uri, path, simpleStyleId, updateSize, false)
            } else if (ContentUriUtils.isVideoUri(uri)) {
                val photoPath = PhotoPath.create(path, uri.toString())
                val duration = getVideoDuration(photoPath, simpleStyleId)
                replaceBackgroundWithVideo(layer, uri, path, 0L, duration, addToHistory, simpleStyleId, updateSize)
            }
        } else if (layer is SvgLayerElement) {
            if (ContentUriUtils.isImageUri(uri)) {
                replaceSvgLayerFill(layer, uri, path, addToHistory)
            }
        }
    }

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        // Locked or disabled input still consumes every event, so nothing beneath receives it.
        if (inputLocked || !touchEnabled) {
            return true
        }

        dispatchTouchToLayers(ev, true)
        // The first layer that claims the event wins. On down it is selected without notifying
        // listeners, and on up it is deselected.
        layers.forEach { layer ->
            if (layer.onTouchEvent(ev)) {
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    selectLayer(layer, false, notify = false)
                } else if (ev.action == MotionEvent.ACTION_UP) {
                    layer.setIsSelected(false)
                }
                return true
            }
        }
        // With no layer claiming the event, only ACTION_DOWN is reported as handled, so the rest
        // of the gesture still arrives here.
        return ev.action == MotionEvent.ACTION_DOWN
    }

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

        // A ratio item is paired with the replace item only when updateSize is set and the ratios
        // differ by 0.01 or more.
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
        // Unlike the masked-video path, the layer type is kept. A null path or URI becomes an
        // empty string.
        layer.style = StyleFile("", oldStyle.maskName, path ?: "", uri?.toString() ?: "", oldStyle.type, 0, oldStyle.layerIndex, oldStyle.pageIndex, oldStyle.uuid)
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd
        layer.style.repeatVideo = repeatVideo
        layer.updateFill()

        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    recordCommonHistoryItem(
                        layer.createHistoryItem("REPLACE")
                    )
                } else {
                    recordHistoryPair(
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
                recordCommonHistoryItem(
                    layer.createHistoryItem("REPLACE")
                )
            }
        }
        // The page ratio follows the video only when updateSize is set and the ratios differ.
        if (updateSize && !isSameRatio) {
            ratioListener?.onRatioChanged(currentVideoInfo[0].toFloat() / currentVideoInfo[1], false)
        }
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
        }
        // This runs immediately, before the posted invalidate.
        refreshLayer(layer)
    }
}
