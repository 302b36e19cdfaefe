/*
 * Holds the background layer of a poster page and draws it as a solid fill, a gradient bitmap, a
 * tiled texture shader, a cropped image or the first frame of a video. Each setter (setFillColor,
 * setGradient, setTexture, loadContent) first clears the previous content through resetPaint,
 * resetContent and clearShaders, then loads the new source, and updateContentRect recomputes the
 * crop rectangle of the source bitmap. Touch drags and pinches either move and scale the tiled
 * texture through its shader matrix or shift and zoom that crop rectangle. updateVideoMatrix turns
 * the crop into a matrix pushed to an attached VideoView, and invalidate announces every change
 * through java.util.Observable.
 */
package com.ixlevia.posters.ui.layer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent

import androidx.core.content.ContextCompat

import app.ui.callbacks.TextureScaleListener
import app.context.StudioLib

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TransformInfo
import com.ixlevia.photostudio.data.Vector2D
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.ui.view.VideoView
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper

import gradient.GradientUtils

import java.util.Observable

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * viewWidth and viewHeight size the canvas rectangle and are the target size for loaded bitmaps;
 * pageWidth only feeds the factor that converts stored style coordinates into view coordinates.
 */
class BackgroundComponent(context: Context, private var viewWidth: Int, private var viewHeight: Int, private var pageWidth: Int) : Observable(), LayerCallbacks {
    /**
     * Holds only the RGB part of the colour; setFillColor keeps the alpha separately in alpha.
     */
    var fillColor = Color.WHITE 
        private set
    var alpha = 255 
        private set
    /**
     * -1 means no texture, just as gradientId -1, styleId 0 and an empty path mean no gradient,
     * style or file.
     */
    var textureId = -1
        private set
    var path = ""
        private set
    /**
     * Set from a ".mp4" suffix on the loaded path; when true, drawing goes through the shader path
     * instead of drawBitmap.
     */
    var isVideo = false
        private set
    private var videoView: VideoView? = null 
    /**
     * Created anew in applyStyleBackground and cancelled in release; until applyStyleBackground
     * has run it is null and updateVideoMatrix posts nothing to the video view.
     */
    private var videoScope: CoroutineScope? = null

    /**
     * Decoded image or video frame; while it is non-null and not recycled, drawing crops it with
     * contentRect into dstRect.
     */
    var contentBitmap: Bitmap? = null
        private set
    private var gradientBitmap: Bitmap? = null
    /**
     * Set only for textures that TextureRepository does not report as available; it backs the
     * repeating shader on bitmapPaint, and contentWidth falls back to its size.
     */
    private var textureBitmap: Bitmap? = null

    private var shiftMenuOpened = false
    private var totalOffsetX = 0
    private var totalOffsetY = 0
    /**
     * Offset in view pixels applied after scaling to the texture shader and the gradient matrix.
     */
    var translateX = 0f
        private set
    var translateY = 0f
        private set
    /**
     * Scale of the tiled texture shader; updateMatrix and updateGradientMatrix also overwrite it
     * with the gradient cover scale on every gradient draw.
     */
    var matrixScale = 1f
        private set
    /**
     * Zoom of the crop: the crop size is scaledWidth and scaledHeight divided by this value, so 2
     * shows half the width and half the height.
     */
    private var contentScale = 1f
    /**
     * Rotation in degrees from the image orientation; isRotated is set when that rotation swaps
     * width and height.
     */
    private var rotation = 0 
    private var isRotated = false 
    var styleId = 0
    private var sourceWidth = 0f
    private var sourceHeight = 0f

    /**
     * Size of the largest region of the source that has the destination's aspect ratio, computed
     * in updateContentRect.
     */
    private var scaledWidth = 0f
    private var scaledHeight = 0f

    private var isZooming = false
    /**
     * Pointer indices of the first and second finger during a gesture; -1 before any touch.
     */
    private var activePointerIndex = -1
    private var secondPointerIndex = -1
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var secondTouchX = 0f
    private var secondTouchY = 0f

    /**
     * Crop rectangle in source bitmap pixels; shiftContent keeps it inside 0..sourceWidth and
     * 0..sourceHeight.
     */
    var contentRect = Rect()
        private set
    /**
     * Destination rectangle on the canvas; for swapped orientations its sides are exchanged around
     * the centre so the rotated drawing covers the canvas.
     */
    var dstRect = RectF()
        private set
    private var tmpRect = Rect()
    /**
     * Inset by half the stroke width so the whole selection border falls inside the canvas.
     */
    private var selectionRect = RectF()
    private var canvasRect = RectF()

