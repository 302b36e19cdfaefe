/*
 * Reports the JVM's current default language and time zone ID, read again on every access rather
 * than cached.
 */
package app.locale

import java.util.Locale
import java.util.TimeZone

class DefaultLocaleProvider : LocaleProvider {

    override val language: String
        get() = Locale.getDefault().language
    override val timeZoneId: String
        get() = TimeZone.getDefault().id
}
