/*
 * Shows a grid of text presets fetched by category and lets the user open one. On view creation
 * the click handler and grid are set up, then a lifecycle-bound collection of the category
 * loader's result states drives the progress bar, the empty message and the list items. Tapping an
 * item asks the activity-scoped view model to download that preset by name. A PresetLoadController
 * observing that view model hands the loaded preset back to selectPreset, which passes it on only
 * if it qualifies. An HTTP failure starts a one-shot connectivity listener that reloads the list
 * once the device is online.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.context.StudioLib
import app.miniature.PresetItem
import app.packs.install.PackInstallManager
import app.serialization.EditorGson
import viewutil.FragmentViewBindingProperty
import com.ixlevia.posters.R
import ui.binding.ProgressListBinding as FragmentTextPresetListBinding
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.net.HttpException
import com.ixlevia.photostudio.net.InternetConnectionLiveData
import com.ixlevia.photostudio.net.OperationResult
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.preset.PresetsCategoryLoader
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.viewmodel.PresetDownloadViewModel
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.launch
import logging.Logger
import preset.ui.PresetLoadController
import com.mikepenz.fastadapter.FastAdapter

class TextPresetListFragment : Fragment(R.layout.fragment_text_preset_list) {
    private val binding by FragmentViewBindingProperty(FragmentTextPresetListBinding::bind)

    /**
     * Scoped to the activity, so the same download state is shared with other fragments of that
     * activity.
     */
    private val presetViewModel: PresetDownloadViewModel by activityViewModels()

    // FastAdapter
    private val itemAdapter = ItemAdapter<PresetItem>()

    private val fastAdapter = FastAdapter.with(itemAdapter)

    private val progressDialogFragment = ProgressDialogFragment()

    private val presetsCategoryLoader by lazyNone {
        PresetsCategoryLoader(EditorGson.gson)
    }

    /**
     * Lazy because requireActivity needs the fragment to be attached; it is first touched in
     * observeViewModel during onViewCreated, and it receives selectPreset as the callback for
     * loaded presets.
     */
    private val presetViewModelStateObserver by lazyNone {
        PresetLoadController(requireActivity(), progressDialogFragment, ::selectPreset)

    }
    /**
     * Null means no connectivity listener is active; startListeningNetworkState relies on that to
     * create at most one.
     */
    private var connectionLiveData: InternetConnectionLiveData? = null

    private var purchaseManager: PackInstallManager? = null

    private fun downloadPreset(name: String) {
        presetViewModel.downloadPreset(name)
    }

    /**
     * Collection runs only while the view is at least RESUMED and restarts on each resume, so the
     * loader's states are read again after returning to the screen; the job ends with the view
     * lifecycle.
     */
    private fun loadPresets() = viewLifecycleOwner.lifecycleScope.launch {
        presetsCategoryLoader.getPresets(PRESET_SKU).flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.RESUMED)
            .collect(::onPresetsDataRequestStateChanged)

    }

    private fun observeViewModel() = presetViewModelStateObserver.observe(viewLifecycleOwner, presetViewModel)

    internal fun onPresetsDataRequestStateChanged(state: OperationResult<List<String>>) {
        // A state can still arrive after the view is gone, and touching binding then would fail,
        // so the state is logged and dropped.
        if (view == null) {
            Logger.e(IllegalStateException("Can't access the Fragment View"))
            return
        }
        when (state) {
            is OperationResult.Success -> {
                binding.progressBar.isVisible = false
                binding.messageView.isGone = true
                setPresetNameList(state.value)
            }
            is OperationResult.Failure -> {
                binding.progressBar.isVisible = false
                // The empty message appears only when nothing was loaded before, so an earlier
                // list stays on screen; a null adapter compares as not equal to 0, so no message
                // is shown then.
                if (binding.recyclerView.adapter?.itemCount == 0) {
                    binding.messageView.isVisible = true
                    binding.messageView.setText(R.string.no_items)
                }
                if (state.exception is HttpException) startListeningNetworkState()
            }
            is OperationResult.Canceled -> {
                binding.progressBar.isVisible = true
                binding.messageView.isGone = true
            }
        }
    }

    internal fun selectPreset(preset: Preset) {
        var canSelect = false
        for (op in preset.operations) {
            // The preset is accepted only when at least one of its operations has type 18;
            // otherwise a short toast anchored to the view is shown.
            if (op.type == 18) {
                canSelect = true
                break
            }
        }
        if (canSelect) {
            presetViewModel.setPreset(preset)
        } else {
            AppToast.showAnchoredMessage(view, "Can't open preset", duration = AppToast.Duration.SHORT)
        }
    }

    private fun setPresetNameList(presetNameList: List<String>) {
        // Replaces the whole list each time, so repeated Success states do not duplicate items.
        itemAdapter.set(presetNameList.map { PresetItem(presetName = it) })
    }

    private fun setupRecyclerView() {
        // fastAdapter is a fragment field reused across views, so detaching it when the view is
        // destroyed releases the old RecyclerView from it.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding.recyclerView.adapter = null
            }
        })
        with(binding.recyclerView) {
            itemAnimator = null
            adapter = fastAdapter
            isVerticalScrollBarEnabled = true
            // Tablet landscape gets 5 columns, other landscape layouts get 3, and everything else
            // gets 2.
            val columns = when {
                StudioLib.isTabletLandscape() -> 5
                StudioLib.isLandscapeLayout() -> 3
                else -> 2
            }
            val realColumnSpacing = this@TextPresetListFragment.resources.getDimensionPixelSize(R.dimen.grid_item_spacing)
            // Spacing is rounded up to an even pixel count: 7 becomes 7 + 1 = 8, while 8 stays 8 +
            // 0 = 8.
            RecyclerLayoutUtils.setupGridWithSpacing(this, columns, realColumnSpacing + realColumnSpacing % 2)
        }
    }

    private fun setupRecyclerViewAdapter() {
        // Returning false leaves the click unconsumed for FastAdapter.
        fastAdapter.onClickListener = { _, _, item, _ ->
            downloadPreset(item.presetName)
            false
        }
    }

    private fun startListeningNetworkState() {
        if (connectionLiveData == null) {
            connectionLiveData = InternetConnectionLiveData(requireContext()).apply {
                observe(viewLifecycleOwner) { isOnline ->
                    if (isOnline) {
                        // Listening stops first so the reload happens only once per failure;
                        // loadPresets then starts a new collection.
                        stopListeningNetworkState()
                        loadPresets()
                    }
                }
            }
        }
    }

    private fun stopListeningNetworkState() {
        connectionLiveData?.removeObservers(viewLifecycleOwner)
        connectionLiveData = null
    }

    override fun onResume() {
        super.onResume()
        purchaseManager = PackInstallManager.attachActivity(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click listener is set before the adapter is attached, and loading begins before the
        // view model is observed.
        setupRecyclerViewAdapter()
        setupRecyclerView()
        // Drops any listener reference from a previous view, whose observer was bound to the old
        // view lifecycle, so a fresh one can be created.
        connectionLiveData = null
        loadPresets()
        observeViewModel()
    }

    companion object {
        private const val PRESET_SKU = "text"
    }
}
