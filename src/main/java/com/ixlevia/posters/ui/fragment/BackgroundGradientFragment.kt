/*
 * Lets the user pick a background gradient from a five-column grid while keeping the layer's state
 * at opening as a fallback. Each new pick is sent at once to the host's ValueChangeListener, so
 * the layer changes live. The cross button and the back key hand the saved cookie to the host's
 * StyleListener to undo those changes before going back, while the apply button and re-tapping the
 * current gradient only go back. Listeners come from the host context in onAttach and are cleared
 * in onDetach.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.view.View.OnKeyListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.StyleListener
import app.ui.callbacks.ValueChangeListener
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.style.StyleBase as Cookie
import app.binding.GradientListBinding
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.listener.ValueType
import app.dalrotec.list.GradientListAdapter
import viewutil.getScreenSize

class BackgroundGradientFragment : FragmentWithTopAdBanner(R.layout.fragment_background_gradient),
    OnRecyclerViewItemClickListener, OnKeyListener {

    private lateinit var binding: GradientListBinding

    /**
     * Snapshot of the background layer read from the arguments in onViewCreated; it is what gets
     * restored on discard.
     */
    private var cookie: BackgroundCookie? = null
    private var onValueChangedListener: ValueChangeListener? = null
    private var onDiscardChangesListener: StyleListener? = null

    /**
     * Restores the snapshot before leaving, so the host reverts the live changes first.
     */
    private fun onBackPressed() {
        onDiscardChangesListener?.onStyleApplied(cookie as Cookie)
        activity?.onBackPressed()
    }

    /**
     * Focus in touch mode is needed for the root view to receive key events for onKey; requireView
     * means this runs only after the view exists.
     */
    private fun setBackListener() = requireView().run {
        isFocusableInTouchMode = true
        requestFocus()
        setOnKeyListener(this@BackgroundGradientFragment)
    }

    private fun setupBottomBar(view: View) {
        view.findViewById<BottomBar>(R.id.bottomBar).run {
            setOnClickListener { v: View ->
                when(v.id) {
                    R.id.bottom_bar_cross_button -> onBackPressed()
                    R.id.bottom_bar_apply_button -> activity?.onBackPressed()
                }
            }
            addCrossButton()
            addEmptyLayout()
            addApplyButton()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ValueChangeListener) {
            onValueChangedListener = context
        }
        if (context is StyleListener) {
            onDiscardChangesListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        onValueChangedListener = null
        onDiscardChangesListener = null
    }

    /**
     * Only ACTION_UP is handled, so one back press, which sends both down and up, triggers one
     * discard; returning true consumes it.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event?.action == KeyEvent.ACTION_UP)) {
            onBackPressed()
            return true
        }

        return false
    }

    /**
     * Compares and stores the item id, not the position, as the gradient index: with 3 selected,
     * tapping id 3 closes the screen, while tapping id 7 reports 7 and then marks 7.
     */
    override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>?, v: View?, position: Int, id: Long): Boolean {
        val gradientListAdapter = adapter as? GradientListAdapter

        // selecting the already selected gradient closes the screen
        if (gradientListAdapter?.selectedPosition == id.toInt()) {
            activity?.onBackPressed()
        } else {
            onValueChangedListener?.onIntValueChanged(id.toInt(), ValueType.GRADIENT)
            gradientListAdapter?.selectedPosition = id.toInt()
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cookie = requireArguments().getParcelable<BackgroundCookie>(LAYER_COOKIE)
        binding = GradientListBinding.bind(view)

        val context = requireContext()
        // The first value from getScreenSize divided by five, matching the five grid columns; 1080
        // gives 216.
        val thumbSize = context.getScreenSize().first / 5
        val gradientListAdapter = GradientListAdapter(context, thumbSize, true)
        gradientListAdapter.enableRoundedCorners()

        with(binding.gradientList) {
            layoutManager = GridLayoutManager(context, 5)
            adapter = gradientListAdapter
        }

        gradientListAdapter.setListener(this)

        // -1 stands for no cookie, leaving nothing preselected and no scroll.
        val selectedItemPosition = cookie?.gradientId ?: -1
        if (selectedItemPosition != -1) {
            gradientListAdapter.selectedPosition = selectedItemPosition
            binding.gradientList.layoutManager?.scrollToPosition(gradientListAdapter.selectedPosition2)
        }

        setupBottomBar(view)
        setBackListener()

    }

    companion object {

        private const val LAYER_COOKIE = "layerCookie"

        fun newInstance(layer: BackgroundLayer): BackgroundGradientFragment {
            val fragment = BackgroundGradientFragment()
            val args = Bundle()
            args.putBoolean("ARG_SHOW_AD_BANNER", true)
            // The cast throws if the layer's cookie is not Parcelable.
            args.putParcelable(LAYER_COOKIE, layer.getCookie() as Parcelable)
            fragment.arguments = args
            return fragment
        }
    }
}
