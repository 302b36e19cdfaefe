package app.ui.callbacks

/**
 * Transition listener.
 */
interface TransitionListener {
    /**
     * Handles updates to transitions.
     *
     * @param transitionToNextPage Whether or not the transition goes to the next page.
     */
    fun onTransitionChanged(transitionToNextPage: Boolean)

    /**
     * Handles completed transitions.
     */
    fun onTransitionFinished()
}
