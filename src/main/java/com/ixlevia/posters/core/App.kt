/*
 * Sets up the application process when Android creates it. onCreate installs logging and crash and
 * ANR monitoring, builds the StudioLib configuration from the poster-specific stores, then starts
 * remote configs, analytics, ads, theming and background tasks in a fixed order. The single
 * instance lives in the companion object. Its accessors hand out the stores made in initManagers,
 * or made on first use for the favorites, recent-style and layers-config stores. Most steps read
 * flags through StudioLib.getRemoteConfig, so they only work after the builder has run. The
 * companion also holds the review-prompt dialogs, market links, crash-log sharing and the ANR
 * memory hook.
 */
package com.ixlevia.posters.core

import crypto.PackCrypto
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.core.content.getSystemService
import androidx.core.net.toUri

import ai.selmevio.client.KvadAI
import app.analytics.UxCamManager
import com.ixlevia.photostudio.billing.google.GoogleBillingClientFactory
import app.categories.CategoryRegistry
import app.context.ContentUrls
import app.context.StudioConfig
import app.context.StudioLib
import app.filter.FilterManager
import app.image.loaders.StickerBitmapLoader
import prefs.PreferenceStore
import app.stats.EmptyAnalytics

import com.getkeepsafe.relinker.ReLinker
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.ixlevia.photostudio.ads.AdNetworkRegistry
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickMediaHandler
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoListener
import com.ixlevia.photostudio.utils.config.MusicConfigLoader
import com.ixlevia.photostudio.utils.config.auth.ApiAuthDataManager
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.stats.ContentStatsHelper
import com.ixlevia.photostudio.utils.stats.PureAnalytics
import com.ixlevia.photostudio.utils.stats.TimberCrashAnalyticsTree
import com.ixlevia.posters.R
import com.ixlevia.posters.db.PosterPackageStore
import com.ixlevia.posters.db.StyleDimensionsDatabase
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.net.OkHttpDownloadManager
import com.ixlevia.posters.net.PosterCdnUrls
import com.ixlevia.posters.net.PosterPreviewUrls
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.AppPurchaseAlert
import com.ixlevia.posters.utils.ApplicationContextHelper
import com.ixlevia.posters.utils.CategoryStore
import com.ixlevia.posters.utils.ColorTheme
import com.ixlevia.posters.utils.CrashReporter
import com.ixlevia.posters.utils.FlagStore
import com.ixlevia.posters.utils.GroupStore
import com.ixlevia.posters.utils.GsonProvider
import com.ixlevia.posters.utils.LicenseKeyProvider
import com.ixlevia.posters.utils.PackDeletionHandler
import com.ixlevia.posters.utils.PackLabelProvider
import com.ixlevia.posters.utils.PosterConfigDefaults
import com.ixlevia.posters.utils.PosterConstants
import com.ixlevia.posters.utils.PosterFontManager
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.PosterSettingsStore
import com.ixlevia.posters.utils.RecentStyleStore
import com.ixlevia.posters.utils.RemoteItemRepository
import com.ixlevia.posters.utils.ScreenAnalyticsCallbacks
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.StickerDataSource
import com.ixlevia.posters.utils.StylePreviewGenerator
import com.ixlevia.posters.utils.TutorialsRepository
import com.ixlevia.posters.utils.VideoFrameHelper
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.config.LayersConfigLoader
import com.ixlevia.posters.utils.config.RemoteConfigLoader

import timber.log.Timber

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * applyPreferenceMigrations is the member that fulfils PreferenceStore.Callback; it holds the
 * one-shot settings upgrades.
 */
class App : Application(), PreferenceStore.Callback {

    /**
     * These stores are filled by initManagers during onCreate. The companion getters unwrap them
     * with !!, so reading one before onCreate reaches initManagers throws.
     */
    private var analyticsHolder: CategoryRegistry? = null
    private var settings: CategoryStore? = null
    private var history: HistoryManager<BaseHistoryItem>? = null
    private var dataHandler: RemoteItemRepository? = null
    private var configStore: TutorialsRepository? = null

