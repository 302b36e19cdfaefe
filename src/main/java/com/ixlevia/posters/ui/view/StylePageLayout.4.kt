package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Paint
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.PhotoToolsProvider
import app.ui.callbacks.PreviousListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextComponent
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import app.context.StudioLib
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

// View that draws the layers of a style page and handles their selection,
// image replacement and attaching to each other.
open class StylePageLayout : View, Observer, AttachingDetector.AttachListener, ShiftMenuListener {
    private var softKeyboardWatcher: SoftKeyboardWatcher? = null
    private var historyListener: HistoryListener<Any>? = null
    private var previousListener: PreviousListener<Any>? = null
    private var historyManager: HistoryManager.Callback<BaseStyleHistoryItem>? = null
    private var toggleListener: ToggleListener? = null
    private var ratioListener: OnRatioChangeListener? = null
    private var helpListener: HelpListener? = null
    private var visibilityListener: VisibilityListener? = null
    private var templateId = 0
    private var layerChangeListener: LayerSelectListener? = null
    private var transformListener: TransformListener? = null
    var viewInTheSamePoint: StyleLayer<*, *>? = null
        private set
    private var gestureListener: LayerTouchListener? = null
    private var lastX = 0.0f
    private var backgroundColor = -1
    private val aligningLayersCount = MutableLiveData<Int>(0)
    /**
     * Iteration works on a snapshot, so the lookups over layers are not affected by changes made
     * while they run.
     */
    val layers: CopyOnWriteArrayList<StyleLayer<*, *>> = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2: CopyOnWriteArrayList<StyleLayer<*, *>> = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private var activeLayerIndex = -1
    private val globalLayerIds: MutableList<UUID> = ArrayList<UUID>()
    private val attachingDetector: AttachingDetector
    private val paint: Paint
    private val pendingLayers: List<StyleLayer<*, *>>
    private var attached = false
    private val svgCookies: SvgCookies
    private val svgCookies2: SvgCookies

