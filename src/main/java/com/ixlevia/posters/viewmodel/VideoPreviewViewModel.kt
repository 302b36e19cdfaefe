/*
 * Resolves a pack's preview video address. setPack stores the pack id and source name, then
 * loadVideoUri looks up the pack, uses the device language when the category registry has the pack
 * in that language and the empty string otherwise, and parses the folder URL into videoPreviewUri.
 */
package com.ixlevia.posters.viewmodel

import android.net.Uri
import com.ixlevia.photostudio.data.ContentItem as Pack
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.LocaleHelper
import app.categories.CategoryRegistry as LocalizedStylesStore
import app.context.StudioLib as PhotoStudioLib

class VideoPreviewViewModel : BaseViewModel() {
    var sourceIndex = 0
    var packId = -1
        private set
    var timeMillis: Long = 0
    var sourceName: String? = null
        private set
    /**
     * Set only by loadVideoUri, so reading it before setPack or loadVideoUri has run throws.
     */
    lateinit var videoPreviewUri: Uri

    fun setPack(packId: Int, sourceName: String?) {
        this.packId = packId
        this.sourceName = sourceName
        loadVideoUri()
    }

    fun loadVideoUri() {
        val pack: Pack<*> = PhotoStudioLib.getTaskQueue().getPack(packId)
        val defaultLanguage: String = LocaleHelper.resolveLocale().language
        val store: LocalizedStylesStore = App.categoryRegistry
        val language = if (store.isAvailable(pack.packId, defaultLanguage)) defaultLanguage else ""
        val urlStr: String = PhotoStudioLib.getApiClient().getFolderUrl(pack, language)
        videoPreviewUri = Uri.parse(urlStr)
    }
}
