/*
 * Shows a seek bar with remove and apply buttons and forwards user input to the hosting context.
 * The host can implement ViewProgressListener, SizeListener or both; onAttach picks each one up
 * and onDetach drops them. At view creation, the size listener is given the one-line options
 * height, and the seek bar starts at the progress stored by newInstance. Every progress change and
 * button click is passed to the progress listener. The back key is handled as a click on the
 * remove button.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.ixlevia.posters.R
import app.binding.SeekbarBinding
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener

/**
 * A fragment that displays a [SeekBar] to allow the user to adjust a numeric value.
 */
class SeekbarFragment : FragmentWithTopAdBanner(), View.OnClickListener, View.OnKeyListener {
    private lateinit var binding: SeekbarBinding
    private var listener: ViewProgressListener? = null
    private var onScreenSizeChangeListener: SizeListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ViewProgressListener) {
            listener = context
        }
        if (context is SizeListener) {
            onScreenSizeChangeListener = context
        }
    }

    override fun onClick(v: View) {
        // Forwards both buttons; the listener must tell remove from apply by the view it receives.
        listener?.onViewClick(v)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SeekbarBinding.inflate(inflater, container, false)
        // The root must be focusable and hold focus, or onKey would not receive the back key.
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()
        binding.root.setOnKeyListener(this)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        onScreenSizeChangeListener = null
    }


    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Acts on key release only, so one back press gives one remove click; the key-down event
        // is left unconsumed.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            onClick(binding.removeButton)
            true
        } else {
            false
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports the one-line options height so the host can make room for this panel.
        onScreenSizeChangeListener?.let {
            it.onSizeChanged(resources.getDimensionPixelSize(R.dimen.fragment_options_height_one_line))
        }

        binding.removeButton.setOnClickListener(this)
        binding.applyButton.setOnClickListener(this)

        // requireArguments throws if the fragment was created without arguments; newInstance
        // always supplies them.
        val progress = requireArguments().getInt(INITIAL_PROGRESS, 0)

        // The progress is set before the change listener is attached, so the starting value is not
        // reported to the host.
        binding.seekBar.progress = progress
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                tracking: SeekBar,
                progress: Int,
                fromUser: Boolean,
            ) {
                // Reports every change, whether it comes from the user or from code, together with
                // the seek bar's id.
                listener?.onViewProgressChanged(tracking.id, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })
    }

    companion object {
        const val TAG: String = "SeekbarFragment"
        private const val INITIAL_PROGRESS = "INITIAL_PROGRESS"
        /**
         * Creator function for creating the fragment with the needed arguments
         */
        fun newInstance(progress: Int, showAdBanner: Boolean): SeekbarFragment =
            SeekbarFragment().apply {
                arguments = Bundle().apply {
                    putInt(INITIAL_PROGRESS, progress)
                    putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                }
            }
    }
}
