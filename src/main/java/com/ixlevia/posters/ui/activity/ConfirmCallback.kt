/*
 * Dialog button listener whose positive button asks the app instance to share the crash log from
 * the editor activity.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.core.App

class ConfirmCallback internal constructor(internal val activity: EditorActivity) :
    SimpleDialog.ButtonsListener() {
    override fun onPositive() {
        App.getInstance().shareCrashLog(activity)
    }
}
