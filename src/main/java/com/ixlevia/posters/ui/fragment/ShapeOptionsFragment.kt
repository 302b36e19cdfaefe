/*
 * Shows the option toolbar for a shape layer and forwards taps on its options to the host
 * activity. The shape type in the arguments decides whether the corner option appears, and circles
 * hide it. When the view is created, the host is told the panel height if it implements
 * SizeListener. The scroll position is saved and restored when the fragment is recreated. updateUI
 * lets the same fragment serve another component and keeps the arguments in step.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import app.binding.ShapeOptionsBinding
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.ui.layer.ShapeComponent
import viewutil.getScreenSize

class ShapeOptionsFragment : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "ShapeOptionsFragment"
        private const val SHAPE_TYPE = "ShapeType"
        private const val SCROLL_X = "SCROLL_X"
        private const val SCROLL_Y = "SCROLL_Y"

        @JvmStatic
        fun newInstance(component: ShapeComponent): ShapeOptionsFragment {
            return ShapeOptionsFragment().apply {
                arguments = Bundle().apply {
                    // The shape type is kept in the arguments so it survives fragment recreation;
                    // updateUI overwrites it later.
                    putSerializable(SHAPE_TYPE, component.shapeType)
                }
            }
        }
    }

    private var onScreenSizeChangeListener: SizeListener? = null
    private var listener: ViewProgressListener? = null
    private lateinit var binding: ShapeOptionsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ShapeOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports a fixed panel height to the host; this does nothing if the host is not a
        // SizeListener.
        onScreenSizeChangeListener?.onSizeChanged(resources.getDimensionPixelSize(R.dimen.animation_fragment_height))
        updateToolbar()

        // The safe cast gives null when the value is missing, and in that case the corner option
        // stays visible.
        val shapeType = requireArguments().getSerializable(SHAPE_TYPE) as? ShapeType
        binding.shapeCorner.visibility = if (shapeType == ShapeType.CIRCLE) View.GONE else View.VISIBLE

        // This runs only on recreation, so a fresh panel starts scrolled to the top.
        savedInstanceState?.let {
            binding.scrollView.scrollTo(it.getInt(SCROLL_X, 0), it.getInt(SCROLL_Y, 0))
        }

        setListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SCROLL_X, binding.scrollView.scrollX)
        outState.putInt(SCROLL_Y, binding.scrollView.scrollY)
        super.onSaveInstanceState(outState)
    }

    private fun setListeners() {
        binding.shapeColor.setOnClickListener(this)
        binding.shapeBorder.setOnClickListener(this)
        binding.shapeCorner.setOnClickListener(this)
        binding.shiftMenu.setOnClickListener(this)
        binding.rotate.setOnClickListener(this)
        binding.alignHorizontal.setOnClickListener(this)
        binding.alignVertical.setOnClickListener(this)
    }

    // Sizes each toolbar item to a fraction of the screen width and selects its label
    private fun updateToolbar() {
        // A 1080 px wide screen gives 240 px per item, so four and a half items span the width.
        val width = (requireContext().getScreenSize().first.toDouble() / 4.5).toInt()
        binding.rootConstraint.children.forEach { view ->
            if (view is LinearLayout) {
                view.layoutParams.width = width
                view.children.find { it is TextView }?.isSelected = true
            }
        }
    }

    override fun onClick(v: View) {
        // The host gets the clicked view itself; the tap is dropped while no ViewProgressListener
        // is attached.
        listener?.onViewClick(v)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both listeners come only from the attaching Context.
        if (context is ViewProgressListener) listener = context
        if (context is SizeListener) onScreenSizeChangeListener = context
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here so the fragment keeps no reference to a detached host.
        listener = null
        onScreenSizeChangeListener = null
    }

    /**
     * Needs the view to exist, because binding is lateinit and is set in onCreateView.
     */
    fun updateUI(component: ShapeComponent) {
        binding.shapeCorner.visibility = if (component.shapeType == ShapeType.CIRCLE) View.GONE else View.VISIBLE
        // Writing the type back means a later recreation restores this component's corner
        // visibility.
        requireArguments().putSerializable(SHAPE_TYPE, component.shapeType)
        binding.scrollView.scrollTo(0, 0)
    }
}
