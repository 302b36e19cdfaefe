/*
 * Builds one shared Gson instance when the object is first used and returns it from getGson. All
 * style, cookie and animation data is then read and written with the same custom adapters and
 * settings.
 */
package com.ixlevia.posters.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixlevia.posters.data.cookie.MaskSettings
import com.ixlevia.posters.data.cookie.MaskSettingsSerializer
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.cookie.PhotoAdjustmentsSerializer
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleShape
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.data.style.StyleWatermark
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.PhotoAnimation

object GsonProvider {
    /**
     * HTML escaping is off, so characters such as < and & stay literal. NaN and infinite floats
     * are written instead of throwing, and lenient parsing accepts relaxed JSON. Each SD or
     * serializer adapter replaces reflection only for the exact class it is registered for.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues()
        .registerTypeAdapter(Style::class.java, Style.Companion.SD())
        .registerTypeAdapter(StyleFile::class.java, StyleFile.Companion.SD())
        .registerTypeAdapter(PhotoAdjustments::class.java, PhotoAdjustmentsSerializer())
        .registerTypeAdapter(MaskSettings::class.java, MaskSettingsSerializer())
        .registerTypeAdapter(StyleText::class.java, StyleText.Companion.SD())
        .registerTypeAdapter(StylePage::class.java, StylePage.Companion.SD())
        .registerTypeAdapter(StyleWatermark::class.java, StyleWatermark.Companion.SD())
        .registerTypeAdapter(StyleBackground::class.java, StyleBackground.Companion.SD())
        .registerTypeAdapter(Animation::class.java, Animation.Companion.SD())
        .registerTypeAdapter(PhotoAnimation::class.java, PhotoAnimation.Companion.SD())
        .registerTypeAdapter(SaveParams::class.java, SaveParams.Companion.SD())
        .registerTypeAdapter(StyleTextList::class.java, StyleTextList.Companion.SD())
        .registerTypeAdapter(TextListColumn::class.java, TextListColumn.Companion.SD())
        .registerTypeAdapter(StyleShape::class.java, StyleShape.Companion.SD())
        .setLenient()
        .create()

    @JvmStatic
    fun getGson(): Gson = gson
}
