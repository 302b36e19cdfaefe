/*
 * Abstracts where the current language code and time zone ID come from.
 */
package app.locale

interface LocaleProvider {
    val language: String
    val timeZoneId: String
}
