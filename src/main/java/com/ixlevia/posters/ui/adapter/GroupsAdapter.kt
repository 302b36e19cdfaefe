/*
 * Shows a vertical list of groups, each holding its own horizontal row of styles backed by a
 * StyleAdapter. setGroups computes the difference between the old and new group lists with
 * CategoryDiffCallback on the calling thread, then swaps the list and dispatches the changes.
 * Binding a row resolves the group's package ids to AppPackage entries through the package store
 * and hands them to that row's adapter.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.CategoryDiffCallback
import decoration.SpacingItemDecoration
import kotlin.LazyThreadSafetyMode
import app.context.StudioLib as AppContextHolder
import config.SkuConfig
import androidx.recyclerview.widget.DiffUtil

class GroupsAdapter(
    context: Context, private val groupHeight: Int
) : RecyclerView.Adapter<GroupsAdapter.GroupHolder>() {

    /**
     * The inflater is created on first use, without synchronization.
     */
    private val inflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }

    private var groups: List<SkuConfig> = emptyList()
    private var itemClickListener: View.OnClickListener? = null

    override fun getItemCount(): Int = groups.size

    override fun onBindViewHolder(holder: GroupHolder, position: Int) {
        holder.bind(groups[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
        val view = inflater.inflate(R.layout.group_item, parent, false)
        return GroupHolder(view)
    }

    fun getItemClickListener(): View.OnClickListener? = itemClickListener

    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }

    fun setGroups(groups: List<SkuConfig>) {
        // The diff must be computed before the list is replaced, because the callback compares the
        // old list with the new one. Dispatch comes after the assignment, so the counts read
        // during dispatch match the new list.
        val callback = CategoryDiffCallback(this.groups, groups)
        val diffRes = DiffUtil.calculateDiff(callback)
        this.groups = groups
        diffRes.dispatchUpdatesTo(this)
    }

    inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        /**
         * Each holder owns one inner adapter, which is reused and refilled on every bind.
         */
        private val stylesAdapter: StyleAdapter = StyleAdapter(itemView.context)

        init {
            stylesAdapter.apply {
                setAnimationsEnabled(false)
                // The listener is read when the holder is created. Holders created before
                // setItemClickListener keep the listener that was set at that time.
                setItemClickListener(this@GroupsAdapter.getItemClickListener())
                setFixedHeight(true)
                setItemHeight(groupHeight)
            }

            recyclerView.apply {
                // The row is groupHeight tall plus the stagger spacing and one dp.
                layoutParams.height = groupHeight +
                        itemView.resources.getDimensionPixelSize(R.dimen.stagger_spacing) +
                        itemView.resources.getDimensionPixelSize(R.dimen.one_dp)
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                addItemDecoration(
                    SpacingItemDecoration(
                        recyclerView.resources.getDimensionPixelSize(R.dimen.stagger_spacing) / 2
                    )
                )
                adapter = stylesAdapter
            }
        }

        fun bind(group: SkuConfig) {
            // Ids that do not resolve to an AppPackage are dropped, so a row can show fewer styles
            // than the group lists.
            val items = group.getPackageIds().mapNotNull { packageId ->
                AppContextHolder.getPackageStore().getPackage(packageId) as? AppPackage
            }
            stylesAdapter.setItems(items)
        }
    }
}
