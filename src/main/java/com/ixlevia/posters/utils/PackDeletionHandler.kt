/*
 * Handles a pack callback for a pack id. For app packages, masked image entries in the style
 * become free photos bounded by their masks, the mask files are deleted, and the updated
 * descriptor is written back. Any other pack is matched to a store by its type number, and that
 * store reloads it.
 */
package com.ixlevia.posters.utils

import android.graphics.Matrix
import android.graphics.RectF
import app.context.StudioLib
import app.filter.FilterManager
import svg.MaskUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TextTemplateCache
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.packs.PackCallback
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import java.io.File

class PackDeletionHandler : PackCallback {
    override fun onValue(packId: Int) {
        val packs = StudioLib.getPacksStore()
        val pack = packs.getPack(packId)
        if (pack is AppPackage) {
            val appPack = pack
            // Works on a deep copy, so the pack's loaded content stays unchanged and only the copy
            // is serialized below.
            val style = (appPack.content as Style).deepCopy()
            var changed = false
            for (page in style.pages) {
                    page.strings?.forEach { text -> StudioLib.getProjectConfig().getFontByName(appPack.path + text.fontName) }
                    if (page.watermark != null) {
                        StudioLib.getProjectConfig().getFontByName(appPack.path + page.watermark!!.fontName)
                    }
                // Изображения с маской становятся свободными фото в границах маски, файл маски удаляется
                page.files = page.files.map { file ->
                    if (file.maskName.isNotEmpty()
                        && file.name.startsWith("#")
                        && file.name.contains("_image")
                        && file.name.endsWith(".png")) {
                        // Only entries with a mask and a name such as "#3_image.png" qualify: a
                        // leading "#", containing "_image" and ending in ".png". An entry whose
                        // mask fails to load is kept as it is.
                        val banner = MaskUtils.loadImageSource(StudioLib.getContext(), file.path + file.maskName)
                        if (banner != null) {
                           // The mask path is built at the page size, and its exact bounds are
                           // then taken.
                           val path = MaskUtils.createPath(banner, page.width, page.height)
                            val angle = MaskUtils.getRotation(banner)
                             val rect = RectF()
                            path.computeBounds(rect, true)
                            val matrix = Matrix()
                           // Rotating about the centre, enlarging by 1% and mapping gives the
                           // axis-aligned box of the turned mask: a 100×50 box turned 90° becomes
                           // 50×100, then 50.5×101.
                           matrix.postRotate(angle, rect.centerX(), rect.centerY())
                            matrix.postScale(1.01f, 1.01f, rect.centerX(), rect.centerY())
                           matrix.mapRect(rect)

                              // The mask file is deleted once per converted entry, and changed
                              // makes sure the descriptor is written afterwards.
                              val file2= File(file.path + file.maskName)
                                file2.delete()
                            changed = true
                                file.copy(
                                    maskName = "",
                                    x1 = rect.left,
                                    y1 = rect.top,
                                    x2 = rect.right,
                                    y2 = rect.bottom,
                                    typeName = "FREE_PHOTO"
                                )

                        } else {
                            file
                        }
                    } else {
                        file
                    }
                }.toMutableList()
            }
            if (changed) {
                // Persists the modified copy as JSON under the pack path, then resets the pack.
                CustomStyleBuilder.writeDescriptorJson(appPack.path, App.getGson().toJson(style), packId)
                appPack.reset()
            }
        } else if (packs.isPackOfType(packId, 4)) {
            // Each other pack type number leads to its own store reload.
            StickersStore.getInstance().loadPack(packId)
        } else if (packs.isPackOfType(packId, 8)) {
            StudioLib.getProjectConfig().removeFont(packId)
            TextTemplateCache.getInstance().addShuffledTemplates(packId)
        } else if (packs.isPackOfType(packId, 5)) {
            TextureRepository.getInstance().loadPack(packId)
        } else if (packs.isPackOfType(packId, 0)) {
            FilterManager.getInstance().reloadCategory(packId)
        }
    }
}
