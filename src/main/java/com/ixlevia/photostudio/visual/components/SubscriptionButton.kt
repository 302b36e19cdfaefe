/*
 * A clickable, focusable ConstraintLayout that acts as a subscription option button. It inflates
 * four TextViews from a layout, colors them with color state lists and sets its own background
 * drawable. bindTexts fills in the month, month price and total price texts. labelText is only
 * colored here, and its text comes from the layout.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.ixlevia.posters.R

class SubscriptionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val monthText: TextView
    private val monthPriceText: TextView
    private val totalPriceText: TextView
    private val labelText: TextView

    init {
        // attachToRoot is true, so the inflated children are added directly to this view.
        LayoutInflater.from(context).inflate(R.layout.subscriptionButtonLayout, this, true)

        monthText = findViewById(R.id.monthText)
        monthPriceText = findViewById(R.id.monthPriceText)
        totalPriceText = findViewById(R.id.totalPriceText)
        labelText = findViewById(R.id.labelText)

        // Color state lists let the text colors follow the button's states, such as pressed or
        // disabled.
        monthText.setTextColor(ContextCompat.getColorStateList(context, R.color.subscriptionPrimaryText))
        monthPriceText.setTextColor(ContextCompat.getColorStateList(context, R.color.subscriptionPrimaryText))
        totalPriceText.setTextColor(ContextCompat.getColorStateList(context, R.color.subscriptionSecondaryText))
        labelText.setTextColor(ContextCompat.getColorStateList(context, R.color.subscriptionSecondaryText))
        background = ContextCompat.getDrawable(context, R.drawable.subscriptionButtonBackground)
        // Set in code so the button takes clicks and focus without needing XML attributes.
        isClickable = true
        isFocusable = true
    }

    /**
     * labelText is not changed here.
     */
    fun bindTexts(monthString: String, monthPriceString: String, totalPriceString: String) {
        this.monthText.text = monthString
        this.monthPriceText.text = monthPriceString
        this.totalPriceText.text = totalPriceString
    }
}
