/*
 * A StyleListItemView variant whose content is the view_style_fixed layout, inflated directly into
 * this view through the inflateLayout override.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ixlevia.posters.R

class FixedStyleListItem(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    StyleListItemView(context, attrs, defStyleAttr) {
    override fun inflateLayout() {
        View.inflate(context, R.layout.view_style_fixed, this)
    }
}
