/*
 * Draws a text template miniature by resolving a raw resource named after the request id and
 * rendering it as white cookies; an unknown template yields the bitmap with nothing drawn.
 */
package com.ixlevia.photostudio.utils.glide.provider

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextEditorTemplateRegistry
import app.context.StudioLib
import app.velnonor.SvgRenderer
import models.TextTemplateRequest
import java.util.Locale

class TextTemplateMiniatureProvider : MiniatureProvider<TextTemplateRequest> {
    private val miniatureSize = StudioLib.getBottomBarHeight() - StudioLib.getSpareDimen() * 2
    /**
     * A full package:type/name string, so getIdentifier needs no separate type or package; id 7
     * gives <package>:raw/txt_mask_7.
     */
    private val templateNameFormat = StudioLib.getContext().packageName + ":raw/txt_mask_%1\$s"
    private val color = 0xffffffffu.toInt()

    override fun createBitmap(model: TextTemplateRequest): Bitmap {
        val context = StudioLib.getContext()
        val bmp = HackBitmapFactory.alloc(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val template = TextEditorTemplateRegistry.getInstance().getTemplate(model.id)
        if (template != null) {
            // The cookies take the template's id, while the resource name is built from the
            // request id.
            val cookies = SvgCookies(template.id)
            cookies.newColor = color
            // getIdentifier returns 0 when no such resource exists.
            val id = context.resources.getIdentifier(
                String.format(Locale.ENGLISH, templateNameFormat, "${model.id}"),
                null,
                null
            )
            cookies.resId = id
            SvgRenderer.drawCookiesSimple(canvas, cookies)
        }
        return bmp
    }
}
