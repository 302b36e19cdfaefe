package app.ui.callbacks

import com.ixlevia.posters.data.style.StyleBase

/**
 * Style callback.
 */
interface StyleListener {
    /**
     * Handles the start of a style change.
     */
    fun onStyleStart()

    /**
     * Handles application of a style.
     *
     * @param cookie The applied style.
     */
    fun onStyleApplied(cookie: StyleBase)
}
