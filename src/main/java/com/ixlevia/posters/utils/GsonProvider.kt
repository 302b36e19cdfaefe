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
     * Built once on first access to GsonProvider. Each listed class is paired with its own
     * serializer instance, and adding a type here changes JSON handling for every caller of
     * getGson.
     */
    private val gson = GsonBuilder().e().f()
        .d(Style::class.java, Style.Companion.SD())
        .d(StyleFile::class.java, StyleFile.Companion.SD())
        .d(PhotoAdjustments::class.java, PhotoAdjustmentsSerializer())
        .d(MaskSettings::class.java, MaskSettingsSerializer())
        .d(StyleText::class.java, StyleText.Companion.SD())
        .d(StylePage::class.java, StylePage.Companion.SD())
        .d(StyleWatermark::class.java, StyleWatermark.Companion.SD())
        .d(StyleBackground::class.java, StyleBackground.Companion.SD())
        .d(Animation::class.java, Animation.Companion.SD())
        .d(PhotoAnimation::class.java, PhotoAnimation.Companion.SD())
        .d(SaveParams::class.java, SaveParams.Companion.SD())
        .d(StyleTextList::class.java, StyleTextList.Companion.SD())
        .d(TextListColumn::class.java, TextListColumn.Companion.SD())
        .d(StyleShape::class.java, StyleShape.Companion.SD())
        .g()
        .b()

    /**
     * Returns the same shared instance on every call. A Gson instance can be used from several
     * threads.
     */
    @JvmStatic
    fun getGson(): Gson = gson
}