    /**
     * favoritesStore and profileStore stay null here until a companion accessor first asks for
     * them. albumsStore is created eagerly in initManagers.
     */
    private var favoritesStore: FlagStore? = null
    private var albumsStore: FlagStore? = null
    private var profileStore: RecentStyleStore? = null
    private var cacheStore: GroupStore? = null
    /**
     * Public and settable directly; sessionStoreLoader creates it on first read if it is still
     * null.
     */
    var sessionStore: LayersConfigLoader? = null
    val crypto = PackCrypto()

    /**
     * Storing the reference at construction lets getInstance return this object as soon as it
     * exists, even before onCreate.
     */
    init {
        instance = this
    }

    private fun initAdNetwork() {
        // The remote config integer selects an entry from AdNetworkRegistry, and a null result
        // throws at the !!. If ActivityTracker does not support that network's class, ad setup is
        // skipped entirely.
        val adNetworkIndex = StudioLib.getRemoteConfig().getInt("AD_NETWORK_INDEX")
        val abstractAdNetwork = AdNetworkRegistry().getAdNetwork(adNetworkIndex)!!
        if (ActivityTracker.isAdNetworkSupported(abstractAdNetwork::class.java)) {
            ActivityTracker.setAdNetwork(abstractAdNetwork)
            ActivityTracker.init(this)
        }
    }

    private fun initManagers() {
        // Every store here must exist before any companion getter reads it. The two FlagStore
        // instances differ only by the name passed, "albums" here and "favorites" in
        // getFavoritesStore.
        settings = CategoryStore()
        analyticsHolder = CategoryRegistry()
        cacheStore = GroupStore()
        configStore = TutorialsRepository()
        dataHandler = RemoteItemRepository()
        history = HistoryManager()
        albumsStore = FlagStore(this, "albums")
    }

    /**
     * Read from the private "posters" preferences instead of StudioLib, because onCreate needs it
     * before the StudioLib builder exists. Only the exact string "1" turns it on, and a missing
     * key counts as "0".
     */
    private val isDebugConfigEnabled: Boolean
        get() =  getSharedPreferences("posters", MODE_PRIVATE)
            .getString("USE_DEBUG_CONFIG", "0") == "1"

    /** The editor's Reset item for built-in styles shows unless the config turns it off. */
    val isResetVisible: Boolean
        get() = StudioLib.getRemoteConfig().getBoolean("SHOW_RESET_STYLE", "1")

