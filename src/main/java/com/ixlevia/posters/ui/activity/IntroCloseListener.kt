/*
 * Provides an IntroListener whose show and close callbacks do nothing.
 */
package com.ixlevia.posters.ui.activity

import intro.IntroListener

class IntroCloseListener : IntroListener {

    override fun onShown() {
        // do nothing
    }

    override fun onClose() {
        // do nothing
    }

}
