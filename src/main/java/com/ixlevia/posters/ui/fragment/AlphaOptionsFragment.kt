/*
 * A bottom-bar panel with one seek bar for adjusting an alpha value, which forwards each seek bar
 * event to the host when the host implements ViewProgressListener. The starting alpha comes from
 * the arguments written by newInstance and is shown as a percentage through
 * ColorUtils.alphaToPercent. updateUI can move the bar later. The apply button and the back key
 * both lead to the activity's back handling, and the fragment keeps no result of its own.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.ColorUtils
import app.ui.callbacks.ViewProgressListener

class AlphaOptionsFragment : Fragment(), SeekBar.OnSeekBarChangeListener, View.OnKeyListener, View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; if the host does not implement the interface it
     * stays null, and seek bar events go nowhere.
     */
    private var listener: ViewProgressListener? = null
    private var seekBar: AppCompatSeekBar? = null
    /**
     * Raw alpha read from the arguments, 0 if none were given; it is used only for the initial
     * progress.
     */
    private var alpha = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ViewProgressListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            alpha = getInt(ALPHA_ARG)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.alpha_options_fragment, container, false)

        view.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(this@AlphaOptionsFragment)
        }

        val bottomBar = view.findViewById<BottomBar>(R.id.bottom_bar)
        bottomBar.setOnClickListener(this)
        seekBar = bottomBar.addLayout(R.layout.seekbar) as AppCompatSeekBar
        // Callbacks pass seekBar.id, so this id lets the listener tell which control changed.
        seekBar!!.id = R.id.fill_element_alpha
        seekBar!!.progress = ColorUtils.alphaToPercent(alpha)
        seekBar!!.setOnSeekBarChangeListener(this)
        bottomBar.addApplyButton()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Discard and apply both only trigger back handling; values were already sent to the listener
     * while the bar moved.
     */
    private fun onDiscardChanges() {
        activity?.onBackPressed()
    }

    private fun onApplyChanges() {
        activity?.onBackPressed()
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            onDiscardChanges()
            // Consuming the back key release keeps it from being handled again after
            // onDiscardChanges.
            return true
        }
        return false
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // fromUser is not checked, so programmatic changes such as updateUI also reach the
        // listener.
        listener?.onViewProgressChanged(seekBar.id, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener?.onViewAction(seekBar.id)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener?.onViewProgress(seekBar.id, seekBar.progress)
    }

    /**
     * Has no effect before onCreateView, because seekBar is still null then.
     */
    fun updateUI(alpha: Int) {
        seekBar?.progress = ColorUtils.alphaToPercent(alpha)
    }

    override fun onClick(v: View) {
        // Only the apply button's id reacts; any other click delivered to the bottom bar is
        // ignored.
        if (v.id == R.id.bottom_bar_apply_button) {
            onApplyChanges()
        }
    }

    companion object {
        const val TAG = "AlphaOptionsFragment"
        private const val ALPHA_ARG = "ALPHA_ARG"

        @JvmStatic
        fun newInstance(alpha: Int): AlphaOptionsFragment {
            // The alpha is stored in the arguments, which the fragment framework restores when it
            // recreates the fragment.
            return AlphaOptionsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ALPHA_ARG, alpha)
                }
            }
        }
    }
}
