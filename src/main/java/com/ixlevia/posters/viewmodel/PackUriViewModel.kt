/*
 * Resolves a Uri for one pack. The Uri goes to packUri for video or photobook packs and to
 * sampleUri for all other packs. loadPack records the id and parameter name, then resolves at
 * once.
 */
package com.ixlevia.posters.viewmodel

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.context.StudioLib
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PackAvailability

class PackUriViewModel : BaseViewModel() {
    private val _packUri = MutableLiveData<Uri>()
    val packUri: LiveData<Uri> get() = _packUri

    private val _sampleUri = MutableLiveData<Uri>()
    val sampleUri: LiveData<Uri> get() = _sampleUri

    private var _packId: Int = -1

    val packId: Int
        get() = _packId

    private var _firstChoiceParamName: String? = null
    val firstChoiceParamName: String?
        get() = _firstChoiceParamName

    var index: Int = 0
    var position: Long = 0

    private fun loadUri() {
        // The pack must exist in the store, or this throws. The locale's language is used only
        // when the analytics object reports it as supported for the pack; otherwise an empty
        // language is passed to the api client.
        val pkg = StudioLib.getPacksStore().getPack(_packId)!!
        var language = LocaleHelper.resolveLocale().language
        val analyticsHolder = App.getAnalytics()
        if (!analyticsHolder.isSupported(pkg.packId, language)) language = ""

        if (PackAvailability.isVideoOrPhotobookPack(_packId))
            _packUri.postValue(Uri.parse(StudioLib.getApiClient().getFolderUrl(pkg, language)))
        else
            _sampleUri.postValue(Uri.parse(StudioLib.getApiClient().getFolderPath(pkg, language)))
    }

    fun loadPack(packId: Int, firstChoiceParamName: String?) {
        _packId = packId
        _firstChoiceParamName = firstChoiceParamName
        loadUri()
    }
}
