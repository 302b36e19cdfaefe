/*
 * Fills text cookies with URIs for their font, bubble, text path and three textures, and grants
 * another package read access to most of them. The multi-cookie method runs the single-cookie
 * method on each list element and writes each result back at its index. The single-cookie method
 * mutates and returns the same cookie; a shared local uri holds the URI to grant for each texture
 * section and is cleared between sections.
 */
package com.ixlevia.photostudio.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.core.net.toUri
import app.context.StudioLib
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.data.MultiTextCookie
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.TextCookie
import java.io.File

object TextCookieUriGranter {

    /**
     * Mutates the cookie's list in place and returns the same instance; an empty list leaves it
     * unchanged.
     */
    @JvmStatic
    fun grantMultiTextCookiePermissions(
        context: Context,
        cookie: MultiTextCookie,
        permissionsForPackage: String?
    ): MultiTextCookie {
        repeat(cookie.textCookieList.size) {
            val updatedCookie: TextCookie = grantTextCookiePermissions(
                context,
                cookie.textCookieList[it],
                permissionsForPackage
            )
            cookie.textCookieList.set(it, updatedCookie)
        }
        return cookie
    }

    /**
     * Set URI permissions for text related objects.
     */
    @JvmStatic
    fun grantTextCookiePermissions(
        context: Context,
        cookie: TextCookie,
        permissionsForPackage: String?
    ): TextCookie {

        // An unknown font id falls back to the default font, and the id is rewritten so the cookie
        // names the font actually used.
        val font = StudioLib.getProjectConfig().getFontById(cookie.fontId) ?: StudioLib.getProjectConfig().getDefaultFont()
        cookie.fontId = font.id
        // A stored font URI is set without a grant; otherwise a file path becomes a granted URI;
        // with neither, only the display name and the priority as style are recorded.
        if (DeviceUtils.isContentUriPreferred() && font.uri != null) {
            cookie.setFontUri(font.uri)
        } else if (font.filePath != null) {
            // Asset paths are parsed directly with toUri; other paths become PSFileProvider URIs
            // built with the build number.
            val uri = if (font.isFromAssets) {
                font.filePath!!.toUri()
            } else {
                PSFileProvider.getUriForFile(
                    context,
                    StudioLib.getBuildNumber(),
                    File(font.filePath!!)
                )
            }
            context.grantUriPermission(permissionsForPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cookie.setFontUri(uri)
        } else {
            cookie.setDefaultFontFamily(font.displayName)
            cookie.setDefaultFontStyle(font.priority)
        }

        // -1 means no bubble; otherwise the bubble and its mask URIs are both granted, and the
        // bubble's text color is copied.
        if (cookie.bubbleId != -1) {
            var uri = BubbleStore.getBubbleUri(cookie.bubbleId)
            context.grantUriPermission(permissionsForPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cookie.setBubbleUri(uri)

            uri = BubbleStore.getBubbleMaskUri(cookie.bubbleId)
            context.grantUriPermission(permissionsForPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cookie.setBubbleMaskUri(uri)

            cookie.setBubbleReplacedColor(BubbleStore.getBubbleTextColor(cookie.bubbleId))
        }

        // The text path URI is only granted; the cookie itself is not changed.
        cookie.textPathCookie?.let {
            if (it.textPathUri != null) {
                context.grantUriPermission(permissionsForPackage, it.textPathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        var uri: Uri? = null
        // A custom id prefers its stored URI over its path and gets no grant; another unusable id
        // gets a path URI that is granted; a usable predefined id gets a granted PSFileProvider
        // URI; any other usable id leaves the texture URI unchanged.
        if (!TextureRepository.getInstance().isTextureUsable(cookie.textureId)) {
            if (TextureRepository.isCustomId(cookie.textureId)) {
                val photoPath = TextureRepository.getInstance().getTexture(cookie.textureId).toPhotoPath()
                if (!TextUtils.isEmpty(photoPath.uri)) {
                    cookie.setTextureUri(photoPath.uri.toUri())
                } else if (!TextUtils.isEmpty(photoPath.path)) {
                    cookie.setTextureUri(photoPath.path.toUri())
                }
            } else {
                val path = TextureRepository.getInstance().getTexturePath(cookie.textureId)
                if (path != null) {
                    uri = path.toUri()
                    cookie.setTextureUri(uri)
                }
            }
        } else if (TextureRepository.isPredefinedId(cookie.textureId)) {
            val path = TextureRepository.getInstance().getTexturePath(cookie.textureId)
            uri = PSFileProvider.getUriForFile(
                context,
                StudioLib.getBuildNumber(),
                File(path)
            )
            cookie.setTextureUri(uri)
        }
        // Cleared so the background section starts with nothing to grant.
        if (uri != null) {
            context.grantUriPermission(permissionsForPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri = null
        }

        // Pack textures use the provided resource URI when available, otherwise a path URI, and
        // both are granted; -1 means no background.
        if (TextureRepository.isPackProvided(cookie.backgroundTextureId)) {
            if (TextureRepository.isProvided(cookie.backgroundTextureId)) {
                uri = TextureRepository.getInstance().getResourceUri(cookie.backgroundTextureId).toUri()
                cookie.setBackgroundUri(uri)
            } else {
                val path = TextureRepository.getInstance().getTexturePath(cookie.backgroundTextureId)
                if (path != null) {
                    uri = path.toUri()
                    cookie.setBackgroundUri(uri)
                }
            }
        } else if (cookie.backgroundTextureId != -1) {
            // Custom ids set a URI but never assign uri, so they get no grant.
            if (TextureRepository.isCustomId(cookie.backgroundTextureId)) {
                var photoPath = TextureRepository.getInstance().getTexture(cookie.backgroundTextureId).toPhotoPath()
                // A custom texture without a stored URI is looked up in or inserted into the media
                // store; if that yields null, the raw path is used.
                if (TextUtils.isEmpty(photoPath.uri)) {
                    val contentUri = ContentUriUtils.getOrInsertMediaUri(context, photoPath.path, false)
                    if (contentUri != null) {
                        photoPath = PhotoPath.of(photoPath.path, contentUri.toString())
                    }
                }
                if (!TextUtils.isEmpty(photoPath.uri)) {
                    cookie.setBackgroundUri(photoPath.uri.toUri())
                } else if (!TextUtils.isEmpty(photoPath.path)) {
                    cookie.setBackgroundUri(photoPath.path.toUri())
                }
            } else {
                // An empty or null path sets nothing, so no grant follows.
                val path = TextureRepository.getInstance().getTexturePath(cookie.backgroundTextureId)
                if (!TextUtils.isEmpty(path)) {
                    uri = PSFileProvider.getUriForFile(
                        context,
                        StudioLib.getBuildNumber(),
                        File(path)
                    )
                    cookie.setBackgroundUri(uri)
                }
            }
        }
        // Cleared so the border section starts with nothing to grant.
        if (uri != null) {
            context.grantUriPermission(permissionsForPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri = null
        }

        // Same rules as the background section, applied to the border texture.
        if (TextureRepository.isPackProvided(cookie.borderTextureId)) {
            if (TextureRepository.isProvided(cookie.borderTextureId)) {
                uri = TextureRepository.getInstance().getResourceUri(cookie.borderTextureId).toUri()
                cookie.setTextureBorderUri(uri)
            } else {
                val path = TextureRepository.getInstance().getTexturePath(cookie.borderTextureId)
                if (path != null) {
                    uri = path.toUri()
                    cookie.setTextureBorderUri(uri)
                }
            }
        } else if (cookie.borderTextureId != -1) {
            if (TextureRepository.isCustomId(cookie.borderTextureId)) {
                var photoPath = TextureRepository.getInstance().getTexture(cookie.borderTextureId).toPhotoPath()
                if (TextUtils.isEmpty(photoPath.uri)) {
                    val contentUri = ContentUriUtils.getOrInsertMediaUri(context, photoPath.path, false)
                    if (contentUri != null) {
                        photoPath = PhotoPath.of(photoPath.path, contentUri.toString())
                    }
                }
                if (!TextUtils.isEmpty(photoPath.uri)) {
                    cookie.setTextureBorderUri(photoPath.uri.toUri())
                } else if (!TextUtils.isEmpty(photoPath.path)) {
                    cookie.setTextureBorderUri(photoPath.path.toUri())
                }
            } else {
                val path = TextureRepository.getInstance().getTexturePath(cookie.borderTextureId)
                if (!TextUtils.isEmpty(path)) {
                    uri = PSFileProvider.getUriForFile(
                        context,
                        StudioLib.getBuildNumber(),
                        File(path)
                    )
                    cookie.setTextureBorderUri(uri)
                }
            }
        }
        // No reset is needed here because the method returns next.
        uri?.let { context.grantUriPermission(
            permissionsForPackage,
            it,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        }
        return cookie
    }

}
