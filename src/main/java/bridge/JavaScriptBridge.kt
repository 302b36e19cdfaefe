/*
 * Receives calls from ad creative JavaScript in the ad web view and turns them into actions on the
 * placement's AdManager: closing, expanding, resizing, size and position queries, landing pages,
 * calendar and picture requests, sticky and branded takeover display, and video tracking. Most
 * entry points first check the active flag, which only disable() clears and nothing here sets
 * back, so a disabled bridge answers queries with an empty string and ignores commands. Calls
 * depend on each other through shared fields: setResizeProperties creates the ResizeHandler that
 * resize() and close() use, and getMaxSize records the maxima that visxSetPlacementDimension
 * compares against. Results reach the creative as returned JSON strings or through the web view's
 * sendError, sendWarning and sendResponse calls.
 */
package bridge

import admanager.AdManager
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import calendar.CalendarEventCreator
import close.CloseButtonHelper
import com.yoc.visx.sdk.adview.modal.VisxLandingPageModal
import com.yoc.visx.sdk.logger.LogType
import com.yoc.visx.sdk.logger.VisxLogLevel
import com.yoc.visx.sdk.mraid.properties.MraidProperties
import com.yoc.visx.sdk.util.CreativeSizeModifier
import com.yoc.visx.sdk.util.JSONEnv
import handlers.ExpandHandler
import handlers.PlacementLoader
import handlers.ResizeHandler
import handlers.VideoHandler
import handlers.VisxUnloader
import layout.PlacementUpdater
import layout.ScreenUtils
import layout.ViewLayoutHelper
import logging.VisxLogger
import media.AudioVolumeHelper
import orientation.OrientationUtils
import picture.StorePictureTask
import properties.ExitAlertData
import properties.ExpandProperties
import properties.ResizeProperties
import sticky.BrandedTakeoverSticky
import sticky.ScrollEventHelper
import sticky.StickyManager
import storage.StorageUtils
import app.quanorel.LocationHolder
import app.quanorel.ParseUtils
import webview.AdWebView

/**
 * JavaScript interface through which MRAID ad content calls into the VIS.X SDK.
 *
 * @param manager The AdManager instance of the placement.
 * @see MraidBridge
 */
class JavaScriptBridge(private val manager: AdManager) : MraidBridge {

    /**
     * Gate read by most entry points; starts true and is only ever set to false, by disable().
     */
    private var active = true
    /**
     * Stays null until the first valid setResizeProperties call creates it, so resize() before
     * that only logs and close() in RESIZED state does nothing.
     */
    private var resizeHandler: ResizeHandler? = null
    /**
     * Mirrors useCustomClose from the latest setExpandProperties call; positionCloseButton hides
     * the standard close button while this is true.
     */
    private var customCloseEnabled = false
    /**
     * Density-independent maxima stored by each getMaxSize call; both stay 0 until then, so
     * visxSetPlacementDimension treats any positive size as exceeding them.
     */
    private var maxWidth = 0
    private var maxHeight = 0
    /**
     * Non-null only after the creative enabled an exit alert; openInBrowser then routes the URL
     * through PlacementLoader.loadWithExitAlert instead of PlacementLoader.load.
     */
    private var exitAlertData: ExitAlertData? = null
    /**
     * Replaced by each non-empty setLandingPageURLs call and only read through getLandingPageUrls.
     */
    private var landingPageUrls: List<String>? = null
    /**
     * Created by the first visxShowBrandedTakeoverSticky call that passes the state checks and
     * reused afterwards, so html and size passed in later calls are not applied.
     */
    private var brandedTakeover: BrandedTakeoverSticky? = null

    /** Handles placement dimension and effect operations. */
    val placementHandler = PlacementHandler()

    /** Disables the bridge, rendering all methods non-operational. */
    fun disable() {
        active = false
    }

    /**
     * Ignores the call when inactive or when either the web view or the placement view is missing;
     * otherwise reports an error for an already HIDDEN ad or closes according to the current MRAID
     * state.
     */
    @JavascriptInterface
    override fun close() {
        if (!active) return
        val adView = manager.webView
        val placementView = manager.placementView
        if (adView == null || placementView == null) return

        // Null when setResizeProperties never succeeded, which makes the RESIZED branch below a
        // no-op.
        val handler = resizeHandler

        if (manager.mraidState == MraidProperties.State.HIDDEN) {
            manager.webView?.sendError("Ad already closed", "mraid.close()")
        } else {
            // Interstitials notify trackers before closing: the primary tracker only gets
            // will-be-closed, the secondary tracker gets both will-be-closed and ad closed.
            if (manager.isInterstitial) {
                manager.tracker().onInterstitialWillBeClosed()
                manager.secondaryTracker
                    .onInterstitialWillBeClosed()
                manager.secondaryTracker
                    .onAdClosed()
            }
            val state = manager.mraidState
            // EXPANDED collapses through ExpandHandler, RESIZED delegates to the resize handler,
            // DEFAULT clears the manager state and resets the close button; any other state takes
            // no action here.
            when (state) {
                MraidProperties.State.EXPANDED -> ExpandHandler.collapse(manager)
                MraidProperties.State.RESIZED -> handler?.close()
                MraidProperties.State.DEFAULT -> {
                    manager.clearState()
                    CloseButtonHelper.reset(manager)
                }
                else -> {}
            }
        }
        // Runs after both branches, so even a rejected close on a HIDDEN ad triggers a layout
        // update.
        manager.updateLayout()
    }

