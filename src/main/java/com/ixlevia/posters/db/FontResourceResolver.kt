/*
 * Maps each font id to a category: ids PosterFontManager reports as user fonts get FontCatalog's
 * default category, all others its favorite category id.
 */
package com.ixlevia.posters.db

import android.content.Context
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.posters.utils.PosterFontManager

class FontResourceResolver(context: Context) : FontDatabase(context) {

    override fun getFontType(fontId: Int): Int = when {
        PosterFontManager.isUserFontId(fontId) -> FontCatalog.defaultCategory
        else -> FontCatalog.favoriteCategoryId
    }
}
