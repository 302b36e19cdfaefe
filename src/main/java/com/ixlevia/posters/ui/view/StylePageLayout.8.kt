package com.ixlevia.posters.ui.view

import android.graphics.Matrix
import android.net.Uri
import android.view.View
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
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
import com.ixlevia.posters.utils.TextLayerFactory
import java.io.File
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger2 as Logger
import app.context.StudioLib

open class StylePageLayout : View, Observer, AttachingDetector.Listener, ShiftMenuListener {

    private var canvasWidth = 0
    private var canvasHeight = 0
    private val pendingLayers = mutableListOf<StyleLayer<*, *>>()

    private var stylePage: StylePage? = null

    private lateinit var coroutineScope: CoroutineScope

    private val globalLayerIds = mutableListOf<UUID>()

    private val layerCache = mutableListOf<StyleLayer<*, *>>()
    private var styleId = 0
    private var layersLocked = false

    private var isInitialized = false

    private var pageWidth = 0
    private var pageHeight = 0
    private var pageScale = 0f
    private var attached = false
    private var isAttached = false
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val addedLayers = mutableListOf<StyleLayer<*, *>>()
    private var layerChangeListener: LayerSelectListener? = null
    private var actionListener: VisibilityListener? = null
    private var helpListener: HelpListener? = null

    companion object

