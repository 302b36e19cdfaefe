/*
 * Places a poster's title and body text on the first page of the copied style, fitting each into a
 * rectangle at a font size whose limits come from the page's shorter side. It offers three public
 * strategies, each calling loadPacks first and handling the title before the text: the largest
 * area found in text mode, areas found in photo mode (cached per instance), and a fixed stack in
 * the lower half of the page. tryFitText is the shared step that generates a StyleText for a
 * rectangle and accepts or rejects it by font size. Accepted results go onto the page's strings
 * through addToPage, and the PlacedText is marked placed so later strategies skip it.
 */
package com.ixlevia.posters.generation

import android.graphics.Rect
import android.graphics.RectF
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.utils.StyleTextGenerator
import com.ixlevia.posters.utils.StyleTextGenerator.Alignment
import com.ixlevia.posters.utils.StyleTextGenerator.Options
import com.ixlevia.posters.utils.StyleTextGenerator.Options.Background
import com.ixlevia.posters.utils.StyleTextGenerator.Options.Border
import app.posters.copy.PosterPackCopier
import java.util.Comparator
import java.util.Locale
import kotlin.math.max
import kotlin.random.Random

/**
 * The texts list is wrapped into PlacedText entries, so placement state lives here, not in the
 * caller's Text objects; stylePalette may be null, and then every colour falls back to 0.
 */
