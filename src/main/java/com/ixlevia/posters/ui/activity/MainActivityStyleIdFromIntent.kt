/*
 * Creates a custom style with a textured background from intent extras and returns its id.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import app.context.StudioLib
import com.ixlevia.posters.utils.CustomStyleBuilder
import poster.json.TextureBackground

internal suspend fun styleIdFromIntent(intent: Intent): Int {
    // Missing extras default to -1 for the texture and dimension id and to 0 for width and height.
    // The colour comes from the NEW_STYLE_COLOR remote config value.
    val texture = TextureBackground(intent.getIntExtra("styleTextureExtra", -1),
        StudioLib.getRemoteConfig().getInt("NEW_STYLE_COLOR"))
    val width = intent.getIntExtra("styleWidthExtra", 0)
    val height = intent.getIntExtra("styleHeightExtra", 0)
    val dimensionId = intent.getIntExtra("styleDimensionIdExtra", -1)

    return CustomStyleBuilder.createCustomStyleWithBackground(texture, width, height, dimensionId)
}
