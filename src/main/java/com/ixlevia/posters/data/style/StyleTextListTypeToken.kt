/*
 * Captures List<StyleText?>? so Gson reads StylePage's "strings" array as StyleText elements.
 */
package com.ixlevia.posters.data.style

class StyleTextListTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleText?>?>()
