/*
 * Shows an animation duration and lets the user change it with reset, double, quadruple, plus and
 * minus buttons. The starting value comes from the arguments in onCreate, and onViewCreated wires
 * the buttons and shows the value. Each click adjusts the value, clamps it to 400..5000, redraws
 * the text and then passes the value to the host activity when that activity implements
 * DurationListener.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.callbacks.DurationListener
import com.ixlevia.posters.R
import app.binding.DurationControlsBinding as FragmentAnimationDurationOptionsBinding
import viewutil.viewBinding

class AnimationDurationFragment : Fragment(R.layout.fragment_animation_duration_options),
    View.OnClickListener {

    private val binding by viewBinding(FragmentAnimationDurationOptionsBinding::bind)

    /**
     * Defaults to 400 when the fragment has no arguments; a value from newInstance is not clamped
     * until the first click.
     */
    private var durationValue = STEP_VALUE
    private var animationDurationListener: DurationListener? = null

    private fun applyDurationValue() {
        animationDurationListener?.onDurationChanged(durationValue)
    }

    private fun displayDurationValue() = with(binding) {
        durationValueText.text = durationValue.toString()
    }

    /**
     * Bundle.getInt yields 0 when arguments exist but lack the key; that 0 is shown until a click
     * clamps it to 400.
     */
    private fun parseArguments() = arguments?.let { args ->
        durationValue = args.getInt(DURATION_KEY)
    }

    private fun setupViews() = with(binding) {
        reset.setOnClickListener(this@AnimationDurationFragment)
        multiplyTwice.setOnClickListener(this@AnimationDurationFragment)
        multiplyFourfold.setOnClickListener(this@AnimationDurationFragment)
        plus.setOnClickListener(this@AnimationDurationFragment)
        minus.setOnClickListener(this@AnimationDurationFragment)
    }

    /**
     * Keeps the value in 400..5000: from 1600, quadrupling gives 6400 and is cut to 5000; from
     * 400, minus gives 0 and is raised to 400.
     */
    private fun validateDurationValue() {
        when {
            durationValue > MAX_VALUE -> durationValue = MAX_VALUE
            durationValue < MIN_VALUE -> durationValue = MIN_VALUE
            else -> {}
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DurationListener) {
            this.animationDurationListener = context
        }
    }

    /**
     * Clamping runs before display and notification, so after a click the text and the listener
     * only see in-range values; an unknown id still re-clamps and re-notifies the unchanged value.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.reset -> durationValue = STEP_VALUE
            R.id.multiply_twice -> durationValue *= MULTIPLY_TWICE_VALUE
            R.id.multiply_fourfold -> durationValue *= MULTIPLY_FOURFOLD_VALUE
            R.id.plus -> durationValue += STEP_VALUE
            R.id.minus -> durationValue -= STEP_VALUE
        }
        validateDurationValue()
        displayDurationValue()
        applyDurationValue()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseArguments()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        displayDurationValue()
    }

    companion object {

        const val TAG = "AnimationDurationFragment"

        private const val DURATION_KEY = "DURATION_KEY"

        private const val MULTIPLY_TWICE_VALUE = 2
        private const val MULTIPLY_FOURFOLD_VALUE = 4

        private const val STEP_VALUE = 400

        private const val MIN_VALUE = 400
        private const val MAX_VALUE = 5_000

        @JvmStatic
        fun newInstance(duration: Int): AnimationDurationFragment {
            val fragment = AnimationDurationFragment()
            val args = Bundle()
            args.putInt(DURATION_KEY, duration)
            fragment.arguments = args
            return fragment
        }
    }
}
