package app.ui.callbacks

/**
 * Callback for moving between steps.
 */
interface StepListener {
    /**
     * Handles moving to the previous step.
     */
    fun onPreviousStep()

    /**
     * Handles moving to the next step.
     */
    fun onNextStep()
}
