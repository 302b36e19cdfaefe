/*
 * Shows the other packs of a category in a single horizontal row, with the current style first.
 * Tapping the current style goes back. Offline, it shows a connection error. Video or photobook
 * packs open a preview dialog, and any other pack replaces the host activity with EditorActivity
 * using a shared-element transition. setupAdapter must run before setupRecyclerView, which reads
 * the lateinit styleAdapter. The binding exists only between onCreateView and onDestroyView.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.PackageListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.RecyclerShadowBinding
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.SharedElementsHelper
import app.context.StudioLib
import app.ui.decor.SpaceItemDecoration

/**
 * Fragment that shows a recycler view with the other styles of the same category.
 */
class OtherStylesFragment : FragmentWithTopAdBanner() {
    private var _binding: RecyclerShadowBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding.
     */
    private val binding: RecyclerShadowBinding get() = _binding!!
    private lateinit var styleAdapter: PackageListAdapter
    private var styleList: RecyclerView? = null

    private fun selectStyle(view: View) {
        // The tapped view's id is treated as a pack id, here and later as PACK_ID. A missing
        // STYLE_ID reads as 0.
        if (requireArguments().getInt(STYLE_ID, 0) == view.id) {
            requireActivity().onBackPressed()
            return
        }

        // Checked before both branches, so neither the preview nor the editor opens while offline.
        if (!ResourceUtils.isInternetAvailable(requireActivity())) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, requireActivity())
            return
        }

        // Forwarded to the preview dialog and, only when present, to the editor intent.
        val chosenPhotoId = arguments?.getString("choice_v3")
        if (PackAvailability.isVideoOrPhotobookPack(view.id)) {
            StylePreviewDialogFragment.newInstance(view.id, chosenPhotoId)
                .show(parentFragmentManager, StylePreviewDialogFragment.TAG)
        } else {
            // The tapped item and the toolbar both get transition names before they are paired, so
            // both can animate into the editor.
            val firstElementName = resources.getString(R.string.transition_name)
            ViewCompat.setTransitionName(view, firstElementName)
            val secondElementView = requireActivity().findViewById<View>(R.id.toolbar)
            ViewCompat.setTransitionName(secondElementView, "toolbar")
            val pairs = SharedElementsHelper.createSharedElementPairs(
                requireActivity(),
                true,
                Pair.create(view, firstElementName),
                secondElementView.run { Pair.create(this, ViewCompat.getTransitionName(this)) }
            )
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), *pairs)
            val intent = Intent(requireActivity(), EditorActivity::class.java)
                .putExtra("PACK_ID", view.id)
            if (arguments?.getString("choice_v3") != null) {
                intent.putExtra("choice_v3", chosenPhotoId)
            }
            // Finishing the host first means the editor replaces this screen instead of stacking
            // above it.
            requireActivity().finish()
            ContextCompat.startActivity(requireActivity(), intent, options.toBundle())
        }
    }

    private fun setupAdapter() {
        styleAdapter = PackageListAdapter(requireContext())
        styleAdapter.selectable = false
        styleAdapter.setFixedStyle(true)
        styleAdapter.itemHeight = resources.getDimensionPixelSize(R.dimen.other_style_recycler_height)
        // Only views with ids of 0 or more reach selectStyle; negative ids are ignored.
        styleAdapter.itemClickListener = View.OnClickListener { if (it.id > -1) selectStyle(it) }
    }

    private fun setupRecyclerView(root: View) {
        // If the layout has no recycler, styleList stays null and nothing is configured.
        styleList = root.findViewById<RecyclerView>(R.id.recycler)?.apply {
            with(layoutParams) {
                // The row is the item height plus spacing, one dp and margin. For example, 120 +
                // 16 + 3 + 24 px gives 163 px.
                height = resources.getDimensionPixelSize(R.dimen.other_style_recycler_height) +
                        resources.getDimensionPixelSize(R.dimen.stagger_spacing) +
                        resources.getDimensionPixelSize(R.dimen.one_dp) +
                        resources.getDimensionPixelSize(R.dimen.margin)
            }
            layoutManager = LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.stagger_spacing) / 2))
            // After sorting, position 0 holds the current style, so that item is the one
            // highlighted.
            styleAdapter.setHighlightedPosition(0)
            adapter = styleAdapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = RecyclerShadowBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        setupAdapter()
        setupRecyclerView(rootView)

        // The sku is the style's category's (StyleController.showOtherStyles). A missing sku becomes
        // an empty string. An unknown category leaves the list empty.
        val group = App.getSettings().getCategory(requireArguments().getString(GROUP_SKU, ""))
        val styles = mutableListOf<AppPackage>()
        group?.styleIds?.forEach { id ->
            val style = StudioLib.getPacksStore().getPack(id)
            // Packs that are missing or not AppPackage are skipped.
            if (style is AppPackage) {
                styles.add(style)
            }
        }
        // The current style goes first
        styleAdapter.setPackages(styles.sortedWith { o1, o2 ->
            compareValues(o1.packId != requireArguments().getInt(STYLE_ID, 0), o2.packId != requireArguments().getInt(STYLE_ID, 0))
        })
    }

    companion object {
        private const val GROUP_SKU = "GROUP_SKU"
        private const val STYLE_ID = "STYLE_ID"

        const val TAG = "OtherStylesFragment"

        fun createInstance(groupSku: String, styleId: Int): OtherStylesFragment {
            val args = Bundle().apply {
                putString(GROUP_SKU, groupSku)
                putInt(STYLE_ID, styleId)
                // Every instance built here has the banner flag set to true.
                putBoolean("ARG_SHOW_AD_BANNER", true)
            }
            return OtherStylesFragment().apply {
                this.arguments = args
            }
        }
    }
}
