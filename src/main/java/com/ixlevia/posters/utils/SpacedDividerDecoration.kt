/*
 * RecyclerView decoration that draws a divider drawable below every fourth adapter item. The
 * divider spans the parent's width between its paddings and sits spacing pixels under the item's
 * bottom edge.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class SpacedDividerDecoration(
    context: Context,
    private val spacing: Int,
    dividerRes: Int
) : RecyclerView.ItemDecoration() {

    /**
     * The !! makes construction throw if dividerRes does not resolve to a drawable.
     */
    private val divider = ContextCompat.getDrawable(context, dividerRes)!!

    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(view)
            // Children without an adapter position, such as views being removed, get no divider.
            if (position == RecyclerView.NO_POSITION) continue

            // Draw a divider below every fourth item
            if ((position + 1) % 4 == 0) {
                // Positions 3, 7 and 11 qualify. With spacing 8 and a view bottom of 400, the
                // divider spans from 408 to 408 plus its intrinsic height.
                val top = view.bottom + spacing
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }
}
