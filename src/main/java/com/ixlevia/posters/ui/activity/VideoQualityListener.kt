/*
 * Saves the video quality picked in an adapter view as the selected item's position under the
 * VIDEO_QUALITY_V2 key.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.R
import android.view.View
import android.widget.AdapterView

import app.context.StudioLib as PhotoStudioLib

class VideoQualityListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        PhotoStudioLib.getRemoteConfig().putInt("VIDEO_QUALITY_V2", position)
    }

    /**
     * Nothing is written when the selection clears, so the last stored value remains.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        //not used
    }

}
