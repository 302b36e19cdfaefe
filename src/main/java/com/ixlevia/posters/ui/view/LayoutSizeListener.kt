package com.ixlevia.posters.ui.view

import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class LayoutSizeListener(
    private val ref: Ref.ObjectRef<Int?>,
    private val controller: StyleController
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The first pass only records the size; a later pass finishes once the size differs or
        // every page has loaded.
        if (ref.element == null) {
            ref.element = controller.sizeProvider.get()
        } else if (ref.element != controller.sizeProvider.get() ||
            controller.loadedPageCount == controller.pageCount) {
            controller.recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            controller.onLayoutReady()
        }
    }
}
