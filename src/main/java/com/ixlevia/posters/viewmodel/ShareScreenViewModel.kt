/*
 * Holds the share screen's state. The style URI and the photo/video mode live in the
 * SavedStateHandle and are exposed as LiveData for the views. The list of apps that can share the
 * result is built from a SEND intent that uses that URI and mode. Media3 player callbacks become
 * one-shot ConsumableEvents and visibility toggles. Because the intent and the app list are lazy,
 * call setStyleUri and setVideoMode before appList is first read.
 */
package com.ixlevia.posters.viewmodel

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.context.StudioLib
import androidx.media3.common.Player
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.extensions.SavedStateLiveDataDelegate
import com.ixlevia.posters.utils.SharePackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger

class ShareScreenViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel(), Player.Listener {

    /**
     * Deletes each given URI on the IO dispatcher and logs each outcome; the job runs in
     * viewModelScope, so it is cancelled when the ViewModel is cleared.
     */
    fun removeResult(context: Context, vararg uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            uri.forEach {
                val removeFile = FileIOTools.removeFile(context, it)
                Logger.tag("ShareScreen").log("removeResult $removeFile $it")
            }
        }
    }

    val nextPageVisibility by SavedStateLiveDataDelegate(savedStateHandle, false, null)

    val previousPageVisibility by SavedStateLiveDataDelegate(savedStateHandle, false, null)

    fun setStyleUri(uri: Uri) {
        savedStateHandle["style_uri"] = uri
    }

    fun getStyleUri(): Uri? {
        return loadStyleUri().value
    }

    fun isVideo(): Boolean {
        return savedStateHandle.get<Boolean>("is_video") ?: false
    }

    // Follows the saved style URI, but only while showing a photo
    val styleUriData: LiveData<Uri> = MediatorLiveData<Uri>(null).also { mediatorLiveData ->
        mediatorLiveData.addSource(loadStyleUri()) {
            // isVideo is read each time the source emits, so in video mode the mediator keeps
            // whatever URI it last held, or null.
            if (!isVideo())
                mediatorLiveData.value = loadStyleUri().value
        }
    }

    val dataEvents = MutableLiveData<ConsumableEvent<PlaybackState>>()
    val dataEventsFlow: LiveData<ConsumableEvent<PlaybackState>>
        get() = dataEvents

    private val appSelection = MutableLiveData<ConsumableEvent<SharePackage>>()
    val appSelectionData: LiveData<ConsumableEvent<SharePackage>>
        get() = appSelection

    /**
     * These two are driven only by updatePlaybackVisibility; setVideoMode writes the saved-state
     * visibility keys instead.
     */
    val photoViewVisible = MutableLiveData(false)
    val videoViewVisible = MutableLiveData(false)

    val videoViewVisibleData: LiveData<Boolean>
        get() = savedStateHandle.getLiveData<Boolean>("is_video_view_visible")

    /**
     * Queried once on first access, so later changes to the URI or mode do not refresh the list.
     */
    val appList: List<SharePackage> by lazy {
        StudioLib.getContext().queryShareTargets()
    }

    /**
     * Built once on first use, capturing the URI and MIME type current at that moment.
     */
    private val sendIntent by lazy {
        Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, getStyleUri())
            type = if (isVideo()) "video/mp4" else "image/*"
        }
    }

    private fun loadStyleUri(): LiveData<Uri?> = savedStateHandle.getLiveData("style_uri")

    fun setVideoMode(isVideo: Boolean) {
        savedStateHandle["is_video"] = isVideo
        savedStateHandle["is_photo_view_visible"] = !isVideo
        savedStateHandle["is_video_view_visible"] = isVideo
    }

    fun updatePlaybackVisibility(isPlaying: Boolean) {
        photoViewVisible.postValue(!isPlaying)
        videoViewVisible.postValue(isPlaying)
    }

    /**
     * Yields one entry per resolved activity, so a package with several share activities appears
     * several times; UnknownTarget is always appended last, so the list is never empty.
     */
    private fun Context.queryShareTargets(): List<SharePackage> =
        packageManager.queryIntentActivities(sendIntent, 0)
            .asSequence()
            .mapNotNull { info: ResolveInfo -> info.activityInfo }
            .map { activityInfo -> SharePackage.fromPackageName(activityInfo.packageName) }
            .toMutableList().also { it.add(SharePackage.UnknownTarget) }

    /**
     * postValue can be called from any thread, but several posts before the main thread runs
     * deliver only the latest.
     */
    fun postData(data: PlaybackState) {
        dataEvents.postValue(ConsumableEvent(data))
    }

    fun postSelectedApp(app: SharePackage) {
        appSelection.postValue(ConsumableEvent(app))
    }

    /**
     * playWhenReady true shows the video view and hides the photo view, then emits the same flag
     * as an event.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        updatePlaybackVisibility(playWhenReady)
        dataEvents.postValue(ConsumableEvent(PlaybackState.PlayWhenReady(playWhenReady)))
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        dataEvents.postValue(ConsumableEvent(PlaybackState.PlaybackStateChange(playbackState)))
    }

    /**
     * The first read saves a default PlayerState, so later reads return that stored state until
     * the setter replaces it.
     */
    var playerState: PlayerState
        get() = (savedStateHandle.get<PlayerState>("PlayerState"))
                ?: PlayerState().also { state ->
                    savedStateHandle["PlayerState"] = state
                }
        set(value) {
            savedStateHandle["PlayerState"] = value
        }
}
