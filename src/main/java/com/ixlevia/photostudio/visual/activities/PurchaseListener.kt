/*
 * Passes completed billing purchases on to the text editor. A purchase counts only if it succeeded
 * and the activity is not gone. The fragment in the fragment layout is notified only if it is a
 * TextOptionsFragment. Start events are ignored.
 */
package com.ixlevia.photostudio.visual.activities

import com.ixlevia.posters.R
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.visual.fragment.TextOptionsFragment
import app.context.StudioLib

internal class PurchaseListener(private val activity: TextEditorActivity) : BillingManager.PurchaseListener {
    override fun onStarted() {
        
    }

    override fun onComplete(purchasedSkuList: MutableList<String>, isPurchased: Boolean) {
        if (!StudioLib.isActivityGone(activity) && isPurchased) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
            if (fragment is TextOptionsFragment) {
                fragment.onPackagePurchased()
            }
        }
    }
}
