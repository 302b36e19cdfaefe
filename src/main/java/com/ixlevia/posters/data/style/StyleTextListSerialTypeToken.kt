/*
 * Captures List<StyleText?>? for Gson when StylePage.SD writes the "strings" list.
 */
package com.ixlevia.posters.data.style

class StyleTextListSerialTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleText?>?>()
