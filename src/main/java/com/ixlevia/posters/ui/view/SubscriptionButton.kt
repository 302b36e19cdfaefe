/*
 * A ConstraintLayout subscription button that inflates a fixed layout into itself, colours its
 * texts with state-dependent colour lists and sets its own background drawable. Callers fill in
 * the month label and both prices through setTexts.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.ixlevia.posters.R

open class SubscriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private val monthTextView: TextView
    private val monthPriceTextView: TextView
    private val totalPriceTextView: TextView
    private val monthlyTextView: TextView

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with attach set to true makes the children part of this view, so the
        // findViewById calls below search them directly.
        inflater.inflate(R.layout.layout_button_buy, this, true)
        monthTextView = findViewById(R.id.month_text_view)
        monthPriceTextView = findViewById(R.id.month_price_text_view)
        totalPriceTextView = findViewById(R.id.total_price_text_view)
        monthlyTextView = findViewById(R.id.monthly_text_view)
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.SubscriptionButton, 0,0)

        // Colour state lists let the text colour follow the view's drawable state. The top pair of
        // texts shares one selector and the bottom pair shares another.
        monthTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.subscription_button_top_text_selector))
        monthPriceTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.subscription_button_top_text_selector))

        totalPriceTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.subscription_button_bottom_text_selector))
        monthlyTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.subscription_button_bottom_text_selector))
        a.recycle()
        setBackground(ContextCompat.getDrawable(context, R.drawable.subscription_button_background))

        // This lets the whole button, not just one child, take taps and hold focus.
        setClickable(true)
        setFocusable(true)
    }

    /**
     * Only these three views change; the monthly label keeps whatever text the layout gives it.
     */
    fun setTexts(monthString: String, monthPriceString: String, totalPriceString: String) {
        monthTextView.text = monthString
        monthPriceTextView.text = monthPriceString
        totalPriceTextView.text = totalPriceString
    }
}