    private var startVector = Vector2D(0f, 0f)
    private var endVector = Vector2D(0f, 0f)

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var matrix: Matrix? = Matrix()
    /**
     * Maps the video frame or its shader onto the canvas; rebuilt by updateVideoMatrix from
     * contentRect and dstRect.
     */
    private val shaderMatrix = Matrix()
    private var shaderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Dropping the bitmap on every change makes drawContent render the new gradient on the next
     * draw.
     */
    var gradientId = -1
        set(value) {
            field = value
            gradientBitmap = null
        }
    private var gradientShader: Shader? = null
    private val scaleFactor = 1f
    private val gradientMatrix = Matrix()
    private val gradientPaint = Paint()
    /**
     * Assigned only when the context implements the listener; pinch zoom on a tiled texture
     * reports each new scale to it.
     */
    private var textureScaleListener: TextureScaleListener? = null

    val scale: Float
        get() = contentScale

    /**
     * Source width when a content bitmap is loaded, else the tiled texture width, else 0;
     * contentHeight follows the same order.
     */
    val contentWidth: Int
        get() {
            if (contentBitmap != null) {
                return sourceWidth.toInt()
            }
            textureBitmap?.let {
                return it.width
            }
            return 0
        }

    val contentHeight: Int
        get() {
            if (contentBitmap != null) {
                return sourceHeight.toInt()
            }
            textureBitmap?.let {
                return it.height
            }
            return 0
        }

    init {
        borderPaint.color = ContextCompat.getColor(context, R.color.selectionBorder)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 5f
        // A context that is not a TextureScaleListener leaves the listener null, so scale changes
        // are then not reported.
        if (context is TextureScaleListener) {
            textureScaleListener = context
        }
    }

    /**
     * The style fields are checked in a fixed order: file path, then texture id, then simple style
     * id, then gradient id, and otherwise a plain colour; only the first match is loaded.
     */
    fun applyStyleBackground(styleItem: StyleBackground) {
        // Cancelling the previous scope stops video-matrix updates still queued for the former
        // background.
        videoScope?.cancel()
        videoScope = MainScope()
        isVideo = false
        // Converts page units to view pixels; for example viewWidth 1080 and pageWidth 540 give 2.
        val k = viewWidth.toFloat() / pageWidth.toFloat()
        if (styleItem.path.isNotEmpty()) {
            isVideo = styleItem.path.endsWith(".mp4")
            textureId = styleItem.textureId
            loadContent(styleItem.path, false, false, textureId)
        } else if (styleItem.textureId != -1) {
            val texture = TextureRepository.instance.getTexture(styleItem.textureId)
            if (texture != null && TextureRepository.isTextureAvailable(texture.id)) {
                // A shaderScale of exactly 1 yields scale 1; any other value is multiplied by
                // viewWidth, so 0.001 on a 1080-wide view gives 1.08.
                val scale = if (styleItem.shaderScale != 1f) viewWidth * styleItem.shaderScale else 1f
                matrixScale = scale
                // Shader offsets are stored as fractions of the view size and turned back into
                // pixels here.
                translateX = styleItem.shaderOffsetX * viewWidth
                translateY = styleItem.shaderOffsetY * viewHeight
                setTexture(texture.id)
            } else {
                // Light grey when the texture is missing
                setFillColor(if (texture == null) 0xFFDFDFDF.toInt() else styleItem.color, false)
            }
        } else if (styleItem.simpleStyleId != 0) {
            // styleId is set before loadContent so that loadContent picks the key for this style.
            styleId = styleItem.simpleStyleId
            val pack = StudioLib.getPacksStore().getPack(styleItem.simpleStyleId)
            if (pack != null && pack.isInstalled && pack.content is Style) {
                val style = pack.content as Style
                // Only the first file of the first page is used; a style with no pages or files
                // falls back to the colour.
                if (style.pages.size > 0 && style.pages[0].files.size > 0) {
                    val file = style.pages[0].files[0]
                    isVideo = (file.path + file.name).endsWith(".mp4")
                    loadContent(file.path + file.name, withInvalidate = false)
                } else {
                    setFillColor(styleItem.color, false)
                }
            } else {
                setFillColor(styleItem.color, false)
            }
        } else if (styleItem.gradientId != -1) {
            resetContent(true)
            clearShaders()
            gradientId = styleItem.gradientId
            loadGradient()
        } else {
            setFillColor(styleItem.color, false)
        }

        // Computes the default centred crop for the new content; the block below may replace it
        // with the stored crop.
        updateContentRect()

        // Relates stored crop coordinates to the loaded bitmap size; for example a 2160-pixel
        // bitmap on a 1920-pixel view gives 1.125, so with k = 2 a stored x1 of 100 becomes 225.
        val bitmapRatio = max(contentWidth, contentHeight).toFloat() / max(viewWidth.toFloat(), viewHeight.toFloat())
        // A stored crop is restored only for custom, provided or pack-type-7 textures and for file
        // paths.
        if (TextureRepository.isCustomId(textureId) || TextureRepository.isProvided(textureId) || TextureRepository.isInPackType7(textureId) || styleItem.path.isNotEmpty()) {
            val tmpRect = RectF(styleItem.x1 * k * bitmapRatio, styleItem.y1 * k * bitmapRatio, styleItem.x2 * k * bitmapRatio, styleItem.y2 * k * bitmapRatio)
            if (!tmpRect.isEmpty) {
                val pageRatio = viewWidth.toFloat() / viewHeight.toFloat()
                // The crop is in unrotated source pixels, so for swapped orientations its ratio is
                // inverted before it is compared with the page ratio.
                val ratio = if (isRotated) tmpRect.height() / tmpRect.width() else tmpRect.width() / tmpRect.height()
                contentScale = styleItem.scale
                // A crop whose ratio differs from the page ratio by 0.05 or more is ignored, and
                // the default crop stays; a 450x800 crop on a 1080x1920 page (both 0.5625) is
                // accepted.
                if (abs(pageRatio - ratio) < 0.05f) {
                    contentRect.set(tmpRect.left.toInt(), tmpRect.top.toInt(), tmpRect.right.toInt(), tmpRect.bottom.toInt())
                    // Each edge is clamped on its own, so a crop reaching past the bitmap shrinks
                    // instead of moving.
                    if (contentRect.left < 0) contentRect.left = 0
                    if (contentRect.top < 0) contentRect.top = 0
                    if (contentRect.right > sourceWidth) contentRect.right = sourceWidth.toInt()
                    if (contentRect.bottom > sourceHeight) contentRect.bottom = sourceHeight.toInt()

                    // Rebuilds the crop from scaledWidth and scaledHeight divided by contentScale
                    // around the stored centre, so only that centre and the stored scale decide
                    // the result.
                    centerContentAt(contentRect.centerX(), contentRect.centerY())
                    updateVideoMatrix()
                }
            }
        }
        invalidate()
    }