    interface OnTransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean = true)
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
        this.styleId = styleId
        // While layers2 holds anything, only styleId changes, and the page, photo and files passed
        // in are ignored.
        if (layers2.isEmpty()) {
            // addedLayers collects just this build, so it is emptied to avoid adding an earlier
            // batch to layers2 again.
            addedLayers.clear()
            layersLocked = isPhotoBook
            val width = measuredWidth
            val height = measuredHeight
            // canvasWidth and canvasHeight hold the view's left and top, not a size. They are the
            // offset passed to the grid bounds and to element and text components.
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
            // With a watermark and a selected photo, the page takes the view's measured size, so
            // pageScale becomes 1. Otherwise the style's own page size is used.
            if (stylePage.watermark != null && selectedPhoto != null) {
                pageWidth = width
                pageHeight = height
            } else {
                pageWidth = stylePage.width
                pageHeight = stylePage.height
            }

            // A view 1080 wide showing a page 2160 wide gives pageScale 0.5. A pageWidth of 0
            // would make this infinite or NaN.
            pageScale = width.toFloat() / pageWidth
            val background = stylePage.background
            if (background != null) {
                val backgroundLayer = BackgroundLayer(
                    context,
                    background,
                    width, height, pageWidth
                )
                backgroundLayer.setAttached(attached)
                backgroundLayer.content.addObserver(this)
                addedLayers.add(backgroundLayer)

                when {
                    (background.simpleStyleId != 0) -> {
                        // Only the first file of the first page of the referenced style is
                        // checked. If it is a video, it replaces the background layer.
                        val simpleStyle = StudioLib.getPackageStore().getPackage(background.simpleStyleId).getContent() as Style
                        if (simpleStyle.pages.size > 0 && simpleStyle.pages[0].files.size > 0) {
                            val file = simpleStyle.pages[0].files[0]
                            if (file.isVideo()) {
                                val videoPath = file.path + file.name
                                val videoStyleId = background.simpleStyleId
                                replaceLayerWithMediaAt(
                                    backgroundLayer,
                                    Uri.fromFile(File(videoPath)),
                                    videoPath,
                                    videoStyleId,
                                    cropImage = false,
                                    blurPhoto = false
                                )
                            }
                        }
                    }

                    else -> {
                        // coroutineScope is lateinit and must be assigned before this point, or
                        // Kotlin throws UninitializedPropertyAccessException.
                        coroutineScope.launch(Dispatchers.Main) {
                            getVideoView()?.let {
                                it.applyBackground(
                                    backgroundLayer.styleItem,
                                    backgroundLayer.videoKey
                                )
                                backgroundLayer.bindVideoView(it)
                            }
                        }
                    }
                }
                layerChangeListener?.onLayerSelected(backgroundLayer)
            }

            styleFiles?.let {
                val matrix = Matrix()
                it.forEach { styleFile ->
                    if (styleFile.pageId == stylePage.id ||
                        styleFile.pageId < stylePage.id && styleFile.pageId + styleFile.pageCount > stylePage.id
                    ) {
                        when (styleFile.fileType) {
                            FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                                // A file spanning several pages is shifted so that this page shows its own part
                                val x = -((stylePage.id - styleFile.pageId) * stylePage.width).toFloat()
                                val layer = PhotoLayer(
                                    context,
                                    styleFile.duplicate(),
                                    stylePage.width * styleFile.pageCount,
                                    height,
                                    pageWidth,
                                    pageHeight
                                )
                                layer.setAttached(attached)
                                layer.setLayerListener(this)
                                // The same matrix is reused for every spanning file, so it is
                                // reset to keep earlier translations from adding up.
                                matrix.reset()
                                matrix.postTranslate(x, 0f)
                                // photoRect is mapped in place, so it is shifted by x as well as
                                // the offset set next.
                                layer.photoRect?.let { rect -> matrix.mapRect(rect) }
                                layer.setOffsetX(x)
                                addedLayers.add(layer)
                            }
                            else -> Logger.log(":::: Global layers not support this type of file")
                        }
                    }
                }
            }
            stylePage.files.forEachIndexed { index, styleFile ->
                when (styleFile.fileType) {
                    FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                        val layer = PhotoLayer(
                            context,
                            styleFile.duplicate(),
                            width, height, pageWidth, pageHeight
                        )
                        layer.setAttached(attached)
                        layer.setLayerListener(this)
                        addedLayers.add(layer)
                        // Only a masked photo with zIndex 1 receives selectedPhoto, and every such
                        // file does.
                        if (styleFile.zIndex == 1 && styleFile.fileType == FileType.MASKED_PHOTO && selectedPhoto != null) {
                            replaceLayerPhotoWithImage(
                                layer,
                                selectedPhoto,
                                null,
                                cropImage = false
                            )
                        }
                        if (styleFile.fileType == FileType.MASKED_VIDEO) {
                            coroutineScope.launch(Dispatchers.Main) {
                                getVideoView()?.let {
                                    it.applyFile(styleFile, layer.videoKey)
                                    layer.attachVideoView(it)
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
                        layer.setAttached(attached)
                        // Invalid element components are neither observed, added nor reported as
                        // selected.
                        if (layer.component.isValid()) {
                            layer.component.setPageOffset(canvasWidth, canvasHeight)
                            layer.component.addObserver(this)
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
                        val layer = GifLayer2(
                            context,
                            styleFile.duplicate(),
                            width, height, pageWidth
                        )
                        layer.setAttached(attached)
                        layer.component.addObserver(this)
                        // Files without a z-index are ordered by their position in the page
                        if (layer.styleItem.zIndex == 0) {
                            // Int.MAX_VALUE / 3 is 715827882, so index 2 gives 715827884. This
                            // stays below the watermark logo's Int.MAX_VALUE / 2 (1073741823) for
                            // any realistic index.
                            layer.styleItem.zIndex = index + (Int.MAX_VALUE / 3)
                        }

                        addedLayers.add(layer)
                        layerChangeListener?.onLayerSelected(layer)
                    }
                }
            }

            stylePage.strings?.forEach {
                val layer = TextLayerFactory.createLayer(
                    context = context,
                    styleText = it.copy(),
                    width = width,
                    height = height,
                    pageWidth = pageWidth,
                    pageHeight = pageHeight,
                    animationEditor = attached,
                    removeListener = this
                )
                layer.textComponent.setViewOffset(canvasWidth, canvasHeight)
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
                layer.component.addObserver(this)
                addedLayers.add(layer)
            }

            stylePage.watermark?.let {
                val watermarkLayer = WatermarkLayer(
                    context,
                    it, width, height, pageWidth, pageHeight
                )
                watermarkLayer.setAttached(attached)
                watermarkLayer.isSelected = true
                watermarkLayer.content.addObserver(this)
                addedLayers.add(watermarkLayer)
                layerChangeListener?.onLayerSelected(watermarkLayer)

                if (it.logo.isNotEmpty()) {
                    val watermarkElement = watermarkLayer.logoFile
                    if (watermarkElement != null) {
                        watermarkElement.setLayerMode(1)
                        watermarkElement.resetTransformation()
                        // Int.MAX_VALUE / 2 puts the logo above GIF files that got an index-based
                        // z-index.
                        watermarkElement.zIndex = Int.MAX_VALUE / 2
                        val svgLayer = SvgLayerElement(
                            context,
                            watermarkElement, width, height, pageWidth, pageHeight
                        )
                        svgLayer.setAttached(attached)
                        svgLayer.setPartOfWatermark(true)
                        // A logo whose component is invalid is dropped, while the watermark layer
                        // itself stays.
                        if (svgLayer.component.isValid()) {
                            svgLayer.component.addObserver(this)
                            addedLayers.add(svgLayer)
                            layerChangeListener?.onLayerSelected(svgLayer)
                        }
                    }
                }
            }

            if (isAttached) {
                // When the view is attached, every new layer is fixed before it becomes visible in
                // layers2.
                addedLayers.forEach {
                    it.setFixed(true)
                }
            }
            // layers2 is a CopyOnWriteArrayList, so addAll publishes the whole batch in one copy.
            // Readers iterating it see either none or all of the new layers.
            layers2.addAll(addedLayers)
            refreshLayers()
            if (isInitialized) {
                // Selection is restored on the main thread, and only once the view has been
                // initialized.
                coroutineScope.launch(Dispatchers.Main) {
                    setSelected(layers.firstOrNull { it.isSelected })
                }
            }
            // Photo books never enter animation editing, even when animationEditor is true.
            if (animationEditor && !isPhotoBook) {
                startAnimationEditing()
            }
            onLayersCreated()
            actionListener?.onVisibilityChanged(hasEditableLayers())
            postInvalidate()
            helpListener?.showHelpIfNeeded()
        }
    }

    /**
     * Clears the selection of all layers in the page.
     */
    fun clearSelection() {
        val clearedLayers = layers2.map { layer ->
            if (layer.isSelected) layer.isSelected = false
        }
        // Pending layers are dropped along with the selection, so none carry over to the next
        // selection.
        pendingLayers.clear()
        refreshLayerSelection()
        if (clearedLayers.isNotEmpty()) invalidate()
    }

}
