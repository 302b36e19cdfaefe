package com.ixlevia.posters.ui.activity

/**
 * Delegates to MainActivity.setupBillingManagerFor. Nothing here suspends itself.
 */
private suspend fun setupBilling(activity: MainActivity) {
    MainActivity.setupBillingManagerFor(activity)
}
