/*
 * Captures List<StyleTextList?>? for Gson when StylePage.SD writes the "textLists" list.
 */
package com.ixlevia.posters.data.style

class StyleTextListsSerialTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleTextList?>?>()
