/*
 * Holds the main screen's observable state as LiveData and fills it from the app settings, cache,
 * favorites, config and pack stores, using coroutines in viewModelScope. Store reads in loadData,
 * getPaidSkuListDiff and checkFavoritesVisibility run on Dispatchers.Default, and their results
 * are assigned to LiveData values back on the calling coroutine. reload() drives the main flow. It
 * first fills the content from local data, then fills it again when the packs config listener
 * fires. That second pass shows a loading indicator and also publishes the pack names added since
 * the call, for the drawer. Exceptions in that flow are only logged through the private
 * ExceptionHandler.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.context.StudioLib
import app.posters.model.MainScreenContent
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.getMainScreenCategories
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import posters.config.Category

class MainViewModel : BaseViewModel() {

    /**
     * Only updateMainCategories coroutines use this handler, so an exception escaping loadData
     * goes to Logger instead of the default uncaught handler.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)

    private val data = MutableLiveData<MainScreenContent>()
    private val drawerCategories = MutableLiveData<List<String>>()
    private val mainCategories = MutableLiveData<List<Category>>()
    /**
     * Starts as true, so the banner shows until updateBannerVisibility sets a value.
     */
    private val bannerVisible = MutableLiveData(true)
    private val favoritesVisible = MutableLiveData<Boolean>()

    fun getFavoritesVisible(): LiveData<Boolean> = favoritesVisible

    fun getBannerVisible(): LiveData<Boolean> = bannerVisible

    fun getDrawerCategories(): LiveData<List<String>> = drawerCategories

    fun getData(): LiveData<MainScreenContent> = data

    fun loadDrawerCategories() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.Main) {
                App.requireSettings().getVisibleCategories(
                    extended = true,
                    showDraft = true,
                    showHidden = true,
                    withDividers = false
                )
            }

            // The result goes to mainCategories, which getMainCategories exposes; drawerCategories
            // is filled only by the remote pass of updateMainCategories.
            mainCategories.value = result
        }
    }

    fun reload() {
        // The pack names are captured before the listener is registered, so the later remote pass
        // can report which names were added after this call.
        val prevPaidSkuList = StudioLib.getPacksStore().packNames
        StudioLib.getPacksConfig().addOnLoadedListener { updateMainCategories(prevPaidSkuList, true) }
        // This immediate pass uses an empty baseline and shows no loading indicator, and the
        // drawer list stays untouched because isRemote is false.
        updateMainCategories(emptyList(), false)
    }

    fun checkFavoritesVisibility() {
        viewModelScope.launch {
            val isFavoriteVisible = withContext(Dispatchers.Default) {
                App.requireFavoritesStore().hasItems()
            }
            favoritesVisible.value = isFavoriteVisible
        }
    }

    fun updateBannerVisibility() {
        // Both casts throw ClassCastException if StudioLib returns other implementations.
        val packsConfig = StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig
        val packsStore = StudioLib.getPacksStore() as PosterPackManager

        val hasCustomStyle = packsStore.hasCustomStyles()

        // The banner is hidden only when the store has no custom styles and the default state is
        // not enabled.
        bannerVisible.value = hasCustomStyle || packsConfig.defaultState.isEnabled()
    }

    fun getMainCategories(): LiveData<List<Category>> = mainCategories

    private fun updateMainCategories(prevPaidSkuList: List<String>, isRemote: Boolean) {
        viewModelScope.launch(exceptionHandler) {
            if (isRemote) {
                showLoading()
            }

            try {
                val result = loadData()
                data.value = result
                if (isRemote) {
                    drawerCategories.value = getPaidSkuListDiff(prevPaidSkuList)
                }
            } finally {
                if (isRemote) {
                    hideLoading()
                }
            }
        }
    }

    private suspend fun loadData(): MainScreenContent = withContext(Dispatchers.Default) {
        val settings = App.requireSettings()
        val categories = settings.getMainScreenCategories(
            isExtended = true,
            withDividers = true
        )
        val cacheStore = App.requireCacheStore()
        val postersGroup = cacheStore.getCategories()

        val packsStore = StudioLib.getPacksStore() as PosterPackManager

        val videoTutorials = App.requireConfigStore().getVideoTutorials()
        val config = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
        val banners = config.banners

        // Keep only tags that have at least one known pack
        val tags = PackRepository.getInstance().items.filter { tag ->
            tag.packs.any { packsStore.getPack(it) != null }
        }

        // Move the "what's new" section to the top once it has been updated
        val mainScreenOrder = (StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig).mainScreenOrder.apply {
            // For example, an order of [banners, whatsnew, tags] becomes [whatsnew, banners,
            // tags]. removeAll drops every copy first, so the entry appears exactly once.
            if (StudioLib.getRemoteConfig().getLong("LAST_TIME_WHATS_NEW_UPDATED") > 0L) {
                removeAll { it == "whatsnew" }
                add(0, "whatsnew")
            }
        }

        return@withContext MainScreenContent(
            postersGroup, tags, categories, videoTutorials, banners, mainScreenOrder
        )
    }

    private suspend fun getPaidSkuListDiff(prevPaidSkuList: List<String>): List<String> =
        withContext(Dispatchers.Default) {
            val curPaidSkuList = StudioLib.getPacksStore().packNames
            // For example, previous [a, b] and current [a, b, c] give [c]; removeAll works on the
            // list that packNames returns.
            curPaidSkuList.removeAll(prevPaidSkuList.toSet())
            curPaidSkuList
        }

    /**
     * Passing the CoroutineExceptionHandler key lets the coroutine context find this element as
     * its exception handler.
     */
    private class ExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e(exception)
        }
    }
}
