/*
 * List item that only inflates a horizontal package layout at a chosen width. Its binding is
 * empty, so each row shows the layout exactly as it was inflated.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R

class DownloadSimplePackageAdapterItem(
    private val id: Int,
    private val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
) : com.mikepenz.fastadapter.items.AbstractItem<DownloadSimplePackageAdapterItem.DownloadSimplePackageViewHolder>() {

    /**
     * The setter ignores assignments, so the identifier is always the constructor id.
     */
    override var identifier: Long set(id) {}

    get() {
        return id.toLong()
    }

    override val type: Int
        get() = DownloadSimplePackageAdapterItem::class.hashCode()

    override val layoutRes: Int get() {
        return R.layout.item_download_simple_package_horizontal
    }

    override fun getViewHolder(v: View): DownloadSimplePackageViewHolder {
        // Each time a holder is created, its inflated layout params are replaced with the given
        // width (MATCH_PARENT by default) and a WRAP_CONTENT height.
        v.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        return DownloadSimplePackageViewHolder(v)
    }

    class DownloadSimplePackageViewHolder(view: View)
        : com.mikepenz.fastadapter.FastAdapter.ViewHolder<DownloadSimplePackageAdapterItem>(view) {

        override fun bindView(item: DownloadSimplePackageAdapterItem, payloads: List<Any>) {

        }

        override fun unbindView(item: DownloadSimplePackageAdapterItem) {

        }
    }
}
