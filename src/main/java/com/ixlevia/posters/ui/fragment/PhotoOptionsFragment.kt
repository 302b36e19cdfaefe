/*
 * Shows the option strip for one photo layer and swaps child screens (gallery, tune, filters,
 * shadow) into a single container, reporting each choice to the host through listener callbacks.
 * Layer facts such as free-photo mode, mask, index and shadow values come from the argument bundle
 * written by newInstance and refreshed by updateShadowArguments. Live layer state comes from
 * activity-scoped view models shared with other editor screens. onViewCreated wires clicks,
 * observers, the initial option and fragment-manager listeners, then queues a chained three-step
 * intro guide whose steps each clear a remote-config flag. The host must route back presses to
 * onBackPressed, which closes the guide first and then a child screen.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.ixlevia.photostudio.utils.addFragmentDestroyedListener
import com.ixlevia.photostudio.utils.replaceFragmentByClassName
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.databinding.FragmentPhotoOptionsBinding
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.listener.PhotoOptionsFragmentListener
import com.ixlevia.posters.ui.listener.PhotoOptionsFragmentListener.Option
import com.ixlevia.posters.ui.view.AppPackContentDialog
import com.ixlevia.posters.ui.view.NewSubDialog
import com.ixlevia.posters.ui.view.SubscriptionDialog
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.viewmodel.EditorHelp
import com.ixlevia.posters.viewmodel.EditorHelpViewModel
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.context.StudioLib
import intro.IntroListener
import java.util.UUID
import viewutil.viewBinding

/**
 * Implements View.OnClickListener so the rotate, align, shift and segmentation buttons are handled
 * by the host, not here.
 */
class PhotoOptionsFragment : Fragment(R.layout.fragment_photo_options), View.OnClickListener {
    private val binding by viewBinding(FragmentPhotoOptionsBinding::bind)
    private val viewModel: LayerPhotoViewModel by activityViewModels()
    private val helpViewModel: EditorHelpViewModel by activityViewModels()
    private val galleryViewModel: GalleryViewModel by activityViewModels()
    /**
     * Defaults to -1 when the key is absent, which keeps the shift button hidden because onInit
     * requires an index above 1.
     */
    private val layerIndex by lazy { requireArguments().getInt(ARG_LAYER_INDEX, -1) }
    /**
     * Reads false when the key is absent, which hides the shadow, rotate and align buttons and
     * makes the gallery show simple styles.
     */
    private val isFreePhoto by lazy { requireArguments().getBoolean(IS_FREE_PHOTO) }
    private val masked by lazy { requireArguments().getBoolean(ARG_MASK_EXISTS) }

    private var listener: ViewProgressListener? = null
    private var onFabMenuStateListener: FabListener? = null
    private var photoOptionsFragmentListener: PhotoOptionsFragmentListener? = null
    /**
     * Holds the guide step currently built, so onBackPressed can close it; each step replaces the
     * previous reference.
     */
    private var materialIntroView: MaterialIntroView? = null

    /**
     * Each listener is taken only if the host implements that interface; otherwise it stays null
     * and its callbacks are skipped.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ViewProgressListener) {
            listener = context
        }
        if (context is PhotoOptionsFragmentListener) {
            this.photoOptionsFragmentListener = context
        }
        if (context is FabListener) {
            this.onFabMenuStateListener = context
        }
    }

    /**
     * Returns true when the press was consumed. Photo layers give the guide, then the child back
     * stack, a chance to consume it. Video or empty layers never pop child screens: the top ad is
     * removed and false lets the host close this fragment.
     */
    fun onBackPressed(): Boolean {
        materialIntroView?.let {
            if (it.isVisible) {
                it.dismiss()
                return true
            }
        }

        if (!viewModel.isVideoLayer && !viewModel.isEmptyLayer) {
            if (childFragmentManager.backStackEntryCount > 0) {
                // Leaving filters without applying brings back the adjustments held before the
                // screen opened, then posts a "FILTER" command event.
                if (childFragmentManager.findFragmentById(R.id.fragment_layout) is FiltersFragment) {
                    viewModel.restorePreviousAdjustments()
                    viewModel.postCommandEvent("FILTER")
                }
                // Leaving the shadow screen records its change as one undo step.
                if (childFragmentManager.findFragmentById(R.id.fragment_layout) is FillFragment) viewModel.postCommandEvent("COMMON")
                // Popping fires the back-stack listener set in onInit, which shows the option
                // buttons again once the stack is empty.
                childFragmentManager.popBackStack()
                return true
            }
            return false
        } else {
            ActivityTracker.removeAdLayout(requireActivity(), null, R.id.top_ad_layout)
            return false
        }
    }

    override fun onClick(v: View) {
        listener?.onViewClick(v)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        this.photoOptionsFragmentListener = null
        this.onFabMenuStateListener = null
    }

