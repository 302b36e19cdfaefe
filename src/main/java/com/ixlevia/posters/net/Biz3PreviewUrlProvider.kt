/*
 * Builds preview image (.jpg) cache keys and video (.mp4) file names for a package, choosing a
 * scheme from its id. Extended ids get a location next to the package's own path, standard ids get
 * a URL under biz/previews/3/, and other ids get a banner URL keyed by SKU. Each no-suffix method
 * calls its suffix variant with an empty folder.
 */
package com.ixlevia.posters.net

import com.ixlevia.photostudio.data.Package
import com.ixlevia.photostudio.net.CacheKeyGenerator
import com.ixlevia.posters.utils.PosterPackManager
import app.context.StudioLib as PhotoStudioLib

class Biz3PreviewUrlProvider : CacheKeyGenerator() {

    override fun getCacheKey(pack: Package<*>) = getCacheKeyWithSuffix(pack, "")

    /**
     * For extended ids the base is the part of pack.path before the SKU, minus the one separator
     * in front of it. For example, path "packs/abc/data" with SKU "abc" gives indexOf 6 and
     * substring "packs", so the key is "packs/style_previews/style_preview_<id>.jpg". pack.path
     * must contain the SKU at index 1 or later.
     */
    override fun getCacheKeyWithSuffix(pack: Package<*>, folder: String) =
        if (PosterPackManager.isExtendedId(pack.id)) {
            "${pack.path.substring(0, pack.path.indexOf(pack.sku) - 1)}/style_previews/style_preview_${
                pack.id
            }.jpg"
        } else if (PosterPackManager.isStandardId(pack.id)) {
            // A non-empty folder gets a trailing slash if it lacks one, so "x" and "x/" give the
            // same URL; an empty folder adds nothing.
            val realFolder = if (folder.isNotEmpty()) {
                if (!folder.endsWith("/")) "$folder/" else folder
            } else {
                ""
            }
            "http://mirror-two.example/$bizPreview3Path${realFolder}style_preview_${pack.id}.jpg"
        } else {
            // Packages of type 17 use the gif previews location, and the folder is not used there.
            if (PhotoStudioLib.getPackageStore().isPackOfType(pack.id, 17)) {
                "http://mirror-two.example/biz/gif_previews/${pack.sku}.jpg"
            } else {
                "http://mirror-two.example/ps_banners/$folder${pack.sku}.jpg"
            }
        }

    /**
     * The base directory switches to the second mirror only when ALTERNATIVE_CDN_URLS3 is 4; any
     * other value uses the first mirror.
     */
    override fun getBaseDir() = if (PhotoStudioLib.getLibraryConfig().getInt("ALTERNATIVE_CDN_URLS3") == 4) {
        "http://mirror-two.example/previews/"
    } else {
        "http://mirror-one.example/previews/"
    }

    override fun getFileName(pack: Package<*>) = getFileNameWithSuffix(pack, "")

    /**
     * Video names follow the image rules with .mp4, except that the fallback has no type-17 case,
     * so every other id gets the banner URL.
     */
    override fun getFileNameWithSuffix(pack: Package<*>, folder: String) =
        if (PosterPackManager.isExtendedId(pack.id)) {
            "${pack.path.substring(0, pack.path.indexOf(pack.sku) - 1)}/style_previews/style_preview_${
                pack.id
            }.mp4"
        } else if (PosterPackManager.isStandardId(pack.id)) {
            val realFolder = if (folder.isNotEmpty()) {
                if (!folder.endsWith("/")) "$folder/" else folder
            } else {
                ""
            }
            "http://mirror-two.example/$bizPreview3Path${realFolder}style_preview_${pack.id}.mp4"
        } else {
            "http://mirror-two.example/ps_banners/$folder${pack.sku}.mp4"
        }

    companion object {
        private const val bizPreview3Path = "biz/previews/3/"
    }
}
