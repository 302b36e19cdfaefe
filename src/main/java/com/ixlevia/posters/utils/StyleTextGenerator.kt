/*
 * Turns a string and its placement options into a StyleText record. fitTextLayout picks a font
 * size by rebuilding a StaticLayout until its height meets the bounds height. createStyleText then
 * places the resulting box horizontally by alignment and at the top of the bounds, and copies the
 * color, border, background and layer data across. Fonts are resolved through the project config
 * from StudioLib, both for the typeface used while measuring and for the stored font id.
 * pickFontName chooses a random default font from a preferred list, limited to names that category
 * 0 contains.
 */
package com.ixlevia.posters.utils

import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint

import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.posters.data.style.StyleText

import app.context.StudioLib
import logging.Logger

import java.util.UUID

import kotlin.random.Random

object StyleTextGenerator {

    /**
     * createStyleText stores the value string, not the enum name, in StyleText.alignment.
     */
    enum class Alignment(val value: String) {
        ALIGN_CENTER("center"),
        ALIGN_LEFT("left"),
        ALIGN_RIGHT("right"),
    }

    data class TextWithOptions(val text: String, val options: Options)

    /**
     * Only fontName, textBounds, lineSpacing and alignment affect the fitted layout. Every field
     * also appears in the logged JSON, and most are copied into StyleText.
     */
    data class Options(
        val fontName: String,
        val textBounds: RectF,
        val colorHex: String,
        val colorAlpha: Int = 255,
        val lineSpacing: Float = 1f,
        val alignment: Alignment = Alignment.ALIGN_CENTER,
        val background: Background = Background(),
        val border: Border = Border(),
        val layerIndex: Int,
        val styleWidth: Int,
        val styleHeight: Int,
        val pageIndex: Int
    ) {
        /**
         * shapeType is stored by its ordinal, so reordering DrawFigureBgHelper.ShapeType changes
         * the meaning of saved values.
         */
        data class Background(
            val color: Int = 0x000000,
            val colorAlpha: Int = 128,
            val shapeType: DrawFigureBgHelper.ShapeType = DrawFigureBgHelper.ShapeType.NONE
        )

        data class Border(
            val color: Int = 0x000000,
            val colorAlpha: Int = 255,
            val size: Float = 0f
        )
    }

    /**
     * Delegates to pickFontName, so repeated calls can return different names.
     */
    fun getDefaultFontName(): String {
        return pickFontName()
    }

    fun createStyleText(text: String, options: Options): StyleText {
        val layout = fitTextLayout(text, options)
        // A StaticLayout's width is the width it was built with, here the bounds width truncated
        // to Int, so the box is never wider than non-negative bounds.
        val box = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        val horizontalOffset = when (options.alignment) {
            // Centering splits the leftover width. With bounds left 10 and width 100.6, the layout
            // is 100 wide and the box starts at 10 + 0.3 = 10.3.
            Alignment.ALIGN_CENTER -> (options.textBounds.width() - box.width()) / 2f + options.textBounds.left
            Alignment.ALIGN_LEFT -> options.textBounds.left
            Alignment.ALIGN_RIGHT -> options.textBounds.right - box.width()
        }
        // The box is always pinned to the bounds top, and its height is whatever the fitted layout
        // produced.
        box.offset(horizontalOffset, options.textBounds.top)

        Logger.log("Options ${GsonProvider.getGson().toJson(TextWithOptions(text, options))}")

        // fontSize and lineCount are read from the fitted layout and the paint fitTextLayout
        // mutated, not from options. Each call gets a fresh random UUID.
        return StyleText(
            text = text,
            fontName = options.fontName,
            fontId = getFontId(options.fontName),
            fontSize = layout.paint.textSize,
            x1 = box.left,
            y1 = box.top,
            x2 = box.right,
            y2 = box.bottom,
            color = options.colorHex,
            alignment = options.alignment.value,
            shapeType = options.background.shapeType.ordinal,
            backgroundColor = options.background.color,
            backgroundColorAlpha = options.background.colorAlpha,
            lineSpacing = options.lineSpacing,
            borderColor = options.border.color,
            borderColorAlpha = options.border.colorAlpha,
            borderSize = options.border.size,
            isTextWidthFixed = true,
            lineCount = layout.lineCount,
            layerIndex = options.layerIndex,
            pageIndex = options.pageIndex,
            uuid = UUID.randomUUID()
        )
    }

