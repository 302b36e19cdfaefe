/*
 * Adds a text list layer from the given columns; a null list only shows a short toast, and with no
 * style layout yet the call first suspends until the view pager selects a page.
 */
package com.ixlevia.posters.ui.view

import android.widget.Toast

import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType

suspend fun addTextListObject(list: List<TextColumn>?, controller: StyleController, type: TextListType) {
    when {
        list == null -> Toast.makeText(controller.activity, "Null list", Toast.LENGTH_SHORT).show()
        else -> {
            if (!controller.hasStyleLayout()) {
                controller.viewPager.awaitPageSelected()
            }

            addTextListObjectTask(controller, list, type)
        }
    }
}
