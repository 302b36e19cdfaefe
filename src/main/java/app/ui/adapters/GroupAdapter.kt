/*
 * Lists categories, each row holding its own horizontal PackageListAdapter filled with the
 * AppPackages whose ids the category names. setGroups diffs the old and new category lists, and
 * rebound group rows reload their nested adapter. notifyFavoritesChanged sends a favorites payload
 * that each group row passes on to its nested adapter. The click listeners and groupHeight are
 * copied into each nested adapter when its holder is created.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.ui.decor.SpaceItemDecoration
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.CategoryDiffCallback
import posters.config.Category

class GroupAdapter(context: Context, private val groupHeight: Int) :
    RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

    companion object {
        private const val FAVORITES_UPDATE_PAYLOAD = "FAVORITES_UPDATE_PAYLOAD"
    }

    /**
     * LazyThreadSafetyMode.NONE does no locking; the inflater is created on the first
     * onCreateViewHolder call.
     */
    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    private var groups: List<Category> = emptyList()
    /**
     * Copied into a nested adapter only when a GroupViewHolder is created, so both listeners
     * should be set before the list first lays out; later changes do not reach existing holders.
     */
    var clickListener: View.OnClickListener? = null
    var longClickListener: View.OnLongClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = inflater.inflate(R.layout.group_item, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bind(groups[position])
    }

    override fun onBindViewHolder(
        holder: GroupViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                // Other payloads are ignored and the row keeps its current packages.
                if (FAVORITES_UPDATE_PAYLOAD == payload) {
                    holder.refreshFavorites()
                }
            }
        }
    }

    override fun getItemCount(): Int = groups.size

    fun setGroups(groups: List<Category>) {
        val diffResult = DiffUtil.calculateDiff(
            CategoryDiffCallback(this.groups, groups)
        )
        // The diff is computed against the old list first; groups is replaced before dispatching
        // so binds triggered by the notifications read the new categories.
        this.groups = groups
        diffResult.dispatchUpdatesTo(this)
    }

    fun notifyFavoritesChanged() {
        notifyItemRangeChanged(0, itemCount, FAVORITES_UPDATE_PAYLOAD)
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        private val adapter: PackageListAdapter = PackageListAdapter(itemView.context)

        init {
            adapter.selectable = false
            adapter.itemClickListener = clickListener
            adapter.itemLongClickListener = longClickListener
            adapter.setFixedStyle(true)
            adapter.itemHeight = groupHeight

            // The row's list is as tall as one item plus one stagger spacing and one dp, e.g. 200
            // px + 16 px + 3 px = 219 px.
            recyclerView.layoutParams.height =
                groupHeight +
                        itemView.resources.getDimensionPixelSize(R.dimen.stagger_spacing) +
                        itemView.resources.getDimensionPixelSize(R.dimen.one_dp)

            recyclerView.layoutManager = LinearLayoutManager(
                recyclerView.context,
                RecyclerView.HORIZONTAL,
                false
            )

            val stagger = recyclerView.resources.getDimensionPixelSize(R.dimen.stagger_spacing)
            // Integer division: a stagger of 16 px gives 8 px, and 15 px gives 7 px.
            val decoration = SpaceItemDecoration(stagger / 2)
            recyclerView.addItemDecoration(decoration)
            recyclerView.adapter = adapter
        }

        fun bind(category: Category) {
            // Ids with no pack in the store, or whose pack is not an AppPackage, are dropped, so a
            // row can show fewer packages than its category lists.
            val packages = category.styleIds
                .mapNotNull { styleId ->
                    val contentItem = StudioLib.getPacksStore().getPack(styleId.toInt())
                    if (contentItem is AppPackage) contentItem else null
                }
            adapter.setPackages(packages)
        }

        fun refreshFavorites() {
            // Reuses the same payload string, so the nested adapter gets a payload-only change
            // over all its items instead of a full rebind.
            adapter.notifyItemRangeChanged(0, adapter.itemCount, FAVORITES_UPDATE_PAYLOAD)
        }
    }
}
