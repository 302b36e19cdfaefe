/*
 * Captures List<StyleShape?>? so Gson reads StylePage's "shapes" array as StyleShape elements.
 */
package com.ixlevia.posters.data.style

class StyleShapeListTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleShape?>?>()
