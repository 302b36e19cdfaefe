/*
 * Suspends until the facade's downloadSync call for the given pack returns.
 */
package com.ixlevia.photostudio.utils.packs

import com.ixlevia.photostudio.data.ContentItem

suspend fun downloadSyncJob(manager: PackDownloadFacade, pack: ContentItem<*>) {
    manager.downloadSync(pack)
}
