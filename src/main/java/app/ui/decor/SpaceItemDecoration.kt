/*
 * Adds the same spacing on all four sides of every item, so neighbouring items end up twice the
 * spacing apart: spacing 8 gives 16 between items and 8 at the outer edges.
 */
package app.ui.decor

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration constructor(
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.apply {
            left = spacing
            right = spacing
            top = spacing
            bottom = spacing
        }
    }
}
