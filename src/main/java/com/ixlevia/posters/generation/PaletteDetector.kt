/*
 * Builds a `ColorPalette` for a new poster style in one of two ways. `execute` loads both packs
 * and reads the source style: text colors from its strings, a background from a "fill" file, and
 * background and border colors from its main image through native palette detection. It then
 * samples the destination style's first masked layer and finally renders a swatch image.
 * `detectFromGeneratedBackground` instead derives text colors from a generated bitmap by
 * complementary hues. Every step shares `palette`, where 0 marks an empty slot. Some steps fill
 * only empty slots; others overwrite.
 */
package com.ixlevia.posters.generation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.graphics.ColorUtils
import app.posters.copy.PosterPackCopier
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.posters.data.style.StylePage
import androidx.core.math.MathUtils
import androidx.palette.graphics.Palette
import java.io.File

class PaletteDetector(originalStyleId: Int, newStyleId: Int) : PosterPackCopier(originalStyleId, newStyleId) {
  /**
   * Read by callers after detection; never replaced, only its fields change.
   */
  val palette: ColorPalette = ColorPalette()

  /**
   * Scales the alpha channel by `alpha` and clamps it to 0..255. For example, alpha 255 times 0.5
   * gives 127, while the RGB channels are kept.
   */
  private fun withAlpha(color: Int, alpha: Float): Int {
    return Color.argb(
            MathUtils.clamp((Color.alpha(color) * alpha).toInt(), 0, 255),
            Color.red(color), Color.green(color), Color.blue(color)
    )
  }

  /**
   * Fills the first empty text slot and ignores the color once both are set, so the third and
   * later strings have no effect.
   */
  private fun assignTextColor(color: Int) {
    if (palette.text1Color == 0) {
      palette.text1Color = color
    } else if (palette.text2Color == 0) {
      palette.text2Color = color
    }
  }

  private fun clampUnit(value: Float): Float {
    return MathUtils.clamp(value, 0f, 1f)
  }

  /**
   * Draws a 500x500 swatch: the background, or white if unset; the first border color as a 100 px
   * top band; a label per text color; and the footer as a 100 px bottom band. It saves it as
   * "colors" under the default save path. Errors are only printed, so detection never fails here.
   */
  private fun savePaletteImage() {
    println("::::colors in palette: background: ${palette.backgroundColor}  decor: ${palette.borderColor1} text 1: ${palette.text1Color} text 2: ${palette.text2Color}")
    try {
      val bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
      if (palette.backgroundColor != 0) bitmap.eraseColor(palette.backgroundColor) else bitmap.eraseColor(0xFFFFFFFF.toInt())
      val canvas = Canvas(bitmap)
      val paint = Paint()
      if (palette.borderColor1 != 0) {
        paint.color = palette.borderColor1
        canvas.drawRect(0f, 0f, 500f, 100f, paint)
      }
      if (palette.text1Color != 0) {
        paint.color = palette.text1Color
        canvas.drawText("Text 1 color is set", 10f, 10f, paint)
      } else {
        paint.color = 0xFF000000.toInt()
        canvas.drawText("Text 1 color is NOT set", 10f, 10f, paint)
      }
      if (palette.text2Color != 0) {
        paint.color = palette.text2Color
        canvas.drawText("Text 2 color is set", 10f, 110f, paint)
      } else {
        paint.color = 0xFF000000.toInt()
        canvas.drawText("Text 2 color is NOT set", 10f, 110f, paint)
      }
      if (palette.footerColor != 0) {
        paint.color = palette.footerColor
        canvas.drawRect(0f, 400f, 500f, 500f, paint)
      }
      val savePath = FileIOTools.getDefaultSavePath()
      val path = FileIOTools.save2file(bitmap, savePath, "colors", null)
      println("::::SAVED to : $path")
    } catch (e: Exception) {
      println("::::Error: $e")
    }
  }

  /**
   * Every file whose name contains "fill" overwrites `backgroundColor`, so the last match wins.
   * `Color.parseColor` throws on a value it cannot parse.
   */
  private fun detectBackgroundFromOriginal() {
    println("::::detect background color from original background....")
    val page = sourceStyle.pages[0] as StylePage
    for (file in page.files) {
      if (file.name.contains("fill")) {
        val path = File(file.path, file.name).path
        val color = readFillColor(path)
        if (color != null) {
          palette.backgroundColor = Color.parseColor(color)
          println("::::color detected: $color")
        } else {
          println("::::can't find color in ${file.name}")
        }
      }
    }
  }

  /**
   * Uses only the first layer with a non-empty mask name, then stops. The footer is always
   * replaced by the dominant color, or left unchanged if none. Detected colors 1 to 3 fill text 1,
   * text 2 and border 1 only where those are still 0.
   */
  private fun detectColorsFromDst() {
    val page = destStyle.pages[0] as StylePage
    for (file in page.files) {
      println("::::dst file: ${file.name}")
      if (file.maskName.isNotEmpty()) {
        val bgFile = File(file.path, file.name)
        println("::::working with dst file: ${bgFile.path}")
        val bmp = BitmapUtils.loadBitmapForSize(PhotoPath.ofPath(bgFile.path), 500)
        val colors = IntArray(5)
        val count = NDKBridge().detectBitmapPalette(bmp, colors, 5)
        println("::::colors detected $count")
        // `bmp!!` throws here if the image could not be loaded.
        val p = extractPalette(bmp!!)
        if (p != null) palette.footerColor = p.getDominantColor(0)
        if (count > 1 && palette.text1Color == 0) palette.text1Color = colors[1]
        if (count > 2 && palette.text2Color == 0) palette.text2Color = colors[2]
        if (count > 3 && palette.borderColor1 == 0) palette.borderColor1 = colors[3]
        break
      }
    }
  }

