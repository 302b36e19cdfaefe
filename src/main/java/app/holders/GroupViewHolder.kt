/*
 * Shows a fixed "all styles" row: a bold title on a group-colored background, then a horizontal
 * strip with one preview package per group category. init sets up the look, the listeners and the
 * list once, and hides the video button for good. bind tags the title, count and more views with
 * "GROUPS" and builds the strip from the first style id of each category. All header clicks go to
 * onMoreClickListener, while taps on a group item go to the group listener passed to the adapter.
 */
package app.holders

import app.ui.adapters.AppPackageAdapter
import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import posters.config.Category
import app.ui.decor2.LinearSpacingDecoration
import app.context.StudioLib

class GroupViewHolder(
    itemView: View,
    onGroupClickListener: OnClickListener?,
    private val onMoreClickListener: OnClickListener?
) : RecyclerView.ViewHolder(itemView), OnClickListener {

    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)
    private val groupsAdapter = AppPackageAdapter(itemView.context)

    private val titleView = itemView.findViewById<TextView>(com.ixlevia.posters.R.id.text)
    private val countView = itemView.findViewById<TextView>(R.id.count)
    private val youtubeView = itemView.findViewById<View>(R.id.youtube_view)
    private val moreView = itemView.findViewById<View>(R.id.more_view)

    /**
     * Hands moreView to the listener, so a "more" tap inside the strip carries the more_view id
     * and the "GROUPS" tag.
     */
    private val onItemMoreClick = OnClickListener { onMoreClickListener?.onClick(moreView) }

    init {
        youtubeView.visibility = View.GONE
        titleView.setText(R.string.all_styles)
        titleView.typeface = Typeface.DEFAULT_BOLD
        countView.typeface = Typeface.DEFAULT_BOLD

        itemView.findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(
            itemView.resources.getColor(
                R.color.group_color, null
            )
        )
        groupsAdapter.setItemClickListener(onGroupClickListener)
        groupsAdapter.setStyleClickListener(onItemMoreClick)
        groupsAdapter.setItemStyle(itemView.resources.getDimensionPixelSize(R.dimen.main_screen_item_height))
        val linearSpacingL = recyclerView.resources.getDimensionPixelSize(R.dimen.list_margin)
        recyclerView.addItemDecoration(LinearSpacingDecoration(linearSpacingL, 0, 0, false))
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = groupsAdapter

        (recyclerView.layoutParams as ConstraintLayout.LayoutParams).apply {
            // The cast needs the list's parent to be a ConstraintLayout; it adds a bottom margin
            // of one list_margin below the strip.
            setMargins(0, 0, 0, recyclerView.resources.getDimensionPixelSize(R.dimen.list_margin))
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(groups: List<Category>, lang: String) {
        // The constant "GROUPS" tag takes the place of a category sku, so the shared more listener
        // can tell this row apart from category rows.
        moreView.setTag(R.id.custom_tag, "GROUPS")
        titleView.setTag(R.id.custom_tag, "GROUPS")
        countView.setTag(R.id.custom_tag, "GROUPS")
        moreView.setOnClickListener(this@GroupViewHolder)
        titleView.setOnClickListener(this@GroupViewHolder)
        countView.setOnClickListener(this@GroupViewHolder)
        countView.visibility = View.GONE
        val packages = ArrayList<AppPackage>()
        val names = ArrayList<String>()
        groups.forEach {
            // Only each category's first style id is looked up. An empty styleIds list throws
            // IndexOutOfBoundsException, and a pack that is not an AppPackage fails the cast.
            val pack = StudioLib.getPacksStore().getPack(it.styleIds[0])
            if (pack != null) {
                packages.add(pack as AppPackage)
                names.add(it.sku)
            }
        }
        // The two lists stay index-aligned. For groups A, B and C where B's pack is not found,
        // packages is [pA, pC] and names is ["A", "C"].
        groupsAdapter.updatePackages(packages, names)
    }

    fun clearGroups() {
        groupsAdapter.notifyFavoritesChanged()
    }

    override fun onClick(v: View) {
        // Clicks are dropped while the holder is not bound to an adapter position.
        if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
            onMoreClickListener?.onClick(v)
        }
    }
}
