/*
 * A function object that looks up the activity's previous-page view anew on every call, returning
 * null when findViewById finds none.
 */
package com.ixlevia.posters.ui.view

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.posters.R

internal class PreviousPageViewProvider(private val activity: AppCompatActivity) : (() -> View?) {
    override fun invoke(): View? {
        return activity.findViewById<View>(R.id.previous_page)
    }
}
