/*
 * Shows the images already held by the shared PixabayViewModel instead of running a search,
 * reusing the parent's grid, adapter and clicks; because observeLiveData skips super, no search,
 * loading, error or rate-limit observers are attached.
 */
package com.ixlevia.pixabay.fragment

import android.os.Bundle

class RecentImageFragment : SelectImageFragment() {

    override var saveRecent: Boolean = true

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): RecentImageFragment {
            val fragment = RecentImageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun observeLiveData() {
        viewModelPixabay.images.observe(viewLifecycleOwner) {
            if (isShowBackIcon()) {
                adapter.setItems(backButtonList + it)
            } else {
                adapter.setItems(it)
            }
        }

        viewModelPixabay.imageIdChanges.observe(viewLifecycleOwner) {
            adapter.setSelectedImageId(it)
        }
    }
}
