/*
 * Keeps an album list current by watching the device's external images. At construction it
 * registers a content observer on the main looper, and each change notification calls reload.
 * Reload queries albums on the IO dispatcher and posts the result to albums, which observers read
 * through publicAlbums. No load happens until a change arrives or reload is called from outside.
 * The observer is unregistered in onCleared.
 */
package com.ixlevia.posters.viewmodel

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.context.StudioLib
import app.posters.model.AlbumInfo
import com.ixlevia.posters.utils.MediaAlbumLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AlbumsViewModel : ViewModel() {
    val albums = MutableLiveData<List<AlbumInfo>>()
    val publicAlbums: LiveData<List<AlbumInfo>> = albums

    private val contentObserver: ContentObserver
    private var job: Job? = null

    init {
        val handler = Handler(Looper.getMainLooper())
        contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reload()
            }
        }

        // Passing true means changes to any URI beneath the images collection also trigger the
        // observer.
        StudioLib.getAppContext().contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserver
        )
    }

    fun loadAlbums(): List<AlbumInfo> {
        return MediaAlbumLoader.queryAlbums()
    }

    override fun onCleared() {
        StudioLib.getAppContext().contentResolver.unregisterContentObserver(contentObserver)
    }

    fun reload() {
        // A reload requested while an earlier query is still running is dropped, not queued.
        if (job?.isActive == true) return
        job = viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed here because this runs on a background thread.
            albums.postValue(loadAlbums())
        }
    }
}
