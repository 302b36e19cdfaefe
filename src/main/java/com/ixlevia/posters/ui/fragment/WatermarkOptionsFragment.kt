/*
 * Presents watermark options and relays clicks and seek bar events to the host activity when it
 * implements ViewProgressListener. It reports a panel height when the host implements
 * SizeListener. A scale seek bar is added into the BottomBar at runtime, starting from the
 * ARG_SCALE argument that newInstance fills from the layer's progress. updateUI rebuilds that bar
 * with a new value.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.WatermarkLayer
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener

class WatermarkOptionsFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private var listener: ViewProgressListener? = null
    private var onScreenSizeChangeListener: SizeListener? = null
    private lateinit var bottomBar: BottomBar

    /**
     * Each listener is kept only if the host implements its interface; otherwise it stays null and
     * every ?. call on it does nothing.
     */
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
        listener?.onViewClick(v)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_watermark_options, container, false)
        // All three views share onClick, which passes the view itself on, so the host tells them
        // apart by id.
        view.findViewById<View>(R.id.keyboard).setOnClickListener(this)
        view.findViewById<View>(R.id.watermark_color).setOnClickListener(this)
        view.findViewById<View>(R.id.select_photo).setOnClickListener(this)

        bottomBar = view.findViewById(R.id.bottom_bar_watermark)
        val seekBar = bottomBar.addLayout(R.layout.seekbar) as AppCompatSeekBar
        // The fixed id lets the host recognise the scale bar in every seek bar callback. Progress
        // is set before the listener is attached, so the initial value raises no callback; without
        // arguments the bar starts at 50.
        seekBar.id = R.id.watermark_scale_progress_bar
        seekBar.progress = arguments?.getInt(ARG_SCALE) ?: 50
        seekBar.setOnSeekBarChangeListener(this)
        return view
    }

    /**
     * Clearing both references here means no event is forwarded to the host after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        onScreenSizeChangeListener = null
    }

    fun updateUI(scaleProgress: Int) {
        // The bottom bar is emptied before a replacement bar with the same id is added. As in
        // onCreateView, progress is set before the listener is attached, so no callback fires.
        bottomBar.removeAllViews()

        val watermarkProgressSeekBar = bottomBar.addLayout(R.layout.seekbar) as AppCompatSeekBar
        watermarkProgressSeekBar.id = R.id.watermark_scale_progress_bar
        watermarkProgressSeekBar.progress = scaleProgress
        watermarkProgressSeekBar.setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            listener?.onViewProgressChanged(seekBar.id, progress)
        }
    }

    /**
     * The start of a drag is reported as an action, and onStopTrackingTouch sends the final
     * progress, bracketing the per-move onViewProgressChanged calls.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener?.onViewAction(seekBar.id)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener?.onViewProgress(seekBar.id, seekBar.progress)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onScreenSizeChangeListener?. let {
            // The reported height is the sum of two dimension resources, converted to pixels.
            val height = resources.getDimensionPixelSize(R.dimen.animation_fragment_height) +
                    resources.getDimensionPixelSize(R.dimen.configuration_component_size)
            it.onSizeChanged(height)
        }

        view.findViewById<TextView>(R.id.select_photo_title).text =
            getString(R.string.photo) + "/" + getString(R.string.video)

        // Marks the first TextView inside each direct LinearLayout child of the root as selected;
        // deeper descendants are not visited.
        val rootConstraint = view.findViewById<ViewGroup>(R.id.rootConstraint)
        rootConstraint.children.forEach { child ->
            if (child is LinearLayout) {
                val titleTextView = child.children.find { it is TextView }
                titleTextView?.isSelected = true
            }
        }
    }

    companion object {
        const val ARG_SCALE = "ARG_SCALE"
        const val TAG = "WatermarkOptionsFragment"

        @JvmStatic
        fun newInstance(layer: WatermarkLayer): WatermarkOptionsFragment {
            // The layer's progress goes into the arguments Bundle, which the framework restores
            // with the fragment, so the scale survives recreation.
            return WatermarkOptionsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SCALE, layer.progress)
                }
            }
        }
    }
}
