/*
 * Puts a watermark on a poster page. init builds a WatermarkText around the shared textLayer,
 * which is also the layer's view. Text, scale, colour, alpha and animation go into a
 * WatermarkCookie for history and are read back from it; toJson writes the same values. Size
 * changes reach both textLayer and the watermark text, and then update() runs. The style id also
 * picks where an optional logo file is placed.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.text.Editable
import android.text.TextWatcher
import animation.AnimationDrawer
import com.google.gson.JsonObject
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.WatermarkText
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.WatermarkHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.GsonProvider
import kotlin.math.min

class LayerWatermark(
    context: Context,
    styleItem: StyleWatermark,
    width: Int,
    height: Int,
    private var pageWidth: Int,
    private var pageHeight: Int
) : BaseElement<StyleWatermark, WatermarkCookie>(context, styleItem, width, height) {

    /**
     * Takes the page size as well as the layer size, and onSizeChanged keeps both in step with
     * this class's fields.
     */
    val textLayer = TextComponent(context, width, height, pageWidth, pageHeight)
    /**
     * Assigned in init. The members that use !! rely on init having finished.
     */
    private var watermarkText: WatermarkText? = null

    val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        // Copies every edit into the watermark text without calling update().
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            watermarkText?.text = s.toString()
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    override val view: LayerComponent
        get() = textLayer

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        return WatermarkHistoryItem(event, styleItem.name, layerPosition, createCookie())
    }

    override fun restoreFromHistory(item: BaseStyleHistoryItem) {
        // Ignores items of other types and items whose uuid belongs to another layer.
        if (item is WatermarkHistoryItem && item.styleItem.uuid == styleItem.uuid) {
            val cookie = item.cookie
            restoreFromCookie(cookie)
        }
    }

    override fun restoreFromCookie(cookie: Any) {
        // Throws ClassCastException for anything other than a WatermarkCookie, and smart-casts
        // cookie below.
        cookie as WatermarkCookie

        watermarkText?.text = cookie.text
        watermarkText?.scale = cookie.scale

        textLayer.setTextColor(cookie.textColor, false)
        textLayer.setTextAlpha(cookie.textAlpha, false)

        // A null animation in the cookie clears any current animation.
        animation = cookie.animation?.let { Animation(it) }
        // Runs last so that it sees the restored text, scale, colour and alpha.
        watermarkText?.update()
    }

    override fun createCookie(withLastOffset: Boolean): WatermarkCookie {
        // logoPath is always empty here. A missing watermark text falls back to empty text and
        // scale 1.
        return WatermarkCookie(
            styleId = styleItem.id,
            logoPath = "",
            textAlpha = textLayer.textAlpha,
            textColor = textLayer.textColor,
            pageWidth = pageWidth,
            pageHeight = pageHeight,
            text = watermarkText?.text ?: "",
            scale = watermarkText?.scale ?: 1f,
            uuid = styleItem.uuid,
            animation = animation
        )
    }

    override fun draw(canvas: Canvas) {
        val anim = animation
        // The animated path runs only while a real animation type is partway through. Progress 1
        // falls through to plain drawing.
        if (isAnimating && anim != null && anim.type != AnimationType.NONE && anim.progress != 1f && watermarkText != null) {
            // Progress -1 draws nothing for this frame.
            if (anim.progress == -1f) return

            AnimationDrawer.draw(anim, anim.progress, canvas, bounds) {
                watermarkText?.draw(it)
            }
        } else {
            watermarkText?.draw(canvas)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, pageWidth: Int, pageHeight: Int) {
        // The new page size is stored here and then copied to textLayer.
        super.onSizeChanged(width, height, pageWidth, pageHeight)
        this.pageWidth = pageWidth
        this.pageHeight = pageHeight

        textLayer.width = width
        textLayer.height = height
        textLayer.pageWidth = this.pageWidth
        textLayer.pageHeight = this.pageHeight

        watermarkText?.width = width
        watermarkText?.height = height
        // Called after width and height are set, so it recomputes for the new size.
        watermarkText?.update()
    }

    /**
     * Spans from the origin using the watermark text's width and height. defaultBounds applies
     * only while watermarkText is null.
     */
    override val bounds: RectF
        get() = watermarkText?.run {
            RectF(0f, 0f, width.toFloat(), height.toFloat())
        } ?: defaultBounds

    /**
     * Unlike the cookie, this writes layerIndex and isTouchable and leaves out the page size. uuid
     * is added only for the editor.
     */
    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        return JsonObject().apply {
            addProperty("id", styleItem.id)
            addProperty("logo", "")
            addProperty("text", watermarkText?.text ?: "")
            addProperty("textColor", textLayer.textColor)
            addProperty("textAlpha", textLayer.textAlpha)
            addProperty("scale", watermarkText?.scale ?: 1f)
            addProperty("layerIndex", styleItem.layerIndex)
            addProperty("isTouchable", isTouchable)
            add("animation", GsonProvider.getGson().toJsonTree(animation))
            if (isForEditor) {
                addProperty("uuid", styleItem.uuid.toString())
            }
        }
    }

    init {
        val styleAnimation = styleItem.animation
        if (styleAnimation != null) {
            animation = Animation(styleAnimation)
        }

        // Turns the background shape off before WatermarkText is built around textLayer.
        textLayer.setShapeType(DrawFigureBgHelper.ShapeType.NONE, false)

        // The boolean argument is true when the style lacks either colour, which is the same case
        // in which the colours below are skipped.
        watermarkText = WatermarkText(
            textLayer,
            styleItem.id,
            styleItem.backgroundColor == null || styleItem.textColor == null,
            styleItem.text ?: "",
            width,
            height,
            styleItem.scale
        )

        val textColor = styleItem.textColor
        val backgroundColor = styleItem.backgroundColor
        // Style colours are applied only as a pair.
        if (backgroundColor != null && textColor != null) {
            textLayer.setTextColor(textColor, false)
            textLayer.setBackgroundColor(backgroundColor)
        }
        watermarkText!!.update()
    }

    /**
     * Only style ids 9 and 10 give a logo; any other id returns null.
     */
    fun createLogoStyleFile(): StyleFile? {
        when (styleItem.id) {
            9 -> {
                // On a 1080x1920 page r is 54. The logo is then a 108-pixel square from x 486 to
                // 594, ending at 87% of the height: bottom 1670.4, top 1562.4.
                val r = min(pageHeight, pageWidth) * 0.05f

                return StyleFile(
                    filePath = "logo.svg",
                    colorPath = "",
                    style = styleItem.folder,
                    type = "",
                    left = pageWidth * 0.5f - r,
                    top = pageHeight * 0.87f - r * 2,
                    right = pageWidth * 0.5f + r,
                    bottom = pageHeight * 0.87f
                )
            }

            // Both width and height are 7% of the page width, so the box is square. On a
            // 1080-wide, 1920-high page it runs from x 32.4 to 108 and from y 134.4 to 210.
            10 -> {
                return StyleFile(
                    filePath = "logo.svg",
                    colorPath = "",
                    style = styleItem.folder,
                    type = "",
                    left = pageWidth * 0.03f,
                    top = pageHeight * 0.07f,
                    right = pageWidth * 0.1f,
                    bottom = pageHeight * 0.07f + pageWidth * 0.07f
                )
            }

            else -> {
                return null
            }
        }
    }

    fun getText(): String {
        return watermarkText?.text ?: ""
    }

    /**
     * Maps scale to a slider value: 0.5 gives 0 and 1.5 gives 100, with truncation toward zero.
     * Throws if watermarkText is null.
     */
    val scaleProgress: Int
        get() = ((watermarkText!!.scale - 0.5f) * 100 / 1f).toInt()

    fun setScaleProgress(scale: Int) {
        // Inverse of scaleProgress: 30 gives 0.8.
        watermarkText?.scale = scale * 1f / 100 + 0.5f
    }

    fun resetText() {
        watermarkText?.reset()
    }
}
