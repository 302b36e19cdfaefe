/*
 * Draws a watermark on a poster page as a text sticker and keeps its state restorable. The
 * constructor builds a PosterTextLayer and wraps it in a TextStickerRenderer, which then does the
 * text layout and drawing. Edits reach the renderer through textWatcher, the scale slider, cookies
 * and history items, and each of these paths except textWatcher and the slider ends in layoutText.
 * The same text, colours and scale are read back out through toJson and getCookie. draw either
 * paints the text directly or routes it through AnimationDrawer, depending on the animation state.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.text.Editable
import android.text.TextWatcher
import com.google.gson.JsonObject
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.TextStickerRenderer
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.WatermarkHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.GsonProvider

class WatermarkLayer(
    context: Context,
    styleItem: StyleWatermark,
    width: Int,
    height: Int,
    stylePageWidth: Int,
    stylePageHeight: Int
) : StyleLayer<StyleWatermark, WatermarkCookie>(context, styleItem, width, height) {
    /**
     * The page size is kept for getCookie and for placing the logo, and onSizeChanged refreshes
     * it.
     */
    private var stylePageWidth = 0
    private var stylePageHeight = 0

    val textLayer: PosterTextLayer
    val textWatcher: TextWatcher
    /**
     * This is assigned once in init, and most later uses go through a null check.
     */
    private var textRenderer: TextStickerRenderer? = null

    init {
        this.stylePageWidth = stylePageWidth
        this.stylePageHeight = stylePageHeight
        textLayer = PosterTextLayer(context, width, height, stylePageWidth, stylePageHeight)

        // Only onTextChanged acts, and it copies the full current text into the renderer on every
        // edit.
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                textRenderer?.text = text.toString()
            }
        }

        styleItem.animation?.let {
            animation = Animation(it)
        }

        textLayer?.setShapeType(DrawFigureBgHelper.ShapeType.NONE, false)

        // The boolean argument is true when either textAlpha or textColor is missing from the
        // style, and false only when both are present.
        textRenderer = TextStickerRenderer(textLayer, styleItem.id,
            styleItem.textAlpha == null || styleItem.textColor == null, styleItem.text ?: "", width, height, styleItem.scale)
        // Explicit colours are applied only when both values exist, and before the first
        // layoutText so that the layout sees them.
        if (styleItem.textAlpha != null && styleItem.textColor != null) {
            textLayer?.setStrokeColor(styleItem.textColor!!, false)
            textLayer?.backgroundColor = styleItem.textAlpha!!
        }
        textRenderer!!.layoutText()
    }


    /**
     * The slider value maps linearly onto the scale: 0 gives 0.5, 50 gives 1.0, and 100 gives 1.5.
     */
    fun setScaleProgress(progressValue: Int) {
        textRenderer?.scale = 0.5f + 1.0f * progressValue / 100
    }

    fun reset() {
        textRenderer?.render()
    }

    override fun getLayerState(): LayerCallbacks? {
        return textLayer
    }

    override fun applyHistory(baseStyleHistoryItem: BaseStyleHistoryItem?) {
        // History items of another type, or for a watermark with a different uuid, are ignored.
        if (baseStyleHistoryItem is WatermarkHistoryItem && baseStyleHistoryItem.styleItem.uuid == style.uuid) {
            applyCookie(baseStyleHistoryItem.cookie)
        }
    }

    override fun applyCookie(cookie: Any) {
        // A cookie of any other type makes this cast throw ClassCastException.
        val watermarkCookie: WatermarkCookie = cookie as WatermarkCookie
        textRenderer?.text = watermarkCookie.text
        textRenderer?.scale = watermarkCookie.scale
        textLayer.setStrokeColor(watermarkCookie.textColor, false)
        textLayer.backgroundColor = watermarkCookie.textAlpha
        // A cookie without an animation clears the current one instead of keeping it.
        animation = watermarkCookie.animation?.let { Animation(it) }
        // Layout runs last, after the text, scale and colours have all been set.
        textRenderer?.layoutText()
    }

    override fun draw(canvas: Canvas) {
        // Text is drawn plainly when the layer is inactive, has no animation, has an animation of
        // type NONE or one whose progress is exactly 1.0, or has no renderer.
        if (!isActive || animation == null || animation?.type == AnimationType.NONE || animation?.progress == 1.0f || textRenderer == null) {
            textRenderer?.draw(canvas)
        } else {
            // A progress of exactly -1.0 draws nothing for this frame.
            if (animation?.progress == -1.0f) {
                return
            }
            // The animation is applied over rawBounds, and drawText paints the text inside it.
            AnimationDrawer.draw(animation!!, animation!!.progress, canvas, rawBounds) {
                drawText(it)
            }
        }
    }

    private fun drawText(canvas: Canvas) {
        textRenderer?.draw(canvas)
    }

    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)

        this.stylePageWidth = stylePageWidth
        this.stylePageHeight = stylePageHeight

        textLayer.layerId = width
        textLayer.layerOrder = height
        textLayer.shadowRadius = this.stylePageWidth
        textLayer.shadowDx = this.stylePageHeight
        // The renderer takes on the new layer size and lays its text out again.
        textRenderer?.also {
            it.width = width
            it.height = height
            it.layoutText()
        }
    }

    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", style.id)
        // The logo is always written as an empty string, and scale falls back to 1.0 when there is
        // no renderer.
        jsonObject.addProperty("logo", "")
        jsonObject.addProperty("text", textRenderer?.text ?: "")
        jsonObject.addProperty("textColor", textLayer.strokeColor)
        jsonObject.addProperty("textAlpha", textLayer.backgroundColor)
        jsonObject.addProperty("scale", textRenderer?.scale ?: 1.0f)
        jsonObject.addProperty("layerIndex", style.layerIndex)
        jsonObject.addProperty("isTouchable", isOffsetApplied)
        jsonObject.add("animation", GsonProvider.getGson().toJsonTree(animation))
        // The uuid is included only for the editor form of the JSON.
        if (isForEditor) {
            jsonObject.addProperty("uuid", style.uuid.toString())
        }

        return jsonObject
    }


    override fun getCookie(withLastOffset: Boolean): WatermarkCookie {
        return WatermarkCookie(
            style.id,
            "",
            textLayer.backgroundColor,
            textLayer.strokeColor,
            stylePageWidth,
            stylePageHeight,
            textRenderer?.text ?: "",
            textRenderer?.scale ?: 1f,
            style.uuid,
            animation
        )
    }

    override fun createHistoryItem(event: String): BaseStyleHistoryItem {
        // The item pairs a duplicate of the style with the drawn flag and the current cookie.
        return WatermarkHistoryItem(event, style.duplicate(), isDrawn, getCookie())
    }

    /**
     * Only style ids 9 and 10 get a logo rectangle, given in page coordinates, and every other id
     * returns null.
     */
    fun createLogoStyleFile(): StyleFile? {

        return  when (style.id) {
            9 -> {
                // On a 1000x2000 page this gives logoSize 50 and a box of 450,1640 to 550,1740,
                // which is a square of side 2*logoSize centred horizontally with its bottom at 87%
                // of the height.
                val logoSize = Math.min(stylePageHeight, stylePageWidth) * 0.05f
                StyleFile(
                    "logo.svg",
                    "",
                    style.logo,
                    "",
                    stylePageWidth * 0.5f - logoSize,
                    stylePageHeight * 0.87f - 2 * logoSize,
                    stylePageWidth * 0.5f + logoSize,
                    stylePageHeight * 0.87f)
            }

            // On a 1000x2000 page this gives 30,140 to 100,210, a square whose side is 7% of the
            // page width, placed near the top-left.
            10 -> {
                StyleFile(
                    "logo.svg",
                    "",
                    style.logo,
                    "",
                    stylePageWidth * 0.03f,
                    stylePageHeight * 0.07f,
                    stylePageWidth * 0.10f,
                    stylePageHeight * 0.07f + stylePageWidth * 0.07f)
            }

            else -> null
        }

    }

    public fun getText() = textRenderer?.text ?: ""

    override val rawBounds: RectF get() {
        // Without a renderer the inherited bounds are used, otherwise a rectangle at the origin
        // with the renderer's width and height.
        return if (textRenderer == null) bounds else RectF(0f, 0f, textRenderer!!.width.toFloat(), textRenderer!!.height.toFloat())
    }


    /**
     * This inverts setScaleProgress and truncates the result, so a scale of 1.0 gives 50 and a
     * scale of 0.999 gives 49.
     */
    val progress: Int get() {
        return ((textRenderer!!.scale - 0.5f) * 100 / 1.0f).toInt()
    }


}
