/*
 * Shows up to ten app packages in a RecyclerView, each in a StyleViewHolder built around a
 * FixedStyleListItem. updatePackages trims the incoming lists, diffs them against the current
 * packages and scrolls back to the top through the RecyclerView reference kept between attach and
 * detach. Full binds read the parallel packages and skus lists by position, while payload binds
 * refresh only the lock or the favorite state. The adapter passes itself to each holder and, as a
 * View.OnClickListener, routes clicks to one of two listeners.
 */
package app.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.holders.StyleViewHolder
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.FixedStyleListItem
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PackageDiffCallback

internal class AppPackageAdapter(private val context: Context) : RecyclerView.Adapter<StyleViewHolder>(),
    View.OnClickListener {

    /**
     * Resolved once when the adapter is built, so a later locale change does not alter the
     * language passed to bind.
     */
    private val language = LocaleHelper.resolveLocale().language

    private var packages: List<AppPackage> = ArrayList()
    private var skus: List<String> = ArrayList()
    private var itemClickListener: View.OnClickListener? = null
    private var styleClickListener: View.OnClickListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Read only in onCreateViewHolder, so setItemStyle affects only holders created after the
     * call, not ones already made and recycled.
     */
    private var itemStyle = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        return StyleViewHolder(FixedStyleListItem(context), itemStyle, this, null)
    }

    fun updatePackages(newPackages: List<AppPackage>, newSkus: List<String>) {
        // Only the first ten packages and SKUs are shown
        val limitedNewPackages = newPackages.take(10).toMutableList()

        val diffCallback = PackageDiffCallback(packages, limitedNewPackages)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        diffResult.dispatchUpdatesTo(this)

        packages = limitedNewPackages
        // SKUs are trimmed separately, and onBindViewHolder indexes skus by the package position,
        // so the SKU list is expected to be at least as long as the package list.
        skus = newSkus.take(10).toMutableList()

        // Does nothing while detached, since recyclerView is null then.
        recyclerView?.layoutManager?.scrollToPosition(0)
    }

    fun setItemStyle(style: Int) {
        itemStyle = style
    }

    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }

    fun setStyleClickListener(listener: View.OnClickListener?) {
        styleClickListener = listener
    }

    fun notifyFavoritesChanged() {
        // Passing a payload makes RecyclerView call the three-argument bind, which refreshes only
        // the favorite flag instead of rebinding each whole row.
        notifyItemRangeChanged(0, itemCount, FAVORITES_UPDATE_PAYLOAD)
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            for (payload in payloads) {
                // Several payloads can be queued for one row before it rebinds, so each one is
                // applied in turn; unknown payloads are ignored.
                if (SUB_UPDATE_PAYLOAD == payload) {
                    holder.updateLock(packages[position])
                } else if (FAVORITES_UPDATE_PAYLOAD == payload) {
                    holder.setFavorite(App.getFavoritesStore().getFlag(packages[position].packId))
                }
            }
        }
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        holder.setTag(R.id.tag_id, skus[position])
        holder.setGroupVisible(true)

        val ap = packages[position]
        val lang = language
        holder.bind(ap, lang)

        // Index 9 is the tenth and last possible row after the take(10) limit, so only that row
        // shows the "more" control.
        holder.setStyleMore(position == 9)
    }

    override fun getItemCount(): Int {
        return packages.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onClick(v: View) {
        // A row with its "more" control visible goes to styleClickListener; any other view,
        // including rows without it, goes to itemClickListener. Nothing happens if the chosen
        // listener is null.
        if (v is StyleListItemView && v.isStyleMoreVisible()) {
            styleClickListener?.onClick(v)
        } else {
            itemClickListener?.onClick(v)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    companion object {
        private const val SUB_UPDATE_PAYLOAD = "SUB_UPDATE_PAYLOAD"
        private const val FAVORITES_UPDATE_PAYLOAD = "FAVORITES_UPDATE_PAYLOAD"
    }
}
