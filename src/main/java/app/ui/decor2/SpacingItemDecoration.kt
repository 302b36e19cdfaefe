/*
 * Spaces items in a staggered grid so that outer edges get their own margins, while inner gaps add
 * up to spacing.
 */
package app.ui.decor2

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class SpacingItemDecoration(
    private val spacing: Int,
    private val firstLastSpacing: Int,
    private val lastBottomSpacing: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val layoutManager = parent.layoutManager as StaggeredGridLayoutManager
         val spanCount = layoutManager.spanCount

        val layoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
        val spanIndex = layoutParams.spanIndex
        val position = layoutParams.viewAdapterPosition
        val totalCount = parent.adapter?.itemCount ?: 0

        val isFirstColumn = spanIndex == 0
        // Full-span items count as the last column, so their right edge gets firstLastSpacing.
        val isLastColumn = spanIndex == spanCount - 1 || layoutParams.isFullSpan

        val isFirstRow = position < spanCount

        // The last spanCount positions form the last row. With 10 items and 2 spans, that is
        // positions 8 and 9. Full-span items never count as the last row.
        val isLastRow = position >= totalCount - spanCount && !layoutParams.isFullSpan

        // Each inner edge takes half of spacing, so with spacing 16 two neighbours sit 8 + 8 = 16
        // apart.
        outRect.left = if (isFirstColumn) firstLastSpacing else spacing / 2
        outRect.right = if (isLastColumn) firstLastSpacing else spacing / 2

        outRect.top = if (isFirstRow) spacing else spacing / 2
        outRect.bottom = if (isLastRow) lastBottomSpacing else spacing / 2
    }
}