    /**
     * observeViewModel runs before onInit, so the gallery may already be open for a video or empty
     * layer when onInit checks the back stack.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setClickListeners()
        observeViewModel()
        onInit()
        observerHelp()
    }

    /**
     * Shared step before opening any child screen: hide the top ad, close the FAB menu, then
     * report the option.
     */
    private fun notifyPhotoOptionSelected(option: Option) {
        ActivityTracker.hideAdLayout(requireActivity(), null, R.id.top_ad_layout)
        onFabMenuStateListener?.onFabCloseChanged(true)
        photoOptionsFragmentListener?.onOptionSelected(option)
    }

    private fun observeViewModel() {
        viewModel.videoLayerLive.observe(viewLifecycleOwner) {
            onVideoLayerChanged(it)
        }
        viewModel.emptyLayerLive.observe(viewLifecycleOwner) {
            onEmptyLayerChanged(it)
        }

        // The segmentation observer is registered only when the remote config enables
        // segmentation; otherwise the button keeps its layout visibility.
        val config = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
        if (config.segmentationState.isEnabled) {
            viewModel.segmentationButtonLive.observe(viewLifecycleOwner) {
                setSegmentationButtonVisible(it)
            }
        }

        // Applies current values at once so the layout is right before LiveData delivers. A
        // repeated delivery is harmless because showGalleryFragment returns early when the gallery
        // is already shown.
        onVideoLayerChanged(viewModel.isVideoLayer)
        onEmptyLayerChanged(viewModel.isEmptyLayer)
    }

    /**
     * Help is queued only for photo layers whose "HELP_PHOTO_SETTINGS_GALLERY" flag is still true.
     * The debounced observer skips null values and starts the guide only for this key and TAG, so
     * other screens' queued help is ignored.
     */
    private fun observerHelp() {
        if (!viewModel.isVideoLayer && !viewModel.isEmptyLayer
            && StudioLib.getRemoteConfig().getBoolean("HELP_PHOTO_SETTINGS_GALLERY")
        ) {
            helpViewModel.enqueueHelp(
                EditorHelp(
                    "HELP_PHOTO_SETTINGS_GALLERY",
                    TAG
                )
            )
            helpViewModel.getDebouncedHelp().observe(viewLifecycleOwner) {
                it ?: return@observe
                if (it.key == "HELP_PHOTO_SETTINGS_GALLERY"
                    && it.tag == TAG
                ) {
                    showHelp()
                }
            }
        }
    }

    private fun onEmptyLayerChanged(isEmptyLayer: Boolean) {
        if (isEmptyLayer) {
            showGalleryFragment()
        }
    }

    private fun onInit() {
        // Stretches the strip to at least the full screen width in pixels.
        binding.root.minWidth = resources.displayMetrics.widthPixels
        // Example: an unmasked layer at index 2 shows the shift button; index 1 or -1, or any
        // masked layer, hides it.
        val shiftButtonVisibility = !masked && layerIndex > 1
        binding.shiftMenu.isVisible = shiftButtonVisibility

        // Reports the starting option only when no child screen is on the back stack: GALLERY for
        // video or empty layers, DEFAULT otherwise.
        if (childFragmentManager.backStackEntryCount == 0) {
            val option = if (viewModel.isVideoLayer || viewModel.isEmptyLayer) Option.GALLERY else Option.DEFAULT
            photoOptionsFragmentListener?.onOptionSelected(option)
        }

        // Any fragment attached to the parent manager that is not in shouldHideAdForFragment's
        // list removes the top ad, provided it has an activity.
        parentFragmentManager.addFragmentAttachedListener { fragment ->
            if (shouldHideAdForFragment(fragment) && fragment.activity != null) {
                ActivityTracker.removeAdLayout(
                    fragment.requireActivity(), null, R.id.top_ad_layout
                )
            }
        }

        // When this fragment is destroyed and the parent back stack is empty, the host gets
        // DISMISSED and the top ad is removed.
        parentFragmentManager.addFragmentDestroyedListener { mgr, fragment ->
            if (fragment is PhotoOptionsFragment) {
                if (mgr.backStackEntryCount == 0) {
                    photoOptionsFragmentListener?.onOptionSelected(Option.DISMISSED)
                    ActivityTracker.removeAdLayout(fragment.requireActivity(), null, R.id.top_ad_layout)
                }
            }
        }

        childFragmentManager.addFragmentDestroyedListener { _, _ ->
        }

        // The option buttons are shown only while no child screen is open
        childFragmentManager.addOnBackStackChangedListener {
            val scrollView = binding.scrollView
            // A video layer keeps the buttons hidden even with an empty stack. Example: a photo
            // layer whose stack drops to 0 shows the buttons, removes the ad, closes the FAB and
            // reports DEFAULT.
            val isFragmentExists = childFragmentManager.backStackEntryCount != 0
                || viewModel.isVideoLayer
            scrollView.isVisible = !isFragmentExists
            if (scrollView.isVisible) {
                ActivityTracker.removeAdLayout(
                    requireActivity(), null, R.id.top_ad_layout
                )
                onFabMenuStateListener?.onFabClosed()
                photoOptionsFragmentListener?.onOptionSelected(Option.DEFAULT)
            }
        }
    }

