/*
 * Lets the user set a GIF duration multiplier that is kept between 1 and 10. The starting value
 * comes from the arguments set by newInstance. The reset button sets it to 1, and the other two
 * buttons multiply it by 2 or 4. After each click the value is clamped, shown and reported to the
 * host if it implements GifDurationListener.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ixlevia.posters.R
import app.binding.DurationEditorBinding as FragmentGifDurationBinding
import viewutil.viewBinding

class GifDurationFragment : Fragment(R.layout.fragment_gif_duration), View.OnClickListener {

    interface GifDurationListener {
        fun onDurationChanged(durationMultiplier: Int)
    }

    private val binding by viewBinding(FragmentGifDurationBinding::bind)

    /**
     * Current multiplier, read from arguments in onCreate before the view exists.
     */
    private var durationValue = MIN_VALUE
    private var gifDurationListener: GifDurationListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host context that implements the interface is stored. Otherwise clicks still
        // update the display but nothing is reported.
        when (context) {
            is GifDurationListener -> gifDurationListener = context
        }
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

    /**
     * Each click clamps, displays and reports the value, in that order. For example, 3 quadrupled
     * gives 12, which is clamped to 10 and reported as 10. Clicks on other ids report the current
     * value unchanged.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        when (viewId) {
            R.id.reset -> durationValue = MIN_VALUE
            R.id.multiply_twice -> durationValue *= MULTIPLY_TWICE_VALUE
            R.id.multiply_fourfold -> durationValue *= MULTIPLY_FOURFOLD_VALUE
        }
        validateDurationValue()
        displayDurationValue()
        applyDurationValue()
    }

    /**
     * Sets the value from outside without clamping or notifying the listener. It writes to the
     * binding, so it needs the view to exist.
     */
    fun updateDurationValue(duration: Int) {
        durationValue = duration
        displayDurationValue()
    }

    private fun applyDurationValue() {
        gifDurationListener?.onDurationChanged(durationValue)
    }

    private fun displayDurationValue() {
        binding.durationValueText.text = durationValue.toString()
    }

    private fun parseArguments() {
        arguments?.let {
            // The value from the arguments is not clamped until the next click.
            durationValue = it.getInt(DURATION_KEY)
        }
    }

    private fun setupViews() {
        with(binding) {
            reset.setOnClickListener(this@GifDurationFragment)
            multiplyTwice.setOnClickListener(this@GifDurationFragment)
            multiplyFourfold.setOnClickListener(this@GifDurationFragment)
        }
    }

    /**
     * Bounds are inclusive: values above 10 become 10, and values below 1 become 1.
     */
    private fun validateDurationValue() {
        when {
            durationValue > MAX_VALUE -> durationValue = MAX_VALUE
            durationValue < MIN_VALUE -> durationValue = MIN_VALUE
        }
    }

    companion object {
        const val TAG = "AnimationDurationFragment"

        private const val DURATION_KEY = "DURATION_KEY"

        private const val MULTIPLY_TWICE_VALUE = 2
        private const val MULTIPLY_FOURFOLD_VALUE = 4
        private const val MIN_VALUE = 1
        private const val STEP_VALUE = 1
        private const val MAX_VALUE = 10

        @JvmStatic
        fun newInstance(duration: Int): GifDurationFragment {
            val args = Bundle().apply {
                putInt(DURATION_KEY, duration)
            }
            return GifDurationFragment().apply {
                arguments = args
            }
        }
    }
}
