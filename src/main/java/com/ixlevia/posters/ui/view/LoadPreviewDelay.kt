/*
 * Waits 450 ms, then starts the pack download for an item that is not installed, or continues with
 * an installed one: it opens the item or builds the list when there is no adapter, and otherwise
 * confirms the pending listener.
 */
package com.ixlevia.posters.ui.view

import android.view.View
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import kotlinx.coroutines.delay

suspend fun StyleController.loadPreviewAfterDelay(item: ContentItem<*>, packId: Int, reload: Boolean) {
    delay(450L)
    if (item.isInstalled()) {
        // Exits early when the style fragment will start and the pack is already downloaded.
        if (startStyleFragment && PackDownloadFacade.getInstance().isPackDownloaded(packId)) return
        if (recyclerView.adapter == null) {
            if (!openItem(item)) setupStyleList(reload)
        } else {
            progressView.visibility = View.GONE
            val styleListener = pendingJob2
            styleListener?.onConfirm()
        }
    } else {
        // Still not installed after the wait, so the pack download is started.
        PackDownloadFacade.getInstance().download(item)
    }
}
