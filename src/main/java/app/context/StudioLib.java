/*
 * Holds one process-wide StudioLib whose services the rest of the app reads through static
 * getters. Builder collects the services and fills defaults for preferences config, billing,
 * operations, session, index item and deep links. It then constructs StudioLib, whose constructor
 * publishes itself as the static instance, and runs initialize to store the services and set up
 * the product store, backend, license, texture, sticker and permission parts. Every
 * instance-backed getter dereferences that instance, so build must have run first. Static fields
 * also cache theme ids, the tablet check and bar heights, and the session and operations overrides
 * fall back to the defaults given at build time.
 */
package app.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend.Backend;
import app.billing.BillingClientFactory;
import filter.FilterProvider;
import com.ixlevia.posters.R;
import app.ui.tooltip.TooltipTextProvider;

import com.ixlevia.lib.backend.api.auth.AuthDataManager;
import com.ixlevia.photostudio.billing.google.GoogleBillingClientFactory;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.net.PackPathResolver;
import com.ixlevia.photostudio.net.UrlResolver;
import com.ixlevia.photostudio.utils.BaseIndexItem;
import com.ixlevia.photostudio.utils.BaseUtilsHelper;
import com.ixlevia.photostudio.utils.ClipartCatalog;
import com.ixlevia.photostudio.utils.DefaultOperationsManager;
import com.ixlevia.photostudio.utils.DeepLinkHandler;
import com.ixlevia.photostudio.utils.FontCatalog;
import com.ixlevia.photostudio.utils.GradientManager;
import com.ixlevia.photostudio.utils.LocaleStore;
import com.ixlevia.photostudio.utils.MainMenuBuilder;
import com.ixlevia.photostudio.utils.MainMenuProvider;
import com.ixlevia.photostudio.utils.NamedAlgorithm;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.PermissionUtils;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.utils.StickersStore;
import com.ixlevia.photostudio.utils.TextureProvider;
import com.ixlevia.photostudio.utils.TextureRepository;
import com.ixlevia.photostudio.utils.UnsetItem;
import com.ixlevia.photostudio.utils.config.ConfigLoader;
import com.ixlevia.photostudio.utils.config.MusicConfigLoader;
import com.ixlevia.photostudio.utils.config.PackUrlsConfig;
import com.ixlevia.photostudio.utils.config.PacksConfigLoader;
import com.ixlevia.photostudio.utils.config.TagsConfigLoader;
import com.ixlevia.photostudio.utils.packs.PackCallback;
import com.ixlevia.photostudio.utils.packs.PackManager;
import com.ixlevia.photostudio.utils.session.AssetOperationsSession;
import com.ixlevia.photostudio.utils.session.OperationsSession;
import com.ixlevia.photostudio.utils.stats.Analytics;
import com.ixlevia.photostudio.visual.components.ComponentListener;
import com.ixlevia.photostudio.visual.components.EmptyComponentListener;

import prefs.DefaultPreferenceConfig;
import prefs.PreferenceConfig;
import prefs.PreferenceStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

import store.LicenseHelper;
import store.ProductStore;

public class StudioLib {
    /**
     * 0 means unset; getSecondaryThemeId swaps in R.style.secondaryTheme on the first read, so
     * setSecondaryThemeId(0) brings back that default.
     */
    private static int secondaryThemeId;

    /**
     * Written by applyTheme, which compares the new id against this value to decide whether the
     * style is forced onto the theme.
     */
    private static int themeId;

    private static int spareDimen;

    /**
     * -1 means not yet measured, then 1 for tablet and 0 otherwise; the value is computed once per
     * process and never reset.
     */
    private static int tabletCache = -1;

    /**
     * Pixel sizes loaded by initDimens; 0 means not loaded yet, so each getter retries the load
     * while its value is still 0.
     */
    private static int topBarHeight;
    private static int bottomBarHeight;

