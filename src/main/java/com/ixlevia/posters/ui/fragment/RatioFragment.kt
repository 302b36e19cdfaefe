/*
 * Lets the user pick an aspect ratio from a horizontal list, with an apply button in a bottom bar.
 * The starting ratio and the showOriginal flag come from the arguments built by newInstance and
 * are read in onCreate. On each new pick, the ratio field and the adapter's selection are updated
 * and the attached OnRatioChangeListener is notified. Tapping the item that is already selected,
 * or pressing apply, goes back through the activity.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.RatioAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.StylePageLayout
import app.ui.callbacks.OnItemClickListener

/**
 * A fragment that allows the user to select from a list of available aspect ratios.
 */
class RatioFragment : FragmentWithTopAdBanner(R.layout.fragment_ratio), View.OnClickListener, OnItemClickListener {
    private var ratioChangeListener: StylePageLayout.OnRatioChangeListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var ratioAdapter: RatioAdapter
    /**
     * Holds the latest picked ratio, so a recreated view builds its adapter with that ratio and
     * not the argument's.
     */
    private var ratio: Float = 1.0f
    private var showOriginal: Boolean = true

    companion object {
        const val TAG = "RatioFragment"
        private const val ARG_RATIO = "ARG_RATIO"
        private const val ARG_SHOW_ORIGINAL = "ARG_SHOW_ORIGINAL"

        @JvmStatic
        fun newInstance(ratio: Float, showOriginal: Boolean): RatioFragment = RatioFragment().apply {
            arguments = Bundle().apply {
                putFloat(ARG_RATIO, ratio)
                putBoolean(ARG_SHOW_ORIGINAL, showOriginal)
                // The banner flag is stored under a literal key, not a constant of this class.
                putBoolean("ARG_SHOW_AD_BANNER", true)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StylePageLayout.OnRatioChangeListener) {
            ratioChangeListener = context
        }
    }

    override fun onClick(v: View?) {
        // Reacts only when the clicked view's id is the apply button; other ids are ignored.
        if (v?.id == R.id.bottom_bar_apply_button) {
            activity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments, the defaults 1.0f and true remain.
        arguments?.let {
            ratio = it.getFloat(ARG_RATIO)
            showOriginal = it.getBoolean(ARG_SHOW_ORIGINAL)
        }
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        val newRatio: Float = (adapter as RatioAdapter).getRatio(position)

        // A second tap on the selected ratio confirms it by going back; it does not notify again.
        if (ratioAdapter.getSelectedPosition == position) {
            activity?.onBackPressed()
        } else {
            ratio = newRatio
            ratioAdapter.getSelectedPosition = position
            ratioChangeListener?.let {
                // The listener is called with true and the new ratio, after the adapter's selected
                // position has been updated.
                it.onRatioChanged(newRatio, true)
            }
        }

        // Always reports the click as handled.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        ratioAdapter = RatioAdapter(ratio, showOriginal)

        val spacing = resources.getDimensionPixelSize(R.dimen.grid_spacing)
        RecyclerLayoutUtils.setupHorizontal(recyclerView, spacing)
        ratioAdapter.listener = this
        recyclerView.adapter = ratioAdapter

        val bottomBar = view.findViewById<BottomBar>(R.id.bottom_bar)
        bottomBar.setOnClickListener(this)
        bottomBar.addApplyButton()
    }
}
