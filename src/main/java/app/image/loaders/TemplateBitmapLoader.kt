/*
 * Renders an editor template preview as a square bitmap, sized as the bottom bar height minus
 * twice the top bar height, with the template's SVG drawn on it in white. The raw resource is
 * found by name, formatting the template id into the txt_mask_ pattern under the app's package. An
 * unknown template leaves the bitmap blank.
 */
package app.image.loaders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.annotation.ColorInt
import model.EditorTemplateModel
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.TextEditorTemplateStore
import app.context.StudioLib
import app.texture.control.CookieRenderer
import java.util.Locale

class TemplateBitmapLoader : BitmapLoader<EditorTemplateModel> {
    private val size = StudioLib.getBottomBarHeight() - StudioLib.getTopBarHeight() * 2
    private val resourceNamePattern = "${StudioLib.getAppContext().packageName}:raw/txt_mask_%1\$s"
    @ColorInt private val tint = Color.WHITE

    override fun load(model: EditorTemplateModel): Bitmap? {
        val context = StudioLib.getAppContext()
        val bitmap = HackBitmapFactory.alloc(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        val templateId = model.id
        val template = TextEditorTemplateStore.getInstance().getTemplate(templateId)
        if (template != null) {
            val cookies = SvgCookies(template.id)
            cookies.setNewColor(tint)
            // getIdentifier returns 0 when no resource matches the formatted name, such as
            // txt_mask_7 for id 7.
            cookies.setResId(context.resources.getIdentifier(String.format(Locale.ENGLISH, resourceNamePattern, templateId.toString()), null, null))
            CookieRenderer.drawSvgCookiesSimple(c, cookies)
        }
        return bitmap
    }
}
