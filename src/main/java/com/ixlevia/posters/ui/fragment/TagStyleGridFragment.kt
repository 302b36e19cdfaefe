/*
 * Shows the packs of one tag in a two-column staggered grid, in one of two orders: "new" sorts by
 * descending pack id, and "popular" keeps the tag's own order. newInstance stores the tag id and
 * order type in the arguments. onViewCreated reads them back, then builds the adapter, the
 * recycler view and finally the pack list, in that order. While the fragment is started it is
 * registered on the default EventBus, and a favourites event repaints every row.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.context.StudioLib
import events.FavouritesChangedEvent
import app.ui.adapters.PackageListAdapter
import app.ui.decor.StaggeredSpaceItemDecoration
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TagStyleGridFragment : Fragment(R.layout.fragment_styles_grid) {
    companion object {
        private const val TAG_ID = "TAG_ID"
        private const val FRAGMENT_TYPE = "FRAGMENT_TYPE"
        private const val RECYCLER_VIEW_STATE = "RECYCLER_VIEW_STATE"
        const val NEW_TYPE = 1003
        const val POPULAR_TYPE = 1004

        fun newInstance(tagId: String, fragmentType: Int): TagStyleGridFragment {
            val args = Bundle().apply {
                putString(TAG_ID, tagId)
                putInt(FRAGMENT_TYPE, fragmentType)
            }

            return TagStyleGridFragment().apply {
                arguments = args
            }
        }
    }

    private lateinit var recyclerView: RecyclerView
    private var styleAdapter: PackageListAdapter? = null
    /**
     * Holds the tag's packs in repository order and is never sorted in place, so sortStylesList
     * can always switch back to the popular order.
     */
    private val list = ArrayList<AppPackage>()
    private var sortBy = NEW_TYPE

    /**
     * Delivered only between the register call in onStart and the unregister call in onStop.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        updateFavoritesStatus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the grid's scroll position under RECYCLER_VIEW_STATE; it is null if the grid has
        // no layout manager.
        val listState : Parcelable? = recyclerView.layoutManager?.onSaveInstanceState()
        outState.putParcelable(RECYCLER_VIEW_STATE, listState);
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tagId = arguments?.getString(TAG_ID) ?: ""
        // Bundle.getInt gives 0 for a missing key, so POPULAR_TYPE is used only when arguments is
        // null; a 0 still takes the popular branch because only NEW_TYPE is tested.
        sortBy = arguments?.getInt(FRAGMENT_TYPE) ?: POPULAR_TYPE
        // The adapter must exist before the recycler view attaches it and before initStyleAdapter
        // fills it, since both reach it through a nullable reference.
        setupAdapter()
        setupRecyclerView(view)
        initStyleAdapter(tagId, sortBy)
    }

    private fun initStyleAdapter(tagId: String, type: Int) {
        list.clear()
        // An empty tag id leaves the list empty, and the adapter then receives an empty list.
        if (tagId.isNotEmpty()) {
            // For an unknown tag the method returns before setPackages, so the adapter is never
            // given packages.
            val tag = PackRepository.getInstance().items.find { it.id == tagId } ?: return

            // The match ignores case, so "Video_x" and "video_x" both count as video tags.
            val isVideoTag : Boolean = tagId.startsWith("video", true)

            // Pack ids the store cannot resolve are dropped. Each resolved pack must be an
            // AppPackage, or the cast throws.
            list.addAll(tag.packs.filter { StudioLib.getPacksStore().getPack(it) != null }.map {
                (StudioLib.getPacksStore().getPack(it) as AppPackage).apply {
                    flagOverride = isVideoTag
                }
            })
        }

        if (type == NEW_TYPE) {
            // descending by pack id
            val newStylesList = list.sortedByDescending { it.packId }
            styleAdapter?.setPackages(newStylesList)
        } else {
            styleAdapter?.setPackages(list)
        }
    }

    private fun setupAdapter() {
        // The host activity must implement View.OnClickListener, or this cast throws. The
        // long-click listener is optional and stays null when the activity does not implement it.
        styleAdapter = PackageListAdapter(requireActivity()).apply {
            selectable = true
            itemClickListener = requireActivity() as View.OnClickListener
            itemLongClickListener = if (requireActivity() is View.OnLongClickListener) requireActivity() as View.OnLongClickListener else null
        }
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

            val spacing = resources.getDimensionPixelSize(R.dimen.stagger_spacing)
            addItemDecoration(StaggeredSpaceItemDecoration(spacing))

            // With no item animator, rows that are rebound (for example after a favourites update)
            // are redrawn without change animations.
            itemAnimator = null

            adapter = styleAdapter
        }
    }

    /**
     * Needs the view to exist, because recyclerView is lateinit. With no adapter, only sortBy is
     * stored.
     */
    fun sortStylesList(sortBy: Int) {
        this.sortBy = sortBy
        styleAdapter?.apply {
            if (sortBy == NEW_TYPE) setPackages(list.sortedByDescending { it.packId })
            else setPackages(list)

            // Scrolls back to the top so the reordered list is seen from its first item.
            recyclerView.scrollToPosition(0)
        }
    }

    fun updateFavoritesStatus() {
        // Rebinds every item with a payload so the adapter can refresh just the favourite state.
        // With no adapter the count is 0 and nothing changes.
        styleAdapter?.notifyItemRangeChanged(
            0,
            styleAdapter?.itemCount ?: 0,
            "FAVORITES_UPDATE_PAYLOAD")
    }
}
