package app.miniature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import vi.b_2
import yi.a_2

class MatchHeightItem(private val size: Int = -1) : a_2<MatchHeightItem.MatchHeightHolder>() {
    override fun getType(): Int {
        return MatchHeightItem::class.hashCode()
    }

    override fun r(): Int {
        return ResourceIdsOne.matchHeightLayout
    }

    override fun s(v: View): MatchHeightHolder {
        // Replaces the inflated params. Height fills the parent and width is size; the default -1
        // equals MATCH_PARENT, so width also fills.
        v.layoutParams = RecyclerView.LayoutParams(size, RecyclerView.LayoutParams.MATCH_PARENT)
        return MatchHeightHolder(v)
    }

    class MatchHeightHolder(view: View) : b_2.c<MatchHeightItem>(view) {
        override fun d(item: MatchHeightItem, payloads: List<Any>) {
            //no op
        }

        override fun i(item: MatchHeightItem) {
            //no op
        }
    }
}
