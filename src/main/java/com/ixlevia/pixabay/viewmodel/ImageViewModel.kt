/*
 * Runs an image search screen. Text in searchQuery is kept only if it has three or more
 * characters, waits one second for typing to stop, then goes to searchImages. searchImages calls
 * the search API on the IO dispatcher and posts results, loading, error and rate-limit state to
 * LiveData. The flow only runs while debouncedQueries has an active observer, so the screen must
 * observe it for searches to fire. Tags are saved through the DAO apart from searching.
 */
package com.ixlevia.pixabay.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.pixabay.PixabayApi
import com.ixlevia.pixabay.BaseModel
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.db.PixabayDatabase
import com.ixlevia.pixabay.network.PixabayRequestData
import com.ixlevia.pixabay.toImageItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import retrofit2.HttpException
import storage.SearchTagEntity
import storage.TagDao
import java.util.Date

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class ImageViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: PixabayApi = PixabayApi.createApi(application.baseContext)

    private val database: PixabayDatabase
    private val tagDao: TagDao

    val requestData = PixabayRequestData()

    private var searchJob: Job? = null

    val searchResults: MutableLiveData<Pair<String, List<BaseModel>>> = MutableLiveData()

    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Throwable?>()
    val rateLimited = MutableLiveData<Boolean>()
    val hasResults = MutableLiveData<Boolean>()

    val searchQuery = MutableStateFlow("")

    var selectedImage: ImageItem? = null
        private set

    /**
     * Emits Unit each time searchImages has launched a request, not when it finishes; it exists to
     * be observed.
     */
    val debouncedQueries: LiveData<Unit>

    init {
        database = PixabayDatabase.getDatabase(application.applicationContext)
        tagDao = database.tagDao

        // onEach comes before filter, so every change of text, even one or two characters, clears
        // hasResults.
        debouncedQueries = searchQuery.onEach {
            hasResults.postValue(false)
        }.filter { newText ->
            newText.length >= 3
        }.debounce(1000).mapLatest { newText ->
            searchImages(newText)
        }.asLiveData()
    }

    fun addTag(tag: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The tag is stored with the current time in epoch milliseconds.
            tagDao.insert(SearchTagEntity(tag, Date().time))
        }
    }

    fun searchImages(searchQuery: String) {
        // Tag-style separators become '+' in the API query
        requestData.q = searchQuery.replace("_and_|_|&".toRegex(), "+")
        // Built after q is set, so the params carry the rewritten query.
        val params = requestData.toMap()

        // Cancelling the previous job stops a slow older response from overwriting newer results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {

            loading.postValue(true)
            error.postValue(null)
            try {
                hasResults.postValue(false)

                repository.search(true, params).apply {
                    if (isSuccessful) {
                        // A successful response with a null body posts neither results nor an
                        // error.
                        body()?.let { body ->
                            val results = body.hits.map { it.toImageItem(searchQuery) }

                            hasResults.postValue(!results.isEmpty())

                            // Paired with the query as typed, before separator rewriting, so
                            // observers know which search the list belongs to.
                            searchResults.postValue(searchQuery to results.toList())
                        }
                    } else {
                        val httpError = HttpException(this)
                        Log.e("ImageViewModel", "Cannot perform API request $httpError")
                        // HTTP 429 goes to rateLimited instead of error.
                        if (httpError.code() == 429) {
                            rateLimited.postValue(true)
                        } else {
                            error.postValue(HttpException(this))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job ends quietly rather than being reported as an error.
                throw e
            } catch (t: Throwable) {
                Log.e("ImageViewModel", "Cannot perform API request", t)
                error.postValue(t)
            }
            // Skipped when the job is cancelled; a replacing search posts its own loading state.
            loading.postValue(false)
        }
    }

    fun selectImage(model: ImageItem) {
        selectedImage = model
    }
}
