package com.ixlevia.posters.viewmodel

import android.net.Uri
import com.ixlevia.photostudio.data.Pack
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.LocaleUtils
import com.ixlevia.posters.utils.store.LocalizedStylesStore
import app.context.StudioLib as PhotoStudioLib

class VideoPreviewViewModel : BaseViewModel() {
    var sourceIndex = 0
    var packId = -1
        private set
    var timeMillis: Long = 0
    var sourceName: String? = null
        private set
    /**
     * Reading this before loadVideoUri has run throws UninitializedPropertyAccessException.
     */
    lateinit var videoPreviewUri: Uri

    fun setPack(packId: Int, sourceName: String?) {
        this.packId = packId
        this.sourceName = sourceName
        loadVideoUri()
    }

    /**
     * packId must already be set by setPack; the default -1 names no pack.
     */
    fun loadVideoUri() {
        val pack: Pack = PhotoStudioLib.getTaskQueue().getPack(packId)
        val defaultLanguage: String = LocaleUtils.getLocale().language
        val store: LocalizedStylesStore = App.getLocalizedStylesStore()
        // Falls back to an empty language when the pack has no styles for the device language.
        val language = if (store.hasLocalizedStyles(pack.id, defaultLanguage)) defaultLanguage else ""
        val urlStr: String = PhotoStudioLib.getDownloader().getFileNameWithSuffix(pack, language)
        videoPreviewUri = Uri.parse(urlStr)
    }
}
