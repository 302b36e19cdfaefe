package com.ixlevia.posters.ui.view

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.posters.R

internal class NextPageViewProvider(private val activity: AppCompatActivity) : (() -> View?) {
    override fun invoke(): View? {
        // Null when the current layout has no next-page button.
        return activity.findViewById(R.id.btn_next_page)
    }
}
