/*
 * Renders poster pages into image or video files on a worker thread and reports the saved paths
 * through an ExportListener. start() stamps the time and runs run(), which sends each page to
 * processSinglePage. That method hands video pages to an animation builder and waits on the
 * volatile busy flag, hands GIF pages to GifPosterBuilder, and draws still pages with
 * drawAnimationLayer before saving the bitmap. Paths collected in photoPaths reach the callback
 * only after every page succeeds; the first failure deletes them and reports the error instead.
 * The companion's drawing helpers turn each style cookie's page-relative geometry into Canvas
 * calls and share one Paint, Matrix, RectF and gradient bitmap across all callers.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import app.ui.callbacks.ExportListener
import com.ixlevia.lib.algorithm.FiltersAndFineTune
import com.ixlevia.photostudio.data.TransformInfo as PhotoInfo
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TimeUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.ColorCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.FillType
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.MaskSettings
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder
import com.ixlevia.posters.utils.animation.VideoPosterBuilder
import app.context.StudioLib
import app.filter.FilterManager
import app.image.writer.StylePreviewFiles
import gradient.GradientUtils
import com.ixlevia.photostudio.utils.LogFacade
import app.image.writer.DecoderEntry
import com.ixlevia.posters.data.style.StyleBase
import animation.AnimationLayer
import app.texture.control.CookieRenderer
import svg.MaskUtils
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Exports pageCookies one page at a time at width by height pixels. The class is also its own
 * ExportListener: its onPhotosExported and onExportError sit between run() and the optional
 * callback, adding a delay on success and file cleanup on failure. useFfmpeg selects
 * AnimatedPosterBuilder over VideoPosterBuilder for video pages. useWatermark adds the watermark
 * image to still pages and is passed to GifPosterBuilder and VideoPosterBuilder.
 */
