/*
 * A FrameLayout whose height always equals the width it was offered.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class SquareLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Children keep their sizes from the super pass, and only this view's own height is
            // forced; a 300px width spec gives 300×300.
            val newWidth =
                View.MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(newWidth, newWidth)
        }
    }
