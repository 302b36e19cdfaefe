/*
 * Provides the fixed platform name "Android", which the user agent string embeds.
 */
package app.http

object PlatformName {

    val platformName: String
        get() = "Android"
}
