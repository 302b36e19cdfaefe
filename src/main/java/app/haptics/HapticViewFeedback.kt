/*
 * Plays haptic feedback on a View by mapping a type code to a platform constant: the first
 * feedback type gives LONG_PRESS and the second TEXT_HANDLE_MOVE.
 */
package app.haptics

import android.view.HapticFeedbackConstants
import android.view.View

class HapticViewFeedback(private val view: View) :
    HapticFeedback {

    override fun performFeedback(hapticFeedbackType: Int) {
        val constants: HapticFeedbackUtils.Constants = HapticFeedbackUtils.constants
        // The first type is checked first, so it wins if both codes are equal; any other code
        // performs no feedback.
        if (HapticFeedbackUtils.isSameType(hapticFeedbackType, constants.firstFeedbackType)) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        } else if (HapticFeedbackUtils.isSameType(hapticFeedbackType, constants.secondFeedbackType)) {
            view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
        }
    }
}
