/*
 * Reads and writes one consent flag in shared preferences, and reports false when nothing has been
 * stored yet.
 */
package app.consent

import android.content.SharedPreferences

open class ConsentPreferences(open val sharedPreferences: SharedPreferences) {

    open fun isConsentGiven(): Boolean {
        return sharedPreferences.getBoolean(KEY_IS_CONSENT_GIVEN, false)
    }

    open fun setConsentGiven(isConsentGiven: Boolean) {
        // apply() changes the in-memory value at once and writes it to disk in the background.
        sharedPreferences.edit()
            .putBoolean(KEY_IS_CONSENT_GIVEN, isConsentGiven)
            .apply()
    }

    companion object {
        private const val KEY_IS_CONSENT_GIVEN = "CRTO_ConsentGiven"
    }
}
