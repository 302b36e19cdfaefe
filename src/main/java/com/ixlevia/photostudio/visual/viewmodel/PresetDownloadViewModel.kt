/*
 * Drives a preset download and reports its progress. downloadPreset posts PresetReady if the named
 * preset is already usable and reports NoInternetConnection when offline. Otherwise it registers
 * on EventBus and asks PresetManager to fetch the preset. A matching preset event with status 3
 * leads to downloadPresetPackages, which queues the store packs that are restricted or not
 * installed. Package events with status 3 re-check the preset and post PresetReady once it is
 * available. Every state goes out as a ConsumableEvent on downloadState, and PresetReady,
 * DownloadEventState and None end the EventBus registration.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.extensions.LiveDataDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateDefaultValueDelegate
import com.ixlevia.photostudio.utils.extensions.postOrSetValue
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.photostudio.utils.preset.PresetManager
import app.context.StudioLib
import events.DownloadEvent
import events.PresetDownloadEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PresetDownloadViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Each of these four properties is delegated to savedStateHandle, with a lambda that builds
     * its default value.
     */
    var presetPreviewUrl by SavedStateDefaultValueDelegate(savedStateHandle, { "" }, null)
    var presetCategoryList by SavedStateDefaultValueDelegate(savedStateHandle, { arrayListOf<String>() }, null)
    var presetName by SavedStateDefaultValueDelegate(savedStateHandle, { "" }, null)
    /**
     * When true, every pack still needed is downloaded whole instead of only the part for this
     * preset.
     */
    var fullPackageDownload by SavedStateDefaultValueDelegate(savedStateHandle, { false }, null)
    val downloadState: LiveData<ConsumableEvent<DownloadState>?> = MutableLiveData()
    /**
     * Assigning presetState pushes the event into downloadState through LiveDataDelegate.
     */
    private var presetState: ConsumableEvent<DownloadState>? by LiveDataDelegate(downloadState, true)

    private val mutablePresetLiveData = MutableLiveData<ConsumableEvent<Preset>>()
    val presetLiveData: LiveData<ConsumableEvent<Preset>> = mutablePresetLiveData

    private val mutableObjectEvents = MutableLiveData<ConsumableEvent<Any>>()
    val objectEvents: LiveData<ConsumableEvent<Any>> = mutableObjectEvents

    override fun onCleared() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Unregistering on these states stops later bus events from replacing the result, while
     * Downloading and NoInternetConnection keep the subscription.
     */
    private fun postDownloadState(state: DownloadState) {
        // Final states no longer need download events
        if (state is DownloadState.PresetReady || state is DownloadState.DownloadEventState || state is DownloadState.None) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }
        postPresetState(ConsumableEvent(state))
    }

    private fun postPresetState(event: ConsumableEvent<DownloadState>) {
        presetState = event
    }

    /**
     * For example, if availablePackages lists packs 5 and 9 and only 9 is installed and
     * unrestricted, only pack 5 is queued and Downloading is posted. If no pack needs downloading,
     * no state is posted at all.
     */
    private fun downloadPresetPackages(preset: Preset) {
        val availability = PresetManager.checkPreset(preset)
        if (availability.isAvailable) {
            postDownloadState(DownloadState.PresetReady(preset))
            return
        }
        
        if (!CommonUtils.isInternetAvailable(StudioLib.getAppContext())) {
            postDownloadState(DownloadState.NoInternetConnection)
            return
        }
        
        val downloadFacade = PackDownloadFacade.getInstance()
        
        // This is a lazy sequence, so forEach and count() below each run getPackageIfAvailable
        // again for every id.
        val contentItems = availability.availablePackages
            .asSequence()
            .mapNotNull { packageId -> getPackageIfAvailable(packageId) }

        contentItems.forEach { contentItem ->
            if (fullPackageDownload || PackManager.isTemporaryId(contentItem.id)) {
                downloadFacade.download(contentItem)
            } else {
                downloadFacade.downloadPreset(contentItem, preset.name)
            }
        }

        if (contentItems.count() > 0) {
            postDownloadState(DownloadState.Downloading)
        }
    }

    /**
     * Returns null for an unknown id or for a pack that is installed and not restricted.
     */
    private fun getPackageIfAvailable(packId: Int): ContentItem<*>? {
        return StudioLib.getPacksStore().getPack(packId)?.takeIf { item ->
            item.isRestricted || !item.isInstalled
        }
    }

    fun downloadPreset(presetName: String) {
        // The name is stored first, because both event handlers compare incoming events against
        // it.
        this.presetName = presetName
        
        val existingPreset = PresetManager.getInstance().getPreset(presetName)
        if (existingPreset != null && PresetManager.checkPreset(existingPreset).isAvailable) {
            postDownloadState(DownloadState.PresetReady(existingPreset))
            return
        }
        
        if (!CommonUtils.isInternetAvailable(StudioLib.getAppContext())) {
            postDownloadState(DownloadState.NoInternetConnection)
            return
        }
        
        // Registration happens before the download starts so its events are not missed, and the
        // check prevents EventBus from rejecting a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        PresetManager.getInstance().downloadPreset(presetName)
        postDownloadState(DownloadState.Downloading)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackageDownloadEvent(event: DownloadEvent) {
        // Status 4 forwards the event itself as the final state, and any other status except 3 is
        // ignored.
        when (event.status) {
            4 -> {
                postDownloadState(DownloadState.DownloadEventState(event))
            }
            3 -> {
                val preset = PresetManager.getInstance().getPreset(presetName)
                // If packs are still missing, the state stays Downloading until a later package
                // event completes them.
                if (preset != null && PresetManager.checkPreset(preset).isAvailable) {
                    postDownloadState(DownloadState.PresetReady(preset))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPresetDownloadEvent(event: PresetDownloadEvent) {

        when (event.status) {
            4 -> {
                postDownloadState(DownloadState.DownloadEventState(event))
            }
            3 -> {
                // Events for presets other than the current presetName are ignored.
                if (event.presetName == presetName) {
                    val preset = PresetManager.getInstance().getPreset(presetName)
                    if (preset != null) {
                        downloadPresetPackages(preset)
                    } else {
                        // The preset is missing even after its download reported status 3, so None
                        // ends the flow.
                        postDownloadState(DownloadState.None)
                    }
                }
            }
        }

    }

    sealed interface DownloadState {
        data object Downloading : DownloadState
        class DownloadEventState(val event: DownloadEvent) : DownloadState
        data object NoInternetConnection : DownloadState
        data object None : DownloadState
        class PresetReady(val preset: Preset) : DownloadState
    }

    fun setPreset(preset: Preset) {
        // Only this method writes presetLiveData, each time wrapping the preset in a new
        // ConsumableEvent.
        mutablePresetLiveData.postOrSetValue(ConsumableEvent(preset))
    }
}
