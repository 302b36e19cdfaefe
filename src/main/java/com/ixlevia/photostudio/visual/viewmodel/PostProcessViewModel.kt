/*
 * Holds the state of the post-processing screen: the operation list and mask cookie go through a
 * ViewModelStateRepository built on the SavedStateHandle, and the id of the edited operation is
 * read straight from the handle. Screens follow the work through the processing, result, error and
 * loading LiveData fields. Construction starts repository.load() in a coroutine. loadPhoto gives
 * back the shared editor from PhotoHolder and reloads it first when its bitmap is empty.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlevia.photostudio.data.Operation
import com.ixlevia.photostudio.data.PhotoEditor
import com.ixlevia.photostudio.data.cookies.MaskAlgorithmCookie
import com.ixlevia.photostudio.data.saved_state.repository.LiveDataStateDelegate
import com.ixlevia.photostudio.data.saved_state.repository.SerializableStateDelegate
import com.ixlevia.photostudio.data.saved_state.repository.ViewModelStateRepository
import com.ixlevia.photostudio.utils.PhotoHolder
import com.ixlevia.photostudio.utils.extensions.NonNullLiveDataDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.Serializable
import java.util.UUID

class PostProcessViewModel(savedState: SavedStateHandle) : ViewModel() {

    private val repository = ViewModelStateRepository(savedState)

    /**
     * The list is stored through the repository and starts as an empty ArrayList when nothing was
     * saved.
     */
    private val operationListLiveDataStore = LiveDataStateDelegate<MutableLiveData<ArrayList<Operation>>, ArrayList<Operation>>(
        repository, ArrayList(), null
    )
    private val _operationListLiveData: MutableLiveData<ArrayList<Operation>> by operationListLiveDataStore

    /**
     * operationList reads and writes go through this wrapper around the stored LiveData, not
     * through a separate field.
     */
    private val operationListStore = NonNullLiveDataDelegate(_operationListLiveData, false)
    var operationList by operationListStore

    /** Id of the currently edited operation, kept in the saved state. */
    val editedOperationIdLiveData = savedState.getLiveData<UUID?>("edited_operation", null)

    /**
     * These three carry values typed Any, so observers tell results apart by the object they
     * receive.
     */
    val processingLiveData = MutableLiveData<Any>()
    val resultLiveData = MutableLiveData<Any>()
    val errorLiveData = MutableLiveData<Any>()

    val loadingLiveData = MutableLiveData<Boolean>()

    /**
     * The default supplier yields null, so maskCookies is null until a cookie is set or restored.
     */
    private val maskCookiesStore =
        SerializableStateDelegate(repository, PostProcessDefaultSupplier<MaskAlgorithmCookie?>(null), null)
    var maskCookies: MaskAlgorithmCookie? by maskCookiesStore

    private var photoLoadJob: Job? = null

    init {
        // Launched in viewModelScope, so the load is cancelled together with the ViewModel; the
        // Job is kept in photoLoadJob.
        photoLoadJob = viewModelScope.launch {
            repository.load()
        }
    }

    /**
     * When the held photo already has a bitmap it is returned at once; otherwise the reload and
     * the second read run on Dispatchers.IO, and the caller resumes with the result.
     */
    suspend fun loadPhoto(): PhotoEditor {
        val photoHolder: PhotoHolder = PhotoHolder.getInstance()
        if (!photoHolder.getPhotoSynced(false).isBitmapEmpty)
            return photoHolder.getPhotoSynced(false)!!
        // The photo has no bitmap yet, so reload it off the main thread
        return withContext(Dispatchers.IO) {
            photoHolder.reloadPhoto(false)
            photoHolder.getPhotoSynced(false)
        }!!
    }

    /**
     * Returns the same value object on every call.
     */
    private class PostProcessDefaultSupplier<T : Serializable?>(val value: T) : () -> T {
        override fun invoke(): T = value
    }
}