class PosterTextPlacer(
    originalStyleId: Int,
    newStyleId: Int,
    texts: List<Text>,
    private val stylePalette: ColorPalette?
) : PosterPackCopier(originalStyleId, newStyleId) {

    /**
     * One PlacedText per input Text, in input order; only the first entry of each type is ever
     * used.
     */
    private val texts: MutableList<PlacedText>
    /**
     * Photo-mode areas, null until detectPhotoAreas runs once; placed areas are removed from it so
     * the second loop in placeTextInPhotoAreas cannot reuse them.
     */
    private var freeAreas: MutableList<Rect>? = null
    /**
     * Read from page 0 on every access, so changes to that page's size are seen at once.
     */
    private val pageHeight: Int
        get() = firstPage().height
    private val pageWidth: Int
        get() = firstPage().width

    init {
        this.texts = texts.mapTo(ArrayList(texts.size)) { PlacedText(it) }
    }

    /**
     * Holds the placement outcome of one Text: styledText is the latest generated StyleText, area
     * the rectangle tryFitText accepted, and fontSize stays 0 until a strategy records it after
     * placing.
     */
    class PlacedText(val text: Text) {
        var styledText: StyleText? = null
        var placed: Boolean = false
        var area: RectF? = null
        var fontSize: Float = 0f
    }

    // Orders areas from the largest to the smallest
    class AreaComparator : Comparator<Rect> {
        /**
         * The arguments are swapped into the metrics, so a larger area sorts first: area0 100 and
         * area1 50 give compareValues(50, 100), a negative result.
         */
        override fun compare(area0: Rect, area1: Rect): Int {
            val metric0 = area1.width() * area1.height()
            val metric1 = area0.width() * area0.height()
            return compareValues(metric0, metric1)
        }
    }

    /**
     * Body text limits are 1/40 and 1/35 of the shorter page side; for a 1000x1500 page that is 25
     * to about 28.6.
     */
    private fun textMinFontSize(): Float {
        val s = minOf(pageWidth, pageHeight)
        return s / 40f
    }

    private fun textMaxFontSize(): Float {
        val s = minOf(pageWidth, pageHeight)
        return s / 35f
    }

    /**
     * Title limits are 1/30 and 1/25 of the shorter side, so above the body range; for a 1000x1500
     * page that is about 33.3 to 40.
     */
    private fun titleMinFontSize(): Float {
        val s = minOf(pageWidth, pageHeight)
        return s / 30f
    }

    private fun titleMaxFontSize(): Float {
        val s = minOf(pageWidth, pageHeight)
        return s / 25f
    }

    /**
     * Builds a StyleText for page 0 sized to the whole style, with layerIndex set to the highest
     * layerIndex already on the page (0 when it has no files or strings).
     */
    private fun createText(
        text: String,
        area: RectF,
        fontName: String,
        colorHex: String,
        background: Background,
        border: Border,
        alignment: Alignment
    ): StyleText {
        val generator = StyleTextGenerator
        val w = pageWidth
        val h = pageHeight
        val layerIndex = maxElementId()

        val options = Options(
            fontName = fontName,
            textBounds = area,
            colorHex = colorHex,
            alignment = alignment,
            background = background,
            border = border,
            layerIndex = layerIndex,
            styleWidth = w,
            styleHeight = h,
            pageIndex = 0
        )

        return generator.createStyleText(text, options)
    }

    /**
     * Returns a strip with area's left and right edges and innerArea's height, aligned to area's
     * top; innerBottomArea below does the same aligned to the bottom.
     */
    private fun innerTopArea(area: RectF, innerArea: RectF): RectF {
        val top = area.top
        val bottom = area.top + innerArea.height()
        return RectF(area.left, top, area.right, bottom)
    }

    private fun innerBottomArea(area: RectF, innerArea: RectF): RectF {
        val top = area.bottom - innerArea.height()
        val bottom = area.bottom
        return RectF(area.left, top, area.right, bottom)
    }

    private fun insetRect(area: Rect): RectF? {
        val areaF = RectF(area)
        return insetArea(areaF)
    }

    /**
     * Rejects areas narrower than half the page width or shorter than 1/20 of its height, using
     * integer division. The inset is width/20, capped at a tenth of the area's height. The passed
     * RectF is modified in place and a copy is returned. Example on a 1000-wide page: an 800x300
     * area gets inset min(50, 30) = 30 and becomes 740x240.
     */
    private fun insetArea(area: RectF): RectF? {
        val w = pageWidth
        val h = pageHeight
        if (area.width() < w / 2) {
            return null
        }
        if (area.height() < h / 20) {
            return null
        }
        var inset = w / 20f
        if (inset > area.height() / 10f) inset = area.height() / 10f
        area.left += inset
        area.top += inset
        area.bottom -= inset
        area.right -= inset
        return RectF(area)
    }

    /**
     * The result lies from width/10 inclusive to width/5 exclusive, e.g. 100 to 199 for a
     * 1000-wide page.
     */
    fun randomIndent(): Int {
        return Random.nextInt(pageWidth / 10, pageWidth / 5)
    }

    private fun logArea(area: RectF) {
        val message = String.format(
            Locale.ENGLISH,
            "TP: area left: %d top %d right %d bottom %d w: %d, h: %d",
            area.left.toInt(),
            area.top.toInt(),
            area.right.toInt(),
            area.bottom.toInt(),
            area.width().toInt(),
            area.height().toInt()
        )
        println(message)
    }

    @Throws(Exception::class)
    fun placeTextAnyPosition(): Boolean {
        loadPacks()
        println("TP: try to set texts to ANY position")

        var oneTextIsPlaced = false
        val title = findTextByType(texts, Text.Type.TITLE)
        val text = findTextByType(texts, Text.Type.TEXT)
        if (title != null && !title.placed) {
            // Without a palette the colour is 0, which colorToHex turns into "#000000".
            val colorHex = colorToHex(stylePalette?.text1Color ?: 0)
            if (placeTextInFreeArea(
                    title,
                    titleMinFontSize(),
                    titleMaxFontSize(),
                    Alignment.ALIGN_CENTER,
                    colorHex
                )
            ) {
                oneTextIsPlaced = true
            }
        }
        if (text != null && !text.placed) {
            println("TP: try to set TEXT to ANY position...")
            val colorHex = colorToHex(stylePalette?.text2Color ?: 0)
            var textMaxFontSize = textMaxFontSize()
            val titleFontSize = title?.fontSize ?: 0f
            if (title != null && title.placed && titleFontSize != 0f && titleFontSize < textMaxFontSize) {
                textMaxFontSize = titleFontSize
            }
            val message = "TP: text min " + textMinFontSize() + " and max " + textMaxFontSize
            println(message)
            return placeTextInFreeArea(
                text, textMinFontSize(),
                textMaxFontSize, Alignment.ALIGN_LEFT, colorHex
            ) || oneTextIsPlaced
        }
        return oneTextIsPlaced
    }

    /**
     * Runs text-mode detection anew on each call, takes the largest area and uses only its bottom
     * half. For example, an area with top 200 and height 601 gives a text rectangle starting at
     * 200 + 300 = 500. detectAreas returning null throws here.
     */
    private fun placeTextInFreeArea(
        ta: PlacedText,
        minFontHeight: Float,
        maxFontHeight: Float,
        alignment: Alignment,
        colorHex: String
    ): Boolean {
        val algorithm = FreeAreaDetectAlgorithm(
            destStyle,
            FreeAreaDetectAlgorithm.Mode.MODE_TEXTS
        )
        val areas = algorithm.detectAreas()!!
        if (areas.isNotEmpty()) {
            val area = areas.sortedWith(AreaComparator())[0]
            val message = "TP: any position areas found: " + areas.size
            println(message)
            logArea(RectF(area))
            val textArea = Rect(area.left, area.top + area.height() / 2, area.right, area.bottom)
            // An area touching the left page edge gets a random left indent, which narrows the
            // text rectangle from the left.
            if (textArea.left == 0) {
                textArea.left = randomIndent()
                val message = "TP: set left offset: " + textArea.left
                println(message)
            }
            // This strategy always uses a fixed rectangle background and a half-transparent white
            // border of size 0.1, not palette colours.
            val background = Background(
                color = 0xFF0000FF.toInt(),
                shapeType = DrawFigureBgHelper.ShapeType.RECTANGLE,
            )
            val border = Border(
                color = 0xFFFFFFFF.toInt(),
                colorAlpha = 127,
                size = 0.1f
            )
            val fn = StyleTextGenerator.getDefaultFontName()
            if (tryFitText(ta, minFontHeight, maxFontHeight, RectF(textArea), fn, colorHex,
                    background, border, alignment)) {
                val styledText = ta.styledText!!
                addToPage(styledText)
                ta.placed = true
                ta.fontSize = styledText.fontSize
                return true
            }
        }
        return false
    }

    @Throws(Exception::class)
    fun placeTextInPhotoAreas(): Boolean {
        loadPacks()
        detectPhotoAreas()
        var oneTextIsPlaced = false
        val titleTextArea = findTextByType(texts, Text.Type.TITLE)
        val textArea = findTextByType(texts, Text.Type.TEXT)
        if (titleTextArea != null && !titleTextArea.placed) {
            // Removing from freeAreas while iterating is followed by break, so the iterator never
            // advances after the removal.
            for (area in freeAreas!!) {
                val insetArea = insetRect(area) ?: continue
                val fn = StyleTextGenerator.getDefaultFontName()
                val colorHex = colorToHex(stylePalette?.text1Color ?: 0)
                if (tryFitText(
                        titleTextArea, titleMinFontSize(), titleMaxFontSize(),
                        insetArea, fn, colorHex
                    )
                ) {
                    val styleTextFit = titleTextArea.area
                    freeAreas!!.remove(area)

                    if (textArea != null && !textArea.placed) {
                        // hasLargeFreeArea uses the same thresholds as insetArea, so false means
                        // no remaining area could take the text on its own.
                        if (!hasLargeFreeArea()) {
                            println("TP: can't set TEXT, try to move TITLE up")
                            // The title is moved to the top of insetArea with the height
                            // tryFitText accepted, and the part below becomes the text's candidate
                            // area.
                            val titleArea = innerTopArea(insetArea, styleTextFit!!)
                            val remaining = remainingArea(insetArea, titleArea, true)
                            if (remaining != null) {
                                println("TP: set TEXT into bottom area")
                                val bottomArea = insetArea(remaining)
                                // In this squeezed layout the text uses the title's colour
                                // (text1Color) rather than text2Color.
                                if (bottomArea != null && tryFitText(
                                        textArea, textMinFontSize(),
                                        textMaxFontSize(), bottomArea, fn, colorHex, alignment = Alignment.ALIGN_LEFT)
                                            ) {
                                    // The title is regenerated only when the text fits below it;
                                    // otherwise the styledText from the first fit, covering the
                                    // whole inset area, is added unchanged.
                                    titleTextArea.styledText = createText(
                                        titleTextArea.text.text,
                                        titleArea,
                                        fn,
                                        colorHex,
                                        Background(),
                                        Border(),
                                        Alignment.ALIGN_CENTER
                                    )
                                    addToPage(textArea.styledText!!)
                                    textArea.placed = true
                                } else {
                                    println("TP: can't fit TEXT to bottom area")
                                }
                            } else {
                                println("TP: can't set TEXT in bottom area")
                            }
                        }
                    }
                    // The title is added in every successful branch, after the text when the
                    // squeeze worked.
                    addToPage(titleTextArea.styledText!!)
                    titleTextArea.placed = true
                    val styledText = titleTextArea.styledText
                    titleTextArea.fontSize = styledText!!.fontSize
                    oneTextIsPlaced = true
                    break
                }
            }
        }
        if (textArea != null && !textArea.placed) {
            // Iterates over a copy, because an area is removed from freeAreas before the break.
            for (area in freeAreas!!.toTypedArray()) {
                val insetArea = insetRect(area) ?: continue
                val fn = StyleTextGenerator.getDefaultFontName()
                val fontColorHex = colorToHex(stylePalette?.text2Color ?: 0)
                if (tryFitText(
                        textArea, textMinFontSize(), textMaxFontSize(),
                        insetArea, fn, fontColorHex, alignment = Alignment.ALIGN_LEFT)
                ) {
                    println("TP: set TEXT in a separated area")
                    oneTextIsPlaced = true
                    addToPage(textArea.styledText!!)
                    textArea.placed = true
                    freeAreas!!.remove(area)
                    break
                }
            }
        }
        return oneTextIsPlaced
    }

    /**
     * Generates text for the area first. When its font size exceeds maxFontSize, the height is
     * scaled by maxFontSize/fontSize and re-centred before a second generation. Example: height
     * 200, size 50, max 40 gives height 160. On success the result and the used area are stored on
     * the PlacedText, but nothing is added to the page.
     */
    fun tryFitText(
        text: PlacedText,
        minFontSize: Float,
        maxFontSize: Float,
        area: RectF,
        fontName: String,
        colorHex: String,
        background: Background = Background(),
        border: Border = Border(),
        alignment: Alignment = Alignment.ALIGN_CENTER,
    ): Boolean {
        var styleText = createText(
            text.text.text,
            area,
            fontName,
            colorHex,
            background,
            border,
            alignment,
        )
        val fontSize = styleText.fontSize
        var fitArea = area
        if (fontSize > maxFontSize) {
            println("TP: text size is too big, reduce area, fSize: $fontSize")
            val newHeight = (fitArea.height() * (maxFontSize / fontSize)).toInt()
            fitArea = centerVertically(fitArea, newHeight)
            styleText = createText(
                text.text.text,
                fitArea,
                fontName,
                colorHex,
                background,
                border,
                alignment,
            )
            val message = "TP: new title size: " + styleText.fontSize
            println(message)
        }
        // The test uses the first pass's size; when min is at most max, a shrunk area never fails
        // it, so this only rejects areas where no shrinking was done.
        if (fontSize < minFontSize) {
            println("TP: font size is small, don't use this area")
            return false
        }
        text.styledText = styleText
        text.area = fitArea
        return true
    }

    @Throws(Exception::class)
    fun layoutTitleAndText(): Boolean {
        loadPacks()
        val oneTextIsPlaced = placeTitleAndTextStacked()
        return oneTextIsPlaced
    }

    /**
     * The alpha byte is dropped and six uppercase hex digits remain, e.g. 0xFF12AB34 gives
     * "#12AB34".
     */
    private fun colorToHex(color: Int): String {
        return String.format("#%06X", color and 0xFFFFFF)
    }

    /**
     * Splits the page at half its height and stacks the title and then the text in the lower half,
     * each bottom-aligned in its inset area. Example for 1000x1500: the lower half
     * (0,750,1000,1500) is inset by 50 to (50,800,950,1450). A title 100 high then sits at
     * (50,1350,950,1450), and the text tries (50,800,950,1350) inset again to (100,850,900,1300).
     */
    private fun placeTitleAndTextStacked(): Boolean {
        val areas = splitArea(pageArea(), pageHeight / 2)
        val titleArea = findTextByType(texts, Text.Type.TITLE)
        val textArea = findTextByType(texts, Text.Type.TEXT)
        var oneTextIsPlaced = false
        var remaining: RectF? = null
        if (titleArea != null && !titleArea.placed) {
            val ta = insetArea(areas[1])
            if (ta != null) {
                val fn = StyleTextGenerator.getDefaultFontName()
                val colorHex = colorToHex(stylePalette?.text1Color ?: 0)
                // A palette border colour of 0 means no palette border, and the default Border is
                // used.
                val border = if (stylePalette != null && stylePalette.borderColor1 != 0) {
                    Border(stylePalette.borderColor1, 127, 0.1f)
                } else Border()
                if (tryFitText(
                        titleArea, titleMinFontSize(), titleMaxFontSize(), ta, fn, colorHex,
                        border = border
                    )) {
                    val titleAreaFit = titleArea.area!!
                    val titleBounds = innerBottomArea(ta, titleAreaFit)
                    // areas[1] was already inset in place by insetArea, so the remaining part
                    // above the title starts at the inset top edge.
                    remaining = remainingArea(areas[1], titleBounds, false)
                    oneTextIsPlaced = true
                    logArea(titleBounds)
                    titleArea.styledText = createText(
                        titleArea.text.text,
                        titleBounds,
                        fn,
                        colorHex,
                        Background(),
                        border,
                        Alignment.ALIGN_CENTER
                    )
                    addToPage(titleArea.styledText!!)
                    titleArea.placed = true
                    val styledText = titleArea.styledText
                    titleArea.fontSize = styledText!!.fontSize
                }
            }
        }
        // The text is tried only when the title was placed in this call, because remaining is set
        // nowhere else.
        if (textArea != null && !textArea.placed && remaining != null) {
            val ta = insetArea(remaining)
            if (ta != null) {
                val fn = StyleTextGenerator.getDefaultFontName()
                val colorHex = colorToHex(stylePalette?.text2Color ?: 0)
                val border = if (stylePalette != null && stylePalette.borderColor2 != 0) {
                    Border(stylePalette.borderColor2, 127, 0.1f)
                } else Border()
                if (tryFitText(
                        textArea, textMinFontSize(), textMaxFontSize(),
                        ta, fn, colorHex,
                        border = border
                    )) {
                    val textAreaFit = textArea.area
                    val textBounds = innerBottomArea(ta, textAreaFit!!)
                    textArea.styledText = createText(
                        textArea.text.text,
                        textBounds,
                        fn,
                        colorHex,
                        Background(),
                        border,
                        Alignment.ALIGN_CENTER
                    )
                    addToPage(textArea.styledText!!)
                    textArea.placed = true
                    val styledText = textArea.styledText
                    textArea.fontSize = styledText!!.fontSize
                    oneTextIsPlaced = true
                }
            }
        }
        return oneTextIsPlaced
    }

    /**
     * Half the height is taken with integer division, so odd heights lose one pixel: 161 yields a
     * rectangle 160 high around the same centre.
     */
    private fun centerVertically(f: RectF, height: Int): RectF {
        val center = (f.bottom + f.top) / 2
        val top = center - height / 2
        val bottom = center + height / 2
        val area = RectF(f)
        area.top = top
        area.bottom = bottom
        return area
    }

    /**
     * When the page's strings is null or not a mutable list, a fresh empty ArrayList is set on the
     * page before adding.
     */
    private fun addToPage(styleText: StyleText) {
        val page = firstPage()
        var list = page.strings
        if (list !is MutableList<StyleText>) {
            list = ArrayList()
            page.strings = list
        }
        list.add(styleText)
    }

    /**
     * A type with no entry counts as placed, so an empty texts list gives true.
     */
    fun allTextsPlaced(): Boolean {
        val title = findTextByType(texts, Text.Type.TITLE)
        if (title != null && !title.placed) return false
        val text = findTextByType(texts, Text.Type.TEXT)
        if (text != null && !text.placed) return false
        return true
    }

    private fun detectPhotoAreas() {
        if (freeAreas == null) {
            val algorithm = FreeAreaDetectAlgorithm(
                destStyle,
                FreeAreaDetectAlgorithm.Mode.MODE_PHOTOS
            )
            // Detection runs only the first time; a null result leaves freeAreas null, and the
            // later freeAreas!! in placeTextInPhotoAreas then throws.
            val areas = algorithm.detectAreas()
            freeAreas = areas
            val message = "TP: found areas: " + areas?.size
            println(message)
        }
    }

    /**
     * Returns null when the inner strip has the same height as the area. Otherwise it returns the
     * part below the strip when innerAtTop is true and the part above it when false.
     */
    private fun remainingArea(area: RectF, innerArea: RectF, innerAtTop: Boolean): RectF? {
        if (area.height() == innerArea.height()) {
            return null
        }
        if (innerAtTop) {
            val top = area.top + innerArea.height()
            return RectF(area.left, top, area.right, area.bottom)
        }
        val bottom = area.bottom - innerArea.height()
        return RectF(area.left, area.top, area.right, bottom)
    }

    /**
     * Only area's width and height are used; both halves start at x 0, split at y = h.
     */
    private fun splitArea(area: RectF, h: Int): Array<RectF> {
        val a0 = RectF(0f, 0f, area.width(), h.toFloat())
        val a1 = RectF(0f, h.toFloat(), area.width(), area.height())
        return arrayOf(a0, a1)
    }

    private fun firstPage(): StylePage {
        return destStyle.pages[0]
    }

    private fun maxElementId(): Int {
        val page = firstPage()
        val fileMaxId = page.files?.maxOfOrNull { it.layerIndex } ?: 0
        val textMaxId = page.strings?.maxOfOrNull { it.layerIndex } ?: 0
        return max(fileMaxId, textMaxId)
    }

    /**
     * Returns the first entry of the given type, so later entries of the same type are never
     * placed.
     */
    private fun findTextByType(texts: List<PlacedText>, type: Text.Type): PlacedText? {
        for (tt in texts) {
            if (tt.text.type == type) return tt
        }
        return null
    }

    private fun pageArea(): RectF {
        return RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())
    }

    private fun hasLargeFreeArea(): Boolean {
        for (area in freeAreas!!) {
            if (area.width() >= pageWidth / 2 && area.height() >= pageHeight / 20) {
                return true
            }
        }
        return false
    }
}
