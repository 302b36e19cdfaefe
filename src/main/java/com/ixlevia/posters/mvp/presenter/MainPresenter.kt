/*
 * Presenter for the main screen that reads stores and remote config off the calling thread and
 * pushes the results to the view only while it is attached. Each public method launches a
 * coroutine in the presenter's scope and switches to Default or IO for the reads. refreshPaidSkus
 * records the current pack names, asks the packs config to load, and also renders once without a
 * loading state. The load callback renders again with a loading indicator and reports pack names
 * that appeared since the recorded list. Errors from those renders go to LogFacade through the
 * exception handler.
 */
package com.ixlevia.posters.mvp.presenter

import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.config.AppRemoteConfig
import app.context.StudioLib as AppCore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import app.posters.model.MainScreenContent as MainScreenData
import app.mvp.views.MainScreenView as MainView

class MainPresenter : ScopedPresenter<MainView>() {
    // CoroutineExceptionHandler implementation
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)

    /**
     * Registered under the CoroutineExceptionHandler key so coroutines launched with it send
     * uncaught errors to LogFacade.
     */
    private class ExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        // Only logs, so the view gets no error callback. The finally block in updateMainCategories
        // still hides the loading indicator first.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogFacade.logException(exception)
        }
    }

    fun checkFavoritesVisibility() {
        scope.launch {
            val hasChecked = withContext(Dispatchers.Default) {
                App.getFavoritesStore().hasFavorites()
            }
            ifViewAttached { it.setFavoritesVisible(hasChecked) }
        }
    }

    fun checkMyDesigns() {
        scope.launch {
            val hasMyDesigns = withContext(Dispatchers.Default) {
                (AppCore.getPackageStore() as PosterPackManager).hasCustomStyles()
            }
            ifViewAttached { it.setMyDesignsVisible(hasMyDesigns) }
        }
    }

    fun loadDrawerCategories() {
        scope.launch {
            val categories = withContext(Dispatchers.IO) {
                // These flags differ from the ones getData passes, so the drawer and main screen
                // can list different categories.
                App.getSettings().getVisibleCategories(true, true, true, false)
            }

            ifViewAttached {
                it.showCategories(categories)
            }
        }
    }

    fun refreshPaidSkus() {
        // Taken before the config reload so the later diff shows only packs added by it.
        val prevPaidSkuList = AppCore.getPackageStore().getPackNames()

        AppCore.getPacksConfig().load {
            updateMainCategories(prevPaidSkuList, true)
        }
        // This render skips the loading UI and returns before the diff, so the empty list is never
        // read.
        updateMainCategories(emptyList(), false)
    }

    private fun updateMainCategories(skuList: List<String>, isStateModification: Boolean) {
        scope.launch(exceptionHandler) {
            if (isStateModification) {
                ifViewAttached { it.showLoading() }
            }

            try {
                val mainScreenData = getData()
                ifViewAttached { it.showItemDetail(mainScreenData) }
                if (!isStateModification) return@launch

                // paid SKUs that are not in the previously taken list
                val paidSkuList = getPaidSkuListDiff(skuList)
                ifViewAttached { it.showSearchHistory(paidSkuList) }
            } finally {
                // Runs even if getData throws, so loading is hidden before the exception reaches
                // exceptionHandler.
                if (isStateModification) ifViewAttached { it.hideLoading() }
            }
        }
    }

    private suspend fun getData() = withContext(Dispatchers.Default) {
        val categories = App.getSettings().getVisibleCategories(true, false, false, true)
        val mainCategories = App.getCacheStore().getNonEmptyGroups()
        val packagesStore = AppCore.getPackageStore() as PosterPackManager
        val config = App.configStore.getTutorials()
        val banners = (AppCore.getPacksConfig().getConfig(false) as AppRemoteConfig).getBanners()
        val selectedTagsList = PackRepository.getInstance().items
        // A tag stays only if at least one of its pack ids resolves; a tag with an empty packs
        // list is always dropped.
        val tagsWithPackagesList = selectedTagsList.filter {
            it.packs.any { id -> packagesStore.getPack(id) != null }
        }

        val mainScreenOrder = (AppCore.getPacksConfig().getConfig(false) as AppRemoteConfig).getMainScreenOrder()
        val newWhatsNewTime = AppCore.getRemoteConfig().getLong("LAST_TIME_WHATS_NEW_UPDATED")
        // With a positive time, ["banners","whatsnew","tags"] becomes
        // ["whatsnew","banners","tags"], and any duplicate entries are collapsed into one at the
        // front.
        if (newWhatsNewTime > 0) {
            mainScreenOrder.removeAll { it == "whatsnew" }
            mainScreenOrder.add(0, "whatsnew")
        }

        MainScreenData(mainCategories, tagsWithPackagesList, categories, config, banners, mainScreenOrder)
    }

    private suspend fun getPaidSkuListDiff(prevPaidSkuList: List<String>): List<String> = withContext(Dispatchers.Default) {
        val newPaidSkuList = AppCore.getPackageStore().getPackNames()
        // Mutates the returned list in place. For example, a previous list [a,b] and a current
        // list [a,b,c] leave [c]. Every occurrence of a previous name is removed.
        newPaidSkuList.removeAll(prevPaidSkuList)
        newPaidSkuList
    }
}
