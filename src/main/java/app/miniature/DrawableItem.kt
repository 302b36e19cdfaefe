package app.miniature

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.ixlevia.posters.R
import vi.b_2
import yi.a_2

class DrawableItem(
    private val drawable: Drawable
) : a_2<DrawableItem.ViewHolder>() {

    /**
     * The view type is a fixed resource id shared by every DrawableItem, so it must differ from
     * other item types in the same adapter.
     */
    override val type: Int
        get() = R.id.miniature

    override fun r(): Int = R.layout.item_miniature

    override fun s(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(v: View) : b_2.c<DrawableItem>(v) {

        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val visibilityView: View = v.findViewById(R.id.visibility)

        override fun d(item: DrawableItem, payloads: List<Any>) {
            // The drawable is set again on every rebind, including payload-only ones.
            thumbnail.setImageDrawable(item.drawable)
            visibilityView.visibility = if (item.l()) View.VISIBLE else View.GONE
        }

        override fun i(item: DrawableItem) {

        }
    }
}
