package com.ixlevia.posters.ui.view

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.posters.R

internal class PreviousPageViewProvider(private val activity: AppCompatActivity) : (() -> View?) {
    override fun invoke(): View? {
        // Null when the current layout has no previous-page button.
        return activity.findViewById(R.id.btn_previous_page)
    }
}
