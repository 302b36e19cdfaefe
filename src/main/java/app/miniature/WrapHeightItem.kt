package app.miniature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import vi.b_2
import yi.a_2

class WrapHeightItem(private val size: Int = -1) : a_2<WrapHeightItem.WrapHeightHolder>() {
    override fun getType(): Int {
        return WrapHeightItem::class.hashCode()
    }

    override fun r(): Int {
        return ResourceIdsOne.wrapHeightLayout
    }

    override fun s(v: View): WrapHeightHolder {
        // Overrides the inflated params: height wraps content and width is size. The default -1 is
        // MATCH_PARENT, so width fills.
        v.layoutParams = RecyclerView.LayoutParams(size, RecyclerView.LayoutParams.WRAP_CONTENT)
        return WrapHeightHolder(v)
    }

    class WrapHeightHolder(view: View) : b_2.c<WrapHeightItem>(view) {
        override fun d(item: WrapHeightItem, payloads: List<Any>) {
            //no op
        }

        override fun i(item: WrapHeightItem) {
            //no op
        }
    }
}
