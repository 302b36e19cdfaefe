/*
 * Application subclass that boots the shared photo-editing library and app-wide services when the
 * process starts, and exposes static access to stores and helpers. onCreate calls initialize,
 * which sets up logging, picks debug or release URL providers from a saved preference, and builds
 * PhotoStudioLib. It then runs the version check, analytics, store creation and ad setup in that
 * order. The static instance field, set in the constructor, backs every static getter; stores
 * created in initStores exist only after onCreate. It also holds the rating prompts, camera
 * capture, one-shot settings resets triggered by library flags, and a delayed process restart.
 */
package com.ixlevia.posters.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import analytics.FallbackAnalytics;

import billing.GoogleBillingClientProvider;

import com.bumptech.glide.Glide;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.ixlevia.posters.R;
import com.ixlevia.photostudio.ads.AdNetworkRegistry;
import com.ixlevia.photostudio.ads.BaseAdController;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.net.CacheKeyGenerator;
import com.ixlevia.photostudio.net.LegacyPlaceholder;
import com.ixlevia.photostudio.utils.AdsManager;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.AppLog;
import com.ixlevia.photostudio.utils.ContentUriUtils;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackUninstaller;
import com.ixlevia.photostudio.utils.UiUtils;
import com.ixlevia.photostudio.utils.config.MusicConfigLoader;
import com.ixlevia.photostudio.utils.glide.provider.GlideProvider;
import com.ixlevia.photostudio.utils.stats.PureAnalytics;
import com.ixlevia.posters.db.PosterPackageDb;
import com.ixlevia.posters.history.HistoryManager;
import com.ixlevia.posters.net.Biz3PreviewUrlProvider;
import com.ixlevia.posters.net.BizPreviewUrlProvider;
import com.ixlevia.posters.net.CdnMirrorUrlProvider;
import com.ixlevia.posters.net.IxleviaCdnUrlProvider;
import com.ixlevia.posters.net.OkHttpDownloadManager;
import com.ixlevia.posters.utils.BackgroundResourceProvider;
import com.ixlevia.posters.utils.AppContextHolder;
import com.ixlevia.posters.utils.BooleanPreferences;
import com.ixlevia.posters.utils.CategoryStore;
import com.ixlevia.posters.utils.ChangelogProvider;
import com.ixlevia.posters.utils.ContentRemover;
import com.ixlevia.posters.utils.CrashReporter;
import com.ixlevia.posters.utils.FileLogTree;
import com.ixlevia.posters.utils.FontManager;
import com.ixlevia.posters.utils.GroupCache;
import com.ixlevia.posters.utils.IntentUtils;
import com.ixlevia.posters.utils.PostersAppId;
import com.ixlevia.posters.utils.PostersDefaultConfig;
import com.ixlevia.posters.utils.PosterPackActions;
import com.ixlevia.posters.utils.PosterPackCatalog;
import com.ixlevia.posters.utils.PurchaseDialogs;
import com.ixlevia.posters.utils.RecentStyleStore;
import com.ixlevia.posters.utils.ScreenTrackingCallbacks;
import com.ixlevia.posters.utils.SignatureKeyProvider;
import com.ixlevia.posters.utils.StickerClipartSource;
import com.ixlevia.posters.utils.TutorialRepository;
import com.ixlevia.posters.utils.VideoFrameHelper;
import com.ixlevia.posters.utils.VideoQuality;
import com.ixlevia.posters.utils.Statistics;
import com.ixlevia.posters.utils.store.LocalizedStylesStore;
import com.ixlevia.posters.utils.StyleGsonHolder;
import app.packcrypt.PackDownloadNotifier;
import effects.AppEventListener;
import effects.PhotoStudioLib;
import logging.Logger;
import app.music.MusicPackageDb;
import nativelib.NativeLibLoader;
import remoteconfig.RemoteConfigLoader;
import settings.AppSettings;
import startup.AppInitializer;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class App extends Application implements AppSettings.Listener {
    /**
     * Assigned in the constructor, so it points at the Application object Android creates for this
     * process. Every static getter reads through it.
     */
    private static App instance;
    /**
     * Stores filled by initStores during onCreate; their getters return null if called before
     * that. favoritesStore and cacheStore are instead created on first request by their getters.
     */
    private CategoryStore mainStore;
    private BooleanPreferences favoritesStore;
    private GroupCache settingsStore;
    private RecentStyleStore cacheStore;
    private TutorialRepository sessionStore;
    private LocalizedStylesStore localizedStylesStore;
    private Gson gson;
    private HistoryManager historyStore;
    private BooleanPreferences albumsStore;

    public App() {
        instance = this;
    }

    /**
     * Sends push registration data to the analytics tracker as a JSON string built by
     * concatenation. It includes the analytics uid, the default locale's language code and the
     * token.
     */
    private void sendPushToken(String token, PureAnalytics tracker) {
        if (AppConstants.isFullVersion) {
            System.out.println("::::token: " + token);
            System.out.println("::::User ID: " + PureAnalytics.uid);
        }

        // A null or empty token sends nothing.
        if (!TextUtils.isEmpty(token)) {
            tracker.pushAsync(
                    "{\"device_id\":\"" + PureAnalytics.uid + "\",\n" +
                            "\"project\":\"posters\",\n" +
                            "\"locale\":\"" + Locale.getDefault().getLanguage() + "\",\n" +
                            "\"token\":\"" + token + "\",\n" +
                            "\"options\": {}}");
        }
    }

    private void initialize() {
        // Name of the shared preferences file; it is also passed to AppEventListener and the
        // library builder.
        String preferenceName = "posters";

        Logger.init(new Logger.Config(), new FileLogTree());
        // USE_DEBUG_CONFIG is stored as a string. Only the exact value "1" enables debug; a
        // missing key falls back to "0".
        boolean isDebug = getSharedPreferences(preferenceName, 0).getString("USE_DEBUG_CONFIG", "0").equals("1");
        // gson is assigned here because RemoteConfigLoader and the PureAnalytics tracker created
        // later both receive it.
        gson = StyleGsonHolder.getGson();

        LegacyPlaceholder placeholderProvider;
        CacheKeyGenerator cacheKeyGenerator;

        // Debug and release each use their own pair of URL providers; the chosen pair is handed to
        // the library builder below.
        if (isDebug) {
            placeholderProvider = new IxleviaCdnUrlProvider();
            cacheKeyGenerator = new BizPreviewUrlProvider();
        } else {
            placeholderProvider = new CdnMirrorUrlProvider();
            cacheKeyGenerator = new Biz3PreviewUrlProvider();
        }

        AppInitializer.init(this);

        AppLog.setLogger(new CrashReporter(this));
        registerLifecycleCallbacks();
        startAnrWatchdog();

        AppEventListener appListener = new AppEventListener(isDebug,
                true, false, true, false, false, false, false,
                false, true,true, true, false, preferenceName);
        // PhotoStudioLib must be built before any getLibraryConfig call below. The version code 94
        // given here is the same value that initVersionCheck compares with APP_VERSION and that
        // the tracker reports.
        new PhotoStudioLib.Builder(this, preferenceName, PostersAppId.appId,
                "Posters", "poster_", "com.ixlevia.posters.provider",
                new PostersDefaultConfig(), appListener)
                .setPackageDb(new PosterPackageDb())
                .setPackCatalog(new PosterPackCatalog())
                .setSignatureKeyProvider(new SignatureKeyProvider())
                .setBillingProvider(new GoogleBillingClientProvider())
                .setFontManager(new FontManager())
                .setConfigLoader(new RemoteConfigLoader(gson))
                .setUrlProvider(placeholderProvider)
                .setPreviewUrlProvider(cacheKeyGenerator)
                .setClipartSource(new StickerClipartSource())
                .setBackgroundProvider(new BackgroundResourceProvider())
                .setDebug(isDebug)
                .setVersionCode(94)
                .setEnabled(true)
                .setContextHolder(new AppContextHolder(this))
                .build();

        // Records the first-launch time only once. A stored 0, which is the default when the key
        // is absent, means no launch has been recorded yet.
        if (PhotoStudioLib.getLibraryConfig().getLong("APP_FIRST_OPEN_TIME", 0L) == 0L) {
            PhotoStudioLib.getLibraryConfig().putLong("APP_FIRST_OPEN_TIME", System.currentTimeMillis());
        }

        PhotoStudioLib.setThemeName("posters_release");
        PhotoStudioLib.setThemeId(R.style.AppTheme);
        PhotoStudioLib.setAddOnsThemeId(R.style.AppTheme);

        // initVersionCheck passes initBackgroundTasks to PhotoStudioLib.loadConfig as its
        // callback, so the background work is tied to config loading, not to this point in
        // onCreate.
        initVersionCheck();
        PhotoStudioLib.detectCountryCode();
        PhotoStudioLib.setOverlayHelper(new PurchaseDialogs());
        PosterPackActions.init(this);
        initPureStat();
        initStores();
        initAds();
        ChangelogProvider.showChangelog();
    }

    private void startAnrWatchdog() {
        // Uses a 4000 ms ANR threshold. The interceptor checkMemory gets the blocked duration and
        // returns how long to keep waiting, as traced in that method.
        new ANRWatchDog(4000)
                .setANRInterceptor(App::checkMemory)
                .d(Logger::logError)
                .start();
    }

    private void initPureStat() {
        // The analytics tracker needs the native purestat library. If it loads, the device's
        // ANDROID_ID becomes the analytics uid and a PureAnalytics tracker is registered. If
        // loading fails, FallbackAnalytics is registered instead, so either callback leaves the
        // library with a tracker.
        NativeLibLoader.load(instance, "purestat-lib", new NativeLibLoader.LoadListener() {
            @Override
            public void success() {
                PureAnalytics.uid = Settings.Secure.getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                final PureAnalytics tracker = new PureAnalytics(gson);
                tracker.setVersionCode(String.valueOf(94));
                PhotoStudioLib.setAnalyticsTracker(tracker);

                // Push registration runs only when the library config enables it. The token
                // arrives asynchronously and is sent with this same tracker.
                if (PhotoStudioLib.getLibraryConfig().getBoolean("IS_PUSH_ENABLED")) {
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener((token) -> {
                        pushToken(tracker, token);
                    });
                }

                Statistics.logAppStart();
            }

            private void pushToken(PureAnalytics tracker, String token) {
                sendPushToken(token, tracker);
            }

            @Override
            public void failure(Throwable throwable) {
                PhotoStudioLib.setAnalyticsTracker(new FallbackAnalytics());
            }
        });
    }

    /**
     * The first call, when no time is stored, only stamps the current time and returns false.
     * Later calls return true once at least 3*60*60*1000 = 10,800,000 ms have passed,
     * SHOW_REVIEW_ALERT is on and activity is non-null; they then stamp again. For example,
     * stamped at T: a call at T+2h returns false, a call at T+3h returns true and resets the stamp
     * to T+3h.
     */
    public static boolean shouldShowReviewAlert(Activity activity) {
        AppSettings settings = PhotoStudioLib.getLibraryConfig();
        long firstTime = settings.getLong("FIRST_TIME_SHOW_REVIEW_ALERT");
        if (firstTime == 0) {
            settings.putString("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));
            return false;
        } else if (System.currentTimeMillis() - firstTime >= 3 * 60 * 60 * 1000 && settings.getBoolean("SHOW_REVIEW_ALERT") && activity != null) {
            settings.putString("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));
            return true;
        }
        return false;
    }

    /**
     * The positive answer opens the rating dialog. The negative answer turns the prompt off for
     * good by writing "0" to SHOW_REVIEW_ALERT, then starts a support email.
     */
    public static void showReviewAlert(final Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.rate)
                .setMessage(context.getResources().getString(R.string.share_text, "Posters"))
                .setPositiveButton(R.string.review_it, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showRateDialog(context);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PhotoStudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0");
                        IntentUtils.sendSupportEmailWithoutError(context);
                    }
                });
        adb.show();
    }

    /**
     * Rating opens the market listing and turns further prompts off. Remind-later turns them off
     * only when the checkbox is ticked; otherwise the three-hour cycle in shouldShowReviewAlert
     * goes on.
     */
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        final View layout = View.inflate(context, R.layout.checkbox_layout, null);
        final CheckBox cb = layout.findViewById(R.id.check_box);

        adb.setTitle(R.string.rate)
                .setMessage(context.getResources().getString(R.string.review, "Posters"))
                .setView(layout)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IntentUtils.openMarketApp(context, "com.ixlevia.posters");
                        PhotoStudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0");
                    }
                })
                .setNegativeButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (cb.isChecked()) {
                            PhotoStudioLib.getLibraryConfig().putString("SHOW_REVIEW_ALERT", "0");
                        }
                        dialogInterface.cancel();
                    }
                });
        adb.show();
    }

    private void initBackgroundTasks() {
        // Runs on a plain new thread, so the recursive file deletion and cache clearing below stay
        // off the thread that invoked the loadConfig callback.
        Thread cookiesThread = new Thread() {
            @Override
            public void run() {
                PackDownloadNotifier.getInstance().setListener(new OkHttpDownloadManager(new ContentRemover()));

                // When IS_PREFS_EMPTY is set, the whole external data directory is deleted. A null
                // or empty path skips the deletion.
                if (PhotoStudioLib.getLibraryConfig().getBoolean("IS_PREFS_EMPTY")) {
                    String dirPath = FileIOTools.getExternalDataDir(App.instance);
                    if (!TextUtils.isEmpty(dirPath)) {
                        FileIOTools.deleteRecursive(new File(dirPath));
                    }
                }

                PhotoStudioLib.clearEmojiCache();

                // Every cookie object the Glide provider reports gets the current theme's
                // colorPrimary as its new color.
                GlideProvider.getInstance().setCookieListener(cookies -> applyThemeColor(cookies));

                MusicConfigLoader.INSTANCE.checkForUpdates(null);
            }

            private void applyThemeColor(SvgCookies cookies) {
                int themeColor = UiUtils.getThemeAttrData(App.instance, R.attr.colorPrimary);
                cookies.setNewColor(themeColor);
            }
        };
        cookiesThread.start();
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ScreenTrackingCallbacks());
    }

    public static CategoryStore getMainStore() {
        // Returns null until initStores has run in onCreate.
        return instance.mainStore;
    }

    /**
     * Returns the default display's size as {widthPixels, heightPixels}: index 0 is width, index 1
     * is height.
     */
    public static int[] getScreenSize(Activity activity) {
        int[] screen = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen[0] = dm.widthPixels;
        screen[1] = dm.heightPixels;
        return screen;
    }

    public static BooleanPreferences getFavoritesStore() {
        // Built on first request rather than in initStores, backed by the preferences named
        // favorites.
        if (instance.favoritesStore == null) {
            instance.favoritesStore = new BooleanPreferences(instance, "favorites");
        }
        return instance.favoritesStore;
    }

    public static GroupCache getSettingsStore() {
        return instance.settingsStore;
    }

    public static Gson getGson() {
        return instance.gson;
    }

    public static HistoryManager getHistoryStore() {
        return instance.historyStore;
    }

    public static App getInstance() {
        // Usually instance is already set because Android constructed the App. Only when it is
        // null is an App constructed here; its constructor assigns instance, but onCreate is not
        // run on that object.
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null) new App();
            }
        }
        return instance;
    }

    public static LocalizedStylesStore getLocalizedStylesStore() {
        return instance.localizedStylesStore;
    }

    public static RecentStyleStore getCacheStore() {
        if (instance.cacheStore == null) {
            instance.cacheStore = new RecentStyleStore(instance);
        }
        return instance.cacheStore;
    }

    public static TutorialRepository getSessionStore() {
        return instance.sessionStore;
    }

    private void initAds() {
        // The saved AD_NETWORK_INDEX picks a controller from the registry. It is installed only
        // when AdsManager.isAdsClassMismatch returns true for the controller's class.
        int adNetworkIndex = PhotoStudioLib.getLibraryConfig().getInt("AD_NETWORK_INDEX");
        BaseAdController adsController = new AdNetworkRegistry().getHolder(adNetworkIndex);
        if (AdsManager.isAdsClassMismatch(adsController.getClass())) {
            AdsManager.setAdsProvider(adsController);
        }
    }

    private void initStores() {
        mainStore = new CategoryStore();
        localizedStylesStore = new LocalizedStylesStore();
        settingsStore = new GroupCache();
        sessionStore = new TutorialRepository();
        historyStore = new HistoryManager<>();
        albumsStore = new BooleanPreferences(this, "albums");
    }

    /**
     * Returns true only when the package has a launch intent and at least one activity resolves it
     * with MATCH_DEFAULT_ONLY. A package with no launcher entry counts as not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        if (launch != null) {
            List list = pm.queryIntentActivities(launch, PackageManager.MATCH_DEFAULT_ONLY);
            return !list.isEmpty();

        } else {
            return false;
        }
    }

    /**
     * Returns 5000 minus the time the main thread has been blocked. When that is positive, it logs
     * available and total memory in MB (bytes / 0x100000, that is 1,048,576) and the low-memory
     * flag. For example, 4000 ms blocked returns 1000 and logs; 5000 ms or more returns 0 or less
     * and logs nothing.
     */
    private static long checkMemory(long time) {
        long timeout = 5000L - time;
        if (timeout > 0) {
            ActivityManager activityManager = ContextCompat.getSystemService(App.getInstance(), ActivityManager.class);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long availableMB = memoryInfo.availMem / 0x100000L;
                long totalMB = memoryInfo.totalMem / 0x100000L;
                AppLog.logMessage(String.format("Memory avail %s Mb, total %s Mb, isLow %s", availableMB, totalMB, memoryInfo.lowMemory));
            }
        }
        return timeout;
    }

    private void initVersionCheck() {
        // When the saved APP_VERSION differs from 94, the remote config cache and state are
        // cleared before the config loads.
        boolean isUpdateApp = 94 != PhotoStudioLib.getLibraryConfig().getInt("APP_VERSION");
        if (isUpdateApp) {
            PhotoStudioLib.getRemoteConfig().clearCache();
            PhotoStudioLib.getRemoteConfig().clearState();
        }

        PhotoStudioLib.loadConfig(() -> initBackgroundTasks());

        // On a locale broadcast the remote config, the config sync and the music config are all
        // refreshed.
        PhotoStudioLib.registerLocaleReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PhotoStudioLib.getRemoteConfig().refresh(null);
                PhotoStudioLib.getConfigSync().refresh(null);
                MusicConfigLoader.INSTANCE.checkForUpdates(null);
            }
        });
    }

    public static void openPlayStore(Context context) {
        // Tries the market scheme first. If starting it throws, for example because no app handles
        // that scheme, it opens the web listing for the same package instead.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlevia.photostudio")));
        } catch (Exception ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixlevia.photostudio")));
        }
    }

    @Override
    public void resetDefaults() {
        AppSettings settings = PhotoStudioLib.getLibraryConfig();

        if (settings.getBoolean("RESET_DEFAULT_SAVE_PATH")) {
            settings.putBoolean("RESET_DEFAULT_SAVE_PATH", false);

            String oldPath = settings.getString("SAVE_FILE_PATH");
            String appVersion = PhotoStudioLib.getAppVersion();
            String appDataDir = Environment.getExternalStoragePublicDirectory(appVersion).getAbsolutePath();
            // The save path is reset to the default only if it still equals the public external
            // directory named by the app version string.
            if (appDataDir.equals(oldPath)) {
                settings.putString("SAVE_FILE_PATH", FileIOTools.getDefaultSavePath());
            }
        }

        if (settings.getBoolean("CHECK_SUPPORTED_VIDEO_QUALITY")) {
            settings.putBoolean("CHECK_SUPPORTED_VIDEO_QUALITY", false);

            VideoFrameHelper videoFrameHelper = VideoFrameHelper.INSTANCE;
            VideoQuality videoQuality = VideoQuality.P1920;
            // If no AVC decoder supports the height of the P1920 quality, VIDEO_QUALITY_V2 is set
            // to 0.
            if (!videoFrameHelper.hasAvcDecoder(videoQuality.getHeight())) {
                settings.putInt("VIDEO_QUALITY_V2", 0);
            }
        }

        if (settings.getBoolean("CHECK_SUPPORTED_VIDEO_BUILD_METHOD")) {
            settings.putBoolean("CHECK_SUPPORTED_VIDEO_BUILD_METHOD", false);

            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // Devices with less than 2L*1024*1024*1024 = 2,147,483,648 bytes of total RAM are
            // switched to the low-RAM video build method.
            if (memInfo.totalMem < 2L * 1024 * 1024 * 1024) {
                settings.putString("USE_LOW_RAM_VIDEO_BUILD_METHOD", "1");
            }
        }
    }

    /**
     * Returns null when external storage is not mounted (after showing a toast) or when no URI
     * could be created. Otherwise the URI is saved under CAMERA_TEMP_FILE_PATH before the chooser
     * starts with request code 100, and that URI is returned.
     */
    public Uri captureImage(Activity context) {
        Uri photoUri = null;
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Time time = new Time();
            time.setToNow();
            // The file name is the current time in RFC 2445 format followed by .jpg.
            photoUri = ContentUriUtils.createCameraImageUri(this, time.format2445() + ".jpg");

            if (photoUri != null) {
                PhotoStudioLib.getLibraryConfig().putString("CAMERA_TEMP_FILE_PATH", photoUri.toString());
                // The write grant lets the camera app that handles the intent write into the given
                // output URI.
                mIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // 100 is the request code of the camera result
                context.startActivityForResult(Intent.createChooser(mIntent, ""), 100);
            }
        } else {
            Toast.makeText(context, R.string.external_storage_not_available,
                    Toast.LENGTH_SHORT).show();
        }
        return photoUri;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the framework has finished its own Application setup before
        // the library and stores are initialised.
        initialize();
    }

    public void scheduleRestart() {
        // After 250 ms on a single-thread scheduler, this releases the font database, theme
        // provider and music database. It then calls PackUninstaller.uninstallAllAsync and kills
        // this process.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Glide.d(App.getInstance()).b();
                ((FontManager) PhotoStudioLib.getShareHelper()).closeDb();
                PhotoStudioLib.getThemeProvider().release();
                MusicPackageDb.INSTANCE.close();
                PackUninstaller.INSTANCE.uninstallAllAsync();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 250, TimeUnit.MILLISECONDS);
    }
}
