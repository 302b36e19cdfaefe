/*
 * Tracks loading of a single preset for a screen and publishes each step as a one-shot
 * ConsumableEvent in stateLiveData. requestPreset uses a local preset if all its packages are
 * present; otherwise it subscribes to EventBus and asks PresetManager to download the preset. When
 * a preset download for the tracked name reports status 3, downloadPresetPackages fetches missing
 * or partial packages. Later package events with status 3 re-check them and emit Ready.
 * updateState drops the EventBus subscription once a Ready, PackageEvent or NotFound state is
 * reached, and onCleared drops it when the ViewModel is cleared. The delegated string and flag
 * fields are backed by SavedStateHandle.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.utils.FileUtils
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.extensions.LiveDataDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateDelegate
import com.ixlevia.photostudio.utils.preset.PresetManager
import ec.PackageDownloader
import org.greenrobot.eventbus.ThreadMode
import events.DownloadEvent
import events.PresetDownloadEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PresetViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Every value emitted through stateLiveData; only Ready carries a preset and only PackageEvent
     * carries the raw download event.
     */
    sealed interface PresetState {
        object NotFound : PresetState
        object Downloading : PresetState
        object NoNetwork : PresetState
        class Ready(val preset: Preset) : PresetState
        class PackageEvent(val event: DownloadEvent) : PresetState
    }

    /**
     * Saved-state fields default to an empty string or false when the handle holds no value yet.
     */
    private var presetPreviewUrl: String by SavedStateDelegate(savedStateHandle, { "" }, null)
    var presetName: String by SavedStateDelegate(savedStateHandle, { "" }, null)
    var fullPackageDownload: Boolean by SavedStateDelegate(savedStateHandle, { false }, null)
        private set

    /**
     * Starts as NotFound, so an observer attaching before any request still receives a value.
     */
    val stateLiveData: LiveData<ConsumableEvent<PresetState?>> = MutableLiveData(ConsumableEvent<PresetState?>(PresetState.NotFound))

    /**
     * Writes go through LiveDataDelegate into stateLiveData, so assigning here is how every state
     * reaches observers.
     */
    private var presetState: ConsumableEvent<out PresetState?> by LiveDataDelegate(stateLiveData, true)

    /**
     * Downloading and NoNetwork keep the subscription, so later bus events can still move the
     * state on; the other three end it before publishing.
     */
    private fun updateState(state: PresetState) {
        if ((state is PresetState.Ready
            || state is PresetState.PackageEvent
            || state is PresetState.NotFound) && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        presetState = ConsumableEvent(state)
    }

    private fun downloadPresetPackages(preset: Preset) {
        // If every package is already complete, nothing is downloaded and Ready is emitted at
        // once.
        val packagesInfo = PresetManager.checkPackages(preset)
        if (packagesInfo.isComplete) {
            updateState(PresetState.Ready(preset))
            return
        }

        val isNetworkConnected = FileUtils.isConnected(app.context.StudioLib.getContext())
        if (!isNetworkConnected) {
            updateState(PresetState.NoNetwork)
            return
        }

        val downloader = PackageDownloader.getInstance()

        // Ids with no package in the store are skipped; only partial or uninstalled packages are
        // kept for download.
        val availablePackages = packagesInfo.packageIds
            .asSequence() // Lazy Sequence implementation
            .mapNotNull { app.context.StudioLib.getPackageStore().getPackage(it) }
            .filter { it.isPartial || !it.isInstalled }

        for (pack in availablePackages) {
            // fullPackageDownload picks a whole-package download, otherwise only the parts tied to
            // this preset's name.
            if (fullPackageDownload) {
                downloader.downloadFull(pack)
            } else {
                downloader.downloadPartial(pack, preset.name)
            }
        }

        // If nothing was queued, no new state is emitted and the previous one stays.
        if (availablePackages.count() > 0) {
            updateState(PresetState.Downloading)
        }
    }


    override fun onCleared() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The argument only selects what to look up and download; the handlers below match events
     * against the presetName property.
     */
    fun requestPreset(presetName: String) {
        val presetManager = PresetManager
        val localPreset = presetManager.getInstance().findPreset(presetName)
        if (localPreset != null && presetManager.checkPackages(localPreset).isComplete) {
            updateState(PresetState.Ready(localPreset))
            return
        }
        val isNetworkConnected = FileUtils.isConnected(app.context.StudioLib.getContext())
        if (!isNetworkConnected) {
            updateState(PresetState.NoNetwork)
            return
        }
        // The check avoids registering twice when requestPreset is called again while a download
        // is still running.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        presetManager.getInstance().downloadPreset(presetName)
        updateState(PresetState.Downloading)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackageDownloadEvent(event: DownloadEvent) {
        // Status 4 is passed to observers as it is, which also unsubscribes; status 3 only yields
        // Ready if the tracked preset now exists locally with all packages complete.
        if (event.status == 4) {
            updateState(PresetState.PackageEvent(event))
        } else if (event.status == 3) {
            val presetManager = PresetManager
            val localPreset = presetManager.getInstance().findPreset(presetName) ?: return
            val packagesInfo = presetManager.checkPackages(localPreset)
            if (packagesInfo.isComplete) {
                updateState(PresetState.Ready(localPreset))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPresetDownloadEvent(event: PresetDownloadEvent) {
        if (event.status == 4) {
            updateState(PresetState.PackageEvent(event))
        } else if (event.status == 3 && event.presetName == presetName) {
            val localPreset = PresetManager.getInstance().findPreset(presetName)
            if (localPreset == null) {
                // The preset download finished but the preset still cannot be found, so NotFound
                // ends the subscription.
                updateState(PresetState.NotFound)
                return
            }
            downloadPresetPackages(localPreset)
        }
    }
}
