/*
 * Shows style categories in a RecyclerView fed by GroupsViewModel's LiveData and handles taps and
 * long presses on its items. A tap checks connectivity, then either opens a picture picker for
 * packs of type 18 or shows a StylePreviewDialogFragment that starts EditorActivity. A long press
 * toggles the pack's favorite flag and posts a FavouritesChangedEvent. The fragment listens on the
 * EventBus between onStart and onStop, so it refreshes its own adapter on that event too.
 * Arguments built by newInstance carry the list type and an optional choice name, which is
 * forwarded to the editor.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.GroupAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.GroupsViewModel
import events.FavouritesChangedEvent
import posters.config.Category
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import app.context.StudioLib

class GroupsFragment : Fragment() {

    private var categoryRecyclerView: RecyclerView? = null
    private var groupsAdapter: GroupAdapter? = null
    private var loadingView: View? = null

    /**
     * List type read from arguments in onViewCreated; only NEW_TYPE changes behaviour, by sorting
     * the categories.
     */
    private var type = 0
    /**
     * Pack id kept across the picker round trip so the result callback knows which pack to open.
     */
    private var watermarkId = 0
    /**
     * Copy of the view model's favoritesVisible value, read in onPrepareOptionsMenu.
     */
    private var isFavoritesVisible = false

    private val viewModel: GroupsViewModel by viewModels()

    /**
     * Built as a property initializer so it exists before the fragment starts; on a non-empty
     * result only the first URI is used, together with watermarkId.
     */
    private val pickPictureForWatermark = PickPictureHandler(this, 109) { uris ->
        if (uris.isNotEmpty()) startEditActivity(watermarkId, uris.first())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Order matters: the adapter must exist before the RecyclerView receives it and before the
     * observers call setGroups on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        type = arguments?.getInt(FRAGMENT_TYPE_KEY) ?: 0
        loadingView = view.findViewById(R.id.progress_view)
        setupCategoryAdapter()
        setupCategoryRecyclerView(view)
        observeViewModel()
    }

    private fun observeViewModel() {
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed even
        // while the fragment lives on.
        viewModel.groups.observe(viewLifecycleOwner) { categories ->
            if (type == NEW_TYPE) {
                // For the new list, SKUs ending in 12 and 7 come out with 12 first.
                val sortedAndFiltered = categories.sortedWith(PackIdComparator())
                groupsAdapter?.setGroups(sortedAndFiltered)
            } else {
                groupsAdapter?.setGroups(categories)
            }
        }

        viewModel.favoritesVisible.observe(viewLifecycleOwner) {
            isFavoritesVisible = it
            // Makes onPrepareOptionsMenu run again so the favorites item reflects the new value.
            requireActivity().invalidateOptionsMenu()
        }

        viewModel.loading.observe(viewLifecycleOwner) {
            loadingView?.isVisible = it
        }
    }

    /**
     * Orders categories by the number that follows the first five characters of their SKU, highest first.
     */
    private class PackIdComparator : Comparator<Category> {
        /**
         * Arguments are swapped to sort in descending order: lhs "xxxxx7" and rhs "xxxxx12" give
         * compareValues(12, 7) > 0, so lhs sorts after rhs.
         */
        override fun compare(lhs: Category, rhs: Category): Int {
            val i1 = rhs.sku.substring(5).toInt()
            val i2 = lhs.sku.substring(5).toInt()
            return compareValues(i1, i2)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        categoryRecyclerView?.adapter = null
    }

    private fun selectStyle(v: View) {
        // The check comes first, so without network neither the picker nor the preview opens and
        // an error dialog is shown instead.
        if (!CommonUtils.isInternetAvailable(requireActivity())) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, requireActivity())
            return
        }
        // Packs of this type go to the picture picker instead of the preview; the id is saved
        // first because the result arrives in a separate callback.
        if (StudioLib.getPacksStore().isPackOfType(v.id, 18)) {
            watermarkId = v.id
            pickPictureForWatermark.pickWithoutPermissionCheck()
            return
        }
        val choice = arguments?.getString("choice_v3")
        // Turns the stored enum name back into FirstChoiceParam; null when no choice argument was
        // given.
        val choiceParam = choice?.let { Statistics.FirstChoiceParam.valueOf(it) }
        val catSku = StudioLib.getPacksStore().getPack(v.id)?.sku
        val toolbar = requireActivity().findViewById<View>(R.id.toolbar)
        // The lambda is handed to the dialog and starts the editor with the tapped view, the
        // activity toolbar, the SKU and the choice.
        StylePreviewDialogFragment.newInstance(v.id, choice, catSku) {
            EditorActivity.start(requireActivity(), v.id, v, toolbar, catSku, choiceParam)
        }.show(parentFragmentManager, StylePreviewDialogFragment.TAG)
    }

    /**
     * Invoked by EventBus while registered, including for the events this fragment posts itself in
     * handleStyleLongClick.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        groupsAdapter?.notifyFavoritesChanged()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.favorites)?.isVisible = isFavoritesVisible
    }

    /**
     * Rebinds every item with a payload, so adapter bindings that take payloads receive it instead
     * of a plain full rebind.
     */
    fun onPurchaseUpdated() {
        groupsAdapter?.let { adapter ->
            adapter.notifyItemRangeChanged(0, adapter.itemCount, "SUB_UPDATE_PAYLOAD")
        }
    }

    private fun setupCategoryAdapter() {
        // Preview width is 45% of the first screen-size value, e.g. 1080 gives 486.
        val screenWidth = App.getScreenSize(requireActivity())[0]
        val previewWidth = (screenWidth * 0.45f).toInt()
        groupsAdapter = GroupAdapter(requireActivity(), previewWidth).apply {
            clickListener = View.OnClickListener { view ->
                if (view.id > -1) {
                    selectStyle(view)
                }
            }
            longClickListener = View.OnLongClickListener { view ->
                if (view.id > -1) {
                    handleStyleLongClick(view.id)
                    // Returning true consumes the long press so no click follows.
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkFavoritesVisibility()
    }

    private fun handleStyleLongClick(packId: Int) {
        val settings = App.requireFavoritesStore()
        // Toggle: an existing flag is removed, otherwise the flag is set to true.
        if (settings.getFlag(packId)) {
            settings.removeFlag(packId)
            requireContext().showToast(R.string.style_removed_from_favorites)
        } else {
            settings.setFlag(packId, true)
            requireContext().showToast(R.string.style_added_to_favorites)
        }

        // Posted after either branch so every registered subscriber, this fragment included,
        // refreshes its favorite markers.
        EventBus.getDefault().post(FavouritesChangedEvent())
    }

    private fun setupCategoryRecyclerView(view: View) {
        categoryRecyclerView = view.findViewById<RecyclerView?>(R.id.recycler)
        categoryRecyclerView?.apply {
            layoutManager = LinearLayoutManager(requireActivity())
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            itemAnimator?.addDuration = 1000
            itemAnimator?.removeDuration = 1000
            adapter = groupsAdapter
        }
    }

    private fun startEditActivity(packId: Int, selectedPhoto: Uri? = null) {
        // The check is repeated here because this method is reached from the picker callback, not
        // only after selectStyle.
        if (!CommonUtils.isInternetAvailable(requireActivity())) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, requireActivity())
            return
        }
        val pack = StudioLib.getPacksStore().getPack(packId)
        // Only AppPackage packs open the editor; any other result, null included, does nothing.
        if (pack is AppPackage) {
            val intent = Intent(requireActivity(), EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)

            // The choice argument is forwarded only when present.
            if (arguments?.getString("choice_v3") != null) {
                intent.putExtra("choice_v3", arguments?.getString("choice_v3"))
            }
            startActivity(intent)
        }
    }

    companion object {
        const val TAG = "GroupsFragment"
        const val FRAGMENT_TYPE_KEY = "FRAGMENT_TYPE_KEY"
        /**
         * Values stored under FRAGMENT_TYPE_KEY; only NEW_TYPE is checked in this class.
         */
        const val NEW_TYPE = 1003

        const val POPULAR_TYPE = 1004

        /**
         * The choice is stored by its enum name under "choice_v3", which selectStyle and
         * startEditActivity read back.
         */
        fun newInstance(type: Int, choice: Statistics.FirstChoiceParam?): GroupsFragment {
            val args = Bundle()
            args.putInt(FRAGMENT_TYPE_KEY, type)
            choice?.run { args.putString("choice_v3", choice.name) }

            val fragment = GroupsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
