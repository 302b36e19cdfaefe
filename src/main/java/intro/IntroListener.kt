package intro

import co.mobiwise.materialintro.MaterialIntroListener

/**
 * Listener of a help overlay: shown, its target tapped, closed. A tap on the overlay counts as a
 * target tap that closes it.
 */
interface IntroListener : MaterialIntroListener {
    fun onShown() {}
    fun onTargetClick() {}
    fun onClose() {}

    override fun onUserClicked(materialIntroViewId: String) {
        onTargetClick()
        onClose()
    }
}
