/*
 * Transparent-colour swatch drawn as a 5×5 black-and-white checkerboard bitmap, which the item
 * builds lazily and owns. Bind and attach both call ensureBitmap, which rebuilds the bitmap when
 * it is missing or recycled. Detach clears the ImageView and recycles the bitmap, while unbind
 * only clears the view. Because the bitmap lives on the item, every holder that binds that item
 * uses the same bitmap.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import app.context.StudioLib

open class TransparentColorAdapterItem : com.mikepenz.fastadapter.items.AbstractItem<TransparentColorAdapterItem.TransparentColorViewHolder>() {
    /**
     * Null until the first bind or attach, and null again after detach.
     */
    private var bitmap: Bitmap? = null

    override val type: Int
        get() = R.id.item_color_transparent

    override val layoutRes: Int get() {
        return R.layout.item_color
    }

    override fun getViewHolder(v: View): TransparentColorViewHolder {
        return TransparentColorViewHolder(v)
    }

    class TransparentColorViewHolder(view: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<TransparentColorAdapterItem>(view) {

        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val selectedOverlay = itemView.findViewById<View>(R.id.selection_overlay)

        init {
            // FIT_XY stretches the square checkerboard to fill the image view, whatever its size.
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }

        override fun bindView(item: TransparentColorAdapterItem, payloads: List<Any>) {
            item.ensureBitmap()
            imageView.setImageBitmap(item.bitmap)
            selectedOverlay.isVisible = item.isSelected
        }

        override fun detachFromWindow(item: TransparentColorAdapterItem) {
            super.detachFromWindow(item)
            // After this the bitmap is null, so the next bind or attach builds a fresh one.
            imageView.setImageBitmap(null)
            item.bitmap?.recycle()
            item.bitmap = null
        }

        override fun attachToWindow(item: TransparentColorAdapterItem) {
            super.attachToWindow(item)
            item.ensureBitmap()
            imageView.setImageBitmap(item.bitmap)
        }

        override fun unbindView(item: TransparentColorAdapterItem) {
            // The bitmap stays alive, so rebinding the same item reuses it without a rebuild.
            imageView.setImageBitmap(null)
        }
    }

    private fun ensureBitmap() {
        val current = bitmap
        // The isRecycled check also catches a bitmap that was recycled while the field still
        // referenced it.
        if (current == null || current.isRecycled) {
            bitmap = buildCheckerboard()
        }
    }

    companion object {
        private fun buildCheckerboard(): Bitmap {
            // This is integer division: an icon_size of 60 px gives 12 px squares and a 60×60
            // bitmap. An icon_size under 5 px gives size 0, and creating a zero-size bitmap
            // throws.
            val size = StudioLib.getContext().resources.getDimensionPixelSize(R.dimen.icon_size) / 5
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val destRect = Rect(0, 0, size, size)
            var color = 0
            // ARGB_8888 uses 4 bytes per pixel, so the 60×60 example takes 14,400 bytes.
            val bitmap = createBitmap(size * 5, size * 5, Bitmap.Config.ARGB_8888).applyCanvas {
                for (i in 0..4) {
                    for (j in 0..4) {
                        // один цвет - белый, другой чёрный
                        // кажый раз меняем цвет. Цвета меняется не в конце линии,
                        // а от квадрата к квадрату. Для этого используется переменная color
                        // которая равна 0 и 1
                        if (color % 2 == 0) {
                            paint.color = Color.WHITE
                        } else {
                            paint.color = Color.BLACK
                        }
                        drawRect(destRect, paint)
                        // смещаемся по оси Х
                        destRect.offset(size, 0)
                        // With five squares per row, the carried-over colour makes row 0 run
                        // white-black-white-black-white and row 1 start with black, which produces
                        // the checkerboard.
                        color = (color + 1) % 2
                    }
                    // смещаемся по оси Y
                    destRect.offset(-size * 5, size)
                    // смещаемся по оси X обратно
                }
            }
            return bitmap
        }
    }
}
