package intro

import co.mobiwise.materialintro.MaterialIntroListener

/** Listener of a help overlay: the user tapped it, and it closed. */
interface IntroViewListener : MaterialIntroListener {
    fun onUserClicked() {}
    fun onClose() {}

    override fun onUserClicked(materialIntroViewId: String) {
        onUserClicked()
        onClose()
    }
}
