package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.MutableLiveData
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.ShiftMenuListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.LayerFill
import com.ixlevia.posters.ui.layer.LayerPhoto
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import app.context.StudioLib
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

open class StylePageLayout(context: Context) : View(context), Observer, AttachingDetector.AttachListener, ShiftMenuListener {

    private val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val matrix = Matrix()
    private var isAttached = false
    private var allowAttaching = false
    private var isMoved = false
    private var scale = 1f
    private var selectedIndex: Int = -1
    private var activeLayerIndex: Int = -1
    private var touchedLayerIndex: Int = -1
    private var selectedLayer: StyleLayer<*, *>? = null
    private var pageWidth = 0
    private var pageHeight = 0
    private lateinit var downPoint: PointF
    private var lastX = 0f
    private var lastY = 0f
    private lateinit var endPoint: PointF
    private lateinit var coroutineScope: CoroutineScope
    private var videoView: VideoView? = null
    private var handled = false
    private var isTouchHandled = false
    private lateinit var attachingDetector: AttachingDetector
    private val addedLayers = mutableListOf<StyleLayer<*, *>>()
    private val globalLayerIds = mutableListOf<UUID>()
    private lateinit var pendingLayers: MutableList<StyleLayer<*, *>>
    private lateinit var centeringLines: CenteringLines
    private val touchSlop: Int by lazy { ViewConfiguration.get(context).scaledTouchSlop }
    private val doubleTapTimeout: Int by lazy { ViewConfiguration.getDoubleTapTimeout() }

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean)
        fun onRatioReset()
    }

    private var ratioListener: OnRatioChangeListener? = null
    private var layerChangeListener: LayerSelectListener? = null
    private val aligningLayersCountData = MutableLiveData(0)

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    private lateinit var svgCookies: SvgCookies
    private lateinit var svgCookies2: SvgCookies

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
        // The key applies only to poster videos outside the pro build. A simpleStyleId of 0 takes
        // the current style key, any other value takes that style's key.
        val cipher: KeyStreamCipher? = if (PresetKeyResolver.isPosterVideo(internalPath) && AppConstants.isNotProBuild) {
            if (simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(simpleStyleId)
        } else {
            null
        }

        val initialDims = VideoFrameHelper.getDimensions(internalPath, cipher = cipher)
        val newPhotoWidth = initialDims[0]
        val newPhotoHeight = initialDims[1]

        // Aspect ratios within 0.01 count as equal, e.g. 1080x1920 and 720x1280 both give 0.5625.
        // A zero measuredHeight yields Infinity or NaN, so the check is false.
        val isSameRatio = Math.abs(measuredWidth.toFloat() / measuredHeight - newPhotoWidth.toFloat() / newPhotoHeight) < 0.01

        // The opening history item holds the current ratio and the closing one holds the new media
        // ratio. The pair form is used only when the ratio actually changes and resizing is
        // requested.
        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                startHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight)))
            } else {
                startHistory(layer.createHistoryItem("REPLACE"))
            }
        }

        layer.selectedId = simpleStyleId
        layer.style.fileId = -1
        layer.style.path = path ?: ""
        layer.style.simpleStyleId = simpleStyleId
        layer.style.videoStart = videoStart
        layer.style.videoEnd = videoEnd

        layer.reloadStyle()

        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                finishHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, newPhotoWidth.toFloat() / newPhotoHeight)))
            } else {
                finishHistory(layer.createHistoryItem("REPLACE"))
            }
        }

        if (!isSameRatio && updateSize) {
            // False keeps the listener from writing its own ratio entry, since the history pair
            // already covers it.
            ratioListener?.onRatioChanged(newPhotoWidth.toFloat() / newPhotoHeight, false)
        }

        postUiUpdate {
            invalidate()
        }

        if (selected == layer) {
            onLayerSelectionChanged(layer)
        }
    }

    private fun replaceLayerPhotoWithSize(
        layer: BackgroundLayer,
        uri: Uri?,
        path: String?,
        simpleStyleId: Int,
        updateSize: Boolean,
        addToHistory: Boolean
    ) {
        // Any video on the layer is released before it is switched to a photo.
        releaseLayerVideo(layer)

        val internalPath = PhotoPath.create(path, uri?.toString())
        val size = getPhotoSize(internalPath)
        val isSameRatio = Math.abs(measuredWidth.toFloat() / measuredHeight - size[0].toFloat() / size[1]) < 0.01

        if (addToHistory) {
            if (!isSameRatio && updateSize) {
                startHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight)))
            } else {
                startHistory(layer.createHistoryItem("REPLACE"))
            }
        }

        layer.selectedId = simpleStyleId
        layer.style.path = path ?: ""
        layer.style.simpleStyleId = simpleStyleId
        // An id of 0 registers the photo as a custom texture. A preset id clears both file and
        // pack ids.
        if (simpleStyleId == 0) {
            layer.style.fileId = TextureManager.instance.addCustomTexture(path, uri?.toString())
        } else {
            layer.style.fileId = -1
            layer.style.packId = -1
        }

        layer.reloadStyle()

        // Here the listener is notified before the closing history pair is recorded.
        if (!isSameRatio && updateSize) {
            ratioListener?.onRatioChanged(size[0].toFloat() / size[1], false)
            if (addToHistory) {
                finishHistoryPair(Pair(layer.createHistoryItem("REPLACE"),
                    RatioHistoryItem("RATIO", layer.style, size[0].toFloat() / size[1])))
            }
        } else if (addToHistory) {
            finishHistory(layer.createHistoryItem("REPLACE"))
        }

        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate {
            invalidate()
        }
    }

    // Re-applies the page files to the file based layers whose content differs, keeping their ids
    private fun updateStyleFiles(stylePage: StylePage) {
        // File layers in layers2 must follow stylePage.files one to one and in the same order.
        // Extra files throw on the index, and a layer of the wrong class fails the cast.
        val photoLayers = layers2.filter { it.style is StyleFile }
        var activeIndex = 0

        stylePage.files.forEach {
            when (it.type) {
                FileType.FREE_PHOTO, FileType.MASKED_PHOTO, FileType.MASKED_VIDEO -> {
                    val pl = photoLayers[activeIndex] as LayerPhoto
                    if (it.name != pl.style.name || it.uri != pl.style.uri) {
                        // The layer keeps its uuid across the duplicate so that anything keyed on
                        // that id still finds it.
                        val uuid = pl.style.uuid
                        pl.selectedId = 0
                        pl.style = it.duplicate()
                        pl.style.uuid = uuid
                        pl.applyStyle()
                        layerChangeListener?.onLayerSelected(pl)
                    }
                }
                FileType.FILL -> {
                    val fl = photoLayers[activeIndex] as LayerFill
                    if (it.name != fl.style.name || it.uri != fl.style.uri) {
                        val uuid = fl.style.uuid
                        fl.selectedId = 0
                        fl.style = it.duplicate()
                        fl.style.uuid = uuid
                        fl.initFill()
                        layerChangeListener?.onLayerSelected(fl)
                    }
                }
                else -> Unit
            }
            // Advances for every file, including types that are skipped, so the index stays
            // aligned with the file list.
            activeIndex++
        }
        invalidate()
    }

    // Drops the selection once the set of global layers no longer matches the stored ids
    private fun updateLayerOrder(notify: Boolean) {
        val list = layers.filter { it.isEditing }
        // The ids are compared as an ordered list, so a reorder alone also drops the selection.
        if (globalLayerIds != list.map { it.style.uuid }) {
            selectedLayer = null
            val selected = layers2.find { it.isSelected }
            setSelectedLayer(null, notify)

            if (selected != null) {
                val sharedIds = list
                if (sharedIds.contains(selected)) {
                    // contains() has just succeeded, so the list is not empty and last() cannot
                    // throw. Locked and sticker layers are passed over unless nothing else is
                    // left.
                    val lastValid = sharedIds.lastOrNull { !it.isLocked && !it.isStickerLayer } ?: sharedIds.last()
                    if (lastValid != selected) {
                        selected.setActive(true)
                    }
                }
            }
        }
    }

    private fun postLayerState(layer: BackgroundLayer) {
        postUiUpdate {
            // When video setup succeeds, playback pauses once the first frame is rendered, so the
            // layer shows a still frame.
            if (setupVideo(true, layer)) {
                videoView?.setOnRenderedFirstFrameListener(createFirstFrameListener(layer) {
                    videoView?.pauseVideo()
                })
            } else {
                setupVideo(false, layer)
                videoView?.pauseVideo()
            }
        }
    }

    private fun postPhotoLayerState(layer: LayerPhoto) {
        postUiUpdate {
            if (setupVideo(true, layer)) {
                videoView?.setOnRenderedFirstFrameListener(createFirstFrameListener(layer) {
                    videoView?.pauseVideo()
                })
            } else {
                videoView?.pauseVideo()
                setupVideo(false, layer)
            }
        }
    }

    // Runs the action on the UI thread, posting it when called from another thread
    private fun postUiUpdate(action: () -> Unit) {
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            // View.getHandler() is null while detached, so an off-thread call is dropped in that
            // state.
            handler?.post { action() }
        } else {
            action()
        }
    }

    private fun computeLayerBounds(layer: LayerPhoto, sizes: IntArray): RectF {
        val scaleFactor = width.toFloat() / pageWidth
        val w = sizes[0]
        val h = sizes[1]
        val viewAspect = measuredWidth.toFloat() / measuredHeight
        val photoAspect = w.toFloat() / h
        val isRatioPreserved = Math.abs(viewAspect - photoAspect) < 0.01
        val hasWatermark = layers2.any { it is WatermarkLayer }
        val isBackgroundLayer1 = layer.style.layerIndex == 1

        // A background photo on layer 1 gets an empty rect when a watermark is present and the
        // ratio differs.
        if (isBackgroundLayer1 && hasWatermark && !isRatioPreserved) {
            return RectF()
        }

        if (layer.usesPhotoDelegate()) {
            val maskRect = layer.maskRect.takeIf { !it.isEmpty } ?: layer.rawBounds
            val maskAspect = maskRect.width() / maskRect.height()
            val targetPhotoAspect = 1f / photoAspect

            // The mask's width/height ratio is compared with the photo's height/width. On a match
            // the mask rect is divided by scaleFactor.
            if (Math.abs(maskAspect - targetPhotoAspect) < 0.01) {
                val result = RectF(maskRect)
                val invertedScale = 1f / scaleFactor
                result.top *= invertedScale
                result.left *= invertedScale
                result.right *= invertedScale
                result.bottom *= invertedScale
                return result
            }

            // A wide mask keeps its width. For a 400x200 mask and an 800x600 photo, the height
            // becomes 400*0.75=300, centred on the mask.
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

        // Unmasked layers above index 1 are scaled to the view, then to 45%, and centred on the
        // layer. For example, a 1000px width at scaleFactor 0.5 ends up 225px wide.
        if (layer.style.maskName.isEmpty() && layer.style.layerIndex > 1) {
            val result = RectF(0f, 0f, w * scaleFactor, h * scaleFactor)
            val center = layer.centerPoint
            val scaleMatrix = Matrix()
            scaleMatrix.preScale(0.45f, 0.45f)
            scaleMatrix.mapRect(result)
            result.offset(center.x - result.centerX(), center.y - result.centerY())
            return result
        }

        return RectF()
    }

    private fun replaceLayerPhoto(layer: SvgLayerElement, uri: Uri, path: String?, addToHistory: Boolean) {
        // If no path resolves on the first attempt, the second lookup passes true and the texture
        // is added by path alone.
        val filePath = ContentUriUtils.resolveFilePath(StudioLib.getAppContext(), uri, false)
        val textureId = if (filePath == null) {
            TextureManager.instance.addTextureByPath(ContentUriUtils.resolveFilePath(StudioLib.getAppContext(), uri, true))
        } else {
            TextureManager.instance.addCustomTexture(filePath, uri.toString())
        }

        // The cookies are copied from the layer with alpha forced to 255. The history start is
        // taken before the texture id changes.
        svgCookies2.id = (layer.getCookies() as SvgCookies).id
        svgCookies2.copyFrom(layer.getCookies() as SvgCookies)
        svgCookies2.alpha = 255

        startHistory(layer.createHistoryItem("COMMON"))
        svgCookies2.textureId = textureId

        // The resource id is set before the texture is applied with the same cookies.
        layer.renderComponent.setResourceId(svgCookies2.resourceId)
        layer.renderComponent.applyTexture(textureId, svgCookies2)

        finishHistory(layer.createHistoryItem("COMMON"))

        postUiUpdate {
            invalidate()
        }
    }

}
