/*
 * Draws a small black-and-white checkerboard bitmap and shows it as a list thumbnail, with a
 * selection view that follows isSelected. Each item keeps its own bitmap. Binding creates it on
 * demand, and detaching from the window drops the reference, so the next bind builds a fresh one.
 */
package app.miniature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import app.context.StudioLib
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

open class CheckerboardItem : AbstractItem<CheckerboardItem.ViewHolder>() {

    /**
     * Created lazily for each item; it is null until the first bind and is reset to null on
     * detach.
     */
    private var checkerboard: Bitmap? = null

    override val type: Int
        get() = R.id.checkerboard

    override val layoutRes: Int get() = R.layout.item_checkerboard

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    private fun ensureCheckerboard() {
        // Also rebuilds the bitmap when it has been recycled, since drawing a recycled bitmap
        // throws.
        if (checkerboard == null || checkerboard!!.isRecycled) {
            checkerboard = createCheckerboard()
        }
    }

    class ViewHolder(v: View) :
        FastAdapter.ViewHolder<CheckerboardItem>(v) {

        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val visibilityView: View = v.findViewById(R.id.visibility)

        init {
            // FIT_XY stretches the bitmap to fill the thumbnail bounds, whatever its trimmed size.
            thumbnail.scaleType = ImageView.ScaleType.FIT_XY
        }

        override fun bindView(item: CheckerboardItem, payloads: List<Any>) {
            item.ensureCheckerboard()
            thumbnail.setImageBitmap(item.checkerboard)
            visibilityView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun detachFromWindow(item: CheckerboardItem) {
            super.detachFromWindow(item)
            item.checkerboard = null
        }

        override fun unbindView(item: CheckerboardItem) {
            thumbnail.setImageBitmap(null)
        }
    }

    companion object {

        private fun createCheckerboard(): Bitmap {
            val context = StudioLib.getAppContext()
            val cellsCount = 5
            // Integer division trims the icon size to a multiple of five. For example, a 48 px
            // dimension gives 9 px cells and a 45 px bitmap.
            val size = context.resources.getDimensionPixelSize(R.dimen.preference_preference_icon_size) / cellsCount
            val actualSize = cellsCount * size
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val cellBounds = Rect(0, 0, size, size)
            val checkerboard = Bitmap.createBitmap(actualSize, actualSize, Bitmap.Config.ARGB_8888)
            var swap = 0
            val canvas = Canvas(checkerboard)

            // Cells alternate white and black, row by row
            for (i in 0 until cellsCount) {
                for (j in 0 until cellsCount) {
                    // The counter keeps running across rows. With an odd cell count, each row
                    // starts on the opposite colour: the second row begins at count 5, which is
                    // black.
                    if (swap++ % 2 == 0) {
                        paint.color = Color.WHITE
                    } else {
                        paint.color = Color.BLACK
                    }
                    canvas.drawRect(cellBounds, paint)
                    cellBounds.offset(size, 0)
                }
                // Moves the cell back to column zero and down one row.
                cellBounds.offset(-actualSize, size)
            }

            return checkerboard
        }
    }
}
