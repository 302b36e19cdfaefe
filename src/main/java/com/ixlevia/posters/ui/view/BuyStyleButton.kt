/*
 * A compound button whose layout and touch behavior depend on an integer attribute that picks one
 * of three DialogType variants. FIRST is the only selectable variant, and its optional radio
 * button mirrors the selected state. SECOND sends click listeners to the title text, and THIRD
 * dims the whole view while it is pressed. setEnabled also works as a loading state: when
 * disabled, the check button is hidden and the progress view is shown.
 */
package com.ixlevia.posters.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.ixlevia.posters.R

@SuppressLint("ClickableViewAccessibility")
class BuyStyleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : LinearLayout(context, attrs, defStyleAttr) {
    private val dialogType: DialogType

    val withSelect: Boolean

    private val titleText: TextView
    private val valueText: TextView
    private val checkButton: RadioButton?
    private val progressView: View?

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BuyStyleButton, 0, 0)
        // Reads the first styleable entry: 2 gives SECOND, 3 gives THIRD, and any other value,
        // including the default 1, gives FIRST.
        dialogType = when (a.getInt(0, 1)) {
            2 -> DialogType.SECOND
            3 -> DialogType.THIRD
            else -> DialogType.FIRST
        }
        val titleString = a.getString(1)
        val valueString = a.getString(2)
        // Recycled only after the title and value strings (entries 1 and 2) have been read.
        a.recycle()

        withSelect = dialogType == DialogType.FIRST

        val inflater: LayoutInflater = LayoutInflater.from(context)
        val layout : Int = when (dialogType) {
            DialogType.FIRST -> R.layout.buy_style_button_layout_1
            DialogType.SECOND -> R.layout.buy_style_button_layout_2
            DialogType.THIRD -> R.layout.buy_style_button_layout_3
        }

        // With attachToRoot true, inflate returns this view, so the lookups below search this
        // view's own subtree.
        val view = inflater.inflate(layout, this, true)
        titleText = view.findViewById(R.id.buyStyleText)
        valueText = view.findViewById(R.id.buyStyleValue)
        // Both are nullable because findViewById returns null when the chosen layout lacks these
        // ids.
        checkButton = view.findViewById(R.id.checkButton)
        progressView = view.findViewById(R.id.progress)
        titleText.text = titleString
        valueText.text = valueString

        // Dims to 0.5 alpha on press and restores it on release or cancel. Returning false leaves
        // the event unconsumed, so click handling still runs.
        val touchListener = OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.alpha = .5f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }

        if (!withSelect) {
            when(dialogType) {
                DialogType.SECOND -> titleText.setOnTouchListener(touchListener)
                DialogType.THIRD -> setOnTouchListener(touchListener)
                else -> {}
            }
        }
        // A tap on the radio button is forwarded to the click listener registered on this view.
        checkButton?.setOnClickListener { callOnClick() }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // INVISIBLE keeps the button's space, so the layout does not shift while it is disabled.
        checkButton?.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
        titleText.isEnabled = enabled
        valueText.isEnabled = enabled
        progressView?.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    /**
     * For SECOND only the title text responds to clicks, and the rest of the view gets no
     * listener.
     */
    override fun setOnClickListener(l: OnClickListener?) =
            if (dialogType != DialogType.SECOND) super.setOnClickListener(l) else titleText.setOnClickListener(l)

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        checkButton?.isChecked = selected
    }

    fun setValueText(text: String) {
        valueText.text = text
    }

    enum class DialogType {
        FIRST,
        SECOND,
        THIRD
    }
}
