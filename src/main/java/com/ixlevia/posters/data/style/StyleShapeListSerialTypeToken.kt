/*
 * Captures List<StyleShape?>? for Gson when StylePage.SD writes the "shapes" list.
 */
package com.ixlevia.posters.data.style

class StyleShapeListSerialTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleShape?>?>()
