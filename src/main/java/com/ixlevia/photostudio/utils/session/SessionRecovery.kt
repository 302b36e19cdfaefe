/*
 * Extension helpers on BaseActivity that reload the shared PhotoHolder session before work runs.
 * launchWithRecoverSession calls reloadIfNeeded once on the calling thread. It then calls it again
 * on the IO dispatcher inside a lifecycle-bound coroutine, and only then runs the block on the
 * given dispatcher.
 */
package com.ixlevia.photostudio.utils.session

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.context.StudioLib
import com.ixlevia.photostudio.utils.PhotoHolder
import com.ixlevia.photostudio.visual.activities.BaseActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun BaseActivity.launchWithRecoverSession(
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    block: suspend () -> Unit
): Job {
    ensureSessionRecovery()
    return lifecycleScope.launch(dispatcher) {
        awaitSessionRecovery()

        block()
    }
}

fun BaseActivity.ensureSessionRecovery() {
    PhotoHolder.getInstance().reloadIfNeeded()
}

suspend fun BaseActivity.awaitSessionRecovery() {
    withContext(Dispatchers.IO) { PhotoHolder.getInstance().reloadIfNeeded() }
}

/**
 * The coroutine stays suspended while the activity is at least CREATED, and is cancelled with the
 * lifecycle scope.
 */
fun BaseActivity.observeSessionRecoveryState(sessionScope: SessionScope?) {
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.CREATED) {
            // A missing scope ends the observation with a NullPointerException
            sessionScope!!
            awaitCancellation()
        }
    }
}
