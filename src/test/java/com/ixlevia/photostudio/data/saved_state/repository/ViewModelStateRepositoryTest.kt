/*
 * Checks that a key cleared to null in a ViewModelStateRepository reads back as no value in a
 * second repository. The second repository is rebuilt from the first one's repository_uuid. Before
 * rebuilding, settle waits for the first repository's background jobs to finish, so the rebuilt
 * one loads what those jobs left behind. Each test first installs a stub session through StudioLib
 * whose name is the app's files directory.
 */
package com.ixlevia.photostudio.data.saved_state.repository

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import app.context.StudioLib
import com.ixlevia.photostudio.data.Operation
import com.ixlevia.photostudio.utils.OperationsManager
import com.ixlevia.photostudio.utils.session.OperationsSession
import com.ixlevia.photostudio.utils.session.SessionScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewModelStateRepositoryTest {
    /**
     * Apart from getSessionName, each override does nothing or returns null.
     */
    private class DirSession(private val dir: String) : OperationsSession {
        override fun saveOperations(operations: MutableList<Operation>) {}
        override fun loadOperations(basePath: String): OperationsManager.Pair? = null
        override fun clear() {}
        override fun getSessionName() = dir
        override fun getSnapshot(): SessionScope? = null
    }

    /** Waits for the repository's pending file writes and deletes. */
    private fun ViewModelStateRepository.settle() = runBlocking {
        // coroutineScope is private, so reflection reads it, and settle joins each child job
        // present at that moment.
        val field = ViewModelStateRepository::class.java.getDeclaredField("coroutineScope").apply { isAccessible = true }
        (field.get(this@settle) as CoroutineScope).coroutineContext.job.children.forEach { it.join() }
    }

    @Test
    fun liveDataSetToNullComesBackAsNoValueAfterRecreation() {
        StudioLib.setSession(StudioLib.getOperations(), DirSession(RuntimeEnvironment.getApplication().filesDir.path))
        val handle = SavedStateHandle()
        val repository = ViewModelStateRepository(handle)
        // The value is first created with a default and then cleared, so a stored value is
        // replaced by null.
        repository.getLiveData<String?>("title", "Harvest").value = null
        repository.settle()

        // The new handle carries the first repository's repository_uuid and a bundle listing
        // "title", as a restored handle would, so load has a key to look up.
        val keys = Bundle().apply { putStringArrayList("saved_state_key_list", arrayListOf("title")) }
        val recreated = ViewModelStateRepository(
            SavedStateHandle(mapOf("repository_uuid" to handle.get<String>("repository_uuid"), "saved_state_bundle" to keys))
        )
        runBlocking { recreated.load() }
        assertNull(recreated.get<Any>("title"))
    }

    @Test
    fun keysSetThenClearedAtOnceComeBackAsNoValueAfterRecreation() {
        StudioLib.setSession(StudioLib.getOperations(), DirSession(RuntimeEnvironment.getApplication().filesDir.path))
        val handle = SavedStateHandle()
        val repository = ViewModelStateRepository(handle)
        val keys = (0 until 50).map { "title$it" }
        // Each key gets a set and an immediate clear, which queues two background jobs for the
        // same key back to back; 50 keys repeat this many times.
        keys.forEach { repository.set(it, "Harvest"); repository.set(it, null) }
        repository.settle()

        val saved = Bundle().apply { putStringArrayList("saved_state_key_list", ArrayList(keys)) }
        val recreated = ViewModelStateRepository(
            SavedStateHandle(mapOf("repository_uuid" to handle.get<String>("repository_uuid"), "saved_state_bundle" to saved))
        )
        runBlocking { recreated.load() }
        // Filtering for keys that came back with a value yields an empty list when all cleared
        // keys read as absent, and otherwise names the offending keys.
        assertEquals(emptyList<String>(), keys.filter { recreated.get<Any>(it) != null })
    }
}
