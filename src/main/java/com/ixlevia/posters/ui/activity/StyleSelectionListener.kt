/*
 * Handles component callbacks in the editor. Both selection and flagging go through the activity's
 * video warning, then trigger save progress and apply the style with the stored export listener
 * and border flag.
 */
package com.ixlevia.posters.ui.activity

import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.visual.components.ComponentListener
import com.ixlevia.posters.ui.view.StyleController

class StyleSelectionListener internal constructor(
    internal val activity: EditorActivity,
    internal val listener: ExportListener,
    internal val activateBorders: Boolean
) : ComponentListener.Callback {
    private fun applyStyle(activity: EditorActivity, listener: ExportListener, activateBorders: Boolean) {
        activity.triggerSaveProgress()
        activity.styleControllerOf.applyStyle(listener, activateBorders = activateBorders)
    }

    /**
     * Same as applyStyle, except that the style is applied with isFlagged set to true.
     */
    private fun applyStyleFlagged(activity: EditorActivity, listener: ExportListener, activateBorders: Boolean) {
        activity.triggerSaveProgress()
        activity.styleControllerOf.applyStyle(listener, activateBorders = activateBorders, isFlagged = true)
    }

    override fun onSelected() {
        // The style is applied only inside the block handed to runAfterVideoWarning, not directly
        // here.
        activity.runAfterVideoWarning { applyStyle(activity, listener, activateBorders) }
    }

    override fun onFlagged() {
        activity.runAfterVideoWarning { applyStyleFlagged(activity, listener, activateBorders) }
    }
}
