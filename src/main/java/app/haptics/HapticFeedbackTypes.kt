package app.haptics

/**
 * The feedback types as Compose numbers them: a long press, then moving a text handle.
 */
object HapticFeedbackTypes {
    const val firstFeedbackType: Int = 0
    const val secondFeedbackType: Int = 9
}
