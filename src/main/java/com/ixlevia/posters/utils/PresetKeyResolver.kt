/*
 * Derives a KeyStreamCipher for a style pack and classifies media as poster images or videos. Keys
 * come from NDKBridge().getKey, given either a pack's originalId looked up in the packs store or a
 * pack name taken from a path containing "preset_encoded_". Each call seeds a new cipher with the
 * key's bytes. getStyleKeyFromPhoto sends a PhotoPath to the path or URI variant, and both
 * variants use the same pack-name rules. In the pro version every path- and URI-based method
 * returns null or false, so callers must treat null as "no key".
 */
package com.ixlevia.posters.utils

import android.net.Uri
import android.text.TextUtils
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.data.style.Style
import app.context.StudioLib
import java.io.File
import logging.Logger

object PresetKeyResolver {
    /**
     * Reads the pack id stored under CURRENT_STYLE_ID in remote config on every call and passes it
     * to getStyleKey, so an id with no stored pack gives null.
     */
    @JvmStatic
    fun getCurrentStyleKey(): KeyStreamCipher? =
        getStyleKey(StudioLib.getRemoteConfig().getInt("CURRENT_STYLE_ID"))

    @JvmStatic
    fun getStyleKey(packId: Int): KeyStreamCipher? {
        val pack = StudioLib.getPacksStore().getPack(packId)
        // A missing pack is logged with its id and reported as null rather than thrown.
        if (pack == null) {
            Logger.error(IllegalStateException("p must not be null"), "paclId %s", packId)
            return null
        }
        // The key is derived from the style's originalId, not from packId, so the pack content has
        // to be a Style for the cast to succeed.
        val style = pack.getContent() as Style
        val key = NDKBridge().getKey(style.originalId)
        return KeyStreamCipher(key.toByteArray())
    }

    @JvmStatic
    fun getStyleKeyFromUri(uri: Uri?): KeyStreamCipher? {
        var keyCipher: KeyStreamCipher? = null
        // Only non-pro builds with a non-empty URI path can get a key; every other case returns
        // the null initial value.
        if (AppConstants.isNotProVersion && uri != null && !uri.path.isNullOrEmpty()) {
            val path = uri.path!!
            if (path.contains("preset_encoded_")) {
                var packName: String?
                val file = File(path)
                val name = file.name
                // There are two ways to get the pack name. A file whose name starts with the
                // prefix takes the name of its parent directory, e.g.
                // .../neon/preset_encoded_3.jpg gives neon. Otherwise the name is cut just before
                // the prefix, dropping one separator character, e.g. neon_preset_encoded_3.jpg has
                // i = 5 and gives neon.
                if (name.startsWith("preset_encoded_")) {
                    packName = file.parentFile.name
                } else {
                    val i = name.indexOf("preset_encoded_")
                    packName = name.substring(0, i - 1)
                }

                val key = NDKBridge().getKey(packName)
                keyCipher = KeyStreamCipher(key.toByteArray())
            }
        }
        return keyCipher
    }

    @JvmStatic
    fun getStyleKeyFromPhoto(pp: PhotoPath?): KeyStreamCipher? = when {
        // A non-empty path wins over the URI. A null PhotoPath falls to the else branch, where the
        // null uri reaches getStyleKeyFromUri as null and so yields null.
        !pp?.path.isNullOrEmpty() -> getStyleKeyFromPath(pp?.path)
        else -> getStyleKeyFromUri(pp?.uri?.let(Uri::parse))
    }

    @JvmStatic
    fun getStyleKeyFromPath(path: String?): KeyStreamCipher? {
        // Applies the same pack-name rules as getStyleKeyFromUri, but to a plain file path instead
        // of a URI path.
        if (AppConstants.isNotProVersion && path != null && path.contains("preset_encoded_")) {
            var packName: String?
            val file = File(path)
            val name = file.name
            if (name.startsWith("preset_encoded_")) {
                packName = file.parentFile.name
            } else {
                val i = name.indexOf("preset_encoded_")
                packName = name.substring(0, i - 1)
            }

            val key = NDKBridge().getKey(packName)
            return KeyStreamCipher(key.toByteArray())
        }
        return null
    }

    @JvmStatic
    fun isPosterImage(pp: PhotoPath): Boolean {
        if (AppConstants.isNotProVersion) {
            var imageName: String
            var imageExt: String
            if (!TextUtils.isEmpty(pp.path)) {
                imageName = FileIOTools.extractFileName(pp.path)
                imageExt = FileIOTools.extractFileExt(pp.path)
            } else {
                imageName = ""
                imageExt = ""
            }
            // The URI is consulted only when the path gave no name. Uri.decode turns escapes such
            // as %23 back into '#', so the prefix test below can match.
            if (imageName.isEmpty() && !TextUtils.isEmpty(pp.uri)) {
                val decodedUri = Uri.decode(pp.uri)
                imageName = FileIOTools.extractFileName(decodedUri)
                imageExt = FileIOTools.extractFileExt(decodedUri)
            }

            // A poster image needs a '#' prefix, '_image' in the name and a jpg or jpeg extension
            // in any letter case. For example, the name #7_image with extension JPG matches, while
            // a name without the '#' does not.
            if (imageName.startsWith("#") && imageName.contains("_image") && (imageExt.equals(
                    "jpg",
                    ignoreCase = true
                ) || imageExt.equals("jpeg", ignoreCase = true))
            ) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isPosterVideo(pp: PhotoPath): Boolean {
        if (AppConstants.isNotProVersion) {
            var videoName: String
            var videoExt: String
            if (!TextUtils.isEmpty(pp.path)) {
                videoName = FileIOTools.extractFileName(pp.path)
                videoExt = FileIOTools.extractFileExt(pp.path)
            } else {
                videoName = ""
                videoExt = ""
            }
            if (videoName.isEmpty() && !TextUtils.isEmpty(pp.uri)) {
                val decodedUri = Uri.decode(pp.uri)
                videoName = FileIOTools.extractFileName(decodedUri)
                videoExt = FileIOTools.extractFileExt(decodedUri)
            }

            // Uses the same name test as isPosterImage, including the '_image' marker, but the
            // extension must be mp4 in any letter case.
            if (videoName.startsWith("#") && videoName.contains("_image") && videoExt.equals(
                    "mp4",
                    ignoreCase = true
                )
            ) {
                return true
            }
        }
        return false
    }
}
