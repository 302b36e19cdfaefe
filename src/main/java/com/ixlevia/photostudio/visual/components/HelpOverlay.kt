package com.ixlevia.photostudio.visual.components

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import co.mobiwise.materialintro.MaterialIntroListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import java.util.UUID

/**
 * One-time help overlays of the text editor's screens: the help text over the screen, focused on
 * [target] when there is one, dismissed by a tap that also tells [listener].
 */
object HelpOverlay {
    @JvmStatic
    fun show(activity: Activity?, target: View?, @StringRes text: Int, listener: MaterialIntroListener?): MaterialIntroView? {
        if (activity == null || activity.isFinishing) return null
        return MaterialIntroView.Builder(activity)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .setInfoText(activity.getString(text))
            .setTarget(target)
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setListener(listener)
            .show()
    }
}
