/*
 * Fills a FrameLayout with a single Pixabay logo, tinted with the activity theme's primary color.
 * Tapping the logo starts an ACTION_VIEW intent for the Pixabay home page.
 */
package com.ixlevia.pixabay

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

/**
 * Put an image that opens the Pixabay website on click inside [FrameLayout]
 */
fun FrameLayout.addPixabayLink(activity: Activity) {
    // Clears the container first, so that repeated calls still leave exactly one logo.
    this.removeAllViews()
    val ivPixabay = AppCompatImageView(context).apply {
        id = id
        setImageResource(com.ixlevia.posters.R.drawable.pixabay_logo)
        // The width is 280 raw pixels, because LayoutParams takes pixels, and the height wraps the
        // drawable. The logo is centered in the frame.
        layoutParams = FrameLayout.LayoutParams(280, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER;
        }
        val typedValue = TypedValue();
        // With resolveRefs set to true, the resolved color value ends up in typedValue.data.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)
        val color = typedValue.data
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
        this.setOnClickListener { openPixabayWebsite(activity, it) }
    }
    this.addView(ivPixabay)
}

private fun openPixabayWebsite(
    activity: Activity,
    view: View?
) {
    activity.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://pixabay.com/"))
    )
}
