/*
 * Applies this constraint set to the editor activity's root layout.
 */
package com.ixlevia.posters.ui.activity

import androidx.constraintlayout.widget.ConstraintSet

internal fun ConstraintSet.pinToBottom(activity: EditorActivity) {
    applyTo(activity.rootLayout)
}
