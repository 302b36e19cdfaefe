package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BitmapUtils2
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.data.style.StyleWatermark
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
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.TextLayerFactory
import app.context.StudioLib
import com.ixlevia.posters.R.color as ColorRes
import java.io.File
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

open class StylePageLayout : View, Observer, AttachingDetector.AttachListener, ShiftMenuListener {
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0

    /**
     * Copy-on-write lists let iteration run over a snapshot, so adding a layer mid-iteration does
     * not throw.
     */
    private val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()

    private val layerCache = mutableListOf<StyleLayer<*, *>>()

    private var selectedIndex = -1

    private var layerChangeListener: LayerSelectListener? = null
    private var actionListener: VisibilityListener? = null
    private var helpListener: HelpListener? = null

    private var attached = false

    private lateinit var svgCookies: SvgCookies

    constructor(context: Context) : super(context)

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    fun moveSelectedBackward() {
        val selectedLayer = selected ?: return
        val selectedIndex = layers2.indexOf(selectedLayer)
        // The lowest layer has nothing beneath it, yet listeners are still told about the
        // selection.
        if (selectedIndex > 0) {
            val selectedLayerIndex = selectedLayer.style.layerIndex
            val downLayer = layers2[selectedIndex - 1]
            // This pair is taken before the swap, so it holds both old indices; the pair recorded
            // after the swap holds the new ones.
            addHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to downLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            // The two layers trade layerIndex values, and reorderLayers then re-sorts by them.
            selectedLayer.index = downLayer.style.layerIndex
            downLayer.index = selectedLayerIndex
            recordHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to downLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            reorderLayers()
            invalidate()
        }
        notifySelectionChanged(selectedLayer)
    }

    fun moveLayer(oldPosition: Int, newPosition: Int) {
        val currentLayer = layers[oldPosition]
        if (oldPosition < layers.size && newPosition < layers.size) {
            addHistoryItem(currentLayer.createHistoryItem("CHANGE_LAYER"))
            // Indices here are position + 1. Moving 1 to 3 gives the moved layer 4 and layers 2
            // and 3 the indices 2 and 3; moving 3 to 1 gives it 2 and layers 1 and 2 the indices 3
            // and 4.
            currentLayer.index = newPosition + 1
            // Shift the layers between the old and the new position by one step
            if (oldPosition < newPosition) {
                for (i in oldPosition + 1..newPosition) {
                    layers[i].index = i
                }
            } else {
                for (i in newPosition until oldPosition) {
                    layers[i].index = i + 2
                }
            }
            addCommonHistoryItem(currentLayer.createHistoryItem("CHANGE_LAYER"))
        }
        notifySelectionChanged(selected)
    }

    fun setSelectedVideo(uri: Uri, videoStart: Long, videoEnd: Long) {
        val selected = this.selected
        if (selected is PhotoLayer) {
            replaceLayerPhotoWithVideo(
                layer = selected,
                videoUri = uri,
                beginPhotoUri = null,
                videoBeginMs = videoStart,
                videoEndMs = videoEnd,
                wrongOrientation = false
            )
        }
    }

    fun addFillLayer(defaultPageIndex: Int, lastColor: String) {
        // The new layer sits one index above the first layer in layers that has a page.
        val lastLayer = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        // With no paged layer, the base is Int.MAX_VALUE / 2 (1073741823), so the + 1 below cannot
        // overflow.
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)
        val style = StyleFile(
            pack = "",
            type = FileType.FILL,
            layerIndex = layerIndex + 1,
            pageIndex = pageIndex,
            id = UUID.randomUUID(),
            x1 = 0f,
            y1 = 0f,
            x2 = width.toFloat(),
            y2 = height.toFloat(),
            color = if (lastColor.isEmpty()) {
                // An empty lastColor falls back to the default colour resource.
                ColorUtils.toHexString(ContextCompat.getColor(context, ColorRes.defaultColor))
            } else {
                lastColor
            },
            alpha = 127
        )

        // The FILL branch of createLayer always builds a FillLayer, so this cast holds.
        val fill = createLayer(style) as FillLayer

