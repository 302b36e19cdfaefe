package app.ui.callbacks

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Item click listener.
 */
interface OnItemClickListener {
    /**
     * Handles item click events.
     *
     * @param adapter The parent adapter.
     * @param view The view.
     * @param position The adapter position of the view.
     * @param id The ID of the item.
     */
    fun onItemClick(
        adapter: RecyclerView.Adapter<*>,
        view: View,
        position: Int,
        id: Long,
    ): Boolean
}
