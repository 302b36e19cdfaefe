/*
 * Shows a store dialog through SimpleDialog. Any dialog already reported as showing is first
 * removed by its fragment tag. Then a new dialog is built from a formatted message with the store
 * name linked to the store link, and it is shown on the given activity.
 */
package app.packs.install

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R


object StoreDialogHelper {

    @JvmStatic
    fun dismissSimpleDialog(activity: Activity) {
        (activity as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
            val dialog = fragmentManager
                .findFragmentByTag("SimpleDialog")
            if (dialog != null) {
                // Committing now finishes the removal before a new dialog is shown. Allowing state
                // loss avoids a throw when the activity state is already saved.
                fragmentManager.beginTransaction().remove(dialog).commitNowAllowingStateLoss()
            }
        }
    }

    fun showStoreDialog(activity: Activity, store: String, storeLink: String) {
        if (SimpleDialog.isShowing()) {
            dismissSimpleDialog(activity)
        }
        val message = activity.resources.getString(R.string.storeDialogMessage, store)
        SimpleDialog.newBuilder()
            .setLink(message, store, storeLink)
            .setPositiveTextId(R.string.storeDialogButton)
            .build()
            .show(activity)
    }
}
