/*
 * Keeps the state of a photo gallery panel: device media sorted newest first, the video and
 * simple-styles flags, the selected path, and a list of recently picked photos. Media queries run
 * on the IO dispatcher and are posted to items, which albumsLiveData re-exposes. A content
 * observer on external images runs the same reload whenever the media store changes. Recent photos
 * are read and written through a database DAO on IO and posted to mergedAlbums.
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
import com.ixlevia.posters.utils.MediaAlbumLoader
import com.ixlevia.posters.db.RecentPhotoEntity
import com.ixlevia.posters.db.RecentPhotosDatabase
import app.context.StudioLib as PhotoStudioLib
import app.posters.model.GalleryMedia as GalleryItemMedia
import com.ixlevia.photostudio.data.PhotoPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GalleryViewModel : ViewModel() {
    private val mutableItems = MutableLiveData<List<GalleryItemMedia>>()
    val items: LiveData<List<GalleryItemMedia>> = mutableItems
    private var loadJob: Job? = null
    /**
     * Registered in init and unregistered in onCleared, so it lives exactly as long as the view
     * model.
     */
    private val mediaObserver: ContentObserver

    /**
     * A getter, so each reload queries the loader again with the current video flag.
     */
    private val queryItems: List<GalleryItemMedia>
        get() = MediaAlbumLoader.loadAlbums(false, isVideoAvaliable)

    init {
        // Observer callbacks arrive on the main thread, and reloadItems then moves the query
        // itself onto the IO dispatcher.
        val handler = Handler(Looper.getMainLooper())
        mediaObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reloadItems()
            }
        }
        PhotoStudioLib.getContext().contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver)
    }

    private val showVideo = MutableLiveData(false)
    private val showSimpleStylesData = MutableLiveData(false)
    private val selectedPathData = MutableLiveData<PhotoPath?>()

    /** The gallery of the photo panel: the device's photos, and videos while the layer takes one. */
    val albumsLiveData: LiveData<List<GalleryItemMedia>> = items
    val showVideoLiveData: LiveData<Boolean> = showVideo
    val showSimpleStylesLiveData: LiveData<Boolean> = showSimpleStylesData
    val selectedPathLiveData: LiveData<PhotoPath?> = selectedPathData

    /**
     * Falls back to PhotoPath.EMPTY when no path has been set.
     */
    val selectedPath: PhotoPath
        get() = selectedPathData.value ?: PhotoPath.EMPTY

    val isVideoAvaliable: Boolean
        get() = showVideo.value == true

    var showSimpleStyles: Boolean
        get() = showSimpleStylesData.value == true
        set(value) {
            showSimpleStylesData.value = value
        }

    val isSimpleStylesAvaliable: Boolean
        get() = showSimpleStyles

    fun load() = reloadItems()

    /**
     * Uses setValue, so call it on the main thread; it does not reload, so call load afterwards
     * for the list to reflect the new flag.
     */
    fun setShowVideo(show: Boolean) {
        showVideo.value = show
    }

    fun setSelectedPath(path: String?, uri: String? = null, refresh: Boolean = false) {
        selectedPathData.value = PhotoPath.of(path, uri)
        if (refresh) reloadItems()
    }

    fun resetSelectedPath() = setSelectedPath(null)

    private val recentPhotos = RecentPhotosDatabase.getDatabase(PhotoStudioLib.getContext()).photoDao()

    /** The photos picked lately (the recent-photos database), newest first, once loaded. */
    val mergedAlbums = MutableLiveData<List<RecentPhotoEntity?>?>()

    fun loadAllPhotos() {
        viewModelScope.launch(Dispatchers.IO) { mergedAlbums.postValue(recentPhotos.getAll()) }
    }

    /**
     * Both steps run in one coroutine, so the list is read only after the insert has returned.
     */
    fun addPhoto(photo: RecentPhotoEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            recentPhotos.addPhotoLimited(photo)
            mergedAlbums.postValue(recentPhotos.getAll())
        }
    }

    override fun onCleared() {
        PhotoStudioLib.getContext().contentResolver.unregisterContentObserver(mediaObserver)
    }

    fun reloadItems() {
        // A request made while a query is still running is dropped rather than queued, so only one
        // load runs at a time.
        if(loadJob?.isActive == true) return
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            mutableItems.postValue(queryItems.sortedWith(ReverseComparator()))
        }
    }
}
