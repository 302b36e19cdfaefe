/*
 * A ScrollView that keeps its children out of focus handling.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

class NonFocusingScrollView : ScrollView {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Returning true reports the request as handled without passing focus to any child.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return true
    }

    /**
     * An empty list leaves focus searches with no child to target.
     */
    override fun getFocusables(direction: Int): ArrayList<View> {
        return ArrayList()
    }
}
