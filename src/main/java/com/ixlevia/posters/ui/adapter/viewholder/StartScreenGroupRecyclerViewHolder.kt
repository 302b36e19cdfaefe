/*
 * Shows an "all styles" row: a bold title and style count above a horizontal list of group
 * previews fed by GroupStylesAdapter. bind tags the title, count and more views with "GROUPS" and
 * routes their taps to onMoreClickListener. Taps on list items are routed there too, while group
 * clicks go to onGroupClickListener through the adapter. The count comes from a remote limit when
 * that limit is positive; otherwise it comes from counting distinct style ids across the groups.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.adapter.GroupStylesAdapter

import fd.RemoteConfig
import app.ui.decor2.SpacingItemDecoration
import app.context.StudioLib as AppContextHolder
import vc.SkuConfig

class StartScreenGroupRecyclerViewHolder(
    itemView: View,
    onGroupClickListener: View.OnClickListener?,
    private val onMoreClickListener: View.OnClickListener?
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)
    private val groupsAdapter = GroupStylesAdapter(itemView.context)
    private val titleView = itemView.findViewById<TextView>(R.id.text)
    private val countView = itemView.findViewById<TextView>(R.id.count)
    private val youtubeView = itemView.findViewById<View>(R.id.youtube_view)
    private val moreView = itemView.findViewById<View>(R.id.more_view)

    /**
     * Item taps in the inner list are reported as a tap on moreView, so the listener receives a
     * view with the GROUPS tag set by bind, not the item itself.
     */
    private val groupItemClickListener = View.OnClickListener { onMoreClicked(it) }

    init {
        // The setup below runs once per holder. bind only refreshes listeners, tags, the count and
        // the data.
        youtubeView.visibility = View.GONE

        titleView.setText(R.string.all_styles)
        titleView.typeface = Typeface.DEFAULT_BOLD
        countView.typeface = Typeface.DEFAULT_BOLD
        itemView.findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(itemView.resources.getColor(R.color.group_color, null))

        groupsAdapter.setOnGroupClickListener(onGroupClickListener)
        groupsAdapter.setOnItemClickListener(groupItemClickListener)
        groupsAdapter.setItemHeight(itemView.resources.getDimensionPixelSize(R.dimen.main_screen_item_height))
        val spacing = recyclerView.resources.getDimensionPixelSize(R.dimen.list_margin)
        recyclerView.addItemDecoration(SpacingItemDecoration(spacing, 0, 0, false))
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = groupsAdapter

        // The cast requires the inner list's parent to be a ConstraintLayout. The bottom margin
        // reuses the same spacing as between items.
        val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, recyclerView.resources.getDimensionPixelSize(R.dimen.list_margin))
    }

    private fun getStylesCount(groups: List<SkuConfig>): Int {
        // A RemoteConfig whose limit for 1800 is positive overrides counting. A limit of zero or
        // less, or any other config type, falls through to counting.
        val config = AppContextHolder.getPacksConfig().getConfig(true)
        if (config is RemoteConfig) {
            val count = config.getLimit(1800)
            if (count > 0) {
                return count
            }
        }
        // For example, style lists holding ids 1,2 and 2,3 plus styleIds [3] give 3 + 1 = 4,
        // because the two parts are made distinct separately.
        return groups.getStylesCountFromGroups()
    }

    // Unique style ids from the groups' style lists, plus the groups' own unique style ids
    private fun List<SkuConfig>.getStylesCountFromGroups() =
        (asSequence().map { it.styles }.flatten().distinct().map { it.ids }.flatten().distinct() +
            asSequence().map { it.styleIds }.flatten().distinct()).count()

    /**
     * The clicked item view is ignored, and moreView is sent instead.
     */
    private fun onMoreClicked(view: View) {
        onMoreClickListener?.onClick(moreView)
    }

    @SuppressLint("SetTextI18n")
    fun bind(groups: List<SkuConfig>, lang: String) {
        moreView.setTag(R.id.custom_tag, "GROUPS")
        titleView.setTag(R.id.custom_tag, "GROUPS")
        countView.setTag(R.id.custom_tag, "GROUPS")
        moreView.setOnClickListener(this)
        titleView.setOnClickListener(this)
        countView.setOnClickListener(this)

        countView.text = "(${getStylesCount(groups)})"
        val packages = ArrayList<AppPackage>()
        val titles = ArrayList<String>()
        for (group in groups) {
            // Only the first package of each group is previewed, so packageIds must be non-empty
            // or indexing throws. Groups whose pack is not found are dropped together with their
            // titles, which keeps packages and titles aligned by index.
            val pack = AppContextHolder.getPacksStore().getPack(group.packageIds[0])
            if (pack != null) {
                packages.add(pack as AppPackage)
                titles.add(group.title)
            }
        }
        groupsAdapter.setData(packages, titles)
    }

    override fun onClick(v: View) {
        // Taps that arrive while the holder has no adapter position, such as during removal, are
        // dropped.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        onMoreClickListener?.onClick(v)
    }
}
