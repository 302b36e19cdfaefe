/*
 * Turns a StyleTextList into one text layer per cell, grouped by column UUID, and hands their
 * components to a single TextListComponent that draws, hit tests and edits them. The init block
 * puts a space in empty cells and gives every cell the smallest explicit font size before the
 * layers are built. Touch, pan, resize, history and cookie calls are forwarded to the controller,
 * while the `columns` map holds which cell belongs to which column. rebuildColumns and setColumns
 * rewrite that map and then push it back through setTextComponents. In two-column mode, spacer
 * columns of dotted cells sit between the text columns, and readers of the map skip or keep them
 * by position.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import app.context.StudioLib
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListColumnCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.data.style.StyleTextList
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.TextListHistoryItem
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationDrawer
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.GsonProvider
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.TextLayerFactory
import java.util.UUID

/**
 * Holds the text cells of a list grouped into columns keyed by column UUID and drives them through
 * one TextListComponent controller, which does the drawing, hit testing and touch editing.
 */
class TextListLayer(
    context: Context,
    styleTextList: StyleTextList,
    width: Int,
    height: Int,
    pageWidth: Int,
    pageHeight: Int,
    private val stylePageLayout: StylePageLayout,
    isStudioVersion: Boolean,
    isNewCreated: Boolean = false
) : StyleLayer<StyleTextList, TextListCookie>(context, styleTextList, width, height) {

    /**
     * Kept mutable because onSizeChanged updates it, and cells created later by createEmptyRow or
     * setColumns are built with the current page size.
     */
    private var stylePageWidth = pageWidth
    private var stylePageHeight = pageHeight
    /**
     * The declaration's initializer writes the backing field directly, so the setter, and with it
     * the controller, is only reached on later assignments.
     */
    override var isDrawn: Boolean = false
        set(value) {
            field = value
            controller.setShowBorder(value)
        }

    // When set, a locked layer consumes the touch as soon as it is being edited
    private var consumeLockedTouch = false

    /**
     * mutableMapOf keeps insertion order, and that order is the column order on screen;
     * rebuildColumns and getTextColumns find spacer columns by index parity.
     */
    private var columns = mutableMapOf<UUID, MutableList<StyleTextLayer<*>>>()
    private val controller = TextListComponent(context, width, height)

    /**
     * Used by setColumns to split the layer width between columns.
     */
    private val defaultPadding = StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.text_list_padding).toFloat()

    init {
        isLocked = isStudioVersion
        uuid = style.uuid
        style.animation?.let {
            animation = Animation(it)
        }
        // Cells with empty text get a single space before layers are built; createText does the
        // same for new cells through ifEmpty.
        styleTextList.columns.forEach {
            it.textList.forEach { text ->
                if (text.text.isEmpty()) {
                    text.text = " "
                }
            }
        }
        // All cells share the smallest explicit font size (-1 means "not set")
        val minFontSize = styleTextList.columns.map { column ->
            column.textList
        }.minOf { textList -> textList.filter { it.fontSize != -1f }.minOf { it.fontSize } }

        styleTextList.columns.forEach {
            it.textList.forEach { text ->
                text.fontSize = minFontSize
                val textLayer = TextLayerFactory.createLayer(context, text, width, height, this.stylePageWidth, this.stylePageHeight, isStudioVersion, stylePageLayout, true)

                // Groups the layers by the column's UUID, keeping the cell order within each
                // column.
                if (!columns.contains(it.uuid)) {
                    columns[it.uuid] = ArrayList()
                }
                columns[it.uuid]?.add(textLayer)
            }
        }
        controller.addObserver(stylePageLayout)
        controller.setRotation(style.angle, false)
        // caseState and listType are stored as enum ordinals, so an out-of-range value makes
        // entries[...] throw.
        controller.setCaseStateValue(BaseTextComponent.CaseState.entries[style.caseState])
        controller.listType = TextListType.entries[style.listType]
        controller.setShowUnderlines(style.drawUnderline)
        controller.setShowHighlights(style.drawBorder)
        controller.setTwoColumns(style.drawDots)
        // Hands over the components, not the layers, so the controller only ever sees the
        // TextComponent side of each cell.
        controller.setTextComponents(columns.mapValues { column -> column.value.map { it.component } }, isNewCreated, false)

    }

    /**
     * Builds one spacer column of maxRowCount placeholder cells with dotted text on a black
     * background, at layer index 0 and with no maximum width.
     */
    private fun createEmptyRow(maxRowCount: Int): MutableList<StyleTextLayer<*>> {
        val textList = mutableListOf<StyleTextLayer<*>>()
        for (i in 0 until maxRowCount) {
            val text = Companion.createText(stylePageLayout, 0, "................", null, false, styleBgColor = Color.BLACK)
            val textLayer = TextLayerFactory.createLayer(context, text, width, height, stylePageWidth, stylePageHeight, isLocked, stylePageLayout, true)
            textList.add(textLayer)
        }
        return textList
    }

    override fun hitTest(event: MotionEvent): Boolean = controller.isInsideBounds(event)

    override fun onTouchDown(event: MotionEvent): Boolean = controller.isTouchOnHandleOrItem(event)

    /**
     * Interactive layers forward every non-MOVE event to the controller and never consume it.
     */
    override fun onTouchMove(event: MotionEvent): Boolean {
        if (isInteractive) {
            if (event.action != MotionEvent.ACTION_MOVE && controller.onTouchEvent(event)) {
                // evaluated for its side effect only, the touch is never consumed here
                isEditing
            }
            return false
        }
        // A locked layer with consumeLockedTouch set consumes every event while editing, whatever
        // the controller returns, and otherwise ignores it without calling the controller. Without
        // that flag, events reach the controller only while editing and count as consumed when the
        // controller handles them.
        return if (isLocked) {
            if (consumeLockedTouch) {
                if (isEditing) {
                    controller.onTouchEvent(event)
                    true
                } else {
                    false
                }
            } else {
                isEditing && controller.onTouchEvent(event)
            }
        } else {
            // An unlocked layer always gives the event to the controller first, because &&
            // short-circuits left to right, but reports it as consumed only while editing.
            controller.onTouchEvent(event) && isEditing
        }
    }

    override val rawBounds: RectF get() = controller.boundingRect

    override fun getLayerState(): LayerCallbacks? = controller

    /**
     * Ignores other history item types and items that belong to another style UUID.
     */
    override fun applyHistory(item: BaseStyleHistoryItem?) {
        if (item is TextListHistoryItem) {
            if (item.styleItem.uuid == style.uuid) {
                applyCookie(item.cookie)
                controller.invalidate()
            }
        }
    }

    /**
     * Cell cookies are matched to components by column id and row index. A missing column or an
     * index past the column's end gives a null component, and that cookie is skipped.
     */
    override fun applyCookie(cookie: Any) {
        if (cookie is TextListCookie) {
            animation = cookie.animation?.let { Animation(it) }
            controller.setRotationAngleValue(cookie.angle)
            controller.listType = TextListType.entries[cookie.listType]
            controller.setShowUnderlines(cookie.drawUnderline)
            controller.setShowHighlights(cookie.drawBorder)
            cookie.columnCookies.forEach { columnCookie ->
                columnCookie.textCookies.forEachIndexed { index, textCookie ->
                    val component = columns[columnCookie.columnId]?.getOrNull(index)?.component
                    columns[columnCookie.columnId]?.forEach {
                        // The cookie class is chosen by the component type: poster layers take the
                        // posters TextCookie, and editor components take the photostudio one.
                        if ((component is PosterTextLayer) && (textCookie is TextCookie)) {
                            component.applyCookie(textCookie, false)
                        } else if ((component is TextEditorComponent) && (textCookie is com.ixlevia.photostudio.data.TextCookie)) {
                            component.applyCookie(textCookie)
                        }
                    }
                }
            }
            // Case state is applied after the cells, then the layout is recomputed. rebuildColumns
            // last adds or removes spacer columns only when drawDots differs from the controller's
            // current mode.
            controller.setCaseState(BaseTextComponent.CaseState.entries[cookie.caseState], false)
            controller.updateLayout()
            rebuildColumns(cookie.drawDots)
        }
    }

    override fun draw(canvas: Canvas) {
        // Animation applies only to an active layer whose animation has an effect. A finished
        // animation with no transition draws directly, progress -1 draws nothing, and any other
        // progress draws one frame through the cached bitmap.
        if (isActive && animation != null && animation!!.hasEffect()) {
            val currentAnimation = animation
            if (currentAnimation!!.progress == 1f && !currentAnimation.hasTransition()) {
                controller.draw(canvas)
            } else if (currentAnimation.progress == -1f) {
                return
            } else {
                AnimationDrawer.drawFrame(currentAnimation, canvas, controller.boundingRect, cachedBitmap) { c: Canvas -> controller.draw(c) }
            }
        } else {
            controller.draw(canvas)
        }
    }

    override fun onPan(left: Float, top: Float) {
        controller.setPosition(left, top)
    }

    /**
     * Every cell layer gets the new sizes before the controller relayouts with applyPageSize.
     */
    override fun onSizeChanged(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        super.onSizeChanged(width, height, stylePageWidth, stylePageHeight)
        this.stylePageWidth = stylePageWidth
        this.stylePageHeight = stylePageHeight
        columns.values.forEach {
            it.forEach {
                it.width = width
                it.height = height
                it.pageWidth = stylePageWidth
                it.pageHeight = stylePageHeight
            }
        }
        controller.applyPageSize(width, height, stylePageWidth, stylePageHeight)
    }

    // In two-column mode every second column is a dotted spacer between the text columns
    fun rebuildColumns(draw: Boolean) {
        // The first component's cookie is captured before the map changes and is passed on, so the
        // rebuilt components can take it as their template.
        val cookie = controller.getFirstComponent().cookie
        if (draw && !controller.isTwoColumns()) {
            // Throws NoSuchElementException on an empty map. Example: A, B, C with 3, 5 and 2 rows
            // becomes A, S1, B, S2, C, where each spacer has 5 rows under a new random UUID.
            val maxRowCount = columns.maxOf { it.value.size }
            val columnsCopy = columns.toMutableMap()
            columns.clear()
            columnsCopy.entries.forEachIndexed { index, (key, value) ->
                columns[key] = value
                if (index < columnsCopy.size - 1) {
                    columns[UUID.randomUUID()] = createEmptyRow(maxRowCount)
                }
            }
            columnsCopy.clear()
        } else if (!draw && controller.isTwoColumns()) {
            val emptyRowsUuidList = mutableListOf<UUID>()
            // Removes the odd positions between the first and last keys. Example: A, S1, B, S2, C
            // drops indices 1 and 3.
            columns.keys.forEachIndexed { index, uuid ->
                if (index > 0 && index < columns.size - 1 && index % 2 == 1) {
                    emptyRowsUuidList.add(uuid)
                }
            }
            emptyRowsUuidList.forEach {
                columns.remove(it)
            }
        } else {
            // When the requested mode already matches, the controller is left untouched.
            return
        }
        // The centre is read before switching modes and passed along, so the rebuilt list keeps
        // its position.
        val centerBeforeRebuild = controller.getCenterPoint()
        controller.setTwoColumns(draw)
        controller.setTextComponents(columns.mapValues { column -> column.value.map { it.component } }, false, true, cookie, centerBeforeRebuild)
    }

    override fun toJson(savePath: Boolean, isForEditor: Boolean): JsonObject {
        val styleJson = JsonObject()
        val columnsJson = JsonArray()
        columns.forEach {
            val columnJson = JsonObject().apply {
                add("uuid", JsonPrimitive(it.key.toString()))
                val textListJson = JsonArray()
                it.value.forEach { textLayer ->
                    val text = textLayer.toJson(savePath, isForEditor)
                    text.addProperty("columnId", it.key.toString())
                    textListJson.add(text)
                }
                add("textList", textListJson)
            }
            columnsJson.add(columnJson)
        }
        // The columns are stored as a JSON string rather than a nested array. In two-column mode
        // the spacer columns are included.
        styleJson.addProperty("columns", columnsJson.toString())
        styleJson.addProperty("angle", controller.rotationAngle)
        // The pivot is saved as the bounding box centre in pixels, whereas getCookie stores it as
        // a fraction of the page.
        styleJson.addProperty("pivotX", controller.boundingRect.centerX())
        styleJson.addProperty("pivotY", controller.boundingRect.centerY())
        styleJson.addProperty("caseState", controller.caseState.ordinal)
        styleJson.addProperty("listType", controller.listType.ordinal)
        styleJson.addProperty("drawUnderline", controller.isShowingUnderlines())
        styleJson.addProperty("drawBorder", controller.isShowingHighlights())
        styleJson.addProperty("drawDots", controller.isTwoColumns())
        animation?.let { styleJson.add("animation", GsonProvider.getGson().toJsonTree(it)) }
        styleJson.addProperty("layerIndex", style.layerIndex)
        styleJson.addProperty("pageIndex", style.pageIndex)
        // The style UUID is written only for the editor.
        if (isForEditor) {
            styleJson.addProperty("uuid", style.uuid.toString())
        }
        return styleJson
    }

    override val rect: RectF get() = rawBounds

    val controllerView:TextListComponent get() = controller

    /**
     * Snapshots a copy of the style together with the current cookie.
     */
    override fun createHistoryItem(event: String): BaseStyleHistoryItem = TextListHistoryItem(event, style.copy(), isDrawn, getCookie())

    override fun getCookie(withLastOffset: Boolean): TextListCookie {
        return TextListCookie(
            columns.map { column -> TextListColumnCookie(column.key, column.value.map { styleText -> styleText.getCookie(withLastOffset) }) },
            controller.rotationAngle,
            controller.boundingRect.centerX() / controller.pageWidth.toDouble(),
            controller.boundingRect.centerY() / controller.pageHeight.toDouble(),
            controller.caseState.ordinal,
            controller.listType.ordinal,
            controller.isShowingUnderlines(),
            controller.isShowingHighlights(),
            controller.isTwoColumns(),
            uuid,
            animation
        )
    }

    /**
     * An angle that is not a multiple of 90 is first snapped to 0. Otherwise 0, 90 and 180 step to
     * 90, 180 and 270, and 270 wraps to 0.
     */
    fun rotateQuarter() {
        if (controller.rotationAngle % 90 != 0f) {
            controller.setRotation(0f, true)
        }
        controller.setRotation((controller.rotationAngle + 90) % 360, true)
    }

    fun getTextColumns(): ArrayList<TextColumn> = ArrayList<TextColumn>().run {
        // In two-column mode only even indices are kept, which drops the spacer columns. Each cell
        // carries its component's isMoving flag.
        columns.entries.filterIndexed { index, _ -> if (controller.isTwoColumns()) index % 2 == 0 else true }.forEach {
            add(TextColumn(it.value.map { TextCell(it.component.text, it.component.isMoving) }.toMutableList(), it.key))
        }
        this
    }

    fun setColumns(list: List<TextColumn>) {
        // Integer maths with padding on both sides of every gap. Example: width 1000, padding 10
        // and 3 columns give (1000 - 80) / 3 = 306. An empty list divides by zero.
        val defaultWidth = (width - (2 * defaultPadding.toInt() * (list.size + 1))) / list.size
        val oldCookie = controller.getFirstComponent().cookie
        columns.clear()
        val maxRowCount = list.maxOf { it.textList?.size ?: 0 }
        // The row counter runs across all columns and is used as each new cell's layer index, so
        // the indices are unique across the whole list.
        var row = 0
        list.forEachIndexed { index, textColumn ->
            val textList = mutableListOf<StyleTextLayer<*>>()
            // For PRICE lists, the second column takes the font of the first cell in the
            // controller's last group and is right aligned. It still reads the groups from before
            // this rebuild, because only the map has been cleared.
            val fontId = if (controller.listType == TextListType.PRICE && index == 1) {
                controller.componentGroups.values.last()[0].fontId
            } else {
                -1
            }
            val alignment = if (controller.listType == TextListType.PRICE && index == 1) "right" else "left"
            textColumn.textList?.forEach {
                val text = Companion.createText(stylePageLayout, row, it.text, defaultWidth, it.isSelected, fontId = fontId, alignment = alignment)
                val textLayer = TextLayerFactory.createLayer(context, text, width, height, stylePageWidth, stylePageHeight, isLocked, stylePageLayout, true)
                textList.add(textLayer)
                row++
            }
            // Every column must carry a UUID, or !! throws.
            columns[textColumn.uuid!!] = textList
            // Spacers are inserted only if the list is already in two-column mode, and each is
            // sized to the longest incoming column.
            if (controller.isTwoColumns() && index < list.size - 1) {
                columns[UUID.randomUUID()] = createEmptyRow(maxRowCount)
            }
        }
        // The old first-component cookie is passed as the template for the new components.
        controller.setTextComponents(columns.mapValues { column -> column.value.map { it.component } }, false, true, oldCookie)
    }

    companion object {
        /**
         * Inside `with`, stylePageWidth and stylePageHeight are read from the StylePageLayout, not
         * from this layer. A loaded style pack can replace the requested background colour through
         * resolveBackgroundColor.
         */
        fun createText(
            stylePageLayout: StylePageLayout,
            layerIndex: Int,
            text: String,
            maxWidth: Int?,
            isTextCellSelected: Boolean,
            fontName: String = "JustOldFashion",
            fontId: Int = -1,
            alignment: String = "left",
            styleBgColor: Int = -1,
        ): StyleText = with(stylePageLayout) {
            var bgColor = styleBgColor
            stylePack?.let { bgColor = resolveBackgroundColor(it.content as Style, bgColor) }

            StyleText.createTextWithColor(
                text.ifEmpty { " " },
                stylePageWidth,
                stylePageHeight,
                layerIndex,
                0,
                bgColor,
                maxWidth,
                fontName,
                fontId,
                alignment,
                isTextCellSelected
            )
        }

        /**
         * Builds a cookie straight from a saved style without creating layers, and passes no
         * animation.
         */
        fun createCookie(styleText: StyleTextList, width: Int, height: Int, standardWidth: Int, standardHeight: Int): TextListCookie {
            return TextListCookie(
                styleText.columns.map { column -> TextListColumnCookie(
                    column.uuid, column.textList.map {
                        StyleTextLayer.createTextCookie(it, width, height, standardWidth, standardHeight)
                    }) },
                styleText.angle,
                (styleText.pivotX * (if (standardWidth == 0) 1f else width.toFloat() / standardWidth)).toDouble() / width,
                (styleText.pivotY * (if (standardHeight != 0) height.toFloat() / standardHeight else 1f)).toDouble() / height,
                styleText.caseState,
                styleText.listType,
                styleText.drawUnderline,
                styleText.drawBorder,
                styleText.drawDots,
                styleText.uuid
            )
        }
    }
}
