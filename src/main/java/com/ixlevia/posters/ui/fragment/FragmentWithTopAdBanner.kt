/*
 * Shows an ad banner in the activity's top_ad_layout while this fragment's view exists, and only
 * when its arguments set ARG_SHOW_AD_BANNER. Subclasses get this behaviour by passing their layout
 * through the matching constructor.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.posters.R

open class FragmentWithTopAdBanner : Fragment {

  private var showBanner = false

  constructor() : super()

  constructor(contentLayoutId: Int) : super(contentLayoutId)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both absent arguments and an absent key give false, so the banner is off by default.
    showBanner = arguments?.getBoolean(ARG_SHOW_AD_BANNER, false) ?: false
  }

  override fun onDestroyView() {
    if (showBanner) {
      // The banner is hidden before the view is torn down, so the activity must still be attached.
      ActivityTracker.hideAdBanner(requireActivity(), null, R.id.top_ad_layout)
    }
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    if (showBanner) {
      ActivityTracker.showAdBanner(requireActivity(), null, R.id.top_ad_layout)
    }
  }

  companion object {
    const val ARG_SHOW_AD_BANNER = "ARG_SHOW_AD_BANNER"
  }

}
