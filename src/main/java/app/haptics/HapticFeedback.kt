package app.haptics

/**
 * Performs haptic feedback of the given type (one of HapticFeedbackTypes).
 */
interface HapticFeedback {
    fun performFeedback(hapticFeedbackType: Int)
}
