/*
 * Holds a search result row. Its click listener is attached to the inner searchItem layout rather
 * than the row itself, and only when attachClickListener is called.
 */
package app.holders

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R

class SearchItemViewHolder(
    itemView: View,
    private val searchItemClickListener: View.OnClickListener?
) : RecyclerView.ViewHolder(itemView) {

    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val searchItemView: ConstraintLayout = itemView.findViewById(R.id.searchItem)

    fun attachClickListener() {
        searchItemView.setOnClickListener(searchItemClickListener)
    }
}
