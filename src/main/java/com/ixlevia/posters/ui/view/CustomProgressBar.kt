/*
 * Reads a tint color from the first CustomProgressBar styleable entry, defaulting to white.
 * Tinting waits until just before the first draw, through a listener that runs once and then
 * removes itself.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.view.OneShotPreDrawListener
import com.ixlevia.posters.R

class CustomProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ProgressBar(context, attrs, defStyleAttr) {

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, 0, 0)
        val color = typedArray.getColor(0, Color.WHITE)
        typedArray.recycle()
        OneShotPreDrawListener.add(this, TintRunnable(this, color))
    }
}
