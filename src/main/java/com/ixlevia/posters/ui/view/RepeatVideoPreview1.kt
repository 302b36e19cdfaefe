/*
 * Invokable action that seeks the layout's videoView to its end; a null videoView makes the call
 * do nothing.
 */
package com.ixlevia.posters.ui.view

internal class RepeatVideoPreviewFirst(private val layout: StylePageLayout) : () -> Unit {
    override fun invoke() {
        repeatVideoPreview()
    }

    private fun repeatVideoPreview() {
        layout.videoView?.seekToEnd()
    }
}
