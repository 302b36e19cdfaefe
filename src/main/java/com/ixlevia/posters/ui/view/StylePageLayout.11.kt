package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Looper
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.ixlevia.photostudio.awaitLayoutChange
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.ElementHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.SizedLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.LayerTouchListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import app.ui.callbacks.VisibilityListener
import java.util.Observable
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

open class StylePageLayout(context: Context) : View(context), Observer,
    AttachingDetector.AttachListener, ShiftMenuListener {

    companion object

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    var stylePage: StylePage? = null

    var stylePageWidth: Int = 0
    var stylePageHeight: Int = 0
    protected var styleLeft: Int = 0
    protected var styleTop: Int = 0

    var ratio: Float = 0f
    var videoView: VideoView? = null

    private var attachListener: ToggleListener? = null
    private var layerChangeListener: LayerSelectListener? = null
    var layerClickListener: LayerTouchListener? = null
    private var transformListener: TransformListener? = null
    private var actionListener: VisibilityListener? = null
    private var ratioListener: OnRatioChangeListener? = null
    var selectionChangedListener: HistoryListener<Any>? = null
    private var history: HistoryManager.ItemChangeListener<BaseStyleHistoryItem>? = null

    var mainAligningLayer = -1
    protected var isDoubleTapOccurred = false
    private var lastX = 0f

    var showAttachingLines: Boolean = false
    protected var isPhotoBook = false

    var touchEnabled = true
    private var isTouchHandled = false
    var isStudioVersion = false
    private var isLocked2 = false
    var isTransformDisabled = false

    private val aligningLayersCountData = MutableLiveData(0)
    /**
     * Copy-on-write lists let the loops here iterate over a snapshot, so a change made meanwhile
     * does not throw ConcurrentModificationException.
     */
    private val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()

    var viewInTheSamePoint: StyleLayer<*, *>? = null

    private val addedLayers = ArrayList<StyleLayer<*, *>>()
    protected var fillColor = -1
    private var scale = 1.0f
    private val paint: Paint
    private val delayedRunner: CenteringLines
    private val endPoint: PointF
    private val svgCookies: SvgCookies
    private val svgCookies2: SvgCookies

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)
        fun onRatioReset()
    }

    fun applyLayerAnimations(layerCookies: List<Any>) {
        var count = 0
        for (layerData in layerCookies) {
            var animation: Animation? = null

            when (layerData) {
                is TextCookie -> {
                    animation = layers2.find { it is StyleTextLayer && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is SvgCookies -> {
                    animation = layers2.find { it is SvgLayerElement && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is PhotoCookie -> {
                    animation = layers2.find { it is PhotoLayer && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is GifCookie -> {
                    animation = layers2.find { it is GifLayer2 && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is WatermarkCookie -> {
                    animation = layers2.find { it is WatermarkLayer && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is TextListCookie -> {
                    animation = layers2.find { it is TextListLayer && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
                is ShapeCookie -> {
                    animation = layers2.find { it is ShapeLayer && it.getStyle().getUuid() == layerData.uuid }?.getAnimation()
                }
            }

            if (animation != null && layerData is AnimatedStyle) {
                // The order is the cookie's position in layerCookies. Entries without a matching
                // layer still advance count, so orders can have gaps.
                animation.setOrder(count)
                val animationType = layerData.getAnimation()?.getType()
                // A cookie without an animation resets the layer to NONE.
                animation.setType(animationType ?: AnimationType.NONE)
            }
            count++
        }
    }

    fun applyLayerFlagLater(layer: StyleLayer<*, *>, clearModeValue: Boolean) {
        postUiUpdate {
            applyLayerFlag(layer, clearModeValue, this)
        }
    }

    fun countLayers(globalLayers: List<UUID>?): Int {
        var i = 0
        for (layer in layers2) {
            // && binds tighter than ||, so this matches PhotoLayers without a photo delegate, and
            // every BackgroundLayer.
            if (layer is PhotoLayer && !layer.usesPhotoDelegate || layer is BackgroundLayer) {
                val globalLayerIds = globalLayers
                // A null or empty list counts every matching layer. Otherwise layers whose uuid is
                // listed are excluded.
                if (globalLayerIds == null || globalLayerIds.isEmpty() || !globalLayerIds.contains((layer as SizedLayer).getUuid())) {
                    i++
                }
            }
        }
        return i
    }
    
    open fun onStateReset() {
    }

    fun setEmptyPhotoLayer(layer: PhotoLayer) {
        var photoFile = layer.getStyle()
        // One history item is recorded before the replacement and one after it.
        addHistoryItem(layer.createHistoryItem("REPLACE"))
        val rect = RectF()
        // A masked video becomes a masked photo. Other types are kept.
        val type = if (photoFile.getType() == FileType.MASKED_VIDEO) {
            FileType.MASKED_PHOTO
        } else {
            photoFile.getType()
        }
        // The empty RectF gives zero bounds, and the file name and second field are emptied while
        // mask, path, indices, uuid and rotation are kept.
        photoFile = StyleFile(
            "", photoFile.getMaskName(), photoFile.getPath(),
            "", type, 0, photoFile.getLayerIndex(),
            photoFile.getPageIndex(), photoFile.getUuid(),
            rect.left, rect.top, rect.right, rect.bottom,
            layer.getRotation()
        )
        layer.setStyle(photoFile)
        layer.setLayerId(0)
        layer.updateDelegate()
        addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidateOnDeselect(this)
        }
    }

    fun setNotSelectedLayersTouchable(isTouchable: Boolean) {
        for (layer in layers2) {
            if (!layer.isDrawn) {
                // Only layers that are not drawn are updated, and they become touchable only if
                // their style also allows it.
                layer.setOffsetApplied(isTouchable && layer.getStyle().isTouchable())
            }
        }
        layers.clear()
        // Selectable layers in reverse order
        layers.addAll(layers2.asReversed().asSequence().filter { isLayerSelectable(it) })
    }

    suspend fun updateStylePageSize(width: Int, height: Int, historyItem: BaseStyleHistoryItem?) {
        // Grid bounds are offset by styleLeft and styleTop so they line up with the page inside
        // the view.
        if (GridPainter.instance != null) {
            GridPainter.setGridBounds(
                styleLeft.toFloat(),
                styleTop.toFloat(),
                styleLeft.toFloat() + width,
                styleTop.toFloat() + height
            )
        }
        // New width over old width, e.g. 1080 to 540 gives 0.5. Float division means a
        // stylePageWidth of 0 yields infinity rather than throwing.
        ratio = width.toFloat() / stylePageWidth

        var skipLayer: SvgLayerElement? = null
        var backgroundPhotoStyle: StyleFile? = null

        for (layer in layers2) {
            // The snapshot is taken before onSizeChanged and applied again after it, so each layer
            // gets back its pre-resize state in the new page size. TextListLayer and ShapeLayer
            // skip this unless historyItem targets them.
            val layerHistoryItem = layer.createHistoryItem("COMMON")

            layer.onSizeChanged(width, height, stylePageWidth, stylePageHeight)


            val isSvgLayer = layer is SvgLayerElement

            // SVG history cookies take the offsets from the SVG view's own cookies, overwriting
            // the stored x and y.
            if (isSvgLayer && layerHistoryItem is ElementHistoryItem) {
                layerHistoryItem.getCookie().x = (layer as SvgLayerElement).getSvgView().getCookies().offsetX
                layerHistoryItem.getCookie().y = layer.getSvgView().getCookies().offsetY
            }

            // A caller-supplied history item replaces the snapshot for the layer whose uuid
            // matches it.
            if (historyItem != null && layer.getStyle().getUuid() == historyItem.getStyleItem().getUuid()) {
                layer.applyHistory(historyItem)
            } else if (layer !is TextListLayer && layer !is ShapeLayer) {
                layer.applyHistory(layerHistoryItem)
            }

            if (layer is PhotoLayer) {
                if (!layer.usesPhotoDelegate) {
                    layer.updateDelegate()
                }
            } else if (isSvgLayer) {
                val svgLayer = layer as SvgLayerElement
                // A keep-size SVG layer is not observed but remembered. After the loop it takes
                // the watermark's logo style, only if a WatermarkLayer was also seen. With several
                // such layers, only the last of each kind is used.
                if (svgLayer.isKeepSize()) {
                    skipLayer = svgLayer
                } else {
                    svgLayer.getSvgView().addObserver(this)
                }
            } else if (layer is WatermarkLayer) {
                backgroundPhotoStyle = layer.createLogoStyleFile()
            } else if (layer is GifLayer2) {
                layer.getGifComponent().addObserver(this)
            } else if (layer is BackgroundLayer) {
                val backgroundLayer = layer
                backgroundLayer.reloadStyle()

                // A video background is bound only when a videoView has been set. Otherwise the
                // layer is left without one.
                if (backgroundLayer.isVideo()) {
                    val videoView = videoView
                    if (videoView != null) {
                        videoView.applyBackground(backgroundLayer.getStyle(), backgroundLayer.getLayerIndex())
                        backgroundLayer.setVideoView(videoView)
                        videoView.setPlaybackModeSecondary()
                    }
                }
                postUiUpdate { invalidateLayoutAction(this) }
            } else if (layer is FillLayer) {
                layer.initFill()
                postUiUpdate { invalidateAfterSwap(this) }
            }
            layerChangeListener?.onLayerSelected(layer)
        }

        if (skipLayer != null && backgroundPhotoStyle != null) {
            skipLayer.setStyle(backgroundPhotoStyle)
            skipLayer.setupSticker()
        }

        // With transforms disabled, layers in addedLayers are made interactive again after
        // resizing.
        if (isTransformDisabled) {
            for (layer in addedLayers) {
                layer.setInteractive(true)
            }
        }

        // The layout params must already exist. The ratio reset is sent only after the new layout
        // has happened.
        layoutParams.width = width
        layoutParams.height = height
        requestLayout()
        awaitLayoutChange()
        ratioListener?.onRatioReset()
    }

    override fun update(o: Observable?, arg: Any?) {
        // Observers such as SVG views and GIF components may notify from a worker thread, so
        // invalidate() is called directly only on the main thread and postInvalidate() is used
        // otherwise.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    fun updateLayerControls(layer: StyleLayer<*, *>?) {
        val layerIndex = layers2.indexOf(layer)

        val canAttachListener = attachListener
        if (canAttachListener != null) {
            // Attaching needs a next layer in layers2, and neither this layer nor that one may be
            // unset.
            val canAttach = layerIndex < layers2.size - 1 &&
                    (layer == null || !layer.isUnset()) &&
                    !layers2[layerIndex + 1].isUnset()
            canAttachListener.onSelectedChanged(canAttach)
        }

        val canDetachListener = attachListener
        if (canDetachListener != null) {
            // Detaching needs a previous layer. A missing neighbour counts as not unset.
            val canAttach = layerIndex > 0 &&
                    (layer == null || !layer.isUnset()) &&
                    !layers2.getOrNull(layerIndex - 1)?.isUnset().run { this == true }
            canDetachListener.onEnabledChanged(canAttach)
        }
    }

    fun setVideoVisible(isVisible: Boolean) {
        videoView?.let {
            it.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun setShiftMenuOpened(isOpened: Boolean) {
        isLocked2 = isOpened
    }

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

}
