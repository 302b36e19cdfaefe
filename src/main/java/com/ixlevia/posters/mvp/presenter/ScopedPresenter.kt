package com.ixlevia.posters.mvp.presenter

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Presenter with coroutine scope bound to lifecycle.
 * Provides scope that is cancelled when presenter is destroyed.
 */
open class ScopedPresenter<V : MvpView> : MvpBasePresenter<V>() {

    /**
     * With SupervisorJob, one failing child does not cancel its siblings. Children start on the
     * main dispatcher.
     */
    protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun destroy() {
        super.destroy()
        // Once cancelled, this scope starts no new coroutines.
        scope.cancel()
    }
}
