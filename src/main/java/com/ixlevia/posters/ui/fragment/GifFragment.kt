/*
 * Shows one category's GIF packs in a grid and passes the path of a picked GIF to the host.
 * onCreateView reads the category from the arguments set by newInstance and fills
 * PackPreviewAdapter from the packs store. A click on a pack that is not installed starts a
 * download through PackDownloadFacade; a click on an installed pack goes to onGifSelected.
 * onDownloadFinished handles download events: it shows error dialogs on failure, selects a pack
 * once it is downloaded and refreshes its row. The host receives selections only if it implements
 * OnGifSelectedListener when the fragment is attached.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.PackPreviewAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.OnItemClickListener
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.photostudio.utils.packs.PackDescriptor
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.AddOnDownloadController
import app.context.StudioLib
import app.ui.decor.GridItemDecoration
import events.DownloadEvent

class GifFragment : Fragment(), OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    /**
     * Null until onCreateView runs, so download events that arrive earlier resolve to -1 and are
     * ignored.
     */
    private var gifAdapter: PackPreviewAdapter? = null
    /**
     * Stays null if the host does not implement the interface, and selections are then dropped.
     */
    private var onGifSelectedListener: OnGifSelectedListener? = null

    interface OnGifSelectedListener {
        fun onGifPathSelected(path: String?)
    }

    fun onDownloadFinished(event: DownloadEvent) {
        // Packs that are not in this grid give -1 and the event is ignored.
        val pos = gifAdapter?.indexOfPack(event.packId) ?: -1
        if (pos != RecyclerView.NO_POSITION) {
            val status = event.status
            val errorCode = event.errorCode
            val packId = event.packId
            // status 4: the download failed
            if (status == 4 && activity != null) {
                // Codes -100, 1006 and 1008 show fixed dialogs with the string resources named
                // here. Any other code goes to showDownloadError with its code as text and the
                // event message.
                when (errorCode) {
                    -100 -> AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity)
                    1006 -> AddOnDownloadController.showDefaultErrorDialog(R.string.not_enough_space_error, activity)
                    1008 -> AddOnDownloadController.showDefaultErrorDialog(R.string.some_download_error, activity)
                    else -> {
                        val mes: String? = event.message
                        AddOnDownloadController.showDownloadError(errorCode.toString(), packId, errorCode, mes, activity)
                    }
                }
                // Returning here skips the row refresh below, so after a failure the row stays as
                // it was last bound.
                return
            }
            // status 3: the pack has been downloaded
            if (status == 3) {
                val item = StudioLib.getPacksStore().getPack(packId)!! as ContentItem<PackValidity>
                // Finishing a download also selects the pack, but onGifSelected passes it on only
                // if it is installed and available.
                onGifSelected(item)
            }
            // errorCode is passed as the change payload so the adapter can rebind only part of the
            // row.
            gifAdapter?.notifyItemChanged(pos, errorCode)
        }
    }

    /**
     * Packs that are not installed are ignored. Installed packs that the store reports as
     * unavailable only get their row refreshed.
     */
    private fun onGifSelected(pack: ContentItem<PackValidity>) {
        if (pack.isInstalled) {
            if (StudioLib.getPacksStore().isPackAvailable(pack.packId)) {
                val packDescriptor = pack.content as PackDescriptor
                // The path is the pack name with the first file name appended as is; first()
                // throws if the descriptor lists no files.
                val path: String = pack.name + packDescriptor.fileNames.first()
                onGifSelectedListener?.onGifPathSelected(path)
            } else
                gifAdapter?.let { it.notifyItemChanged(it.indexOfPack(pack.packId)) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnGifSelectedListener)
            onGifSelectedListener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without arguments the category is null and no pack matches; newInstance is what sets it.
        val category: Int? = arguments?.getInt(CATEGORY_KEY)
        val columnsCount = resources.getInteger(R.integer.grid_columns_count)
        val screenWidth = resources.displayMetrics.widthPixels
        // Integer division, e.g. 1080 px over 3 columns gives 360 px per item.
        val itemSize: Int = screenWidth / columnsCount
        recyclerView = inflater.inflate(R.layout.recycler_view, container, false) as RecyclerView
        // 17 is the GIF content type
        val items = StudioLib.getPacksStore().getPacksOfType(17)
        val tempItems: MutableList<ContentItem<PackValidity>> = items
            .filter { it.categoryIdList.contains(category) }.map { it as ContentItem<PackValidity> }.toMutableList()
        gifAdapter = PackPreviewAdapter(requireContext(), tempItems, itemSize)
        gifAdapter!!.clickListener = this
        recyclerView.adapter = gifAdapter
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, columnsCount)
        (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        val itemSpacing = recyclerView.resources.getDimensionPixelSize(R.dimen.grid_spacing)
        recyclerView.addItemDecoration(GridItemDecoration(itemSpacing))
        return recyclerView
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        // The adapter's item id is used as the pack id.
        val item = StudioLib.getPacksStore().getPack(id.toInt()) as ContentItem<PackValidity>
        // An uninstalled pack is downloaded only when internet is available; otherwise the
        // connection error dialog is shown.
        if (!item.isInstalled) if (!CommonUtils.isInternetAvailable(activity))
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity) else
            PackDownloadFacade.getInstance().download(item) else
            onGifSelected(item)
        // Every click is reported as handled.
        return true
    }

    companion object {

        const val TAG: String = "GifFragment"
        const val CATEGORY_KEY: String = "CATEGORY_KEY"

        /**
         * The category is kept in the arguments Bundle so it survives when the system recreates
         * the fragment.
         */
        fun newInstance(category: Int): GifFragment {
            val fragment = GifFragment()
            val bundle = Bundle()
            bundle.putInt(CATEGORY_KEY, category)
            fragment.arguments = bundle
            return fragment
        }
    }
}
