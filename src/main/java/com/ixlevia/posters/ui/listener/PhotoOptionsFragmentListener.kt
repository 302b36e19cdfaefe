/*
 * Callback through which a photo options screen reports the chosen option, dismissal included.
 */
package com.ixlevia.posters.ui.listener

interface PhotoOptionsFragmentListener {

    enum class Option {
        DISMISSED,
        DEFAULT,
        GALLERY,
        TUNE,
        FILTERS,
        SHADOW
    }

    fun onOptionSelected(type: Option)
}