    /**
     * The instance keeps appContext, which Builder takes from getApplicationContext rather than
     * from an Activity; volatile makes the assignment in the constructor visible to other threads
     * at once.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile StudioLib instance;

    private final Context appContext;
    private final String storageDir;
    private final String packageName;
    private final String versionName;
    private final String buildNumber;

    private PackCallback packManager;
    private ProductStore productStore;
    private BillingClientFactory resourceLoader;
    private AuthDataManager authService;
    private Analytics analyticsLogger;
    private DeepLinkHandler storageHelper;
    private NamedAlgorithm layoutStore;
    private UrlResolver downloader;
    private PackPathResolver apiClient;
    private ConfigLoader<?> packsConfig;

    private TooltipTextProvider extraSettings;

    private FontCatalog projectConfig;

    private OperationsManager operations;
    private OperationsManager defaultOperations;

    private OperationsSession sessionManager;
    private OperationsSession defaultSession;

    /**
     * Starts empty rather than null, so getSessionToken returns a non-null string before any token
     * is set.
     */
    private String sessionToken = "";
    private BaseIndexItem preferences;

    private MainMenuProvider toolCatalog;

    private PackManager packsStore;

    private PacksConfigLoader packsLoader;

    private TagsConfigLoader configStore;

    private final LocaleStore localeStore;

    private int buildFlavor;
    private boolean debugMode;
    private final StudioConfig buildConfig;

    private ComponentListener workspaceView;

    private final PreferenceStore remoteConfig;

    /**
     * Single thread, so tasks submitted here, such as the one from loadPacksConfig, run one at a
     * time in the order they were submitted.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Only Builder.build calls this, and the context it passes is already the application context.
     */
    private StudioLib(@NonNull Context context,
                      @NonNull String prefName,
                      @NonNull String versionName,
                      @NonNull String packageName,
                      @NonNull String storageDir,
                      @NonNull String buildNumber,
                      @NonNull PreferenceConfig preferenceConfig,
                      @NonNull StudioConfig buildConfig) {
        appContext = context;
        this.packageName = packageName;
        this.versionName = versionName;
        this.storageDir = storageDir;
        this.buildNumber = buildNumber;

        remoteConfig = new PreferenceStore(context, prefName);

        this.buildConfig = buildConfig;

        // Published before setConfig and before initialize runs, so the static getters work from
        // here on, though the services read null until initialize stores them.
        instance = this;

        remoteConfig.setConfig(preferenceConfig);

        localeStore = new LocaleStore();
    }

    public static void resetEmoji() {
        // Calling getAll forces EmojiManager's class initialization, which loads its emoji table;
        // the returned collection is discarded.
        com.vdurmont.emoji.EmojiManager.getAll();
    }

    public static int getBuildFlavor() {
        return instance.buildFlavor;
    }

    public static boolean isDebugMode() {
        return instance.debugMode;
    }

    /**
     * A null activity counts as gone, so callers can pass a possibly missing Activity straight in.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }

    public static boolean isContextGone(Context context) {
        // Unwraps one ContextThemeWrapper layer to reach the Activity beneath it; the cast then
        // needs an Activity, and a null context passes the cast and reports gone.
        if (!(context instanceof Activity) && context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }

        return isActivityGone((Activity) context);
    }

    public static boolean shouldDrawWatermark() {
        // isPremium is checked first, so premium builds never query the preference store. Example:
        // a non-premium build with both LOCAL_DRAW_WATERMARK and CONFIG_DRAW_WATERMARK enabled
        // draws the watermark, and either flag off skips it.
        return !isPremium() && getRemoteConfig().isEnabled("LOCAL_DRAW_WATERMARK") && getRemoteConfig().isEnabled("CONFIG_DRAW_WATERMARK");
    }

    public static boolean isLandscape() {
        // Reads the current configuration on each call, so unlike isTablet the result follows
        // rotation.
        return getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPremium() {
        return getBuildConfig().premium;
    }

    public static boolean isTablet() {

        // Diagonal in inches from pixels over density. Example: 1200x1920 px at 240 dpi gives 5 by
        // 8 in, sqrt(25 + 64) ≈ 9.4, so tablet; 1080x1920 at 480 dpi gives 2.25 by 4 in, about
        // 4.6, so not a tablet.
        if (tabletCache == -1) {
            tabletCache = computeScreenDiagonal() >= 7 ? 1 : 0;
        }
        return tabletCache == 1;
    }

    public static boolean isTabletLandscape() {
        return isTablet() && isLandscapeLayout();
    }

    public static boolean isLandscapeLayout() {
        return isLandscape();
    }

    /**
     * Loads the packs config off the calling thread: the whole job goes onto the single background
     * executor, so overlapping calls run one after another.
     */
    public static void loadPacksConfig(ConfigLoader.LoadCallback callback) {
        getBackgroundExecutor().execute(() -> {
            // The listener is added before refreshPacks is requested, so it is already in place by
            // the time the refresh starts. Each call to loadPacksConfig adds one more listener.
            getPacksStore().addListener(() -> {
                // Each time the listener fires it creates its own four-thread pool, so the
                // sticker, texture, gradient and font-selection steps run in parallel with no set
                // order among them.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                executor.execute(() -> StickersStore.getInstance().init());
                executor.execute(() -> TextureRepository.getInstance().init());
                executor.execute(() -> GradientManager.getInstance().initialize());
                executor.execute(() -> getProjectConfig().clearSelection());
                // shutdown lets the four queued tasks finish but accepts no more, so the pool's
                // threads end once they are done.
                executor.shutdown();
            });
            instance.packsLoader.refreshPacks(callback);
        });
    }

