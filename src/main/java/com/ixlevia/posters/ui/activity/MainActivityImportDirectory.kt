/*
 * Imports styles from the directory named in the intent's extras, then refreshes the activity's
 * view model styles.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import com.ixlevia.posters.utils.StyleTools

private suspend fun importChosenDirectory(intent: Intent, activity: MainActivity) {
    // Throws if extras or "chosenDir" is missing.
    val chosenDir = intent.extras!!.getString("chosenDir")!!

    StyleTools.importStyles(chosenDir)
    MainActivity.getMainViewModelOf(activity).refreshStyles()
}
