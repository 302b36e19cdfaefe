/*
 * Picks a mediation adapter from a backfilling response and starts it. Construction builds an
 * event forwarder and then runs initBackfilling, which keeps only the configs whose package and
 * class name resolve to a loadable class. It then runs initMediation, which instantiates the
 * config at the shared mediationIndex, merges the ad manager's wrapper parameters into that
 * config's parameters and initializes the adapter with the forwarder. Each failure on the way is
 * reported to internalActionTracker as a failed ad load (302 when a class cannot be used, 303 when
 * no config is left) and logged through VisxLogger. FallbackChecker separately decides whether a
 * raw fallback JSON string holds any mediation entries.
 */
package visx.backfill

import adapter.MediationAdapter
import admanager.AdManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import ad.params.AppPackageResolver
import com.yoc.visx.sdk.adview.tracker.ActionTracker
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel
import logging.VisxLogger
import mediation.MediationEventForwarder
import mediationdata.BackfillingResponse
import mediationdata.MediationConfig
import org.json.JSONException
import tracking.InternalActionTracker

/**
 * All setup happens in the constructor: mediationList is filled from the response, and
 * mediationAdapter ends up holding the adapter that initMediation started, or stays null when none
 * could be started.
 */
class BackfillingMediationHandler {

    var mediationAdapter: MediationAdapter? = null
    val mediationList: MutableList<MediationConfig> = ArrayList()
    val eventForwarder: MediationEventForwarder
    val backfillingResponse: BackfillingResponse
    val manager: AdManager
    val internalActionTracker: InternalActionTracker

    /**
     * The fields are assigned first because initBackfilling and the reporting methods read
     * manager, backfillingResponse and internalActionTracker; when the constructor returns, either
     * an adapter has been initialized or a failure has been reported.
     */
    constructor(backfillingResponse: BackfillingResponse, manager: AdManager, internalActionTracker: InternalActionTracker, actionTracker: ActionTracker) {
        this.manager = manager
        this.backfillingResponse = backfillingResponse
        this.internalActionTracker = internalActionTracker
        eventForwarder = MediationEventForwarder(
            internalActionTracker,
            actionTracker,
            manager
        )
        // eventForwarder must be assigned before initBackfilling, because initMediation passes it
        // to the adapter's initialize.
        onInit()
        initBackfilling(manager.context)
    }