  /**
   * Only the two named image files are sampled. Color 0 overwrites the background and color 1
   * overwrites border 1, even if earlier steps set them.
   */
  private fun detectColorsFromBackgroundImage() {
    println("::::detect colors from the background image of original")
    val page = sourceStyle.pages[0] as StylePage
    for (file in page.files) {
      if (file.name == "#1_image01.jpg" || file.name == "#1_image1.jpg") {
        val bgFile = File(file.path, file.name)
        println("::::try to detect colors from bitmap: ${bgFile.path}")
        val bmp = BitmapUtils.loadBitmapForSize(PhotoPath.ofPath(bgFile.path), 500)
        val colors = IntArray(5)
        val count = NDKBridge().detectBitmapPalette(bmp, colors, 5)
        println("::::colors detected $count")
        if (count > 0) palette.backgroundColor = colors[0]
        if (count > 1) palette.borderColor1 = colors[1]
      } else {
        println("::::not background: ${file.name}")
      }
    }
  }

  /**
   * Each string's color is parsed, and the first two fill the text slots in order. With no
   * strings, nothing changes.
   */
  private fun detectTextColors() {
    println("::::detectTextsFromOriginalTexts...")
    val page = sourceStyle.pages[0] as StylePage
    page.strings?.forEach { st ->
      println("::::Text color found: ${st.color}")
      val color = Color.parseColor(st.color)
      assignTextColor(color)
    }
  }

  /**
   * Returns the palette the library generates for this bitmap.
   */
  private fun extractPalette(bitmap: Bitmap): Palette? {
    return Palette.from(bitmap).generate()
  }

  /**
   * Needs at least two detected colors, or the palette is left untouched. Each text color is the
   * lighter candidate from `complementaryPair` for detected colors 0 and 1. It overwrites any
   * previous value.
   */
  fun detectFromGeneratedBackground(bitmap: Bitmap) {
    println("::::detectFromGeneratedBack2...")
    val colors = IntArray(32)
    val count = NDKBridge().detectBitmapPalette(bitmap, colors, 32)
    println("::::colors detected $count")
    if (count < 2) {
      println("::::can't detect color palette")
      return
    }
    val (text1, border1) = complementaryPair(colors[0])
    val (text2, border2) = complementaryPair(colors[1])
    palette.text1Color = text1
    palette.text2Color = text2
    println("::::color text 1: ${palette.text1Color}")
    println("::::is light color 1: ${isLightColor(palette.text1Color)}")
    println("::::color text 2: ${palette.text2Color}")
    println("::::is light color 2: ${isLightColor(palette.text2Color)}")
    println("::::border color 1: ${palette.borderColor1}")
    println("::::is light border 1: ${isLightColor(palette.borderColor1)}")
    println("::::border color 2: ${palette.borderColor2}")
    println("::::is light border 2: ${isLightColor(palette.borderColor2)}")
  }

  /**
   * Order matters: later steps fill only the slots still empty or overwrite earlier ones, as noted
   * on each. The source steps run only when a source style was loaded.
   */
  fun execute() {
    loadPacks()

    if (sourceStyle != null) {
      detectTextColors()
      detectBackgroundFromOriginal()
      detectColorsFromBackgroundImage()
    }
    detectColorsFromDst()

    savePaletteImage()
  }

  /**
   * Returns the text after "fill:" up to the next ";", trimmed, from the first line containing
   * "fill:#". For example, `style="fill:#ff8800;stroke:none"` yields "#ff8800". Returns null if no
   * line matches.
   */
  fun readFillColor(filePath: String): String? {
    val file = File(filePath)
    file.useLines { lines ->
      for (line in lines) {
        if (line.contains("fill:#")) {
          return line.substringAfter("fill:").substringBefore(";").trim()
        }
      }
    }
    return null
  }

  /**
   * Rotates the hue by 180 degrees and keeps the saturation. It then returns a lighter candidate
   * (lightness +0.5) and a darker one (lightness −0.5), each clamped to 0..1. For pure red (0°, 1,
   * 0.5), the hue becomes 180 and the candidates are white (lightness 1) and black (lightness 0).
   */
  fun complementaryPair(backgroundColor: Int): Pair<Int, Int> {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(backgroundColor, hsl)

    val complementaryHue = (hsl[0] + 180f) % 360f

    val hsl1 = floatArrayOf(
      complementaryHue,
      hsl[1],
      clampUnit(hsl[2] + 0.5f)
    )
    val hsl2 = floatArrayOf(
      complementaryHue,
      hsl[1],
      clampUnit(hsl[2] - 0.5f)
    )

    val cand1 = ColorUtils.HSLToColor(hsl1)
    val cand2 = ColorUtils.HSLToColor(hsl2)

    // A factor of 1 keeps alpha; HSL conversion yields an opaque color, so both stay fully opaque.
    return withAlpha(cand1, 1f) to withAlpha(cand2, 1f)
  }

  /**
   * Weighted RGB luminance on a 0..1 scale. White gives 1.0, gray 128 gives about 0.502 (light),
   * and gray 127 gives about 0.498 (dark).
   */
  fun isLightColor(color: Int): Boolean {
    val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return luminance > 0.5
  }
}
