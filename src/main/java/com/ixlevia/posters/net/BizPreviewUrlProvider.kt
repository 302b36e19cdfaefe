/*
 * Builds preview image cache keys and video file names for a package with the same three-way
 * choice by extended, standard or other id. Here, standard-id previews come from biz/previews/ on
 * the content host, and type-17 gif previews come from that host as well. The base directory is
 * one fixed mirror and reads no configuration.
 */
package com.ixlevia.posters.net

import com.ixlevia.photostudio.data.Package
import com.ixlevia.photostudio.net.CacheKeyGenerator
import com.ixlevia.posters.utils.PosterPackManager
import app.context.StudioLib as PhotoStudioLib

class BizPreviewUrlProvider : CacheKeyGenerator() {

    override fun getCacheKey(pack: Package<*>) = getCacheKeyWithSuffix(pack, "")

    override fun getCacheKeyWithSuffix(pack: Package<*>, folder: String): String = if (PosterPackManager.isExtendedId(pack.id)) {
            "${pack.path.substring(0, pack.path.indexOf(pack.sku) - 1)}/style_previews/style_preview_${
                pack.id
            }.jpg"
        } else if (PosterPackManager.isStandardId(pack.id)) {
            // Normalizes a non-empty folder to end in "/" so it joins cleanly with the file name;
            // an empty folder adds nothing.
            val realFolder = if (folder.isNotEmpty()) {
                if (!folder.endsWith("/")) "$folder/" else folder
            } else {
                ""
            }
            "http://content-host.example/$bizPreviewPath${realFolder}style_preview_${pack.id}.jpg"
        } else {
            // In the banner branch the folder is inserted unchanged, unlike the standard branch;
            // for example, folder "x" and SKU "s" give ps_banners/xs.jpg.
            if (PhotoStudioLib.getPackageStore().isPackOfType(pack.id, 17)) {
                "http://content-host.example//biz/gif_previews/${pack.sku}.jpg"
            } else {
                "http://mirror-two.example/ps_banners/$folder${pack.sku}.jpg"
            }
        }

    override fun getBaseDir() = "http://mirror-two.example/previews/"

    override fun getFileName(pack: Package<*>) = getFileNameWithSuffix(pack, "")

    /**
     * Same selection as the cache key, with .mp4 names and no type-17 case in the fallback.
     */
    override fun getFileNameWithSuffix(pack: Package<*>, folder: String) = if (PosterPackManager.isExtendedId(pack.id)) {
            "${pack.path.substring(0, pack.path.indexOf(pack.sku) - 1)}/style_previews/style_preview_${pack.id}.mp4"
        } else if (PosterPackManager.isStandardId(pack.id)) {
            val realFolder = if (folder.isNotEmpty()) {
                if (!folder.endsWith("/")) "$folder/" else folder
            } else {
                ""
            }
            "http://content-host.example/$bizPreviewPath${realFolder}style_preview_${pack.id}.mp4"
        } else {
            "http://mirror-two.example/ps_banners/$folder${pack.sku}.mp4"
        }

    companion object {
        private const val bizPreviewPath = "biz/previews/"
    }
}
