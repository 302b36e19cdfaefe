/*
 * Suspends while the activity's main view model loads its styles.
 */
package com.ixlevia.posters.ui.activity

private suspend fun loadMainViewModelStyles(activity: MainActivity) {
    MainActivity.getMainViewModelOf(activity).loadStyles()
}
