package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import poster.json.TextureBackground
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.utils.CustomStyleBuilder

/**
 * Registers the picked image as a texture, builds an empty style of the image's size on it and
 * records the new pack id on the activity's own intent.
 */
suspend fun processIntentAction(activity: EditorActivity, uri: Uri): Intent {
    val path = ContentUriUtils.resolveFilePath(activity, uri, false)
    // Without a resolvable file path the texture is looked up by its URL form
    val id = if (path == null) {
        val url = ContentUriUtils.resolveFilePath(activity, uri, true)
        TextureRepository.getInstance().addTextureByPath(url)
    } else {
        TextureRepository.getInstance().addCustomTexture(path, uri.toString())
    }

    // The new design's page takes the image's size (a page without one has no size on screen)
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, size) }
    activity.packId =
        CustomStyleBuilder.createCustomStyleWithBackground(TextureBackground(id), size.outWidth, size.outHeight)

    activity.intent.putExtra("PACK_ID", activity.packId)
    // putExtra returns the same object, so the activity's intent itself is returned.
    val intent = activity.intent.putExtra("IS_EMPTY_STYLE", true)

    return intent
}
