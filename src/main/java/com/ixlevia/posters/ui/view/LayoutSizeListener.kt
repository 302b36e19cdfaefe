/*
 * Records the view pager height on the first global layout. On a later layout, if the height has
 * changed or the number of attached StylePageFragment instances equals the adapter's item count,
 * it unregisters itself and updates the layout height.
 */
package com.ixlevia.posters.ui.view

import android.view.ViewTreeObserver
import com.ixlevia.posters.ui.fragment.StylePageFragment
import kotlin.jvm.internal.Ref

class LayoutSizeListener(
    private val ref: Ref.ObjectRef<Int?>,
    private val controller: StyleController
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (ref.element == null) {
            ref.element = controller.viewPager.height
        } else if (ref.element != controller.viewPager.height ||
            controller.activity.supportFragmentManager.fragments.count { it is StylePageFragment } == controller.getPagerAdapter()?.itemCount) {
            controller.viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
            controller.updateLayoutHeight()
        }
    }
}
