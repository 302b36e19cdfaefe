/*
 * Helpers that add and remove fragments with synchronous commits that allow state loss. The attach
 * listener wraps a lambda in lifecycle callbacks. Removal is skipped once the manager's state is
 * saved, while adding still commits in that case.
 */
package com.ixlevia.photostudio.utils

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Passing false means only fragments attached directly to this manager reach the lambda, not
 * fragments nested in their child managers.
 */
inline fun FragmentManager.addFragmentAttachListener(crossinline onFragmentAttached: (Fragment) -> Unit) =
    registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
            super.onFragmentAttached(fm, f, context)
            onFragmentAttached(f)
        }
    }, false)

/**
 * When state is already saved, nothing happens and the fragment stays attached; otherwise it is
 * removed before returning.
 */
inline fun FragmentManager.removeFragmentIfNotSaved(fragment: Fragment) {
    if (!isStateSaved) {
        beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }
}

/**
 * Adds and removes the option panels that a fragment stacks in its child fragment manager.
 */
object FragmentManagerUtils {
    @JvmStatic
    fun addFragment(fragmentManager: FragmentManager, containerId: Int, fragment: Fragment, tag: String?) {
        fragmentManager.beginTransaction()
            .add(containerId, fragment, tag)
            .commitNowAllowingStateLoss()
    }

    @JvmStatic
    fun removeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.removeFragmentIfNotSaved(fragment)
    }
}
