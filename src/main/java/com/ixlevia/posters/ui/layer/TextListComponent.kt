/*
 * Lays out groups of text components as a list on a page, where each entry of componentGroups is a
 * column and each component in a group is a row. Touch input enters through onTouchEvent and goes
 * to down, move, up and pinch handlers, which pick a corner resize, a bottom-left rotation, a
 * per-column width drag, a pinch or a plain move. Every geometric change ends by running
 * layoutComponents, updateBounds, updateLayoutState and updateHandles in that order, so the
 * component bounds, boundingRect, the rotated polygon and the handle rects stay consistent.
 * Styling setters change the components and then call invalidate, which notifies Observable
 * observers. draw paints components, checkboxes, underlines, highlights and the frame under the
 * current rotation.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.ixlevia.photostudio.data.TransformedPolygon
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.RotationGestureDetector
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer
import com.ixlevia.photostudio.utils.extensions.toggleCaseState
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.TextListType
import app.context.StudioLib
import app.ui.callbacks.DismissListener
import app.ui.callbacks.TextSizeListener
import java.util.Observable
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Extends java.util.Observable, so any redraw request reaches observers through invalidate. The
 * size and dismiss listeners come from the context only when it implements those interfaces;
 * otherwise they stay null and their callbacks are skipped.
 */
