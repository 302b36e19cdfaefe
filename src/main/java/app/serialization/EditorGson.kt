/*
 * Builds one shared Gson instance when the object is first accessed, with custom adapters for
 * Operation, two DrawFigureBgHelper enums, text path cookies, Uri, multi-color types and
 * TextCookie. serializeSpecialFloatingPointValues lets NaN and infinite floats be written instead
 * of making Gson throw. A Gson instance keeps no per-call state, so the single instance can be
 * reused across threads.
 */
package app.serialization

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixlevia.photostudio.data.Operation
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.GenericEnumAdapter
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate
import com.ixlevia.photostudio.utils.UriDeSerializer
import com.ixlevia.photostudio.visual.components.TextPathDetails

object EditorGson {

    val gson: Gson = createGson()

    private fun createGson(): Gson {
        return GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Operation::class.java, Operation.DeSerializer())
            .registerTypeAdapter(
                DrawFigureBgHelper.ShapeType::class.java,
                GenericEnumAdapter(DrawFigureBgHelper.ShapeType::class.java, "stName", DrawFigureBgHelper.ShapeType.NONE)
            )
            .registerTypeAdapter(
                DrawFigureBgHelper.DrawType::class.java,
                GenericEnumAdapter(DrawFigureBgHelper.DrawType::class.java, "dtName", DrawFigureBgHelper.DrawType.COLOR)
            )
            .registerTypeAdapter(TextPathDetails.TextPathCookie::class.java, TextPathDetails.TextPathDeSerializer())
            .registerTypeAdapter(Uri::class.java, UriDeSerializer())
            .registerTypeAdapter(TextEditorMagicTemplate.MultiColorType::class.java, TextEditorMagicTemplate.MultiColorTypeAdapter<TextEditorMagicTemplate.MultiColorType>())
            .registerTypeAdapter(TextCookie::class.java, TextCookie.StyleSerializer())
            .create()
    }
}
