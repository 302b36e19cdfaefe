/*
 * Captures List<StyleTextList?>? so Gson reads StylePage's "textLists" array as StyleTextList
 * elements.
 */
package com.ixlevia.posters.data.style

class StyleTextListsTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleTextList?>?>()