    public static void logMessage(String message) {
        // Each log method returns quietly while no analytics logger is set, so events sent before
        // setAnalyticsLogger or after it is set to null are dropped.
        if (instance.analyticsLogger == null) {
            return;
        }
        instance.analyticsLogger.log(message);
    }

    public static void logEventLabels(String key, String category, String value) {
        if (instance.analyticsLogger == null) {
            return;
        }
        instance.analyticsLogger.logValue(key, category, value);
    }

    public static void logEventFlag(String key, Map<String, String> flag, boolean value) {
        if (instance.analyticsLogger == null) {
            return;
        }
        instance.analyticsLogger.logMapWithFlag(key, flag, value);
    }

    /**
     * pairs holds alternating keys and values, e.g. {"a", "1", "b", "2"} becomes {a=1, b=2}. A
     * repeated key keeps its later value, and an odd length makes the last pairs[i + 1] read run
     * past the end and throw.
     */
    public static void logEventPairs(String key, String[] pairs) {
        if (instance.analyticsLogger == null) {
            return;
        }

        Map<String, String> eventValues = new HashMap<>();
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i += 2) {
                eventValues.put(pairs[i], pairs[i + 1]);
            }
            // Sent only when pairs is non-null; a null array logs nothing at all, not even an
            // empty map.
            instance.analyticsLogger.logMap(key, eventValues);
        }
    }

    public static void logEventMap(String key, Map<String, String> data) {
        // Goes through logEventFlag with the flag false, so it follows the same null-logger check.
        logEventFlag(key, data, false);
    }

    public static void logEventWithMap(String key, String category, Map<String, String> data) {
        if (instance.analyticsLogger == null) {
            return;
        }

        instance.analyticsLogger.logParams(key, category, data);
    }

    /**
     * Stores the services and then starts their setup in a fixed order: fields first, then
     * backend, packs config, product store, license and providers. debugMode is assigned before
     * startMissingThemeCheck reads it.
     */
    private void initialize(@NonNull ProductStore productStore,
                            @NonNull PackManager packsStore,
                            @NonNull BillingClientFactory resourceLoader,
                            @Nullable Analytics analyticsLogger,
                            @Nullable OperationsSession defaultSession,
                            @Nullable BaseIndexItem preferences,
                            @Nullable OperationsManager defaultOperations,
                            @Nullable FilterProvider filterProvider,
                            @Nullable DeepLinkHandler deepLinkHandler,
                            @NonNull NamedAlgorithm stickerStore,
                            @NonNull FontCatalog projectConfig,
                            @NonNull ConfigLoader<?> packsConfig,
                            @NonNull UrlResolver downloader,
                            @NonNull PackPathResolver apiClient,
                            @Nullable ClipartCatalog optionsStore,
                            @Nullable TextureProvider settingsStore,
                            @Nullable MainMenuProvider mainMenuProvider,
                            @Nullable TooltipTextProvider extraSettings,
                            @Nullable AuthDataManager authService,
                            @Nullable PackCallback packManager,
                            int buildFlavor,
                            boolean debugMode,
                            boolean crashReporting) {

        this.buildFlavor = buildFlavor;

        this.productStore = productStore;
        this.packsStore = packsStore;
        this.resourceLoader = resourceLoader;
        this.analyticsLogger = analyticsLogger;
        this.layoutStore = stickerStore;
        this.projectConfig = projectConfig;
        this.packsConfig = packsConfig;
        this.downloader = downloader;
        this.apiClient = apiClient;

        this.debugMode = debugMode;

        // Both loaders are created here rather than taken from Builder; getPacksLoader hands out
        // this PacksConfigLoader, which loadPacksConfig uses to refresh.
        this.configStore = new TagsConfigLoader();
        this.packsLoader = new PacksConfigLoader();

        this.defaultOperations = defaultOperations;
        this.preferences = preferences;
        this.defaultSession = defaultSession;

        this.storageHelper = deepLinkHandler;
        this.packManager = packManager;

        // A null menu provider falls back to MainMenuBuilder, so getToolCatalog never returns null
        // after initialize.
        if (mainMenuProvider == null) {
            this.toolCatalog = new MainMenuBuilder();
        } else {
            this.toolCatalog = mainMenuProvider;
        }

        this.extraSettings = extraSettings;
        this.authService = authService;

        // Backend setup runs only when an auth service was given; without one Backend.init is
        // never called here.
        if (authService != null) {
            Backend.init(authService);
        }

        packsConfig.setIgnoreCache(true);

        // productStore has no default in Builder, so it must be set before build; this call needs
        // it to be non-null.
        productStore.init(appContext);
        // Only when crashReporting is set does the license helper get registered and the music
        // config loader switch its cache back on.
        if (crashReporting) {
            LicenseHelper.INSTANCE.register(appContext);
            MusicConfigLoader.INSTANCE.setIgnoreCache(false);
        }

        // Whatever providers Builder holds are passed through as given, including null when
        // setSettingsStore or setOptionsStore was never called.
        TextureRepository.getInstance().setProvider(settingsStore);
        StickersStore.getInstance().setProvider(optionsStore);
        // Must come after debugMode is assigned above, because the check only starts a thread in
        // debug mode.
        startMissingThemeCheck();

        PermissionUtils.init(appContext);
    }

    // Lets the builder run the private initialization.
    static void initializeInstance(StudioLib lib,
                                   ProductStore productStorage,
                                   PackManager packStorage,
                                   BillingClientFactory resourceLoader,
                                   Analytics analytics,
                                   OperationsSession sessionManager,
                                   BaseIndexItem baseIndexItem,
                                   OperationsManager operationsManager,
                                   FilterProvider filterProvider,
                                   DeepLinkHandler deepLinkHandler,
                                   NamedAlgorithm stickerStore,
                                   FontCatalog projectConfig,
                                   ConfigLoader packsConfig,
                                   UrlResolver downloader,
                                   PackPathResolver apiClient,
                                   ClipartCatalog clipartCatalog,
                                   TextureProvider textureProvider,
                                   MainMenuProvider mainMenuProvider,
                                   TooltipTextProvider extraSettings,
                                   AuthDataManager authService,
                                   PackCallback packCallback,
                                   int theme,
                                   boolean debugMode,
                                   boolean crashReporting) {
        // The sessionManager and operationsManager passed here land in initialize's defaultSession
        // and defaultOperations, which getSession and getOperations fall back to.
        lib.initialize(productStorage, packStorage, resourceLoader, analytics, sessionManager, baseIndexItem, operationsManager, filterProvider, deepLinkHandler, stickerStore, projectConfig, packsConfig, downloader, apiClient, clipartCatalog, textureProvider, mainMenuProvider, extraSettings, authService, packCallback, theme, debugMode, crashReporting);
    }

    /**
     * In debug mode only, starts one thread that checks the app theme for required attributes and
     * logs a banner for each one that resolves to 0.
     */
    private void startMissingThemeCheck() {

        if (debugMode) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Waits 2.5 s before checking; an interrupt only cuts the wait short, and
                        // the checks still run.
                        Thread.sleep(2500);

                    } catch (InterruptedException ignored) {
                    }

                    // Resolves against the application context through contextOf, so only the
                    // theme applied to that context is checked; the other three attributes are
                    // checked the same way.
                    boolean zero = ResourceUtils.getThemeColor(contextOf(StudioLib.this), R.attr.colorPrimaryLite) == 0;
                    if (zero) {
                        Logger.log("##############################");
                        Logger.log("\t missed theme item: colorPrimaryLite");
                        Logger.log("##############################");
                    }
                    zero = ResourceUtils.getThemeColor(contextOf(StudioLib.this), R.attr.colorAccentDark) == 0;
                    if (zero) {
                        Logger.log("##############################");
                        Logger.log("\t missed theme item: colorAccentDark");
                        Logger.log("##############################");
                    }
                    zero = ResourceUtils.getThemeColor(contextOf(StudioLib.this), R.attr.stickerBackgroundColor) == 0;
                    if (zero) {
                        Logger.log("##############################");
                        Logger.log("\t missed theme item: stickerBackgroundColor");
                        Logger.log("##############################");
                    }
                    zero = ResourceUtils.getThemeColor(contextOf(StudioLib.this), R.attr.stickerColor) == 0;
                    if (zero) {
                        Logger.log("##############################");
                        Logger.log("\t missed theme item: stickerColor");
                        Logger.log("##############################");
                    }

                    // getThemeId falls back to R.style.defaultTheme, so this logs only when
                    // that fallback is also 0.
                    if (getThemeId() == 0) {
                        Logger.log("##############################");
                        Logger.log("\t Missed call Lib.setThemeId");
                        Logger.log("##############################");
                    }
                }
            }.start();
        }
    }

    public static int getSecondaryThemeId() {

        // Same lazy default as getThemeId, with R.style.secondaryTheme as the fallback.
        if (secondaryThemeId == 0) {
            secondaryThemeId = R.style.secondaryTheme;
        }
        return secondaryThemeId;
    }

    /**
     * As with the secondary theme, 0 means unset and is replaced by R.style.defaultTheme on
     * the first read.
     */
    public static int getThemeId() {

        if (themeId == 0) {
            themeId = R.style.defaultTheme;
        }

        return themeId;
    }

    public static String getBuildNumber() {
        return instance.buildNumber;
    }

    public static BaseIndexItem getPreferences() {
        return instance.preferences;
    }

    public static void setAnalyticsLogger(Analytics logger) {
        // The logger is stored before initialize is called on it, and a null logger simply turns
        // logging off.
        instance.analyticsLogger = logger;

        if (logger != null) {
            logger.initialize();
        }
    }

    public static void setSession(OperationsManager operations, OperationsSession sessionManager) {
        // Overrides the build-time defaults until clearSession; getSession and getOperations
        // prefer these values whenever they are non-null.
        instance.operations = operations;
        instance.sessionManager = sessionManager;
    }

    public static void registerLocaleReceiver(BroadcastReceiver receiver) {
        // Registered on the application context, so the receiver is tied to the process rather
        // than to any Activity.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        getAppContext().registerReceiver(receiver, intentFilter);
    }

    public static void clearSession() {
        // Nulling both overrides makes getSession and getOperations return the defaults from build
        // again.
        instance.sessionManager = null;
        instance.operations = null;
    }

    public static void setSessionToken(String sessionToken) {
        instance.sessionToken = sessionToken;
    }

    public static StudioConfig getBuildConfig() {
        return instance.buildConfig;
    }

    public static String getVersionName() {
        return instance.versionName;
    }

    public static ExecutorService getBackgroundExecutor() {
        return instance.backgroundExecutor;
    }

    public static String getStorageDir() {
        return instance.storageDir;
    }

    public static String getPackageName() {
        return instance.packageName;
    }

    public static Context getAppContext() {
        return instance.appContext;
    }

    public static void setWorkspaceView(ComponentListener workspaceView) {
        instance.workspaceView = workspaceView;
    }

    public static ComponentListener getWorkspaceView() {
        // Lazily substitutes an EmptyComponentListener, so callers never get null.
        // setWorkspaceView(null) followed by a read also yields a new empty listener.
        if (instance.workspaceView == null) {
            instance.workspaceView = new EmptyComponentListener();
        }
        return instance.workspaceView;
    }

    public static void setSecondaryThemeId(int theme) {
        secondaryThemeId = theme;
    }

    public static FontCatalog getProjectConfig() {
        return instance.projectConfig;
    }

    public static LocaleStore getLocaleStore() {
        return instance.localeStore;
    }

    public static PacksConfigLoader getPacksLoader() {
        return instance.packsLoader;
    }

    public static OperationsSession getSession() {
        // Builder always fills defaultSession, so this returns non-null after build even when no
        // session was set.
        if (instance.sessionManager != null) {
            return instance.sessionManager;
        }
        return instance.defaultSession;
    }

    public static NamedAlgorithm getStickerStore() {
        return instance.layoutStore;
    }

    public static OperationsManager getOperations() {
        if (instance.operations != null) {
            return instance.operations;
        }
        // Falls back to defaultOperations, which Builder fills with DefaultOperationsManager when
        // none was given.
        return instance.defaultOperations;
    }

    public static MainMenuProvider getToolCatalog() {
        return instance.toolCatalog;
    }

    public static void applyTheme(int theme) {
        // applyStyle with force true lets the style's values override attributes already set on
        // the theme. Example: themeId 0 then applyTheme(X) forces; a second applyTheme(X) passes
        // false and only fills attributes not yet defined.
        boolean force = themeId != theme;
        themeId = theme;
        getAppContext().getTheme().applyStyle(theme, force);
    }

    private static double computeScreenDiagonal() {
        try {
            DisplayMetrics metrics = getAppContext().getResources().getDisplayMetrics();
            // Integer pixels are cast to float before dividing, so the inch values keep their
            // fractions.
            float widthInches = metrics.widthPixels / (float) metrics.densityDpi;
            float heightInches = metrics.heightPixels / (float) metrics.densityDpi;
            return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        } catch (Throwable throwable) {
            // Any failure reports a diagonal of 0, which isTablet then caches as not a tablet.
            return 0;
        }
    }

    public static void initDimens() {
        // Without a window manager the heights stay 0, so the getters will call initDimens again
        // on their next read.
        if ((WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE) == null) {
            return;
        }
        bottomBarHeight = getAppContext().getResources().getDimensionPixelSize(R.dimen.bottomBarHeight);
        topBarHeight = getAppContext().getResources().getDimensionPixelSize(R.dimen.topBarHeight);
    }

    public static int getTopBarHeight() {

        // A dimension that really is 0 makes every call reload it, since 0 doubles as the
        // not-loaded marker.
        if (topBarHeight == 0) {
            initDimens();
        }

        return topBarHeight;
    }

    public static int getBottomBarHeight() {

        if (bottomBarHeight == 0) {
            initDimens();
        }
        return bottomBarHeight;
    }

    public static int getSpareDimen() {
        return spareDimen;
    }

    public static ConfigLoader getPacksConfig() {
        return instance.packsConfig;
    }

    public static PackPathResolver getApiClient() {
        return instance.apiClient;
    }

    public static UrlResolver getDownloader() {
        return instance.downloader;
    }

    public static PackCallback getPacksManager() {
        return instance.packManager;
    }

    /**
     * Packs as raw ContentItems, so Java callers need no type arguments and Kotlin callers see
     * ContentItem<*>; the stored PackManager's own types are not checked.
     */
    public static PackManager<ContentItem, ?> getPacksStore() {
        return instance.packsStore;
    }

    static Context contextOf(StudioLib studioLib) {
        return studioLib.appContext;
    }

    public static DeepLinkHandler getStorageHelper() {
        return instance.storageHelper;
    }

    public static PreferenceStore getRemoteConfig() {
        return instance.remoteConfig;
    }

    public static BillingClientFactory getResourceLoader() {
        return instance.resourceLoader;
    }

    /**
     * The stored raw ProductStore is returned as whatever T the caller asks for, without any check
     * of its element type.
     */
    public static <T extends ContentItem> ProductStore<T> getProductStore() {
        return instance.productStore;
    }

    public static String getSessionToken() {
        return instance.sessionToken;
    }

    public static TooltipTextProvider getExtraSettings() {
        return instance.extraSettings;
    }

    // The same services under the other names callers use.
    public static Context getContext() {
        return getAppContext();
    }

    public static PackManager<ContentItem, ?> getTaskQueue() {
        return getPacksStore();
    }

    public static PackManager<ContentItem, ?> getPackageStore() {
        return getPacksStore();
    }

    public static PackManager<ContentItem, ?> getPackManager() {
        return getPacksStore();
    }

    public static FontCatalog getShareHelper() {
        return getProjectConfig();
    }

    public static FontCatalog getFontCatalog() {
        return getProjectConfig();
    }

    public static FontCatalog getFontManager() {
        return getProjectConfig();
    }

    public static PreferenceStore getLibraryConfig() {
        return getRemoteConfig();
    }

    /**
     * Static, so it exists before build and keeps its entries across StudioLib instances.
     */
    private static final java.util.Map<String, android.os.Bundle> uiTempState = new java.util.HashMap<>();

    /**
     * Screen state kept for the life of the process, by screen name (see BaseActivity.saveState).
     */
    public static java.util.Map<String, android.os.Bundle> getUITempStateStore() {
        return uiTempState;
    }

    public static PreferenceStore getSettings() {
        return getRemoteConfig();
    }

    public static ConfigLoader getConfigSync() {
        return getPacksConfig();
    }

    /**
     * Handler of editor menu items that the text options panel does not handle itself: the presets
     * item opens the preset list, whose pick comes back to the text editor as request 116.
     */
    @Nullable
    public static View.OnClickListener getPanelManager() {
        // Any other view id is ignored. The cast needs the clicked view's context to be an
        // Activity, since startActivityForResult is called on it.
        return v -> {
            if (v.getId() == R.id.presets_text) {
                ((Activity) v.getContext()).startActivityForResult(new android.content.Intent(v.getContext(), com.ixlevia.photostudio.visual.TextPresetListActivity.class), 116);
            }
        };
    }

    public static ComponentListener getOverlayHelper() {
        return getWorkspaceView();
    }

    public static void logEventWithParams(String key, String category, Map<String, String> data) {
        logEventWithMap(key, category, data);
    }

    /**
     * Collects the services for StudioLib. build fills the optional ones with defaults and then
     * constructs and initializes the singleton.
     */
    public static final class Builder {

        private final Context appContext;
        private final String preferencesName;
        private final String versionName;
        private final String packageName;
        private final String storageDir;
        private final String buildNumber;

        private final StudioConfig buildConfig;

        private PackCallback packManager;
        private ProductStore productStore;
        private BillingClientFactory billingClientFactory;
        private Analytics analyticsLogger;
        private DeepLinkHandler deepLinkHandler;
        private NamedAlgorithm stickerStore;
        private FontCatalog projectConfig;
        private ConfigLoader<?> packsConfig;
        private UrlResolver downloader;
        private PackPathResolver apiClient;
        private OperationsSession defaultSession;
        private BaseIndexItem preferences;
        private OperationsManager defaultOperations;
        private TooltipTextProvider extraSettings;
        private AuthDataManager authService;

        private ClipartCatalog optionsStore;

        private TextureProvider settingsStore;

        private MainMenuProvider toolCatalog;

        private PackManager packsStore;

        private int themeId;

        private boolean debugMode;
        /**
         * Off by default, so the license helper is registered only when setCrashReporting(true) is
         * called.
         */
        private boolean crashReporting = false;

        private PreferenceConfig preferenceConfig;

        public Builder(@NonNull Context context,
                       @NonNull String preferencesName,
                       @NonNull String versionName,
                       @NonNull String packageName,
                       @NonNull String storageDir,
                       @NonNull String buildNumber,
                       @Nullable PreferenceConfig preferenceConfig,
                       @NonNull StudioConfig buildConfig) {
            // The application context is kept even when an Activity is passed in, since the
            // singleton holds this context for the life of the process.
            appContext = context.getApplicationContext();
            this.preferencesName = preferencesName;
            this.versionName = versionName;
            this.packageName = packageName;
            this.storageDir = storageDir;
            this.buildNumber = buildNumber;

            this.preferenceConfig = preferenceConfig;
            this.buildConfig = buildConfig;
        }

        public StudioLib build() {

            // Each null optional is replaced here, so setting one of them to null beforehand also
            // restores its default.
            if (preferenceConfig == null) {
                preferenceConfig = new DefaultPreferenceConfig();
            }

            if (billingClientFactory == null) {
                billingClientFactory = new GoogleBillingClientFactory();
            }

            if (defaultOperations == null) {
                defaultOperations = new DefaultOperationsManager();
            }

            if (preferences == null) {
                preferences = new UnsetItem();
            }

            if (defaultSession == null) {
                defaultSession = new AssetOperationsSession();
            }

            if (deepLinkHandler == null) {
                deepLinkHandler = new BaseUtilsHelper();
            }

            // Each build call constructs a new StudioLib that replaces instance, so building twice
            // swaps the services behind every static getter.
            StudioLib lib = new StudioLib(appContext, preferencesName, versionName, packageName, storageDir, buildNumber, preferenceConfig, buildConfig);

            // productStore and packsConfig get no default; initialize calls methods on both, so
            // setProductStore and setPacksConfig must come before build.
            initializeInstance(lib, productStore, packsStore, billingClientFactory, analyticsLogger, defaultSession, preferences, defaultOperations, null, deepLinkHandler, stickerStore, projectConfig, packsConfig, downloader, apiClient, optionsStore, settingsStore, toolCatalog, extraSettings, authService, packManager, themeId, debugMode, crashReporting);

            return lib;
        }

        public Builder setAuthService(AuthDataManager authService) {
            this.authService = authService;
            return this;
        }

        public Builder setDownloader(@NonNull UrlResolver downloader) {
            this.downloader = downloader;
            return this;
        }

        /**
         * Read by initialize, so it must be set before build to start the theme check; isDebugMode
         * later returns it.
         */
        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setProjectConfig(@NonNull FontCatalog projectConfig) {
            this.projectConfig = projectConfig;
            return this;
        }

        public Builder setExtraSettings(TooltipTextProvider extraSettings) {
            this.extraSettings = extraSettings;
            return this;
        }

        /**
         * Replaces the GoogleBillingClientFactory default; passing null lets build fall back to
         * that default again.
         */
        public Builder setLicenseClient(BillingClientFactory loader) {
            this.billingClientFactory = loader;
            return this;
        }

        /**
         * Has effect only if set before build, since initialize reads it once.
         */
        public Builder setCrashReporting(boolean enabled) {
            crashReporting = enabled;
            return this;
        }

        public Builder setProductStore(@NonNull ProductStore productStore) {
            this.productStore = productStore;
            return this;
        }

        public Builder setPacksStore(@NonNull PackManager packStorage) {
            this.packsStore = packStorage;
            return this;
        }

        public Builder setApiClient(@NonNull PackPathResolver apiClient) {
            this.apiClient = apiClient;
            return this;
        }

        public <T extends PackUrlsConfig> Builder setPacksConfig(@NonNull ConfigLoader<T> packsConfig) {
            this.packsConfig = packsConfig;
            return this;
        }

        public Builder setStickerStore(@NonNull NamedAlgorithm stickerStore) {
            this.stickerStore = stickerStore;
            return this;
        }

        public Builder setOptionsStore(@Nullable ClipartCatalog settingsStorage) {
            this.optionsStore = settingsStorage;
            return this;
        }

        public Builder setSettingsStore(@Nullable TextureProvider settingsStorage) {
            this.settingsStore = settingsStorage;
            return this;
        }

        public Builder setThemeId(int theme) {
            this.themeId = theme;
            return this;
        }
    }
}
