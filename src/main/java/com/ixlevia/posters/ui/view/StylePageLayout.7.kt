package com.ixlevia.posters.ui.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.annotation.ColorInt
import app.context.StudioLib
import app.logging.ErrorLoggerRoot
import com.ixlevia.posters.R.attr as ColorIds
import com.ixlevia.posters.R.dimen as DimenRes
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.PreviousListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import com.ixlevia.photostudio.data.MultiClipart
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListColumn
import com.ixlevia.posters.utils.TextListType
import java.io.File
import java.util.ArrayList
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Lazy

@SuppressLint("ViewConstructor")
open class StylePageLayout(context: Context) :
    View(context),
    Observer,
    AttachingDetector.AttachListener,
    ShiftMenuListener {

    fun interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }
    /**
     * Listener used to show help button for layer
     */
    fun interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    private var isReady: Boolean = false

    private var dataSource: HistoryListener<Any>? = null

    private var previousListener: PreviousListener<Any>? = null

    private var layerSelectListener: LayerSelectListener? = null

    private var helpListener: HelpListener? = null

    private var toggleListener: ToggleListener? = null

    private var transformListener: TransformListener? = null

    private var layersLocked: Boolean = false

    private var videoView: VideoView? = null

    private var styleId = 0

    /**
     * -1 means no layer is active.
     */
    private var activeLayerIndex = -1 // selected layer index
    /**
     * Copy-on-write lets the layers be iterated while they are being changed. Every change copies
     * the whole list.
     */
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()

    private var scale = 1f

    private val lazyValue: Lazy<*>

    private var isProcessing: Boolean = false

    fun addShapeLayer(defaultPageIndex: Int, @ColorInt shapeColor: Int, shapeType: ShapeType):
            ShapeLayer {
        refreshLayerSelection()
        val selected = layers2.lastOrNull()
        // The new layer goes one above the last layer in the list. With no layers it starts at
        // Int.MAX_VALUE / 2 + 1.
        val index = (selected?.style?.layerIndex ?: (Int.MAX_VALUE / 2)) + 1
        val style: StyleShape = if (shapeType == ShapeType.CIRCLE) {
            val x0: Float
            val x1: Float
            val y0: Float
            val y1: Float
            // The circle box is a square in pixels, normalized separately per axis. For 1000x500:
            // border = 1 - 250/1000 = 0.75, x0 = 0.375, x1 = 0.625, y 0.25..0.75, which gives
            // 250x250 px.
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
                x0 = x0,
                y0 = y0,
                x1 = x1,
                y1 = y1,
                color = shapeColor,
                layerIndex = index
            )
        } else {
            StyleShape(
                type = shapeType.ordinal,
                x0 = 0.25f,
                y0 = 0.25f,
                x1 = 0.75f,
                y1 = 0.75f,
                color = shapeColor,
                layerIndex = index
            )
        }

        style.pageIndex = defaultPageIndex
        val layer = addLayer(style) as ShapeLayer
        layer.shapeComponent.addObserver(this)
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
        val clipart = StickersStore.getInstance().getClipart(stickerId) ?: return null
        // The sticker inherits the page of the last layer that has a page, falling back to
        // defaultPageIndex.
        val selected = layers2.findLast {
            it.style.pageIndex != -1
        }
        val pageIndex = selected?.style?.pageIndex ?: defaultPageIndex
        val index = (selected?.style?.layerIndex ?: (Int.MAX_VALUE / 2)) + 1
        val style = StyleFile(
            if (clipart.path.isNullOrEmpty()) "" else {
                File(clipart.path).let {
                    if (clipart is MultiClipart) "" else it.name
                }
            },
            "",
            if (clipart.path.isNullOrEmpty()) "" else {
                val file = File(clipart.path)
                if (clipart is MultiClipart) (clipart as MultiClipart).path
                else file.parentFile.absolutePath + File.separator
            },
            clipart.path2 ?: ""
        ).also {
            it.stickerId = stickerId
            it.type = FileType.ELEMENT
            it.layerIndex = index
            it.pageIndex = pageIndex
        }
        val pack = StudioLib.getPacksStore().getPackage(styleId)
        // Without a pack a styled sticker is logged and dropped before any layer is added.
        if (pack == null && !withoutStyle) {
            ErrorLoggerRoot.error(
                IllegalStateException("pack must not be null"), "styleId %s, isStoreInitialized %s, intentStyleId %s",
                styleId,
                StudioLib.getPacksStore().isInitialized(),
                ((context as Activity).intent?.getIntExtra("PACKAGE_ID", 0)))
            return null
        }
        val layer = addLayer(style) as? SvgLayerElement
        layer?.let {
            if (styledCookie == null) {
                val picture = it.svgView.picture?.picture
                if (picture?.isEmpty == true && !withoutStyle) {
                    val style = pack.getDescriptor() as Style
                    if (style.recommendedColors.isNotEmpty()) {
                        val newColor = style.recommendedColors[0]
                        // A recommended color with zero alpha is made opaque, e.g. 0x00FF0000
                        // becomes 0xFFFF0000.
                        val newColorWithAlpha = if (Color.alpha(newColor) == 0) {
                            newColor or 0xff000000.toInt()
                        } else newColor
                        it.svgView.setPaintColor(newColorWithAlpha)
                    }
                }
            } else {
                it.svgView.copyFrom(styledCookie)
            }
            if (setSelected) {
                setSelected(it)
            }
            // The REMOVE entry is recorded before the default sticker color below is applied. The
            // ADD entry follows it.
            addHistoryItem(it.createHistoryItem("REMOVE"))

            val pic = it.svgView.picture
            if (!pic.isRotated &&
                pic.picture.isEmpty &&
                (StickersStore.isPackAvailable(stickerId) || pic.picture.isRecolorable())) {
                it.svgView.setPaintColor(ResourceUtils.getAttrColor(context, ColorIds.colorStickerDefault))
            }
            addCommonHistoryItem(it.createHistoryItem("ADD"))
        }
        return layer
    }

    /**
     * Callback that should be overrided in children classes if some additional actions needed
     */
    protected open fun onLayersChanged() {
        //no-op by default
    }

    fun setSelectedLayer(selectedLayer: StyleLayer<*, *>?, notify: Boolean) {
        if (shiftMenuOpened) return

        // A null selection is applied only when no layer is active, so it never clears an existing
        // selection.
        if (selectedLayer != null || activeLayerIndex == -1) {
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
        refreshLayerSelection()
        val layer = addLayer(
            createDefaultText(
                defaultPageIndex = defaultPageIndex,
                styleBgColor = styleBgColor
            )
        ) as StyleTextLayer<BaseTextCookie>
        if (setSelected) selectLayer(layer, isFromHistory = false, notify = false)
        return layer
    }



    fun selectLayer(selectedLayer: StyleLayer<*, *>?, isFromHistory: Boolean, notify: Boolean) {
        if (shiftMenuOpened) return

        // Selecting into an empty layer list sets the lock, so the next reselect of the same layer
        // goes through once.
        if (selectedLayer != null && layers2.isEmpty()) {
            layersLocked = true
        }
        var selected = layers2.firstOrNull {
            it.isDrawn
        }
        // Reselecting the layer already drawn does nothing unless layers are locked. In that case
        // it unlocks, and listeners get null as the previous layer.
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
            // Listeners receive the previously drawn layer, not selectedLayer. notify picks the
            // history listener over the previous-layer listener.
            dataSource?.onHistoryChanged(selected, isFromHistory)
        } else {
            previousListener?.onPreviousChanged(selected)
        }
        // Redraw is posted, so it runs after the selection flags above are set.
        postUiUpdate { invalidateOnRestore() }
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
        refreshLayerSelection()
        val listTextColumn = ArrayList<TextListColumn>()

        val paddingWidth = resources.getDimensionPixelSize(DimenRes.text_list_column_padding).toFloat() / 2
        // Each column loses half the padding dimension on each side. For width 1000, 2 columns and
        // padding 20: (1000 - 10*2*2) / 2 = 480. textList must not be empty, otherwise the width
        // is not finite.
        val textWidth = (width - paddingWidth * 2 * textList.size) / textList.size

        //select font name
        val fontNameList = StyleText.fontNames.toMutableList().also {
            // Price lists reserve the bold font for column 1, so it is taken out of the random
            // pick for other cells.
            if (textListType == TextListType.PRICE) {
                it.remove("Blogger Sans-Bold.ttf")
            }
        }
        // One random font is chosen for all cells outside the price column.
        val fontName = fontNameList.random()
        val lastFontId = StyleText.lastSelectedFontId

        var columnIndex = 0
        textList.forEach { column ->
            val textListText = ArrayList<StyleText>()
            column.textList?.forEach {
                textListText.add(
                    TextListLayer.createStyleText(
                        layout = this,
                        columnIndex = columnIndex,
                        text = it.text, textWidth = textWidth.toInt(), it.isSelected,
                        fontName = if (textListType == TextListType.PRICE && columnIndex == 1) {
                            "Blogger Sans-Bold.ttf"
                        } else fontName,
                        lastFontId = if (lastFontId == -1 ||
                            (textListType == TextListType.PRICE && columnIndex == 1)) -1
                        else lastFontId,
                        align = if (textListType == TextListType.PRICE && columnIndex == 1) "right" else "left",
                        styleBgColor = styleBgColor
                    )
                )
            }
            // Every column must carry a uuid; a null one throws here.
            listTextColumn.add(TextListColumn(textListText, column.uuid!!))
            columnIndex++
        }

        val selected = layers2.lastOrNull()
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
        val layer = addLayer(style) as TextListLayer
        selectLayer(layer, isFromHistory = false, notify = false)
        return layer
    }


    /**
     * Returns false when there is no video view. Otherwise it reports whether a photo or
     * background layer attached the video. Other layer types only toggle video visibility.
     */
    fun setLayerVideoEnabled(enabled: Boolean, layer: StyleLayer<*, *>?): Boolean {
        val target = layer ?: getVideoLayer()
        val videoView = videoView ?: return false
        var isVideoViewAttached = false

        when (target) {
            is PhotoLayer -> {
                isVideoViewAttached = videoView.applyStyleFile(target.style, target.layerIndex)
                target.attachVideoView(videoView)
                // enabled turns previewing and video visibility off.
                target.setPreviewing(!enabled)
            }
            is BackgroundLayer -> {
                isVideoViewAttached = videoView.applyBackground(target.style, target.layerIndex)
                target.setVideoView(videoView)
                target.setVideoEnabled(!enabled)
            }
        }
        setVideoVisible(!enabled)
        invalidate()
        return isVideoViewAttached
    }

    /**
     * True unless the selected layer already uses uri. A selected SVG element compares against its
     * texture photo path. No selection, or any other layer type, always counts as different.
     */
    fun hasDifferentUri(uri: Uri?): Boolean {
        val layer = getSelected()
        when (layer) {
            is PhotoLayer -> {
                return layer.style.uri != uri?.toString()
            }
            is FillLayer -> {
                return layer.style.uri != uri?.toString()
            }
            is SvgLayerElement -> {
                val path = TextureRepository.getInstance().getTexturePhotoPath(layer.svgView.xfermodeIndex)
                if (path != null && path.uri == uri?.toString()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * This only stops video, posted to the UI thread. It does not change which layer is selected.
     */
    fun refreshLayerSelection() {
        postUiUpdate { stopVideo() }
    }
}
