/*
 * Resets the fragment to its defaults, then shows the list that matches valueType. In the border
 * case with alpha, it also shows the scroll bars and wires both seek bars to the fragment as their
 * listener. Bar 1 starts from the pending colour alpha, and bar 2 starts from the pending border
 * size. It reads both state and newState, and may replace newState with a default border size.
 */
package com.ixlevia.posters.ui.fragment

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.ColorUtils.alphaToPercent

/**
 * Shows the list that matches [FillFragment.valueType] (gradient, texture, custom background or
 * solid color); for borders with alpha it also sets up the scroll bars from the new state.
 */
internal fun FillFragment.moduleSetupValueType() {
    // setDefaults runs before any branch so each list starts from the same reset state.
    setDefaults()
    when (valueType) {
        ValueType.GRADIENT -> showGradientList(newState.gradientId)
        ValueType.TEXTURE -> showTextureList(newState.textureId)
        ValueType.CUSTOM_BACKGROUND -> showCustomTextureList(newState.textureId)
        ValueType.BORDER -> {
            if (withBorderAlpha) {
                with(binding) {
                    scrollBarsLayout.isVisible = true
                    scrollBar1.apply {
                        setOnSeekBarChangeListener(this@moduleSetupValueType)
                        progress = alphaToPercent(newState.colorAlpha)
                    }
                    scrollBar2.setOnSeekBarChangeListener(this@moduleSetupValueType)
                    // The border icon is tinted with mainColor before being shown beside the
                    // second bar.
                    val border = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_border, null)!!)
                    DrawableCompat.setTint(border, resources.getColor(R.color.mainColor, null))
                    scrollBar2Icon.setImageDrawable(border)
                    // When both the current and the pending border size are 0, the pending size
                    // defaults to 10 so the bar does not start empty.
                    if (state.borderSize == 0 && newState.borderSize == 0) {
                        newState = newState.copy(borderSize = 10)
                    }
                    // Border size is scaled into seek bar progress, so a size of 10 shows as
                    // progress 50.
                    scrollBar2.progress = BORDER_SIZE_MULTIPLIER * newState.borderSize
                }
            }
            // The border case ends with the colour list whether or not the alpha and size bars
            // were set up.
            showColorList()
        }
        else -> showColorList()
    }
}

private const val BORDER_SIZE_MULTIPLIER = 5