    /**
     * Reports code 302 with a fixed message; initMediation calls it when the loaded class is not a
     * MediationAdapter, so this path also covers classes that exist but have the wrong type.
     */
    fun reportClassNotFound() {
        val msg = "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with YOC for additional support."
        internalActionTracker.onAdLoadingFailed(
            manager,
            msg,
            302,
            true
        )
        VisxLogger.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            "BackfillingMediationHandler",
            msg,
            VisxLogLevel.WARNING,
            "initMediation()",
            manager
        )
    }

    fun initBackfilling(context: Context) {
        // A failure inside checkMediationClasses is only logged; configs added before it stay in
        // mediationList, and initMediation still runs on them afterward.
        try {
            // Null mediations leave mediationList empty, which ends in the no-ad report in
            // initMediation.
            backfillingResponse.mediations?.let {
                checkMediationClasses(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("VISX_SDK --->", "BackfillingResponse parsing issue: ", e)
        }
        initMediation(context)
    }

    /**
     * Adds the wrapper parameters of the ad manager to the mediation parameters
     */
    fun addWrapperParameters(configParameters: MediationConfig) {
        // Nothing is merged when the config has no parameter map.
        configParameters.parameters?.let {
            val wrapParameters = manager.wrapperParameters

            // These entries are set before the copy, so the config receives wrapperType,
            // wrapperVersion and auid, plus bi when the package name resolves.
            wrapParameters["wrapperType"] = "visx_sdk_android"
            wrapParameters["wrapperVersion"] = "null"
            wrapParameters["auid"] = manager.auid
            try {
                wrapParameters["bi"] =
                    AppPackageResolver.resolvePackageName(manager.context)
            } catch (e: PackageManager.NameNotFoundException) {
                // On NameNotFoundException the bi entry is left as it was in wrapParameters, and
                // the merge below still happens.
                Log.e(
                    "VISX-SDK",
                    "App package cannot be obtained for mediation parameter -> " + e.message
                )
            }
            // putAll overwrites any config parameter that shares a key with a wrapper entry, so
            // the wrapper values win.
            configParameters.parameters?.putAll(wrapParameters)
        }
    }

    /**
     * Like reportClassNotFound, this reports code 302 with the same fixed message, but the remote
     * log carries the caller's error text and method name instead.
     */
    fun logError(error: String, method: String) {
        val msg = "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with YOC for additional support."
        internalActionTracker.onAdLoadingFailed(
            manager,
            msg,
            302,
            true
        )
        VisxLogger.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            TAG,
            error,
            VisxLogLevel.WARNING,
            method,
            manager
        )
    }

    /**
     * Checks if the mediation classes exists in project and if so,
     * add them to the mediationList
     * @param adapters the mediation configs to check
     */
    fun checkMediationClasses(adapters: List<MediationConfig?>) {
        // Response order is kept, so mediationIndex counts positions in this filtered list, not in
        // the response.
        for (cnt in adapters.indices) {
            val adapter = adapters[cnt]
            if (adapter == null) {
                VisxLogger.logDebug("Mediation Adapter in Mediation List on position $cnt is NULL")
                continue
            }
            // With packageName "a.b" and className "X" this gives "a.b.X"; if either part is null
            // or empty, the name is empty, the lookup below fails and the entry is dropped.
            val className = buildClassName(adapter.packageName, adapter.className)
            if (!isClassFound(className)) {
                VisxLogger.logDebug("Class for package: " + adapter.packageName + " with className " + adapter.className + " not found")
                continue
            }
            mediationList.add(adapter)
        }
    }

    /**
     * The check creates and discards an instance through the no-argument constructor, so a class
     * that exists but cannot be instantiated, such as an abstract one or one without an accessible
     * constructor, counts as not found. Exceptions other than the three caught here propagate out
     * of this method.
     */
    private fun isClassFound(classPath: String): Boolean {
        try {
            Class.forName(classPath).newInstance()
        } catch (e: InstantiationException) {
            VisxLogger.log(LogType.CONSOLE_REMOTE_LOGGING, TAG, " InstantiationException: $e", VisxLogLevel.WARNING, "isClassFound()", manager)
            return false
        } catch (e: IllegalAccessException) {
            VisxLogger.log(LogType.CONSOLE_REMOTE_LOGGING, TAG, " IllegalAccessException: $e", VisxLogLevel.WARNING, "isClassFound()", manager)
            return false
        } catch (e: ClassNotFoundException) {
            VisxLogger.log(LogType.CONSOLE_REMOTE_LOGGING, TAG, " ClassNotFoundException: $e", VisxLogLevel.WARNING, "isClassFound()", manager)
            return false
        }
        return true
    }

    /**
     * Called during construction; does nothing
     */
    fun onInit() {}

    /**
     * Uses at most one config per call; it never falls through to the next entry when the chosen
     * one fails.
     */
    fun initMediation(context: Context) {

        var adapterConfig: MediationConfig? = null
        // mediationIndex lives in the companion, so every handler shares it. With two usable
        // configs and an index of 2, the index resets to 0, but this call still reports no ad; the
        // reset only affects later calls.
        if (mediationList.size > mediationIndex) {
            adapterConfig = mediationList[mediationIndex]
        } else {
            mediationIndex = 0
        }
        // Reached when the filtered list is empty or the index is past its end, and reported as
        // code 303.
        if (adapterConfig == null) {
            val msg =
                "VIS.X: Mediation was activated, but there is no ad to show."
            internalActionTracker.onAdLoadingFailed(
                manager,
                msg,
                303,
                true
            )
            VisxLogger.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                TAG,
                msg,
                VisxLogLevel.DEBUG,
                "initMediation()",
                manager
            )
        } else {
            try {
                if (adapterConfig.className != null) {
                    VisxLogger.log(
                        LogType.REMOTE_LOGGING,
                        TAG,
                        adapterConfig.className,
                        VisxLogLevel.DEBUG,
                        "initMediation()",
                        manager
                    )
                }
                // A fresh instance is created by reflection here; the one built during
                // checkMediationClasses was not kept.
                val adapterClass = adapterConfig.className.let {
                    Class.forName(
                        buildClassName(adapterConfig.packageName, adapterConfig.className))
                }.newInstance()
                // Parameters are merged before initialize so the adapter receives them.
                // mediationAdapter is assigned before initialize, so it is already set while
                // initialize runs.
                if (adapterClass is MediationAdapter) {
                    addWrapperParameters(adapterConfig)
                    mediationAdapter = adapterClass
                    mediationAdapter?.initialize(
                        adapterConfig.parameters,
                        context,
                        eventForwarder
                    )
                } else {
                    reportClassNotFound()
                }
            } catch (e: InstantiationException) {
                // Each reflection failure logs its own text, but all of them share the 302 report
                // made by logError.
                logError(" InstantiationException: $e", "initMediation()")
            } catch (e: IllegalAccessException) {
                logError(" IllegalAccessException: $e", "initMediation()")
            } catch (e: ClassNotFoundException) {
                logError(" ClassNotFoundException: $e", "initMediation()")
            }
        }
    }

    companion object {
        private val TAG = BackfillingMediationHandler::class.java.simpleName
        /**
         * Shared by all handlers, and set back to 0 by initMediation when it is past the end of
         * the list.
         */
        var mediationIndex = 0

        /**
         * Joins the package and class with a dot. When either part is null or empty, it logs at
         * debug level and returns an empty string.
         */
        fun buildClassName(classPackage: String?, className: String?): String {
            if (classPackage.isNullOrEmpty() || className.isNullOrEmpty()) {
                VisxLogger.logDebug("Class package and/or className null or empty | classPackage value: $classPackage className value: $className")
                return ""
            }
            return "$classPackage.$className"
        }
    }

    /**
     * FallbackChecker
     *
     * Util class to check if fallback is empty
     *
     */

    object FallbackChecker {
        /**
         * Parses first, so malformed JSON goes to the catch and counts as empty. Well-formed input
         * counts as empty when it is exactly "{}" or its mediation list is null or empty. For
         * example, an array whose entries all fail to parse yields an empty list and therefore
         * true.
         */
        fun isFallbackEmpty(manager: AdManager?, fallback: String): Boolean {
            return try {
                val fallbackResponse = MediationJsonParser.parseBackfillingResponse(fallback)

                (fallback == "{}" ||
                        fallbackResponse.mediations.isNullOrEmpty())
            } catch (e: JSONException) {
                e.printStackTrace()
                // manager is only dereferenced on this error path, where the !! throws
                // NullPointerException if it is null; callers passing null depend on fallback
                // being valid JSON.
                VisxLogger.log(
                    LogType.CONSOLE_REMOTE_LOGGING,
                    TAG,
                    e.message ?: "",
                    VisxLogLevel.WARNING,
                    "isFallbackEmpty()",
                    manager!!
                )
                true
            }
        }

        private const val TAG = "BackfillingMediationHandler"
    }
}
