/*
 * Turns a picked URI into a texture-backed style pack and records the new pack id on the
 * activity's intent.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.net.Uri
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.utils.CustomStyleBuilder
import poster.json.TextureBackground

internal fun EditorActivity.resolveIntentPack(uri: Uri): Intent {
    val path = ContentUriUtils.resolveFilePath(this@resolveIntentPack, uri, false)
    val textureId =
        if (path == null) {
            TextureRepository.getInstance().addTextureByPath(
                ContentUriUtils.resolveFilePath(this@resolveIntentPack, uri, true)
            )
        } else {
            TextureRepository.getInstance().addCustomTexture(path, uri.toString())
        }
    packId = CustomStyleBuilder.createStyleFromPack(TextureBackground(textureId))
    intent.putExtra("PACK_ID", packId)
    // Marks the style as empty; putExtra returns the same intent, so the caller receives the
    // activity's own intent.
    return intent.putExtra("IS_EMPTY_STYLE", true)
}
