/*
 * Writes a bitmap into the destination style pack as the background image of page 0. It then makes
 * that image the page's only layer. `loadPacks` must run first, so that `destPack` and `destStyle`
 * are filled. Any file-system failure throws a plain Exception.
 */
package com.ixlevia.posters.generation

import android.graphics.Bitmap
import app.posters.copy.PosterPackCopier
import com.ixlevia.posters.data.cookie.MaskSettings
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

class MaskedPhotoStyle(srcStyleId: Int, dstStyleId: Int) : PosterPackCopier(srcStyleId, dstStyleId) {
  fun saveMaskedBackground(b: Bitmap) {
    // Must come first, because `destPack` and `destStyle` read below depend on the packs being
    // loaded.
    loadPacks()

    val cacheDir = File(destPack.path, "1")
    cacheDir.mkdirs()
    val background = File(cacheDir, "background.jpg")
    // Any existing background.jpg is replaced, so a second call overwrites the first image rather
    // than failing in createNewFile.
    if (background.exists()) {
      if (!background.delete()) {
        throw Exception("Can't delete background.jpg at: ${background.path}")
      }
    }
    if (!background.createNewFile()) {
      throw Exception("Can't create file: ${background.path}")
    }

    val outputStream = FileOutputStream(background)
    // JPEG quality 90; the stream is closed only after compress returns.
    b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
    outputStream.close()

    // Page size follows the bitmap, so a 1024x768 image makes page 0 1024 by 768 and the layer
    // below covers it exactly.
    val page = destStyle.pages[0] as StylePage
    page.width = b.width
    page.height = b.height

    val files = ArrayList<StyleFile>()
    // One full-page layer of type "MASKED_PHOTO", whose directory path ends with a separator.
    files.add(StyleFile(background.name, "", background.parentFile!!.absolutePath + File.separator, "",
      0f, 0f, page.width.toFloat(), page.height.toFloat(), 0f,
      0f, 0f, 0, 0, "MASKED_PHOTO",
      "", 0, "", 0,
      false, false, 0, false, 0, 0f,
      null, 0, 0, false,
      0f, 0f, 0, 0, 0,
      0, 0f, 0f, 0f, 0f,
      null, MaskSettings(), 0, 0, false))

    // Replaces the page's whole file list, dropping any layers copied before.
    page.files = files
  }
}