    private fun loadPacksConfig() {
        // The literal equals VERSION_CODE. Whenever the stored APP_VERSION differs from it, the
        // packs loader's check time is reset before the config load below.
        if (208 != StudioLib.getRemoteConfig().getInt("APP_VERSION")) {
            StudioLib.getPacksLoader().resetCheckTime()
        }

        // startBackgroundInit is reached only from this callback, so the music config load and the
        // stale-data cleanup wait until the packs config load calls back.
        StudioLib.loadPacksConfig { startBackgroundInit(this) }

        // Reloads the packs and music configs when the receiver fires
        StudioLib.registerLocaleReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each of the three loaders gets a null callback, so nothing here waits for or
                // reacts to the reload results.
                StudioLib.getPacksLoader().load(null)
                StudioLib.getPacksConfig().load(null)
                MusicConfigLoader.instance.load(null)
            }
        })
    }

    private fun initPacksConfigAsync() {
        // The music config load starts on the calling thread. The directory deletion in
        // clearStaleExternalData is handed to a fresh single-thread executor so the disk work
        // stays off that thread.
        MusicConfigLoader.instance.load(null)

        Executors.newSingleThreadExecutor().execute { clearStaleExternalData() }
    }

    private fun initServices() {
        // Gives the shared PackDownloadFacade an OkHttp-based download manager built with a
        // PackDeletionHandler.
        PackDownloadFacade.getInstance().setDownloadManager(OkHttpDownloadManager(PackDeletionHandler()))

        // Every change the packs store reports starts runStatsAsync, which recomputes the filter
        // selection and order on a background thread.
        StudioLib.getPacksStore().addListener { runStatsAsync() }
        StyleDimensionsDatabase.populateDefaultStyleDimensions()
        registerPermissionCallbacks()

        // Each sticker passed through StickerBitmapLoader's callback gets its color from the theme
        // attribute resolved in applyStickerColor.
        StickerBitmapLoader.getInstance().setCallback { cookies -> applyStickerColor(cookies) }
    }

    private fun sendPushToken(token: String?, pureAnalytics: PureAnalytics) {
        // The token and user ID are printed only when DebugFlags.DEBUG is set.
        if (DebugFlags.DEBUG) {
            println("::::token: $token")
            println("::::User ID: " + PureAnalytics.userId)
        }
        // A null or empty token sends nothing. Otherwise the JSON body is built by string
        // templates from the ANDROID_ID-based user ID, the project name, the default locale's
        // language code, the token and an empty options object.
        if (!TextUtils.isEmpty(token)) {
            val response = """
                {"device_id":"${PureAnalytics.userId}",
                "project":"posters",
                "locale":"${Locale.getDefault().language}",
                "token":"$token",
                "options": {}}
                """.trimIndent()

            pureAnalytics.sendPush(response)
        }
    }

    private fun applyColorTheme() {
        // The config integer, default 0, is used as a position in ColorTheme.entries, so it must
        // lie within the enum's range. For example, 1 picks whichever entry is declared second.
        val theme = when (ColorTheme.entries[StudioLib.getRemoteConfig().getInt(COLOR_THEME, 0)]) {
            ColorTheme.LIGHT_THEME -> AppCompatDelegate.MODE_NIGHT_NO
            ColorTheme.DARK_THEME -> AppCompatDelegate.MODE_NIGHT_YES
            ColorTheme.SYSTEM_DEFAULT -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Setting the default night mode at application level makes activities created afterwards
        // start in that mode.
        AppCompatDelegate.setDefaultNightMode(theme)
    }

    private fun startAnrWatchdog() {
        // The watchdog checks the main thread every ANR_TIMEOUT_MS (4000 ms). Each detected block
        // first passes through logLowMemory with a 5000 ms threshold, which may postpone the
        // report. Only reports that are not postponed reach logAnr.
        ANRWatchDog(ANR_TIMEOUT_MS).setANRInterceptor { duration -> logLowMemory(5000L, duration) }
            .setANRListener { e1 -> logAnr(e1) }
            .start()
    }

    private fun registerPermissionCallbacks() {
        // One listener is shared by the media picker, storage permission and photo handlers.
        // UxCamManager.allowShortBreak is set true when one of their flows starts and false when
        // it finishes.
        val listener = object : TakePhotoListener {
            override fun onStarted() {
                UxCamManager.allowShortBreak(true)
            }

            override fun onFinished() {
                UxCamManager.allowShortBreak(false)
            }
        }
        PickMediaHandler.loadingListener = listener
        StoragePermissionHandler.sharedListener = listener
        TakePhotoHandler.listener = listener
    }

    private fun initPureStat() {
        // The native library is loaded before any PureAnalytics object is built. On failure
        // EmptyAnalytics is installed instead, so StudioLib gets an analytics logger on either
        // outcome.
        ReLinker.loadLibrary(this, PURESTAT_LIB, object : ReLinker.LoadListener {
            override fun success() {
                // The user ID is the device's Settings.Secure.ANDROID_ID; sendPushToken also sends
                // it as device_id.
                PureAnalytics.userId = Settings.Secure.getString(getInstance().contentResolver, Settings.Secure.ANDROID_ID)
                val pureAnalytics = PureAnalytics(GsonProvider.getGson())
                pureAnalytics.setAbTestRequired(true)
                pureAnalytics.setVcode(VERSION_CODE)
                StudioLib.setAnalyticsLogger(pureAnalytics)
                // The push token is requested only when IS_PUSH_ENABLED is on. It depends on
                // FirebaseApp having been initialized earlier in onCreate.
                if (StudioLib.getRemoteConfig().getBoolean("IS_PUSH_ENABLED")) {
                    val firebaseMessaging = FirebaseMessaging.getInstance()
                    firebaseMessaging.token.addOnSuccessListener { s -> sendPushToken(s, pureAnalytics) }
                }
                // App start is logged only after the real logger is set, and not at all when the
                // library fails to load.
                Statistics.logAppStart()
            }

            override fun failure(t: Throwable) {
                StudioLib.setAnalyticsLogger(EmptyAnalytics())
            }
        })
    }

    /**
     * Only the debug flag varies between calls. Every other switch is fixed: lifecycle and config
     * get/set events are logged, while click, overlay, permission, dialog and app-lifecycle events
     * are not.
     */
    private fun createLogConfig(debugMode: Boolean) = StudioConfig(
        debugMode, enabled = true, rxLoggingEnabled = false, logLifecycleEvents = true,
        logClickEvents = false, logOverlayEvents = false, logPermissionRequests = false,
        logAppLifecycleEvents = false, logBuildVersionCodeEvent = false,
        logConfigGetEvents = true, logConfigSetEvents = true, logConfigEvents = true,
        logDialogEvents = false, projectPackageName = "posters"
    )

    private fun registerLifecycleCallbacks() {
        // ScreenAnalyticsCallbacks receives lifecycle events for every activity created after this
        // registration.
        registerActivityLifecycleCallbacks(ScreenAnalyticsCallbacks())
    }

    /**
     * Created on first read with the shared Gson and then reused. Because it returns the public
     * sessionStore field, a value assigned there directly is returned as is.
     */
    val sessionStoreLoader: LayersConfigLoader
        get() {
            if (sessionStore == null) {
                sessionStore = LayersConfigLoader(GsonProvider.getGson())
            }
            return sessionStore!!
        }

    fun shareCrashLog(activity: Activity) {
        // Finds the first planted TimberCrashAnalyticsTree; if none is planted, nothing is shared.
        val crashTree = Timber.forest().firstOrNull {
            it is TimberCrashAnalyticsTree
        } as? TimberCrashAnalyticsTree

        crashTree?.let {
            // The share runs on a new single-thread executor, off the caller's thread, using the
            // log file of the tree planted in onCreate.
            Executors.newSingleThreadExecutor().execute {
                launchCrashLogShare(it, this, activity)
            }
        }
    }

    override fun applyPreferenceMigrations() {
        // Each migration block clears its own flag before doing the work, so it runs once each
        // time the flag is set to true.
        if (StudioLib.getRemoteConfig().getBoolean("RESET_DEFAULT_SAVE_PATH")) {
            StudioLib.getRemoteConfig().setBoolean("RESET_DEFAULT_SAVE_PATH", false)

            val savedSavePath = StudioLib.getRemoteConfig().getString("SAVE_FILE_PATH")
            // The save path is replaced only if it still equals the public-directory path named
            // after the package; any other stored path is kept.
            val legacySavePath = Environment.getExternalStoragePublicDirectory(StudioLib.getPackageName()).absolutePath
            if (legacySavePath == savedSavePath) {
                StudioLib.getRemoteConfig().setString("SAVE_FILE_PATH", FileIOTools.getDefaultSavePath())
            }
        }

        if (StudioLib.getRemoteConfig().getBoolean("CHECK_SUPPORTED_VIDEO_QUALITY")) {
            StudioLib.getRemoteConfig().setBoolean("CHECK_SUPPORTED_VIDEO_QUALITY", false)

            // When the device cannot handle the P1920 resolution, VIDEO_QUALITY_V2 is reset to 0.
            val resolution = VideoQuality.P1920.resolution
            if (!VideoFrameHelper.isResolutionSupported(resolution)) {
                StudioLib.getRemoteConfig().setInt("VIDEO_QUALITY_V2", 0)
            }
        }

        if (StudioLib.getRemoteConfig().getBoolean("CHECK_SUPPORTED_VIDEO_BUILD_METHOD")) {
            StudioLib.getRemoteConfig().setBoolean("CHECK_SUPPORTED_VIDEO_BUILD_METHOD", false)
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // 2L * 1024 * 1024 * 1024 is 2,147,483,648 bytes (2 GiB), computed in Long because of
            // the leading 2L. Devices with less total RAM get USE_LOW_RAM_VIDEO_BUILD_METHOD set
            // to "1".
            if (memoryInfo.totalMem < 2L * 1024 * 1024 * 1024) {
                StudioLib.getRemoteConfig().setString("USE_LOW_RAM_VIDEO_BUILD_METHOD", "1")
            }
        }

        // The first open time is written only while it is still 0, so later launches keep the
        // first timestamp.
        if (StudioLib.getRemoteConfig().getLong("APP_FIRST_OPEN_TIME", 0L) == 0L) {
            StudioLib.getRemoteConfig().setLong("APP_FIRST_OPEN_TIME", System.currentTimeMillis())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Planted first so that logging from every following step reaches the crash-analytics tree
        // and its log.txt file.
        Timber.plant(TimberCrashAnalyticsTree(this, LOG_FILE_NAME, 3, false))
        // Read before the builder because both createLogConfig and setDebugMode take it.
        val debugMode = isDebugConfigEnabled
        // Firebase has to be initialized before initPureStat's success callback uses
        // FirebaseMessaging.
        FirebaseApp.initializeApp(this)
        LogFacade.setProvider(CrashReporter(this))
        registerLifecycleCallbacks()
        startAnrWatchdog()
        // Builds and installs the StudioLib configuration; every later step that reads
        // StudioLib.getRemoteConfig depends on it. The provider authority given here is the same
        // string launchCrashLogShare passes to FileProvider.
        StudioLib.Builder(this, "posters", PosterConstants.appPrefix, "Posters",
                "poster_", "com.examplecorp.posters.provider", PosterConfigDefaults(), createLogConfig(debugMode))
            .setProductStore(PosterPackageStore())
            .setPacksStore(PosterPackManager())
            .setStickerStore(LicenseKeyProvider())
            .setLicenseClient(GoogleBillingClientFactory())
            .setProjectConfig(PosterFontManager())
            .setPacksConfig(RemoteConfigLoader())
            .setDownloader(PosterCdnUrls())
            .setApiClient(PosterPreviewUrls())
            .setOptionsStore(StickerDataSource())
            .setSettingsStore(PosterSettingsStore())
            .setDebugMode(debugMode)
            .setThemeId(208)
            .setCrashReporting(true)
            .setExtraSettings(ApplicationContextHelper(this))
            .setAuthService(ApiAuthDataManager(this))
            .build()
        KvadAI.init("examplecorp", "posters", "YOUR_KVADAI_API_KEY", ContentUrls.backend("https://api.service.example"))
        StudioLib.setSessionToken("posters_release")
        StudioLib.applyTheme(R.style.AppTheme)
        StudioLib.setSecondaryThemeId(R.style.AppTheme)

        // The remaining steps run in this order: packs config and receiver, workspace view, add-on
        // downloads, native analytics, then the stores the companion getters read. After those
        // come the ad network, labels, night mode, and finally services with their listeners.
        loadPacksConfig()
        StudioLib.setWorkspaceView(AppPurchaseAlert())
        AddOnDownloadController.init(this)
        initPureStat()
        initManagers()
        initAdNetwork()
        PackLabelProvider.initialize()
        applyColorTheme()
        initServices()
    }

    companion object {

        /**
         * LOG_FILE_NAME names the crash tree's file, VERSION_CODE is passed to PureAnalytics, and
         * ANR_TIMEOUT_MS is the watchdog interval in milliseconds.
         */
        private const val LOG_FILE_NAME = "log.txt"
        private const val COLOR_THEME = "COLOR_THEME"
        private const val VERSION_CODE = "208"
        private const val PURESTAT_LIB = "purestat-lib"
        private const val ANR_TIMEOUT_MS = 4000

        /**
         * Set by App's init block. The companion accessors read it with !!, so calling them before
         * an App object exists throws.
         */
        private var instance: App? = null

        @JvmStatic
        fun getGson(): Gson = GsonProvider.getGson()

        /**
         * Returns the CategoryRegistry created in initManagers; categoryRegistry below returns the
         * same object under another name.
         */
        @JvmStatic
        fun getAnalytics() = instance!!.analyticsHolder!!

        val categoryRegistry: CategoryRegistry
            get() = getAnalytics()

        @JvmStatic
        fun getSettings() = instance!!.settings!!

        @Suppress("DEPRECATION")
        fun getScreenSize(activity: Activity): IntArray {
            // Returns {width, height} in pixels, taken from the activity's default display through
            // the deprecated getMetrics call.
            val width: Int
            val height: Int
            val display = activity.windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            width = metrics.widthPixels
            height = metrics.heightPixels
            return intArrayOf(width, height)
        }

        fun getFavoritesStore(): FlagStore {
            // Created on the first call with the "favorites" name, then cached on the instance.
            if (instance!!.favoritesStore == null) {
                instance!!.favoritesStore = FlagStore(instance!!, "favorites")
            }
            return instance!!.favoritesStore!!
        }

        fun getCacheStore() = instance!!.cacheStore!!

        // Callers also reach the stores under these names.
        fun requireSettings() = getSettings()
        fun requireFavoritesStore() = getFavoritesStore()
        fun requireCacheStore() = getCacheStore()
        /**
         * These two return the companion properties dataHandler and configStore, which unwrap the
         * instance fields with !! the same way.
         */
        fun requireDataHandler() = dataHandler
        fun requireConfigStore() = configStore

        fun getHistory() = instance!!.history!!

        /**
         * The start dialog asks for a review. The first call only stores the time; after that it
         * is due at most once in 3 hours, while SHOW_REVIEW_ALERT is on.
         */
        fun shouldShowStartDialog(activity: Activity?): Boolean {
            val settings = StudioLib.getLibraryConfig()
            val firstTime = settings.getLong("FIRST_TIME_SHOW_REVIEW_ALERT")
            // A stored time of 0 means no prompt timer has started yet; that call only stores the
            // current time and returns false.
            if (firstTime == 0L) {
                settings.putString("FIRST_TIME_SHOW_REVIEW_ALERT", System.currentTimeMillis().toString())
            } else if (System.currentTimeMillis() - firstTime >= 3 * 60 * 60 * 1000 && settings.getBoolean("SHOW_REVIEW_ALERT") && activity != null) {
                settings.putString("FIRST_TIME_SHOW_REVIEW_ALERT", System.currentTimeMillis().toString())
                return true
            }
            return false
        }

        fun showStartDialog(context: Context) {
            // Choosing review leads to the second, rating dialog in showRateDialog; declining is
            // handled below.
            AlertDialog.Builder(context)
                .setTitle(R.string.rate)
                .setMessage(context.resources.getString(R.string.share_text, "Posters"))
                .setPositiveButton(R.string.review_it) { _, _ -> showRateDialog(context) }
                .setNegativeButton(R.string.no) { _, _ ->
                    // Declining turns the prompt off for good and offers a support email instead.
                    StudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0")
                    ShareHelper.sendSupportEmail(context)
                }
                .show()
        }

        private fun showRateDialog(context: Context) {
            // The inflated layout supplies the check box that the remind-later button reads.
            val layout = View.inflate(context, R.layout.checkbox_layout, null)
            val checkBox = layout.findViewById<CheckBox>(R.id.check_box)
            AlertDialog.Builder(context)
                .setTitle(R.string.rate)
                .setMessage(context.resources.getString(R.string.review, "Posters"))
                .setView(layout)
                .setPositiveButton(R.string.rate) { _, _ ->
                    ShareHelper.openMarketPage(context, context.packageName)
                    StudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0")
                }
                .setNegativeButton(R.string.remind_later) { dialog, _ ->
                    // Only a checked box stops the prompt; otherwise the 3-hour timer applies again.
                    if (checkBox.isChecked) StudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0")
                    dialog.cancel()
                }
                .show()
        }

        private fun startBackgroundInit(application: App) {
            // Receives the instance so that its private initPacksConfigAsync can run from the
            // packs-config callback.
            application.initPacksConfigAsync()
        }

        private fun clearStaleExternalData() {
            // The external data directory is deleted only while IS_PREFS_EMPTY is on, and skipped
            // if its path is null or empty. StudioLib.resetEmoji runs in either case.
            if (StudioLib.getRemoteConfig().getBoolean("IS_PREFS_EMPTY")) {
                val dataDir = FileIOTools.getExternalDataDir(instance)
                if (!dataDir.isNullOrEmpty()) {
                    FileIOTools.deleteRecursive(File(dataDir))
                }
            }
            StudioLib.resetEmoji()
        }

        private fun runStatsAsync() {
            // Each call creates its own single-thread executor for one loadReviewStats run.
            Executors.newSingleThreadExecutor().execute {
                loadReviewStats()
            }
        }

        val dataHandler: RemoteItemRepository
            get() = instance!!.dataHandler!!

        @JvmStatic
        fun getContext(): Context = getInstance()

        @JvmStatic
        fun getInstance(): App {
            // If no instance exists yet, constructing App runs its init block, which stores the
            // new object in instance. The lock and second null check stop two threads from both
            // constructing one.
            if (instance == null) {
                synchronized(App::class.java) {
                    if (instance == null) {
                        App()
                    }
                }
            }
            return instance!!
        }

        val profileStore: RecentStyleStore
            get() {
                // Created on first read with the instance as context and kept on it for later
                // reads.
                if (instance!!.profileStore == null) {
                    instance!!.profileStore = RecentStyleStore(instance!!)
                }
                return instance!!.profileStore!!
            }

        val configStore: TutorialsRepository
            get() = instance!!.configStore!!

        fun isAppInstalled(context: Context, packageName: String?): Boolean {
            val pm = context.packageManager
            // Returns true only when the package has a launch intent that resolves to at least one
            // activity. A null packageName throws at the !!.
            val launchIntent = pm.getLaunchIntentForPackage(packageName!!)
            if (launchIntent != null) {
                val list = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY)
                return list.isNotEmpty()
            }
            return false
        }

        fun openPhotoStudioMarket(context: Context) {
            // The market: link is tried first. If starting it throws, for example because no app
            // handles that scheme, the web store page for the same package id opens instead.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.examplecorp.photostudio".toUri()))
            } catch (e: Exception) {
                context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=com.examplecorp.photostudio".toUri()
                        )
                )
            }
        }

        fun openVeffexMarket(context: Context) {
            try {
                // Same market-then-web fallback as openPhotoStudioMarket, for a different package
                // id.
                context.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.examplecorp.veffex".toUri()))
            } catch (e: Exception) {
                context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=com.examplecorp.veffex".toUri()
                        )
                )
            }
        }

        // Postpones the ANR report until the threshold is reached and logs the memory state meanwhile
        private fun logLowMemory(threshold: Long, timeMs: Long): Long {
            // This hook follows ANRWatchDog's contract: a positive return postpones the report by
            // that many milliseconds. With the 5000 ms threshold, a 3000 ms block gives 2000, so
            // memory is logged and the report waits. A block of 5000 ms or more gives 0 or less
            // and is reported.
            val l = threshold - timeMs
            if (l > 0) {
                getInstance().getSystemService<ActivityManager>()?.let {
                    val memoryInfo = ActivityManager.MemoryInfo()
                    it.getMemoryInfo(memoryInfo)

                    // Bytes are divided by 1,048,576, so 3,221,225,472 available bytes are logged
                    // as 3072 Mb.
                    val availMb = memoryInfo.availMem / (1024 * 1024)
                    val totalMb = memoryInfo.totalMem / (1024 * 1024)

                    val message = "Memory avail %s Mb, total %s Mb, isLow %s".format(availMb, totalMb, memoryInfo.lowMemory)

                    LogFacade.log(message)
                }
            }
            return l
        }

        private fun logAnr(e1: ANRError) {
            // Reported ANRs go to Timber as errors, where the crash-analytics tree planted in
            // onCreate receives them.
            Timber.e(e1)
        }

        private fun loadReviewStats() {
            // The asset maps ids to integers. Its keys become the selected filter ids, and the
            // whole map drives the reorder by usage.
            val values = ContentStatsHelper.readIntMapFromAsset("filters.review")
            FilterManager.getInstance().setSelectedIds(values.keys.toList())
            FilterManager.getInstance().reorderPacksByUsage(values)

            if (PosterConstants.isStylePreviewGenerationEnabled()) {
                // Previews are copied only when PosterConstants enables style preview generation.
                StylePreviewGenerator.copyPreviewsFromDataDirs()
            }
        }

        private fun launchCrashLogShare(crashTree: TimberCrashAnalyticsTree, app: App, activity: Activity) {
            // getUriForFile succeeds only if this authority matches a declared FileProvider that
            // covers the log file's location.
            val uri = FileProvider.getUriForFile(app, "com.examplecorp.posters.provider", crashTree.logFile)
            ShareHelper.sendSupportEmailWithFile(activity, uri)
        }

        private fun applyStickerColor(cookies: SvgCookies) {
            // The color is resolved against the application's theme, not against any activity's.
            val stickerColor = ResourceUtils.getThemeAttributeValue(instance, R.attr.stickerColor)
            cookies.setNewColor(stickerColor)
        }
    }
}
