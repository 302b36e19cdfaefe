/*
 * Keeps in saved state the preset name chosen for each text id, starting from an empty map when
 * nothing was saved.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.SavedStateDefaultValueDelegate
import java.io.Serializable
import java.util.HashMap
import java.util.UUID

class TextEditorViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val textIdToPresetStore =
        SavedStateDefaultValueDelegate(savedStateHandle, TextEditorDefaultSupplier(HashMap<UUID, TextIdToPreset>()), null)

    // Preset chosen for each text, keyed by the text id
    var textIdToPresetMap: HashMap<UUID, TextIdToPreset> by textIdToPresetStore
        private set

    /**
     * An empty preset name is ignored; a second call with the same id replaces the earlier preset.
     */
    fun addPreset(id: UUID, presetName: String) {
        if (presetName.isEmpty()) return
        textIdToPresetMap[id] = TextIdToPreset(id, presetName)
        // Assign the map again so the saved state gets the change
        textIdToPresetMap = textIdToPresetMap
    }

    /**
     * Serializable so the entries can be written into the saved state.
     */
    data class TextIdToPreset(val id: UUID, val presetName: String) : Serializable

    /**
     * Returns the same map object on every call.
     */
    private class TextEditorDefaultSupplier<T : Serializable?>(val value: T) : () -> T {
        override fun invoke(): T = value
    }
}
