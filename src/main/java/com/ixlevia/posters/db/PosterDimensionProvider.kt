/*
 * Overrides the inherited font-type lookup so that pack fonts get the default tab id and all other
 * fonts get the system font id.
 */
package com.ixlevia.posters.db

import android.content.Context
import com.ixlevia.posters.utils.FontManager

class PosterDimensionProvider(context: Context) : FontDatabaseHelper(context) {

    override fun getFontType(fontId: Int): Int {
        // Pack membership is checked with the posters FontManager, but both returned ids come from
        // the photostudio FontManager.
        return if (FontManager.isPackFont(fontId)) {
            com.ixlevia.photostudio.utils.FontManager.DEFAULT_TAB_ID
        } else {
            com.ixlevia.photostudio.utils.FontManager.SYSTEM_FONT_ID
        }
    }

}
