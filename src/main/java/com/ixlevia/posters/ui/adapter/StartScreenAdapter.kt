/*
 * Fills a start screen RecyclerView from a StartScreenData, where mainScreenOrder decides each
 * row's kind: exact tags map to group, video, tags and search rows, and any other tag becomes a
 * banner row if it contains "banner" or a category row if not. onCreateViewHolder inflates the
 * layout for that kind and hands the holder whichever listeners are stored at that moment, so the
 * setters must run before rows are created. onBindViewHolder reads row data from screenData, and
 * category rows look up their packages and tags through PosterPackManager and TagRegistry. setData
 * redraws every row, while notifyPackagesUpdated sends a partial payload only to "whatsnew"
 * category rows.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.TagRegistry
import com.ixlevia.posters.R
import com.ixlevia.posters.data.StartScreenData
import com.ixlevia.posters.ui.adapter.viewholder.CategoryItemViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.LongBannerViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.SearchViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.StartScreenGroupRecyclerViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.TagsViewHolder
import com.ixlevia.posters.ui.adapter.viewholder.VideoTutorialsViewHolder
import app.locale.LocaleProvider
import listener.BannerListener
import model.SkuConfig
import com.ixlevia.posters.utils.PosterPackManager

class StartScreenAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    private var categoryClickListener: View.OnClickListener? = null
    private var groupClickListener: View.OnClickListener? = null
    private var bannerListener: BannerListener? = null
    private var moreClickListener: View.OnClickListener? = null
    private var videoClickListener: View.OnClickListener? = null
    private var searchClickListener: View.OnClickListener? = null
    private var screenData: StartScreenData = StartScreenData()
    /**
     * Pixel size of list_margin: applied as start/end padding on group rows and as start/end
     * layout margins on every other row.
     */
    private val margin: Int

    /**
     * Captured at construction and changed only by updateLanguage; it reaches group rows only when
     * they are bound.
     */
    private var language = LocaleProvider.instance.language
    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    init {
        margin = context.resources.getDimensionPixelSize(R.dimen.list_margin)
        // View type 0 is ViewTypes.GROUP, so this raises this pool's cap for group rows to 50.
        recycledViewPool.setMaxRecycledViews(0, 50)
        // getItemId returns the position, so a stable id names a slot in the list, not the content
        // shown there.
        setHasStableIds(true)
    }

    /**
     * Keeps only lookups that return a PSPackage, in packageIds order; ids with no package or
     * another type are skipped, so the list can be shorter than packageIds or empty.
     */
    private fun collectPsPackages(category: SkuConfig): List<PSPackage> {
        val pkgs: MutableList<PSPackage> = mutableListOf()
        category.packageIds.forEach {
            val psPackage = PosterPackManager.instance.getPackage(it.toInt())
            if (psPackage is PSPackage) {
                pkgs.add(psPackage)
            }
        }
        return pkgs
    }

    /**
     * A null banners list yields an empty result; for key "sale" and banner id 3 the lookup key is
     * "sale_3", and unregistered keys are skipped.
     */
    private fun collectAppPackages(category: SkuConfig): List<Tag> {
        val tags = mutableListOf<Tag>()
        // Tags are registered under "<category key>_<banner id>"
        category.banners?.forEach {
            val rTag = TagRegistry.instance.getTag("${category.key}_${it.id}")
            if (rTag != null) {
                tags.add(rTag)
            }
        }

        return tags
    }

    /**
     * The safe casts leave the view unchanged unless its layoutParams are
     * RecyclerView.LayoutParams, which inflating with the RecyclerView as parent provides.
     */
    private fun applyHorizontalMargins(view: View) {
        (view.layoutParams as? RecyclerView.LayoutParams)?.marginStart = margin
        (view.layoutParams as? RecyclerView.LayoutParams)?.marginEnd = margin
    }

    fun notifyPackagesUpdated() {
        // Key matching is exact, and the row scan is skipped entirely when no category is
        // "whatsnew".
        if (screenData.categories.any { it.key.equals("whatsnew") }) {
            // The row holding "whatsnew" is refreshed; the payload branch acts
            // only if that row is a CategoryItemViewHolder.
            for (position in 0 until itemCount) {
                // The view type is checked first so getCategoryByPosition is only asked about
                // category rows.
                if (getItemViewType(position) == ViewTypes.CATEGORY &&
                    screenData.getCategoryByPosition(position).key.equals("whatsnew")) {
                    notifyItemChanged(position, Payloads.UPDATE_PACKAGES_PAYLOAD)
                }
            }
        }
    }

    override fun getItemCount() = screenData.getItemCount()

    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // Assumes position is a valid index into mainScreenOrder.
        val tag = screenData.mainScreenOrder[position]
        // Exact tags are matched first, so "groups" or "search" never reach the banner test; any
        // other tag containing "banner", such as "banner2", becomes APP_BANNER.
        return when (tag) {
            Tags.GROUPS -> ViewTypes.GROUP
            Tags.VIDEO_TUTORIALS -> ViewTypes.VIDEO
            Tags.TAGS -> ViewTypes.TAGS
            Tags.SEARCH -> ViewTypes.SEARCH
            //We can have multiple banners
            else -> if (tag.contains(Tags.BANNER)) ViewTypes.APP_BANNER else ViewTypes.CATEGORY
        }
    }

    /**
     * Dispatch is by holder class, so a row's data source follows the holder created for its view
     * type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StartScreenGroupRecyclerViewHolder -> holder.bind(screenData.groups, language)
            is CategoryItemViewHolder -> {
                val category = screenData.getCategoryByPosition(position)

                // Both package lists are rebuilt on every full bind, so they reflect the managers'
                // current state.
                holder.bind(category.key, category.title, category.description, collectPsPackages(category), collectAppPackages(category))
            }
            is VideoTutorialsViewHolder -> holder.bind(screenData.videoTutorials)
            is LongBannerViewHolder -> {
                val bannerTag = screenData.mainScreenOrder[position]
                // The row tag must equal "banner" plus a banner's type, e.g. tag "banner2"
                // collects every banner of type 2; a tag that only contains "banner" gets an empty
                // list.
                val banners = screenData.banners.filter { "${Tags.BANNER}${it.type}" == bannerTag }
                holder.bind(banners)
            }
            is SearchViewHolder -> holder.bind()
            is TagsViewHolder -> holder.bind(screenData.tags)
        }
    }

    /**
     * Empty payloads mean a full bind; otherwise only the two known payloads act, only on category
     * holders, and any other payload leaves the row as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            payloads.forEach {
                when (it) {
                    Payloads.SUB_UPDATE_PAYLOAD -> if (holder is CategoryItemViewHolder) {
                        holder.updateSubscriptions()
                    }
                    Payloads.UPDATE_PACKAGES_PAYLOAD -> if (holder is CategoryItemViewHolder) {
                        holder.updatePackages()
                    }
                }
            }
        }
    }

    /**
     * Group and category rows share one layout, but group rows get the margin as padding while the
     * others get layout margins.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        ViewTypes.GROUP -> {
            val view = inflater.inflate(R.layout.category_item_recycler_view, parent, false).also { it.setPadding(margin, 0, margin, 0) }
            StartScreenGroupRecyclerViewHolder(view, groupClickListener, moreClickListener)
        }
        ViewTypes.TAGS -> {
            val view = inflater.inflate(R.layout.tags_recycler_view, parent, false).also { applyHorizontalMargins(it) }
            TagsViewHolder(view)
        }
        ViewTypes.VIDEO -> {
            val view = inflater.inflate(R.layout.video_tutorials_recycler_view_layout, parent, false).also { applyHorizontalMargins(it) }
            VideoTutorialsViewHolder(view, videoClickListener, moreClickListener)
        }
        ViewTypes.APP_BANNER -> {
            val view = inflater.inflate(R.layout.item_long_banner_view, parent, false).also { applyHorizontalMargins(it) }
            LongBannerViewHolder(view, bannerListener)
        }
        ViewTypes.SEARCH -> {
            val view = inflater.inflate(R.layout.category_item_search, parent, false).also { applyHorizontalMargins(it) }
            SearchViewHolder(view , searchClickListener)
        }
        else -> {
            // Handles CATEGORY and any unrecognised view type.
            val view = inflater.inflate(R.layout.category_item_recycler_view, parent, false).also { applyHorizontalMargins(it) }
            CategoryItemViewHolder(view, categoryClickListener, moreClickListener)
        }
    }

    /**
     * Replaces the data wholesale and rebinds every row, since positions, and with them the stable
     * ids, may now point at different content.
     */
    fun setData(data: StartScreenData) {
        screenData = data
        notifyDataSetChanged()
    }

    /**
     * Every listener setter only stores the value; holders read listeners in onCreateViewHolder,
     * so a change reaches only holders created afterwards.
     */
    fun setGroupClickListener(listener: View.OnClickListener?) {
        groupClickListener = listener
    }

    fun setBannerListener(listener: BannerListener?) {
        bannerListener = listener
    }

    fun setMoreClickListener(listener: View.OnClickListener?) {
        moreClickListener = listener
    }

    fun setSearchClickListener(listener: View.OnClickListener?) {
        searchClickListener = listener
    }

    fun setCategoryClickListener(listener: View.OnClickListener?) {
        categoryClickListener = listener
    }

    fun setVideoClickListener(listener: View.OnClickListener?) {
        videoClickListener = listener
    }

    companion object {
        /**
         * GROUP must stay 0 to match the pool cap set in init.
         */
        private object ViewTypes {
            const val CATEGORY = 1
            const val APP_BANNER = 4
            const val GROUP = 0
            const val VIDEO = 3
            const val TAGS = 2
            const val SEARCH = 5
        }

        private object Payloads {
            const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"
            const val UPDATE_PACKAGES_PAYLOAD = "UPDATE_PACKAGES_PAYLOAD"
        }

        private object Tags {
            const val GROUPS = "groups"
            const val SEARCH = "search"
            const val TAGS = "tags"
            const val VIDEO_TUTORIALS = "videotutorials"
            const val BANNER = "banner"
        }
    }

    /**
     * Only updates the stored value; no row is rebound here, so visible group rows keep the old
     * language until next bound.
     */
    fun updateLanguage() {
        language = LocaleProvider.instance.language
    }
}
