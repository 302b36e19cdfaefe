package com.ixlevia.photostudio.visual.fragment

/**
 * No-op callback used by TextOptionsFragment.onSoftKeyboardClosed.
 */
internal object SoftKeyboardClosedNoOp : () -> Unit {
    /**
     * The body is empty, so this callback does nothing when invoked.
     */
    override fun invoke() {}
}
