/*
 * Adds spacing around RecyclerView grid items and can stroke an outline around each child.
 * getItemOffsets works only with a GridLayoutManager: it splits the horizontal spacing by span
 * index so every column gap and outer edge gets the same width, mirrors sides for right-to-left
 * locales, and gives top spacing to the first span group only.
 */
package app.ui.decor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class GridItemDecoration constructor(
    private val spacingLeftRight: Int,
    private val spacingTopBottom: Int,
    private val skipFirstLastSpacing: Boolean
) : RecyclerView.ItemDecoration() {

    private var radius = 0f

    private var inset = 0f
    private var drawOutline = false

    /**
     * Read once from the default locale at construction, not from the RecyclerView's own layout
     * direction.
     */
    private val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(
        Locale.getDefault()
    ) == View.LAYOUT_DIRECTION_RTL
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    init {
        strokePaint.style = Paint.Style.STROKE
    }

    constructor(spacing: Int) : this(spacing, spacing, false)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val pos = parent.getChildAdapterPosition(view)
        // With any other layout manager outRect is left untouched.
        if (parent.layoutManager !is GridLayoutManager) return

        val layoutManager =
            parent.layoutManager as GridLayoutManager?
        val spanCount = layoutManager!!.spanCount
        val spanSizeLookup =
            layoutManager.spanSizeLookup
        val column = spanSizeLookup.getSpanIndex(pos, spanCount)
        val spanSize = spanSizeLookup.getSpanSize(pos)

        // Neighbouring sides always add up to the full spacing: with spacing 30 and 3 spans in
        // LTR, columns 0, 1 and 2 get left/right of 30/10, 20/20 and 10/30, so each inner gap is
        // 10+20=30; the multiply runs before the integer division.
        var left: Int
        var right: Int
        if (!isRtl) {
            left = spacingLeftRight - column * spacingLeftRight / spanCount
            right = (column + spanSize) * spacingLeftRight / spanCount
        } else {
            right = spacingLeftRight - column * spacingLeftRight / spanCount
            left = (column + spanSize) * spacingLeftRight / spanCount
        }

        // A full-width item starts at column 0 and ends at spanCount, so both outer sides drop to
        // 0 and it gets no horizontal offset.
        if (skipFirstLastSpacing || spanSize == spanCount) {
            if (column == 0) { if (isRtl) right = 0 else left = 0 }
            if (column + spanSize == spanCount) { if (isRtl) left = 0 else right = 0 }
        }

        var top = 0
        // only items of the first span group get the top spacing
        if (spanCount != spanSize && spanSizeLookup.getSpanGroupIndex(pos, spanCount) == 0) {
            top = spacingTopBottom
        }
        outRect[left, top, right] = spacingTopBottom
    }

    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDraw(c, parent, state)
        if (drawOutline) {
            val layoutManager = parent.layoutManager!!
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                // Decorated bounds include the offsets set above; one RectF is reused for every
                // child, and the paint strokes at its default width.
                bounds[
                    layoutManager.getDecoratedLeft(child).toFloat(),
                    layoutManager.getDecoratedTop(child).toFloat(),
                    layoutManager.getDecoratedRight(child).toFloat()
                ] = layoutManager.getDecoratedBottom(child).toFloat()

                bounds.inset(inset, inset)
                c.drawRoundRect(bounds, radius, radius, strokePaint)
            }
        }
    }
}
