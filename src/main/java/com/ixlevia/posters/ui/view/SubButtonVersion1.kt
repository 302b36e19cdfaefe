/*
 * A LinearLayout that builds a subscription price button from XML attributes. One styleable value
 * chooses which of three layouts to inflate, and another chooses the status label and its badge.
 * It then keeps the price text views, which setPriceTexts fills in, and an optional radio button.
 * Taps on the radio button are passed on as clicks of this whole view, so one listener on the
 * button covers both.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ixlevia.posters.R

class SubButtonVersion1 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val monthTextView: TextView
    val monthPriceTextView: TextView
    private val totalPriceTextView: TextView
    var checkButton: RadioButton? = null

    init {
        // Index 1 of the styleable picks the layout and index 0 picks the badge, both defaulting
        // to 1. The values are copied into locals before recycle returns the array.
        val a = context.obtainStyledAttributes(attrs, R.styleable.SubButtonVersion1, 0, 0)

        val textSize = a.getInt(1, 1)
        val backgroundDrawableIndex =
            a.getInt(0, 1)

        a.recycle()

        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(
            when (textSize) {
                1 -> R.layout.layout_button_buy_1
                2 -> R.layout.layout_button_buy_2
                3 -> R.layout.layout_button_buy_3
                else -> 0
            }, this, true
        )
        checkButton = view.findViewById(R.id.checkButton)
        monthTextView = view.findViewById(R.id.month_text_view)
        monthPriceTextView = view.findViewById(R.id.month_price_text_view)
        totalPriceTextView = view.findViewById(R.id.total_price_text_view)

        // The status view is looked up as nullable, and if the inflated layout has none, the label
        // and badge assignments below are both skipped.
        val status = view.findViewById<TextView?>(R.id.status)
        status?.text = context.getString(
            when (backgroundDrawableIndex) {
                0 -> R.string.standard_text
                1 -> R.string.popular_text
                2 -> R.string.premium_text
                else -> 0
            }
        )
        status?.background = ResourcesCompat.getDrawable(
            resources, when (backgroundDrawableIndex) {
                0 -> R.drawable.gray_big_rounded_background
                1 -> R.drawable.green_rounded_background
                2 -> R.drawable.purple_big_rounded_background
                else -> 0
            }, null
        )
        isClickable = true
        isFocusable = true
        // Without this forwarding, the radio button would consume the tap and listeners set on
        // this view would never receive it.
        checkButton?.setOnClickListener { forwardClick(this, it) }
    }

    private fun forwardClick(v: SubButtonVersion1, view: View) {
        v.callOnClick()
    }

    fun setPriceTexts(monthString: String, monthPriceString: String, totalPriceString: String) {
        monthTextView.text = monthString
        monthPriceTextView.text = monthPriceString
        totalPriceTextView.text = totalPriceString
    }
}
