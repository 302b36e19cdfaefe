package app.http

import ai.selmevio.client.KvadAI

object UserAgent {

    val userAgent: String
        get() {
            val manager = KvadAI
            // Rebuilt on every read, e.g. "kvadai/<version> (Android; <account>/<project>)".
            return "kvadai/" + manager.getVersion() + " (" + PlatformName.platformName + "; " + manager.getAccountId() + "/" + manager.getProjectId() + ")"
        }
}
