package com.ixlevia.posters.ui.activity

import androidx.constraintlayout.widget.b_2

/**
 * Only the activity's rootLayout is passed on; nothing else from the activity is read.
 */
internal fun b_2.pinToBottom(activity: EditorActivity) {
    i(activity.rootLayout)
}
