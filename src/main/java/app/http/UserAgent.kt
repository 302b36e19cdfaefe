/*
 * Builds the user agent on every read as kvadai/ plus version, then platform name, account id and
 * project id in parentheses, from the KvadAI values.
 */
package app.http

import ai.selmevio.client.KvadAI

object UserAgent {

    val userAgent: String
        get() {
            val manager = KvadAI
            return "kvadai/" + manager.version + " (" + PlatformName.platformName + "; " + manager.accountId + "/" + manager.projectId + ")"
        }
}
