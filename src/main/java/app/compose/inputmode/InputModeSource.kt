package app.compose.inputmode

/**
 * Reports the current input mode as its raw Int value (InputMode.Touch or InputMode.Keyboard).
 */
interface InputModeSource {
    fun getInputMode(): Int
}
