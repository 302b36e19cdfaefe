/*
 * Holds the editing state of one poster layer's photo: its path, the current tone and filter
 * adjustments with a restore point, and flags for video, empty and segmentation state, most of it
 * kept in SavedStateHandle. setLayer loads a layer by updating the path, which schedules a
 * miniature load on the main dispatcher, then storing the style id and making the given
 * adjustments both current and the restore point. The setters replace the adjustments with a
 * modified copy, and commitAdjustments and restorePreviousAdjustments move values between the live
 * state and the restore point. Filter and command strings are one-shot values that are cleared
 * right after being set, while URI and segmentation results are wrapped in ConsumableEvent.
 */
package com.ixlevia.posters.viewmodel

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.extensions.NonNullLiveDataDelegate
import com.ixlevia.photostudio.utils.glide.PhotoMiniature
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.utils.PresetKeyResolver
import app.filter.FilterManager
import app.imagecache.DefaultImageCache
import items.IdentifiedItem
import app.posters.model.SegmentationAction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LayerPhotoViewModel(
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Set only by setLayer and not kept in saved state, so it is null after recreation until
     * setLayer runs again.
     */
    var layerUuid: UUID? = null
        private set

    private val _photoPathLive: MutableLiveData<PhotoPath?> =
        savedStateHandle.getLiveData("PHOTO_PATH_KEY")
    val photoPathLive: LiveData<PhotoPath?>
        get() = _photoPathLive

    private val _adjustmentsLive: MutableLiveData<PhotoAdjustments> =
        savedStateHandle.getLiveData("PHOTO_ADJUSTMENTS_KEY")
    val adjustmentsLive: LiveData<PhotoAdjustments>
        get() = _adjustmentsLive

    /**
     * Read back from saved state at creation and written only through setPreviousAdjustments,
     * which updates both this field and the handle.
     */
    private var previousAdjustments: PhotoAdjustments? =
        savedStateHandle["PREVIOUS_PHOTO_ADJUSTMENTS_KEY"]

    /**
     * A value of 0 means no simple style; loadMiniature then falls back to the current style key.
     */
    var simpleStyleId: Int = savedStateHandle["SIMPLE_STYLE_ID_KEY"] ?: 0
        set(value) {
            field = value
            savedStateHandle["SIMPLE_STYLE_ID_KEY"] = value
        }

    val videoLayerLive: LiveData<Boolean> = savedStateHandle.getLiveData("IS_VIDEO_LAYER_KEY", false)
    var isVideoLayer: Boolean by NonNullLiveDataDelegate(videoLayerLive, true)

    val emptyLayerLive: MutableLiveData<Boolean> = savedStateHandle.getLiveData("IS_EMPTY_LAYER_KEY", false)

    var isEmptyLayer: Boolean by NonNullLiveDataDelegate(emptyLayerLive, true)

    val segmentationButtonLive: MutableLiveData<Boolean> = savedStateHandle.getLiveData("IS_SEGMENTATION_APPLIED", true)

    var showSegmentationButton: Boolean by NonNullLiveDataDelegate(segmentationButtonLive, true)

    private val _uriEvent = MutableLiveData<ConsumableEvent<Uri>?>()
    val uriEvent: LiveData<ConsumableEvent<Uri>?>
        get() = _uriEvent

    private val _bitmapEvent = MutableLiveData<ConsumableEvent<SegmentationAction>?>()
    val bitmapEvent: LiveData<ConsumableEvent<SegmentationAction>?>
        get() = _bitmapEvent

    /**
     * Emits on every change to the adjustments, including slider moves that leave filterId
     * unchanged.
     */
    val filterIdLive: LiveData<Int> = _adjustmentsLive.map { it.filterId }

    private val _filterEvent: MutableLiveData<String?> = MutableLiveData(null)
    val filterEvent: LiveData<String?>
        get() = _filterEvent

    private val _commandEvent: MutableLiveData<String?> = MutableLiveData(null)
    val commandEvent: LiveData<String?>
        get() = _commandEvent

    private val filters = FilterManager.getInstance()

    /**
     * With no path set, callers get an empty PhotoPath instead of null.
     */
    val photoPath: PhotoPath
        get() = _photoPathLive.value ?: PhotoPath.create("", "")

    /**
     * Unset adjustments read as 0, the same id that clearFilter writes.
     */
    val filterId: Int
        get() = _adjustmentsLive.value?.filterId ?: 0

    // Sets the value directly on the main thread and posts it otherwise;
    // with resetAfterSet the value is cleared right away so it acts as a one-shot event.
    private fun <T> setOrPost(
        liveData: MutableLiveData<T>,
        newValue: T,
        resetAfterSet: Boolean = false
    ) {
        // setValue notifies active observers synchronously, so they see newValue and then null;
        // observers must ignore null.
        if (CommonUtils.isMainThread()) {
            liveData.value = newValue
            if (resetAfterSet) liveData.value = null
        } else if (resetAfterSet) {
            // A second postValue would replace the pending value, so both steps run on the main thread.
            Handler(Looper.getMainLooper()).post { setOrPost(liveData, newValue, true) }
        } else {
            // postValue coalesces, so if several values are posted before the main thread runs,
            // only the last one is delivered.
            liveData.postValue(newValue)
        }
    }

    fun commitAdjustments() {
        // A copy is stored so the restore point is a separate object; with unset adjustments the
        // restore point becomes null and restorePreviousAdjustments then returns false.
        setPreviousAdjustments(_adjustmentsLive.value?.copy())
    }

    fun postFilterEvent(event: String) = setOrPost(_filterEvent, event, true)
    fun postCommandEvent(event: String) = setOrPost(_commandEvent, event, true)

    /**
     * Only the tone sliders return to 0; the filter fields and the restore point are kept.
     * Assigning value directly requires the main thread.
     */
    fun resetAdjustments() {
        _adjustmentsLive.value = _adjustmentsLive.value?.copy(
            brightnessProgress = 0,
            saturationProgress = 0,
            contrastProgress = 0,
            temperatureProgress = 0,
            highlightsProgress = 0,
            midtonesProgress = 0,
            shadowsProgress = 0
        )
    }

    /**
     * Clears the filter id and both filter sliders, leaving the tone sliders as they are.
     */
    fun clearFilter() {
        _adjustmentsLive.value = _adjustmentsLive.value?.copy(
            filterLevelProgress = 0,
            filterOpacityProgress = 0,
            filterId = 0
        )
    }

    fun resetAll() {
        // The restore point is reset first, so a later cancel returns to defaults and not to the
        // values held before the reset.
        setPreviousAdjustments(PhotoAdjustments())
        setOrPost(_adjustmentsLive, PhotoAdjustments(), false)
    }

    fun restorePreviousAdjustments(): Boolean {
        // Returns true whenever a restore point exists, even if nothing had changed.
        val previous = previousAdjustments ?: return false
        // Data class equality skips the update when nothing differs, so observers are not notified
        // for no reason.
        if (previous != _adjustmentsLive.value) {
            setOrPost(_adjustmentsLive, previous, false)
        }
        // Off the main thread the live value is only posted, so the restore point is taken from previous.
        setPreviousAdjustments(previous.copy())
        return true
    }

    fun setBrightness(brightnessProgress: Int) {
        // Unset adjustments are treated as defaults; the change is not a restore point until
        // commitAdjustments runs.
        _adjustmentsLive.value = (_adjustmentsLive.value ?: PhotoAdjustments()).copy(
            brightnessProgress = brightnessProgress
        )
    }

    fun setContrast(contrastProgress: Int) {
        _adjustmentsLive.value =
            (_adjustmentsLive.value ?: PhotoAdjustments()).copy(contrastProgress = contrastProgress)
    }

    fun setFilter(filterId: Int) {
        val current = _adjustmentsLive.value ?: PhotoAdjustments()
        _adjustmentsLive.value = when {
            // Sketch and glitch ids start with both sliders at 0. Other filters take the filter's
            // default opacity, e.g. a default of 70 gives level 0 and opacity 70, or 0 if
            // getFilter returns null.
            FilterManager.isSketchId(filterId) || FilterManager.isGlitch23Id(filterId) ->
                current.copy(filterId = filterId, filterLevelProgress = 0, filterOpacityProgress = 0)

            else -> {
                val filter = filters.getFilter(filterId)
                val newOpacity = filter?.defaultOpacity ?: 0
                current.copy(filterId = filterId, filterLevelProgress = 0, filterOpacityProgress = newOpacity)
            }
        }
    }

    fun setFilterLevel(filterLevelProgress: Int) {
        // Level and opacity exclude each other: with opacity 70, setting level 30 gives level 30
        // and opacity 0.
        _adjustmentsLive.value =
            (_adjustmentsLive.value ?: PhotoAdjustments()).copy(filterLevelProgress = filterLevelProgress, filterOpacityProgress = 0)
    }

    /**
     * Setting opacity likewise zeroes the level.
     */
    fun setFilterOpacity(filterOpacityProgress: Int) {
        _adjustmentsLive.value =
            (_adjustmentsLive.value ?: PhotoAdjustments()).copy(filterLevelProgress = 0, filterOpacityProgress = filterOpacityProgress)
    }

    fun setHighlights(highlightsProgress: Int) {
        _adjustmentsLive.value =
            (_adjustmentsLive.value ?: PhotoAdjustments()).copy(highlightsProgress = highlightsProgress)
    }

    fun setMidtones(midtonesProgress: Int) {
        _adjustmentsLive.value =
            (_adjustmentsLive.value ?: PhotoAdjustments()).copy(midtonesProgress = midtonesProgress)
    }

    fun onFilterSelected() {
        // Committing first makes the chosen filter the restore point before observers react to
        // "FILTER".
        commitAdjustments()
        postCommandEvent("FILTER")
    }

    fun postBitmap(value: SegmentationAction?) {
        // A null action is stored as null rather than wrapped in an event.
        setOrPost(_bitmapEvent, value?.let { ConsumableEvent(it) }, false)
    }

    fun cancelEdit() {
        // The result is ignored, so with no restore point the current adjustments stay. The
        // command is then cleared without the one-shot reset.
        restorePreviousAdjustments()
        setOrPost(_commandEvent, null, false)
    }

    fun postUri(value: Uri?) {
        setOrPost(_uriEvent, value?.let { ConsumableEvent(it) }, false)
    }

    fun setSaturation(saturationProgress: Int) {
        val current = _adjustmentsLive.value ?: PhotoAdjustments()
        _adjustmentsLive.value = current.copy(saturationProgress = saturationProgress)
    }

    fun setShadows(shadowsProgress: Int) {
        val current = _adjustmentsLive.value ?: PhotoAdjustments()
        _adjustmentsLive.value = current.copy(shadowsProgress = shadowsProgress)
    }

    fun setTemperature(temperatureProgress: Int) {
        val current = _adjustmentsLive.value ?: PhotoAdjustments()
        _adjustmentsLive.value = current.copy(temperatureProgress = temperatureProgress)
    }

    fun isUsableStyleFile(styleFile: StyleFile?): Boolean {
        // Null, video and segmented style files are rejected before the path is examined.
        if (styleFile == null || styleFile.isVideo() || styleFile.segmentationApplied) {
            return false
        }
        val currentPath = photoPath
        // A path without "/" yields "" here: "photo.jpg" falls back to the URI check, while
        // "a/b/photo.jpg" gives "photo.jpg" and returns true.
        val fileName = currentPath.path?.substringAfterLast("/", "")
        // Without a real file name (empty or a generated "#..._image...png" one) only a set URI counts
        if (fileName.isNullOrEmpty() ||
            (fileName.startsWith("#") && fileName.contains("_image") && fileName.endsWith("png"))
        ) {
            return currentPath.uri.isNotEmpty()
        }
        return true
    }

    fun updatePhotoPath(photoPath: PhotoPath) {
        // Skips the work only when the path is unchanged and a miniature already exists; otherwise
        // the layer state is reset and the miniature reloaded.
        if (_photoPathLive.value == photoPath && PhotoMiniature.get() != null) {
            return
        }
        isEmptyLayer = photoPath.isEmpty()
        postPhotoPath(photoPath)
        // setLayer overwrites this reset right after the call.
        simpleStyleId = 0

        // Dispatched rather than started at once, so the style id setLayer sets after this call is the one read.
        viewModelScope.launch(Dispatchers.Main) {
            // The cache is cleared in the same coroutine before the miniature loads, so the clear
            // always comes first.
            DefaultImageCache.obtain().clear2(IdentifiedItem::class.java)
            loadMiniature(photoPath)
        }
    }

    private fun postPhotoPath(value: PhotoPath?) {
        setOrPost(_photoPathLive, value, false)
    }

    private suspend fun loadMiniature(photoPath: PhotoPath) {
        if (photoPath.isEmpty()) return

        // Poster images, or a non-zero style on a non-pro build, get a style key: 0 uses the
        // current style, any other id its own key. A style id of 5 on a pro build for a non-poster
        // image gets null.
        val key =
            if (PresetKeyResolver.isPosterImage(photoPath) || (simpleStyleId != 0 && AppConstants.isNotProVersion)) {
                if (simpleStyleId == 0) {
                    PresetKeyResolver.getCurrentStyleKey()
                } else {
                    PresetKeyResolver.getStyleKey(simpleStyleId)
                }
            } else {
                null
            }

        PhotoMiniature.from(photoPath, key)
    }

    private fun setPreviousAdjustments(value: PhotoAdjustments?) {
        previousAdjustments = value
        savedStateHandle["PREVIOUS_PHOTO_ADJUSTMENTS_KEY"] = value
    }

    fun setLayer(
        layerUUID: UUID,
        photoPath: PhotoPath,
        simpleStyleId: Int,
        photoAdjustments: PhotoAdjustments?
    ) {
        // This is the only place layerUuid is assigned.
        this.layerUuid = layerUUID

        updatePhotoPath(photoPath)
        this.simpleStyleId = simpleStyleId
        // Copying keeps later edits from sharing the caller's object; a null argument becomes
        // default adjustments.
        val adjustments = photoAdjustments?.copy() ?: PhotoAdjustments()
        // The loaded adjustments become the restore point, so cancelEdit returns to the state at
        // load time.
        setPreviousAdjustments(adjustments)
        setOrPost(_adjustmentsLive, adjustments, false)
    }
}