    /**
     * Hit test against the whole canvas rectangle in view coordinates.
     */
    fun containsPoint(event: MotionEvent): Boolean = canvasRect.contains(event.x, event.y)

    fun onTouchEvent(event: MotionEvent): Boolean {
        // With neither a usable content bitmap nor a tiled texture there is nothing to move, but
        // the event is still consumed.
        if ((contentBitmap == null || contentBitmap?.isRecycled == true) && !isValidTexture(textureId)) return true

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerIndex = event.actionIndex
                lastTouchX = event.getX(activePointerIndex)
                lastTouchY = event.getY(activePointerIndex)
            }
            // Lifting one of two fingers ends the pinch; the remaining finger becomes the tracked
            // one and its position is read again so the next drag does not jump.
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                isZooming = false
                if (event.actionIndex == secondPointerIndex) {
                    val i = if (activePointerIndex > -1 && activePointerIndex < event.pointerCount) activePointerIndex else 0
                    lastTouchX = event.getX(i)
                    lastTouchY = event.getY(i)
                } else {
                    // The first finger was lifted, so the second finger's index becomes the active
                    // one.
                    activePointerIndex = secondPointerIndex
                    lastTouchX = event.getX(activePointerIndex)
                    lastTouchY = event.getY(secondPointerIndex)
                }
            }
            // Only the second finger starts a pinch; a third finger does not change the tracked
            // pointers.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                isZooming = true
                secondPointerIndex = event.actionIndex
                secondTouchX = event.getX(secondPointerIndex)
                secondTouchY = event.getY(secondPointerIndex)
            }
            MotionEvent.ACTION_MOVE -> {
                if (isZooming && event.pointerCount == 2) {
                    // Unlike the other branches, this one returns false when there is nothing left
                    // to draw.
                    if ((contentBitmap == null || contentBitmap?.isRecycled == true) && !isValidTexture(textureId)) return false

                    // The start vector joins the two previous finger positions and the end vector
                    // joins the current ones.
                    startVector.posX = lastTouchX - secondTouchX
                    startVector.posY = lastTouchY - secondTouchY
                    lastTouchX = event.getX(activePointerIndex)
                    lastTouchY = event.getY(activePointerIndex)
                    secondTouchX = event.getX(secondPointerIndex)
                    secondTouchY = event.getY(secondPointerIndex)
                    endVector.posX = lastTouchX - secondTouchX
                    endVector.posY = lastTouchY - secondTouchY

                    val width = sourceWidth * contentScale
                    val height = sourceHeight * contentScale

                    // Ratio of finger distances; moving from 200 to 300 pixels apart gives 1.5. A
                    // zero start distance gives an infinite or NaN ratio, which fails every range
                    // check below, so no scale is applied.
                    val scale = (endVector.length() / startVector.length()).toFloat()
                    if (isValidTexture(textureId)) {
                        // Only half of the change is applied: a ratio of 1.5 raises matrixScale by
                        // 0.25.
                        val newScale = matrixScale + (scale - 1f) / 2
                        // Accepted scales lie strictly between progressToScale(100) = 0.5 and
                        // progressToScale(0) = 1.5.
                        if (newScale > progressToScale(100) && newScale < progressToScale(0)) {
                            setScale(newScale)
                            textureScaleListener?.onTextureScaleChanged(newScale)
                        }
                    } else {
                        val newScale = contentScale + (scale - 1f) / 2
                        // The crop zoom must stay strictly between 1 and 4; other values are
                        // dropped and the old zoom is kept.
                        if (newScale > 1f && newScale < 4f) {
                            contentScale = newScale
                        }

                        // Half the change in scaled size is added to the running offsets, and
                        // centerContentAt resizes the crop around its current centre.
                        val deltaWidth = width - (sourceWidth * contentScale)
                        totalOffsetX += (deltaWidth / 2).toInt()
                        val deltaHeight = height - (sourceHeight * contentScale)
                        totalOffsetY += (deltaHeight / 2).toInt()
                        centerContentAt(contentRect.centerX(), contentRect.centerY())
                    }
                } else if (!isZooming) {
                    // These are the coordinates of pointer 0, which is the only finger while no
                    // pinch is running.
                    val x = event.x
                    val y = event.y

                    if (isValidTexture(textureId)) {
                        translate((x - lastTouchX).toInt(), (y - lastTouchY).toInt())
                    } else {
                        // Maps finger motion to crop motion for each orientation; unrotated
                        // content moves the crop against the finger, so a 10-pixel drag to the
                        // right shifts the crop 10 pixels left and the image follows the finger.
                        if (isRotated) {
                            if (rotation > 0) {
                                shiftContent((lastTouchY - y).toInt(), (x - lastTouchX).toInt())
                            } else {
                                shiftContent((y - lastTouchY).toInt(), (lastTouchX - x).toInt())
                            }
                        } else {
                            if (rotation > 0) {
                                shiftContent((x - lastTouchX).toInt(), (y - lastTouchY).toInt())
                            } else {
                                shiftContent((lastTouchX - x).toInt(), (lastTouchY - y).toInt())
                            }
                        }
                    }

                    lastTouchX = x
                    lastTouchY = y
                }
                // Runs after every move, so the video view follows both drags and pinches.
                updateVideoMatrix()
            }
        }
        return true
    }

    /**
     * Switching to a colour clears texture, gradient, style and path; for example 0x80FF0000
     * stores fillColor 0xFF0000 and alpha 128.
     */
    fun setFillColor(newColor: Int, withInvalidate: Boolean = true) {
        path = ""
        textureId = -1
        gradientId = -1
        styleId = 0
        fillColor = newColor and 0xffffff
        alpha = Color.alpha(newColor)
        // Setting the colour resets the paint alpha to the RGB value's zero alpha, so the alpha is
        // applied again on the next line.
        bitmapPaint.color = fillColor
        bitmapPaint.alpha = alpha
        bitmapPaint.shader = null
        isVideo = false

        resetContent(true)
        clearShaders()
        updateContentRect()
        if (withInvalidate) {
            invalidate()
        }
    }

    /**
     * Changes only the paint alpha; fillColor and the loaded content are unchanged.
     */
    fun setAlpha(colorAlpha: Int, withInvalidate: Boolean = true) {
        alpha = colorAlpha
        bitmapPaint.alpha = alpha
        if (withInvalidate) {
            invalidate()
        }
    }

    private fun setGradientBitmap(value: Bitmap) {
        gradientBitmap = value
    }

    /**
     * Unlike setFillColor, this also resets the paint to opaque white, so the gradient is drawn
     * without an earlier colour's alpha.
     */
    fun setGradient(newGradientId: Int) {
        gradientId = newGradientId
        path = ""
        textureId = -1
        styleId = 0
        isVideo = false

        resetPaint()
        resetContent(true)
        clearShaders()
        updateContentRect()
        loadGradient()
        invalidate()
    }

    /**
     * Needs a loaded gradientBitmap; the scale is the larger of the two view-to-bitmap ratios so
     * the bitmap covers the view, for example 540x960 on 1080x1920 gives 2.
     */
    private fun updateMatrix() {
        if (matrix == null) {
            matrix = Matrix()
        } else {
            matrix?.reset()
        }
        matrixScale = maxOf(viewWidth.toFloat() / gradientBitmap!!.width, viewHeight.toFloat() / gradientBitmap!!.height)
        matrix?.preScale(scaleFactor, scaleFactor, gradientBitmap!!.width / 2f, gradientBitmap!!.height / 2f)
        matrix?.postScale(matrixScale, matrixScale)
        matrix?.postTranslate(translateX, translateY)
    }

    /**
     * Builds the same cover transform into gradientMatrix, the matrix actually used to draw the
     * gradient.
     */
    private fun updateGradientMatrix() {
        gradientMatrix.reset()
        matrixScale = maxOf(viewWidth.toFloat() / gradientBitmap!!.width, viewHeight.toFloat() / gradientBitmap!!.height)
        gradientMatrix.preScale(scaleFactor, scaleFactor, gradientBitmap!!.width / 2f, gradientBitmap!!.height / 2f)
        gradientMatrix.postScale(matrixScale, matrixScale)
        gradientMatrix.postTranslate(translateX, translateY)
    }

    /**
     * Applies only while a tiled texture bitmap is present; the shader matrix scales from the
     * origin and then adds translateX and translateY.
     */
    fun setScale(scale: Float, withInvalidate: Boolean = true) {
        val bitmap = textureBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            matrixScale = scale
            matrix?.reset()
            matrix?.preScale(scale, scale)
            matrix?.postTranslate(translateX, translateY)
            // setTexture assigns textureBitmap and the BitmapShader together, so the shader is
            // expected whenever the bitmap is present.
            bitmapPaint.shader.setLocalMatrix(matrix)
        }
        if (withInvalidate) {
            invalidate()
        }
    }

    /**
     * Textures that TextureRepository reports as available are loaded as one bitmap and cropped
     * through contentRect. Others are tiled with a repeating shader and moved through the shader
     * matrix. resetScale false keeps the current contentScale.
     */
    fun setTexture(textureId: Int, resetScale: Boolean = true, withResetPosition: Boolean = true) {
        // Selecting a texture clears path, gradient, video flag and style before loading.
        path = ""
        gradientId = -1
        isVideo = false
        styleId = 0

        this.textureId = textureId
        resetPaint()
        resetContent(resetScale)
        clearShaders()

        // Available textures become a single content bitmap cropped like a photo; only custom ids
        // read the file's orientation.
        if (TextureRepository.isAvailable(textureId)) {
            val id = TextureRepository.resolveTextureId(textureId)
            if (TextureRepository.isCustomId(id)) {
                val texture = TextureRepository.instance.getTexture(id)
                val path = PhotoPath.of(texture.path, texture.fileName)
                val orientationInfo = ExifOrientationUtils.getOrientationInfo(path)
                rotation = orientationInfo.rotation
                isRotated = orientationInfo.isSwapped

                contentBitmap = BitmapUtils.loadBitmapForSize(path, max(viewWidth, viewHeight))
            } else {
                contentBitmap = TextureRepository.instance.getScaledBitmap(id, viewWidth, viewHeight)
                contentBitmap?.let {
                    // The repository bitmap is scaled again so its longer side matches the longer
                    // view side.
                    contentBitmap = BitmapUtils.scaleBitmapToMax(it, max(viewWidth, viewHeight))
                }
            }
        } else {
            // Other textures become a repeating shader on bitmapPaint that is drawn with drawRect.
            textureBitmap = TextureRepository.instance.getScaledBitmap(textureId, viewWidth, viewHeight)
            bitmapPaint.shader = BitmapShader(textureBitmap!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // Reapplies the current matrixScale and translation, which may have been set from
            // stored offsets just before this call.
            setScale(matrixScale, false)
        }
        // Skipping this keeps the crop from before, which is left for the caller to set.
        if (withResetPosition) {
            updateContentRect()
        }
    }

    fun draw(canvas: Canvas, isSelected: Boolean) {
        drawContent(canvas, isSelected)
    }

    /**
     * The CLEAR mode is set only on shaderPaint, so only video content clears pixels; bitmaps,
     * gradients and fills draw normally. It is removed again after drawing.
     */
    fun drawWithClear(canvas: Canvas, isSelected: Boolean) {
        shaderPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        draw(canvas, isSelected)
        shaderPaint.xfermode = null
    }

    override fun onLayerTap() {
        ShiftMenuHelper.showShiftMenu(this)
    }

    /**
     * Follows the same order of checks as applyStyleBackground, but the stored zoom is kept
     * instead of reset.
     */
    fun restoreFromCookie(cookie: BackgroundCookie) {
        styleId = cookie.simpleStyleId
        contentScale = cookie.scale
        gradientId = cookie.gradientId
        path = cookie.path
        textureId = cookie.textureId
        if (cookie.path.isNotEmpty()) {
            // resetScale false keeps the contentScale just read from the cookie.
            loadContent(cookie.path, withInvalidate = false, resetScale = false)
            // loadContent set textureId to its default of -1, so a remote texture id is put back
            // here.
            if (cookie.textureId != -1 && TextureRepository.isRemoteId(cookie.textureId)) {
                textureId = cookie.textureId
            }
        } else if (cookie.textureId != -1) {
            val texture = TextureRepository.instance.getTexture(cookie.textureId)
            if (texture != null && TextureRepository.isTextureAvailable(texture.id)) {
                // Same conversion as in applyStyleBackground: a stored scale of 1 stays 1, any
                // other is multiplied by viewWidth.
                val scale = if (cookie.shaderScale != 1f) viewWidth * cookie.shaderScale else 1f
                matrixScale = scale
                translateX = cookie.shaderOffsetX * viewWidth
                translateY = cookie.shaderOffsetY * viewHeight
                setTexture(cookie.textureId, false)
            } else {
                // Light grey when the texture is missing
                setFillColor(if (texture == null) 0xFFDFDFDF.toInt() else cookie.color, false)
            }
        } else if (cookie.gradientId != -1) {
            resetContent(true)
            gradientId = cookie.gradientId
            loadGradient()
        } else {
            setFillColor(cookie.color, false)
        }
        // The stored crop is used only when the stored aspect ratio equals the current one
        // exactly; its fractions are multiplied by the view size, so a left of 0.1 on a 1080-wide
        // view becomes 108.
        if (cookie.ratio == viewWidth.toFloat() / viewHeight.toFloat()) { 
            val tmpRect = Rect(contentRect)
            contentRect.set((cookie.srcRectF.left * viewWidth).toInt(), (cookie.srcRectF.top * viewHeight).toInt(), (cookie.srcRectF.right * viewWidth).toInt(), (cookie.srcRectF.bottom * viewHeight).toInt())
            // A crop wider or taller than the view is discarded and the previous crop restored.
            if (contentRect.width() > viewWidth || contentRect.height() > viewHeight) {
                contentRect.set(tmpRect)
            } 
        }
        updateVideoMatrix() 
        invalidate()
    }

    /**
     * Moves the crop while keeping its size, then pushes it back inside the source; for a
     * 2000-wide source, a 0..1000 crop shifted by 1500 ends at 1000..2000.
     */
    fun shiftContent(offsetX: Int, offsetY: Int) {
        totalOffsetX += offsetX
        totalOffsetY += offsetY
        contentRect.offset(offsetX, offsetY)
        val width = contentRect.width()
        val height = contentRect.height()

        if (contentRect.left < 0) {
            contentRect.left = 0
            contentRect.right = width
        }
        if (contentRect.top < 0) {
            contentRect.top = 0
            contentRect.bottom = height
        }
        if (contentRect.right > sourceWidth) {
            contentRect.right = sourceWidth.toInt()
            contentRect.left = contentRect.right - width
        }
        if (contentRect.bottom > sourceHeight) {
            contentRect.bottom = sourceHeight.toInt()
            contentRect.top = contentRect.bottom - height
        }
    }

    /**
     * True for predefined textures that are neither provided nor in pack type 7; touch handling
     * uses it to move the tiled shader instead of the crop.
     */
    private fun isValidTexture(textureId: Int): Boolean {
        return (textureId != -1 && TextureRepository.isPredefinedId(textureId)
                && !TextureRepository.isProvided(textureId)
                && !TextureRepository.isInPackType7(textureId))
    }

    /**
     * Returns the fill to opaque white so a previous colour or alpha does not tint new content.
     */
    private fun resetPaint() {
        fillColor = Color.WHITE
        alpha = 255
        bitmapPaint.color = Color.WHITE
        bitmapPaint.alpha = alpha
    }

    /**
     * Drops the tiled texture and its shader; the content bitmap is cleared separately in
     * resetContent.
     */
    private fun clearShaders() {
        textureBitmap = null
        bitmapPaint.shader = null
    }

    /**
     * Rebuilds the canvas, selection and destination rectangles from the view size, then fits the
     * largest destination-shaped region into the content bitmap.
     */
    private fun updateContentRect() {
        canvasRect.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        selectionRect.set(canvasRect)
        selectionRect.inset(borderPaint.strokeWidth / 2, borderPaint.strokeWidth / 2)

        // Swaps width and height around the centre: a 1080x1920 canvas gives a 1920x1080
        // destination with left -420, which covers the canvas once drawContent rotates it.
        if (isRotated) {
            dstRect.left = canvasRect.centerX() - canvasRect.height() / 2
            dstRect.top = canvasRect.centerY() - canvasRect.width() / 2
            dstRect.right = canvasRect.centerX() + canvasRect.height() / 2
            dstRect.bottom = canvasRect.centerY() + canvasRect.width() / 2
        } else {
            dstRect.set(canvasRect)
        }

        contentBitmap?.let {
            sourceWidth = it.width.toFloat()
            sourceHeight = it.height.toFloat()

            var scale: Float
            val dstProportion = dstRect.width() / dstRect.height()
            val contentProportion = sourceWidth / sourceHeight
            // For a 3000x2000 source in a 1080x1920 destination, the destination is narrower, so
            // scale = 2000 / 1920, giving scaledWidth 1125 and scaledHeight 2000.
            if (dstProportion >= contentProportion) {
                scale = sourceWidth / dstRect.width()
            } else {
                scale = sourceHeight / dstRect.height()
            }

            scaledWidth = dstRect.width() * scale
            scaledHeight = dstRect.height() * scale

            if (scaledWidth > sourceWidth) {
                scaledWidth = sourceWidth
            }

            if (scaledHeight > sourceHeight) {
                scaledHeight = sourceHeight
            }

            PhotoLayer.centerRect(contentRect, this.scaledWidth, this.scaledHeight, contentScale)
            // Shifts by half the unused width and height, (3000 - 1125) / 2 = 937 in the example,
            // and clamps inside the source.
            shiftContent((abs((sourceWidth - scaledWidth) / 2)).toInt(), (abs((sourceHeight - scaledHeight) / 2)).toInt())
        }
    }

    /**
     * Renders the gradient at view size; any exception or out-of-memory error resets gradientId to
     * -1, so drawing falls back to the plain rectangle.
     */
    private fun loadGradient() {
        if (gradientId != -1) {
            try {
                val gradient = GradientManager.getInstance().getTexture(gradientId).getGradient()
                val b = GradientUtils.renderGradientBitmapSafe(viewWidth, viewHeight, gradient, null)
                setGradientBitmap(b)
                if (gradientBitmap != null) {
                    gradientShader = BitmapShader(gradientBitmap!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                }
            } catch (e: Exception) {
                gradientShader = null
                gradientId = -1
            } catch (e: OutOfMemoryError) {
                gradientShader = null
                gradientId = -1
            }
        }
    }

    private fun drawContent(canvas: Canvas, isSelected: Boolean) {
        // A gradient whose bitmap was dropped by the gradientId setter is rendered again here, on
        // the next draw.
        if (gradientId != -1 && gradientBitmap == null) {
            loadGradient()
        }

        // Video content draws its frame shader through shaderMatrix; with no frame loaded nothing
        // is drawn.
        if (isVideo) {
            val shader = shaderPaint.shader
            if (shader != null) {
                shader.setLocalMatrix(shaderMatrix)
                drawClipped(canvas)
            }
        } else {
            // A missing or recycled content bitmap falls through to the gradient or the fill.
            contentBitmap?.takeIf { !it.isRecycled }?.let {
                canvas.save()
                if (rotation != 0) {
                    canvas.rotate(rotation.toFloat(), canvasRect.centerX(), canvasRect.centerY())
                }
                canvas.drawBitmap(it, contentRect, dstRect, bitmapPaint)
                canvas.restore()
            } ?: run {
                val gradient = gradientBitmap
                if (gradient != null && gradientId != -1) {
                    updateMatrix()
                    updateGradientMatrix()
                    canvas.drawBitmap(gradient, gradientMatrix, gradientPaint)
                } else {
                    // The rectangle is drawn with bitmapPaint, which carries the repeating shader
                    // for tiled textures, so those are drawn here too.
                    matrix?.reset()
                    canvas.drawRect(dstRect, bitmapPaint)
                }
            }
        }

        if (isSelected) {
            canvas.drawRect(selectionRect, borderPaint)
        }
    }

    /**
     * Fills the canvas rectangle with shaderPaint; restoreToCount in finally returns the canvas to
     * its saved state even if drawing throws.
     */
    private fun drawClipped(canvas: Canvas) {
        val clipPath = Path().apply {
            addRect(canvasRect, Path.Direction.CW)
        }
        val count = canvas.save()
        try {
            canvas.drawPath(clipPath, shaderPaint)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /**
     * Loads an image or the first video frame from a file path; textureId defaults to -1, so
     * callers that pass none clear any texture id.
     */
    private fun loadContent(path: String, withInvalidate: Boolean = true, resetScale: Boolean = false, textureId: Int = -1) {
        resetPaint()
        resetContent(resetScale)
        clearShaders()

        this.textureId = textureId
        this.path = path
        isVideo = path.endsWith(".mp4")
        val p = PhotoPath.ofPath(path)

        // Videos skip the orientation lookup and are treated as unrotated.
        val orientationInfo = if (isVideo) TransformInfo(Matrix(), 0, false) else ExifOrientationUtils.getOrientationInfo(p)
        rotation = orientationInfo.rotation
        isRotated = orientationInfo.isSwapped

        // A key is used for poster images, for poster videos when isNotProBuild is true, and for
        // any style outside debug mode; otherwise the file is decoded with a null key.
        var styleKey: KeyStreamCipher? = null
        if (PresetKeyResolver.isPosterImage(p)
                || (PresetKeyResolver.isPosterVideo(p) && AppConstants.isNotProBuild)
                || (styleId != 0 && !StudioLib.isDebugMode())) {
            styleKey = if (styleId == 0) PresetKeyResolver.getCurrentStyleKey() else PresetKeyResolver.getStyleKey(styleId)
        }
        // Videos load the frame at time 0 at view size; images are fitted to the longer view side.
        contentBitmap = if (isVideo) VideoFrameHelper.getFrameBitmap(p, viewWidth, viewHeight, 0L, styleKey)
        else BitmapUtils.loadFittedBitmap(p, styleKey, max(viewWidth, viewHeight))

        contentBitmap?.let {
            // The shader over the loaded bitmap is what drawContent uses for video content.
            shaderPaint.shader = BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        updateContentRect()
        // Re-centres the crop with the current contentScale, which loadContent keeps unless
        // resetScale is true.
        centerContentAt(contentRect.centerX(), contentRect.centerY())
        updateVideoMatrix()
        if (withInvalidate) {
            invalidate()
        }
    }

    /**
     * Sets the crop to scaledWidth and scaledHeight divided by contentScale, centred on (x, y);
     * scaledWidth 1125 with contentScale 2 gives a 562-pixel-wide crop. shiftContent(0, 0) then
     * only clamps it.
     */
    private fun centerContentAt(x: Int, y: Int) {
        val scaledWidth = scaledWidth
        val scaledHeight = scaledHeight
        tmpRect.left = ((scaledWidth - scaledWidth / contentScale) / 2).toInt()
        tmpRect.top = ((scaledHeight - scaledHeight / contentScale) / 2).toInt()
        tmpRect.right = tmpRect.left + (scaledWidth / contentScale).toInt()
        tmpRect.bottom = tmpRect.top + (scaledHeight / contentScale).toInt()
        val width = tmpRect.width()
        val height = tmpRect.height()

        contentRect.left = (x - width / 2)
        contentRect.top = (y - height / 2)
        contentRect.right = contentRect.left + width
        contentRect.bottom = contentRect.top + height
        shiftContent(0, 0)
    }

    /**
     * Moves the crop origin to 0 and scales the bitmap so that the crop fills the destination;
     * with a 3000x2000 frame, a 1920-high destination and a 2000-high crop, the two scales give
     * 0.96 and 1.
     */
    private fun updateVideoMatrix() {
        contentBitmap?.let {
            shaderMatrix.reset()
            shaderMatrix.postTranslate(-contentRect.left.toFloat(), -contentRect.top.toFloat())

            if (it.width.toFloat() / it.height < dstRect.width() / dstRect.height()) {
                shaderMatrix.postScale(dstRect.width() / it.width, dstRect.width() / it.width)
                shaderMatrix.postScale(it.width.toFloat() / contentRect.width(), it.width.toFloat() / contentRect.width())
            } else {
                shaderMatrix.postScale(dstRect.height() / it.height, dstRect.height() / it.height)
                shaderMatrix.postScale(it.height.toFloat() / contentRect.height(), it.height.toFloat() / contentRect.height())
            }

            if (rotation != 0) {
                shaderMatrix.postRotate(rotation.toFloat(), canvasRect.centerX(), canvasRect.centerY())
            }

            // The video view is updated on the main thread
            if (isVideo) videoScope?.launch(Dispatchers.Main, block = {
                videoView?.run {
                    // A copy is posted so later resets of shaderMatrix do not change the matrix
                    // the view holds.
                    setVideoMatrix(Matrix(shaderMatrix))
                    invalidate()
                }
            })
        }
    }

    /**
     * Accumulates the drag offset and rebuilds the texture shader matrix with the current scale.
     */
    private fun translate(offsetX: Int, offsetY: Int) {
        translateX += offsetX
        translateY += offsetY
        setScale(matrixScale)
    }

    /**
     * Clears the content bitmap, its shader and the orientation; the zoom is reset only when
     * asked, which lets stored zoom values survive a reload.
     */
    private fun resetContent(resetScale: Boolean) {
        if (resetScale) {
            contentScale = 1f
        }
        rotation = 0
        isRotated = false
        contentBitmap = null
        shaderPaint.shader = null
    }

    /**
     * setChanged is required first, since Observable.notifyObservers does nothing unless the
     * object is marked changed.
     */
    override fun invalidate() {
        setChanged()
        notifyObservers()
    }

    /**
     * Bitmaps are not reloaded; only the rectangles, the crop and the video matrix are recomputed
     * for the new size.
     */
    fun resize(width: Int, height: Int, pageWidth: Int) {
        this.pageWidth = pageWidth
        this.viewWidth = width
        this.viewHeight = height
        updateContentRect()
        updateVideoMatrix()
    }

    /**
     * Passes the current frame size, destination, clip and matrix to the view; later changes reach
     * it through updateVideoMatrix.
     */
    @SuppressLint("NewApi")
    fun attachVideoView(videoView: VideoView) {
        this.videoView = videoView

        videoView.videoWidth = contentBitmap?.width ?: 0
        videoView.videoHeight = contentBitmap?.height ?: 0

        videoView.setDstRect(dstRect)
        videoView.setClipBounds(Rect(0, 0, canvasRect.width().toInt(), canvasRect.height().toInt()))
        videoView.setVideoMatrix(Matrix(shaderMatrix))
    }

    override fun onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this)
    }

    /**
     * Drops the content and texture references and cancels pending video-view updates.
     */
    fun release() {
        resetContent(true)
        clearShaders()
        videoScope?.cancel()
    }

    /**
     * Observers are removed before releasing, so they receive no further notifications.
     */
    fun dispose() {
        deleteObservers()
        release()
    }

    override fun setShiftMenuOpened(opened: Boolean) {
        shiftMenuOpened = opened
    }

    companion object {
        // Converts between a seek bar progress and a texture scale
        fun progressToScale(progress: Int): Float = (150 - progress) / 100f

        fun scaleToProgress(scale: Float): Int = (150 - scale * 100).toInt()
    }
}