    companion object

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)

        fun onRatioReset()
    }

    /**
     * Each callback is set only when the context implements it; otherwise it stays null and calls
     * on it are skipped.
     */
    private fun setListeners(context: Context) {
        attachingDetector.listener = this
        historyListener = context as? HistoryListener<Any>
        historyManager = context as? HistoryManager.Callback<BaseStyleHistoryItem>
        toggleListener = context as? ToggleListener
        ratioListener = context as? OnRatioChangeListener
        visibilityListener = context as? VisibilityListener
        helpListener = context as? HelpListener
        layerChangeListener = context as? LayerSelectListener
        if (context is PhotoToolsProvider) {
            softKeyboardWatcher = context.getSoftKeyboardWatcher()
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
            previousListener = context as PreviousListener<Any>
        }
        // A context that handles layer touches replaces the default handler below.
        if (context is LayerTouchListener) {
            gestureListener = context
            return
        }
        // Default handler: forwards the touch to the layer sharing the touch point and selects it,
        // or clears the selection when there is none.
        gestureListener = object : LayerTouchListener {
            override fun onLayerTouch(layer: StyleLayer<*, *>, event: MotionEvent) {
                if (viewInTheSamePoint != null) {
                    var watermarkLayer: WatermarkLayer? = null
                    val layerInTheSamePoint = viewInTheSamePoint!!
                    layerInTheSamePoint.onTouchMove(event)
                    layerInTheSamePoint.setEditing(false)
                    // A photo layer without its own delegate hands the touch to the watermark
                    if (layers.any { it is WatermarkLayer } &&
                        layerInTheSamePoint is PhotoLayer && !layerInTheSamePoint.usesPhotoDelegate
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
        // Only proceeds when the editing layers, in list order, match globalLayerIds exactly; any
        // difference in order or count leaves viewInTheSamePoint unchanged.
        if (globalLayerIds != touchableLayers.map { it.style.uuid }) {
            return
        }
        // Layers that are neither unmasked nor stickers are the masked ones; this branch needs at
        // least two editing layers and at least one masked among them.
        if (touchableLayers.size > 1 && touchableLayers.any { !it.isUnmasked && !it.isStickerLayer }) {
            // For a masked selection, prefer the nearest masked layer below it by layerIndex, then
            // the last unmasked or sticker layer, then any other layer.
            viewInTheSamePoint = if (!selectedTouchableLayer.isUnmasked && !selectedTouchableLayer.isStickerLayer) {
                touchableLayers.lastOrNull {
                    it != selectedTouchableLayer && !it.isUnmasked && !it.isStickerLayer &&
                        selectedTouchableLayer.style.layerIndex > it.style.layerIndex
                } ?: touchableLayers.lastOrNull { it.isUnmasked || it.isStickerLayer }
                    ?: touchableLayers.lastOrNull { it != selectedTouchableLayer }
            } else if (touchableLayers.firstOrNull { it.isUnmasked || it.isStickerLayer } == selectedTouchableLayer) {
                touchableLayers.lastOrNull { !it.isUnmasked && !it.isStickerLayer } ?: touchableLayers.last()
            } else {
                // Otherwise pick the last unmasked or sticker layer before the selection in the
                // list; if the selection is not in the list the bound is 0, so nothing matches and
                // the last editing layer is used.
                touchableLayers.lastOrNull {
                    (it.isUnmasked || it.isStickerLayer) && touchableLayers.indexOf(it) <
                        (if (touchableLayers.contains(selectedTouchableLayer)) touchableLayers.indexOf(selectedTouchableLayer) else 0)
                } ?: touchableLayers.last()
            }
            return
        }
        // With one editing layer, or no masked ones, take the first editing layer on a different
        // layerIndex; null when there is none.
        viewInTheSamePoint = layers.firstOrNull {
            it.style.layerIndex != selectedTouchableLayer.style.layerIndex && it.isEditing
        }
    }

    private fun getVideoDuration(photoPath: PhotoPath, styleId: Int): Long {
        val isPosterVideo = PresetKeyResolver.isPosterVideo(photoPath)
        // A style key is resolved only for poster videos in non-pro builds; styleId 0 means the
        // current style.
        val styleKey = if (isPosterVideo && AppConfig.isNotProBuild) {
            if (styleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(styleId)
        } else null
        // Without a retriever the duration is 0; a missing metadata value also gives 0.
        val retriever = VideoFrameHelper.createRetriever(photoPath, styleKey) ?: return 0L
        val duration = retriever.extractMetadata(9)?.toLong()
        retriever.release()
        return duration ?: 0L
    }

    private fun notifyLayerPositionChanged(layer: StyleLayer<*, *>) {
        // Only layers with pageIndex -1 report transforms, and only photo layers; the mask offset
        // and rotation are consumed, so each change is reported once.
        if (layer.style.pageIndex == -1) {
            val photoLayer = layer as? PhotoLayer
            if (photoLayer != null) {
                val offset = photoLayer.consumeMaskOffset()
                val rotation = photoLayer.consumeMaskRotation()
                transformListener?.onTransform(offset.first, offset.second, rotation)
            }
        }
    }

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
        // Ratios within 0.01 count as equal, e.g. a 1080x1920 view and a 720x1280 photo both give
        // 0.5625.
        val isSameRatio = abs(measuredWidth.toFloat() / measuredHeight - photoSize[0].toFloat() / photoSize[1]) < 0.01
        // This entry holds the state before the replacement; the matching entry after initFill
        // holds the new state.
        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addHistoryItem(styleLayer.createHistoryItem("REPLACE"))
                } else {
                    // The ratio entry before the change stores the current view ratio; the one
                    // after stores the photo's ratio, so both sides of the ratio change are
                    // recorded.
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
        styleLayer.photoId = styleId
        val file = styleLayer.style
        // The style is rebuilt from the new image; mask name, type, layerIndex, pageIndex and uuid
        // are kept, and a null path or uri becomes an empty string.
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
        styleLayer.color = null
        styleLayer.initFill()
        if (addToHistory) {
            if (updateSize) {
                if (isSameRatio) {
                    addCommonHistoryItem(styleLayer.createHistoryItem("REPLACE"))
                } else {
                    recordHistoryPair(
                        Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>(
                            styleLayer.createHistoryItem("REPLACE"),
                            RatioHistoryItem("RATIO", styleLayer.style, photoSize[0].toFloat() / photoSize[1])
                        )
                    )
                }
            } else {
                addCommonHistoryItem(styleLayer.createHistoryItem("REPLACE"))
            }
            // Passes false because the ratio change has already been written to history as part of
            // the pair above.
            if (updateSize && !isSameRatio) {
                ratioListener?.onRatioChanged(photoSize[0].toFloat() / photoSize[1], false)
            }
        }
        layerChangeListener?.onLayerSelected(styleLayer)
        postUiUpdate { invalidate() }
        notifyLayerChanged(styleLayer)
    }

    private fun applyAttachingAlignment(layer: StyleLayer<*, *>): Boolean {
        // Returns true only when attached and attaching or its dialog is enabled; the detector is
        // reset on both paths.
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
                } else if (layer is GifLayer2) {
                    layer.gifComponent.alignTo(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is SvgLayerElement) {
                    layer.getSvgView().alignToRect(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is TextListLayer) {
                    layer.getControllerView().alignToRect(attachedLayer.rect, attachingDetector.alignType!!)
                } else if (layer is ShapeLayer) {
                    layer.shapeComponent.alignTo(attachedLayer.rect, attachingDetector.alignType!!)
                }
                // Marks the layer that was aligned to as no longer ready after the alignment.
                attachedLayer.isReady = false
            }
            attachingDetector.reset()
            // The dialog is hidden only when it is shown without attaching itself being allowed.
            if (StudioLib.getRemoteConfig().isEnabled("SHOW_ATTACHING_DIALOG") &&
                !StudioLib.getRemoteConfig().isEnabled("ALLOW_ATTACHING")
            ) {
                hideAttachingDialog()
            }
            return true
        }
        // When not attaching, the candidate layer is still unmarked so it does not stay ready.
        layers.firstOrNull { it.style.layerIndex == attachingDetector.selectedId }?.isReady = false
        attachingDetector.reset()
        return false
    }
}
