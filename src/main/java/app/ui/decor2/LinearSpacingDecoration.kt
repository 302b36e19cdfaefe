package app.ui.decor2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps between the items of a linear list along its orientation (RecyclerView.HORIZONTAL or
 * VERTICAL); with includeEdges the first and last items also keep a gap to the list's ends.
 */
class LinearSpacingDecoration(
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val orientation: Int,
    private val includeEdges: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val isFirst = position == 0
        val isLast = position == (parent.adapter?.itemCount ?: 0) - 1
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = if (isFirst && !includeEdges) 0 else horizontalSpacing
            outRect.right = if (isLast && includeEdges) horizontalSpacing else 0
        } else {
            outRect.top = if (isFirst && !includeEdges) 0 else verticalSpacing
            outRect.bottom = if (isLast && includeEdges) verticalSpacing else 0
        }
    }
}
