/*
 * Shows one subscription option as a pager page, with the month label and both prices taken from
 * fragment arguments and an index from 0 to 2 choosing the status label and its badge. newInstance
 * packs all four values into the arguments bundle, and onViewCreated reads them back. The root
 * background follows the lifecycle: it is highlighted while the page is resumed and reset when it
 * pauses.
 */
package com.ixlevia.posters.ui.view

import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixlevia.posters.R
import app.binding.PriceInfoBinding as LayoutButtonBuy4Binding
import viewutil.viewBinding

class SubButtonPage : Fragment(R.layout.layout_button_buy_4) {

    private val binding by viewBinding(LayoutButtonBuy4Binding::bind)

    /**
     * When the page leaves the resumed state it is no longer the front page, so the root goes back
     * to the unselected background.
     */
    override fun onPause() {
        super.onPause()
        binding.root.background = ResourcesCompat.getDrawable(resources, R.drawable.sub_not_selected_button_back_1, null)
    }

    // The resumed page is the current one, so it gets the highlighted background
    override fun onResume() {
        super.onResume()
        binding.root.background = ResourcesCompat.getDrawable(resources, R.drawable.purple_line_gray_background, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This throws if the fragment has no arguments, so it must be created through newInstance.
        val arguments = requireArguments()
        binding.apply {
            monthText.text = arguments.getString(MONTH_STRING_ARGUMENT)
            monthPriceText.text = arguments.getString(MONTH_PRICE_STRING_ARGUMENT)
            totalPriceText.text = arguments.getString(TOTAL_PRICE_STRING_ARGUMENT)
            statusText.text = getString(
                when (arguments.getInt(BUTTON_INDEX_ARGUMENT)) {
                    0 -> R.string.standard_text
                    1 -> R.string.popular_text
                    2 -> R.string.premium_text
                    else -> 0
                }
            )
        }

        binding.statusText.background = ResourcesCompat.getDrawable(
            resources,
            when (arguments.getInt(BUTTON_INDEX_ARGUMENT)) {
                0 -> R.drawable.gray_big_rounded_background
                1 -> R.drawable.green_rounded_background
                2 -> R.drawable.purple_big_rounded_background
                else -> 0
            },
            null
        )
    }

    companion object {

        fun newInstance(
            monthString: String,
            monthPriceString: String,
            totalPriceString: String,
            buttonIndex: Int
        ): SubButtonPage {
            val fragment = SubButtonPage()
            // The values go into arguments because the framework recreates fragments through the
            // no-argument constructor and restores only this bundle.
            fragment.arguments = bundleOf(
                MONTH_STRING_ARGUMENT to monthString,
                MONTH_PRICE_STRING_ARGUMENT to monthPriceString,
                TOTAL_PRICE_STRING_ARGUMENT to totalPriceString,
                BUTTON_INDEX_ARGUMENT to buttonIndex
            )
            return fragment
        }

        private const val MONTH_STRING_ARGUMENT = "monthStringArgument"
        private const val MONTH_PRICE_STRING_ARGUMENT = "monthPriceStringArgument"
        private const val TOTAL_PRICE_STRING_ARGUMENT = "totalPriceStringArgument"
        private const val BUTTON_INDEX_ARGUMENT = "buttonIndexArgument"
    }
}
