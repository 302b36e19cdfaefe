/*
 * Helpers for comparing haptic feedback type codes: normalizeType returns its input unchanged,
 * isSameType is plain equality, and the shared Constants instance reads its two codes from
 * HapticFeedbackTypes on every access.
 */
package app.haptics

object HapticFeedbackUtils {

    val constants: Constants = Constants()

    fun normalizeType(value: Int): Int {
        return value
    }

    fun isSameType(value: Int, expected: Int): Boolean {
        return value == expected
    }

    class Constants {

        val firstFeedbackType: Int
            get() = HapticFeedbackTypes.firstFeedbackType

        val secondFeedbackType: Int
            get() = HapticFeedbackTypes.secondFeedbackType
    }
}
