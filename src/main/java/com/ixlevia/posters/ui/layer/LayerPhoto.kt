/*
 * Represents one photo on a poster by wrapping a renderer that is either a MaskedPhotoLayer for
 * MASKED_PHOTO styles or a PhotoLayer for other styles, and passes touch, drawing, alpha, rotation
 * and size changes to it. The layer's state is serialised to a PhotoCookie for history and to
 * style JSON, with bounds normalised by screen size. restoreCookie reverses that, rebuilding the
 * renderer when the photo source changes. onDraw plays the entrance animation, splitting it into
 * stages when masks are present. The companion builds the first cookie for a StyleFile before any
 * layer exists.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.google.gson.m
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ImageUtils
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.animation.AnimationHelper
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.MaskedPhotoLayer
import com.ixlevia.posters.utils.PhotoLayer
import com.ixlevia.posters.utils.PhotoLayerBase
import svg.MaskUtils
import app.context.StudioLib as AppHelper
import shared.kit.style.json.CookieJsonBuilder
import java.util.ArrayList
import java.util.Observer

/**
 * scale is the preview scale. It is replaced on every resize, and toStyleJson divides screenWidth
 * by it to map screen pixels back to style units.
 */
class LayerPhoto(
    context: Context,
    styleItem: StyleFile,
    width: Int,
    height: Int,
    private var scale: Int
) : BaseLayer<PhotoCookie>(context, styleItem, width, height) {

    /**
     * setSelected also sets the renderer's interactivity to the opposite of this flag.
     */
    private var selected: Boolean = false
    /**
     * Mask paths drawn over the photo. Drawing uses the last one once an animation has finished,
     * and a non-empty list stops an unselected layer from being picked by touch. Nothing in this
     * class adds to the list, and getMaskPaths returns this same object.
     */
    private val maskPaths: MutableList<String>
    /**
     * Chosen once in init from the style type and never replaced; reloadLayer sets up this same
     * instance again.
     */
    private val renderer: PhotoLayerBase
    /**
     * Stage index drawn by the previous masked-animation onDraw. Starting at -1 makes the first
     * stage always clear AnimationHelper.bitmap.
     */
    private var lastFrame = -1

    override val bounds: RectF
        get() = RectF(renderer.boundsRect)

    /**
     * Visible photo area. For a photo with no frame fileName and no crop, the layout bounds are
     * scaled about their centre by scaleFactor and then shifted by the offset. For example, a
     * 100x100 box at (0,0) with scaleFactor 2 and offset (10,0) becomes (-40,-50,160,150). A
     * non-empty crop replaces the result. A framed photo keeps the raw bounds unless a crop
     * exists. toCookie and toStyleJson repeat the same rule.
     */
    override val contentBounds: RectF
        get() {
            val bounds = RectF(renderer.boundsRect)
            if (styleItem.fileName.isEmpty()) {
                if (renderer.cropRect.isEmpty) {
                    val scaleMatrix = Matrix()
                    scaleMatrix.preScale(renderer.scaleFactor, renderer.scaleFactor,
                        bounds.centerX(), bounds.centerY())
                    scaleMatrix.postTranslate(renderer.offsetX, renderer.offsetY)
                    scaleMatrix.mapRect(bounds)
                } else {
                    bounds.set(renderer.cropRect)
                }
            } else {
                if (!renderer.cropRect.isEmpty) {
                    bounds.set(renderer.cropRect)
                }
            }
            return bounds
        }

    val rotation: Float
        get() = renderer.rotationValue

    /**
     * The renderer has to be assigned before reloadLayer, because reloadLayer resets the layer and
     * calls renderer.setup with the style and the view size.
     */
    init {
        maskPaths = ArrayList()
        renderer = if (styleItem.type === FileType.MASKED_PHOTO) {
            // For a masked photo with a frame file, layerPath points to that frame inside the
            // style directory.
            if (styleItem.fileName.isNotEmpty())
                layerPath = styleItem.dirPath + styleItem.fileName
            MaskedPhotoLayer(context, width, height, scale)
        } else {
            PhotoLayer(context, width, height, scale)
        }

        reloadLayer()
    }

    val isMirrored: Boolean
        get() = renderer.isMirroredValue

    /**
     * Only the PhotoLayer renderer supports translate, both flips and rotate90; on a masked
     * renderer those calls do nothing.
     */
    val isSimplePhoto: Boolean
        get() = renderer is PhotoLayer

    /**
     * The photo counts as empty only when the style names it in neither field.
     */
    fun isEmptyPhoto(): Boolean {
        return styleItem.photoName.isEmpty() && styleItem.photoPath.isEmpty()
    }

    override fun onTouch(event: MotionEvent): Boolean {
        return renderer.onTouch(event)
    }

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * There are three cases. If isTouched is set, the event must reselect the layer and hit the
     * photo. If the layer is selected, a non-move event that hits the photo reselects it but still
     * returns false. Otherwise, an unmasked layer claims the event only when the hit and the
     * selection both succeed.
     */
    override fun handleTouch(event: MotionEvent): Boolean {
        if (isTouched) {
            if (!selectOnTouch()) {
                return false
            }

            if (!renderer.onTouchHit(event)) {
                return false
            }

            return true

        } else if (isSelected()) {
            if (event.action != MotionEvent.ACTION_MOVE && renderer.onTouchHit(event)) {
                selectOnTouch()
            }
        } else {
            if (maskPaths.isEmpty() && renderer.onTouchHit(event) && selectOnTouch()
            ) {
                return true
            }
        }

        return false
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
        renderer.setInteractive(!selected)
    }

    override fun translate(dx: Float, dy: Float) {
        if (renderer is PhotoLayer) {
            (renderer as PhotoLayer).translate(dx, dy)
        }
    }

    override fun resize(screenWidth: Int, screenHeight: Int, previewScale: Int, previewHeight: Int) {
        super.resize(screenWidth, screenHeight, previewScale, previewHeight)

        // Keep scale in step with the preview so that toStyleJson divides by the current value.
        scale = previewScale
        renderer.updateSize(screenWidth, screenHeight, previewScale)
    }

    override fun getAlpha(): Int {
        return renderer.alphaValue
    }

    override fun restoreFromHistory(item: HistoryManager.Item?) {
        if (item is PhotoHistoryItem) {
            // History items that belong to other layers are skipped by comparing uuids.
            if (item.styleFile.uuid == styleItem.uuid) {
                restoreCookie(item.cookie)
            }
        }
    }

    fun addObserver(observer: Observer) {
        renderer.addObserver(observer)
    }

    fun flipHorizontal() {
        if (renderer is PhotoLayer) {
            (renderer as PhotoLayer).flipHorizontal()
        }
    }

    override fun reset() {
        super.reset()
        renderer.clear()
    }

    fun flipVertical() {
        if (renderer is PhotoLayer) {
            (renderer as PhotoLayer).flipVertical()
        }
    }

    /**
     * With no animation, or at progress 1, the photo is drawn directly, and the last mask is drawn
     * on top only after an animation has run. A progress of -1 draws nothing. Otherwise an
     * unmasked photo or a PhotoLayer animates in one piece.
     */
    override fun onDraw(canvas: Canvas) {
        if (animationType === AnimationType.NONE || animationProgress == 1f) {
            if (animationType !== AnimationType.NONE && animationProgress == 1f && !maskPaths.isEmpty() && renderer is MaskedPhotoLayer) {
                (renderer as MaskedPhotoLayer).drawMasked(canvas, maskPaths[maskPaths.size - 1], isActive)
                return
            }

            renderer.draw(canvas, isActive)
            return
        } else if (animationProgress == -1f) {
            return
        }

        if (maskPaths.isEmpty() || renderer !is MaskedPhotoLayer) {
            AnimationHelper.animate(
                animationType,
                animationProgress,
                canvas,
                renderer.getDisplayBounds()
            ) {
                renderer.draw(it, isActive)
            }
            return
        }

        // One animation step for the photo itself plus one for each mask
        val frame = (animationProgress * (maskPaths.size + 1)).toInt()

        // The shared AnimationHelper bitmap is recycled and cleared whenever the stage changes, so
        // a stage never starts with the previous stage's bitmap.
        if (frame != lastFrame) {
            AnimationHelper.bitmap?.apply {
                recycle()
                AnimationHelper.bitmap = null
            }
        }

        // Each stage plays at double speed in the first half of its slot and then holds at 1. With
        // two masks there are three stages: progress 0.1 gives frame 0 and local progress 0.1*3*2
        // = 0.6, while 0.4 gives frame 1 and (0.4 - 1/3)*3*2 = 0.4. Progress 1 would give frame
        // maskPaths.size + 1, which is why the finished case returns earlier.
        when (frame) {
            0 -> {
                var progress = animationProgress * (maskPaths.size + 1) * 2
                if (progress > 1) {
                    progress = 1f
                }

                AnimationHelper.animate(
                    animationType, progress, canvas, renderer.getDisplayBounds()
                ) {
                    renderer.draw(it, isActive)
                }
            }

            // Stage 1 draws the bare photo in full and animates the first mask over it.
            1 -> {
                var progress = (animationProgress - 1f / (maskPaths.size + 1)) * (maskPaths.size + 1) * 2
                if (progress > 1) {
                    progress = 1f
                }

                renderer.draw(canvas, isActive)
                AnimationHelper.animate(
                    animationType, progress, canvas, renderer.getDisplayBounds()
                ) {
                    (renderer as MaskedPhotoLayer).drawMasked(
                        it,
                        maskPaths[frame - 1],
                        isActive
                    )
                }
            }

            else -> {
                // From stage 2 on, the previous mask is drawn in full as the backdrop and the
                // current mask animates over it, so stage k uses masks k-2 and k-1.
                var progress = (animationProgress - frame.toFloat() / (maskPaths.size + 1)) * (maskPaths.size + 1) * 2
                if (progress > 1) {
                    progress = 1f
                }

                (renderer as MaskedPhotoLayer).drawMasked(canvas, maskPaths[frame - 2], isActive)
                AnimationHelper.animate(animationType, progress, canvas, renderer.getDisplayBounds()) {
                    (renderer as MaskedPhotoLayer).drawMasked(
                        it,
                        maskPaths[frame - 1],
                        isActive
                    )
                }
            }
        }

        lastFrame = frame
    }

    /**
     * cookie must be a PhotoCookie, since any other type throws ClassCastException at the cast.
     * Alpha is applied first. If the cookie names a different photo, targetId keeps a copy of the
     * style taken before the overwrite, and the file fields, layerPath and renderer setup are then
     * refreshed.
     */
    fun restoreCookie(cookie: Any) {
        val photoCookie = cookie as PhotoCookie
        setAlpha(photoCookie.alpha)

        if (photoCookie.photoPath != styleItem.photoPath || photoCookie.photoName != styleItem.photoName) {
            targetId = styleItem.duplicate()
            styleItem.fileName = photoCookie.fileName
            styleItem.photoName = photoCookie.photoName
            styleItem.photoPath = photoCookie.photoPath
            if (styleItem.fileName.isNotEmpty()) {
                layerPath = styleItem.dirPath + styleItem.fileName
            }
            reloadLayer()
        }

        // This must run after reloadLayer, because reloadLayer calls reset, which clears the
        // renderer and would drop the restored transform.
        renderer.restore(photoCookie)
        sourceId = photoCookie.sourceId
    }

    fun getMaskPaths(): List<String> {
        return maskPaths
    }

    /**
     * With masks, the base count is multiplied by the stage count and by two. For example, 30
     * frames with two masks give 30*3*2 = 180.
     */
    override fun getFrameCount(): Int {
        return if (maskPaths.isEmpty()) animationType.frameCount else animationType.frameCount * (maskPaths.size + 1) * 2
    }

    val centerPoint: PointF
        get() {
            val bounds = contentBounds
            return PointF(bounds.centerX(), bounds.centerY())
        }

    /**
     * renderRect holds the renderer's display bounds and relativeRect the content bounds, both as
     * fractions of the screen size. photoScale is 1 for a PhotoLayer. Otherwise it is the bitmap's
     * longer side over the screen's longer side; for example, a 2000px bitmap on a 1080x1920
     * screen gives about 1.04.
     */
    override fun toCookie(): PhotoCookie {
        val bounds = RectF(renderer.boundsRect)
        val renderRect = RectF(
            renderer.getDisplayBounds().left / screenWidth,
            renderer.getDisplayBounds().top / screenHeight,
            renderer.getDisplayBounds().right / screenWidth,
            renderer.getDisplayBounds().bottom / screenHeight
        )

        if (styleItem.fileName.isEmpty()) {
            if (renderer.cropRect.isEmpty) {
                val scaleMatrix = Matrix()
                scaleMatrix.preScale(renderer.scaleFactor, renderer.scaleFactor,
                    bounds.centerX(), bounds.centerY())
                scaleMatrix.postTranslate(renderer.offsetX, renderer.offsetY)
                scaleMatrix.mapRect(bounds)
            } else {
                bounds.set(renderer.cropRect)
            }
        } else {
            if (!renderer.cropRect.isEmpty) {
                bounds.set(renderer.cropRect)
            }
        }

        val relativeRect = RectF(
            bounds.left / screenWidth,
            bounds.top / screenHeight,
            bounds.right / screenWidth,
            bounds.bottom / screenHeight
        )

        val photoWidth: Float
        val photoHeight: Float
        if (isSimplePhoto) {
            photoWidth = 1.0f
            photoHeight = 1.0f
        } else {
            val photoSize = Math.max(renderer.bitmapWidth, renderer.bitmapHeight)
            val screenSize = Math.max(screenWidth, screenHeight)
            photoWidth = photoSize.toFloat() / screenSize
            photoHeight = photoSize.toFloat() / screenSize
        }

        return PhotoCookie(
            styleItem.dirPath, styleItem.photoName, styleItem.photoPath, styleItem.fileName, renderer.alphaValue, relativeRect, renderRect,
            renderer.scaleFactor, Math.max(photoWidth, photoHeight), renderer.rotationValue, styleItem.flag,
            styleItem.type === FileType.FREE_PHOTO, styleItem.uuid, maskPaths, animationType, sourceId
        )
    }

    /**
     * The bounds follow the contentBounds rule and are divided by screenWidth / scale, so a
     * 1080-wide screen at scale 540 halves every coordinate. dirPath is written only when
     * fragmentShader is true, and an empty string is written otherwise.
     */
    override fun toStyleJson(fragmentShader: Boolean): m {
        val bounds = RectF(renderer.boundsRect)

        if (styleItem.fileName.isEmpty()) {
            if (renderer.cropRect.isEmpty) {
                val scaleMatrix = Matrix()
                scaleMatrix.preScale(renderer.scaleFactor, renderer.scaleFactor,
                    bounds.centerX(), bounds.centerY())
                scaleMatrix.postTranslate(renderer.offsetX, renderer.offsetY)
                scaleMatrix.mapRect(bounds)
            } else {
                bounds.set(renderer.cropRect)
            }
        } else {
            if (!renderer.cropRect.isEmpty) {
                bounds.set(renderer.cropRect)
            }
        }

        val factor = screenWidth.toFloat() / scale

        val builder = CookieJsonBuilder(styleItem.typeName)
        builder.setRotation(renderer.rotationValue)
        builder.setPhotoName(styleItem.photoName)
        builder.setFileName(styleItem.fileName)
        builder.setDirPath(if (fragmentShader) styleItem.dirPath else "")
        builder.setPath(styleItem.photoPath)
        builder.setBounds(
            bounds.left / factor,
            bounds.top / factor,
            bounds.right / factor,
            bounds.bottom / factor
        )
        builder.setFlag(styleItem.flag)
        builder.setAlpha(renderer.alphaValue)
        builder.setOrientation(orientation)

        return builder.build()
    }

    fun setAlpha(alpha: Int) {
        renderer.alphaValue = alpha
    }

    /**
     * A rotation that is not a multiple of 90 is reset to 0 first, so the result is always 0, 90,
     * 180 or 270. For example, 45 becomes 90 and 270 becomes 0.
     */
    fun rotate90() {
        if (renderer is PhotoLayer) {
            if (renderer.rotationValue % 90 != 0f) {
                renderer.rotationValue = 0f
            }

            renderer.rotationValue = renderer.rotationValue.plus(90f) % 360
            (renderer as PhotoLayer).rotate()
        }
    }

    /**
     * Uses the base layer's viewWidth and viewHeight. It runs from init and from restoreCookie
     * when the photo changes.
     */
    fun reloadLayer() {
        reset()
        renderer.setup(styleItem, viewWidth, viewHeight)
    }

    override fun createHistoryItem(eventName: String): HistoryManager.Item {
        return PhotoHistoryItem(eventName, styleItem.duplicate(), isActive, toCookie())
    }

    companion object FACTORY {
        /**
         * The style's left/top/right/bottom act as a crop in pixels of a width x height canvas.
         * The chosen rect is stored as fractions of that size and used for both the relative and
         * the render rect, with alpha 0 and scale factor 1.
         */
        fun createCookie(styleItem: StyleFile, width: Int, height: Int): PhotoCookie {
            val cropRect = RectF(styleItem.left, styleItem.top,
                styleItem.right, styleItem.bottom)
            val path = PhotoPath.create(styleItem.dirPath + styleItem.photoName, styleItem.photoPath)

            val relativeRect: Rect
            val photoScale: Float
            val isSimpleLayer = styleItem.fileName.isEmpty()
            // Without a frame file, an empty crop becomes the full canvas. Only a masked photo
            // gets a photoScale other than 1: its scaled longer side over the canvas's longer
            // side.
            if (isSimpleLayer) {
                if (cropRect.isEmpty) {
                    cropRect.set(0f, 0f, width.toFloat(), height.toFloat())
                }

                val photoBounds: IntArray
                if (styleItem.type === FileType.MASKED_PHOTO) {
                    photoBounds = ImageUtils.getScaledSize(path, 0, width, height, false)
                } else {
                    photoBounds = ImageUtils.getSizeForMaxSide(path, 0, Math.max(cropRect.width(), cropRect.height()).toInt())
                }

                val photoWidth = photoBounds[0].toFloat()
                val photoHeight = photoBounds[1].toFloat()

                photoScale = if (styleItem.type === FileType.MASKED_PHOTO) {
                    Math.max(photoWidth, photoHeight) / Math.max(width, height)
                } else {
                    1f
                }

                relativeRect = Rect(cropRect.left.toInt(), cropRect.top.toInt(), cropRect.right.toInt(), cropRect.bottom.toInt())
            } else {
                // With a frame file, the frame outline is built at canvas size, rotated by its own
                // angle and grown by 1% about its centre. Its bounds then size the photo fit.
                val context = AppHelper.getContext()
                val framePath = MaskUtils.loadImageSource(context, styleItem.dirPath + styleItem.fileName)
                if (framePath != null) {
                    val path2 = MaskUtils.createPath(framePath, width, height)
                    val rotateAngle = MaskUtils.getRotation(framePath)
                    val srcRect = RectF()
                    path2.computeBounds(srcRect, true)

                    val matrix = Matrix()
                    matrix.postRotate(rotateAngle, srcRect.centerX(), srcRect.centerY())
                    matrix.postScale(1.01f, 1.01f, srcRect.centerX(), srcRect.centerY())
                    val scaledPath = Path(path2)
                    scaledPath.transform(matrix)

                    scaledPath.computeBounds(srcRect, true)

                    val photoBounds = ImageUtils.getScaledSize(path, 0, srcRect.width().toInt(), srcRect.height().toInt(), false)
                    val photoWidth = photoBounds[0].toFloat()
                    val photoHeight = photoBounds[1].toFloat()
                    photoScale = Math.max(photoWidth, photoHeight) / Math.max(width, height)

                    val scale: Float
                    // The frame is fitted by whichever side is relatively larger, keeping its
                    // aspect ratio. For example, a 200x100 frame and a 400x400 photo give scale 2
                    // and a size of 400x200, which is then clamped to the photo size.
                    if (srcRect.width() / srcRect.height() >= photoWidth / photoHeight) {
                        scale = photoWidth / srcRect.width()
                    } else {
                        scale = photoHeight / srcRect.height()
                    }

                    var scaledWidth = srcRect.width() * scale
                    var scaledHeight = srcRect.height() * scale
                    if (scaledWidth > photoWidth) {
                        scaledWidth = photoWidth
                    }
                    if (scaledHeight > photoHeight) {
                        scaledHeight = photoHeight
                    }

                    // With no crop, centerRect at ratio 1 sets the rect to (0, 0, scaledWidth,
                    // scaledHeight) and then offsets it by the leftover photo margins. The example
                    // above becomes (0, 200, 400, 400). A given crop is used as it is.
                    relativeRect = if (cropRect.isEmpty) {
                        val centeredRect = Rect(0, 0, width, height)
                        centerRect(centeredRect, scaledWidth, scaledHeight, 1f)
                        centeredRect.offset(Math.abs(photoWidth - scaledWidth).toInt(), Math.abs(photoHeight - scaledHeight).toInt())
                        Rect(centeredRect)
                    } else {
                        Rect(cropRect.left.toInt(), cropRect.top.toInt(), cropRect.right.toInt(), cropRect.bottom.toInt())
                    }
                } else {
                    // If the frame cannot be loaded, the cookie covers the whole canvas at scale
                    // 1.
                    relativeRect = Rect(0, 0, width, height)
                    photoScale = 1f
                }
            }

            val rect = RectF(
                relativeRect.left / width.toFloat(),
                relativeRect.top / height.toFloat(),
                relativeRect.right / width.toFloat(),
                relativeRect.bottom / height.toFloat())
            return PhotoCookie(
                styleItem.dirPath,
                styleItem.photoName,
                styleItem.photoPath,
                styleItem.fileName,
                0,
                rect,
                rect,
                1f,
                photoScale,
                styleItem.rotation,
                styleItem.flag,
                styleItem.type === FileType.FREE_PHOTO,
                styleItem.uuid
            )
        }

        /**
         * Replaces all four edges of srcRect with a box of srcWidth/ratio by srcHeight/ratio,
         * centred in srcWidth x srcHeight. Ratio 1 gives (0, 0, srcWidth, srcHeight); ratio 2 with
         * 100x50 gives (25, 12, 75, 37), with the edges truncated to ints.
         */
        fun centerRect(srcRect: Rect, srcWidth: Float,
                       srcHeight: Float, ratio: Float) {
            val previewWidth = srcWidth / ratio
            val previewHeight = srcHeight / ratio
            srcRect.left = ((srcWidth - previewWidth) / 2).toInt()
            srcRect.top = ((srcHeight - previewHeight) / 2).toInt()
            srcRect.right = srcRect.left + previewWidth.toInt()
            srcRect.bottom = srcRect.top + previewHeight.toInt()
        }

        /**
         * Builds a minimal masked-photo style entry holding only the type name, the uri as the
         * path, and flag 1.
         */
        fun createMaskedJson(uri: String): m {
            val builder = CookieJsonBuilder(FileType.MASKED_PHOTO.name)
            builder.setPath(uri)
            builder.setFlag(1)
            return builder.build()
        }
    }
}