    /**
     * The gallery button is always shown, while shadow, rotate and the two align buttons appear
     * only in free-photo mode, whatever the layer type.
     */
    private fun onVideoLayerChanged(isVideoLayer: Boolean) {
        binding.scrollView.isVisible = !isVideoLayer
        binding.gallery.isVisible = true
        binding.shadow.isVisible = isFreePhoto
        binding.rotate.isVisible = isFreePhoto
        binding.alignHorizontal.isVisible = isFreePhoto
        binding.alignVertical.isVisible = isFreePhoto

        if (isVideoLayer) {
            showGalleryFragment()
        }
    }

    /**
     * The first four buttons open child screens directly; the rest go through onClick to the host.
     */
    private fun setClickListeners() {
        binding.gallery.setOnClickListener { showGalleryFragment() }
        binding.tune.setOnClickListener { showTuneFragment() }
        binding.filters.setOnClickListener { showFiltersFragment() }
        binding.shadow.setOnClickListener { showShadowFragment() }

        binding.rotate.setOnClickListener(this)
        binding.alignHorizontal.setOnClickListener(this)
        binding.alignVertical.setOnClickListener(this)
        binding.shiftMenu.setOnClickListener(this)
        binding.segmentation.setOnClickListener(this)
    }

    private fun setSegmentationButtonVisible(isVisible: Boolean) {
        binding.segmentation.isVisible = isVisible
    }

    /**
     * Returns false for the listed editor screens and dialogs, so they keep the ad. Example:
     * GalleryFragment attaching gives false, while an unlisted fragment gives true.
     */
    private fun shouldHideAdForFragment(fragment: Fragment): Boolean {
        return fragment !is SimpleStylesCoreFragment && fragment !is ProgressDialogFragment
            && fragment !is GalleryFragment && fragment !is TuneOptionsFragment
            && fragment !is FiltersFragment && fragment !is AppPackContentDialog
            && fragment !is StylePreviewDialogFragment && fragment !is NewBuyStyleDialog
            && fragment !is NewBuyPackDialog && fragment !is NewSubDialog
            && fragment !is SubscriptionDialog && fragment !is SimpleDialog
    }

    private fun showFiltersFragment() {
        notifyPhotoOptionSelected(Option.FILTERS)
        childFragmentManager.replaceFragmentByClassName(
            R.id.fragment_layout, FiltersFragment()
        )
    }

    /**
     * The early return stops a second open when both the LiveData observer and a direct call ask
     * for the gallery, so the option callback fires once.
     */
    private fun showGalleryFragment() {
        if (childFragmentManager.findFragmentById(R.id.fragment_layout) is GalleryFragment) {
            return
        }
        // Free photos get the full gallery and other layers get simple styles.
        if (isFreePhoto) {
            galleryViewModel.showSimpleStyles = false
        } else {
            galleryViewModel.showSimpleStyles = true
        }
        notifyPhotoOptionSelected(Option.GALLERY)
        childFragmentManager.replaceFragmentByClassName(
            R.id.fragment_layout, GalleryFragment()
        )
    }

