/*
 * Keeps a nullable result URI string behind a delegate over the given SavedStateHandle;
 * InitialValueSupplier is a function returning the value it was built with.
 */
package com.ixlevia.posters.ui.fragment

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.SavedStateLazyDefaultDelegate
import java.io.Serializable

class ResultUriViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
  class InitialValueSupplier<T : Serializable?>(private val value: T) : () -> T {
    override fun invoke(): T = value
  }

  var resultUriStr: String? by SavedStateLazyDefaultDelegate<String>(savedStateHandle, null, null)
}
