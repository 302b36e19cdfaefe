/*
 * Builds a StyleTextLayer for one StyleText item, backed either by a studio TextEditorComponent or
 * by a PosterTextLayer, as chosen by useStudioLayerText. Both paths derive a cookie from the style
 * item at the given full and scaled sizes, apply it to the inner view, and wrap that view with the
 * same item and sizes. forTextList switches either path to a fixed text width for use in a text
 * list.
 */
package com.ixlevia.posters.utils

import android.content.Context
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.data.cookie.TextCookie as PosterTextCookie
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.ui.layer.PosterTextLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.StylePageLayout
import app.context.StudioLib

object TextLayerFactory {
    /**
     * stylePageLayout is used only by the poster path, and forTextList defaults to false.
     */
    fun createLayer(
        context: Context,
        styleItem: StyleText,
        width: Int,
        height: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        useStudioLayerText: Boolean,
        stylePageLayout: StylePageLayout,
        forTextList: Boolean = false,
    ): StyleTextLayer<*> = if (useStudioLayerText) {
        createStudioTextLayer(
            context,
            styleItem,
            width,
            height,
            scaledWidth,
            scaledHeight,
            forTextList,
        )
    } else {
        createPosterTextLayer(
            context,
            styleItem,
            width,
            height,
            scaledWidth,
            scaledHeight,
            stylePageLayout,
            forTextList,
        )
    }

    private fun createStudioTextLayer(
        context: Context,
        styleItem: StyleText,
        width: Int,
        height: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        forTextList: Boolean,
    ): StyleTextLayer<TextCookie> {
        // The component is made read-only, sized to the full width and height and laid out before
        // any cookie is applied, and it starts with its modified flag cleared.
        val textEditorComponent = TextEditorComponent(context, width, height, scaledWidth, scaledHeight)
        textEditorComponent.setEditable(false)
        textEditorComponent.setBounds(0, 0, width, height)
        textEditorComponent.layout()
        textEditorComponent.setModified(false)

        val cookie = StyleTextLayer.createPhotoTextCookie(styleItem, width, height, scaledWidth, scaledHeight).apply {
            bubbleId = -1
            // The bubble colour comes from remote config with its alpha forced opaque, and both
            // bubble alphas are set to full 0xFF.
            bubbleColor = ColorUtils.makeOpaque(StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_BUBBLE_COLOR"))
            bubbleColorAlpha = 0xFF
            bubbleGlowColor = ColorPickerView.MAIN_PALETTE_COLORS[0]
            bubbleGlowAlpha = 0xFF
            // 128 is about half of the 0 to 255 range.
            backgroundOpacity = 128
            // List text keeps a fixed width, while the component's max width is lifted to
            // Int.MAX_VALUE so that limit does not cap the layout.
            if (forTextList) {
                isTextForList = true
                isTextWidthFixed = true
                borderColorAlpha = 0xFF
                textEditorComponent.setMaxWidth(Int.MAX_VALUE.toFloat())
            }
        }
        textEditorComponent.applyCookie(cookie)

        return StyleTextLayer(context, textEditorComponent, styleItem, width, height, scaledWidth, scaledHeight).apply {
            // Studio-backed layers are returned locked; the poster path leaves the lock flag as
            // StyleTextLayer sets it.
            isLocked = true
        }
    }

    private fun createPosterTextLayer(
        context: Context,
        styleItem: StyleText,
        width: Int,
        height: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        stylePageLayout: StylePageLayout,
        forTextList: Boolean,
    ): StyleTextLayer<PosterTextCookie> {
        val posterTextLayer = PosterTextLayer(context, width, height, scaledWidth, scaledHeight, stylePageLayout)
        val cookie = StyleTextLayer.createTextCookie(styleItem, width, height, scaledWidth, scaledHeight)
        if (forTextList) {
            cookie.isTextWidthFixed = true
            // The text scale is the item's horizontal extent, e.g. x1 0.1 and x2 0.7 give 0.6.
            posterTextLayer.setTextScale(styleItem.x2 - styleItem.x1)
        }
        // The second argument follows the cookie's isTextForList as createTextCookie left it;
        // forTextList does not change that flag on this path.
        posterTextLayer.applyCookie(cookie, !cookie.isTextForList)
        return StyleTextLayer(context, posterTextLayer, styleItem, width, height, scaledWidth, scaledHeight)
    }
}