    /**
     * Null arguments become empty strings before CalendarEventCreator is constructed; the instance
     * is not stored by the bridge.
     */
    @JavascriptInterface
    override fun createCalendarEvent(
        eventId: String?,
        description: String?,
        location: String?,
        summary: String?,
        start: String?,
        end: String?,
        status: String?,
        transparency: String?,
        recurrence: String?,
        reminder: String?
    ) {
        if (active && manager.webView != null) {
            CalendarEventCreator(
                adManager = manager,
                eventId = eventId ?: "",
                description = description ?: "",
                location = location ?: "",
                summary = summary ?: "",
                start = start ?: "",
                end = end ?: "",
                status = status ?: "",
                transparency = transparency ?: "",
                recurrence = recurrence ?: "",
                reminder = reminder ?: ""
            )
        } else {
            // Reached only when the bridge is inactive or the web view is null; the parameter
            // values themselves are not inspected here.
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidCreateCalenderFailed : JavaScriptBridge is not active OR some or all properties " +
                    "for mraid.createCalendarEvent() are not valid",
                VisxLogLevel.INFO,
                "createCalendarEvent",
                manager
            )
        }
    }

    /** Clears the exit alert data. */
    fun clearExitAlertData() {
        exitAlertData = null
    }

    /**
     * When inactive, only a remote NOTICE log is written and the creative receives no error.
     */
    @JavascriptInterface
    override fun expand() {
        if (!active) {
            VisxLogger.log(
                logType = LogType.REMOTE_LOGGING,
                cls = "JavaScriptBridge",
                msg = "MraidExpandFailed Error: JavaScriptBridge is not active",
                level = VisxLogLevel.NOTICE,
                method = "expand",
                adManager = manager
            )
            return
        }

        val webView = manager.webView
        val handler = resizeHandler

        // Any one of these conditions rejects the call; for example a sticky ad in DEFAULT state,
        // or a banner that is already EXPANDED, goes to handleInvalidExpand.
        if (manager.isInterstitial || manager.isUniversal() ||
            manager.sticky || manager.mraidState == MraidProperties.State.EXPANDED ||
            manager.mraidState == MraidProperties.State.HIDDEN
        ) {
            handleInvalidExpand(webView)
            return
        }

        // The layout is updated before ExpandHandler.expand runs; the handler passed along is null
        // when no resize properties were set.
        manager.updateLayout()
        ExpandHandler.expand(manager, webView, handler)
    }

    /** Handles expansion requests from invalid state. */
    private fun handleInvalidExpand(webView: AdWebView?) {
        // Branch order decides the reported reason: universal wins over interstitial, and an ad
        // that is both sticky and EXPANDED reaches the sticky branch. The not-sticky branch is
        // only reached for EXPANDED or HIDDEN state, and records the rejection without sending an
        // error to the creative.
        when {
            manager.isUniversal() -> {
                ExpandHandler.reject(manager, "Cannot expand due to Ad is universal")
                webView?.sendError(
                    "Expand is not supported for Universal Creative",
                    "mraid.expand()"
                )
            }
            manager.isInterstitial -> {
                ExpandHandler.reject(manager, "Cannot expand due to Ad is interstitial")
                webView?.sendError(
                    "Expand is not supported for Interstitial Creative",
                    "mraid.expand()"
                )
            }
            !manager.sticky -> {
                ExpandHandler.reject(
                    manager,
                    "Cannot expand due to: Ad is already expanded or ad is closed"
                )
            }
            else -> {
                ExpandHandler.reject(manager, "Cannot expand due to Ad is sticky")
                webView?.sendError("Expand is not supported for Sticky creative", "mraid.expand()")
            }
        }
    }

    /**
     * Returns the argument unchanged, or an empty string when inactive.
     */
    @JavascriptInterface
    override fun getAbsoluteScreenSize(absoluteScreenSize: String?): String? {
        if (!active) return ""
        return absoluteScreenSize
    }

    /**
     * Builds JSON from OrientationUtils.getOrientation with "locked" fixed to false; trimIndent
     * strips the blank first and last lines and the shared indentation.
     */
    @JavascriptInterface
    fun getCurrentAppOrientation(): String {
        return if (active) {
            ("""
            {"orientation":"${OrientationUtils.getOrientation(manager.context())}", "locked": false}
            """.trimIndent())
        } else {
            ""
        }
    }

    /**
     * Needs an active bridge, a web view and an ad container; x and y come from
     * ScreenUtils.getAdPosition and width and height from ScreenUtils.getAdView, each called once
     * per field, giving for example { "x" : 0 , "y" : 120 , "width" : 320 , "height" : 50 }.
     */
    @JavascriptInterface
    override fun getCurrentPosition(): String {
        return if (active && manager.webView != null && manager.adContainer != null) {
            """
        { "x" : ${ScreenUtils.getAdPosition(manager).x} , "y" : ${ScreenUtils.getAdPosition(
                manager
            ).y} , "width" : ${ScreenUtils.getAdView(
                manager
            ).width} , "height" : ${ScreenUtils.getAdView(
                manager
            ).height} }
        """.trimIndent()
        } else {
            ""
        }
    }

    /**
     * Three outcomes: an empty string when inactive, "-1" when location is disabled or either
     * coordinate equals -999.9, otherwise JSON with lat, lon, provider as type, accuracy,
     * ageSeconds as lastfix and ipservice fixed to -1.
     */
    @JavascriptInterface
    fun getLocation(): String {
        return if (active) {
            if (LocationHolder.isEnabled &&
                LocationHolder.latitude != -999.9 &&
                LocationHolder.longitude != -999.9
            ) {
                """{"lat":${LocationHolder.latitude}, """ +
                    """"lon": ${LocationHolder.longitude}, """ +
                    """"type": "${LocationHolder.provider}", """ +
                    """"accuracy": ${LocationHolder.accuracy}, """ +
                    """"lastfix": ${LocationHolder.ageSeconds}, "ipservice": -1}"""
            } else {
                "-1"
            }
        } else {
            ""
        }
    }

    /**
     * Not a pure query: both branches overwrite maxWidth and maxHeight, and raw size mode also
     * changes the manager's current size, layout and jsonEnv. Returns an empty string when
     * inactive.
     */
    @JavascriptInterface
    override fun getMaxSize(): String {
        if (!active) return ""

        // Raw mode copies rawWidth and rawHeight into the current size, applies the raw layout,
        // reports toDp of the raw values and records API_RAW as the actual size modifier.
        return if (manager.isRawSizeMode) {
            manager.apply {
                currentWidth = rawWidth
                currentHeight = rawHeight
            }
            ViewLayoutHelper.applyRawSize(manager)
            maxWidth = ScreenUtils.toDp(manager.rawWidth, manager.context())
            maxHeight = ScreenUtils.toDp(manager.rawHeight, manager.context())
            manager.jsonEnv.put(
                JSONEnv.Category.PLACEMENT,
                "actualSizeModifier",
                CreativeSizeModifier.API_RAW.name
            )
            """{"width":$maxWidth, "height": $maxHeight}"""
        } else {
            // A fixedHeight other than -1 is reported as-is without toDp conversion; for example
            // fixedHeight 250 yields height 250 whatever the screen offers, while -1 falls back to
            // toDp of the computed maximum height.
            val maxSize = ScreenUtils.getMaxSize(manager)
            maxWidth = ScreenUtils.toDp(maxSize.width, manager.context())
            maxHeight = manager.fixedHeight.takeIf { it != -1 }
                ?: ScreenUtils.toDp(maxSize.height, manager.context())
            """{"width":$maxWidth, "height": $maxHeight}"""
        }
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    override fun getScreenSize(): String {
        // Returns an empty string when inactive or when the manager has no activity.
        if (!active || manager.activity() == null) return ""

        val display = ScreenUtils.getDisplay(manager.activity()!!)
        val point = Point()
        // getRealSize fills the point with the full display size in pixels; if getDisplay returns
        // null the point stays 0,0 and the result is width 0 and height 0.
        display?.getRealSize(point)
        point.x = ScreenUtils.toDp(point.x, manager.context())
        point.y = ScreenUtils.toDp(point.y, manager.context())
        return """{"width":${point.x}, "height": ${point.y}}"""
    }

    /**
     * Pushes the current volume into the creative by evaluating mraid.audioVolumeChange with the
     * value from AudioVolumeHelper; returns silently when there is no web view.
     */
    @JavascriptInterface
    fun initAudioVolumeChange() {
        if (!active) return
        val webView = manager.webView ?: return
        val context = webView.context
        webView.evaluateJs(
            "mraid.audioVolumeChange(${
                AudioVolumeHelper.getVolume(context, manager)
            });"
        )
    }

    /**
     * Gets the cached landing page URLs.
     *
     * @return List of landing page URLs, or null if not set.
     */
    fun getLandingPageUrls(): List<String>? = landingPageUrls

    /**
     * Gets the maximum placement height last computed by getMaxSize.
     */
    fun getMaxHeight(): Int = maxHeight

    /**
     * Gets the maximum placement width last computed by getMaxSize.
     */
    fun getMaxWidth(): Int = maxWidth

    /**
     * Checks if the bridge is currently active.
     *
     * @return true if bridge can process methods.
     */
    fun isActive() = active

    @JavascriptInterface
    fun logMessage(str: String?) {
        // Messages from the creative are not forwarded to any log
        if (!active) return
    }

    /**
     * Delegates to openInBrowser, so tracking and exit alert handling are the same; when inactive
     * it only logs at DEBUG to console and remote.
     */
    @JavascriptInterface
    fun open(url: String?) {
        if (active) {
            openInBrowser(url)
        } else {
            VisxLogger.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidOpenFailed  Additional info:  JavaScriptBridge is not active",
                VisxLogLevel.DEBUG,
                "open()",
                manager
            )
        }
    }

    /**
     * An inactive bridge or a null or empty URL is ignored before any tracking happens.
     */
    @JavascriptInterface
    override fun openInAppView(url: String?) {
        val safeUrl = url ?: ""

        if (!active || safeUrl.isEmpty()) return

        // Clicks are counted and interstitials closed before the URL is validated, so a rejected
        // URL still counts as a click and still closes an interstitial.
        manager.tracker().onAdClicked()
        manager.secondaryTracker.onAdClicked()

        if (manager.isInterstitial) {
            manager.tracker().onInterstitialWillBeClosed()
            manager.secondaryTracker.onInterstitialWillBeClosed()
            closePlacement(manager)
        }

        if (!safeUrl.startsWith("https://") && !safeUrl.startsWith("//")) {
            val warnMessage = "Provided url does not start with https:// or // -> $safeUrl"
            VisxLogger.warn(warnMessage)
        } else {
            var validatedUrl = safeUrl
            if (safeUrl.startsWith("//")) {
                validatedUrl = "https:$safeUrl"
            }

            val context = manager.context()
            try {
                val intent = Intent(context, VisxLandingPageModal::class.java)
                intent.putExtra("url_key", validatedUrl)
                // Android requires this flag for startActivity when the context is not an
                // Activity, which manager.context() need not be.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                // notify onLandingPageOpened after the landing page has been opened
                manager.tracker().onLandingPageOpened(false)
                manager.secondaryTracker.onLandingPageOpened(false)
            } catch (e: Exception) {
                // A landing page that cannot be started is skipped
                VisxLogger.warn("Landing page could not be opened: ${e.message}")
            }
            // Shrinks the placement view to 0x0 on the UI thread after every valid-URL attempt,
            // including one whose start failed; nothing happens when the manager has no activity.
            manager.activity()?.runOnUiThread { resetLayout(this) }
        }
    }

    /**
     * An inactive bridge or a null or empty URL is ignored; otherwise a click and a secondary
     * ad-closed event are tracked before the URL is loaded.
     */
    @JavascriptInterface
    override fun openInBrowser(url: String?) {
        val safeUrl = url ?: ""
        if (!active || safeUrl.isEmpty()) return

        // Read once into a local so the null check and the loadWithExitAlert call see the same
        // value.
        val currentExitAlertData = exitAlertData
        val finalUrl = safeUrl

        manager.tracker().onAdClicked()
        manager.secondaryTracker.onAdClicked()
        manager.secondaryTracker.onAdClosed()

        // Before opening the url an exit alert is shown if one was set
        if (currentExitAlertData != null) {
            PlacementLoader.loadWithExitAlert(
                manager,
                currentExitAlertData,
                finalUrl,
                true
            )
        } else {
            PlacementLoader.load(manager, finalUrl, true)
        }
    }

    /**
     * Passes the uri to VideoHandler even when it is null; when inactive it only logs at INFO.
     */
    @JavascriptInterface
    override fun playVideo(uri: String?) {
        if (active) {
            VideoHandler.play(manager, uri)
        } else {
            VisxLogger.log(
                logType = LogType.REMOTE_LOGGING,
                cls = "JavaScriptBridge",
                msg = "MraidPlayVideoFailed : JavaScriptBridge is not active OR visxAdManager " +
                    "for mraid.playVideo() is null",
                level = VisxLogLevel.INFO,
                method = "createCalendarEvent",
                adManager = manager
            )
        }
    }

    /**
     * Rejected for an inactive bridge and for interstitial, universal or sticky ads; each
     * rejection both logs and sends an error to the creative.
     */
    @JavascriptInterface
    override fun resize() {
        if (!active ||
            manager.isInterstitial ||
            manager.isUniversal() ||
            manager.sticky
        ) {
            VisxLogger.log(
                logType = LogType.REMOTE_LOGGING,
                cls = "JavaScriptBridge",
                msg = "MraidResizeFailed Error: Resize is not possible," +
                    " Ad is Interstitial, Universal or Sticky",
                level = VisxLogLevel.NOTICE,
                method = "resize",
                adManager = manager
            )
            manager.webView?.sendError(
                "Resize is not possible, Ad is Interstitial, Universal or Sticky",
                "mraid.resize()"
            )
            return
        }

        // Requires the handler created by setResizeProperties; without it the call is only logged
        // and the creative gets no error.
        if (resizeHandler != null) {
            resizeHandler?.resize()
        } else {
            VisxLogger.log(
                logType = LogType.REMOTE_LOGGING,
                cls = "JavaScriptBridge",
                msg = "{VisxLogEvent.MRAID_RESIZE_FAILED.message} Error: ResizeHandler not initialized. " +
                    "First use mraid.setResizeProperties, then call mraid.resize()",
                level = VisxLogLevel.NOTICE,
                method = "resize",
                adManager = manager
            )
        }
    }

    /**
     * Positioning is posted to the activity's UI thread because it updates views; without an
     * activity nothing happens.
     */
    @JavascriptInterface
    override fun setCloseButtonPosition(pos: String?) {
        if (!active || manager.activity() == null) return
        manager.activity()?.runOnUiThread { positionCloseButton(this) }
    }

    /**
     * The parameter named active shadows the field, which is why the gate reads this.active.
     */
    @JavascriptInterface
    override fun setExitApplicationAlertData(
        active: String?,
        title: String?,
        text: String?,
        cancel: String?,
        ok: String?
    ) {
        if (!this.active) return
        // Only "true" or "1" stores alert data; any other value, including "false", null or blank,
        // clears data stored earlier. ExitAlertData takes ok before cancel, unlike the parameter
        // order.
        exitAlertData = if (!active.isNullOrBlank() && (active == "true" || active == "1")) {
            ExitAlertData(title ?: "", text ?: "", ok ?: "", cancel ?: "")
        } else {
            null
        }
    }

    /**
     * Replaces expandProperties on every call; width and height go through ParseUtils.parseInt and
     * custom close is true only for "true" or "1".
     */
    @JavascriptInterface
    override fun setExpandProperties(
        width: String?,
        height: String?,
        useCustomClose: String?
    ) {
        if (!active) return
        manager.expandProperties = ExpandProperties(
            ParseUtils.parseInt(width),
            ParseUtils.parseInt(height),
            useCustomClose != null && (useCustomClose == "true" || useCustomClose == "1")
        )

        customCloseEnabled = manager.expandProperties?.useCustomClose ?: false
        // A null or empty useCustomClose is logged at DEBUG, but the properties are still stored
        // with custom close set to false.
        if (useCustomClose.isNullOrEmpty()) {
            VisxLogger.log(
                logType = LogType.REMOTE_LOGGING,
                cls = "JavaScriptBridge",
                msg = "MraidCustomCloseFailed",
                level = VisxLogLevel.DEBUG,
                method = "setExpandProperties",
                adManager = manager
            )
        }
    }

    /**
     * A null or empty argument keeps the previous list. The pipe is escaped because split takes a
     * regex, so "a|b|c" gives [a, b, c] and "a||b" gives [a, "", b].
     */
    @JavascriptInterface
    fun setLandingPageURLs(urls: String?) {
        if (!active || urls.isNullOrEmpty()) return
        landingPageUrls = urls.split("\\|".toRegex())
    }

    /**
     * Does nothing without an orientation handler; allowChange is true only for "true" or "1", and
     * forceOrientation is stored as given, null included.
     */
    @JavascriptInterface
    override fun setOrientationProperties(
        allowOrientationChange: String?,
        forceOrientation: String?
    ) {
        if (!active || manager.orientationHandler == null) return
        val allowChange = !allowOrientationChange.isNullOrBlank() &&
            (allowOrientationChange == "true" || allowOrientationChange == "1")

        manager.orientationHandler?.apply {
            this.allowChange = allowChange
            this.forceOrientation = forceOrientation
            // Values are stored on the handler in any case, but applied right away only once the
            // handler reports isInitialized.
            if (isInitialized) applyOrientation()
        }
    }

    /**
     * Null numbers default to "0" and a null allowOffscreen to an empty string before validation.
     */
    @JavascriptInterface
    override fun setResizeProperties(
        width: String?,
        height: String?,
        customClosePosition: String?,
        offsetX: String?,
        offsetY: String?,
        allowOffscreen: String?
    ) {
        val safeWidth = width ?: "0"
        val safeHeight = height ?: "0"
        val safeOffsetX = offsetX ?: "0"
        val safeOffsetY = offsetY ?: "0"
        val safeAllowOffscreen = allowOffscreen ?: ""

        // The regex accepts an optional minus followed by digits, so "12", "-5" and "007" pass
        // while "1.5", "+3" and " 10" fail; any failure returns silently without telling the
        // creative.
        if (!active ||
            safeWidth.isEmpty() ||
            !safeWidth.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeHeight.isEmpty() ||
            !safeHeight.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeOffsetX.isEmpty() ||
            !safeOffsetX.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeOffsetY.isEmpty() ||
            !safeOffsetY.matches("-?[0-9]\\d*|0".toRegex())
        ) {
            return
        }

        val newConfig = ResizeProperties(
            width = ParseUtils.parseInt(safeWidth),
            height = ParseUtils.parseInt(safeHeight),
            offsetX = ParseUtils.parseInt(safeOffsetX),
            offsetY = ParseUtils.parseInt(safeOffsetY)
        )
        val allowOffscreenBool = safeAllowOffscreen == "true" || safeAllowOffscreen == "1"

        // The first valid call creates the handler; later calls only swap its properties, so the
        // handler instance survives between resizes.
        if (resizeHandler == null) {
            resizeHandler = ResizeHandler(manager, newConfig)
        } else {
            resizeHandler?.properties = newConfig
        }
    }

    /**
     * Delegates to the four-argument overload with no message or labels; that overload checks
     * active again and also requires a web view.
     */
    @JavascriptInterface
    override fun storePicture(url: String?) {
        if (!active) return
        storePicture(url, null, null, null)
    }

    /**
     * Hands the whole unload to VisxUnloader once the active check passes.
     */
    @JavascriptInterface
    fun unload() {
        if (!active) return
        VisxUnloader.unload(manager)
    }

    @JavascriptInterface
    override fun useCustomClose() {
        if (active) {
            // Custom close is not supported; the creative only receives a warning.
            manager.webView?.sendWarning(
                "useCustomClose() is not supported by VIS.X SDK",
                "useCustomClose"
            )
        }
    }

    /**
     * The deprecation error is sent before the active check, so even an inactive bridge reports
     * it; an active one then forwards to unload().
     */
    @JavascriptInterface
    fun visxClearPlacement() {
        manager.webView?.sendError(
            "visxClearPlacement is deprecated use mraid.unload()",
            "mraid.visxClearPlacement()"
        )
        if (active) unload()
    }

    /**
     * Same pattern as visxClearPlacement: an error is sent in every case, and close() only runs
     * while active.
     */
    @JavascriptInterface
    fun visxClosePlacement() {
        manager.webView?.sendError(
            "visxClosePlacement is deprecated use mraid.close()",
            "mraid.visxClosePlacement()"
        )
        if (active) close()
    }

    /**
     * Has no active check; closes the sticky manager whenever one exists.
     */
    @JavascriptInterface
    fun visxCloseSticky() {
        manager.stickyManager?.close()
    }

    @JavascriptInterface
    fun visxEnableOnScrollEvent() {
        if (active) {
            ScrollEventHelper.enable(manager)
        }
    }

    /**
     * Ignored in RESIZED, EXPANDED or HIDDEN state and for interstitial or sticky ads; only an
     * existing takeover that isReady is hidden, and a null direction becomes an empty string.
     */
    @JavascriptInterface
    fun visxHideBrandedTakeoverSticky(animation: String?, direction: String?) {
        if (!active) return
        val state = manager.mraidState
        if (state == MraidProperties.State.RESIZED ||
            state == MraidProperties.State.EXPANDED ||
            state == MraidProperties.State.HIDDEN ||
            manager.isInterstitial ||
            manager.sticky
        ) {
            return
        }
        brandedTakeover?.let {
            if (it.isReady) {
                it.hide(direction ?: "")
            }
        }
    }

    /**
     * Only the primary tracker is notified here, not the secondary tracker.
     */
    @JavascriptInterface
    fun visxOnAdViewable() {
        if (active) {
            manager.tracker().onAdViewable()
        }
    }

    @JavascriptInterface
    fun visxRefreshPlacement() {
        if (!active) return

        // Mediated ads receive an error instead of a refresh.
        if (!manager.isMediated) {
            manager.updateLayout()
            val placementType = manager.placementType
            val currentType = placementType.ifEmpty { "none" }
            // An empty placementType counts as "none", so the sticky manager is closed only when
            // the type is exactly "sticky".
            if (manager.stickyManager != null && currentType == "sticky") {
                manager.stickyManager?.close()
            }
            // Resets the current size to the defaults, reports that size to the primary tracker
            // only, marks the placement type "none" and reloads the ad.
            manager.apply {
                currentWidth = manager.defaultWidth
                currentHeight = manager.defaultHeight
                tracker().onAdSizeChanged(
                    manager.defaultWidth,
                    manager.defaultHeight
                )
                setPlacementType("none")
                reloadAd()
            }
            // Marks an existing branded takeover ready again so visxShowBrandedTakeoverSticky can
            // show it after the reload.
            brandedTakeover?.isReady = true

        } else {
            manager.webView?.sendError(
                "visxRefreshPlacement not supported in mediation",
                "mraid.visxRefreshPlacement()"
            )
        }
    }

    /**
     * Null arguments default to "0"; the values are validated with the same integer regex as
     * setResizeProperties.
     */
    @JavascriptInterface
    fun visxSetPlacementDimension(
        webViewWidth: String?,
        webViewHeight: String?,
        viewportWidth: String?,
        viewportHeight: String?
    ) {
        val safeWebViewWidth = webViewWidth ?: "0"
        val safeWebViewHeight = webViewHeight ?: "0"
        val safeViewportWidth = viewportWidth ?: "0"
        val safeViewportHeight = viewportHeight ?: "0"

        if (!active || manager.webView == null) return

        val handler = placementHandler

        // Any empty or non-integer value triggers this path, not only null ones: an error log, a
        // warning to the creative and an early return.
        if (safeWebViewWidth.isEmpty() ||
            !safeWebViewWidth.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeWebViewHeight.isEmpty() ||
            !safeWebViewHeight.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeViewportWidth.isEmpty() ||
            !safeViewportWidth.matches("-?[0-9]\\d*|0".toRegex()) ||
            safeViewportHeight.isEmpty() ||
            !safeViewportHeight.matches("-?[0-9]\\d*|0".toRegex())
        ) {
            Log.e(
                "VisxBridgeHandler",
                "visxSetPlacementDimension " +
                    "Some or all of the parameters have null value"
            )
            manager.webView?.sendWarning(
                "Some parameter data is null",
                "visxSetPlacementDimension"
            )
            return
        }

        manager.apply {
            currentWidth = ParseUtils.parseInt(safeWebViewWidth)
            currentHeight = ParseUtils.parseInt(safeWebViewHeight)
            currentHeight = ParseUtils.parseInt(safeViewportHeight)
            currentWidth = ParseUtils.parseInt(safeViewportWidth)
        }

        // Logs a max size violation only when both height and width exceed the maxima from
        // getMaxSize, each checked against viewport and web view values; with maxima 320x480, a
        // 300x600 web view logs nothing while 400x600 logs. The dimensions are applied either way.
        if (manager.currentHeight > maxHeight ||
            ParseUtils.parseInt(safeWebViewHeight) > maxHeight
        ) {
            if (manager.currentWidth > maxWidth ||
                ParseUtils.parseInt(safeWebViewWidth) > maxWidth
            ) {
                VisxLogger.log(
                    logType = LogType.REMOTE_LOGGING,
                    cls = "VisxBridgeHandler",
                    msg = "VisxMaxSizeViolation",
                    level = VisxLogLevel.NOTICE,
                    method = "visxSetPlacementDimension",
                    adManager = manager
                )
            }
        }

        // Applying the dimensions, the success response and the placement update all happen before
        // the repeat check, so they run even when the viewport is unchanged.
        PlacementHandler.applyDimensions(manager, isActive())

        manager.webView?.let { view ->
            val successParams = hashMapOf<String, String>().apply {
                put("action", "visxSetPlacementDimension")
            }
            view.sendResponse("success", successParams)
        }

        PlacementUpdater.update(manager, restore = false, immediate = false)

        val newViewportWidth = ParseUtils.parseInt(safeViewportWidth)
        val newViewportHeight = ParseUtils.parseInt(safeViewportHeight)

        // The placement handler keeps the last viewport size; for example two calls in a row with
        // viewport 320x250 notify both trackers on the first and send "Size values same as
        // previous" on the second.
        if (newViewportWidth != handler.viewportWidth ||
            newViewportHeight != handler.viewportHeight
        ) {
            handler.apply {
                viewportWidth = newViewportWidth
                viewportHeight = newViewportHeight
            }

            manager.apply {
                tracker().onAdSizeChanged(
                    ParseUtils.parseInt(safeViewportWidth),
                    ParseUtils.parseInt(safeViewportHeight)
                )
                secondaryTracker.onAdSizeChanged(
                    ParseUtils.parseInt(safeViewportWidth),
                    ParseUtils.parseInt(safeViewportHeight)
                )
            }
        } else {
            manager.webView?.sendError(
                "Size values same as previous",
                "mraid.visxSetPlacementDimension()"
            )
        }
    }

    /**
     * Null arguments default to "0" and are passed to applyEffect as strings without validation
     * here; nothing happens when inactive or without a web view.
     */
    @JavascriptInterface
    fun visxSetPlacementEffect(
        effect: String?,
        webViewWidth: String?,
        webViewHeight: String?,
        viewportWidth: String?,
        viewportHeight: String?
    ) {
        val safeEffect = effect ?: "0"
        val safeWebViewWidth = webViewWidth ?: "0"
        val safeWebViewHeight = webViewHeight ?: "0"
        val safeViewportWidth = viewportWidth ?: "0"
        val safeViewportHeight = viewportHeight ?: "0"

        if (!active || manager.webView == null) return

        placementHandler.applyEffect(
            manager,
            safeEffect,
            safeWebViewWidth,
            safeWebViewHeight,
            safeViewportWidth,
            safeViewportHeight
        )
    }

    /**
     * Has no active check and does nothing without a sticky manager; position defaults to "bottom"
     * and mode to "auto".
     */
    @JavascriptInterface
    fun visxSetStickyProperties(
        threshold: String?,
        width: String?,
        height: String?,
        position: String?,
        mode: String?
    ) {
        val stickyManager = manager.stickyManager
        stickyManager?.apply {
            setConfig(
                threshold = ParseUtils.parseInt(threshold),
                width = ParseUtils.parseInt(width),
                height = ParseUtils.parseInt(height),
                position = position ?: "bottom",
                mode = mode ?: "auto"
            )
        }
    }

    /**
     * A null label is ignored, leaving the current label in place.
     */
    @JavascriptInterface
    fun visxShowAdvertisementMessageAbove(advertisingLabel: String?) {
        if (active && advertisingLabel != null) {
            manager.setAdvertisingLabel(advertisingLabel)
        }
    }

    /**
     * A null argument is passed on as an empty string.
     */
    @JavascriptInterface
    fun visxShowAdvertisementMessageBelow(brandMarkupHTML: String?) {
        if (active) {
            manager.setBrandMarkup(brandMarkupHTML ?: "")
        }
    }

    /**
     * Uses the same state gate as visxHideBrandedTakeoverSticky; the takeover is shown only once
     * it reports isReady.
     */
    @JavascriptInterface
    fun visxShowBrandedTakeoverSticky(
        html: String?,
        width: String?,
        height: String?,
        animation: String?,
        direction: String?
    ) {
        if (!active) return
        val state = manager.mraidState
        if (state == MraidProperties.State.RESIZED ||
            state == MraidProperties.State.EXPANDED ||
            state == MraidProperties.State.HIDDEN ||
            manager.isInterstitial ||
            manager.sticky
        ) {
            return
        }

        if (brandedTakeover == null) {
            brandedTakeover = BrandedTakeoverSticky(
                manager,
                html ?: "",
                width ?: "",
                height ?: ""
            )
        }

        brandedTakeover?.let { takeover ->
            if (takeover.isReady) {
                takeover.show(animation ?: "", direction ?: "")
            }
        }
    }

    /**
     * Has no active check; creates a StickyManager and stores it on the manager when none exists
     * yet.
     */
    @JavascriptInterface
    fun visxToSticky() {
        if (manager.stickyManager == null) {
            manager.stickyManager = StickyManager(manager)
        }

        val handledInlineToSticky = manager.stickyManager ?: return

        // Ads already in sticky mode are forced to the bottom position.
        if (handledInlineToSticky.manager.sticky) {
            handledInlineToSticky.config().position = "bottom"
        }

        val stickyAdManager = handledInlineToSticky.manager
        // Continues only for sticky or inline-to-sticky ads that are not interstitial.
        if ((stickyAdManager.sticky || stickyAdManager.inlineToSticky) &&
            !stickyAdManager.isInterstitial
        ) {
            stickyAdManager.tracker().stickyAdOpened(handledInlineToSticky.manager)

            handledInlineToSticky.manager.updateLayout()
            // Showing needs the inline view, the sticky view and the inline config; brand markup
            // and advertising label are cleared first, otherwise the sticky manager reports an
            // error.
            if (handledInlineToSticky.inlineView != null &&
                handledInlineToSticky.stickyView != null &&
                handledInlineToSticky.inlineConfig != null
            ) {
                handledInlineToSticky.manager.setBrandMarkup("")
                handledInlineToSticky.manager.setAdvertisingLabel("")

                // Show ad in sticky mode
                handledInlineToSticky.showSticky()
            } else {
                handledInlineToSticky.reportError(
                    "Some or all parameters for initializing Inline " +
                        "to Sticky are null",
                    "initInlineToSticky"
                )
            }
        }
    }

    /**
     * Every video callback requires an active bridge and a video listener; a finished video
     * notifies both trackers and logs two events.
     */
    @JavascriptInterface
    fun visxVideoFinished() {
        if (active && manager.videoListener != null) {
            manager.tracker().onVideoFinished()
            manager.secondaryTracker.onVideoFinished()
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidPlayVideoFinished",
                VisxLogLevel.DEBUG,
                "visxVideoFinished",
                manager
            )
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "AdLoadingFinished",
                VisxLogLevel.DEBUG,
                "visxVideoFinished",
                manager
            )
        }
    }

    @JavascriptInterface
    fun visxVideoWasCanceled() {
        // Cancel, like mute, only logs and calls onPlaybackChanged; the trackers are not notified.
        if (active && manager.videoListener != null) {
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoCanceled",
                VisxLogLevel.DEBUG,
                "visxVideoWasCanceled",
                manager
            )
            manager.videoListener?.onPlaybackChanged()
        }
    }

    @JavascriptInterface
    fun visxVideoWasMuted() {
        if (active && manager.videoListener != null) {
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoMuted",
                VisxLogLevel.DEBUG,
                "visxVideoWasMuted",
                manager
            )
            manager.videoListener?.onPlaybackChanged()
        }
    }

    @JavascriptInterface
    fun visxVideoWasUnmuted() {
        // Unmute is the only video callback that calls onUnmuted instead of onPlaybackChanged.
        if (active && manager.videoListener != null) {
            VisxLogger.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoUnmuted",
                VisxLogLevel.DEBUG,
                "visxVideoWasUnmuted",
                manager
            )
            manager.videoListener?.onUnmuted()
        }
    }

    companion object {
        /**
         * Resets the placement layout and reports the close to universal creatives.
         */
        fun closePlacement(manager: AdManager) {
            // The reset is posted to run later and only when both the web view and the ad
            // container exist; the universal success response is sent right away, independent of
            // the reset.
            if (manager.webView != null && manager.adContainer != null) {
                manager.post { resetPlacement(manager) }
            }
            if (manager.isUniversal()) {
                manager.webView?.sendResponse(
                    "success",
                    hashMapOf<String, String>().apply {
                        put("action", "visxClosePlacement")
                    }
                )
            }
        }

        /**
         * Places the close event region over the web view and shows the close button
         * unless custom close is used. Must be called on UI thread.
         */
        private fun positionCloseButton(bridge: JavaScriptBridge) {
            val manager = bridge.manager
            val closeEventRegion = manager.closeEventRegion
            val adView = manager.webView
            // The close region is aligned to the web view's id and scaled by screen density before
            // update.
            if (closeEventRegion != null && adView != null) {
                closeEventRegion.viewId = adView.id
                closeEventRegion.scale = manager.density()
                closeEventRegion.update()
            } else {
                VisxLogger.log(
                    logType = LogType.REMOTE_ERROR,
                    cls = "CloseHandler",
                    msg = "CloseButtonFailed : CloseEventRegion and/or VisxAdView is null. " +
                        "Close button position not set",
                    level = VisxLogLevel.ERROR,
                    method = "setCloseButtonPosition",
                    adManager = manager
                )
            }
            // Close button visibility is applied even when the region or web view is missing; it
            // stays hidden while custom close is enabled.
            val show = !bridge.customCloseEnabled
            CloseButtonHelper.setVisible(bridge.manager, show)
        }

        /**
         * Wraps the ad container, collapses the web view and finishes the layout.
         */
        fun resetPlacement(manager: AdManager) {
            // The container wraps its content and the web view collapses to 0x0 before
            // finishLayout completes the reset.
            ViewLayoutHelper.layout(
                manager.adContainer,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            ViewLayoutHelper.layout(manager.webView, 0, 0)
            manager.finishLayout()
        }

        /**
         * Resets the placement view's layout.
         */
        private fun resetLayout(bridge: JavaScriptBridge) {
            // Collapses the placement view to 0x0; used after openInAppView tries to open a
            // landing page.
            val placementView = bridge.manager.placementView
            ViewLayoutHelper.layout(placementView, 0, 0)
        }
    }

    /**
     * Stores a picture from the given url to device.
     *
     * @param url Url of the picture to be stored.
     * @param message Message to be shown to the user, can be null.
     * @param labelAllow Label for the allow button, can be null.
     * @param labelDeny Label for the deny button, can be null.
     */
    @JavascriptInterface
    override fun storePicture(
        url: String?,
        message: String?,
        labelAllow: String?,
        labelDeny: String?
    ) {
        // Requires an active bridge and a web view; message and labels may be null, and the task
        // gets the storage location from StorageUtils.
        if (!active || manager.webView == null) return
        StorePictureTask(
            manager,
            url,
            message,
            labelAllow,
            labelDeny,
            StorageUtils.getStorage(manager.context())
        )
    }
}
