/*
 * Spaces items in a staggered grid: every item gets spacing on the left, right and bottom, and
 * items whose adapter position is below the span count also get it on top, so with 2 spans
 * positions 0 and 1 are padded above. With any other layout manager no top spacing is added.
 */
package app.ui.decor

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class StaggeredSpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.left = spacing
        outRect.right = spacing
        outRect.bottom = spacing

        val layoutManager =
            parent.layoutManager as? StaggeredGridLayoutManager
        if (layoutManager != null &&
            layoutManager.spanCount > parent.getChildAdapterPosition(view)
        ) {
            outRect.top = spacing
        }
    }
}
