/*
 * Subclassing TypeToken keeps List<StyleFile?>? past erasure, so StylePage.SD can write "files".
 */
package com.ixlevia.posters.data.style

class StyleFileListSerialTypeToken
    : com.google.gson.reflect.TypeToken<List<StyleFile?>?>()
