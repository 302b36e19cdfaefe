/*
 * Shows a grid of add-on packs and keeps each row's download state current by listening for
 * download events on the EventBus. The fragment registers on attach and unregisters on detach. It
 * builds its adapter in onViewCreated before wiring the RecyclerView. Each event goes to a handler
 * that finds the pack's adapter position and posts a partial-update payload. Finished and failed
 * downloads are also passed to the host context when it implements the install status listener,
 * and callers can insert or remove a favorites row at the top.
 */
package com.ixlevia.photostudio.visual.fragments

import app.dalrotec.list.ItemListAdapter
import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import ui.binding.ListWithHeaderBinding as FragmentAddOnsBinding
import com.ixlevia.photostudio.data.ListItem.DefaultItem
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import app.context.StudioLib
import com.ixlevia.posters.utils.GridSpacingDecoration
import events.DownloadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listeners.BillingListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.packs.install.PackInstallManager
import viewutil.viewBinding

abstract class BaseAddOnsFragment : Fragment(R.layout.fragment_add_ons) {
    companion object {
        const val ARG_IS_COLLECTION_LIST = "ARG_IS_COLLECTION_LIST"
    }

    protected lateinit var addOnsAdapter: ItemListAdapter
    var addOnsDirectAction: AddOnsDirectAction? = null
    protected var packStateListener: PackInstallManager.InstallStatusListener? = null
    var clickListener: BillingListener? = null

    /**
     * Pack id of the most recently stopped download, -1 until one arrives; only onDownloadStopped
     * writes it.
     */
    var lastLoadedPackId: Int = -1
        private set

    protected val binding by viewBinding(FragmentAddOnsBinding::bind)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts until onDetach, so events can arrive while no view exists;
        // onDownloadEvent filters those out.
        EventBus.getDefault().register(this)
        if (context is PackInstallManager.InstallStatusListener) {
            packStateListener = context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the RecyclerView's reference to the adapter; the next onViewCreated builds a new
        // adapter anyway.
        binding.recyclerView.adapter = null
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        packStateListener = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        // The handlers below use addOnsAdapter, which is only set once onViewCreated has run.
        // Events missed here are not replayed, but refresh can redraw all rows.
        if (!isResumed || !isVisible) {
            return
        }

        // Any other type value is ignored.
        when (event.type) {
            1 -> onDownloadStarted(event)
            2 -> onDownloadProgress(event)
            3 -> onDownloadStopped(event)
            4 -> onDownloadError(event)
        }
    }

    private fun onDownloadStarted(event: DownloadEvent) {
        onDownloadProgress(event)
    }

    private fun onDownloadError(event: DownloadEvent) {
        packStateListener?.onError(PackDownloadRequest(event.packId))
        onDownloadProgress(event)
    }

    /**
     * Redraws the row first, then records the id and notifies the host; overrides should call
     * super to keep lastLoadedPackId updated.
     */
    protected open fun onDownloadStopped(event: DownloadEvent) {
        onDownloadProgress(event)
        lastLoadedPackId = event.packId
        packStateListener?.onInstallFinished(PackDownloadRequest(event.packId))
    }

    open fun onUninstallFinished(packId: Int) {
        // findPositionOfId gives -1 for a pack that is not listed, so nothing is redrawn then.
        val position = addOnsAdapter.findPositionOfId(packId)
        if (position > -1) {
            addOnsAdapter.notifyItemChanged(position, "PAYLOAD_REFRESH_PACK")
        }
    }

    private fun onDownloadProgress(event: DownloadEvent) {
        val packId = event.packId
        val position = addOnsAdapter.findPositionOfId(packId)
        if (position != -1) {
            // The payload pairs the pack id with its progress so the adapter can rebind just that
            // part, e.g. Pair(7, 40) for pack 7 at progress 40.
            addOnsAdapter.notifyItemChanged(position, Pair.create(packId, event.progress))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before setupRecyclerView assigns it.
        setupRecyclerViewAdapter()
        setupRecyclerView()
    }

    open fun refresh() {
        // Rebinds every row with the refresh payload instead of replacing the data, so items keep
        // their positions.
        addOnsAdapter.notifyItemRangeChanged(0, addOnsAdapter.itemCount, "PAYLOAD_REFRESH_PACK")
    }

    // The favorites entry uses the reserved item id -100
    fun addFavoritesItem() {
        // Checking first keeps the row from being added twice; it always goes to position 0.
        if (addOnsAdapter.findPositionOfId(-100) == -1) {
            val item = DefaultItem(-100, R.string.favorite, R.drawable.ic_tab_my_files)
            addOnsAdapter.addItem(0, item)
        }
    }

    fun removeFavoritesItem() {
        if (addOnsAdapter.findPositionOfId(-100) > -1) {
            addOnsAdapter.removeItemById(-100)
        }
    }

    private fun setupRecyclerViewAdapter() {
        // A set addOnsDirectAction wins; otherwise the activity must implement AddOnsDirectAction
        // or the cast throws. The click listener falls back the same way but through a safe cast,
        // so it may end up null.
        val adapter = ItemListAdapter(addOnsDirectAction ?: requireActivity() as AddOnsDirectAction).apply {
            setClickListener(this@BaseAddOnsFragment.clickListener ?: requireActivity() as? BillingListener)
            // A missing arguments bundle or a missing key both give false.
            adsEnabled = this@BaseAddOnsFragment.arguments?.getBoolean(ARG_IS_COLLECTION_LIST, false) ?: false
        }
        addOnsAdapter = adapter
    }

    private fun setupRecyclerView() {
        val spanCount = resources.getInteger(R.integer.gallery_list_span_count)
        val spacing = resources.getDimensionPixelSize(R.dimen.default_pack_list_item_spacing)
        binding.recyclerView.apply recyclerView@{
            adapter = addOnsAdapter
            layoutManager = GridLayoutManager(requireContext(), spanCount).apply {
                // Orientation is read once here, so the span sizes keep it until the view is
                // rebuilt.
                spanSizeLookup = GridSpanSizeLookup(spanCount, this@recyclerView, StudioLib.isLandscape())
            }
            addItemDecoration(GridSpacingDecoration(spanCount, spacing, false))
        }
    }

    fun scrollToPackId(selectedPackId: Int) {
        if (selectedPackId != -1) {
            val pos = addOnsAdapter.findPositionOfId(selectedPackId)
            if (pos != -1) {
                // Runs the scroll as a coroutine on the main dispatcher, after the current
                // main-thread work; an id of -1 or one not in the list does nothing.
                lifecycleScope.launch(Dispatchers.Main) {
                    binding.recyclerView.scrollToPosition(pos)
                }
            }
        }
    }

    /**
     * With spanCount 4 in landscape, a type 2 item takes 2 columns, types 3 to 5 take 4 and any
     * other type takes 1; in portrait a type 2 item takes all 4.
     */
    private class GridSpanSizeLookup(
        private val spanCount: Int,
        private val recyclerView: RecyclerView,
        private val isLandscape: Boolean
    ) :
        GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // A negative position gets a full row and skips the adapter lookup.
            if (position < 0) {
                return spanCount
            }
            // View type 2 leaves two columns free in landscape; types 3 to 5 fill the whole row
            return when (recyclerView.adapter!!.getItemViewType(position)) {
                2 -> spanCount - (if (isLandscape) 2 else 0)
                3, 4, 5 -> spanCount
                else -> 1
            }
        }
    }
}
