/*
 * Captures List<StyleFile?>? so Gson reads StylePage's "files" array as StyleFile elements.
 */
package com.ixlevia.posters.data.style

class StyleFileListTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleFile?>?>()
