/*
 * Callback that is handed the new Int when a value changes.
 */
package com.ixlevia.photostudio.visual.fragment

interface OnIntValueListener {
    fun onIntValueChanged(value: Int)
}