class PosterBuilder(
    private val pageCookies: List<AnimationLayer>,
    private val width: Int,
    private val height: Int,
    private val callback: ExportListener? = null,
    private val saveToTemp: Boolean = false,
    private val isPuzzle: Boolean = false,
    private val useFfmpeg : Boolean,
    private val useWatermark : Boolean = false,
) : Runnable, ExportListener {
    /**
     * Number of pages that are videos or hold at least one GifCookie; it is passed, next to
     * gifFrameCount, to every animation and GIF builder.
     */
    private val pageCount = pageCookies.count { page ->
        page.isVideo || page.styles.any {it is GifCookie }
    }

    /**
     * Result of the most recent processSinglePage call; run() reads it right after each call, so
     * every branch there must assign it.
     */
    private var photoPath: PhotoPath = PhotoPath.create("", "")
    /**
     * Counts video and GIF pages already exported, and only those; a still page between them
     * leaves it unchanged. For example, pages [video, still, gif] pass 0 to the video builder and
     * 1 to GifPosterBuilder.
     */
    private var gifFrameCount: Int = 0
    @Volatile private var busy: Boolean = false
    /**
     * Set by start(); onPhotosExported measures its minimum delay from this moment.
     */
    private var startTime: Long = 0
    /**
     * Files saved so far in this run, in page order; onExportError deletes them all.
     */
    private val photoPaths = mutableListOf<PhotoPath>()

    /**
     * Runs run() on a new thread, so page export and both callback methods happen off the calling
     * thread; calling run() directly would leave startTime unset.
     */
    fun start() {
        startTime = System.currentTimeMillis()
        Thread(this).start()
    }

    /**
     * Pages are built in order. The first failure reports through onExportError and returns, so
     * onPhotosExported is never called for that run.
     */
    override fun run() {
        val total = width * pageCookies.size
        pageCookies.forEachIndexed { pageIndex, page ->
            try {
                // processSinglePage replaces photoPath on each of its branches; a page whose
                // result path is empty adds nothing to photoPaths.
                processSinglePage(page, pageIndex, total)
                if (!photoPath.isEmpty) photoPaths.add(photoPath)
            } catch (e: Throwable) {
                // Returning from inside forEachIndexed leaves run() entirely, so later pages are
                // not exported and VideoFrameCache.clearCache below is skipped as well.
                onExportError(e, null, useFfmpeg)
                LogFacade.logException(e)
                return
            }
        }
        // If there are no pages, or every page produced an empty path, neither callback method is
        // reached.
        if (photoPaths.isNotEmpty()) onPhotosExported(photoPaths)
        VideoFrameCache.clearCache()
    }

    override fun onPhotosExported(pathList: List<PhotoPath>) {
        // Sleeps in 500 ms steps until TimeUtils.isIntervalElapsed(startTime, 5000) reports true,
        // so the caller's callback fires no earlier than that check allows. An interrupt only cuts
        // one sleep short, and the loop continues.
        while (!TimeUtils.isIntervalElapsed(startTime, 5000)) {
            try { Thread.sleep(500) } catch (e: InterruptedException) {}
        }
        callback?.onPhotosExported(pathList)
    }

    /**
     * Deletes every file saved earlier in this run and empties the list before forwarding the
     * error, so the callback never receives paths for a failed run; the other two arguments are
     * passed through unchanged.
     */
    override fun onExportError(ex: Throwable, s: String?, z: Boolean) {
        val context = StudioLib.getContext()
        photoPaths.forEach { FileIOTools.removeFile(context, it) }
        photoPaths.clear()
        callback?.onExportError(ex, s, z)
    }

    /**
     * Draws only pageCookies[0] into bitmap; later pages are ignored. eraseBitmap fills the bitmap
     * white first, and isOriginalPhotoBook reaches drawPhoto only on the path without GIFs.
     */
    fun drawPage(bitmap: Bitmap, eraseBitmap: Boolean = true, isOriginalPhotoBook: Boolean = false) {
        if (pageCookies[0].styles.any { it is GifCookie }) {
            if (eraseBitmap) bitmap.eraseColor(Color.WHITE)
            // Consecutive cookies of the same class are drawn together, GIF groups separately
            val grouped = mutableListOf<List<StyleBase>>()
            val tempList = mutableListOf<StyleBase>()
            for (cookie in pageCookies[0].styles) {
                // A run ends when the class changes, so [Background, Gif, Gif, Text, Gif] becomes
                // [Background], [Gif, Gif], [Text], [Gif], keeping the drawing order of the
                // cookies.
                if (tempList.isNotEmpty() && cookie::class != tempList[0]::class) {
                    grouped += tempList.toList()
                    tempList.clear()
                    tempList += cookie
                } else {
                    tempList += cookie
                }
            }
            // Flushes the final run, which the loop never closes itself.
            if (tempList.isNotEmpty()) grouped += tempList
            // Groups are drawn in order on the same bitmap without erasing, so each later group
            // lands on top of the earlier ones; the white fill above is the only erase.
            for (group in grouped) {
                if (group[0] is GifCookie) {
                    drawGifFrames(bitmap, AnimationLayer(group))
                } else {
                    drawAnimationLayer(bitmap, AnimationLayer(group), width, height, false)
                }
            }
        } else {
            // Without GIFs the whole page is drawn in one pass as page number 1.
            drawAnimationLayer(
                bitmap,
                pageCookies[0],
                width,
                height,
                eraseBitmap,
                pageNumber = 1,
                isOriginalPhotoBook = isOriginalPhotoBook
            )
        }
    }

    private fun drawGifFrames(bitmap: Bitmap, pageCookies: AnimationLayer) {
        val cookies = pageCookies.styles.filterIsInstance<GifCookie>()
        // An empty list leaves the bitmap untouched.
        if (cookies.isNotEmpty()) {
            // Only the GIF cookies of this group are handed over, and the context is set before
            // applyGifSingleFrame is called to draw into bitmap.
            val builder = GifPosterBuilder.FrameBuilder(null, ArrayList(cookies), 0, 0, watermarkEnabled = useWatermark)
            builder.setContext(StudioLib.getContext())
            builder.applyGifSingleFrame(bitmap)
        }
    }

    /**
     * Exports one page into photoPath by one of three routes: a video page through an animation
     * builder, a page with GIF cookies through GifPosterBuilder, and any other page as a still
     * bitmap. The video check comes first, so a video page that also holds GIF cookies takes the
     * video route. Exceptions are not caught here; run() handles them.
     */
    private fun processSinglePage(pageCookies: AnimationLayer, pageIndex: Int, total: Int) {
        val isVideo = pageCookies.isVideo
        val gifs = pageCookies.styles.filterIsInstance<GifCookie>()
        if (isVideo) {
            // The output file is created here and passed to the builder as its target.
            photoPath = StylePreviewFiles.createVideoFile()
            var exportError: Throwable? = null
            val builderCallback = object : ExportListener {
                override fun onPhotosExported(pathList: List<PhotoPath>) {
                    busy = false
                }
                override fun onExportError(ex: Throwable, s: String?, z: Boolean) {
                    // Called on the animation builder's thread. The error is kept before busy is
                    // cleared, and the wait loop below rethrows it on this thread.
                    exportError = ex
                    busy = false
                }
            }
            // Must be set before start(): a builder that finished quickly would otherwise clear
            // busy before it was set, and the wait loop below would never end.
            busy = true

            // Both builders get this single page, its output file, the listener above, and the
            // same timing and counter arguments; only VideoPosterBuilder also receives
            // useWatermark.
            if (useFfmpeg) {
                AnimatedPosterBuilder(StudioLib.getContext(), listOf(pageCookies), width, height, null, photoPath, builderCallback, 10000L, true, gifFrameCount, pageCount)
                    .start()
            } else {
                VideoPosterBuilder(StudioLib.getContext(), listOf(pageCookies), width, height, null, photoPath, builderCallback, 10000L, true, gifFrameCount, pageCount, useWatermark)
                    .start()
            }
            // Waits until the animation reports success or failure
            while (busy) {
                try {
                    Thread.sleep(300)
                } catch (e: InterruptedException) {}
            }
            // Rethrows the builder's error on this thread so that run() reports it like any other
            // page failure and stops.
            exportError?.let { throw it }
            // Reached only after a successful video export, because a stored error is thrown on
            // the line above.
            gifFrameCount++
        } else if (gifs.isNotEmpty()) {
            // The GIF builder is given this temporary .mp4 path in the data directory; the result
            // is then copied to a media file and the temporary file is deleted.
            val path = File(
                FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getContext()),
                FileIOTools.getNewFileName() + ".mp4"
            ).absolutePath
            // Non-GIF styles form a static layer passed separately from the GIF cookies. The copy
            // below runs as soon as start() returns, with no wait like the one in the video
            // branch.
            GifPosterBuilder(
                AnimationLayer(pageCookies.styles.filterNot { it is GifCookie }),
                width, height, ArrayList(gifs), path, gifFrameCount, pageCount, useWatermark
            ).start()
            gifFrameCount++
            photoPath = FileIOTools.createMediaFile(FileIOTools.getNewFileName(), ".mp4")
            // With no content URI the temporary file is copied by file path; otherwise it is
            // written through the URI.
            if (photoPath.uri.isNullOrEmpty()) {
                FileIOTools.copyFile(path, photoPath.path)
            } else {
                FileIOTools.copy(path, Uri.parse(photoPath.uri))
            }
            // The temporary file is removed after the copy in both cases.
            FileIOTools.removeFile(StudioLib.getContext(), path)
        } else {
            // Still pages are drawn into an ARGB_8888 bitmap of exactly the page size, which has
            // an alpha channel and starts fully transparent.
            val srcBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                // True when some BackgroundCookie is either a plain transparent color (no texture,
                // no style, color TRANSPARENT) or a custom texture whose file is an image. That
                // file is taken from TextureRepository, or else from the cookie's own path.
                val hasBackground = pageCookies.styles.filterIsInstance<BackgroundCookie>().any {
                    (it.textureId == -1 && it.simpleStyleId <= 0 && it.color == Color.TRANSPARENT) ||
                            (TextureRepository.isCustomId(it.textureId) &&
                                    BitmapUtils.isImage(
                                        TextureRepository.getPhotoPath(it.textureId)
                                            ?: if (it.path.isNotEmpty()) PhotoPath.ofPath(it.path) else PhotoPath.EMPTY
                                    ))
                }
                // The bitmap is erased to white only when no such background exists, so a
                // transparent or custom image background is drawn over transparent pixels instead
                // of white. hasBackground is also passed to save2file.
                drawAnimationLayer(
                    srcBitmap, pageCookies, width, height, !hasBackground,
                    pageNumber = pageCookies.pageNumber,
                    useWatermark = useWatermark,
                    watermarkPosition = pickWatermarkPosition()
                )
                // saveToTemp and the default case make the same call; only isPuzzle writes to a
                // named file in the storage dir.
                photoPath = when {
                    saveToTemp -> FileIOTools.save2file(srcBitmap, null, hasBackground)
                    // pageIndex is zero-based, so the first page of a puzzle gets a name ending in
                    // _1, e.g. puzzle_<millis>_1.
                    isPuzzle ->
                        FileIOTools.save2file(
                            srcBitmap, null, StudioLib.getStorageDir() + "puzzle_${System.currentTimeMillis()}_${pageIndex + 1}", null, false
                        )
                    else -> FileIOTools.save2file(srcBitmap, null, hasBackground)
                }
            } finally {
                // Frees the page bitmap even when drawing or saving throws.
                HackBitmapFactory.free(srcBitmap)
            }
        }
    }

    /**
     * Picks 0, 1 or 2 per page when watermarking is on. drawWatermarkImage treats 0 as the left
     * corner and any other value as the right, so the right side comes up about twice as often.
     * Without a watermark the value is 0 and is not read.
     */
    private fun pickWatermarkPosition() : Int {
        return if (useWatermark) Random.nextInt(3) else 0
    }

    companion object {
        /**
         * Shared by every caller of the companion helpers on any thread; drawPatternFill and
         * drawPhotoBitmap reset it before use.
         */
        private val matrix = Matrix()
        /**
         * One Paint for the bitmap draws here. Helpers that set its shader or xfermode put them
         * back to null afterwards, and drawColorFill restores color and style and sets alpha back
         * to 255.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Scratch rectangle for drawGifFrame, overwritten on every call.
         */
        private val rect = RectF()
        /**
         * Gradient bitmap from the last createGradient call; replaceGradientBitmap recycles the
         * previous one before storing a new one.
         */
        private var sBitmap: Bitmap? = null
        /**
         * Tiling shader over sBitmap; it is set to null when gradient creation fails.
         */
        private var sShader: Shader? = null

        /**
         * Turns a line-spacing multiplier into a vertical gap. Example with ascent -40 and descent
         * 10: step is 50, half is 25, and offset is max(15, -15) = 15. lineSpacing 1.0 then gives
         * (15 + 0.7 × (65 − 15)) / 4 = 12.5. At lineSpacing 0.3 only offset / 4 remains.
         */
        private fun lineSpacingOffset(lineSpacing: Float, textPaint: TextPaint): Float {
            val step = (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent).toFloat()
            val height = step / 2
            val offset = max(height - abs(textPaint.descent()), height - abs(textPaint.ascent()))
            return (offset + (lineSpacing - 0.3f) * (1.3f * step - offset)) / 4.0f
        }

        private fun drawBackground(
            canvas: Canvas,
            cookie: BackgroundCookie,
            width: Int,
            height: Int,
            time: Long,
            clearMode: Boolean
        ) {
            // Cases are tried in order. No texture, path or gradient means a flat color. Any
            // gradient wins over a texture. A path or an available texture is drawn as a bitmap.
            // Anything else is tiled as a pattern.
            val backgroundId = cookie.textureId
            val gradientId = cookie.gradientId
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            when {
                (backgroundId == -1 && cookie.path.isEmpty() && gradientId == -1) -> drawColorFill(
                    canvas,
                    rect,
                    cookie.color
                )
                gradientId != -1 -> drawGradient(canvas, rect, gradientId)
                (cookie.path.isNotEmpty() || TextureRepository.isAvailable(backgroundId)) -> drawBackgroundBitmap(
                    canvas,
                    cookie,
                    width,
                    height,
                    time,
                    clearMode
                )
                else -> drawPatternFill(canvas, cookie, width, height)
            }
        }

        /**
         * Draws one bitmap background stretched over the page. Photos from a path or custom
         * texture honor EXIF rotation and may get a style filter; built-in textures are scaled and
         * drawn unrotated. Video backgrounds take the frame at time from VideoFrameCache.
         */
        private fun drawBackgroundBitmap(
            canvas: Canvas,
            cookie: BackgroundCookie,
            width: Int,
            height: Int,
            time: Long,
            clearMode: Boolean
        ) {
            val backgroundId = cookie.textureId
            var bitmap: Bitmap? = null
            try {
                // Longest side of the decoded image; for example, a 1080×1920 page with scale 1.5
                // allows 2880 px.
                val maxSize = (max(width, height) * cookie.scale).toInt()
                val rotation: Int
                val isVideo: Boolean
                // A non-empty path wins over the texture id.
                if (TextureRepository.isCustomId(backgroundId) || cookie.path.isNotEmpty()) {
                    val photoPath = when {
                        cookie.path.isNotEmpty() -> PhotoPath.create(cookie.path, "")
                        else -> {
                            TextureRepository.instance.getTexture(backgroundId).toPhotoPath()
                        }
                    }
                    val photoData = ExifOrientationUtils.getOrientationInfo(photoPath)
                    rotation = photoData.rotation
                    // isSwapped selects the swapped destination rectangle below.
                    isVideo = photoData.isSwapped

                    // A style key is used for poster images, or for any cookie with a style id
                    // unless in debug mode. Style id 0 falls back to the current style key; other
                    // ids look up their own key.
                    val filter = if (PresetKeyResolver.isPosterImage(photoPath) || (cookie.simpleStyleId != 0 && !StudioLib.isDebugMode())) {
                        if (cookie.simpleStyleId == 0) {
                            PresetKeyResolver.getCurrentStyleKey()
                        } else {
                            PresetKeyResolver.getStyleKey(cookie.simpleStyleId)
                        }
                    } else {
                        null
                    }

                    // cookie.isVideo, not the EXIF isVideo flag, decides whether a frame is taken
                    // from VideoFrameCache.
                    bitmap = if (cookie.isVideo) {
                        VideoFrameCache.getBitmap(photoPath, width, height, time, filter)
                    } else {
                        BitmapUtils.loadFittedBitmap(photoPath, filter, maxSize)
                    }
                } else {
                    // The texture is scaled to the page first, then shrunk to maxSize; the
                    // intermediate bitmap is freed only when scaleBitmapToMax returned a different
                    // object.
                    bitmap = TextureRepository.instance.getScaledBitmap(backgroundId, width, height)
                    if (bitmap != null) {
                        val result = BitmapUtils.scaleBitmapToMax(bitmap, maxSize)
                        if (result != bitmap) {
                            HackBitmapFactory.free(bitmap)
                            bitmap = result
                        }
                    }
                    rotation = 0
                    isVideo = false
                }
                if (bitmap != null) {
                    val wF = width.toFloat()
                    val hF = height.toFloat()
                    // srcRectF is stored as fractions of the page; multiplying by the page size
                    // gives the crop in pixels, which is then clamped to the bitmap.
                    val rSrc = RectF(
                        cookie.srcRectF.left * wF,
                        cookie.srcRectF.top * hF,
                        cookie.srcRectF.right * wF,
                        cookie.srcRectF.bottom * hF
                    )
                    val rDst = RectF(0f, 0f, wF, hF)
                    val rCalc = RectF()
                    // For a swapped image the destination keeps its center but exchanges width and
                    // height. A 1080×1920 page gives (−420, 420, 1500, 1500), which covers the
                    // page again after a 90 degree rotation about the center.
                    if (isVideo) {
                        rCalc.left = rDst.centerX() - rDst.height() / 2
                        rCalc.top = rDst.centerY() - rDst.width() / 2
                        rCalc.right = rDst.centerX() + rDst.height() / 2
                        rCalc.bottom = rDst.centerY() + rDst.width() / 2
                    } else {
                        rCalc.set(rDst)
                    }
                    val srcRect = Rect(rSrc.left.toInt(), rSrc.top.toInt(), rSrc.right.toInt(), rSrc.bottom.toInt())
                    // If search area bigger than width of the bitmap
                    if (srcRect.width() > bitmap.width) {
                        srcRect.left = 0
                        srcRect.right = bitmap.width
                    }
                    // If search area bigger than height of the bitmap
                    if (srcRect.height() > bitmap.height) {
                        srcRect.top = 0
                        srcRect.bottom = bitmap.height
                    }
                    // Each edge is clamped separately after the size checks, so a crop partly
                    // outside the bitmap is cut rather than shifted.
                    if (srcRect.left < 0) srcRect.left = 0
                    if (srcRect.top < 0) srcRect.top = 0
                    if (srcRect.right > bitmap.width) srcRect.right = bitmap.width
                    if (srcRect.bottom > bitmap.height) srcRect.bottom = bitmap.height
                    canvas.save()
                    if (rotation != 0) {
                        canvas.rotate(rotation.toFloat(), rDst.centerX(), rDst.centerY())
                    }
                    // In clear mode a video background erases the pixels it covers instead of
                    // painting them; the xfermode is reset right after because paint is shared.
                    if (clearMode && cookie.isVideo) paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    canvas.drawBitmap(bitmap, srcRect, rCalc, paint)
                    if (clearMode && cookie.isVideo) paint.xfermode = null
                    canvas.restore()
                }
            } finally {
                // Frames of video cookies are not freed here; every other loaded bitmap is freed,
                // even after an exception.
                if (!cookie.isVideo) {
                    HackBitmapFactory.free(bitmap)
                }
            }
        }

        /**
         * Temporarily recolors the shared paint. It restores the previous color and style but
         * leaves alpha at 255, whatever it was before.
         */
        private fun drawColorFill(canvas: Canvas, rect: RectF, color: Int) {
            val prevColor = paint.color
            val prevStyle = paint.style
            paint.color = color
            paint.alpha = Color.alpha(color)
            paint.style = Paint.Style.FILL
            canvas.drawRect(rect, paint)
            paint.color = prevColor
            paint.alpha = 255
            paint.style = prevStyle
        }

        /**
         * Renders the gradient at the rectangle's size into sBitmap and draws it 1:1 with a null
         * paint; the bitmap stays in sBitmap until the next gradient replaces it.
         */
        private fun drawGradient(canvas: Canvas, rect: RectF, gradientId: Int) {
            createGradient(gradientId, rect.width().toInt(), rect.height().toInt())
            val bitmap = sBitmap!!
            val result = Rect()
            rect.roundOut(result)
            canvas.drawBitmap(bitmap, result, rect, null)
        }

        private fun drawPatternFill(canvas: Canvas, cookie: BackgroundCookie, width: Int, height: Int) {
            val backgroundId = cookie.textureId
            var bitmap: Bitmap? = null
            try {
                bitmap = TextureRepository.instance.getScaledBitmap(backgroundId, width, height)
                if (bitmap != null) {
                    // Tiles the texture with REPEAT in both directions across the page.
                    paint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                    matrix.reset()
                    // Both axes are scaled by width, so tiles keep their aspect ratio; for
                    // example, shaderScale 0.002 on a 1000 px page doubles each tile. Offsets are
                    // fractions of width and height respectively.
                    matrix.preScale(cookie.shaderScale * width, cookie.shaderScale * width)
                    matrix.postTranslate(cookie.shaderOffsetX * width, cookie.shaderOffsetY * height)
                    paint.shader.setLocalMatrix(matrix)
                    canvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
                }
            } finally {
                // Clears the shader even on failure, so later draws with the shared paint are not
                // tiled.
                paint.setShader(null)
                HackBitmapFactory.free(bitmap)
            }
        }

        /**
         * Uses its own Paint; cookie.alpha, set after the color, replaces the color's own alpha.
         */
        private fun drawColorCookie(canvas: Canvas, cookie: ColorCookie, width: Int, height: Int) {
            val paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = cookie.color
            paint.alpha = cookie.alpha
            canvas.drawRect(Rect(0, 0, width, height), paint)
        }

        /**
         * Draws boxes around the rows and columns of a text list, in page units. Each row is as
         * tall as the tallest cell in that row across all columns. Each column starts at the right
         * edge of the previous column's first cell plus checkboxGap. With drawDots, odd-indexed
         * columns get half the side padding and no checkbox space.
         */
        private fun drawTextListLines(
            canvas: Canvas,
            cookie: TextListCookie,
            width: Int,
            height: Int,
            lineHeight: Int,
            spacing: Float,
            offsetY: Float,
            color: Int,
        ) {
            canvas.save()
            val columns = cookie.columnCookies
            val baseTextCookie = cookie.firstText as TextCookie
            // Maps page units, as returned by getTextRect, onto the bitmap; undone by the restore
            // at the end.
            canvas.scale(
                width.toFloat() / baseTextCookie.pageWidth,
                height.toFloat() / baseTextCookie.pageHeight
            )

            val paint = Paint()
            paint.strokeWidth = StudioLib.getContext().resources.getDimension(R.dimen.one_dp)
            paint.style = Paint.Style.STROKE
            paint.color = color

            val textGap = BaseTextComponent.TEXT_GAP
            // Checkbox lists reserve, left of the text, a square of one line height plus the gap.
            val checkBoxWidth = if(cookie.listType == TextListType.WITH_CHECKBOX.ordinal) lineHeight + textGap else 0F

            // Without dots the gap between columns is 1.5 times the text gap.
            val checkboxGap = if (cookie.drawDots) textGap else textGap * 1.5f

            val heights: MutableList<Float> = mutableListOf()

            // The row count is the length of the longest column; a row missing in some columns
            // takes its height from the others.
            val columnsCount = columns.maxOf { it.textCookies.size }

            for (i in 0..<columnsCount) {
                heights.add(columns.map { it.textCookies.getOrNull(i) }
                    .filterNotNull().maxOf { getTextRect(it as TextCookie).height() })
            }

            var lastColumn: TextCookie? = null

            // lastColumn holds the first cell of the column drawn before, so only the first row
            // decides where the next column starts.
            columns.forEachIndexed { index, column ->
                val previousColumn = lastColumn
                val startX: Float
                val startY: Float
                if (previousColumn == null) {
                    val r = getTextRect(column.textCookies.first() as TextCookie)
                    startX = r.left - checkBoxWidth + textGap / 2
                    startY = r.top
                } else {
                    val r = getTextRect(previousColumn)
                    startX = r.right + checkboxGap
                    startY = r.top
                }

                val columnCookie = (column.textCookies.first() as TextCookie)

                // Widest cell of the column, less one text gap.
                val columnWidth = column.textCookies.maxOf {
                    getTextRect(it as TextCookie).width() - textGap
                }

                // isEven is true for columns 1, 3, 5… when dots are drawn.
                val isEven = cookie.drawDots && index % 2 == 1

                val linesCount = heights.size
                var topY = startY + offsetY
                var bottomY = topY
                for (h in heights.indices) {
                    // Row spacing weights are 0.5 for the first row, 1.5 for the last and 1 in
                    // between; a single row gets 1. Example: heights 40, 40, 40 with spacing 10
                    // give bottoms at +45, +95 and +150.
                    bottomY += heights[h] + spacing * when {
                        h == 0 && linesCount > 1 -> 0.5f
                        h == heights.lastIndex && linesCount > 1 -> 1.5f
                        else -> 1f
                    }
                    // Only the first box is raised by spacing, so the top edge sits above the
                    // first line.
                    val top = topY - if (h == 0) spacing else 0f
                    canvas.drawRect(
                        startX - (if (isEven) textGap / 2f else textGap),
                        top,
                        startX + columnWidth + (if (isEven) textGap / 2f else textGap) + if (isEven) 0f else checkBoxWidth,
                        bottomY,
                        paint,
                    )
                    // Boxes are stacked, each starting where the previous one ended.
                    topY = bottomY
                }

                lastColumn = columnCookie
            }

            canvas.restore()
        }

        /**
         * Looks up the sticker pack for these cookies and lets CookieRenderer draw them with both
         * flags set.
         */
        private fun drawSvg(canvas: Canvas, cookies: SvgCookies) {
            val model = StickersStore.getPackKeyForCookies(cookies)
            CookieRenderer.drawSvgCookiesFull(canvas, cookies, model, true, true)
        }

        private fun drawSvgCookie(
            context: Context,
            canvas: Canvas,
            cookies: SvgCookies,
            width: Int,
            height: Int
        ) {
            val path = cookies.filePath
            // Draws an SVG fill stretched over the full width and height; nothing is drawn when
            // the source fails to load or has no path items.
            val config = MaskUtils.loadImageSource(context, path)
            if (config != null) {
                val g = config.pathGroup
                if (g != null && g.items.size > 0) {
                    val primaryColor = g.items[0].paint.color
                    // For single-color sources the cookie's color is filled in on first use from
                    // the first item, with full alpha. This changes the cookie, so later draws
                    // reuse that color.
                    if (config.isSingleColor && cookies.newColor == 0) {
                        cookies.newColor = ColorUtils.withAlpha(primaryColor, 255)
                    }
                    val primaryAlpha = Color.alpha(primaryColor)
                    // The chosen color gets the first item's alpha, while cookie.alpha is passed
                    // separately.
                    val svgPicture = config.createPicture(
                        ColorUtils.withAlpha(cookies.newColor, primaryAlpha),
                        cookies.alpha
                    )
                    val rect = Rect(0, 0, width, height)
                    canvas.drawPicture(svgPicture, rect)
                }
            }
        }

        /**
         * Advances the decoder until the next frame starts after decoder.time and keeps the last
         * frame reached. Example: frameIndex 2 with frameDelay 100 starts at 200; for decoder.time
         * 250 one advance happens and the loop stops at 300. If no advance happens, the current
         * frame is drawn again.
         */
        private fun drawGifFrame(canvas: Canvas, cookie: GifCookie, decoder: DecoderEntry, width: Int, height: Int) {
            var bitmap: Bitmap? = null
            // Start of the current frame, computed as index × nextDelay.
            var time = decoder.decoder.currentFrameIndex * decoder.decoder.nextDelay
            // Skips frames up to the current playback time
            while (time <= decoder.time) {
                decoder.decoder.advance()
                bitmap = decoder.decoder.nextFrame
                time += decoder.decoder.nextDelay
            }
            if (bitmap == null) bitmap = decoder.decoder.nextFrame
            // Each call moves playback forward by one output frame; for example, frameRate 25 adds
            // 40 ms (integer division).
            decoder.time = decoder.time + 1000 / decoder.frameRate
            if (bitmap != null) {
                // cookie.rect is in page fractions and is scaled into pixels in the shared rect.
                rect.set(cookie.rect)
                rect.left *= width
                rect.top *= height
                rect.right *= width
                rect.bottom *= height
                canvas.save()
                // The GIF is turned by its own angle about its center and drawn stretched into the
                // rectangle.
                canvas.rotate(
                    cookie.angle.toFloat(),
                    rect.centerX(),
                    rect.centerY()
                )
                canvas.drawBitmap(bitmap, null, rect, paint)
                canvas.restore()
            }
        }

        /**
         * Returns a cell's box in page units. The cookie stores position and size relative to the
         * page, so textLeft 0.1, textTop 0.2, textWidth 0.5 and textHeight 0.1 on a 1000×2000 page
         * give (100, 400, 600, 600).
         */
        private fun getTextRect(cookie: TextCookie): RectF {
            val x = cookie.textLeft
            val y = cookie.textTop
            val textWidth = cookie.textWidth
            val textHeight = cookie.textHeight
            val rect = RectF(0f, 0f, textWidth.toFloat(), textHeight.toFloat())
            rect.offset(x.toFloat(), y.toFloat())
            val scaleX = cookie.pageWidth
            val scaleY = cookie.pageHeight
            rect.left *= scaleX
            rect.top *= scaleY
            rect.right *= scaleX
            rect.bottom *= scaleY

            return rect
        }

        private fun drawPhoto(
            context: Context,
            canvas: Canvas,
            cookie: PhotoCookie,
            width: Int,
            height: Int,
            time: Long,
            clearMode: Boolean = false,
            totalWidth: Int = 0,
            pageOffset: Int = 0,
            isOriginalPhotoBook: Boolean = false
        ) {
            // srcRectF is the crop in page fractions; it is converted to pixels of width×height
            // here and clamped to the bitmap later.
            val rectF = RectF(
                cookie.srcRectF.left * width,
                cookie.srcRectF.top * height,
                cookie.srcRectF.right * width,
                cookie.srcRectF.bottom * height
            )
            // Masked and non-free photos load at the longest side × cookie.scale; free photos load
            // at the page's longest side.
            val size = if (cookie.maskName.isNotEmpty() || !cookie.freePhoto) {
                (max(width, height) * cookie.scale).toInt()
            } else {
                max(width, height)
            }

            // A content URI, when present, is used instead of path + name.
            val storagePath = if (cookie.uri.isEmpty()) {
                PhotoPath.ofPath(cookie.path + cookie.name)
            } else {
                PhotoPath.create("", cookie.uri)
            }

            // Same key rule as for backgrounds, plus poster videos when the build is not pro.
            val filter = if (PresetKeyResolver.isPosterImage(storagePath) || (cookie.simpleStyleId != 0 && !StudioLib.isDebugMode()) ||
                (PresetKeyResolver.isPosterVideo(storagePath) && AppConstants.isNotProBuild)) {
                if (cookie.simpleStyleId == 0) {
                    PresetKeyResolver.getCurrentStyleKey()
                } else {
                    PresetKeyResolver.getStyleKey(cookie.simpleStyleId)
                }
            } else {
                null
            }

            val animation = cookie.animation as? PhotoAnimation
            val animationPhotoPaths = animation?.animationPhotos ?: emptyList()
            val animationFrameIndex = animation?.step ?: 0
            // Step 0 shows the photo itself; step n shows animationPhotos[n − 1]. An animation
            // with no photos is ignored whatever its step.
            val showAnimation = animationPhotoPaths.isNotEmpty() && animationFrameIndex != 0

            val bitmap = when {
                cookie.isVideo -> {
                    // Time 0 means no preview time was given, so the frame at the cookie's
                    // videoStart is used.
                    val timeFrame = if (time == 0L) cookie.videoStart else time
                    VideoFrameCache.getSquareBitmap(storagePath, size, timeFrame, filter)
                }

                showAnimation -> BitmapCache.getBitmap(animationPhotoPaths[animationFrameIndex - 1])
                else -> BitmapUtils.loadFittedBitmap(storagePath, filter, size)
            }

            if (bitmap != null) {
                // Orientation comes from the cache for animation frames and from the file's EXIF
                // data otherwise.
                val animationPhotoPath = if (showAnimation) animationPhotoPaths[animationFrameIndex - 1] else ""
                val photoData =  if (showAnimation)
                        BitmapCache.getExifParams(animationPhotoPath)
                    else ExifOrientationUtils.getOrientationInfo(storagePath)

                val adjustments = cookie.photoAdjustments

                // Adjustments are applied in place to the loaded bitmap's pixels, and only when
                // the step is 0, so animation frames are never adjusted.
                if (animationFrameIndex == 0 && adjustments != null && adjustments.hasAnyAdjustment()) {
                        val pixels = BitmapUtils.getPixels(bitmap)
                        // isHorizontal is true for S-series filters when the orientation is
                        // unknown or turned by 90 or 270 degrees; the same value is passed for
                        // both orientation flags.
                        val isHorizontal = FilterManager.isSeriesSBlock(adjustments.filterId) && (photoData == null || photoData.rotation % 180 != 0)
                        FiltersAndFineTune.applyAdjustments(
                            pixels,
                            bitmap.width,
                            bitmap.height,
                            adjustments.filterId,
                            adjustments.filterLevelProgress,
                            adjustments.filterOpacityProgress,
                            isHorizontal,
                            isHorizontal,
                            adjustments.brightnessProgress,
                            adjustments.contrastProgress,
                            adjustments.saturationProgress,
                            adjustments.temperatureProgress,
                            adjustments.highlightsProgress,
                            adjustments.midtonesProgress,
                            adjustments.shadowsProgress
                        )
                        // Writes the adjusted pixels back so the draw below uses them.
                        BitmapUtils.setPixels(pixels, bitmap)
                }

                drawPhotoBitmap(
                    bitmap,
                    context,
                    canvas,
                    cookie,
                    width,
                    height,
                    clearMode,
                    showAnimation,
                    rectF,
                    photoData,
                    totalWidth,
                    pageOffset,
                    isOriginalPhotoBook
                )
            }
        }

        private fun drawPhotoBitmap(
            bitmap: Bitmap,
            context: Context,
            canvas: Canvas,
            cookie: PhotoCookie,
            width: Int,
            height: Int,
            clearMode : Boolean,
            isAnimatedPhoto: Boolean,
            rectF: RectF,
            photoData: PhotoInfo?,
            totalWidth: Int,
            pageOffset: Int,
            isOriginalPhotoBook: Boolean
        ) {
            // Places the loaded bitmap on the canvas in one of three ways. Free photos without a
            // mask are drawn whole into rectF with rotation and an optional shadow. Masked photos
            // are clipped to the mask path through a bitmap shader. Other photos draw the crop
            // srcRect into the frame. Global layers span several pages and are shifted left by
            // pageOffset.
            var rotation = photoData?.rotation ?: 0
            var isVideo = photoData?.isSwapped ?: false

            // For global layers the EXIF rotation is baked into a new bitmap, and rotation and the
            // swap flag are reset so no later step turns it again.
            val bitmapNotRotated = if (cookie.isGlobalLayer && rotation != 0) {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
                    rotation = 0
                    isVideo = false
                }
            } else bitmap

            // Snap for non-free, unmasked photos whose bitmap is 1 to 4 px smaller than the page
            // in either axis: rectF shrinks about its center by the smaller ratio. A 1077×1915
            // bitmap on a 1080×1920 page gives zoom min(0.99722, 0.99740) = 0.99722.
            if (cookie.maskName.isEmpty() && !cookie.freePhoto &&
                ((width > bitmapNotRotated.width && width - bitmapNotRotated.width < 5) ||
                        (height > bitmapNotRotated.height && height - bitmapNotRotated.height < 5))
            ) {
                val widthZoom = bitmapNotRotated.width.toFloat() / width
                val heightZoom = bitmapNotRotated.height.toFloat() / height
                val zoom = min(widthZoom, heightZoom)
                matrix.reset()
                matrix.preScale(zoom, zoom, rectF.centerX(), rectF.centerY())
                matrix.mapRect(rectF)
            }

            try {
                canvas.save()
                // The canvas turns by the user angle plus the EXIF rotation about the rectangle's
                // center, for both the shadow and the photo.
                if (cookie.maskName.isEmpty() && cookie.freePhoto) {
                    // Shadow
                    val angle = cookie.rotateAngle + rotation
                    canvas.rotate(angle, rectF.centerX(), rectF.centerY())
                    if (cookie.shadowSize != 0) {
                        // The blur radius is shadowSize percent of a tenth of the shorter side;
                        // shadowSize 50 on a 400×300 rect gives 15 px.
                        val radius = cookie.shadowSize / 100f * 0.1f * min(rectF.width(), rectF.height())
                        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                            color = cookie.shadowColor
                            alpha = cookie.shadowAlpha
                            maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
                        }
                        val rOldWidth = rectF.width()
                        val rOldHeight = rectF.height()
                        // With a 90 or 270 degree EXIF rotation the rect's sides are swapped, so
                        // the offset uses the displayed width and height.
                        val oldWidth = if (rotation % 180 != 0) rOldHeight else rOldWidth
                        val oldHeight = if (rotation % 180 != 0) rOldWidth else rOldHeight
                        canvas.save()
                        // Undoing the EXIF rotation before translating moves the shadow along the
                        // user-rotated axes only; the rotation is then reapplied for the rect. The
                        // shadow is drawn before the photo, so the photo covers it.
                        canvas.rotate(-rotation.toFloat(), rectF.centerX(), rectF.centerY())
                        canvas.translate(cookie.shadowX * oldWidth, cookie.shadowY * oldHeight)
                        canvas.rotate(rotation.toFloat(), rectF.centerX(), rectF.centerY())
                        canvas.drawRect(rectF, p)
                        canvas.restore()
                    }
                    // The whole bitmap is stretched into rectF; srcRect crops apply only on the
                    // other branch.
                    canvas.drawBitmap(bitmapNotRotated, null, rectF, paint)
                } else {
                    var calcRectF = RectF()
                    val rDst = RectF()
                    var angleMask = 0f
                    var path: Path? = null
                    var pathCenter: PointF? = null
                    var borderRectF: RectF? = null

                    // A mask whose source fails to load leaves calcRectF empty, so the photo is
                    // drawn unmasked over the full page.
                    if (cookie.maskName.isNotEmpty()) {
                        val maskData = MaskUtils.loadImageSource(context, cookie.path + cookie.maskName)
                        if (maskData != null) {
                            val maskSettings = cookie.maskSettings ?: MaskSettings()
                            angleMask = MaskUtils.getRotation(maskData)
                            // Global layers build the mask across the width of all their slides,
                            // so each page later shows its own slice.
                            path = MaskUtils.createPath(
                                maskData,
                                if (cookie.isGlobalLayer) totalWidth else width,
                                height
                            )
                            path.computeBounds(calcRectF, true)
                            // For global layers, the mask's bounds before any offset become the
                            // destination.
                            borderRectF = if (cookie.isGlobalLayer) RectF(calcRectF) else null
                            val matrixMove = Matrix()
                            // Mask offsets are fractions of the page width and height.
                            matrixMove.postTranslate(maskSettings.maskOffsetX * width, maskSettings.maskOffsetY * height)
                            path.transform(matrixMove)
                            matrixMove.reset()

                            // Calculate center
                            path.computeBounds(calcRectF, true)
                            // This copy is only used for bounds: rotated by the mask angle and
                            // enlarged by 1 % about the center, it gives the area the photo must
                            // cover. The drawn path stays unrotated.
                            matrixMove.postRotate(angleMask, calcRectF.centerX(), calcRectF.centerY())
                            matrixMove.postScale(1.01f, 1.01f, calcRectF.centerX(), calcRectF.centerY())
                            pathCenter = PointF(calcRectF.centerX(), calcRectF.centerY())
                            val newPath = Path(path)
                            newPath.transform(matrixMove)
                            newPath.computeBounds(calcRectF, true)
                            // Moves the bounds into this page's coordinates; borderRectF is not
                            // shifted, because the canvas is translated at draw time instead.
                            if (cookie.isGlobalLayer) {
                                val tempMatrix = Matrix().apply { postTranslate(-pageOffset.toFloat(), 0f) }
                                tempMatrix.mapRect(calcRectF)
                            }
                        }
                    }

                    // Without a mask, or with an empty one, the photo covers the full page.
                    if (calcRectF.isEmpty) {
                        calcRectF.set(0f, 0f, width.toFloat(), height.toFloat())
                    }

                    // Same width/height exchange about the center as for backgrounds, undone by
                    // the EXIF rotation applied later.
                    if (isVideo) {
                        rDst.left = calcRectF.centerX() - calcRectF.height() / 2
                        rDst.top = calcRectF.centerY() - calcRectF.width() / 2
                        rDst.right = calcRectF.centerX() + calcRectF.height() / 2
                        rDst.bottom = calcRectF.centerY() + calcRectF.width() / 2
                    } else {
                        // Global layers use the unshifted mask bounds; others use the rotated
                        // bounds.
                        rDst.set(borderRectF ?: calcRectF)
                    }

                    val srcRect = Rect(
                        rectF.left.toInt(), rectF.top.toInt(),
                        rectF.right.toInt(), rectF.bottom.toInt()
                    )

                    if (isAnimatedPhoto || isOriginalPhotoBook) {
                        // Center-crops the bitmap to the aspect ratio of the destination
                        val srcWidth = bitmapNotRotated.width.toFloat()
                        val srcHeight = bitmapNotRotated.height.toFloat()
                        // Example: a 1000×500 destination and an 800×800 bitmap give ratio 2 ≥ 1
                        // and scale 0.8, so w 800 and h 400 go to PhotoLayer.centerRect. The
                        // offset then puts the crop's center on the bitmap's center (400, 400),
                        // and rectF takes the crop for the mask matrix.
                        val scale = if (rDst.width() / rDst.height() >= srcWidth / srcHeight)
                        srcWidth / rDst.width() else srcHeight / rDst.height()
                        val w = if (rDst.width() * scale > srcWidth) srcWidth else rDst.width() * scale
                        val h = if (rDst.height() * scale > srcHeight) srcHeight else rDst.height() * scale
                        PhotoLayer.centerRect(srcRect, w, h, 1f)
                        srcRect.offset((srcWidth / 2).toInt() - srcRect.centerX(), (srcHeight / 2).toInt() - srcRect.centerY())
                        rectF.set(srcRect)
                    } else {
                        // If search area bigger than width of the bitmap
                        if (srcRect.width() > bitmapNotRotated.width) {
                            srcRect.left = 0
                            srcRect.right = bitmapNotRotated.width
                        }
                        // If search area bigger than height of the bitmap
                        if (srcRect.height() > bitmapNotRotated.height) {
                            srcRect.top = 0
                            srcRect.bottom = bitmapNotRotated.height
                        }
                    }
                    // Edge clamps apply on both branches.
                    if (srcRect.left < 0) srcRect.left = 0
                    if (srcRect.top < 0) srcRect.top = 0
                    if (srcRect.right > bitmapNotRotated.width) srcRect.right = bitmapNotRotated.width
                    if (srcRect.bottom > bitmapNotRotated.height) srcRect.bottom = bitmapNotRotated.height

                    //region Draw
                    if (path != null && pathCenter != null) {
                        val matrixMask = Matrix()
                        // The scale is uniform. A bitmap narrower than the destination maps
                        // rectF's width onto rDst's width; otherwise the heights match. For
                        // example, rectF 500 wide and rDst 1000 wide give scale 2. The shader then
                        // starts at rDst's corner.
                        if (bitmapNotRotated.width.toFloat() / bitmapNotRotated.height < rDst.width() / rDst.height()) {
                            matrixMask.postTranslate(-rectF.left, -rectF.top)
                            matrixMask.postScale(
                                rDst.width() / rectF.width(),
                                rDst.width() / rectF.width()
                            )
                        } else {
                            matrixMask.postTranslate(-rectF.left, -rectF.top)
                            matrixMask.postScale(
                                rDst.height() / rectF.height(),
                                rDst.height() / rectF.height()
                            )
                        }
                        matrixMask.postTranslate(rDst.left, rDst.top)
                        // The photo is turned by its EXIF rotation about the bounds center and
                        // turned back by the mask angle about the path center.
                        if (rotation != 0 || angleMask != 0F) {
                            matrixMask.postRotate(rotation.toFloat(), calcRectF.centerX(), calcRectF.centerY())
                            matrixMask.postRotate(-angleMask, pathCenter.x, pathCenter.y)
                        }
                        val paintMask = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // With REPEAT tiling, path areas outside the scaled crop show repeated
                        // copies of the bitmap rather than nothing.
                        paintMask.shader =
                            BitmapShader(bitmapNotRotated, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                        paintMask.shader.setLocalMatrix(matrixMask)
                        // In clear mode a video photo erases the path's area.
                        if (clearMode && cookie.isVideo) {
                            paintMask.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                        }
                        // Shifting by pageOffset shows the slice of the wide mask that belongs to
                        // this page.
                        if (cookie.isGlobalLayer) {
                            canvas.save()
                            canvas.translate(-pageOffset.toFloat(), 0f)
                            canvas.drawPath(path, paintMask)
                            canvas.restore()
                        } else {
                            canvas.drawPath(path, paintMask)
                        }
                    } else {
                        if (clearMode && cookie.isVideo) {
                            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                        }
                        // Non-free photos turn by the user angle plus the EXIF rotation about the
                        // destination center before the crop is drawn.
                        canvas.rotate(cookie.rotateAngle + rotation, calcRectF.centerX(), calcRectF.centerY())
                        canvas.drawBitmap(bitmapNotRotated, srcRect, rDst, paint)
                        if (clearMode && cookie.isVideo) {
                            paint.xfermode = null
                        }
                    }
                    //endregion

                }
                canvas.restore()
            } finally {
                // Animation frames come from BitmapCache and video frames from VideoFrameCache, so
                // neither is freed here.
                if (!isAnimatedPhoto && !cookie.isVideo) {
                    HackBitmapFactory.free(bitmapNotRotated)
                }
            }
        }


        /**
         * Draws one page's cookies in list order onto bitmap, each later cookie over the earlier
         * ones, and optionally adds the watermark last. GIF cookies are drawn only when
         * gifDecoders is given, looked up by the cookie's hashCode. pageNumber locates the slice
         * of global photo layers.
         */
        fun drawAnimationLayer(
            bitmap: Bitmap,
            pageCookies: AnimationLayer,
            width: Int,
            height: Int,
            eraseBitmap: Boolean = true,
            gifDecoders: Map<Int, DecoderEntry>? = null,
            clearMode : Boolean = false,
            videoPreviewTime: Long = 0,
            pageNumber: Int = 0,
            useWatermark : Boolean = false,
            watermarkPosition: Int? = null,
            isOriginalPhotoBook: Boolean = false
        ) {
            if (eraseBitmap) bitmap.eraseColor(Color.WHITE)
            // Without decoders, GIF cookies are dropped; with decoders, every cookie is kept.
            val cookies = gifDecoders?.let { pageCookies.styles } ?: pageCookies.styles.filterNot { it is GifCookie }
            val context = App.getContext()
            val canvas = Canvas(bitmap)
            cookies.forEach { cookie ->
                when (cookie) {
                    is FillCookie -> {
                        // fillType is an index into FillType; SVG and COLOR have their own
                        // painters, and every other type is drawn as a photo.
                        when (FillType.values()[cookie.fillType]) {
                            FillType.SVG -> drawSvgCookie(context, canvas, cookie.svgCookie!!, width, height)
                            FillType.COLOR -> drawColorCookie(canvas, cookie.colorCookie!!, width, height)
                            else -> drawPhoto(
                                context,
                                canvas,
                                cookie.photoCookie!!,
                                width,
                                height,
                                videoPreviewTime,
                                clearMode
                            )
                        }
                    }
                    is PhotoCookie -> {
                        // Example for a global layer on slide 2 with slidesCount 3 and width 1000:
                        // it is laid out 3000 wide. pageNumber 2, 3 and 4 get offsets 0, 1000 and
                        // 2000, and any other page gets 0.
                        val photoWidth = if (cookie.isGlobalLayer) width * cookie.slidesCount else width
                        drawPhoto(
                            context, canvas, cookie, photoWidth, height, videoPreviewTime,clearMode,
                            width * cookie.slidesCount,
                            if (cookie.isGlobalLayer && (cookie.slide == pageNumber || pageNumber > cookie.slide && pageNumber < cookie.slide + cookie.slidesCount)) { (pageNumber - cookie.slide) * width } else { 0 },
                            isOriginalPhotoBook
                        )
                    }
                    is SvgCookies -> drawSvg(canvas, cookie)
                    is TextCookie -> TextCookieRenderer(bitmap, width, height, cookie).draw()
                    is WatermarkCookie -> drawWatermark(context, canvas, cookie, width, height)
                    is BackgroundCookie -> drawBackground(canvas, cookie, width, height, videoPreviewTime, clearMode)
                    is GifCookie -> {
                        // The !! holds because GIF cookies are only in the list when decoders were
                        // given; a cookie without a decoder entry is skipped.
                        gifDecoders!![cookie.hashCode()]?.let { gifDecoder ->
                            drawGifFrame(canvas, cookie, gifDecoder, width, height)
                        }
                    }
                    is TextListCookie -> {
                        drawTextList(canvas, bitmap, cookie, width, height)
                    }
                }
            }
            // Drawn after all cookies, so it sits on top; a null position lets drawWatermarkImage
            // choose a side at random.
            if (useWatermark) {
                drawWatermarkImage(context, canvas, width, height, watermarkPosition)
            }
        }

        /**
         * Builds a StyleWatermark from the cookie and lets WatermarkLayer draw it, passing the
         * cookie's page size next to the target size.
         */
        private fun drawWatermark(context: Context, canvas: Canvas, cookie: WatermarkCookie, width: Int, height: Int) {
            val styleWatermark = StyleWatermark(
                cookie.id,
                cookie.logo,
                "",
                cookie.text,
                cookie.textAlpha,
                cookie.textColor,
                cookie.scale
            )
            val watermarkLayer = WatermarkLayer(context, styleWatermark, width, height, cookie.pageWidth, cookie.pageHeight)
            watermarkLayer.draw(canvas)
        }

        /**
         * The previous gradient bitmap is recycled before the reference is replaced, so it must
         * not be in use elsewhere.
         */
        private fun replaceGradientBitmap(newBitmap: Bitmap) {
            if (sBitmap != null) {
                sBitmap!!.recycle()
            }
            sBitmap = newBitmap
        }

        /**
         * Renders the gradient payload into a width×height bitmap stored in sBitmap and wraps it
         * in sShader; id -1 leaves both as they are.
         */
        private fun createGradient(gradientId: Int, width: Int, height: Int) {
            if (gradientId == -1) return
            try {
                val payload = GradientManager.getInstance().getTexture(gradientId).gradient
                val bitmap = GradientUtils.renderGradientBitmapSafe(width, height, payload, null)
                replaceGradientBitmap(bitmap)
                if (sBitmap != null) {
                    val shader = BitmapShader(sBitmap!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                    sShader = shader
                }
            } catch (e: Exception) {
                // On any exception or out-of-memory error here, sShader becomes null.
                sShader = null
            } catch (e: OutOfMemoryError) {
                sShader = null
            }
        }

        private fun drawTextList(
            canvas: Canvas, bitmap: Bitmap, cookie: TextListCookie, width: Int, height: Int
        ) {
            val context = App.getContext()
            canvas.save()
            // Rotates the whole list about its pivot, given in page fractions; every cell,
            // underline and box below is drawn under this rotation.
            canvas.rotate(
                cookie.angle.toFloat(),
                (width * cookie.pivotX).toFloat(),
                (height * cookie.pivotY).toFloat()
            )
            // The first cell sets the list's color: its border color when it has a border,
            // otherwise its text color.
            val baseTextCookie = (cookie.firstText) as? TextCookie?
            val drawColor =
                baseTextCookie?.let { if (it.borderSize == 0f) it.colorIndex else it.borderColor }

            // Both checkbox icons are tinted in that color once and reused for every cell.
            val checkFillBitmap: Bitmap =
                BitmapUtils.drawableToBitmap(
                    ContextCompat.getDrawable(context, R.drawable.ic_fill_check),
                    drawColor
                )
            val checkEmptyBitmap: Bitmap =
                BitmapUtils.drawableToBitmap(
                    ContextCompat.getDrawable(context, R.drawable.ic_empty_check),
                    drawColor
                )

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            // For each column, this is the ascent of its first cell's font at its pixel size. The
            // largest becomes the price offset; for example, ascents 30 and 42 give 42 for all
            // cells.
            val columnSizes: List<Float> = cookie.columnCookies.map { column ->
                (column.textCookies.first() as TextCookie).run {
                    val textSize = this.textSize * pageHeight
                    paint.typeface = StudioLib.getProjectConfig().getFontById(fontId).typeface
                    paint.textSize = textSize.toFloat()
                    paint.letterSpacing = letterSpacing
                    abs(paint.fontMetrics.ascent)
                }
            }
            val columnTextSize = columnSizes.max()

            cookie.columnCookies.forEachIndexed { colId, column ->
                column.textCookies.forEach { cell ->
                    if (cell is TextCookie) {
                        // In checkbox lists every column gets boxes, unless dots are drawn, in
                        // which case only columns 0, 2, 4… do; a selected cell shows the filled
                        // icon.
                        val checkBitmap =
                            if (cookie.listType == TextListType.WITH_CHECKBOX.ordinal && (!cookie.drawDots || colId % 2 == 0)) {
                                if (cell.isTextCellSelected) checkFillBitmap else checkEmptyBitmap
                            } else null

                        // Only price lists pass the offset; other list types pass null.
                        val priceOffset =
                            if (cookie.listType == TextListType.PRICE.ordinal) columnTextSize else null

                        // Cells are drawn on the shared, rotated canvas.
                        TextCookieRenderer(
                            bitmap, width, height, cell, canvas,
                            checkBitmap, priceOffset
                        ).draw()
                    }
                }
            }

            // draw custom base text
            val baseCookie = (cookie.firstText) as TextCookie
            // The base text is laid out here only to measure the line height and paint metrics for
            // underlines and borders; this layout is not drawn.
            val textSize = baseCookie.textSize * baseCookie.pageHeight
            val typeface = StudioLib.getProjectConfig().getFontById(baseCookie.fontId).typeface

            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint.typeface = typeface
            textPaint.textSize = textSize.toFloat()
            textPaint.color = baseCookie.colorIndex
            textPaint.alpha = baseCookie.textColorAlpha
            textPaint.letterSpacing = baseCookie.letterSpacing

            val customText = baseCookie.text

            // alignment is an index into Layout.Alignment.
            val alignment = Layout.Alignment.entries[baseCookie.alignment]
            // The layout width in pixels is the cell's relative width times the page width.
            val layoutWidth = (baseCookie.textWidth * baseCookie.pageWidth).roundToInt()
            val builder = StaticLayout.Builder.obtain(
                customText, 0, customText.length, textPaint, layoutWidth
            )
                .setAlignment(alignment)
                .setLineSpacing(0f, baseCookie.lineSpacing)
                .setIncludePad(false)

            var staticLayout = builder.build()

            // Shrinks the text until it fits the expected number of lines (or its own lines)
            if (baseCookie.linesCount < staticLayout.lineCount) {
                // Shrinks the size by 0.01 per rebuild until the line count fits, or until the
                // size reaches 0.01. The target is the larger of linesCount and the number of
                // explicit lines, so linesCount 2 with text "a\nb\nc" allows 3 lines.
                while (staticLayout.lineCount > maxOf(baseCookie.linesCount, customText.split("\n").size) && textPaint.textSize > 0.01f) {
                    textPaint.textSize -= 0.01f
                    staticLayout =
                        StaticLayout.Builder.obtain(customText, 0, customText.length, textPaint, layoutWidth)
                            .setAlignment(alignment)
                            .setLineSpacing(0f, baseCookie.lineSpacing)
                            .setIncludePad(false)
                            .build()
                }
            }

            if (cookie.drawUnderline) {
                val linesPaint = Paint()
                linesPaint.strokeWidth = StudioLib.getContext().resources.getDimension(R.dimen.one_dp)
                linesPaint.style = Paint.Style.STROKE
                linesPaint.color = drawColor ?: Color.BLACK
                // Average line height of the measured layout, using integer division since both
                // values are Int; for example, 130 / 3 gives 43.
                val linesPadding = staticLayout.height / staticLayout.lineCount
                val textGap = BaseTextComponent.TEXT_GAP
                // Checkbox lists extend the underline left by one line height plus the gap, under
                // the checkbox.
                val textStart =
                    if (cookie.listType == TextListType.WITH_CHECKBOX.ordinal) linesPadding + textGap else 0F

                val leftColumn = cookie.columnCookies.first()
                val rightColumn = cookie.columnCookies.last()

                val heights: MutableList<Float> = mutableListOf()
                // Row heights are computed as in drawTextListLines, from the tallest cell of each
                // row.
                val columnsCount = cookie.columnCookies.maxOf { it.textCookies.size }

                for (i in 0..<columnsCount) {
                    heights.add(cookie.columnCookies.map { it.textCookies.getOrNull(i) }
                        .filterNotNull().maxOf { getTextRect(it as TextCookie).height() })
                }

                canvas.save()
                canvas.scale(
                    width.toFloat() / baseCookie.pageWidth,
                    height.toFloat() / baseCookie.pageHeight
                )
                // Draws one line per row of the left column, from its left edge to the right edge
                // of the same row in the last column, at the row's bottom. The last column is read
                // at the left column's indices, so it needs at least as many cells.
                leftColumn.textCookies.forEachIndexed { index, cell ->
                    val leftTextCookie = cell as TextCookie
                    val rect = getTextRect(leftTextCookie)
                    val rightTextRect = getTextRect(rightColumn.textCookies[index] as TextCookie)
                    canvas.drawLine(
                        rect.left - textStart,
                        rect.top + heights[index],
                        rightTextRect.right,
                        rect.top + heights[index],
                        linesPaint
                    )
                }

                canvas.restore()
            }

            if (cookie.drawBorder) {
                val textBounds = Rect()
                // The difference between the top of a "W" and the font ascent is passed as the
                // vertical offset, so the boxes start at the glyph top rather than at the ascent
                // line.
                staticLayout.paint.getTextBounds("W", 0, 1, textBounds)
                val spanAscent = textBounds.top - staticLayout.paint.fontMetrics.ascent

                // Row boxes get the same average line height and the spacing derived from the base
                // cookie's line spacing.
                drawTextListLines(
                    canvas,
                    cookie,
                    width,
                    height,
                    staticLayout.height / staticLayout.lineCount,
                    lineSpacingOffset(baseCookie.lineSpacing, textPaint),
                    spanAscent,
                    drawColor ?: Color.BLACK
                )
            }
            canvas.restore()
        }

        fun drawWatermarkImage(
            context: Context,
            canvas: Canvas,
            width: Int,
            height: Int,
            position: Int?
        ) {
            val resources = context.resources
            val drawable = resources.getDrawable(R.drawable.watermark_image, null)
            // Integer division of the drawable's minimum size: 400×100 gives 4, and 300×200 gives
            // 1.
            val aspectRatio = drawable.minimumWidth / drawable.minimumHeight
            // A third of the width on portrait or square pages, a quarter on landscape ones.
            val watermarkWidth = if (width <= height) width / 3 else width / 4
            val watermarkHeight = watermarkWidth / aspectRatio

            // 0 places the watermark bottom-left and anything else bottom-right; a null position
            // picks either at random.
            val value = position ?: Random.nextInt(2)
            // The margins are half the watermark height. Example on a 1080×1920 page with ratio 4:
            // the watermark is 360×90, spanning x 45..405 on the left or 675..1035 on the right,
            // and y 1785..1875.
            drawable.setBounds(
                /* left = */ if (value == 0) watermarkHeight / 2 else width - watermarkHeight / 2 - watermarkWidth,
                /* top = */ (height - watermarkHeight * 1.5f).toInt(),
                /* right = */ if (value == 0) watermarkHeight / 2 + watermarkWidth else width - watermarkHeight / 2,
                /* bottom = */ height - watermarkHeight / 2
            )
            drawable.draw(canvas)
        }
    }
}
