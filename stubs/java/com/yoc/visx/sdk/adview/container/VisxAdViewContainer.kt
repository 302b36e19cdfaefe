// Stand-in for the VIS.X ad SDK's ad container (YOC, vendored in com/yoc/visx), whose core is
// not in the tree and which no registry serves. It holds no ad; the SDK's modal screens move it.
package com.yoc.visx.sdk.adview.container

import android.content.Context
import android.widget.RelativeLayout

open class VisxAdViewContainer(context: Context) : RelativeLayout(context) {
    private var modalViewCallback: ModalViewCallback? = null

    fun interface ModalViewCallback {
        fun onModalClosed()
    }

    fun setModalViewCallback(callback: ModalViewCallback?) {
        modalViewCallback = callback
    }

    /** The ad is closed: its views go. */
    fun close() {
        removeAllViews()
    }

    /** Back from an expanded state; this container never expands. */
    fun collapse() {
    }
}
