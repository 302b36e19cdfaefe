/*
 * Shows a dialog pinned to the bottom of the screen that edits a layer's position and text size
 * and sends changes over the default EventBus. newInstance stores the layer's left, top, right,
 * bottom and text size as arguments, and onViewCreated derives width and height from them to fill
 * the fields. Plus and minus buttons step a field by one, and each click then posts the current
 * left and top as a PositionChangeEvent. Text size steps also post a TextSizeChangeEvent. While
 * resumed, the fragment is registered on the bus, and a LayerSettingsEvent refills the fields
 * through update.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.ixlevia.posters.R

import events.CenterAlignEvent
import events.LayerSettingsEvent
import events.PositionChangeEvent
import events.TextSizeChangeEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LayerDebugSettingsFragment : DialogFragment(R.layout.fragment_layer_debug_settings), View.OnClickListener {

    private lateinit var viewX1: EditText
    private lateinit var viewY1: EditText
    private lateinit var viewX2: EditText
    private lateinit var viewY2: EditText
    private lateinit var viewX3: EditText

    /**
     * Width and height are stored as right minus left and bottom minus top, set in onViewCreated
     * and again on each update.
     */
    private var defaultHeight = 0f
    private var defaultWidth = 0f

    // Pins the dialog to the bottom of the screen without dimming the content behind it
    private fun placeDialog() {
        // Nothing happens when the dialog or its window is null. Copying the current attributes
        // first keeps the other window settings while size, gravity and offsets are replaced.
        dialog?.window?.also { window ->
            val dialogHeight = resources.getDimensionPixelSize(R.dimen.layer_debug_settings_height)
            val params = WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = dialogHeight
                gravity = Gravity.BOTTOM
                horizontalMargin = 0f
                verticalMargin = 0f
                y = 0
            }
            window.attributes = params
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Sets this fragment as the click handler for each id. Ids not found in the layout are
     * skipped, and nothing is done if the view does not exist yet.
     */
    private fun setOnClickListener(viewIdList: List<Int>) {
        view?.also { view ->
            for (viewId in viewIdList) {
                view.findViewById<View>(viewId)?.also { it.setOnClickListener(this) }
            }
        }
    }

    /**
     * Converts the rectangle to origin plus size. For left 10, top 20, right 110 and bottom 70,
     * the fields show 10.0, 20.0, 100.0 and 50.0. Text size shows 0.0 when not given.
     */
    private fun update(left: Float, top: Float, right: Float, bottom: Float, textSize: Float = 0f) {
        defaultWidth = right - left
        defaultHeight = bottom - top

        viewX1.setText(left.toString())
        viewY1.setText(top.toString())
        viewX2.setText(defaultWidth.toString())
        viewY2.setText(defaultHeight.toString())
        viewX3.setText(textSize.toString())
    }

    /**
     * The x1 and y1 steps are skipped when the field does not parse as a number. The x2, y2 and x3
     * steps parse with toFloat, which throws on text that is not a number.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.add_x1 -> viewX1.text.toString().toFloatOrNull()?.let { viewX1.setText((it + 1).toString()) }
            R.id.add_x2 -> viewX2.setText((viewX2.text.toString().toFloat() + 1).toString())
            R.id.add_x3 -> {
                viewX3.setText((viewX3.text.toString().toFloat() + 1).toString())
                EventBus.getDefault().post(TextSizeChangeEvent(viewX3.text.toString().toFloat()))
            }
            R.id.add_y1 -> viewY1.text.toString().toFloatOrNull()?.let { viewY1.setText((it + 1).toString()) }
            R.id.add_y2 -> viewY2.setText((viewY2.text.toString().toFloat() + 1).toString())

            R.id.center_horizontal -> EventBus.getDefault().post(CenterAlignEvent(true, false))
            R.id.center_vertical -> EventBus.getDefault().post(CenterAlignEvent(false, true))

            R.id.sub_x1 -> viewX1.text.toString().toFloatOrNull()?.let { viewX1.setText((it - 1).toString()) }
            R.id.sub_x2 -> viewX2.setText((viewX2.text.toString().toFloat() - 1).toString())
            R.id.sub_x3 -> {
                viewX3.setText((viewX3.text.toString().toFloat() - 1).toString())
                EventBus.getDefault().post(TextSizeChangeEvent(viewX3.text.toString().toFloat()))
            }
            R.id.sub_y1 -> viewY1.text.toString().toFloatOrNull()?.let { viewY1.setText((it - 1).toString()) }
            R.id.sub_y2 -> viewY2.setText((viewY2.text.toString().toFloat() - 1).toString())
        }

        // This runs after any click handled here, including the centering and apply buttons, so
        // listeners receive the current left and top each time. If either field is not a number, a
        // toast is shown instead of posting.
        try {
            EventBus.getDefault().post(PositionChangeEvent(viewX1.text.toString().toFloat(), viewY1.text.toString().toFloat()))
        } catch (e: NumberFormatException) {
            Toast.makeText(context, "NumberFormatException $e", Toast.LENGTH_SHORT).show()
        }

        // Apply only closes the dialog, because the position was already posted above. The
        // state-loss variant allows dismissal even after state has been saved.
        if (view.id == R.id.apply_btn) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * This is delivered only between onResume and onPause, while the fragment is registered on the
     * bus.
     */
    @Subscribe
    fun onLayerSettingsEvent(event: LayerSettingsEvent) {
        update(event.left, event.top, event.right, event.bottom, event.textSize)
    }

    /**
     * Unregistering before super here, and registering after super in onResume, limits event
     * delivery to the resumed state.
     */
    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments that are missing or not a Float count as 0, so an empty bundle gives zero
        // width and height.
        defaultWidth = (arguments?.get(X2) as? Float ?: 0f) - (arguments?.get(X1) as? Float ?: 0f)
        defaultHeight = (arguments?.get(Y2) as? Float ?: 0f) - (arguments?.get(Y1) as? Float ?: 0f)

        view.findViewById<View>(R.id.group).visibility = View.INVISIBLE
        // The text size controls appear only when a nonzero text size was passed in. Otherwise
        // they are removed from the layout.
        view.findViewById<View>(R.id.group2).visibility = if (arguments?.get(TEXT_SIZE) as? Float ?: 0f != 0f) View.VISIBLE else View.GONE

        viewX1 = view.findViewById(R.id.view_x1)
        viewY1 = view.findViewById(R.id.view_y1)
        viewX2 = view.findViewById(R.id.view_x2)
        viewY2 = view.findViewById(R.id.view_y2)
        viewX3 = view.findViewById(R.id.view_x3)

        viewX1.setText((arguments?.get(X1) as? Float ?: 0f).toString())
        viewY1.setText((arguments?.get(Y1) as? Float ?: 0f).toString())
        viewX2.setText(defaultWidth.toString())
        viewY2.setText(defaultHeight.toString())
        viewX3.setText((arguments?.get(TEXT_SIZE) as? Float ?: 0f).toString())

        // Width and height cannot be typed into. They change only through their step buttons or an
        // update.
        viewX2.isEnabled = false
        viewY2.isEnabled = false

        setOnClickListener(listOf(R.id.center_horizontal, R.id.center_vertical, R.id.apply_btn,
                R.id.sub_x1, R.id.add_x1, R.id.sub_y1, R.id.add_y1, R.id.sub_x2, R.id.add_x2, R.id.sub_y2, R.id.add_y2, R.id.sub_x3, R.id.add_x3))

        placeDialog()
    }

    companion object {
        const val X1 = "X1"
        const val Y1 = "Y1"
        const val X2 = "X2"
        const val Y2 = "Y2"
        const val TEXT_SIZE = "TEXT_SIZE"
        const val TAG = "PositionSettingsFragment"

        /**
         * Stores the raw rectangle edges. The dialog converts right and bottom to width and height
         * when its view is created.
         */
        fun newInstance(left: Float, top: Float, right: Float, bottom: Float, textSize: Float): LayerDebugSettingsFragment {
            val args = Bundle()
            args.putFloat(X1, left)
            args.putFloat(Y1, top)
            args.putFloat(X2, right)
            args.putFloat(Y2, bottom)
            args.putFloat(TEXT_SIZE, textSize)
            val fragment = LayerDebugSettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
