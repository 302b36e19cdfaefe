/*
 * Shows a four-arrow shift menu and passes each press on to the hosting activity as a shift
 * request. Each arrow's touches go to a ShiftTouchProcessor, which is given this fragment as its
 * Shifter, so shift requests come back into shift() here. shift() then forwards them to the host
 * if the host implements Shifter. A first-time flag lives in the fragment arguments, so it
 * survives recreation: the first forwarded shift reports true and every later one reports false.
 * Clicks on the apply button go to the host's ViewProgressListener.
 */
package com.ixlevia.posters.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.edit.shift.Shifter
import app.edit.shift.clearShift
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.visual.components.ImageTextView
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.listener.shift.ShiftTouchProcessor
import com.ixlevia.posters.utils.shift.ShiftDirection

class ShiftMenuFragment : FragmentWithTopAdBanner(), View.OnClickListener, Shifter {
    private var optionsFragmentListener: ViewProgressListener? = null
    private var externalShiftCallback: Shifter? = null
    /**
     * Backed by the arguments Bundle, so it needs arguments set, as newInstance does. The key is
     * never written there, so the getter yields true until the first shift clears it.
     */
    private var firstTimeEvent: Boolean
        get() = requireArguments().getBoolean(KEY_FIRST_TIME_EVENT, true)
        set(isFirstTime) {
            requireArguments().putBoolean(KEY_FIRST_TIME_EVENT, isFirstTime)
        }

    /**
     * Fills in the stored first-time flag for callers that don't track it.
     */
    override fun shift(direction: ShiftDirection, currentMultiplier: Float) {
        shift(direction, currentMultiplier, firstTimeEvent)
    }

    /**
     * The host receives the caller's firstTime value, but clearing depends on the stored flag, so
     * only the first shift through this fragment resets it.
     */
    override fun shift(direction: ShiftDirection, currentMultiplier: Float, firstTime: Boolean) {
        externalShiftCallback?.shift(direction, currentMultiplier, firstTime)

        if (firstTimeEvent) {
            firstTimeEvent = false
        }
    }

    fun discardShiftChanges() {
        clearShift()
    }

    /**
     * Safe casts leave either callback null when the host does not implement it, and the matching
     * forwards then do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        optionsFragmentListener = context as? ViewProgressListener
        externalShiftCallback = context as? Shifter
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ties the processor to the view lifecycle, so any coroutines it starts in this scope are
        // cancelled when the view is destroyed.
        val touchScope = viewLifecycleOwner.lifecycleScope
        val shiftTouchProcessor = ShiftTouchProcessor(touchScope, this)

        // Tints the pressed arrow and forwards the touch to the shift processor
        fun View.setupTouchProcessing() {
            // The tint is applied only when the view is an ImageTextView with an image. Other
            // actions, such as MOVE, keep the current tint. The processor's result is the
            // listener's return value.
            setOnTouchListener { v, event ->
                val imageTextView = v as? ImageTextView
                imageTextView?.imageView?.let { imageView ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            imageView.setColorFilter(
                                ContextCompat.getColor(requireContext(), R.color.selection_color),
                                PorterDuff.Mode.SRC_IN
                            )
                        }

                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            imageView.setColorFilter(
                                ContextCompat.getColor(requireContext(), R.color.mainColor),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }
                }
                // The direction comes from the pressed view's id, so the four arrows share this
                // one listener.
                shiftTouchProcessor.onTouch(v, event, mapViewIdToShiftDirection(v.id))
            }
        }

        view.findViewById<View>(R.id.left).setupTouchProcessing()
        view.findViewById<View>(R.id.right).setupTouchProcessing()
        view.findViewById<View>(R.id.up).setupTouchProcessing()
        view.findViewById<View>(R.id.down).setupTouchProcessing()

        view.findViewById<View>(R.id.shift_apply_btn).setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        optionsFragmentListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_shift_menu, container, false)

    /**
     * Every click is forwarded to the host listener whatever the view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
        }
        optionsFragmentListener?.onViewClick(v)
    }

    /**
     * Any id not listed maps to ShiftDirection.NONE.
     */
    private fun mapViewIdToShiftDirection(viewId: Int) = when (viewId) {
        R.id.left -> ShiftDirection.LEFT
        R.id.right -> ShiftDirection.RIGHT
        R.id.up -> ShiftDirection.UP
        R.id.down -> ShiftDirection.DOWN
        R.id.center_vertical -> ShiftDirection.CENTER_VERTICAL
        R.id.center_horizontal -> ShiftDirection.CENTER_HORIZONTAL
        else -> ShiftDirection.NONE
    }

    companion object {
        const val TAG = "ShiftMenuFragment"

        private const val KEY_FIRST_TIME_EVENT = "KEY_FIRST_TIME_EVENT"

        @JvmStatic
        fun newInstance(showAdBanner: Boolean = true): ShiftMenuFragment {
            return ShiftMenuFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                }
            }
        }
    }
}
