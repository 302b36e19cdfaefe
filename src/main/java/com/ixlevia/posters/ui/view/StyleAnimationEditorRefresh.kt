/*
 * Invoking this redraws the style page layout, or does nothing without one.
 */
package com.ixlevia.posters.ui.view

internal class StyleAnimationEditorRefresh(private val layout: StylePageLayout?) {
    suspend operator fun invoke() {
        layout?.invalidate()
    }
}
