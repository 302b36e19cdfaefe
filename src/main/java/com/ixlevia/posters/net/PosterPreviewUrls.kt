/*
 * Builds preview image and video locations for a content pack, choosing the source by pack id.
 * Business styles use a file beside the pack on the device, while app styles and other packs get
 * CDN addresses built on ContentUrls.resolve. getFolderPath yields ".jpg" previews and
 * getFolderUrl the matching ".mp4" ones, checking the same cases in the same order. getPackPath
 * and getDownloadUrl call them with an empty folder.
 */
package com.ixlevia.posters.net

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.net.PackPathResolver
import com.ixlevia.posters.utils.LocalStyles
import com.ixlevia.posters.utils.PosterPackManager
import app.posters.copy.StylePathResolver
import app.context.ContentUrls
import app.context.StudioLib
import java.io.File

class PosterPreviewUrls : PackPathResolver() {
    override fun getRootPath(): String {
        return ContentUrls.resolve("https://cdn.content.example/previews/")
    }

    override fun getPackPath(pack: ContentItem<*>): String {
        return getFolderPath(pack, "")
    }

    override fun getDownloadUrl(pack: ContentItem<*>): String {
        return getFolderUrl(pack, "")
    }

    override fun getFolderPath(pack: ContentItem<*>, folder: String): String {
        val packId = pack.packId
        if (PosterPackManager.isBizStyleId(packId)) {
            if (LocalStyles.isEnabled()) {
                // With local styles on, the preview sits in the parent folder of pack.path, so
                // "/x/a/style.json" gives "/x/a/style_preview.jpg".
                val styleJsonPath = pack.path.substringBeforeLast(File.separator) + "/style_preview.jpg"
                // Paths inside the app's own package folder are returned as they are. Other paths
                // are first passed to StylePathResolver, and its uri string is used when one comes
                // back; otherwise the plain path is returned.
                if (!styleJsonPath.contains(StudioLib.getAppContext().getPackageName())) {
                    StylePathResolver.resolveDocumentPath(styleJsonPath)?.uri?.toString()?.let { return it }
                }
                return styleJsonPath
            }
            // The preview lies in the style's own folder, where StylePreviewGenerator writes it.
            return pack.path + "/style_preview_" + packId + ".jpg"
        }
        if (PosterPackManager.isAppStyleId(packId)) {
            // Normalizes the folder so it ends in exactly one slash: "ads" and "ads/" both become
            // "ads/", and an empty folder adds nothing. For example, id 42 gives root +
            // "biz/previews/3/ads/style_preview_42.jpg".
            val fldr = if (folder.isNotEmpty()) {
                if (folder.endsWith("/")) folder else "$folder/"
            } else ""
            return ContentUrls.resolve("https://cdn.content.example/") + DEFAULT_PREVIEWS_PATH + fldr + "style_preview_" + packId + ".jpg"
        }

        // packs of type 17 have GIF previews
        return if (StudioLib.getPacksStore().isPackOfType(packId, 17)) {
            ContentUrls.resolve("https://cdn.content.example/biz/gif_previews/") + pack.sku + ".jpg"
        } else {
            // Here the folder is inserted as given, so a nonempty folder must carry its own
            // trailing slash; the file name is the pack sku.
            ContentUrls.resolve("https://cdn.content.example/ps_banners/") + folder + pack.sku + ".jpg"
        }
    }

    override fun getFolderUrl(pack: ContentItem<*>, folder: String): String {
        val packId = pack.packId
        if (PosterPackManager.isBizStyleId(packId)) {
            if (LocalStyles.isEnabled()) {
                val styleJsonPath = pack.path.substringBeforeLast(File.separator) + "/style_preview.mp4"
                if (!styleJsonPath.contains(StudioLib.getAppContext().getPackageName())) {
                    StylePathResolver.resolveDocumentPath(styleJsonPath)?.uri?.toString()?.let { return it }
                }
                return styleJsonPath
            }
            // The path is cut just before the separator that precedes sku, then a shared
            // "style_previews" folder is added. For example, "/s/abc/data" with sku "abc" and id
            // 42 becomes "/s/style_previews/style_preview_42.mp4".
            return pack.path.substring(0, pack.path.indexOf(pack.sku) - 1) + "/style_previews/style_preview_" + packId + ".mp4"
        }
        if (PosterPackManager.isAppStyleId(packId)) {
            val fldr = if (folder.isNotEmpty()) {
                if (folder.endsWith("/")) folder else "$folder/"
            } else ""
            return ContentUrls.resolve("https://cdn.content.example/") + DEFAULT_PREVIEWS_PATH + fldr + "style_preview_" + packId + ".mp4"
        }

        // Unlike getFolderPath, this method makes no pack-type check, so all remaining packs get
        // an ".mp4" under ps_banners, with folder used as given.
        return ContentUrls.resolve("https://cdn.content.example/ps_banners/") + folder + pack.sku + ".mp4"
    }

    companion object {
        /**
         * Prefix placed between the CDN root and the optional folder for app-style previews, in
         * both the image and the video methods.
         */
        private const val DEFAULT_PREVIEWS_PATH = "biz/previews/3/"
        private const val BIZ_PREVIEWS_PATH = "biz/previews/3/"
        private const val CARDS_PREVIEWS_PATH = "cards/previews/3/"
    }
}
