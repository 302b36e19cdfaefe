/*
 * Builds one shared Gson for poster data with the same text path, DrawFigureBgHelper enum and Uri
 * adapters as the editor instance, plus an adapter for Animation; it registers nothing for
 * Operation, TextCookie or multi-color types.
 */
package app.serialization

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.GenericEnumAdapter
import com.ixlevia.photostudio.utils.UriDeSerializer
import com.ixlevia.photostudio.visual.components.TextPathDetails
import com.ixlevia.posters.ui.animation.Animation

object PosterGson {

    /**
     * JvmStatic makes the getter a static method on PosterGson, so Java callers reach it without
     * going through INSTANCE.
     */
    @JvmStatic
    val gson: Gson = createGson()

    private fun createGson(): Gson {
        return GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(TextPathDetails.TextPathCookie::class.java, TextPathDetails.TextPathDeSerializer())
            .registerTypeAdapter(
                DrawFigureBgHelper.ShapeType::class.java,
                GenericEnumAdapter(DrawFigureBgHelper.ShapeType::class.java, "stName", DrawFigureBgHelper.ShapeType.NONE)
            )
            .registerTypeAdapter(
                DrawFigureBgHelper.DrawType::class.java,
                GenericEnumAdapter(DrawFigureBgHelper.DrawType::class.java, "dtName", DrawFigureBgHelper.DrawType.COLOR)
            )
            .registerTypeAdapter(Uri::class.java, UriDeSerializer())
            .registerTypeAdapter(Animation::class.java, Animation.Companion.SD())
            .create()
    }
}
