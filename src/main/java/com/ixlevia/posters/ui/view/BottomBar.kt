/*
 * Builds a horizontal bar whose children are created at runtime. Icon buttons and a weighted text
 * field are appended in call order, and each one gets the bar's stored click listener when it is
 * created. That listener starts as the hosting Context when the Context implements
 * OnClickListener, and it can be replaced through setOnClickListener. A replacement reaches only
 * children added after it, because each child copies the current value. A text field added without
 * its own watcher uses the bar's empty TextWatcher callbacks.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R

class BottomBar : LinearLayout, TextWatcher {

    private var componentSize = 0
    private var clickListener : OnClickListener? = null

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs) {
        initView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
    ) : super(context, attrs, defStyle) {
        initView()
    }

    fun addCrossButton(paddingSize: Int? = null, colorStateId: Int? = null) {
        // Uses the fixed id bottom_bar_cross_button, so the shared listener can tell this button
        // apart by view id.
        addIconButton(R.id.bottom_bar_cross_button, R.drawable.ic_discard, paddingSize, colorStateId)
    }

    fun addIconButton(id: Int, drawable: Int, paddingSize: Int? = null, colorStateId: Int? = null): View {
        val button = AppCompatImageView(context)
        button.id = id
        button.setOnClickListener(clickListener)
        button.setImageResource(drawable)
        button.setBackgroundColor(
                resources.getColor(
                        R.color.backgroundColor,
                        null
                )
        )
        // Default padding comes from icon_padding, and paddingSize overrides it further down. That
        // override runs after this call, so the caller's value wins.
        val iconPadding = resources.getDimensionPixelSize(R.dimen.icon_padding)
        button.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        // Tints with the caller's color state list when colorStateId is given, otherwise with
        // tint_selector_default.
        ImageViewCompat.setImageTintList(button, ContextCompat.getColorStateList(context, colorStateId
                ?: R.color.tint_selector_default))
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        paddingSize?.let { button.setPadding(it, it, it, it) }
        addView(button, layoutParams)
        return button
    }

    fun addEditText(text: String, textWatcher: TextWatcher?, maxLines: Int): CustomEditText {
        val layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        // Weight 3 lets the field take leftover horizontal space, while the icon buttons keep
        // their content size.
        layoutParams.weight = 3f
        val editText = CustomEditText(context)
        editText.maxLines = maxLines
        editText.setTextColor(ContextCompat.getColor(context, R.color.edit_text_color))
        editText.id = R.id.bottom_bar_edit_text
        editText.layoutParams = layoutParams
        editText.setOnClickListener(clickListener)
        // Stops the keyboard from switching to the full-screen extract editor, for example in
        // landscape.
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        editText.setHint(R.string.text_type_message_here)
        editText.setHintTextColor(
                ContextCompat.getColor(
                        context,
                        R.color.edit_hint_text_color
                )
        )
        editText.isVerticalScrollBarEnabled = true
        // The watcher is attached before setText below, so the initial text already triggers its
        // callbacks.
        editText.addTextChangedListener(textWatcher ?: this)
        // A null background removes the default field decoration, so the field blends into the
        // bar's background.
        editText.background = null
        editText.setText(text)
        addView(editText)
        return editText
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

    fun initView() {
        componentSize =
                resources.getDimensionPixelSize(R.dimen.configuration_component_size)
        // Only checks the context object itself. A context that wraps a listener is not unwrapped,
        // and then children get no listener until setOnClickListener is called.
        if (context is OnClickListener) {
            clickListener = context as OnClickListener
        }
        setBackgroundColor(
                resources.getColor(
                        R.color.backgroundColor,
                        null
                )
        )
    }

    /**
     * Does not call super, so the bar itself never becomes clickable. The listener is only kept
     * for children added later.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }
}
