/*
 * Wraps an Int as a typed input mode without boxing; only 1 and 2 have names, other values print
 * as Error.
 */
package app.compose.inputmode

@JvmInline
value class InputMode(val value: Int) {
    companion object {
        val Touch = InputMode(1)
        val Keyboard = InputMode(2)
    }

    override fun toString(): String {
        return when {
            this == Touch -> "Touch"
            this == Keyboard -> "Keyboard"
            else -> "Error"
        }
    }
}
