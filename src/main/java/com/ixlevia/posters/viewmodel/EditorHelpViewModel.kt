/*
 * Queues help entries and shows them one at a time. The head of the queue is the published entry,
 * and dismissHelp drops the head and publishes the next one, or null once the queue is empty.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixlevia.photostudio.utils.extensions.DebouncedLiveData

class EditorHelpViewModel : ViewModel() {
  private val helpQueue = ArrayDeque<EditorHelp>()
  private val currentHelp = MutableLiveData<EditorHelp?>()

  fun enqueueHelp(help: EditorHelp) {
    if (helpQueue.contains(help)) return

    helpQueue.add(help)

    // Only an entry that makes the queue non-empty is published; later entries wait for
    // dismissHelp.
    if (helpQueue.size == 1) {
      currentHelp.postValue(help)
    }
  }

  fun getDebouncedHelp(): LiveData<EditorHelp?> {
    return DebouncedLiveData(currentHelp, 500, viewModelScope)
  }

  fun dismissHelp() {
    if (helpQueue.isNotEmpty()) {
      helpQueue.removeFirst()
    }
    currentHelp.postValue(helpQueue.firstOrNull())
  }
}
