package com.ixlevia.posters.utils

import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import com.ixlevia.posters.R

/**
 * Sets the toolbar background color and tints the overflow icon and the title text.
 */
fun Toolbar.tintToolbar() {
    setBackgroundColor(resources.getColor(R.color.toolbarBackground, null))

    overflowIcon?.let { icon ->
        val color = resources.getColor(R.color.toolbarForeground, null)
        // The drawable is mutated before tinting, so the tint does not spread to other users of
        // the same drawable.
        DrawableCompat.wrap(icon).let {
            DrawableCompat.setTint(it.mutate(), color)
            overflowIcon = it
        }
        // The title color is only set when an overflow icon exists.
        setTitleTextColor(color)
    }
}