    /**
     * Grows or shrinks the text size in 0.01 steps until the layout height matches the bounds height.
     */
    @JvmStatic
    fun fitTextLayout(text: String, options: Options): StaticLayout {
        // A fresh paint starts at the platform default text size, which is where the search below
        // begins.
        val textPaint = TextPaint().apply {
            typeface = loadTypeface(options.fontName)
        }
        val areaWidth = options.textBounds.width().toInt()
        val areaHeight = options.textBounds.height().toInt()

        var layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, areaWidth)
            .setLineSpacing(0f, options.lineSpacing).setIncludePad(false).build()

        // Each 0.01 step rebuilds the whole layout, so the cost grows with the distance from the
        // starting size. If a step overshoots, the previous size is rebuilt and kept, so the
        // result never exceeds areaHeight.
        if (areaHeight > layout.height) {
            while (areaHeight > layout.height) {
                textPaint.textSize += 0.01f
                layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, areaWidth)
                    .setLineSpacing(0f, options.lineSpacing).setIncludePad(false).build()
                if (layout.height > areaHeight) {
                    textPaint.textSize -= 0.01f
                    layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, areaWidth)
                        .setLineSpacing(0f, options.lineSpacing).setIncludePad(false).build()
                    break
                }
            }
        } else if (layout.height > areaHeight) {
            // Stops when the height equals areaHeight. If a step drops below it instead, the size
            // is raised back by one step and that layout is returned.
            while (layout.height > areaHeight) {
                textPaint.textSize -= 0.01f
                layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, areaWidth)
                    .setLineSpacing(0f, options.lineSpacing).setIncludePad(false).build()
                if (layout.height < areaHeight) {
                    textPaint.textSize += 0.01f
                    layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, areaWidth)
                        .setLineSpacing(0f, options.lineSpacing).setIncludePad(false).build()
                    break
                }
            }
        }

        // If the first layout already matches areaHeight exactly, neither branch runs and the
        // default size is kept.
        return layout
    }

    /**
     * Looks up the font by the id that getCategoryIdByName returns for the name. A null result
     * falls back to the entry for FontCatalog.defaultLimit.
     */
    private fun getFontId(fontName: String) : Int {
        val fontCatalog = StudioLib.getProjectConfig()
        return (fontCatalog.getFontById(fontCatalog.getCategoryIdByName(fontName))
            ?: fontCatalog.getFontById(FontCatalog.defaultLimit)).id
    }

    /**
     * Uses the same lookup and fallback as getFontId, so the measured typeface and the stored id
     * come from the same catalog entry.
     */
    private fun loadTypeface(fontName: String): Typeface {
        val fontCatalog = StudioLib.getProjectConfig()
        return (fontCatalog.getFontById(fontCatalog.getCategoryIdByName(fontName))
            ?: fontCatalog.getFontById(FontCatalog.defaultLimit)).typeface
    }

    fun pickFontName(): String {
        val allFonts = arrayOf(
            "Blogger Sans-Bold.ttf",
            "Bebas Neue Regular.ttf",
            "NotoSans-Bold.ttf",
            "Lora-Regular.ttf",
            "Oswald-Medium.ttf",
            "Lora-Italic.ttf",
            "Blogger Sans-Italic.ttf",
            "BTitrBold.ttf",
            "Montserrat-Medium.ttf",
            "Montserrat-Regular.ttf",
            "Unbounded-Regular.ttf",
            "Roboto-Medium.ttf",
            "Oswald-Light.ttf"
        )

        // Throws if category 0 has no font list. Entries with a null fileName are ignored when
        // matching.
        val fonts = StudioLib.getProjectConfig().getFontsForCategory(0)!!
        val fontsForCategory = fonts.mapNotNull { it.fileName }.toSet()

        // Picks a random preferred name present in category 0. When none match, randomOrNull gives
        // null, and orEmpty with ifEmpty turn that into a random pick from the whole category.
        return allFonts.filter { fontsForCategory.contains(it) }.randomOrNull().orEmpty().ifEmpty {
            fonts[Random.nextInt(fonts.size)].fileName
        }
    }
}
