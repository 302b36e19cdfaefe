package com.ixlevia.photostudio.visual.fragment

/**
 * No-op callback used by TextOptionsFragment.hideKeyboard.
 */
internal object HideKeyboardNoOp : () -> Unit {
    /**
     * The body is empty, so this callback does nothing when invoked.
     */
    override fun invoke() {}
}
