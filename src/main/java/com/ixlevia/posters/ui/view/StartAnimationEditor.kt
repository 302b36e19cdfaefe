/*
 * Requests a redraw of the given style page layout, and does nothing when it is null.
 */
package com.ixlevia.posters.ui.view

internal fun startAnimationEditor(layout: StylePageLayout?) {
    layout?.invalidate()
}
