/*
 * Feeds a RecyclerView of main-screen rows whose order and kind come from the string keys in
 * MainScreenContent.mainScreenOrder. getItemViewType maps each key to a view type,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it from the same
 * content object. The click listeners and banner listener are stored by their setters and handed
 * to holders only when those holders are created. Partial refreshes travel as string payloads
 * through notifyItemChanged or notifyItemRangeChanged, and the payload overload of
 * onBindViewHolder turns them into narrow holder updates instead of a full rebind.
 */
package app.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.BannerListener
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.LocaleHelper
import posters.config.Category
import app.context.StudioLib
import app.holders.CategoryViewHolder
import app.holders.GroupViewHolder
import app.holders.LongBannerViewHolder
import app.holders.SearchItemViewHolder
import app.holders.TagListViewHolder
import app.holders.VideoTutorialViewHolder
import app.posters.model.MainScreenContent

/**
 * Holds the current content plus the listeners, the language code and the list margin that every
 * holder it creates and binds depends on.
 */
internal class CategoryListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as an empty MainScreenContent, so rows appear only after setData replaces it.
     */
    private var categoryData = MainScreenContent()

    private var itemClickListener: View.OnClickListener? = null

    private var secondaryClickListener: View.OnClickListener? = null

    private var packageClickListener: View.OnClickListener? = null

    private var videoTutorialClickListener: View.OnClickListener? = null

    private var bannerListener: BannerListener? = null

    private var searchClickListener: View.OnClickListener? = null

    private var itemLongClickListener: View.OnLongClickListener? = null

    private val recycledViewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(0, 50)
    }

    /**
     * LazyThreadSafetyMode.NONE skips synchronisation, which relies on the inflater being used
     * only from onCreateViewHolder on the thread RecyclerView calls it from.
     */
    private val inflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }

    /**
     * Read once here and again only in refreshLanguage, and passed to GroupViewHolder on each full
     * bind.
     */
    private var language: String = LocaleHelper.resolveLocale().language

    private val listMargin = context.resources.getDimensionPixelSize(R.dimen.list_margin)

    init {
        // Ids come from getItemId, which returns the position itself, so a row's id changes
        // whenever its position does.
        setHasStableIds(true)
    }

    /**
     * Converts each style id with toInt, looks it up in the packs store and keeps only results
     * that are PSPackage, so unknown or other-typed packs drop out silently.
     */
    private fun getCategoryPackages(category: Category): List<PSPackage> {
        val list = mutableListOf<PSPackage>()
        category.styleIds.forEach {
            val item = StudioLib.getPacksStore().getPack(it.toInt())
            if (item is PSPackage) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * Each tag is looked up under the key category sku, underscore, tag sku. Category "retro" with
     * tag "neon" looks up "retro_neon". Misses are skipped, and a null tag list gives an empty
     * list.
     */
    private fun getCategoryItems(category: Category): List<Tag> {
        val list = mutableListOf<Tag>()
        category.tags?.forEach {
            PackRepository.getInstance().findById(category.sku + "_" + it.sku)?.let { item ->
                list.add(item)
            }
        }
        return list
    }

    /**
     * Sets both horizontal margins only when the view's layout params are
     * RecyclerView.LayoutParams, and leaves them untouched otherwise.
     */
    private fun applyMargins(view: View) {
        (view.layoutParams as? RecyclerView.LayoutParams)?.marginStart = listMargin
        (view.layoutParams as? RecyclerView.LayoutParams)?.marginEnd = listMargin
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: MainScreenContent) {
        // Replaces the whole content and rebinds every row, because no per-row diff is computed.
        categoryData = data
        notifyDataSetChanged()
    }

    fun setPackageClickListener(listener: View.OnClickListener?) {
        // Like the other setters, this takes effect only for holders created afterwards, since
        // listeners are passed into holder constructors.
        packageClickListener = listener
    }

    fun setBannerListener(listener: BannerListener?) {
        bannerListener = listener
    }

    fun setItemLongClickListener(listener: View.OnLongClickListener?) {
        itemLongClickListener = listener
    }

    fun setSecondaryClickListener(listener: View.OnClickListener?) {
        secondaryClickListener = listener
    }

    fun setSearchClickListener(listener: View.OnClickListener?) {
        searchClickListener = listener
    }

    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }

    fun setVideoClickListener(listener: View.OnClickListener?) {
        videoTutorialClickListener = listener
    }

    fun notifyFavoritesUpdated() {
        // Sends the favorites payload to every row. Only category rows clear their styles and
        // group rows clear their groups, and other holders ignore it.
        notifyItemRangeChanged(0, itemCount, FAVORITES_UPDATE_PAYLOAD)
    }

    fun refreshLanguage() {
        // Does not notify the adapter, so visible rows keep the old language until they are bound
        // again.
        language = LocaleHelper.resolveLocale().language
    }

    fun notifyPackagesUpdated() {
        // Only the row holding "whatsnew" is refreshed, and only while a "whatsnew" category exists.
        categoryData.categories.firstOrNull { it.sku == CATEGORY_WHATS_NEW }?.let {
            // The row position is the sku's index in mainScreenOrder, so a "whatsnew" category
            // that is missing from the order gets no refresh.
            val position = categoryData.mainScreenOrder.indexOf(it.sku)
            if (position >= 0) notifyItemChanged(position, UPDATE_PACKAGES_PAYLOAD)
        }
    }

    override fun getItemCount() = categoryData.getOrderCount()

    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // Exact keys pick types 0, 2, 3 and 5. Any key starting with "banner", such as "banner2",
        // becomes type 4, and any other key is treated as a category row of type 1.
        return when (categoryData.mainScreenOrder[position]) {
            "groups" -> 0
            "tags" -> 2
            "videotutorials" -> 3
            "search" -> 5
            else -> if (categoryData.mainScreenOrder[position].startsWith("banner")) 4 else 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GroupViewHolder -> holder.bind(categoryData.groups, language)
            is CategoryViewHolder -> {
                // Fetches the category for this position through getGroupAt and passes its
                // packages and tags, which are resolved again on every full bind.
                val category = categoryData.getGroupAt(position)
                holder.bind(category.sku, category.displayTitle, category.idCount, getCategoryPackages(category), getCategoryItems(category))
            }
            is VideoTutorialViewHolder -> holder.bind(categoryData.videoTutorials)
            is LongBannerViewHolder -> {
                val order = categoryData.mainScreenOrder[position]
                // Keeps the banners whose group, prefixed with "banner", equals the row key. Row
                // "banner2" shows only banners with bannerGroup 2.
                val bannerItems = categoryData.banners.filter { "banner" + it.bannerGroup == order }
                holder.bind(bannerItems)
            }
            is SearchItemViewHolder -> holder.attachClickListener()
            is TagListViewHolder -> holder.setTags(categoryData.tags)
        }
    }

    /**
     * View types match getItemViewType. Type 1 and any unexpected type fall through to a category
     * holder built on the same layout the group row uses.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val itemView = inflater.inflate(R.layout.category_item_recycler_view, parent, false)
                // The group row applies the list margin as inner padding rather than as layout
                // margins like the other rows.
                itemView.setPadding(listMargin, 0, listMargin, 0)
                GroupViewHolder(itemView, packageClickListener, secondaryClickListener)
            }
            2 -> {
                val itemView = inflater.inflate(R.layout.tags_recycler_view, parent, false)
                applyMargins(itemView)
                TagListViewHolder(itemView)
            }
            3 -> {
                val itemView = inflater.inflate(R.layout.video_tutorials_recycler_view_layout, parent, false)
                applyMargins(itemView)
                VideoTutorialViewHolder(itemView, videoTutorialClickListener, secondaryClickListener)
            }
            4 -> {
                val itemView = inflater.inflate(R.layout.item_long_banner_view, parent, false)
                applyMargins(itemView)
                LongBannerViewHolder(itemView, bannerListener)
            }
            5 -> {
                val itemView = inflater.inflate(R.layout.category_item_search, parent, false)
                applyMargins(itemView)
                SearchItemViewHolder(itemView, searchClickListener)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.category_item_recycler_view, parent, false)
                applyMargins(itemView)
                CategoryViewHolder(itemView, itemClickListener, secondaryClickListener, itemLongClickListener)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind. Otherwise each payload is applied in turn, and
        // holders that don't match a payload are left as they are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                when (payload) {
                    SUB_UPDATE_PAYLOAD -> {
                        if (holder is CategoryViewHolder) {
                            holder.refreshSubItems()
                        }
                    }
                    UPDATE_PACKAGES_PAYLOAD -> {
                        if (holder is CategoryViewHolder) {
                            holder.refreshPackages()
                        }
                    }
                    FAVORITES_UPDATE_PAYLOAD -> {
                        if (holder is CategoryViewHolder) {
                            holder.clearStyles()
                        } else if (holder is GroupViewHolder) {
                            holder.clearGroups()
                        }
                    }
                }
            }
        }
    }

    companion object {
        // Payloads for partial rebinds of the rows
        const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"
        const val UPDATE_PACKAGES_PAYLOAD = "UPDATE_PACKAGES_PAYLOAD"
        const val FAVORITES_UPDATE_PAYLOAD = "FAVORITES_UPDATE_PAYLOAD"

        /**
         * Sku of the category that notifyPackagesUpdated looks for.
         */
        const val CATEGORY_WHATS_NEW = "whatsnew"
    }
}
