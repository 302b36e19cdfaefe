/*
 * Gives RecyclerView grid cells even gaps by splitting the spacing between neighbouring columns,
 * based on the column of each adapter position. Left and right are mirrored when the default
 * locale is right-to-left, and includeEdge adds outer margins.
 */
package com.ixlevia.posters.utils

import android.graphics.Rect
import android.view.View
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class GridSpacingDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    private val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount

        if (includeEdge) {
            // Example with spanCount 3 and spacing 30: the columns get left/right 30/10, 20/20 and
            // 10/30, so adjacent gaps add up to 30 and both outer edges are 30.
            val columnLeft = spacing - column * spacing / spanCount
            val columnRight = (column + 1) * spacing / spanCount
            outRect.left = if (isRtl) columnRight else columnLeft
            outRect.right = if (isRtl) columnLeft else columnRight

            if (position < spanCount) {
                outRect.top = spacing
            }

            outRect.bottom = spacing
        } else {
            // Without edges the same example gives 0/20, 10/10 and 20/0, and only rows after the
            // first get a top gap.
            outRect.left = if (isRtl) spacing - (column + 1) * spacing / spanCount else column * spacing / spanCount
            outRect.right = if (isRtl) column * spacing / spanCount else spacing - (column + 1) * spacing / spanCount

            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
