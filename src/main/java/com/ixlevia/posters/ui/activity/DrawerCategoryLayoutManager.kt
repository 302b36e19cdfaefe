/*
 * A default vertical linear layout that never scrolls vertically, because canScrollVertically
 * returns false.
 */
package com.ixlevia.posters.ui.activity

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class DrawerCategoryLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}