class TextListComponent(
    context: Context, val pageWidth: Int, val pageHeight: Int
) : Observable(), LayerCallbacks, RotationGestureDetector.OnRotationListener {

    /**
     * Holds boundingRect as a rotated polygon, plus one extra point per column. It drives hit
     * testing in isInsideBounds, handle placement and the minX/minY values used by alignToRect.
     */
    private val pageState = TransformedPolygon()
    /**
     * updateHandles rebuilds the four corner handle rects around the polygon corners. Top-left and
     * bottom-right start a resize, bottom-left starts a rotation, and top-right is only checked by
     * isTouchOnHandleOrItem.
     */
    private val handleTopLeft = RectF()
    private val handleTopRight = RectF()
    private val handleBottomLeft = RectF()
    private val handleBottomRight = RectF()
    /**
     * Holds the hit rects of the column-width handles, keyed by column id. setTextComponents
     * creates entries only for columns that pass needsSpacing, and updateHandles only resizes
     * entries that already exist.
     */
    private val itemRects = mutableMapOf<UUID, RectF>()
    /**
     * Holds the unrotated anchor of each column-width handle, handed to drawChangeWidthHandles
     * inside the rotated canvas.
     */
    private val itemPoints = mutableMapOf<UUID, PointF>()
    /**
     * Holds the column picked by findTouchedKey on touch down. onTouchUp clears it.
     */
    private var selectedKey: UUID? = null
    var rotationAngle = 0f
    /**
     * Pivot frozen by startDrag so rotated touch mapping and drawing keep one center while the
     * bounds change during a column drag. When it is null, the center of boundingRect is used
     * instead.
     */
    private var rotationCenterX: Float? = null
    private var rotationCenterY: Float? = null
    /**
     * Vertical gap between rows, also added above the first row. updateLineSpacing derives it from
     * the first component's paint.
     */
    private var lineSpacing = 0f
    /**
     * Largest absolute ascent among the first components of all columns, recomputed by
     * computeColumnMetrics.
     */
    private var maxLineHeight = 0f
    private var pinchStartX = 0f
    private var pinchStartY = 0f
    /**
     * Pointer indices of the two fingers; -1 means not yet set. applyPinch and endPinch check them
     * against pointerCount before use.
     */
    private var primaryPointerIndex = -1
    private var secondaryPointerIndex = -1
    private var initialAngle = 0f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var isScaling = false
    private var isRotating = false
    private var isAdjustingColumn = false
    private var scaleFactor = 1f
    private var startScale = 1f
    private var startTouchY = 0f
    private var isTranslating = false
    private var isMoved = false
    private lateinit var checkBitmap: Bitmap
    private lateinit var emptyCheckBitmap: Bitmap
    /**
     * Stores the x coordinate of the touch that began a resize or rotation. rotateBy uses it as
     * the start point of the swept angle.
     */
    private var isResizing = 0f

    private val dragBounds = RectF()
    /**
     * Width of each column by id, filled by computeColumnMetrics and possibly overridden by
     * distributeColumns.
     */
    private val columnWidths = mutableMapOf<UUID, Float>()
    /**
     * One height per row index, up to the length of the longest column.
     */
    private val rowHeights = mutableListOf<Float>()
    /**
     * Snapshot of getMaxValue taken before a column drag or a letter spacing change. A different
     * value afterwards triggers panelListener.onDismiss.
     */
    private var cachedMaxValue = 0

    private val rotationMatrix = Matrix()
    private val rotationDetector = RotationGestureDetector(this)

    /**
     * Half of the list padding dimension. It is the unit for every gap between columns, the
     * checkbox slot and the frame.
     */
    private val basePadding = StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.textListPadding) / 2f
    /**
     * setTextComponents sets these two paddings: both zero when the first component is a
     * PosterTextLayer, otherwise 4 and 2 times basePadding.
     */
    private var bandPadding = 0f
    private var innerPadding = 0f
    private val handleSize = StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.selectionHandleSize)
    private val checkBoxRect = RectF()
    /**
     * The first component's extraSpacing, refreshed by updateBounds and used to shift the frame,
     * highlights and handle anchors vertically.
     */
    private var textTopOffset = 0f

    /**
     * Shared by underlines and highlight boxes. updateCheckBitmaps resets its color so lines match
     * the checkboxes.
     */
    private val linePaint = Paint().apply {
        strokeWidth = StudioLib.getAppContext().resources.getDimension(R.dimen.frameStrokeWidth)
        style = Paint.Style.STROKE
        color = Color.BLACK
    }

    private var isPinching = false

    /**
     * All components flattened in map order. The first element supplies shared values such as
     * paint, maxLines and extraSpacing.
     */
    private val textComponents = mutableListOf<BaseTextComponent<*>>()
    /**
     * A mutableMapOf keeps insertion order, so the index of a column in this map decides left or
     * right placement in two-column mode.
     */
    val componentGroups = mutableMapOf<UUID, List<BaseTextComponent<*>>>()
    var listType = TextListType.DEFAULT
    val boundingRect = RectF()
    var caseState: BaseTextComponent.CaseState = BaseTextComponent.CaseState.ALL_BIG

    private var twoColumns = false
    private var showHighlights = false
    private var showUnderlines = false
    private var showBorder = false
    private var shiftMenuOpened = false
    private var sizeListener: TextSizeListener? = null
    private var panelListener: DismissListener? = null

    /**
     * Reports the first component's alignment as the alignment of the whole list.
     */
    fun getAlignment(): Layout.Alignment {
        return getFirstComponent().alignment
    }

    /**
     * No components exist yet, so updateCheckBitmaps falls back to black here. This also fills the
     * lateinit bitmaps before draw can read them.
     */
    init {
        sizeListener = context as? TextSizeListener
        panelListener = context as? DismissListener
        updateCheckBitmaps()
    }

    /**
     * Returns how far the down point and the current point lie from the center of boundingRect.
     * Since dx is lastTouchX minus event.x, lastTouchX - dx is event.x. Example: center (100,100),
     * last touch (150,100) and event (200,100) give 50 and 100. resize does not update lastTouchX,
     * so the first value stays measured from the down point.
     */
    private fun calculateDistances(event: MotionEvent): Pair<Float, Float> {
        val dx = lastTouchX - event.x
        val dy = lastTouchY - event.y
        val startDist = sqrt(
            ((lastTouchX - boundingRect.centerX()).pow(2) +
                (lastTouchY - boundingRect.centerY()).pow(2))
        )
        val currentDist = sqrt(
            ((lastTouchX - dx - boundingRect.centerX()).pow(2) +
                (lastTouchY - dy - boundingRect.centerY()).pow(2))
        )
        return Pair(startDist, currentDist)

    }

    /**
     * Maps the touch back into the unrotated frame by rotating it by the negative angle around the
     * same pivot that draw uses. A history-free copy is transformed and recycled, so the caller's
     * event is left unchanged. Only x is returned because column drags act horizontally.
     */
    private fun rotatedTouchX(event: MotionEvent): Float {
        rotationMatrix.reset()
        rotationMatrix.postRotate(
            -rotationAngle,
            rotationCenterX ?: boundingRect.centerX(),
            rotationCenterY ?: boundingRect.centerY()
        )
        val transformed = MotionEvent.obtainNoHistory(event).apply { transform(rotationMatrix) }
        return transformed.x.also { transformed.recycle() }
    }

    /**
     * Rebuilds boundingRect from the first component's position and the column metrics. Width is
     * the sum of column widths plus 2*basePadding and the checkbox slot per counted column. In
     * two-column mode the count is (n+1)/2, so 3 groups count as 2. Height adds lineSpacing once
     * more than the row count: rows 40 and 40 with spacing 5 give 95.
     */
    private fun updateBounds() {
        computeColumnMetrics()
        textTopOffset = getFirstComponent().extraSpacing
        val gap = getFirstComponent().maxLines

        // maxLines serves as the checkbox side, and each checkbox slot adds 2*basePadding around
        // it.
        val dxCheck = if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f
        val left = getFirstComponent().textBounds2.left - basePadding - dxCheck
        val top = getFirstComponent().textBounds2.top + textTopOffset
        val totalItems = if (twoColumns) (componentGroups.size + 1) / 2 else componentGroups.size

        boundingRect.apply {
            this.left = left
            this.top = top - lineSpacing
            this.right = left + columnWidths.values.sum() +
                    totalItems * 2 * basePadding +
                    totalItems * dxCheck
            this.bottom = this.top + rowHeights.sum() + (rowHeights.size + 1) * lineSpacing
        }
    }

    /**
     * In map order the last column whose rect contains the touch wins. selectedKey is only set
     * here, so the result depends on onTouchUp having cleared it.
     */
    private fun findTouchedKey(event: MotionEvent): Boolean {
        itemRects.forEach { (k, v) ->
            if (v.contains(event.x, event.y)) {
                selectedKey = k
            }
        }
        return selectedKey != null
    }

    /**
     * Each corner handle reaches 2*handleSize outward and handleSize/2 inward of its polygon
     * corner. With handleSize 20 and the first point at (100,100), the top-left rect is
     * (60,60,110,110).
     */
    private fun updateHandles() {
        val pts = pageState.getPoints()
        val hs = handleSize
        handleTopLeft.set(pts[0] - hs * 2, pts[1] - hs * 2, pts[0] + hs / 2, pts[1] + hs / 2)
        handleTopRight.set(pts[2] - hs / 2, pts[3] - hs * 2, pts[2] + hs * 2, pts[3] + hs / 2)
        handleBottomLeft.set(pts[6] - hs * 2, pts[7] - hs / 2, pts[6] + hs / 2, pts[7] + hs * 2)
        handleBottomRight.set(pts[4] - hs / 2, pts[5] - hs / 2, pts[4] + hs * 2, pts[5] + hs * 2)

        // Each column-width hit rect is 2.5*handleSize wide, centered on the column's rotated
        // extra point, and runs from 2*handleSize above it to half a handle below. A missing point
        // falls back to (0,0).
        componentGroups.forEach { (uuid, _) ->
            val pt = pageState.getExtraPoints()[uuid]?.let {
                Pair(it[0], it[1])
            } ?: Pair(0f, 0f)
            val rect = itemRects.keys.firstOrNull { it == uuid }?.let { itemRects[it] }
            rect?.set(
                pt.first - hs * 1.25f,
                pt.second - hs * 2, pt.first + hs * 1.25f, pt.second + hs / 2f
            )

            // itemPoints use unrotated coordinates because draw renders them inside the rotated
            // canvas. itemRects use the rotated extra points because they are tested against raw
            // touch coordinates.
            if (itemPoints.containsKey(uuid)) {
                val xChar = componentGroups[uuid]?.firstOrNull()?.textBounds2?.right ?: 0f
                val yChar = componentGroups[uuid]?.firstOrNull()?.textBounds2?.top ?: 0f
                itemPoints[uuid] = PointF(
                    xChar + basePadding,
                    yChar - lineSpacing + textTopOffset
                )
            }
        }
    }

    /**
     * Only the bottom-left corner starts rotation.
     */
    private fun isOnSideHandle(event: MotionEvent) = handleBottomLeft.contains(event.x, event.y)

    private fun isOnCornerHandle(event: MotionEvent) =
        (handleTopLeft.contains(event.x, event.y) || handleBottomRight.contains(event.x, event.y))

    /**
     * In two-column mode odd indexes are right columns, so index 3 counts as right and index 2 as
     * left.
     */
    private fun isRightColumn(index: Int) = twoColumns && index % 2 == 1

    // Whether the column at this index gets a width handle.
    private fun needsSpacing(index: Int): Boolean {
        // Without markers or two columns every column qualifies. In two-column mode only even
        // indexes qualify, and index 0 is dropped when a marker exists. In single-column mode with
        // a marker every index except 0 qualifies. Example: two columns, a marker and four groups
        // leave only index 2.
        return !isIndented()    ||
        ((twoColumns && ((hasListMarker() && index != 0) || !hasListMarker())  && index % 2 == 0)
            || !twoColumns &&  index != 0)
    }

    /**
     * The rect, pivot and extra points must all be set in unrotated form before rotate, so corners
     * and handle anchors turn together. The method reads boundingRect, so it has to run after
     * updateBounds.
     */
    private fun updateLayoutState() {
        pageState.setRect(boundingRect)
        pageState.setPivot(boundingRect.centerX(), boundingRect.centerY())

        // Each extra point sits basePadding to the right of the column's first cell, at its top
        // shifted up by lineSpacing and down by textTopOffset, matching the formula in
        // updateHandles.
        pageState.setExtraPoints(
            componentGroups.map { (key, value) ->
                key to PointF(
                    (value.firstOrNull()?.textBounds2?.right ?: 0f) + basePadding,
                    (value.firstOrNull()?.textBounds2?.top ?: 0f) - lineSpacing + textTopOffset
                )
            })
        pageState.rotate(rotationAngle)
    }

    private fun hasListMarker(): Boolean = when (listType) {
        TextListType.SCHEDULE,
        TextListType.WITH_NUMBER,
        TextListType.WITH_HYPHEN,
        TextListType.WITH_LETTER,
        TextListType.WITH_BULLET -> true

        else -> false
    }

    /**
     * Two-column layouts count as indented even without a marker, which changes which columns get
     * width handles.
     */
    private fun isIndented(): Boolean = hasListMarker() || twoColumns

    /**
     * Compares the first and last historical samples of a batched move. Fewer than two samples
     * count as no movement. Example: x moving from 10 to 11.5 with y unchanged stays under the
     * 2-pixel threshold and returns false.
     */
    private fun hasMoved(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE && event.historySize >= 2) {
            val dx = Math.abs(event.getHistoricalX(0) - event.getHistoricalX(event.historySize - 1))
            val dy = Math.abs(event.getHistoricalY(0) - event.getHistoricalY(event.historySize - 1))
            return dx >= 2.toFloat() || dy >= 2.toFloat()
        }
        return false
    }

    /**
     * Sets both flags: isAdjustingColumn routes moves to handleColumnDrag, which is checked before
     * moveBy, and isTranslating makes onTouchUp call finishDrag. lastTouchX is stored in the
     * unrotated frame to match handleColumnDrag.
     */
    private fun startDrag(event: MotionEvent) {
        cachedMaxValue = getMaxValue()
        isTranslating = true
        isAdjustingColumn = true
        lastTouchX = rotatedTouchX(event)
        rotationCenterX = boundingRect.centerX()
        rotationCenterY = boundingRect.centerY()
        GridPainter.showGrid()
    }

    /**
     * Turns horizontal finger movement in the unrotated frame into a new size value for every
     * component of the selected column. The value is capped by the largest textSize2 when growing
     * and floored by the first component's getDefaultRotation when shrinking.
     */
    private fun handleColumnDrag(event: MotionEvent) {
        isMoved = false
        val startX = rotatedTouchX(event)
        val dx = startX - lastTouchX
        // Example of the growing path: initial 200, dx 30 and a maximum of 220 give finalRaw 230,
        // which is over the cap, so newSize is 20 and the result is exactly 220.
        if (dx > 0) {
            // selectedKey is non-null here because startDrag runs only after findTouchedKey
            // succeeds.
            val initial = componentGroups[selectedKey!!]?.maxOf { it.currentTextSize } ?: 0f
            val finalRaw = initial + dx
            val maxAllowed = componentGroups[selectedKey!!]
                ?.maxOf { it.textSize2 } ?: 0f

            val newSize = if (finalRaw > maxAllowed) {
                maxAllowed - initial
            } else {
                dx
            }

            for (comp in componentGroups[selectedKey] ?: emptyList()) {
                comp.setTextSizeValue(initial + newSize, false)
            }
        } else {
            // Example of the shrinking path: initial 200, dx -30 and a floor of 180 give finalRaw
            // 170, which is under the floor, so newSize is 20 and the result is 180.
            val initial = componentGroups[selectedKey]?.maxOf { it.currentTextSize } ?: 0f
            val finalRaw = initial + dx
            val minAllowed = textComponents.first().getDefaultRotation()

            val newSize = if (finalRaw < minAllowed) {
                initial - minAllowed
            } else {
                -dx
            }

            for (comp in componentGroups[selectedKey] ?: emptyList()) {
                comp.setTextSizeValue(initial - newSize, false)
            }
        }
        lastTouchX = startX
        // With no parent origin and no translation, the first cell keeps its place, so only the
        // dragged column and the columns after it shift.
        layoutComponents(oldCenter = null, withoutTranslate = true, parentLeft = null, parentTop = null)
        updateBounds()
        updateLayoutState()
        updateHandles()
    }

    /**
     * During the drag, layout ran around the frozen pivot. This rotates the new bounds center
     * about that pivot to find where it appears on screen, then re-centers the unrotated rect
     * there. Once the pivot is released to the new center, the list stays where the user sees it.
     */
    private fun finishDrag() {
        updateBounds()
        rotationMatrix.reset()
        // The pivot values are non-null here, since finishDrag runs only when isTranslating is set
        // and startDrag sets both together.
        rotationMatrix.setRotate(
            rotationAngle,
            rotationCenterX!!,
            rotationCenterY!!
        )
        val center = floatArrayOf(boundingRect.centerX(), boundingRect.centerY())
        rotationMatrix.mapPoints(center)
        val (cx, cy) = center
        val hw = boundingRect.width() / 2f
        val hh = boundingRect.height() / 2f
        boundingRect.set(cx - hw, cy - hh, cx + hw, cy + hh)

        val gap = getFirstComponent().maxLines
        val gapCheck = if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f

        // The parent origin reverses the offsets applied in updateBounds (basePadding, checkbox
        // slot, lineSpacing and textTopOffset), with innerPadding subtracted from both edges.
        layoutComponents(
            oldCenter = null,
            withoutTranslate = true,
            parentLeft = boundingRect.left + basePadding - innerPadding + gapCheck,
            parentTop = boundingRect.top - innerPadding + lineSpacing - textTopOffset
        )
        updateLayoutState()
        updateHandles()

        // Tells the panel to dismiss only when the widest layout width changed during the drag.
        if (cachedMaxValue != getMaxValue()) {
            panelListener?.onDismiss()
            cachedMaxValue = getMaxValue()
        }

    }

    /**
     * Records the angle at gesture start and the down point, so rotateBy measures the total sweep
     * rather than per-event steps.
     */
    private fun startRotate(event: MotionEvent) {
        isRotating = true
        initialAngle = rotationAngle
        isResizing = event.x
        startTouchY = event.y
    }

    private fun rotateBy(event: MotionEvent) {
        isMoved = false
        val centerX = boundingRect.centerX()
        val centerY = boundingRect.centerY()

        // Measures the angle between the line from the center to the down point and the line from
        // the center to the current touch.
        val currentAngle = rotationDetector.angleBetween(
            centerX, centerY, isResizing, startTouchY,
            centerX, centerY, event.x, event.y
        )

        // The result is initialAngle minus the measured angle: starting at 10 with a measured 30
        // gives -20. Passing true refreshes the polygon and the handles.
        val rotation = currentAngle - initialAngle
        setRotation(-rotation, true)
    }

    /**
     * Each component receives onTouchDown so it can capture its own starting state before resize
     * sends distances.
     */
    private fun startResize(event: MotionEvent) {
        isScaling = true
        startScale = scaleFactor
        isResizing = event.x
        startTouchY = event.y
        GridPainter.showGrid()
        textComponents.forEach {
            it.onTouchDown(event)
        }
    }

    /**
     * Sends the down-point and current-point distances from the center to every component through
     * setCornerRadii. It then recomputes line spacing from the first component and lays out around
     * the center captured first, so the list grows in place.
     */
    private fun resize(event: MotionEvent) {
        isMoved = false

        val center = getCenterPoint()
        val dist = calculateDistances(event)
        textComponents.forEach {
            it.setCornerRadii(dist.first, dist.second)
        }

        updateLineSpacing(getFirstComponent().lineSpacingValue)
        updateLayout(center)

        val firstTextComponent = textComponents.firstOrNull()
        // Reports the first component's letterScale, or 1 with no components, to the size
        // listener.
        sizeListener?.onTextSizeChanged(firstTextComponent?.letterScale ?: 1f)
    }

    /**
     * Runs only when the second finger lands. Its start position becomes the baseline that
     * applyPinch compares with the current finger spread.
     */
    private fun startPinch(event: MotionEvent) {
        if (event.pointerCount == 2) {
            secondaryPointerIndex = event.actionIndex
            pinchStartX = event.getX(secondaryPointerIndex)
            pinchStartY = event.getY(secondaryPointerIndex)
            isPinching = true
            textComponents.forEach {
                it.onSelectionChanged()
            }
        }
    }

    /**
     * When the secondary finger lifts, tracking continues from the primary, or index 0 if the
     * primary index is out of range. When another finger lifts, the secondary becomes primary.
     * Resetting lastTouch avoids a jump on the next moveBy.
     */
    private fun endPinch(event: MotionEvent) {
        if (event.pointerCount == 2) {
            isPinching = false
            if (event.actionIndex == secondaryPointerIndex) {
                val pointerIndex = if ((primaryPointerIndex > -1)
                    && (primaryPointerIndex < event.pointerCount)
                ) {
                    primaryPointerIndex
                } else 0
                lastTouchX = event.getX(pointerIndex)
                lastTouchY = event.getY(pointerIndex)
            } else {
                primaryPointerIndex = secondaryPointerIndex
                lastTouchX = event.getX(secondaryPointerIndex)
                lastTouchY = event.getY(secondaryPointerIndex)
            }
        }
    }

    /**
     * Applies the raw-coordinate delta since the last event. updateBounds then rebuilds
     * boundingRect from the first component's bounds, so the final position follows the components
     * after their own onTouchMove.
     */
    private fun moveBy(event: MotionEvent) {
        boundingRect.offset(-lastTouchX + event.x, -lastTouchY + event.y)
        dragBounds.offset(-lastTouchX + event.x, -lastTouchY + event.y)
        lastTouchX = event.x
        lastTouchY = event.y
        textComponents.forEach {
            it.onTouchMove(event)
        }
        updateBounds()
        updateLayoutState()
        updateHandles()
    }

    /**
     * maxOf throws on an empty map, so at least one group must exist before this runs.
     */
    private fun computeColumnMetrics() {
        val maxRows = componentGroups.values.maxOf { it.size }
        rowHeights.clear()
        columnWidths.clear()
        maxLineHeight = 0f

        componentGroups.values.forEach { group ->
            val ascentAbs = abs(group.first().ascent)
            if (maxLineHeight < ascentAbs) maxLineHeight = ascentAbs
        }

        for (index in 0 until maxRows) {
            val items = componentGroups.values.map { it.getOrNull(index) }
            // Row height is extraScale plus maxLineHeight plus ascent, taken as the maximum over
            // the columns. With maxLineHeight 30, ascent -24 and extraScale 40 a cell gives 46. A
            // column without that row gives plain maxLineHeight.
            var maxH = (items.first()?.extraScale ?: 0f) +
                    (maxLineHeight + (items.first()?.ascent ?: 0f))
            items.drop(1).forEach {
                maxH = max(maxH, (it?.extraScale ?: 0f) +
                            (maxLineHeight + (it?.ascent ?: 0f)))
            }
            rowHeights.add(maxH)
        }

        // Each column is as wide as its widest cell bounds, until distributeColumns replaces the
        // value.
        componentGroups.forEach { (id, group) ->
            columnWidths[id] = group.maxOf { it.textBounds2.width() }
        }
    }

    /**
     * Components first get onTouchUp, then the touch is classified in priority order: corner
     * resize, side rotation, then column handle. A touch elsewhere sets no mode, so later moves
     * fall through to moveBy.
     */
    private fun onTouchDown(event: MotionEvent) {
        primaryPointerIndex = event.actionIndex
        lastTouchX = event.getX(primaryPointerIndex)
        lastTouchY = event.getY(primaryPointerIndex)
        textComponents.forEach {
            it.onTouchUp(event)
        }
        if (isOnCornerHandle(event))
            startResize(event)
        else if (isOnSideHandle(event))
            startRotate(event)
        else if (findTouchedKey(event))
            startDrag(event)
    }

    /**
     * Derives row spacing from the font. delta is half the font height, the base is the larger of
     * delta minus |descent| and delta minus |ascent|, and value scales the room left up to 1.3
     * font heights. Example: ascent -30 and descent 10 give height 40, base 10 and multPadding 42.
     * A value of 1.3 gives (10+42)/4 = 13, and 0.3 gives 2.5.
     */
    private fun updateLineSpacing(value: Float) {
        val paint = getFirstComponent().paint
        val fontHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        val delta = fontHeight / 2f
        val lineSpacing = max(
            delta - abs(paint.descent()),
            delta - abs(paint.ascent())
        )
        val multPadding = (fontHeight * 1.3f - lineSpacing)
        this.lineSpacing = (lineSpacing + multPadding * (value - 0.3f)) / 4f
    }

    private fun onTouchMove(event: MotionEvent) {
        // isMoved stays false only while the gesture is still within the tap timeout and hasMoved
        // reports no movement. While it is true, draw hides the handles.
        isMoved = !(((event.eventTime - event.downTime) <=
                ViewConfiguration.getTapTimeout()) && !hasMoved(event))
        if (isMoved) {
            GridPainter.showGrid()
        }
        // A two-finger pinch takes precedence. Otherwise the first mode set on touch down decides,
        // and plain moving happens only when no pinch is active.
        if (isPinching && event.pointerCount == 2) {
            applyPinch(event)
        } else {
            when {
                isScaling -> resize(event)
                isRotating -> rotateBy(event)
                isAdjustingColumn -> handleColumnDrag(event)
                !isPinching -> moveBy(event)
            }
        }
    }

    /**
     * finishDrag must run before the pivot is cleared because it reads the frozen rotation center.
     * Afterwards every mode resets, so the next gesture starts fresh.
     */
    private fun onTouchUp() {
        GridPainter.hideGrid()
        if (isTranslating)
            finishDrag()
        isTranslating = false
        isScaling = false
        isRotating = false
        isAdjustingColumn = false
        selectedKey = null
        rotationCenterX = null
        rotationCenterY = null
        isMoved = false
        isPinching = false
        textComponents.forEach {
            it.onReset()
        }
    }

    /**
     * Draws one box per cell. The first column starts at its first cell minus the checkbox slot.
     * Each later column starts at the previous column's first-cell right edge plus basePadding in
     * two-column mode, or 2*basePadding otherwise.
     */
    private fun drawHighlights(canvas: Canvas) {
        val gap = getFirstComponent().maxLines
        val gapCheck = if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f
        val paddingColomns = if (twoColumns) basePadding else 2 * basePadding
        var prevGroup: List<BaseTextComponent<*>>? = null
        var xChar = 0f
        var yChar = 0f

        componentGroups.entries.forEachIndexed { idx, (id, list) ->
            val previous = prevGroup
            if (previous == null) {
                xChar = list.first().textBounds2.left - gapCheck
                yChar = list.first().textBounds2.top + textTopOffset
            } else {
                xChar = previous.first().textBounds2.right + paddingColomns
                yChar = previous.first().textBounds2.top + textTopOffset
            }
            prevGroup = list.toMutableList()

            val width = columnWidths[id] ?: list.maxOf { it.textBounds2.width() }

            // When there are several rows, the first box gets half a lineSpacing plus a
            // lineSpacing above its top, and the last gets 1.5. Example: rows of 40 with spacing
            // 10 give boxes of 45 (starting 10 higher), 50 and 55.
            rowHeights.forEachIndexed { index, value ->
                val lastLineScale = when {
                    index == rowHeights.size - 1 && rowHeights.size > 1 -> 1.5f
                    index == 0 && rowHeights.size > 1 -> 0.5f
                    else -> 1f
                }
                val height = value + lineSpacing * lastLineScale

                // Right columns in two-column mode lose their side padding and the checkbox slot,
                // so each box sits flush against its left partner.
                canvas.drawRect(
                    xChar - (if (isRightColumn(idx)) 0f else basePadding),
                    yChar - (if (index == 0) lineSpacing else 0f),
                    xChar + width + (if (isRightColumn(idx)) 0f else basePadding) +
                            (if (isRightColumn(idx)) 0f else gapCheck),
                    yChar + height, linePaint)
                yChar += height
            }
        }
    }

    /**
     * Runs only with two distinct, in-range pointer indices. len1 is the distance from the last
     * primary position to the second finger's start, and len2 is the current finger spread. Like
     * resize, it passes both to setCornerRadii and relayouts around the prior center.
     */
    private fun applyPinch(event: MotionEvent) {
        if (primaryPointerIndex != secondaryPointerIndex &&
            primaryPointerIndex > -1 && primaryPointerIndex < event.pointerCount &&
            secondaryPointerIndex > -1 && secondaryPointerIndex < event.pointerCount
        ) {
            val len1 =
                sqrt(((lastTouchX - pinchStartX).pow(2) + (lastTouchY - pinchStartY).pow(2)))
            val len2 = sqrt(
                (event.getX(primaryPointerIndex) - event.getX(secondaryPointerIndex)).pow(
                    2
                ) +
                    (event.getY(primaryPointerIndex) - event.getY(secondaryPointerIndex)).pow(2)
            )
            val center = getCenterPoint()
            textComponents.forEach {
                it.setCornerRadii(len1, len2)
            }
            updateLayout(center)
            val firstTextComponent = textComponents.firstOrNull()
            sizeListener?.onTextSizeChanged(firstTextComponent?.letterScale ?: 1f)
        }
    }

    // Places every column next to the previous one and every row below the previous row,
    // then optionally moves the whole list so that its center lands on oldCenter (or the page center).
    private fun layoutComponents(oldCenter: PointF?, withoutTranslate: Boolean, parentLeft: Float?, parentTop: Float?) {
        // Every component ends with the largest letterScale found, so all cells share one scale.
        val maxScale = textComponents.maxOf { it.letterScale }
        computeColumnMetrics()
        val gap = getFirstComponent().maxLines
        val gapCheck = if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f

        var prevFirst: BaseTextComponent<*>? = null
        var prevLast: BaseTextComponent<*>? = null

        componentGroups.entries.forEachIndexed { i, (id, group) ->
            if (i != 0) {
                prevLast = group.first()
            }
            val colWidth = columnWidths[id] ?: group.maxOf { it.textBounds2.width() }

            group.forEachIndexed { idx, comp ->
                comp.letterScale = maxScale
                // For price lists the value is the distance from the cell's ascent to the tallest
                // one: maxLineHeight 30 with ascent -24 gives 6. Other list types use a quarter of
                // |ascent + descent|.
                comp.cornerRadius = if (listType == TextListType.PRICE) {
                    maxLineHeight - abs(comp.ascent)
                } else {
                    abs(comp.ascent + comp.descent) / 4
                }

                // The very first cell anchors the whole layout. parentLeft and parentTop move it
                // when given; otherwise it keeps its current position.
                if (i == 0 && idx == 0 && prevFirst == null) {
                    val r = comp.textBounds2
                    r.left = parentLeft ?: r.left
                    r.top = parentTop ?: r.top
                    r.right = r.left + colWidth + bandPadding
                    r.bottom = r.top + rowHeights[idx] + bandPadding
                } else {
                    // Horizontal gap before a column: basePadding for a right column in two-column
                    // mode, basePadding plus the checkbox slot for a left one, and 2*basePadding
                    // plus the checkbox slot in single mode. Example: basePadding 10 and no
                    // checkbox give 20 between single-mode columns, less bandPadding.
                    val dx = if (twoColumns && isRightColumn(i)) {
                        basePadding
                    } else if (twoColumns) {
                        basePadding + gapCheck
                    } else {
                        basePadding * 2 + gapCheck
                    }
                    val r = comp.textBounds2
                    // A column's first row lines up with the previous column's first cell. Each
                    // lower row stacks below the previous row of the same column, with lineSpacing
                    // between them.
                    if (idx == 0) {
                        r.left = prevFirst!!.textBounds2.right + dx - bandPadding
                        r.right = r.left + colWidth + bandPadding
                        r.top = prevFirst!!.textBounds2.top
                        r.bottom = r.top + rowHeights[idx] + bandPadding
                    } else {
                        r.left = prevLast!!.textBounds2.left
                        r.right = r.left + colWidth + bandPadding
                        r.top = prevLast!!.textBounds2.bottom + lineSpacing - bandPadding
                        r.bottom = r.top + rowHeights[idx] + bandPadding
                    }
                }
                // Each cell is given its column width through setTextSize.
                comp.setTextSize(colWidth)
                prevLast = comp
            }
            prevFirst = group.first()
        }

        // Estimates the list size from the first cells and the first column, finds the current
        // center from the first component's startX and startY, and translates every cell so that
        // center lands on oldCenter or the page center. Example: page width 1000 and a computed
        // center x of 300 shift all cells right by 200.
        if (!withoutTranslate) {
            val widths = ArrayList<Float>()
            componentGroups.values.forEachIndexed { i, c ->
                widths += c.first().textBounds2.width() + (if (isRightColumn(i)) 0f else basePadding * 2)
            }
            val newWidth = widths.sum()
            val newHeight = ArrayList<Float>().apply {
                addAll(componentGroups.values.first().map { it.extraScale + basePadding * 2 })
            }.sum()

            val oldCenterPt = oldCenter?.let {
                PointF(
                    textComponents.first().startX + newWidth / 2f,
                    textComponents.first().startY + newHeight / 2f
                )
            } ?: run {
                // Without an old center, a list shorter than the page measures from startY minus
                // basePadding; a taller one uses 2*basePadding as its top.
                val offsetY = if (newHeight < pageHeight)
                    textComponents.first().startY - basePadding
                else
                    basePadding * 2
                PointF(
                    textComponents.first().startX - basePadding + newWidth / 2,
                    newHeight / 2 + offsetY
                )
            }

            val targetX = if (oldCenter?.x != null) oldCenter.x else pageWidth / 2f
            val targetY = if (oldCenter?.y != null) oldCenter.y else pageHeight / 2f

            val translationMatrix = Matrix().apply {
                postTranslate(targetX - oldCenterPt.x, targetY - oldCenterPt.y)
            }

            textComponents.forEach { comp ->
                translationMatrix.mapRect(comp.textBounds2)
            }
        }
    }

    // Shares the free page width among the columns that can grow; otherwise every column
    // gets the width of its widest component.
    private fun distributeColumns() {
        // Example: pageWidth 1000, basePadding 10, two columns, no checkbox gives contentWidth
        // 1000 - 2*10*3 = 940 and module 470. With widths 200 and 600 and textSize2 maxima 300 and
        // 800, the first column donates 170, leaving one free column and newModule 640. The final
        // widths are 300 and 640.
        val widthGlobal = columnWidths.values.sum()
        val gap = getFirstComponent().maxLines
        val gapCheck =
            if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f
        val colCount = if (twoColumns) (componentGroups.size + 1) / 2 else componentGroups.size
        // Free width is the page minus basePadding on both sides of every counted column and its
        // checkbox slot. The module below divides it by the full group count.
        val contentWidth = pageWidth - 2 * basePadding * (colCount + 1) - colCount * gapCheck

        // Redistribution happens only when the columns fit with room to spare and at least one
        // component sits below its textSize2 maximum.
        if (widthGlobal < contentWidth &&
            textComponents.any { it.textSize < it.textSize2 }
        ) {
            val module = contentWidth / componentGroups.size
            var extra = 0f
            var freeCols = componentGroups.size.toFloat()
            componentGroups.forEach { (id, group) ->
                val w = columnWidths[id] ?: 0f
                val localMax = group.maxOf { it.textSize2 }
                if (w < module && localMax < module) {
                    extra += module - localMax
                    freeCols--
                }
            }
            // When every column donates width, freeCols reaches zero and the division uses 1
            // instead.
            val newModule = module + extra / if (freeCols != 0f) freeCols else 1f

            componentGroups.forEach { (id, group) ->
                val localMax = group.maxOf { it.textSize2 }
                val targetW = if (localMax > newModule) newModule else localMax
                columnWidths[id] = targetW
                group.forEach { it.setTextSizeValue(targetW, false) }
            }
        } else {
            // Without spare room, each column's cells share that column's largest textSize.
            componentGroups.forEach { (_, group) ->
                val shared = group.maxOf { it.textSize }
                group.forEach { it.setTextSizeValue(shared, false) }
            }
        }
    }

    /**
     * Reads the last column's first cell, so the last group must not be empty.
     */
    fun getSecondColumnValue() = componentGroups.values.last()[0].backgroundColor

    fun setTextColor(color: Int) {
        // Right columns in two-column mode keep their own value. The other columns take the new
        // stroke color.
        componentGroups.values.forEachIndexed { idx, group ->
            if (!isRightColumn(idx)) {
                group.forEach { it.setStrokeColor(color, false) }
            }
        }
        // Recolors checkboxes only while the first component's startSize is zero, the same case in
        // which updateCheckBitmaps chooses strokeWidth.
        if (getFirstComponent().startSize == 0F) {
            updateCheckBitmaps(color)
        }
        invalidate()
    }

    fun getFirstColor() = textComponents.first().strokeWidth

    /**
     * Uses the same column rule as setTextColor: right columns in two-column mode are skipped.
     */
    fun setTextAlpha(alpha: Int) {
        componentGroups.values.forEachIndexed { idx, group ->
            if (!isRightColumn(idx)) {
                group.forEach { it.setFillColor(alpha, false) }
            }
        }
        invalidate()
    }

    fun getFirstAlpha() = textComponents.first().bgAlpha

    /**
     * The loop only checks whether any component's letterScale differs from size. The first
     * mismatch triggers a single pass over all components, then break. If every scale already
     * equals size, nothing changes. With update false, layout and observers are not refreshed.
     */
    fun setTextSize(size: Float, update: Boolean = true) {
        if (textComponents.isEmpty()) {
            return
        }
        for (comp in textComponents) {
            if (comp.letterScale.compareTo(size) == 0) continue
            val oldCenter = getCenterPoint()
            textComponents.forEach { it.applyLineSpacing(size) }
            updateLineSpacing(getFirstComponent().lineSpacingValue)
            if (update) {
                updateLayout(oldCenter)
                invalidate()
            }
            break
        }
    }

    /**
     * Throws NoSuchElementException when the list holds no components, so most callers require
     * components to be set.
     */
    fun getFirstComponent() = textComponents.first()

    /** True when the cells use more than one font, as a price list's second column may. */
    fun hasSeveralFonts() = textComponents.map { it.fontId }.distinct().size > 1


    /**
     * Every component receives the offset, and layout then runs without recentering, so the list
     * stays where the offset puts it.
     */
    fun setPosition(left: Float, top: Float) {
        textComponents.forEach {
            it.setScrollOffset(left, top)
        }
        updateLayout(withoutTranslate = true)
    }

    fun getTemplateText() = getFirstComponent().sampleText

    /**
     * Each step reads what the previous one wrote: layout positions cells, updateBounds reads
     * them, updateLayoutState reads boundingRect, and updateHandles reads the polygon.
     */
    fun updateLayout(oldCenter: PointF? = null, withoutTranslate: Boolean = false) {
        layoutComponents(
            oldCenter = oldCenter, withoutTranslate = withoutTranslate, parentLeft = null, parentTop = null
        )
        updateBounds()
        updateLayoutState()
        updateHandles()
    }


    fun isPriceList() = listType == TextListType.PRICE

    /**
     * With update false only the state is stored. With true the case is applied and the previous
     * letterScale is restored with a full relayout.
     */
    fun setCaseState(caseState: BaseTextComponent.CaseState, update: Boolean) {
        this.caseState = caseState
        if (update) {
            val oldScale = getFirstComponent().letterScale
            textComponents.forEach {
                it.applyCaseState(caseState, true)
            }
            setTextSize(oldScale)
        }
    }

    /**
     * Color priority: an explicit color, then the first component's strokeWidth when startSize is
     * zero or textLength otherwise, and black when no components exist. linePaint takes the same
     * color.
     */
    fun updateCheckBitmaps(color: Int? = null) {
        val checkColor = color ?: if (textComponents.isNotEmpty()) {
            if (getFirstComponent().startSize == 0f) {
                getFirstComponent().strokeWidth
            } else {
                getFirstComponent().textLength
            }
        } else {
            Color.BLACK
        }
        linePaint.color = checkColor
        checkBitmap = BitmapUtils.drawableToBitmap(
            ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.checkBoxChecked), checkColor
        )
        emptyCheckBitmap = BitmapUtils.drawableToBitmap(
            ContextCompat.getDrawable(StudioLib.getAppContext(), R.drawable.checkBoxEmpty), checkColor
        )
    }

    /**
     * Keeps the list at the same relative spot. Its center as a fraction of the construction-time
     * page size is scaled onto the new size: center (250,500) on 1000x2000 moves to (200,400) on
     * 800x1600.
     */
    fun applyPageSize(width: Int, height: Int, stylePageWidth: Int, stylePageHeight: Int) {
        val oldCenter = getCenterPoint()
        val scaleX = oldCenter.x / pageWidth
        val scaleY = oldCenter.y / pageHeight

        // The style page size and the new page size are written into each component before the
        // column metrics are recomputed.
        textComponents.forEach { comp ->
            comp.shadowRadius = stylePageWidth
            comp.shadowDx = stylePageHeight
            comp.layerId = width
            comp.layerOrder = height
        }
        computeColumnMetrics()
        distributeColumns()
        updateLineSpacing(getFirstComponent().lineSpacingValue)
        updateLayout(
            oldCenter = PointF(width * scaleX, height * scaleY)
        )
    }

    fun setTextComponents(
        map: Map<UUID, List<BaseTextComponent<*>>>,
        moveToCenter: Boolean,
        moveToPreviousPosition: Boolean,
        cookie: BaseTextCookie? = null,
        oldCenterPoint: PointF? = null
    ) {
        // The center is taken before clearing, because getCenterPoint reads the current
        // components.
        val center = oldCenterPoint ?: getCenterPoint()
        componentGroups.clear()
        textComponents.clear()
        itemPoints.clear()
        itemRects.clear()

        // Groups are copied in the map's order, which fixes the column indexes and the flattened
        // component order.
        map.forEach { (id, group) ->
            componentGroups[id] = group
            textComponents.addAll(group)
        }

        // The stored case is reapplied, with a full resize only when the list will be moved.
        setCaseState(caseState, moveToCenter || moveToPreviousPosition)

        if (cookie != null) {
            setTextColor(cookie.fontId)
            setTextAlpha(cookie.colorIndex)
            setLineSpacing(cookie.lineSpacing)
            setLetterSpacing(cookie.letterSpacing)
            // Layout.Alignment.entries throws if the stored index is out of range.
            setAlignment(Layout.Alignment.entries[cookie.alignment])

            (cookie as? TextCookie)?.let { textCookie ->
                val font = StudioLib.getProjectConfig().getFontById(textCookie.fontId)
                    ?: StudioLib.getProjectConfig().getDefaultFont()
                if (font == null) {
                    setTypeface(Typeface.DEFAULT, textCookie.fontId)
                } else {
                    setTypeface(font.typeface, font.id)
                }
                setOutlineColor(textCookie.borderColor)
                setOutlineSize(textCookie.borderSize)
                // The stored size is relative to page height: 0.05 on a 2000-pixel page gives 100.
                setTextSize((textCookie.textSize * pageHeight).toFloat())
            }

            (cookie as? com.ixlevia.photostudio.data.TextCookie)?.let { studioCookie ->
                val font = StudioLib.getProjectConfig().getFontById(studioCookie.fontId)
                    ?: StudioLib.getProjectConfig().getDefaultFont()
                if (font == null) {
                    setTypeface(Typeface.DEFAULT, studioCookie.fontId)
                } else {
                    setTypeface(font.typeface, font.id)
                }
                setOutlineColor(studioCookie.borderColor)
                setOutlineSize(studioCookie.borderSize)
                setTextSize(studioCookie.fontSize * pageHeight.toFloat())
            }
        }
        updateCheckBitmaps()
        // Only columns passing needsSpacing get a width handle. Their rects start empty, and
        // updateHandles fills them.
        map.entries.forEachIndexed { i, (id, group) ->
            if(needsSpacing(i)) {
                val xChar = group.firstOrNull()?.textBounds2?.right ?: 0f
                val yChar = group.firstOrNull()?.textBounds2?.top ?: 0f
                itemPoints[id] = PointF(xChar, yChar)
                itemRects[id] = RectF()
            }
        }

        // The padding choice depends on the class of the first component, so the layout must not
        // mix component kinds.
        if (getFirstComponent() is PosterTextLayer) {
            bandPadding = 0f
            innerPadding = 0f
        } else {
            bandPadding = 4 * basePadding
            innerPadding = 2 * basePadding
        }

        computeColumnMetrics()
        // When the list will be moved, the columns are fitted to the page. Otherwise each column
        // keeps its current widest cell.
        if (moveToCenter || moveToPreviousPosition) {
            distributeColumns()
        } else {
            componentGroups.forEach { (uuid, group) ->
                columnWidths[uuid] = group.maxOf { it.textBounds2.width() }
                group.forEach { it.setTextSize(columnWidths[uuid]!!) }
            }
        }

        updateLineSpacing(getFirstComponent().lineSpacingValue)
        // moveToCenter targets the page center, moveToPreviousPosition targets the captured
        // center, and with neither flag the cells stay where they are.
        layoutComponents(
            oldCenter = if (moveToCenter) null else center,
            withoutTranslate = !moveToCenter && !moveToPreviousPosition,
            parentLeft = null,
            parentTop = null
        )
        updateBounds()
        updateLayoutState()
        updateHandles()
    }

    /**
     * Tests against the rotated polygon, so hits follow the list as drawn.
     */
    fun isInsideBounds(event: MotionEvent) = pageState.contains(event.x, event.y)

    fun isTouchOnHandleOrItem(event: MotionEvent): Boolean {
        return handleTopLeft.contains(event.x, event.y) ||
                handleBottomLeft.contains(event.x, event.y) ||
                handleBottomRight.contains(event.x, event.y) ||
                handleTopRight.contains(event.x, event.y) ||
                itemRects.values.any { it.contains(event.x, event.y) }
    }

    /**
     * Only the first cell is shifted because layout rebuilds every other cell from it. Example:
     * page width 1000 and center x 400 shift it by 100.
     */
    fun centerHorizontally() {
        val offset = pageWidth / 2f - boundingRect.centerX()
        textComponents.first().textBounds2.offset(offset, 0f)
        layoutComponents(oldCenter = null, true, null, null)
        updateBounds()
        updateLayoutState()
        updateHandles()
        invalidate()
    }

    /** Resetting the transform centers the list on the page. */
    fun reset() {
        centerHorizontally()
        // The vertical pass runs after the horizontal one has refreshed boundingRect, so it reads
        // updated bounds.
        centerVertically()
    }

    fun centerVertically() {
        val offset = pageHeight / 2f - boundingRect.centerY()
        textComponents.first().textBounds2.offset(0f, offset)
        layoutComponents(oldCenter = null, true, null, null)
        updateBounds()
        updateLayoutState()
        updateHandles()
        invalidate()
    }

    override fun onLayerTap() {
        ShiftMenuHelper.showShiftMenu(this)
    }

    /**
     * Computes a new left or top for the first cell from the target rect, lineSpacing, basePadding
     * and the rotated polygon's minX or minY. Only one axis changes per align type. The layout
     * then rebuilds all cells from that anchor without recentering.
     */
    fun alignToRect(rectF: RectF, alignType: AlignType) {
        val w = boundingRect.width()
        val h = boundingRect.height()
        var xGlob: Float? = null
        var yGlob: Float? = null

        when (alignType) {
            AlignType.TOP_TO_TOP -> { yGlob = rectF.top + lineSpacing - pageState.minY + boundingRect.top }
            AlignType.TOP_TO_BOTTOM -> {yGlob = rectF.bottom + lineSpacing - pageState.minY + boundingRect.top }
            AlignType.BOTTOM_TO_BOTTOM -> {yGlob = rectF.bottom - h + lineSpacing + pageState.minY - boundingRect.top }
            AlignType.BOTTOM_TO_TOP -> {yGlob = rectF.top - h + lineSpacing + pageState.minY - boundingRect.top }
            AlignType.RIGHT_TO_RIGHT -> {xGlob = rectF.right - w + basePadding + pageState.minX - boundingRect.left }
            AlignType.RIGHT_TO_LEFT -> {xGlob = rectF.left - w + basePadding + pageState.minX - boundingRect.left }
            AlignType.LEFT_TO_LEFT -> {xGlob = rectF.left + basePadding - pageState.minX + boundingRect.left }
            AlignType.LEFT_TO_RIGHT -> {xGlob = rectF.right + basePadding - pageState.minX + boundingRect.left }
            // Center alignments use the unrotated width and height of boundingRect and ignore the
            // polygon extents.
            AlignType.VERTICAL_CENTER -> { yGlob = rectF.centerY() - h / 2 }
            AlignType.HORIZONTAL_CENTER -> { xGlob = rectF.centerX() - w / 2 }
        }

        xGlob?.let {
            val r = getFirstComponent().textBounds2
            val wRect = r.width()
            r.left = it
            r.right = it + wRect
        }
        yGlob?.let {
            val r = getFirstComponent().textBounds2
            val hRect = r.height()
            r.top = it
            r.bottom = it + hRect
        }
        updateLayout(withoutTranslate = true)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // The rotation detector sees every event first, so two-finger rotation through onRotate
        // can run next to a pinch.
        rotationDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onTouchDown(event)
            MotionEvent.ACTION_POINTER_DOWN -> startPinch(event)
            MotionEvent.ACTION_MOVE -> onTouchMove(event)
            MotionEvent.ACTION_UP -> onTouchUp()
            MotionEvent.ACTION_POINTER_UP -> endPinch(event)
        }
        // Observers are notified after every event, and returning true keeps the gesture's later
        // events coming here.
        invalidate()
        return true
    }

    /**
     * Keeps the scale and the center across the case change, then saves each component's state
     * with the new text.
     */
    fun toggleCase() {
        val prevCenter = getCenterPoint()
        val oldScale = textComponents.first().letterScale
        caseState = caseState.toggleCaseState()
        textComponents.forEach {
            it.applyCaseState(caseState, true)
        }
        setTextSize(oldScale)
        textComponents.forEach { it.saveState() }
        updateLayout(oldCenter = prevCenter)
        invalidate()
    }

    fun draw(canvas: Canvas) {
        canvas.save()
        // Uses the same pivot as rotatedTouchX, so touch mapping and drawing agree during a column
        // drag.
        canvas.rotate(
            rotationAngle,
            rotationCenterX ?: boundingRect.centerX(),
            rotationCenterY ?: boundingRect.centerY()
        )
        val gap = getFirstComponent().maxLines
        componentGroups.values.forEachIndexed { idx, group ->
            group.forEach { comp ->
                comp.drawContent(canvas)
                if (listType == TextListType.WITH_CHECKBOX && !isRightColumn(idx)) {
                    // The checkbox is a square of side maxLines, placed basePadding to the left of
                    // the cell and centered at the cell top plus half the side. isMoving chooses
                    // the checked bitmap.
                    val xGlob = comp.textBounds2.top + comp.maxLines / 2f
                    val x1 = comp.textBounds2.left
                    checkBoxRect.set(
                        x1 - basePadding - gap,
                        xGlob - gap / 2f,
                        x1 - basePadding,
                        xGlob + gap / 2f
                    )
                    val bmp = if (comp.isMoving) {
                        checkBitmap
                    } else {
                        emptyCheckBitmap
                    }
                    canvas.drawBitmap(bmp, null, checkBoxRect, null)
                }
            }
        }

        if (showUnderlines) {
            val padding = if (listType == TextListType.WITH_CHECKBOX) gap + 2 * basePadding else 0f
            val lastGroup = componentGroups.values.last()
            // Each underline runs from a first-column cell to the same row of the last column, so
            // the last column needs at least as many rows as the first.
            componentGroups.values.first().forEachIndexed { idx, comp ->
                canvas.drawLine(
                    comp.textBounds2.left - padding, comp.textBounds2.bottom,
                    lastGroup[idx].textBounds2.right,
                    comp.textBounds2.bottom, linePaint
                )
            }
        }

        if (showHighlights) {
            drawHighlights(canvas)
        }

        if (showBorder) {
            SelectionHandlesDrawer.drawFrame(canvas, boundingRect)
            // Corner and width handles are hidden while isMoved is true. The frame itself always
            // shows when the border is enabled.
            if (!isMoved) {
                SelectionHandlesDrawer.drawAllHandles(canvas, boundingRect, 0,
                    0f, false, true, false)
                SelectionHandlesDrawer.
                drawChangeWidthHandles(canvas, itemPoints.values.toList())
            }
        }
        canvas.restore()
    }

    /**
     * java.util.Observable ignores notifyObservers unless setChanged was called first.
     */
    override fun invalidate() {
        setChanged()
        notifyObservers()
    }


    override fun onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this)
    }

    fun setShowBorder(show: Boolean) {
        showBorder = show
    }

    fun getFirstHighlightColor() = getFirstComponent().textLength

    fun setAlignment(alignment: Layout.Alignment) {
        // In price lists only the first column takes the chosen alignment. Other list types apply
        // it to every column.
        componentGroups.values.forEachIndexed { idx, group ->
            if (listType != TextListType.PRICE || idx == 0) {
                group.forEach { comp ->
                    comp.setAlignment(
                        alignment, true
                    )
                }
                if (listType == TextListType.PRICE && idx == 1) {
                    group.forEach { comp ->
                        comp.setAlignment(
                            Layout.Alignment.ALIGN_OPPOSITE, true
                        )
                    }
                }
            }
        }
        invalidate()
    }

    fun getFirstOutline() = getFirstComponent().startSize

    /**
     * Stores the angle without refreshing the polygon or the handles; setRotation with true does
     * both.
     */
    fun setRotationAngleValue(angleValue: Float) {
        rotationAngle = angleValue
    }


    fun setRotation(angle: Float, updateComponent: Boolean) {
        rotationAngle = angle
        if (updateComponent) {
            updateLayoutState()
            updateHandles()
            invalidate()
        }
    }

    override fun onRotate(detector: RotationGestureDetector): Boolean {
        // Subtracts the detector's rotation from the current angle on each callback, refreshing
        // the polygon and the handles.
        val currentRotation = rotationAngle - detector.rotation
        setRotation(currentRotation, true)
        return true
    }

    fun setOutlineColor(color: Int) {
        textComponents.forEach { comp -> comp.setStrokeColor(color, true) }
        // Checkboxes follow the outline color only while an outline exists, meaning startSize is
        // non-zero.
        if (getFirstComponent().startSize != 0F) {
            updateCheckBitmaps(color)
        }
        invalidate()
    }

    fun isShowingHighlights() = showHighlights

    fun setOutlineSize(size: Float) {
        val oldVal = getFirstComponent().startSize
        textComponents.forEach { comp -> comp.setBorderSize(size) }
        // Removing the outline switches checkboxes to strokeWidth, and adding one to a list
        // without outline switches them to textLength. Changing one non-zero size to another
        // leaves them unchanged.
        if (size == 0F) {
            updateCheckBitmaps(getFirstComponent().strokeWidth)
        } else if (oldVal == 0F) {
            updateCheckBitmaps(getFirstComponent().textLength)
        }
        invalidate()
    }

    fun isTwoColumns() = twoColumns

    fun setCaseStateValue(state: BaseTextComponent.CaseState) {
        caseState = state
    }

    fun isShowingUnderlines() = showUnderlines

    override fun setShiftMenuOpened(opened: Boolean) {
        shiftMenuOpened = opened
    }

    /**
     * Reads backgroundColor from the last column's first cell when asked for the second column,
     * otherwise from the first cell.
     */
    fun getColumnValue(isForSecondColumn: Boolean = false): Int {
        return if (isForSecondColumn) {
            getSecondColumnValue()
        } else {
            getFirstComponent().backgroundColor
        }
    }

    fun setShowHighlights(show: Boolean) {
        showHighlights = show
    }

    /**
     * Only stores the flag. The two-column rules take effect on the next layout.
     */
    fun setTwoColumns(twoColumns: Boolean) {
        this.twoColumns = twoColumns
    }


    fun setShowUnderlines(show: Boolean) {
        showUnderlines = show
    }


    fun setTypeface(typeface: Typeface, id: Int, isFontForSecondColumn: Boolean = false) {
        val prevCenter = getCenterPoint()
        val oldScale = textComponents.first().letterScale
        // The second-column option changes only the last group. Otherwise every column gets the
        // font, except that price lists change only their first column.
        if (isFontForSecondColumn) {
            componentGroups.values.last().forEach {
                it.setTypefaceFlag(typeface, true)
                it.setFontId(id)
            }
        } else {
            componentGroups.values.forEachIndexed { idx, group ->
                if (listType != TextListType.PRICE || idx == 0) {
                    group.forEach {
                        it.setTypefaceFlag(typeface, true)
                        it.setFontId(id)
                    }
                }
            }
        }
        setTextSize(oldScale)
        textComponents.forEach { comp -> comp.saveState() }
        updateLayout(oldCenter = prevCenter)
        invalidate()
    }

    /**
     * Throws on an empty component list because maxOf needs at least one element.
     */
    fun getMaxValue() = textComponents.maxOf { it.getLayoutWidth() }

    fun setLetterSpacing(value: Float) {
        val prevCenter = getCenterPoint()
        cachedMaxValue = getMaxValue()
        // Compares the widest layout width before and after the change, and dismisses the panel
        // only when it moved.
        textComponents.forEach { comp -> comp.setTextSizeAnimated(value, true, true) }
        updateLayout(oldCenter = prevCenter)
        if (cachedMaxValue != getMaxValue()) {
            panelListener?.onDismiss()
            cachedMaxValue = getMaxValue()
        }
        invalidate()
    }

    /**
     * Width sums each column's first-cell width plus 2*basePadding, with no padding for right
     * columns in two-column mode. Height sums the first column's extraScale plus 2*basePadding per
     * row. Example: widths 100 and 200 in single mode with basePadding 10 give 340, and three rows
     * of extraScale 30 give 150. From start (50,60) the center is (220,135).
     */
    fun getCenterPoint(): PointF {
        val widths =
            componentGroups.values.mapIndexed { i, l -> l.first().textBounds2.width() + (if (isRightColumn(i)) 0f else basePadding) * 2 }
        val width = widths.sum()
        val heightList = componentGroups.values.firstOrNull() ?: emptyList()
        val height = heightList.map { it.extraScale + basePadding * 2 }.sum()
        val left = textComponents.firstOrNull()?.startX?.toFloat() ?: 0f
        val top = textComponents.firstOrNull()?.startY?.toFloat() ?: 0f
        return PointF(left + width / 2f, top + height / 2f)
    }

    fun setLineSpacing(value: Float) {
        val prevCenter = getCenterPoint()
        textComponents.forEach {
            it.applyLetterSpacing(value, true)
        }
        // The given value feeds updateLineSpacing directly, so row gaps change together with the
        // components' own setting.
        updateLineSpacing(value)
        updateLayout(oldCenter = prevCenter)
        invalidate()
    }
}
