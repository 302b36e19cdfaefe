/*
 * Keeps the current input mode in Compose state, so composables reading getInputMode recompose
 * when setInputMode stores a new value.
 */
package app.compose.inputmode

import androidx.compose.runtime.mutableStateOf

class InputModeState(
    initialInputMode: InputMode,
    private val onRequestInputModeChange: (InputMode) -> Boolean
) : InputModeSource {

    private val state = mutableStateOf(initialInputMode)

    override fun getInputMode(): Int = state.value.value

    fun setInputMode(mode: Int) {
        state.value = InputMode(mode)
    }
}
