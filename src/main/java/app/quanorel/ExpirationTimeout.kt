/*
 * Builds a Runnable that checks, at run time, whether the ad was already rendered. If it was, the
 * Runnable logs the expiry and reports a load failure with code 501 to the ad manager's tracker.
 */
package app.quanorel

import app.quanorel.logging.VisxLogger
import app.quanorel.manager.AdManager
import app.quanorel.tracker.InternalActionTracker
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel

/**
 * Reports an expired impression once the expiration timeout has passed for an already rendered ad.
 */
class ExpirationTimeout {
    companion object {
        @JvmField
        var state: Int = -1

        @JvmStatic
        fun createExpirationRunnable(
            internalActionTracker: InternalActionTracker,
            adManager: AdManager,
        ): Runnable = Runnable { runExpiration(internalActionTracker, adManager) }

        @JvmStatic
        fun runExpiration(
            internalActionTracker: InternalActionTracker,
            adManager: AdManager,
        ) {
            // An ad that has not been rendered yet is left alone, so running this before rendering
            // reports nothing.
            if (internalActionTracker.rendered) {
                VisxLogger.log(
                    LogType.CONSOLE_REMOTE_LOGGING,
                    "ExpirationTimeoutUtil",
                    "AdViewHasExpired",
                    VisxLogLevel.NOTICE,
                    "startExpirationTimeout",
                    adManager,
                )
                val tracker = adManager.getTracker()
                tracker.onAdLoadingFailed(
                    adManager,
                    "VIS.X: Ad has been rendered but impression is already expired. Please make sure to display called ads within expiration timeout. Get in touch with YOC additional support.",
                    501,
                    true,
                )
            }
        }
    }
}
