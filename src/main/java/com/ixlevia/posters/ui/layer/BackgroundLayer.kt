/*
 * Wraps a BackgroundComponent as a page background layer: the layer owns the StyleBackground, and
 * drawing, hit testing, touch, resizing and video attachment are all passed to the component. The
 * background can be in three forms: the style, a BackgroundCookie used for undo history, and the
 * JSON built by toJson. getCookie and toJson both read from the component and use contentRect when
 * it is not empty, otherwise dstRect. fromStyle builds a cookie from a style alone, using the
 * media's measured size. The constructor styles the component, and reloadStyle releases it before
 * styling it again.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.view.VideoView
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.VideoFrameHelper
import poster.json.LayerPropertiesBuilder
import kotlin.math.max
import kotlin.math.min

class BackgroundLayer(
    context: Context,
    styleItem: StyleBackground,
    width: Int,
    height: Int,
    pageWidth: Int
) : SizedLayer<StyleBackground, BackgroundCookie>(context, styleItem, width, height) {
    /**
     * Page width in style units; toJson divides the layer width by it, and onSizeChanged replaces
     * it.
     */
    private var stylePageWidth: Int = pageWidth
    private val component: BackgroundComponent = BackgroundComponent(context, width, height, stylePageWidth)
    /**
     * draw uses drawWithClear only when this flag and isVideo are both true.
     */
    var isVideoEnabled: Boolean = false

    init {
        component.applyStyleBackground(styleItem)
    }

    /**
     * Releases the component before applying the current style again, so the old content is let go
     * before new content is loaded.
     */
    fun reloadStyle() {
        component.release()
        component.applyStyleBackground(style)
    }

    override fun hitTest(event: MotionEvent): Boolean {
        return component.containsPoint(event)
    }

    /**
     * Only acts while editing. A non-interactive layer passes every event to the component. An
     * interactive one passes everything except ACTION_MOVE, so drags are not forwarded. Outside
     * editing it returns false.
     */
    override fun onTouchMove(event: MotionEvent): Boolean {
        if (isEditing) {
            if (!isInteractive) {
                return component.onTouchEvent(event)
            } else if (event.action != MotionEvent.ACTION_MOVE) {
                return component.onTouchEvent(event)
            }
        }
        return false
    }

    override fun getLayerState(): LayerCallbacks? {
        return component
    }

    override fun applyHistory(item: BaseStyleHistoryItem?) {
        // Items for other layers are ignored. Matching is by the style uuid.
        if (item is BackgroundHistoryItem && item.styleItem.uuid == style.uuid) {
            applyCookie(item.cookie)
        }
    }

    override fun applyCookie(cookie: Any) {
        val cookie = cookie as BackgroundCookie
        // The cookie fields are written into style.duplicate(), which replaces the current style,
        // rather than into the current instance.
        style = style.duplicate()

        // Apply cookie data to the new style
        style.path = cookie.path
        // Texture and gradient come back only when there is no photo or video path. With a path,
        // the duplicated style keeps its earlier textureId and gradientId.
        if (style.path.isEmpty()) {
            style.textureId = cookie.textureId
            style.gradientId = cookie.gradientId
        }

        // The video range is copied only for video cookies. Otherwise the style's range stays as
        // it was.
        if (cookie.isVideo) {
            style.videoStart = cookie.videoStart
            style.videoEnd = cookie.videoEnd
        }

        // Restore component state from cookie
        component.restoreFromCookie(cookie)
    }

    override fun release() {
        super.release()
        component.dispose()
    }

    override fun draw(canvas: Canvas) {
        if (isVideo && isVideoEnabled) {
            component.drawWithClear(canvas, isDrawn)
        } else {
            // Draw background normally
            component.draw(canvas, isDrawn)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        // super runs first so the base width and height are updated before the component is
        // resized.
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)
        this.stylePageWidth = stylePageWidth
        component.resize(width, height, stylePageWidth)
    }

    /**
     * Comes from the component's styleId, not from style.layerIndex.
     */
    override val layerIndex: Int
        get() = component.styleId

    fun setVideoView(videoView: VideoView) {
        component.attachVideoView(videoView)
    }

    val isVideo: Boolean
        get() = component.isVideo

    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject? {
        var resultRect = component.dstRect
        val contentRect = RectF(component.contentRect)

        // If we have fitInside bounds, use them. Otherwise keep the dstRect.
        if (!contentRect.isEmpty()) {
            resultRect = contentRect
        }

        // scale maps layer pixels to style units; for example, a width of 1080 over a
        // stylePageWidth of 540 gives 2. alf is the content's longer side over the layer's longer
        // side; for example, content of 2000x1500 on a 1000x800 layer gives 2.
        val scale = width.toFloat() / stylePageWidth
        val alf = max(component.contentWidth, component.contentHeight) /
                max(width.toFloat(), height.toFloat())

        // Rect coordinates are divided by scale*alf; with the numbers above, a left of 100 becomes
        // 100/(2*2) = 25. The style's texture id is kept over the component's only when the
        // component has -1, the style id is remote and a path is set. Shader values are made
        // relative to the layer size.
        val propertiesBuilder = LayerPropertiesBuilder()
            .withColor(ColorUtils.withAlpha(component.fillColor, component.alpha))
            .withTextureId(
                if (component.textureId == -1 && TextureRepository.isRemoteId(style.textureId) && component.path.length > 0)
                    style.textureId else component.textureId
            )
            .withGradientId(component.gradientId)
            .withScale(component.scale)
            .withShaderScale(component.matrixScale / width)
            .withShaderOffset(component.translateX / width, component.translateY / height)
            .withLine(
                resultRect.left / (scale * alf),
                resultRect.top / (scale * alf),
                resultRect.right / (scale * alf),
                resultRect.bottom / (scale * alf)
            )
            .withLayerIndex(style.layerIndex)
            .withPath(component.path)
            .withSimpleStyleId(component.styleId)
            .withVideoRange(style.videoStart, style.videoEnd)

        // The uuid is only saved when the result is meant for the editor.
        if (isForEditor) {
            // The uuid is only written when isForEditor is true.
            propertiesBuilder.withUuid(style.uuid)
        }

        return propertiesBuilder.json
    }

    val backgroundComponent: BackgroundComponent
        get() = component

    override fun getCookie(withLastOffset: Boolean): BackgroundCookie {
        var resultRect: RectF = component.dstRect
        val contentRect: RectF = RectF(component.contentRect)

        // If we have fitInside bounds, use them. Otherwise keep the dstRect.
        if (!contentRect.isEmpty()) {
            resultRect = contentRect
        }

        // Coordinates are stored as fractions of the layer size; for example, left 270 on a width
        // of 1080 becomes 0.25.
        val relativeRect = RectF(
            resultRect.left / width,
            resultRect.top / height,
            resultRect.right / width,
            resultRect.bottom / height
        )
        val viewAspect = width.toFloat() / height
        val alf = max(component.contentWidth, component.contentHeight) /
                max(width.toFloat(), height.toFloat())

        return BackgroundCookie(
            color = ColorUtils.withAlpha(component.fillColor, component.alpha),
            textureId = if (component.textureId == -1 && TextureRepository.isRemoteId(style.textureId))
                style.textureId else component.textureId,
            path = component.path,
            simpleStyleId = component.styleId,
            gradientId = component.gradientId,
            srcRectF = relativeRect,
            scale = component.scale,
            shaderScale = component.matrixScale / width,
            shaderOffsetX = component.translateX / width,
            shaderOffsetY = component.translateY / height,
            ratio = viewAspect,
            photoSideRatio = alf,
            isVideo = component.isVideo,
            videoStart = style.videoStart,
            videoEnd = style.videoEnd
        )
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        // Captures a duplicated style, the drawn flag and a fresh cookie, so applyHistory can
        // later restore them through applyCookie.
        return BackgroundHistoryItem(event, style.duplicate(), isDrawn, getCookie())
    }

    fun getPreviewBitmap(): Bitmap? {
        return component.contentBitmap
    }

    fun setSelectedId(id: Int) {
        component.styleId = id
        // Choosing a simple style clears any gradient by setting its id to -1.
        component.gradientId = -1
    }

    companion object {
        /**
         * With an empty path, viewAspect stays 1, so the style's x1..y2 are only divided by the
         * parent size.
         */
        fun fromStyle(styleItem: StyleBackground, parentWidth: Int, parentHeight: Int): BackgroundCookie {
            var viewAspect = 1.0f
            if (styleItem.path.isNotEmpty()) {
                val photoPath = PhotoPath.of(styleItem.path, "")

                // A path containing ".mp4" is measured as a video. A style key is passed only for
                // poster videos on non-pro builds: the current key when simpleStyleId is 0,
                // otherwise the key for that id. photoPath!! throws if PhotoPath.of returns null.
                val size = if (styleItem.path.contains(".mp4")) {
                    val shouldOverride = PresetKeyResolver.isPosterVideo(photoPath!!) && AppConstants.isNotProBuild
                    val styleKey = if (shouldOverride) {
                        if (styleItem.simpleStyleId == 0) PresetKeyResolver.getCurrentStyleKey()
                        else PresetKeyResolver.getStyleKey(styleItem.simpleStyleId)
                    } else {
                        null
                    }
                    VideoFrameHelper.getDimensions(photoPath, 0, styleKey)
                } else {
                    BitmapUtils.getTargetSize(photoPath, 0, parentWidth, parentHeight, false)
                }

                var srcWidth = size[0].toFloat()
                var srcHeight = size[1].toFloat()

                // Video is scaled so it covers the parent. For example, 3840x2160 in 1080x1920
                // gives scale = min(3.56, 1.125) = 1.125, which makes it 3413x1920. viewAspect is
                // then 3413/1920, about 1.78.
                if (styleItem.isVideo) {
                    val scale = min(srcWidth / parentWidth, srcHeight / parentHeight)
                    srcWidth /= scale
                    srcHeight /= scale
                }

                val mw = max(srcWidth, srcHeight)
                val mh = max(parentWidth, parentHeight)
                viewAspect = mw / mh
            }

            // These values are absolute, so we need to make them relative
            val alf = viewAspect
            // Multiplies by alf where toJson divides by scale*alf, then makes the values relative
            // to the parent size.
            val rect = RectF(
                styleItem.x1 * alf / parentWidth,
                styleItem.y1 * alf / parentHeight,
                styleItem.x2 * alf / parentWidth,
                styleItem.y2 * alf / parentHeight
            )

            // The cookie always starts with simpleStyleId 0 and scale 1. isVideo is decided only
            // by ".mp4" in the path.
            return BackgroundCookie(
                color = styleItem.color,
                textureId = styleItem.textureId,
                path = styleItem.path,
                simpleStyleId = 0,
                gradientId = styleItem.gradientId,
                srcRectF = rect,
                scale = 1.0f,
                shaderScale = styleItem.shaderScale,
                shaderOffsetX = styleItem.shaderOffsetX,
                shaderOffsetY = styleItem.shaderOffsetY,
                ratio = parentWidth.toFloat() / parentHeight,
                photoSideRatio = alf,
                isVideo = styleItem.path.contains(".mp4"),
                videoStart = styleItem.videoStart,
                videoEnd = styleItem.videoEnd
            )
        }
    }
}
