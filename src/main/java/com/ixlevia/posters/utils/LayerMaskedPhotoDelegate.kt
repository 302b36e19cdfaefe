/*
 * Shows one photo, or a video frame, cut to the outline of a mask path on a poster page, and lets
 * the user pan, pinch-zoom and animate it. applyMask sets the mask geometry and decodes the bitmap
 * at the mask's size. It then calls updateLayout, which picks the crop `bounds` inside the bitmap
 * and the destination `hitRect` on the canvas. Last it calls updateMatrix, which builds `matrix`
 * to map that crop onto hitRect for the BitmapShader in `paint`. Touch handling and the public
 * move, zoom and rotate calls change bounds, scale and zIndex and must end with updateMatrix. For
 * video styles the same matrix, made relative to hitRect, is handed to an attached VideoView on
 * the main thread.
 */
package com.ixlevia.posters.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.view.MotionEvent

import androidx.core.content.ContextCompat

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TransformInfo
import com.ixlevia.photostudio.data.Vector2D
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.view.VideoView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.math.abs

import app.context.StudioLib
import com.ixlevia.posters.R

/**
 * width and height are the layer size in pixels. pageWidth is the page width in style coordinates;
 * applyMask divides width by it to map style rectangles into layer pixels.
 */
class LayerMaskedPhotoDelegate(
    private val context: Context,
    private var width: Int,
    private var height: Int,
    private var pageWidth: Int
) : BaseLayer(context) {
    /**
     * Canvas-space bounds of the rotated, slightly enlarged and shifted mask path. An empty value
     * makes updateLayout fall back to the whole layer, 0,0 to width,height.
     */
    var maskBounds = RectF()
        private set
    /**
     * Degrees the mask was rotated by; applyMask rotates the path by this amount and the draw
     * matrices rotate back by its negative around `center`.
     */
    private var maskRotation = 0f
    /**
     * True when the decoded photo is marked as swapped; hitRect then exchanges the width and
     * height of maskBounds.
     */
    private var isCentered = false
    private var maskPath = Path()
    /**
     * Used for hit testing only when there is no mask path.
     */
    private var maskRegion = Region()
    /**
     * Carries a BitmapShader of the current bitmap, or of renderBitmap after setPixels; its local
     * matrix is reset from `matrix` on every draw.
     */
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Vector between the two pinch pointers at the previous move; endVector holds the current one,
     * and their length ratio drives zoom.
     */
    private var startVector: Vector2D = Vector2D(0f, 0f)
    private var endVector: Vector2D = Vector2D(0f, 0f)
    private val matrix = Matrix()
    /**
     * Step index drawn in the previous animation frame; a change of step frees the shared cached
     * animation bitmap.
     */
    private var lastAnimationStep: Int = -1
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Filled from event.actionIndex and passed back to getX/getY, so these hold pointer indices,
     * not pointer ids.
     */
    private var pointerId1 = -1
    private var pointerId2 = -1
    private var isPinching = false
    private var secondTouchX = 0f
    private var secondTouchY = 0f
    /**
     * Set when the style's pageIndex is -1; the bitmap is then rotated in pixels, zIndex becomes
     * 0, and hitRect uses originalBounds.
     */
    private var isFullFrame = false
    /**
     * Mask path bounds before rotation and enlargement, kept only for full-frame styles.
     */
    private var originalBounds: RectF? = null
    /**
     * Size in bitmap pixels of the largest area with hitRect's aspect ratio that fits in the
     * bitmap; centerOn divides it by scale to get the zoomed crop.
     */
    private var scaledWidth = 0f
    private var scaledHeight = 0f
    /**
     * True for video styles: the bitmap is one video frame, and the matrix is also pushed to
     * videoView.
     */
    private var isShaderMask = false
    private var videoView: VideoView? = null
    /**
     * Created anew by each applyMask and cancelled in freeBitmap; only used to post video matrix
     * updates.
     */
    private var scope: CoroutineScope? = null
    /**
     * Horizontal offset applied when drawing the mask path and its outline, and added to
     * maskBounds at the next applyMask.
     */
    private var shiftX = 0f
    private var shiftMenuOpened = false
    private var photoAnimation: PhotoAnimation? = null
    private val cropRect = Rect()
    /**
     * maskBounds inset by half the stroke width, so a rectangular selection stroke lies fully
     * inside the mask.
     */
    private val frameRect = RectF()
    /**
     * Center of the unrotated mask bounds; the pivot for undoing maskRotation.
     */
    private val center = PointF()

    /**
     * mutate() gives this drawable its own state, so the white color filter set in init does not
     * change other users of the same resource.
     */
    private val placeholder = ContextCompat.getDrawable(context, R.drawable.mask_placeholder)!!.mutate()
    /**
     * Upper limit for the hint text size in drawContent.
     */
    private val textSize = 80f
    private val textPaint = Paint().apply {
        setColor(Color.BLACK)
        textAlign = Paint.Align.CENTER
    }

    init {
        placeholder.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Returns with matrix unchanged if there is no bitmap. Otherwise matrix sends crop-space
     * points, bitmap pixels inside bounds, to canvas points inside hitRect.
     */
    private fun updateMatrix() {
        val bitmap = bitmap ?: return
        matrix.run {
            reset()
            postTranslate(-bounds.left.toFloat(), -bounds.top.toFloat())
            // The two scales in each branch multiply to hitRect.width / bounds.width or
            // hitRect.height / bounds.height. For a 1000x500 bitmap, a 400x400 hitRect and a
            // 500-pixel-high crop, the else branch gives 0.8 × 1.0 = 0.8, so the crop height fills
            // the 400-pixel hitRect.
            if (bitmap.width.toFloat() / bitmap.height < hitRect.width() / hitRect.height()) {
                postScale(hitRect.width() / bitmap.width, hitRect.width() / bitmap.width)
                postScale(bitmap.width.toFloat() / bounds.width(), bitmap.width.toFloat() / bounds.width())
            } else {
                postScale(hitRect.height() / bitmap.height, hitRect.height() / bitmap.height)
                postScale(bitmap.height.toFloat() / bounds.height(), bitmap.height.toFloat() / bounds.height())
            }
            postTranslate(hitRect.left, hitRect.top)
            // The order matters: the photo's own rotation turns around the current maskBounds
            // center, then maskRotation is undone around the pre-rotation center. With both at
            // zero, no rotation is added.
            if (zIndex != 0 || maskRotation != 0f) {
                postRotate(zIndex.toFloat(), maskBounds.centerX(), maskBounds.centerY())
                postRotate(-maskRotation, center.x, center.y)
            }
        }
        // For video the posted matrix is shifted by -hitRect's corner, because the VideoView draws
        // into hitRect (see attachVideoView) and wants coordinates relative to it.
        if (isShaderMask) {
            scope?.launch(Dispatchers.Main) {
                videoView?.run {
                    setVideoMatrix(Matrix(this@LayerMaskedPhotoDelegate.matrix).apply {
                        postTranslate(-hitRect.left, -hitRect.top)
                    })
                    invalidate()
                }
            }
        }
    }

    private fun updateLayout() {
        // maskRegion is only filled here when the mask was empty; otherwise applyMask set it from
        // the path.
        if (maskBounds.isEmpty) {
            maskBounds.set(0f, 0f, width.toFloat(), height.toFloat())
            maskRegion.set(maskBounds.left.toInt(), maskBounds.top.toInt(), maskBounds.right.toInt(), maskBounds.bottom.toInt())
        }
        frameRect.set(maskBounds)
        frameRect.inset(strokePaint.strokeWidth / 2, strokePaint.strokeWidth / 2)
        // For a swapped image, hitRect keeps the center of maskBounds but exchanges its width and
        // height.
        if (isCentered) {
            hitRect.run {
                left = maskBounds.centerX() - maskBounds.height() / 2
                top = maskBounds.centerY() - maskBounds.width() / 2
                right = maskBounds.centerX() + maskBounds.height() / 2
                bottom = maskBounds.centerY() + maskBounds.width() / 2
            }
        } else {
            hitRect.set(originalBounds ?: maskBounds)
        }
        // pivotX and pivotY hold the bitmap size and are the clamping limits in moveBy.
        bitmap?.let {
            pivotX = it.width.toFloat()
            pivotY = it.height.toFloat()

            val srcProportion = hitRect.width() / hitRect.height()
            val dstProportion = pivotX / pivotY

            // Picks the factor that makes one side of the hitRect-shaped area equal the bitmap
            // side. Bitmap 1000x800 with hitRect 500x200: 2.5 ≥ 1.25, so scale is 2, giving
            // 1000x400.
            val scale = if (srcProportion >= dstProportion) pivotX / hitRect.width() else pivotY / hitRect.height()

            scaledWidth = hitRect.width() * scale
            scaledHeight = hitRect.height() * scale

            // Caps guard against float rounding pushing the area just past the bitmap edge.
            if (scaledWidth > pivotX) {
                scaledWidth = pivotX
            }
            if (scaledHeight > pivotY) {
                scaledHeight = pivotY
            }
            // Passes the layer's own scale, not the local `scale` above. The offset of half the
            // unused space, 0 and 200 in the example, centers the crop, and moveBy keeps it inside
            // the bitmap.
            PhotoLayer.centerRect(bounds, scaledWidth, scaledHeight, this.scale)
            moveBy(abs((pivotX - scaledWidth) / 2).toInt(), abs((pivotY - scaledHeight) / 2).toInt())
        }
    }

    /**
     * Adds the delta to layerId and layerIndex, records the last delta in offsetX2 and offsetY,
     * then shifts bounds. Any edge past 0 or past the bitmap size is pulled back while keeping the
     * width and height. moveBy(0, 0) just clamps.
     */
    private fun moveBy(dx: Int, dy: Int) {
        layerId += dx
        layerIndex += dy
        offsetX2 = dx
        offsetY = dy
        bounds.offset(dx, dy)
        val width = bounds.width()
        val height = bounds.height()
        if (bounds.left < 0) {
            bounds.left = 0
            bounds.right = bounds.left + width
        }
        if (bounds.top < 0) {
            bounds.top = 0
            bounds.bottom = bounds.top + height
        }
        if (bounds.right > pivotX) {
            bounds.right = pivotX.toInt()
            bounds.left = bounds.right - width
        }
        if (bounds.bottom > pivotY) {
            bounds.bottom = pivotY.toInt()
            bounds.top = bounds.bottom - height
        }
    }

    /**
     * Only cropRect's size is used: the zoomed crop is scaledWidth / scale by scaledHeight /
     * scale. With scaledWidth 1000 and scale 2 that is 500 wide. bounds gets that size around the
     * given center and is then clamped.
     */
    private fun centerOn(centerX: Int, centerY: Int) {
        cropRect.run {
            left = ((scaledWidth - scaledWidth / scale) / 2).toInt()
            top = ((scaledHeight - scaledHeight / scale) / 2).toInt()
            right = left + (scaledWidth / scale).toInt()
            bottom = top + (scaledHeight / scale).toInt()
        }
        val width = cropRect.width()
        val height = cropRect.height()
        bounds.run {
            left = centerX - width / 2
            top = centerY - height / 2
            right = left + width
            bottom = top + height
        }

        moveBy(0, 0)
    }

    /**
     * Fills the plain mask rectangle with the shader paint; used for video layers without a path.
     */
    private fun drawBounds(canvas: Canvas) {
        val path = Path()
        path.addRect(maskBounds, Path.Direction.CW)
        val saveState = canvas.save()
        try {
            canvas.drawPath(path, paint)

        } finally {
            canvas.restoreToCount(saveState)
        }
    }

    /**
     * Draws one animation photo from BitmapCache. If the bitmap or its EXIF data is not cached,
     * only the selection outline may be drawn.
     */
    private fun drawPhoto(canvas: Canvas, uri: String, isSelected: Boolean) {
        val photoBitmap = BitmapCache.getBitmap(uri)
        val exifParams = BitmapCache.getExifParams(uri)
        if (photoBitmap != null && exifParams != null) {
            val destRect = RectF()
            // As for hitRect in updateLayout, a swapped photo gets a destination with maskBounds'
            // width and height exchanged, around the same center.
            if (exifParams.isSwapped) {
                destRect.left = maskBounds.centerX() - maskBounds.height() / 2
                destRect.top = maskBounds.centerY() - maskBounds.width() / 2
                destRect.right = maskBounds.centerX() + maskBounds.height() / 2
                destRect.bottom = maskBounds.centerY() + maskBounds.width() / 2
            } else {
                destRect.set(maskBounds)
            }
            val srcRect = Rect()
            val width = photoBitmap.width.toFloat()
            val height = photoBitmap.height.toFloat()
            // srcRect becomes the largest centered region of the photo with destRect's aspect
            // ratio. Photo 1200x800 into 300x300: 1 < 1.5, so scale is 800/300 and the region is
            // 800x800, left 200, top 0, after clamping.
            val scale = if (destRect.width() / destRect.height() >= width / height) {
                width / destRect.width()
            } else {
                height / destRect.height()
            }
            val scaledWidth = destRect.width() * scale
            val scaledHeight = destRect.height() * scale
            val w = if (scaledWidth > width) width else scaledWidth
            val h = if (scaledHeight > height) height else scaledHeight

            PhotoLayer.centerRect(srcRect, w, h, 1f)
            srcRect.offset((width / 2).toInt() - srcRect.centerX(), (height / 2).toInt() - srcRect.centerY())
            if (srcRect.left < 0) {
                srcRect.left = 0
            }
            if (srcRect.top < 0) {
                srcRect.top = 0
            }
            if (srcRect.right > width) {
                srcRect.right = width.toInt()
            }
            if (srcRect.bottom > height) {
                srcRect.bottom = height.toInt()
            }
            // With a mask path the photo is drawn through a new shader clipped to the path,
            // rotated like updateMatrix does. Without one it is drawn straight into destRect,
            // rotated by the EXIF angle only.
            if (!maskPath.isEmpty) {
                val renderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                renderPaint.shader = BitmapShader(photoBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                val matrix = Matrix()
                matrix.postTranslate(-srcRect.left.toFloat(), -srcRect.top.toFloat())
                if (photoBitmap.width.toFloat() / photoBitmap.height < destRect.width() / destRect.height()) {
                    matrix.postScale(destRect.width() / photoBitmap.width, destRect.width() / photoBitmap.width)
                } else {
                    matrix.postScale(destRect.height() / photoBitmap.height, destRect.height() / photoBitmap.height)
                }
                matrix.postTranslate(destRect.left, destRect.top)
                if (exifParams.rotation != 0 || maskRotation != 0f) {
                    matrix.postRotate(exifParams.rotation.toFloat(), maskBounds.centerX(), maskBounds.centerY())
                    matrix.postRotate(-maskRotation, center.x, center.y)
                }

                renderPaint.shader.setLocalMatrix(matrix)
                canvas.drawPath(maskPath, renderPaint)
            } else {
                val saveState = canvas.save()
                if (exifParams.rotation != 0) {
                    canvas.rotate(exifParams.rotation.toFloat(), maskBounds.centerX(), maskBounds.centerY())
                }
                canvas.drawBitmap(photoBitmap, srcRect, destRect, strokePaint)
                canvas.restoreToCount(saveState)
            }

        }
        if (isSelected) {
            drawSelection(canvas)
        }
    }

    /**
     * Draws the layer's normal content: for video the frame shader inside the path or rectangle;
     * otherwise the photo inside the path, an empty-mask hint, or, with no path, the display
     * bitmap mapped from bounds to hitRect.
     */
    private fun drawContent(canvas: Canvas, isSelected: Boolean, addWithText: Boolean) {
        if (isShaderMask) {
            paint.shader?.run {
                setLocalMatrix(matrix)
                if (!maskPath.isEmpty) {
                    val saveState = canvas.save()
                    try {
                        canvas.drawPath(maskPath, paint)
                    } finally {
                        canvas.restoreToCount(saveState)
                    }
                } else {
                    drawBounds(canvas)
                }
            }
        } else {
            // The restore in finally undoes the clip and rotation below, so they do not leak into
            // later layers even if drawing throws.
            val saveState = canvas.save()
            try {
                if (!maskPath.isEmpty) {
                    // No shader means no bitmap was decoded: the mask is filled with a fixed color
                    // and shows either the two hint strings or the placeholder icon.
                    if (paint.shader != null) {
                        paint.shader.setLocalMatrix(matrix)

                        canvas.save()
                        canvas.translate(shiftX, 0F)

                        canvas.drawPath(maskPath, paint)

                        canvas.restore()

                    } else {
                        canvas.clipPath(maskPath)
                        canvas.drawColor(0x20000000)
                        if (addWithText) {
                            // Text size is the smaller of 80 and (hitRect width - 80) / 9. A
                            // 500-pixel-wide hitRect gives about 46.7; 800 or more gives 80. The
                            // line offsets come from strokePaint's font metrics.
                            val textSize = if ((hitRect.width() - this.textSize) / 9 >= this.textSize) {
                                this.textSize
                            } else {
                                (hitRect.width() - this.textSize) / 9f
                            }
                            textPaint.textSize = textSize
                            canvas.drawText(context.getString(R.string.mask_text_top),
                                    maskBounds.centerX().toInt().toFloat(), maskBounds.centerY().toInt() - 2 * (strokePaint.descent() - strokePaint.ascent()), textPaint)
                            canvas.drawText(context.getString(R.string.mask_text_bottom),
                                    maskBounds.centerX().toInt().toFloat(), maskBounds.centerY().toInt() + 3 * (strokePaint.descent() - strokePaint.ascent()), textPaint)
                        } else {
                            val width = placeholder.intrinsicWidth
                            val height = placeholder.intrinsicHeight
                            placeholder.apply {
                                setBounds(
                                        maskBounds.centerX().toInt() - width / 2, maskBounds.centerY().toInt() - height / 2,
                                        maskBounds.centerX().toInt() + width / 2, maskBounds.centerY().toInt() + height / 2
                                )
                            }.draw(canvas)
                        }
                    }
                } else {
                    getDisplayBitmap()?.let {
                        if (zIndex != 0) {
                            // The canvas angle here is offsetX plus zIndex.
                            canvas.rotate(offsetX + zIndex, maskBounds.centerX(), maskBounds.centerY())
                        }
                        canvas.drawBitmap(it, bounds, hitRect, strokePaint)
                    }
                }
            } finally {
                canvas.restoreToCount(saveState)
            }
        }
        if (isSelected) {
            drawSelection(canvas)
        }
    }

    /**
     * Outlines the shifted path when there is one, otherwise the inset frameRect.
     */
    private fun drawSelection(canvas: Canvas) {
        if (!maskPath.isEmpty) {
            canvas.save()

            canvas.translate(shiftX, 0F)
            canvas.drawPath(maskPath, strokePaint)

            canvas.restore()
        } else {
            canvas.drawRect(frameRect, strokePaint)
        }
    }

    /**
     * Set to the accepted scale after each pinch step; not read in this class.
     */
    var scale2: Float? = null
    /**
     * Overwritten by every moveBy with its last dx; offsetY likewise holds the last dy.
     */
    var offsetX2: Int? = null
    var offsetY: Int? = null

    /**
     * A copy of hitRect, replaced by the crop rectangle bounds whenever bounds is not empty.
     */
    override fun getContentBounds(): RectF {
        return RectF(hitRect).apply {
            if (!bounds.isEmpty) {
                set(bounds)
            }
        }
    }


    /**
     * Must run before drawing or touch handling: it sets the mask, decodes the bitmap and builds
     * bounds, hitRect and the matrix.
     */
    override fun applyMask(styleFile: StyleFile, maskPath: Path, maskRotation: Float) {
        this.maskPath = maskPath
        this.maskRotation = maskRotation

        isFullFrame = styleFile.pageIndex == -1

        scope = MainScope()

        isShaderMask = styleFile.isVideo()

        // Converts style coordinates to layer pixels; a 1080-pixel layer for a 540-wide page gives
        // 2, so x1 = 10 maps to 20.
        val projHeight = width.toFloat() / pageWidth

        val srcRect = RectF(
                styleFile.x1 * projHeight, styleFile.y1 * projHeight,
                styleFile.x2 * projHeight, styleFile.y2 * projHeight)

        // A nonzero simpleStyleId replaces pageIndex, which later selects the style key.
        if (styleFile.simpleStyleId != 0) {
            pageIndex = styleFile.simpleStyleId
        }

        if (!maskPath.isEmpty) {
            maskPath.computeBounds(maskBounds, true)
            if (isFullFrame) {
                originalBounds = RectF(maskBounds)
            }

            // Rotates the mask by maskRotation and enlarges it slightly (0.5% for video, 1%
            // otherwise) about its center. maskBounds becomes the bounds of that path, used for hit
            // testing and as the decode size.
            val restrictionMatrix = Matrix()
            restrictionMatrix.postRotate(maskRotation, maskBounds.centerX(), maskBounds.centerY())
            if (isShaderMask) {
                restrictionMatrix.postScale(1.005f, 1.005f, maskBounds.centerX(), maskBounds.centerY())
            } else {
                restrictionMatrix.postScale(1.01f, 1.01f, maskBounds.centerX(), maskBounds.centerY())
            }

            // The center is taken from the unrotated mask bounds, before the next computeBounds
            // overwrites maskBounds; updateMatrix and drawPhoto undo maskRotation around this point.
            center.x = maskBounds.centerX()
            center.y = maskBounds.centerY()

            val scaledPath = Path(maskPath).apply {
                transform(restrictionMatrix)
            }
            scaledPath.computeBounds(maskBounds, true)

            // The region follows the unenlarged path, clipped to the enlarged bounds.
            maskRegion.setPath(maskPath, Region(maskBounds.left.toInt(), maskBounds.top.toInt(), maskBounds.right.toInt(), maskBounds.bottom.toInt()))

            if (shiftX != 0f) {
                val shiftMatrix = Matrix()
                shiftMatrix.postTranslate(shiftX, 0f)
                shiftMatrix.mapRect(maskBounds)
            }
        }

        // True only for bundled asset files with no content uri; passed to resolvePhotoSource.
        val isPreset = styleFile.uri.isEmpty() && styleFile.path.startsWith("file:///android_asset/")
        val uri = PhotoPath.of(styleFile.path + styleFile.name, styleFile.uri)

        // Video frames get an identity transform with no rotation or swap; photos get theirs from
        // the source.
        val transformInfo = when {
            isShaderMask -> {
                TransformInfo(Matrix(), 0, false)
            }

            else -> {
                resolvePhotoSource(context, styleFile, isPreset)
            }
        }

        val tmpWidth: Int
        val tmpHeight: Int
        // The bitmap is decoded at the mask's final size, or at the layer size when there is no
        // mask.
        if (maskBounds.isEmpty) {
            tmpWidth = width
            tmpHeight = height
        } else {
            tmpWidth = maskBounds.width().toInt()
            tmpHeight = maskBounds.height().toInt()
        }

        // No key is used only for an item that is not a poster image, on page 0 or in debug mode,
        // and either not a poster video or with the pro flag. Otherwise the key comes from the
        // current style for page 0 or from pageIndex.
        val styleKey = if (!PresetKeyResolver.isPosterImage(uri)
                && (pageIndex == 0 || StudioLib.isDebugMode())
                && (!PresetKeyResolver.isPosterVideo(uri) || AppConstants.isProVersion)) {
            null
        } else {
            when {
                pageIndex == 0 -> PresetKeyResolver.getCurrentStyleKey()
                else -> PresetKeyResolver.getStyleKey(pageIndex)
            }
        }

        val newBitmap = when {
            isShaderMask -> VideoFrameHelper.getFrameBitmap(uri, tmpWidth, tmpHeight, styleFile.videoStart, styleKey)
            else -> {
                val decoded = BitmapUtils.decodeSizedBitmap(uri, 0, tmpWidth, tmpHeight, false, null, styleKey)
                // A new decode drops any earlier rendered pixels, so drawing goes back to the
                // fresh bitmap.
                renderBitmap = null
                decoded
            }
        }
        bitmap = newBitmap
        zIndex = transformInfo?.rotation ?: 0
        isCentered = transformInfo?.isSwapped ?: false

        // Full-frame layers bake the rotation into the pixels, so the matrix needs no rotation and
        // hitRect is not swapped.
        if (isFullFrame && zIndex != 0 && bitmap != null) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, zIndex)
            zIndex = 0
            isCentered = false
        }

        bitmap?.let {
            paint.shader = BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        // Reset before updateLayout because updateLayout passes the layer scale to centerRect.
        scale = 1f

        updateLayout()

        // A style rectangle, when given, replaces the crop computed by updateLayout.
        if (!srcRect.isEmpty) {
            bounds.set(srcRect.left.toInt(), srcRect.top.toInt(),
                    srcRect.right.toInt(), srcRect.bottom.toInt())
        }
        // scale is the zoom of the crop against the full fitted area: scaledWidth 1000 over a
        // 500-wide crop gives 2. A zero-width crop gives a non-finite value, and 1 is used
        // instead.
        scale = scaledWidth / bounds.width()
        if (!scale.isFinite()) {
            scale = 1f
        }
        updateMatrix()
    }

    /**
     * Hits are tested against the enlarged mask rectangle when there is a path, else against the
     * region.
     */
    override fun onTouchDown(event: MotionEvent): Boolean {
        return if (!maskPath.isEmpty) {
            maskBounds.contains(event.x, event.y)
        } else {
            maskRegion.contains(event.x.toInt(), event.y.toInt())
        }
    }

    override fun onTouchMove(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Handles the whole gesture, dispatching on actionMasked: down, second pointer, move, pointer
     * up and up. It does nothing when the bitmap is missing or recycled and always reports the
     * event as consumed.
     */
    override fun onTouchUp(event: MotionEvent): Boolean {
        bitmap?.let { bitmap ->
            if (!bitmap.isRecycled) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        pointerId1 = event.actionIndex
                        touchX = event.getX(pointerId1)
                        touchY = event.getY(pointerId1)
                    }

                    MotionEvent.ACTION_POINTER_DOWN -> {
                        // A pinch starts only when the new pointer makes exactly two.
                        if (event.pointerCount == 2) {
                            pointerId2 = event.actionIndex
                            secondTouchX = event.getX(pointerId2)
                            secondTouchY = event.getY(pointerId2)
                            isPinching = true
                        }
                    }

                    // Pinch steps need both stored indices in range. Otherwise, with no pinch
                    // active, a one-finger move pans the crop.
                    MotionEvent.ACTION_MOVE -> {
                        if (isPinching && event.pointerCount == 2 && pointerId1 > -1 && pointerId1 < event.pointerCount &&
                            pointerId2 > -1 && pointerId2 < event.pointerCount) {
                            startVector.posX = touchX - secondTouchX
                            startVector.posY = touchY - secondTouchY

                            touchX = event.getX(pointerId1)
                            touchY = event.getY(pointerId1)
                            secondTouchX = event.getX(pointerId2)
                            secondTouchY = event.getY(pointerId2)

                            endVector.posX = touchX - secondTouchX
                            endVector.posY = touchY - secondTouchY

                            val oldWidth = pivotX * scale
                            val oldHeight = pivotY * scale

                            // Only half of the distance change is applied: scale 1.5 with fingers
                            // going from 100 to 120 apart gives 1.5 + 0.1 = 1.6. Values outside
                            // (1, 4) are ignored, but the crop is still recentered.
                            val newScale = scale + ((endVector.length() / startVector.length()).toFloat() - 1f) / 2

                            if (newScale > 1.0F && newScale < 4.0F) {
                                scale = newScale
                                scale2 = scale
                            }

                            val curWidth = pivotX * scale
                            val curHeight = pivotY * scale

                            layerId += ((oldWidth - curWidth) / 2).toInt()
                            layerIndex += ((oldHeight - curHeight) / 2).toInt()
                            centerOn(bounds.centerX(), bounds.centerY())
                        } else if (!isPinching) {
                            val x = event.x
                            val y = event.y

                            // Converts the screen drag into a crop shift in bitmap axes. For a
                            // swapped, positively rotated photo, a 10-pixel drag to the right
                            // gives moveBy(0, 10). For an unrotated, unswapped one it gives
                            // moveBy(-10, 0).
                            if (isCentered) {
                                if (zIndex > 0) {
                                    moveBy((touchY - y).toInt(), (x - touchX).toInt())
                                } else {
                                    moveBy((y - touchY).toInt(), (touchX - x).toInt())
                                }
                            } else {
                                if (zIndex > 0) {
                                    moveBy((x - touchX).toInt(), (y - touchY).toInt())
                                } else {
                                    moveBy((touchX - x).toInt(), (touchY - y).toInt())
                                }
                            }

                            touchX = x
                            touchY = y
                        }
                        updateMatrix()
                    }

                    // When one of two fingers lifts, the pinch ends and the remaining finger's
                    // position becomes the pan anchor, so the next move starts from it.
                    MotionEvent.ACTION_POINTER_UP -> {
                        if (event.pointerCount == 2) {
                            isPinching = false
                            if (event.actionIndex == pointerId2) {
                                touchX = event.getX(if (pointerId1 > -1 && pointerId1 < event.pointerCount) pointerId1 else 0)
                                touchY = event.getY(if (pointerId1 > -1 && pointerId1 < event.pointerCount) pointerId1 else 0)
                            } else {
                                pointerId1 = pointerId2
                                touchX = event.getX(pointerId1)
                                touchY = event.getY(pointerId2)
                            }
                        }
                    }

                    MotionEvent.ACTION_UP -> isPinching = false
                }
            }
        }
        return true
    }

    /**
     * Stored wrapped in a PhotoAnimation; null removes it.
     */
    override var animation: Animation?
        get() = photoAnimation
        set(animation) {
            photoAnimation = animation?.let {
                PhotoAnimation(animation)
            }
        }

    /**
     * After new pixels are set, the shader draws renderBitmap instead of the decoded bitmap.
     */
    override fun setPixels(argb: IntArray) {
        super.setPixels(argb)
        renderBitmap?.let { bitmap ->
            paint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    /**
     * The cookie's rectangle holds fractions of the layer size: left 0.25 on a 1000-pixel layer
     * becomes 250. The stored scale is used as is, and the matrix is rebuilt.
     */
    override fun applyCookie(cookie: PhotoCookie) {
        bounds.set(
                (cookie.srcRectF.left * width).toInt(),
                (cookie.srcRectF.top * height).toInt(),
                (cookie.srcRectF.right * width).toInt(),
                (cookie.srcRectF.bottom * height).toInt()
        )
        scale = cookie.scale

        updateMatrix()
    }

    /**
     * Points the shader back at the decoded bitmap, or clears it, before the base class drops the
     * rendered pixels.
     */
    override fun clearRenderBitmap() {
        bitmap?.let { bitmap ->
            paint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        } ?: paint.setShader(null)

        super.clearRenderBitmap()
    }

    override fun draw(
        canvas: Canvas,
        isSelected: Boolean,
        isSecondarySelected: Boolean,
        selectForAttach: Boolean,
        addWithText: Boolean
    ) {
        // Animation only drives drawing while the layer is selected and its type is not NONE.
        // Progress -1 draws nothing.
        photoAnimation?.let { photoAnimation ->
            when {
                // animation draw
                this.isSelected && photoAnimation.type != AnimationType.NONE && photoAnimation.progress != 1f -> {
                    if (photoAnimation.progress == -1f) {
                        return@let
                    }
                    val photos = photoAnimation.animationPhotos
                    if (photos.isNotEmpty()) {
                        // The progress is split into photos.size + 1 equal steps. Step 0 animates
                        // the layer's own content in; step i ≥ 1 draws the previous image and
                        // animates photos[i - 1] over it.
                        val step = (photos.size + 1) * photoAnimation.progress
                        val i = step.toInt()

                        if (i != lastAnimationStep && AnimationDrawer.cachedBitmap != null) {
                            HackBitmapFactory.free(AnimationDrawer.cachedBitmap)
                            AnimationDrawer.cachedBitmap = null
                        }

                        when (i) {
                            0 -> {
                                // animation from first bitmap to second
                                val progress = step * 2
                                AnimationDrawer.draw(
                                    animation = photoAnimation,
                                    animationProgress = if (progress > 1F) 1F else progress,
                                    canvas = canvas,
                                    rectF = getBoundingRect(),
                                    drawFunction = { c -> drawContent(c, isSelected, addWithText) }
                                )
                            }

                            else -> {
                                // Inside a step the transition runs twice as fast and then holds
                                // at 1. With 2 photos and progress 0.4, i is 1 and the local
                                // progress is (0.4 - 1/3) × 3 × 2 = 0.4.
                                val progress = (photoAnimation.progress - i / (photos.size + 1f)) * (photos.size + 1) * 2
                                val d = if (progress > 1F) 1F else progress
                                if (i == 1) {
                                    // draw first photo
                                    drawContent(canvas, isSelected, addWithText)
                                } else {
                                    // draw animation - endState1
                                    drawPhoto(canvas, photos[i - 2], isSelected)
                                }

                                // draw animation - endState2
                                AnimationDrawer.draw(
                                    animation = photoAnimation,
                                    animationProgress = d,
                                    canvas = canvas,
                                    rectF = getBoundingRect(),
                                    drawFunction = { c -> drawPhoto(c, photos[i - 1], isSelected) }
                                )
                            }
                        }
                        lastAnimationStep = i
                    } else {
                        AnimationDrawer.draw(
                            animation = photoAnimation,
                            animationProgress = photoAnimation.progress,
                            canvas = canvas,
                            rectF = getBoundingRect(),
                            drawFunction = { c -> drawContent(c, isSelected, addWithText) }
                        )
                    }
                }

                // At the end, with extra photos, only the last photo remains.
                this.isSelected && photoAnimation.type != AnimationType.NONE && photoAnimation.progress == 1f &&
                        photoAnimation.animationPhotos.isNotEmpty() -> {
                    // draw only a last photo
                    drawPhoto(canvas, photoAnimation.animationPhotos.last(), isSelected)
                }

                else -> drawContent(canvas, isSelected, addWithText)

            }
        } ?: drawContent(canvas, isSelected, addWithText)
    }

    /**
     * Only draws made with `paint` use CLEAR; the stroke and text paints draw as usual. The
     * xfermode is removed right after.
     */
    override fun drawInClearMode(
        canvas: Canvas,
        isSelected: Boolean,
        isSecondarySelected: Boolean,
        selectForAttach: Boolean,
        addWithText: Boolean
    ) {
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        draw(canvas, isSelected, isSecondarySelected, selectForAttach, addWithText)
        paint.xfermode = null
    }

    override fun invalidate() {}

    /**
     * Only stores the sizes; they take effect at the next applyMask or updateLayout. maskBounds is
     * a new object, so a rectangle got earlier from getBoundingRect keeps the old values.
     */
    override fun updateSize(width: Int, height: Int, pageWidth: Int) {
        this.width = width
        this.height = height
        this.pageWidth = pageWidth
        // An empty maskBounds makes updateLayout fall back to the full new layer size.
        maskBounds = RectF()
    }

    /**
     * Cancelling the scope drops video matrix updates not yet run.
     */
    override fun freeBitmap() {
        super.freeBitmap()
        paint.shader = null
        scope?.cancel()
    }

    /**
     * Returns animation time, not a type code: the duration times 2 × (photos + 1) when there are
     * extra photos, e.g. 500 with 2 photos gives 3000. It returns 0 without an animation.
     */
    override fun getLayerType(): Int {
        // if few photos with animations
        return photoAnimation?.let {
            val s = it.duration
            if (it.animationPhotos.isNotEmpty()) {
                s * ((it.animationPhotos.size + 1) * 2)
            } else s
        } ?: 0
    }

    /**
     * Returns the live maskBounds object, not a copy.
     */
    override fun getBoundingRect(): RectF {
        return maskBounds
    }

    /**
     * The fractional part of delta is dropped, so 1.7 adds 1 degree.
     */
    fun rotateBy(delta: Float) {
        zIndex += delta.toInt()
        updateMatrix()
    }

    fun moveAndUpdate(dx: Int, dy: Int) {
        moveBy(dx, dy)
        updateMatrix()
    }

    /**
     * delta is the new absolute scale; unlike pinching it is not limited to (1, 4). The crop is
     * recentered around its current center.
     */
    fun zoomBy(delta: Float) {
        val oldWidth = pivotX * this.scale
        val oldHeight = pivotY * this.scale

        this.scale = delta

        val curWidth = pivotX * this.scale
        val curHeight = pivotY * this.scale

        layerId += ((oldWidth - curWidth) / 2).toInt()
        layerIndex += ((oldHeight - curHeight) / 2).toInt()
        centerOn(bounds.centerX(), bounds.centerY())
        updateMatrix()
    }

    /**
     * Call after applyMask so the frame size, hitRect and matrix are set. The view is sized to the
     * frame, draws into hitRect, is clipped to the mask's size and gets the matrix relative to
     * hitRect.
     */
    @SuppressLint("NewApi")
    fun attachVideoView(videoView: VideoView) {
        this.videoView = videoView.apply {
            videoWidth = bitmap?.width ?: 0
            videoHeight = bitmap?.height ?: 0

            setDstRect(hitRect)
            setClipBounds(Rect(0, 0, maskBounds.width().toInt(), maskBounds.height().toInt()))
            setVideoMatrix(Matrix(this@LayerMaskedPhotoDelegate.matrix).apply {
                postTranslate(-hitRect.left, -hitRect.top)
            })
        }
    }

    override fun setShiftMenuOpened(isShiftMenuOpened: Boolean) {
        shiftMenuOpened = isShiftMenuOpened
    }

    /**
     * Drawing uses the new offset at once; maskBounds, and so hit testing, only picks it up at the
     * next applyMask.
     */
    fun setShiftX(shiftX: Float) {
        this.shiftX = shiftX
    }

    companion object

}
