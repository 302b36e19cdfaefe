/*
 * Saves the photo quality picked in an adapter view as the selected item's position under the
 * PHOTO_QUALITY_V2 key.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.R
import android.view.View
import android.widget.AdapterView

import app.context.StudioLib as PhotoStudioLib

class PhotoQualityListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The zero-based index is stored, so the first item writes 0.
        PhotoStudioLib.getRemoteConfig().putInt("PHOTO_QUALITY_V2", position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        //not used
    }

}