        setSelected(fill)
        addHistoryItem(fill.createHistoryItem("REMOVE"))
    }

    fun moveSelectedForward() {
        val selectedLayer = selected ?: return
        val selectedIndex = layers2.indexOf(selectedLayer)
        if (selectedIndex < layers2.size - 1) {
            val selectedLayerIndex = selectedLayer.style.layerIndex
            val upLayer = layers2[selectedIndex + 1]
            addHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to upLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            selectedLayer.index = upLayer.style.layerIndex
            upLayer.index = selectedLayerIndex
            recordHistoryPair(selectedLayer.createHistoryItem("CHANGE_LAYER") to upLayer.createHistoryItem(
                "CHANGE_LAYER"
            ))
            reorderLayers()
            invalidate()
        }
        notifySelectionChanged(selectedLayer)
    }

    fun addGifLayer(path: String, defaultPageIndex: Int) {
        val lastLayer: StyleLayer<*, *>? = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)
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
        val layer = createLayer(styleFile) as GifLayer2
        setSelected(layer)
        addHistoryItem(layer.createHistoryItem("REMOVE"))
        addCommonHistoryItem(layer.createHistoryItem("ADD"))
    }

    @JvmOverloads
    fun createLayer(
        styleItem: StyleItem,
        layerWidth: Int? = null,
        layerHeight: Int? = null,
        fromHistoryChanging: Boolean = false
    ): StyleLayer<*, *>? {
        // Without explicit sizes the measured size is used, which is 0 before the view is
        // measured.
        val targetWidth = layerWidth ?: measuredWidth
        val targetHeight = layerHeight ?: measuredHeight
        var layer: StyleLayer<*, *>? = null

        if (styleItem is StyleText) {
            layer = TextLayerFactory.createLayer(
                context = context,
                style = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
                template = attached,
                listener = this,
            ).apply {
                component.setCanvasSize(canvasWidth, canvasHeight)
                component.addObserver(this@StylePageLayout)
            }
        } else if(styleItem is StyleTextList) {
            layer = TextListLayer(
                context = context,
                style = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
                listener = this,
                template = attached,
                enableTimeline = !fromHistoryChanging,
            )
        } else if (styleItem is StyleFile) {
            // Any other file type leaves layer null and nothing is added.
            when (styleItem.type) {
                FileType.ELEMENT -> {
                    val element = SvgLayerElement(
                        context = context,
                        style = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        pageWidth = pageWidth,
                        pageHeight = pageHeight,
                        pickContours = true,
                    )
                    layer = element
                    element.svgView.addObserver(this)
                    element.svgView.setCanvasSize(canvasWidth, canvasHeight)

                    // An SVG that failed to load yields no layer, so it is not added to layers2
                    // and null is returned.
                    if (!element.svgView.isLoaded) {
                        layer = null
                    }
                }
                FileType.MASKED_PHOTO,
                FileType.FREE_PHOTO,
                FileType.MASKED_VIDEO -> {
                    layer = PhotoLayer(
                        context = context,
                        style = styleItem,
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
                        style = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        pageWidth = pageWidth
                    )
                }
                FileType.GIF -> {
                    layer = GifLayer2(
                        context = context,
                        style = styleItem,
                        width = targetWidth,
                        height = targetHeight,
                        pageWidth = pageWidth
                    ).also {
                        it.gifComponent.addObserver(this)
                    }
                }
            }
        } else if (styleItem is StyleWatermark) {
            layer = WatermarkLayer(
                context = context,
                style = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
            ).also {
                it.textLayer.addObserver(this)
            }
        } else if (styleItem is StyleBackground) {
            layer = BackgroundLayer(
                context = context,
                style = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
            ).also {
                it.backgroundComponent.addObserver(this)
            }
        } else if (styleItem is StyleShape) {
            layer = ShapeLayer(
                context = context,
                style = styleItem,
                width = targetWidth,
                height = targetHeight,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
            ).also {
                it.shapeComponent.addObserver(this)
            }
        }

        if (layer != null) {
            // Layers created while attached are locked.
            layer!!.isLocked = attached
            layers2.add(layer!!)
            reorderLayers()
            actionListener?.onVisibilityChanged(hasAnimationLayers())
            layerChangeListener?.onLayerSelected(layer)
        }
        // Text layers only trigger help when rebuilt from history. Help is suppressed just for a
        // FILL that already carries a colour.
        if (styleItem !is StyleText || fromHistoryChanging) {
            helpListener?.showHelpIfNeeded(
                !(styleItem is StyleFile && styleItem.type == FileType.FILL && styleItem.color.isNotEmpty())
            )
        }
        return layer
    }

    // Without own colours, the colours of the style the first photo or fill layer came from are used
    fun resolveBackgroundColor(style: Style, styleBgColor: Int): Int {
        return if (style.recommendedColors.isEmpty()) {
            // The layerIndex of the first photo or fill layer with a non-zero index is passed to
            // packsStore.getStyle as the style id.
            val styleId = layers2.find { it is PhotoLayer && it.layerIndex != 0 || it is FillLayer && it.layerIndex != 0 }?.let {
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
                val background = StudioLib.getPacksStore().getStyle(styleId).value as Style
                if (background.recommendedColors.isEmpty()) {
                    styleBgColor
                } else {
                    // A colour with zero alpha is made opaque, e.g. 0x00336699 becomes 0xFF336699.
                    if (Color.alpha(background.recommendedColors[0]) == 0) {
                        background.recommendedColors[0] or 0xFF000000.toInt()
                    } else background.recommendedColors[0]
                }
            } else {
                styleBgColor
            }
        } else {
            if (Color.alpha(style.recommendedColors[0]) == 0) {
                style.recommendedColors[0] or 0xFF000000.toInt()
            } else {
                style.recommendedColors[0]
            }
        }
    }

    fun addPhotoLayer(uri: Uri?, defaultPageIndex: Int, segmentationApplied: Boolean) {
        val lastLayer = layers.find { it.style.pageIndex != -1 }
        val pageIndex = lastLayer?.style?.pageIndex ?: defaultPageIndex
        val layerIndex = lastLayer?.style?.layerIndex ?: (Int.MAX_VALUE / 2)

        // This converts page units to view pixels, and the decoded size is capped at the page's
        // longer side.
        val canvasScale = width.toFloat() / pageWidth
        val photoSize = BitmapUtils2.getScaledSize(PhotoPath.of(null, uri.toString()), 0, max(pageWidth, pageHeight))
        val photoWidth = photoSize[0] * canvasScale
        val photoHeight = photoSize[1] * canvasScale

        val photoBounds = RectF(0f, 0f, photoWidth, photoHeight)
        val pageBounds = RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())
        var scale = 0.45f
        val transform = Matrix()
        // A photo that fits is shown at 0.45. Otherwise the factor shrinks the oversized side to
        // the page, e.g. 2000 wide on a 1000 wide page gives 0.5; if both sides overflow, the
        // smaller ratio wins.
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
        // Scaling is around the photo's own centre, so translating by half the size difference
        // lands that centre on the page centre. For a 1000x1500 page and a 2000x1000 photo at 0.5,
        // the rect becomes 0,500 to 1000,1000, centred at 500,750.
        transform.preScale(scale, scale, photoBounds.centerX(), photoBounds.centerY())
        transform.postTranslate((pageWidth - photoBounds.width()) / 2, (pageHeight - photoBounds.height()) / 2)
        transform.mapRect(photoBounds)
        val style = StyleFile(
            pack = "",
            file = uri?.toString()!!,
            type = FileType.FREE_PHOTO,
            layerIndex = layerIndex + 1,
            pageIndex = pageIndex,
            id = UUID.randomUUID(),
            x1 = photoBounds.left,
            y1 = photoBounds.top,
            x2 = photoBounds.right,
            y2 = photoBounds.bottom
        )
        style.isSegmentationApplied = segmentationApplied
        val layer = createLayer(style)
        // FREE_PHOTO always produces a PhotoLayer, so the layer is never null at this point.
        setSelected(layer!!)
        addHistoryItem(layer.createHistoryItem("REMOVE"))
        addCommonHistoryItem(layer.createHistoryItem("ADD"))
    }

    fun hasEditableLayer(): Boolean {
        if (layers2?.isEmpty() == true) return false
        // Only a layer with isDrawn set counts as editable.
        layers2?.forEach { if (it.isDrawn) return true }
        return false
    }
}
