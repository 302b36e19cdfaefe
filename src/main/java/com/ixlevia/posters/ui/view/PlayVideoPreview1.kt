/*
 * Invokable action that stops playback of the layout's videoView, doing nothing when no videoView
 * is set.
 */
package com.ixlevia.posters.ui.view

internal class PlayVideoPreviewFirst(private val layout: StylePageLayout) : () -> Unit {
    override fun invoke() {
        playVideoPreview()
    }

    private fun playVideoPreview() {
        layout.videoView?.stopPlayback()
    }
}
