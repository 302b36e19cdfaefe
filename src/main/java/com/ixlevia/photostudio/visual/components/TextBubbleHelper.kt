/*
 * Draws and hit-tests the background behind a text component. It uses either an SVG bubble with a
 * matching mask, or a figure drawn by DrawFigureBgHelper when the component's shapeType is not
 * NONE; draw, hasBubble and hitTest all give the SVG bubble precedence. initBubbleSvg loads the
 * bubble chosen by bubbleId and builds an SvgCookies from the current color, alpha, border and
 * glow values. After that, each style setter writes its value into that same cookies object and
 * reapplies it to the loaded drawable. Much of the state read here, such as drawType, shapeType,
 * textRect, angle and center, lives on textComponent. loadFromCookie and saveToCookie move all
 * these settings to and from a TextCookie.
 */
package com.ixlevia.photostudio.visual.components

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import app.context.StudioLib
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.data.TransformedPolygon
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BubbleStore
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType.SVG
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType.NONE
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.utils.ColorUtils
import kotlin.math.min
import logging.Logger
import svg.ImageSource
import svg.SvgLoader

class TextBubbleHelper(
    private val textComponent: TextEditorComponent,
) {
    // Backing fields are written directly by loadFromCookie so the setters' side effects are skipped
    private var _bubbleId = -1
    /**
     * Passed to drawFigure in the shape branch. Nothing in this class assigns it.
     */
    var bubbleBitmap: Bitmap? = null
    private var shaderId = -1
    /**
     * Reused by every draw call instead of allocating a new RectF per frame.
     */
    private val bounds = RectF()
    var shaderBitmap: Bitmap? = null

    private var _bubbleColor: Int = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getString("TEXT_EDITOR_BUBBLE_COLOR"), 255)
    var bubbleColor: Int
        get() = _bubbleColor
        set(value) {
            _bubbleColor = value
            // Until initBubbleSvg has loaded a drawable and cookies, this setter only stores the
            // value. After that it also writes the value into the shared cookies and reapplies
            // them, without invalidating textComponent.
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    newColor = value
                    bubbleDrawable.applyCookies(this)
                }
            }
        }
    private var svgMaskDrawable: ImageSource? = null
    private var svgBubbleDrawable: ImageSource? = null

    private var svgCookies: SvgCookies? = null

    private var _bubbleColorAlpha = 255
    var bubbleColorAlpha: Int
        get() = _bubbleColorAlpha
        set(value) {
            _bubbleColorAlpha = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    alpha = value
                    bubbleDrawable.applyCookies(this)
                }
            }
        }

    private var _bubbleBorderColor: Int = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getString("TEXT_EDITOR_BUBBLE_BORDER_COLOR"), 255)
    var bubbleBorderColor: Int
        get() = _bubbleBorderColor
        set(value) {
            _bubbleBorderColor = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    // The border is set as color and size together, so each border setter passes
                    // the other's current value. The size is truncated to Int, so 2.7f gives 2.
                    setBorder(value, bubbleBorderSize.toInt())
                    bubbleDrawable.applyCookies(this)
                }
            }
        }

    private var _bubbleBorderSize = 0f
    var bubbleBorderSize: Float
        get() = _bubbleBorderSize
        set(value) {
            _bubbleBorderSize = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    setBorder(bubbleBorderColor, value.toInt())
                    bubbleDrawable.applyCookies(this)
                }
            }
        }

    var isFlipVertical = false
    var isFlipHorizontal = false

    private var _bubbleGlowAlpha = 255
    var bubbleGlowAlpha: Int
        get() = _bubbleGlowAlpha
        set(value) {
            _bubbleGlowAlpha = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    glowAlpha = value
                    bubbleDrawable.applyCookies(this)
                }
            }
            // Only the glow alpha and glow size setters invalidate textComponent themselves.
            textComponent.invalidate()
        }

    private var _bubbleGlowColor: Int = ColorUtils.withAlpha(StudioLib.getRemoteConfig().getString("TEXT_EDITOR_BUBBLE_GLOW_COLOR"), 255)
    var bubbleGlowColor: Int
        get() = _bubbleGlowColor
        set(value) {
            _bubbleGlowColor = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    glowColor = value
                    bubbleDrawable.applyCookies(this)
                }
            }
        }

    private var _bubbleGlowSize = 0f
    var bubbleGlowSize: Float
        get() = _bubbleGlowSize
        set(value) {
            _bubbleGlowSize = value
            svgBubbleDrawable?.let { bubbleDrawable ->
                svgCookies?.run {
                    glowSize = value
                    bubbleDrawable.applyCookies(this)
                }
            }
            textComponent.invalidate()
        }

    var bubbleId: Int
        get() = _bubbleId
        set(value) {
            // Setting the same id again does nothing, so the SVGs are not reloaded.
            if (_bubbleId != value) {
                _bubbleId = value
                initBubbleSvg()
                // ensureText is called only when the text layer has no text, and before the
                // redraw.
                if (textComponent.textLayer.text == null) {
                    textComponent.ensureText()
                }
                textComponent.invalidate()
            }
        }

    var shapeAngle = 0

    var shapeId: Int
        get() = shaderId
        set(value) {
            shaderId = value
            // -1 means no texture and clears shaderBitmap. Any other id is first resolved through
            // TextureRepository, and shapeId then returns the resolved id, which is also what
            // saveToCookie stores.
            if (value != -1) {
                shaderId = TextureRepository.resolveTextureId(value)
                shaderBitmap = TextureRepository.instance.getTextureBitmap(shaderId)
            } else {
                shaderBitmap = null
            }
        }
    var shapeOffsetX = 0
    var shapeOffsetY = 128
    var shapeSize = 5f

    fun toggleFlipHorizontal() {
        isFlipHorizontal = !isFlipHorizontal
        textComponent.invalidate()
    }

    fun toggleFlipVertical() {
        isFlipVertical = !isFlipVertical
        textComponent.invalidate()
    }

    private fun initBubbleSvg() {
        // When the store has no bubble for the id, the method returns and keeps the previous
        // drawables and cookies.
        val bubble = BubbleStore.instance.getBubble(bubbleId) ?: return
        try {
            // Built from the current property values, so loadFromCookie must set the backing
            // fields before calling this.
            val cookies = SvgCookies(0, bubbleColor).apply {
                alpha = bubbleColorAlpha
                setBorder(bubbleBorderColor, bubbleBorderSize.toInt())
                glowColor = bubbleGlowColor
                glowAlpha = bubbleGlowAlpha
                glowSize = bubbleGlowSize
            }
            svgCookies = cookies
            // The bubble's width and height values are what SvgLoader.load receives for the bubble
            // picture and for the mask. The log below names them resId and maskId.
            svgBubbleDrawable = SvgLoader.load(StudioLib.getAppContext().resources, bubble.width)?.apply {
                applyCookies(cookies)
            }
            svgMaskDrawable = SvgLoader.load(StudioLib.getAppContext().resources, bubble.height)
        } catch (e: Resources.NotFoundException) {
            Logger.logger.error(e, "initBubbleSvg, bubbleId %s, resId %s, maskId %s", bubble.getId(), bubble.getWidth(), bubble.getHeight())
            svgBubbleDrawable = null
            svgMaskDrawable = null
            textComponent.drawType = DrawType.COLOR
        }
    }

    fun draw(
        canvas: Canvas,
        textBounds: RectF,
    ) {
        val bubbleDrawable = svgBubbleDrawable
        val maskDrawable = svgMaskDrawable
        // The SVG path needs both drawables and drawType SVG. Otherwise a shapeType other than
        // NONE falls back to a drawn figure, and with neither, nothing is drawn.
        if (bubbleDrawable != null && maskDrawable != null && textComponent.drawType == SVG) {
            bounds.set(textBounds)
            // Shrinks each side by DEFAULT_PADDING. With padding 10, bounds of 200 by 100 become
            // 180 by 80.
            bounds.inset(BaseTextComponent.DEFAULT_PADDING.toFloat(), BaseTextComponent.DEFAULT_PADDING.toFloat())
            // Alpha, glow alpha and border are set directly on the drawable before each draw, in
            // addition to what the cookies carry.
            bubbleDrawable.setAlpha(bubbleColorAlpha)
            bubbleDrawable.setGlowAlpha(bubbleGlowAlpha)
            bubbleDrawable.setBorder(bubbleBorderColor, bubbleBorderSize.toInt())
            DrawFigureBgHelper.drawMirroredPicture(
                canvas,
                bounds,
                bubbleDrawable.getPicture(),
                maskDrawable,
                isFlipHorizontal,
                isFlipVertical,
            )
        } else if (textComponent.shapeType != NONE) {
            bounds.set(textBounds)
            // The default dimensions come from the text width and height.
            DrawFigureBgHelper.setDefaultWidth(textComponent.textRect.width())
            DrawFigureBgHelper.setDefaultHeight(textComponent.textRect.height())
            DrawFigureBgHelper.drawFigure(
                canvas,
                textComponent.shapeType,
                bubbleBitmap,
                bounds,
                textComponent.textRect,
                textComponent.angle,
                textComponent.centerX,
                textComponent.centerY,
                textComponent.drawType,
                shaderBitmap,
                shapeAngle,
                shapeOffsetX,
                shapeOffsetY,
                shapeSize,
                textComponent.isWrapEnabled,
            )
        }
    }

    /**
     * Uses the same tests as draw, so it is true exactly when draw takes one of its two branches.
     */
    fun hasBubble(): Boolean {
        val bubbleDrawable = svgBubbleDrawable
        val maskDrawable = svgMaskDrawable
        return (bubbleDrawable != null && maskDrawable != null && textComponent.drawType == SVG) ||
            textComponent.shapeType != NONE
    }

    fun hitTest(event: MotionEvent): Boolean {
        val bubbleDrawable = svgBubbleDrawable
        val maskDrawable = svgMaskDrawable
        if (bubbleDrawable != null && maskDrawable != null && textComponent.drawType == SVG) {
            // The SVG hit area is textBounds fitted to the mask, turned by the text angle about
            // the component's center, so taps follow the rotated bubble.
            val textRect = DrawFigureBgHelper.fitPictureRect(textComponent.textBounds, maskDrawable)
            val polygon = TransformedPolygon().apply {
                setRect(textRect)
                setPivot(textComponent.centerX, textComponent.centerY)
                rotate(textComponent.angle)
            }

            return polygon.contains(event.x, event.y)
        } else if (textComponent.shapeType != NONE) {
            // The shape branch tests the padded figure rect instead, rotated the same way.
            val shapeRect = DrawFigureBgHelper.getPaddedRect(
                textComponent.shapeType,
                textComponent.textBounds,
                textComponent.textRect,
                textComponent.angle,
                textComponent.centerX,
                textComponent.centerY,
                textComponent.isWrapEnabled,
            )
            val polygon = TransformedPolygon().apply {
                setRect(shapeRect)
                setPivot(textComponent.centerX, textComponent.centerY)
                rotate(textComponent.angle)
            }

            return polygon.contains(event.x, event.y)
        }
        // With neither a bubble nor a shape, touches never hit.
        return false
    }

    fun loadFromCookie(cookie: TextCookie) {
        // These fields must mirror saveToCookie one for one. shapeOffsetX is stored in
        // backgroundColor, shapeOffsetY in backgroundOpacity and shapeAngle in
        // backgroundBlurRadius.
        shapeOffsetX = cookie.backgroundColor
        shapeOffsetY = cookie.backgroundOpacity
        _bubbleId = cookie.bubbleId
        _bubbleColor = cookie.bubbleColor
        _bubbleColorAlpha = cookie.bubbleColorAlpha
        _bubbleBorderColor = cookie.bubbleBorderColor
        _bubbleBorderSize = cookie.bubbleBorderSize
        _bubbleGlowColor = cookie.bubbleGlowColor
        _bubbleGlowAlpha = cookie.bubbleGlowAlpha
        _bubbleGlowSize = cookie.bubbleGlowSize
        isFlipVertical = cookie.isBubbleFlipVertical
        isFlipHorizontal = cookie.isBubbleFlipHorizontal
        shapeAngle = cookie.backgroundBlurRadius
        // Thickness is stored relative to the smaller side of the text. Thickness 0.05 on a 400 by
        // 100 text rect gives shapeSize 5.
        shapeSize = cookie.thickness * min(textComponent.textRect.width(), textComponent.textRect.height())
        // Runs only after every style field above is set, because the cookies it builds are read
        // from them.
        initBubbleSvg()
        // Goes through the setter so the texture id is resolved and its bitmap is loaded.
        shapeId = cookie.backgroundTextureId
    }

    fun saveToCookie(cookie: TextCookie) {
        cookie.backgroundTextureId = shapeId
        cookie.backgroundColor = shapeOffsetX
        cookie.backgroundOpacity = shapeOffsetY
        cookie.bubbleId = bubbleId
        cookie.bubbleColor = bubbleColor
        cookie.bubbleColorAlpha = bubbleColorAlpha
        cookie.bubbleBorderColor = bubbleBorderColor
        cookie.bubbleBorderSize = bubbleBorderSize
        cookie.bubbleGlowAlpha = bubbleGlowAlpha
        cookie.bubbleGlowColor = bubbleGlowColor
        cookie.bubbleGlowSize = bubbleGlowSize
        cookie.isBubbleFlipHorizontal = isFlipHorizontal
        cookie.isBubbleFlipVertical = isFlipVertical
        cookie.backgroundBlurRadius = shapeAngle
        // This is the inverse of loadFromCookie: shapeSize 5 with a 400 by 100 text rect stores
        // 0.05. The value comes back unchanged only if textRect has the same smaller side when it
        // is loaded.
        cookie.thickness = shapeSize / min(textComponent.textRect.width(), textComponent.textRect.height())
    }
}