    /**
     * Step one targets the gallery button and is skipped straight to step two when that button is
     * hidden. The flag is cleared before showing, so this step is not queued again. Tapping the
     * target advances, and closing ends the help through dismissHelp.
     */
    private fun showHelp() {
        if (binding.gallery.isVisible) {
            StudioLib.getRemoteConfig().setBoolean("HELP_PHOTO_SETTINGS_GALLERY", false)

            materialIntroView = MaterialIntroView.Builder(requireActivity())
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.NORMAL)
                .enableFadeAnimation(true)
                .setInfoText(getString(R.string.help_photo_settings_1))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setTarget(binding.gallery)
                .setListener(object : IntroListener {
                    override fun onTargetClick() {
                        showHelp2()
                    }

                    override fun onClose() {
                        helpViewModel.dismissHelp()
                    }
                })
                .show()
        } else showHelp2()
    }

    /**
     * Step two runs only while its tune flag is still true; otherwise the help sequence ends here.
     */
    private fun showHelp2() {
        if (!StudioLib.getRemoteConfig().getBoolean("HELP_PHOTO_SETTINGS_TUNE")) {
            helpViewModel.dismissHelp()
            return
        }

        StudioLib.getRemoteConfig().setBoolean("HELP_PHOTO_SETTINGS_TUNE", false)

        materialIntroView = MaterialIntroView.Builder(requireActivity())
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .setInfoText(getString(R.string.help_photo_settings_2))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setTarget(binding.tune)
            .setListener(object : IntroListener {
                override fun onTargetClick() {
                    showHelp3()
                }

                override fun onClose() {
                    helpViewModel.dismissHelp()
                }
            })
            .show()
    }

    /**
     * Last step, targeting the filters button; both a target tap and a close end the help
     * sequence.
     */
    private fun showHelp3() {
        StudioLib.getRemoteConfig().setBoolean("HELP_PHOTO_SETTINGS_FILTERS", false)

        materialIntroView = MaterialIntroView.Builder(requireActivity())
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .setInfoText(getString(R.string.help_photo_settings_3))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setTarget(binding.filters)
            .setListener(object : IntroListener {
                override fun onTargetClick() {
                    helpViewModel.dismissHelp()
                }

                override fun onClose() {
                    helpViewModel.dismissHelp()
                }
            })
            .show()
    }

    /**
     * The shadow screen starts from the values in the argument bundle, which updateShadowArguments
     * keeps current. It also posts a "COMMON" filter event.
     */
    private fun showShadowFragment() {
        notifyPhotoOptionSelected(Option.SHADOW)
        viewModel.postFilterEvent("COMMON")
        val args = requireArguments()
        childFragmentManager.replaceFragmentByClassName(
            R.id.fragment_layout, FillFragment.newInstance(
                args.getInt(ARG_COLOR),
                args.getInt(ARG_COLOR_ALPHA),
                args.getInt(ARG_SHADOW_SIZE),
                args.getFloat(ARG_SHADOW_X),
                args.getFloat(ARG_SHADOW_Y)
            )
        )
    }

    /**
     * Opening tune posts a "FILTER" filter event before the screen is shown.
     */
    private fun showTuneFragment() {
        notifyPhotoOptionSelected(Option.TUNE)
        viewModel.postFilterEvent("FILTER")
        childFragmentManager.replaceFragmentByClassName(
            R.id.fragment_layout, TuneOptionsFragment()
        )
    }

    companion object {
        const val TAG = "PhotoOptionsFragment"

        private const val ARG_COLOR = "ARG_COLOR"
        private const val ARG_COLOR_ALPHA = "ARG_COLOR_ALPHA"
        private const val ARG_SHADOW_SIZE = "ARG_SHADOW_SIZE"
        private const val ARG_SHADOW_X = "ARG_SHADOW_X"
        private const val ARG_SHADOW_Y = "ARG_SHADOW_Y"
        private const val ARG_LAYER_INDEX = "ARG_LAYER_INDEX"
        private const val ARG_MASK_EXISTS = "ARG_MASK_EXISTS"
        private const val IS_FREE_PHOTO = "isFreePhoto"

        /**
         * Each layer property is stored under the key shown, and showShadowFragment passes them to
         * FillFragment in the same order: ARG_COLOR, ARG_COLOR_ALPHA, ARG_SHADOW_SIZE,
         * ARG_SHADOW_X, ARG_SHADOW_Y.
         */
        fun newInstance(layer: PhotoLayer): PhotoOptionsFragment {
            val fragment = PhotoOptionsFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(IS_FREE_PHOTO, layer.usesPhotoDelegate())
                putBoolean(ARG_MASK_EXISTS, layer.hasMask())
                putInt(ARG_LAYER_INDEX, layer.layerIndex)
                putInt(ARG_COLOR, layer.glowRadius)
                putInt(ARG_COLOR_ALPHA, layer.glowColor)
                putInt(ARG_SHADOW_SIZE, layer.glowAlpha)
                putFloat(ARG_SHADOW_X, layer.shadowRadius)
                putFloat(ARG_SHADOW_Y, layer.shadowOffset)
            }
            return fragment
        }
    }

    /**
     * Reloads gallery data only when the gallery is the visible child screen; otherwise it does
     * nothing.
     */
    fun updateGalleryFragment() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is GalleryFragment) {
            fragment.loadData()
        }
    }

    /**
     * Writes into the existing bundle using the same key-to-property pairs as newInstance, so the
     * next shadow screen opens with the layer's latest values.
     */
    fun updateShadowArguments(layer: PhotoLayer) {
        requireArguments().apply {
            putInt(ARG_COLOR, layer.glowRadius)
            putInt(ARG_COLOR_ALPHA, layer.glowColor)
            putInt(ARG_SHADOW_SIZE, layer.glowAlpha)
            putFloat(ARG_SHADOW_X, layer.shadowRadius)
            putFloat(ARG_SHADOW_Y, layer.shadowOffset)
        }
    }
}
