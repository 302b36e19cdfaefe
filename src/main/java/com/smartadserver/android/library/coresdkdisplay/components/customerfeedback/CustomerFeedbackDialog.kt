/*
 * Contract for a feedback dialog that is shown and reports the chosen reason to a listener.
 */
package com.smartadserver.android.library.coresdkdisplay.components.customerfeedback

internal interface CustomerFeedbackDialog {
    fun show()
    fun setSelectionListener(listener: SelectionListener?)

    interface SelectionListener {
        fun onReasonSelected(selectedReason: CustomerFeedbackReason?)
    }
}
