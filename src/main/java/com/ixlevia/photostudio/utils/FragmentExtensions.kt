/*
 * FragmentManager extensions that swap fragments in a container, register lifecycle listeners and
 * remove a fragment. A replacement either commits at once with no back-stack entry, or is queued
 * and adds a back-stack entry. Each listener helper registers its callbacks non-recursively, so
 * only fragments owned directly by this manager are reported.
 */
package com.ixlevia.photostudio.utils

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The commit runs synchronously and is allowed after state is saved, so the fragment is in place
 * on return but the change can be lost if the host is restored.
 */
fun FragmentManager.replaceFragment(id: Int, fragment: Fragment, tag: String?) {
    beginTransaction()
        .replace(id, fragment, tag)
        .commitNowAllowingStateLoss()
}

/**
 * The tag is the class's canonical name, which is null for anonymous or local classes.
 */
fun FragmentManager.replaceFragmentByClassName(id: Int, fragment: Fragment) {
    replaceFragmentWithBackStack(id, fragment, fragment.javaClass.canonicalName)
}

/**
 * commit() is asynchronous and throws if state is already saved; the back-stack entry lets Back
 * restore the previous fragment.
 */
fun FragmentManager.replaceFragmentWithBackStack(id: Int, fragment: Fragment, tag: String?) {
    beginTransaction()
        .replace(id, fragment, tag)
        .addToBackStack(null)
        .commit()
}

fun FragmentManager.addFragmentAttachedListener(onFragmentAttached: (Fragment) -> Unit) {
    registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
            super.onFragmentAttached(fm, f, context)
            onFragmentAttached.invoke(f)
        }
    }, false)
}

fun FragmentManager.addFragmentDestroyedListener(onFragmentDestroyed: (FragmentManager, Fragment) -> Unit) {
    registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            super.onFragmentDestroyed(fm, f)
            // Skips destructions that happen while the manager itself is being destroyed, so the
            // listener only sees fragments removed from a live manager.
            if (!fm.isDestroyed) {
                onFragmentDestroyed.invoke(fm, f)
            }
        }
    }, false)
}

fun FragmentManager.addFragmentViewCreatedListener(onFragmentViewCreated: (Fragment) -> Unit) {
    registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState)
            onFragmentViewCreated.invoke(f)
        }
    }, false)
}

fun FragmentManager.removeFragmentIfStateAllows(fragment: Fragment) {
    // Once state is saved the removal is skipped, so the fragment stays; otherwise it is removed
    // immediately.
    if (!isStateSaved) {
        beginTransaction().remove(fragment)
            .commitNowAllowingStateLoss()
    }
}
