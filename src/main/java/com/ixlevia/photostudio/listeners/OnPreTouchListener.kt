/*
 * Pre-touch outcome values: skipped, handled, or defer to super.
 */
package com.ixlevia.photostudio.listeners

interface OnPreTouchListener {
    enum class State {
        SKIPPED, HANDLED, CALL_SUPER
    }
}
