/*
 * Fragment lifecycle callbacks that report each created or destroyed fragment, except Glide's
 * SupportRequestManagerFragment. For each one, they write a line to the app Logger and send a
 * Firebase Analytics event named fragment_created or fragment_destroyed, with the fragment's
 * simple class name as fragment_name. Both hooks follow the same order: check the type, take the
 * name, log locally, then log to Firebase. They have an effect only once they are registered with
 * a FragmentManager.
 */
package com.ixlevia.posters.utils

import analytics.EventParams
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.google.firebase.analytics.FirebaseAnalytics
import logging.Logger

/**
 * Logs Firebase Analytics events whenever a [Fragment] is created or destroyed.
 *
 * [SupportRequestManagerFragment] instances (Glide internals) are excluded.
 */
internal class FragmentAnalyticsCallbacks : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        super.onFragmentCreated(fm, f, savedInstanceState)

        if (f !is SupportRequestManagerFragment) {
            // Uses the runtime class, so a subclass reports its own name rather than its parent's.
            val fragmentName = f::class.java.simpleName
            Logger.instance.log("fragment_created $fragmentName")

            // requireContext throws IllegalStateException if the fragment has no host at this
            // point.
            FirebaseAnalytics.getInstance(f.requireContext()).logEvent(
                "fragment_created",
                EventParams().apply { param("fragment_name", fragmentName) }.toBundle()
            )
        }
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        super.onFragmentDestroyed(fm, f)

        if (f !is SupportRequestManagerFragment) {
            val fragmentName = f::class.java.simpleName
            Logger.instance.log("fragment_destroyed $fragmentName")

            FirebaseAnalytics.getInstance(f.requireContext()).logEvent(
                "fragment_destroyed",
                EventParams().apply { param("fragment_name", fragmentName) }.toBundle()
            )
        }
    }
}
