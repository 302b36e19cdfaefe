/*
 * Relays upload progress from the uploader. On start it shows a percent progress dialog on the UI
 * thread, it posts each percent value as an event, and on completion it calls the activity's
 * showProgress.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.utils.FtpUploader
import events.BuildProgressEvent
import org.greenrobot.eventbus.EventBus

class ExportProgressListener internal constructor(internal val activity: EditorActivity) :
    FtpUploader.ProgressListener {
    private fun showProgress(activity: EditorActivity) {
        activity.progressDialog.showWithPercent(activity)
    }

    override fun onProgress(percent: Int) {
        EventBus.getDefault().post(BuildProgressEvent(percent))
    }

    override fun onComplete() {
        activity.showProgress()
    }

    override fun onStart() {
        activity.runOnUiThread { showProgress(activity) }
    }
}
