/*
 * Shows three subscription options as swipeable pages above three indicator dots. Until setupPages
 * runs, the pager has no adapter. setupPages installs an adapter that builds one SubButtonPage per
 * position from three parallel string lists, opens on the middle page and keeps the current page's
 * dot selected. selectedButton returns the current page index, from 0 to 2.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixlevia.posters.R

class SubButtonVersion2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    var viewPager: ViewPager
    private val dots = mutableListOf<ImageView>()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.sub_button_view_pager_layout, this, true)
        viewPager = view.findViewById(R.id.viewPager)
        dots += view.findViewById<ImageView>(R.id.firstDot)
        dots += view.findViewById<ImageView>(R.id.secondDot)
        dots += view.findViewById<ImageView>(R.id.thirdDot)
        // With the padding left unclipped, parts of the neighbouring pages show on each side of
        // the current one, separated by the page margin.
        viewPager.clipToPadding = false
        val pad = resources.getDimensionPixelSize(R.dimen.sub_view_pager_padding_size)
        viewPager.setPadding(pad, 0, pad, 0)
        viewPager.pageMargin = resources.getDimensionPixelSize(R.dimen.sub_view_pager_margin_size)
        isClickable = true
        isFocusable = true
    }

    val selectedButton: Int
        get() = viewPager.currentItem

    fun setupPages(
        fm: FragmentManager,
        monthString: List<String>,
        monthPriceString: List<String>,
        totalPriceString: List<String>
    ) {
        viewPager.adapter = ButtonPagerAdapter(fm, monthString, monthPriceString, totalPriceString)
        // This is set before the listener is attached, so onPageSelected does not run for the
        // first page, and dot 1 is selected by hand at the end.
        viewPager.setCurrentItem(1, false)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Highlight only the dot of the selected page
            override fun onPageSelected(position: Int) {
                dots.forEach { it.isSelected = false }
                // position indexes dots directly, which works because the adapter count and the
                // dot list both hold 3 entries.
                dots[position].isSelected = true
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        dots[1].isSelected = true
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the current page, which is what drives
     * the highlight in SubButtonPage. Each list needs at least three entries, because getItem
     * reads the same position from all of them for positions 0 to 2. The position is also passed
     * as the button index, so page order fixes standard, popular and premium.
     */
    class ButtonPagerAdapter(
        fm: FragmentManager,
        private val monthString: List<String>,
        private val monthPriceString: List<String>,
        private val totalPriceString: List<String>
    ) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return SubButtonPage.newInstance(
                monthString[position],
                monthPriceString[position],
                totalPriceString[position],
                position
            )
        }

        override fun getCount(): Int {
            return 3
        }
    }
}
