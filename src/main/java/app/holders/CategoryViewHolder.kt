/*
 * Shows one category row: a title, a hidden count, a video button, a more button, a horizontal
 * strip of style packages and an optional horizontal strip of tags. The constructor hands the
 * style click, long-click and "more" listeners to the styles adapter once, so binding a new
 * category only swaps data. bind stores the category sku as a view tag on each header view, so the
 * single onClick can route by view id. Title, count and more clicks go to onMoreClickListener, and
 * the video button opens the category's video URL. The refresh methods ask the adapter for partial
 * rebinds with string payloads.
 */
package app.holders

import app.ui.adapters.CategoryStylesAdapter
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import app.ui.decor2.LinearSpacingDecoration
import app.dalrotec.list.TagAdapter

class CategoryViewHolder(
    itemView: View,
    onStyleClickListener: OnClickListener?,
    private val onMoreClickListener: OnClickListener?,
    private val onLongClickListener: OnLongClickListener?
) : RecyclerView.ViewHolder(itemView), OnClickListener {

    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)
    private val tagsRecyclerView = itemView.findViewById<RecyclerView>(R.id.tags_recycler_view)
    private val stylesAdapter = CategoryStylesAdapter(itemView.context)
    private val tagAdapter = TagAdapter(itemView.context, R.drawable.start_screen_default_tag_background).apply {
        textColor = ContextCompat.getColor(itemView.context, R.color.default_tag_color)
        setShowDefaultItem(true)
    }

    private val titleView = itemView.findViewById<TextView>(com.ixlevia.posters.R.id.text)
    private val countView = itemView.findViewById<TextView>(R.id.count)
    private val youtubeView = itemView.findViewById<View>(R.id.youtube_view)
    private val moreView = itemView.findViewById<View>(R.id.more_view)

    /**
     * Passes moreView rather than the clicked style view to the listener, so a "more" tap from
     * inside the style strip looks the same as a tap on the header's more button, with the same id
     * and sku tag.
     */
    private val onItemMoreClick = OnClickListener { onMoreClickListener?.onClick(moreView) }

    init {
        val linearSpacingL = itemView.resources.getDimensionPixelSize(R.dimen.list_margin)
        recyclerView.addItemDecoration(LinearSpacingDecoration(linearSpacingL, 0, 0, false))
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)

        val linearSpacingS = tagsRecyclerView.resources.getDimensionPixelSize(R.dimen.start_screen_tag_spacing)
        // The tag strip uses the same spacing setup as TagListViewHolder, so both tag rows are
        // spaced alike.
        tagsRecyclerView.addItemDecoration(LinearSpacingDecoration(linearSpacingS, 0, 1, true))
        tagsRecyclerView.layoutManager = RecyclerLayoutUtils.createHorizontalLayout(tagsRecyclerView.context)
        tagsRecyclerView.adapter = tagAdapter

        stylesAdapter.itemClickListener = onStyleClickListener
        stylesAdapter.specialClickListener = onItemMoreClick
        stylesAdapter.longClickListener = onLongClickListener
        stylesAdapter.itemSize = itemView.resources.getDimensionPixelSize(R.dimen.main_screen_item_height)
        recyclerView.adapter = stylesAdapter
    }

    /**
     * The holder is reused across categories, so every bind sets each header view's visibility,
     * tag and listener again.
     */
    fun bind(sku: String, categoryTitle: String, stylesCount: Int, packages: List<PSPackage>, tags: List<Tag>) {
        titleView.text = categoryTitle.trim()
        countView.apply {
            visibility = View.GONE
            // The sku is kept under custom_tag on each clickable header view so that listeners can
            // tell which category was tapped.
            setTag(R.id.custom_tag, sku)
            setOnClickListener(this@CategoryViewHolder)
        }
        titleView.apply {
            setTag(R.id.custom_tag, sku)
            setOnClickListener(this@CategoryViewHolder)
        }
        val category = App.getSettings().getCategory(sku)
        // The video button is visible only when settings hold a category for this sku with a
        // non-null videoUrl.
        youtubeView.visibility = if (category?.videoUrl == null) View.GONE else View.VISIBLE
        youtubeView.setTag(R.id.custom_tag, sku)
        youtubeView.setOnClickListener(this)
        moreView.setTag(R.id.custom_tag, sku)
        moreView.setOnClickListener(this)

        stylesAdapter.tagValue = sku
        // The "whatsnew" row gets a fixed height equal to one item's size; every other row wraps
        // its content.
        recyclerView.layoutParams.height = if (sku == "whatsnew") stylesAdapter.itemSize else
            ViewGroup.LayoutParams.WRAP_CONTENT
        stylesAdapter.submitPackages(packages)

        // With no tags the strip is hidden but keeps whatever items an earlier bind gave it.
        if (tags.isEmpty()) {
            tagsRecyclerView.visibility = View.GONE
        } else {
            tagsRecyclerView.visibility = View.VISIBLE
            tagAdapter.setCategory(categoryTitle)
            tagAdapter.setItems(tags)
        }
    }

    fun clearStyles() {
        stylesAdapter.notifyFavoritesChanged()
    }

    fun refreshSubItems() {
        // The adapter receives this string in its payload list for every item, so its
        // payload-aware bind can update part of each item instead of fully rebinding.
        stylesAdapter.notifyItemRangeChanged(0, stylesAdapter.itemCount, "SUB_UPDATE_PAYLOAD")
    }

    fun refreshPackages() {
        stylesAdapter.notifyItemRangeChanged(0, stylesAdapter.itemCount, "UPDATE_PACKAGES_PAYLOAD")
    }

    override fun onClick(v: View) {
        // Ignores clicks that arrive while the holder has no adapter position, for example during
        // removal.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            when (v.id) {
                com.ixlevia.posters.R.id.text, R.id.count, R.id.more_view -> onMoreClickListener?.onClick(v)
                R.id.youtube_view -> {
                    val sku = v.getTag(R.id.custom_tag).toString()
                    Statistics.logYoutube(sku)
                    // If the category or its URL is missing, an empty string is passed to
                    // ShareHelper.
                    val url = App.getSettings().getCategory(sku)?.videoUrl ?: ""
                    ShareHelper.openInYouTubeApp(v.context, url)
                }
            }
        }
    }
}
