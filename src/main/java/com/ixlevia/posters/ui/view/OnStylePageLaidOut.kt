/*
 * Runs once the style page is laid out: it refreshes layer selection, then either opens the audio
 * settings dialog when the launching intent requests it, or starts playback without animation.
 */
package com.ixlevia.posters.ui.view

import android.os.Bundle
import com.ixlevia.posters.R
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.ui.dialogues.AudioSettingsDialogFragment

internal fun onStylePageLaidOut(controller: StyleAnimationController) {
    controller.styleLayout.refreshLayerSelection()
    if (controller.activity.intent.getBooleanExtra("EXTRA_OPEN_MUSIC_DIALOG", false)) {
        // Resets the flag on the intent so that later layout passes start playback instead of
        // reopening the dialog.
        controller.activity.intent.putExtra("EXTRA_OPEN_MUSIC_DIALOG", false)
        val bundle = AudioCookie.putIntoBundle(Bundle(), controller.style.audio)
        val dlg = AudioSettingsDialogFragment.newInstance(bundle, R.style.FragmentDialogTheme, controller.audioSettingsCallback)
        val fm = controller.activity.supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.addToBackStack(AudioSettingsDialogFragment::class.java.simpleName)
        dlg.show(fragmentTransaction, AudioSettingsDialogFragment::class.java.simpleName)
    } else {
        controller.playAnimation(false)
    }
}
