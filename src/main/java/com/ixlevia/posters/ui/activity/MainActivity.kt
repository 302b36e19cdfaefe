/*
 * Runs the app's start screen as a Mosby MVP activity. It wires a start-screen RecyclerView, a
 * navigation drawer inflated off the main thread, a floating action menu with a fading blackout
 * overlay and several picture pickers to routes that open the editor or the style grid screens.
 * onCreate sets up views and listeners in a fixed order and registers for EventBus download
 * events. The presenter sends data back through the MainScreenView overrides. When the task queue
 * reports ready, onMainReady starts billing, and a successful billing setup later runs the startup
 * dialog chain in handleStartupIntent. The startup flags live in the companion object, so they
 * outlast a single activity instance.
 */
package com.ixlevia.posters.ui.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import poster.json.BackgroundType
import poster.json.ColorBackground
import poster.json.SimpleStyleBackground
import poster.json.TextureBackground
import app.billing.BillingProvider
import app.billing.BillingFactory
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.navigation.NavigationView
import com.hannesdorfmann.mosby3.mvp.MvpActivity
import com.ixlevia.photostudio.ads.BaseAdController
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.ContentItem as Pack
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.AdsHelper
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.DeviceUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.photostudio.visual.components.PackDownloadRequest as DefaultPackItem
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.TagLayout
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.mvp.presenter.MainPresenter
import com.ixlevia.posters.push.PushAction
import app.ui.adapters.CategoryAdapter
import app.ui.adapters.CategoryListAdapter as StartScreenAdapter
import app.packs.install.PackInstallManager
import app.ui.adapters.MenuAdapter
import com.ixlevia.posters.ui.fragment.PreviewLangChangeDialogFragment
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StyleVideoPreviewDialogFragment
import com.ixlevia.posters.ui.view.UpdateAppDialog
import com.ixlevia.posters.utils.PackAvailability as AvailabilityChecker
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.StyleTools
import com.ixlevia.posters.utils.SubscriptionReminder
import posters.config.BannerConfig as Banner
import posters.config.Category
import app.ui.decor2.LinearSpacingDecoration as SpacingItemDecoration2
import app.context.StudioLib as PhotoStudioLib
import events.DownloadEvent
import app.posters.model.DrawerMenuItem
import app.posters.model.MainScreenContent as MainScreenConfig
import intro.IntroListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.callbacks.BannerListener as OnBannerClickListener
import app.mvp.views.MainScreenView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.config.RemoteConfigLoader as AppRemoteConfigLoader
import app.update.UpdateController as AppUpdateDelegate
import app.update.InAppUpdateManager as AppUpdateManager
import java.util.UUID

/**
 * The drawer's menu and category adapters are given this activity as their item click listener.
 * Their items therefore arrive in onClick, routed by view id or by the tag_id tag. BillingProvider
 * is served by getBillingManager, which stays null until initBilling runs.
 */
class MainActivity : MvpActivity<MainScreenView, MainPresenter>(), MainScreenView, View.OnClickListener,
    BillingProvider, BaseAdController.NativeAdListener, TagLayout.TagClickListener,
    PreviewLangChangeDialogFragment.LanguageChangeListener {
    /**
     * Resolved on first access without synchronization, so it must only be read on the main
     * thread. It is nullable, so showLoading and hideLoading do nothing if the layout has no such
     * view.
     */
    private val loadingView by lazy<View?>(LazyThreadSafetyMode.NONE) { findViewById(R.id.loadingView) }
    private val drawerLayout: DrawerLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.drawer_layout) }
    private val fabMenu: FloatingActionMenu by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.fabMenu) }
    /**
     * Changed only through updatePremiumState, which invalidates the options menu so that
     * onPrepareOptionsMenu can show or hide action_premium. It is also read once when the drawer's
     * other-options list is first built.
     */
    private var isPremium = false
    /**
     * Set by the presenter through setMyDesignsVisible. It controls both the my_designs menu item
     * and the my_designs entry in the drawer's main menu.
     */
    private var hasMyDesigns = false
    private var favoritesVisible = false
    /**
     * Assigned in setupAppUpdate during onCreate. onDestroy calls it unconditionally, so that
     * setup step must run before anything can finish the activity.
     */
    private lateinit var appUpdateDelegate: AppUpdateDelegate
    /**
     * Stays null until the asynchronous drawer inflation completes. onKeyDown checks it for null
     * before asking the drawer whether it is open.
     */
    private var navigationView: NavigationView? = null
    private var startScreenAdapter: StartScreenAdapter? = null
    private var drawerCategoryAdapter: CategoryAdapter? = null
    private var startScreenRecyclerView: RecyclerView? = null
    private var menuIntroView: MaterialIntroView? = null
    private var helpIntroView: MaterialIntroView? = null
    /**
     * The id of the pack whose content dialog is currently shown. onDownloadEvent uses it to open
     * that pack once its download finishes, and then clears it.
     */
    private var pendingPackId: Int? = null
    /**
     * The pickPictureForWatermarkHandler callback only receives URIs. openStyle therefore stores
     * the pack id here before launching that picker.
     */
    private var lastPackId: Int = 0
    /**
     * Shared by onClick and onOptionsItemSelected. A click in either one within 500 ms of an
     * accepted click in the other is also dropped.
     */
    private var lastClickTime: Long = 0
    /**
     * Kept in sync by the drawer listener. Drawer content is rebuilt on a drag only when this is
     * false, meaning the drag starts from a closed drawer.
     */
    private var isDrawerOpen = false
    private var billingManager: BillingManager? = null
    /**
     * Reassigned in every onResume. Before the first onResume it is null, and onPackClicked then
     * shows nothing.
     */
    private var packContentLoader: PackInstallManager? = null
    private var currentPackDialog: PackContentDialog? = null
    /**
     * Picker registered with request code 102. An empty selection is ignored. Otherwise every
     * picked URI is turned into one custom style on the IO dispatcher, and the editor opens it as
     * an empty style.
     */
    private val pickPicturesHandler = PickPictureHandler(this, 102, true) { uriList ->
        if (uriList.isNotEmpty()) {
            // lifecycleScope is cancelled when the activity is destroyed, so the editor is not
            // started for a destroyed activity.
            lifecycleScope.launch {
                val editorOnlyId = withContext(Dispatchers.IO) {
                    CustomStyleBuilder.createCustomStyleFromUris(
                        uriList,
                        1
                    )
                }
                startEditor(
                    editorOnlyId,
                    true,
                    choiceParam = Statistics.FirstChoiceParam.CREATE_NEW_FROM_FILES_STYLE
                )
            }
        }
    }

    private val blackoutView by lazy<View?>(LazyThreadSafetyMode.NONE) { findViewById(R.id.navigation_blackout) }
    /**
     * Picker registered with request code 112. Only the first picked URI is used, wrapped in a
     * PhotoPath built from both its path and its string form, and handed to GridSplitActivity.
     */
    private val pickPictureForSplitHandler = PickPictureHandler(this, 112, true) { uriList ->
        if (uriList.isNotEmpty()) {
            val intent = Intent(this, GridSplitActivity::class.java)
            val path = PhotoPath.of(uriList[0].path, uriList[0].toString())
            intent
                .putExtra("PHOTO", path as Parcelable)
                .putExtra(
                    "choice_v3",
                    Statistics.FirstChoiceParam.CREATE_NEW_GIANT_SQUARE_STYLE.name
                )
            startActivity(intent)
        }
    }

    /**
     * Picker registered with request code 109. It opens lastPackId as a normal, non-empty style
     * with the first picked picture attached.
     */
    private val pickPictureForWatermarkHandler =
        PickPictureHandler(this, 109) { uriList ->
            if (uriList.isNotEmpty()) startEditor(
                lastPackId,
                false,
                uriList.first(),
                Statistics.FirstChoiceParam.CATEGORY_ICON
            )
        }

    override fun createPresenter() = MainPresenter()

    /**
     * Looks up the pack configured as the parent of new styles and queues its download when it is
     * not installed. createBackground calls this before it returns a SimpleStyleBackground that
     * refers to that pack.
     */
    private fun ensureNewStyleParent() {
        val task =
            PhotoStudioLib.getTaskQueue()
                .getPack(PhotoStudioLib.getLibraryConfig().getInt("NEW_STYLE_PARENT_STYLE"))
        if (!task.isInstalled) {
            PackDownloadFacade.getInstance().download(task)
        }
    }

    /**
     * Returns true only when the update dialog is actually shown. A version delivered by push is
     * used once, because the flag is reset right after it is read; otherwise the remote config
     * value is used. lastShownUpdateVersion lives in the companion, so a version is considered
     * only once per process. Example: lastShown -1 and version 100 record 100 and show the dialog.
     * A second call with 100 returns false. A version of 90 is recorded but not shown, because it
     * does not exceed 94.
     */
    private fun shouldShowUpdateDialog(): Boolean {
        if (!PhotoStudioLib.getLibraryConfig().getBoolean("DONT_SHOW_UPDATE_DIALOG")) {
            val settings = PhotoStudioLib.getLibraryConfig()
            val newVersionCode = if (settings.getBoolean("PUSH_WITH_VERSION_CAME")) {
                settings.setString("PUSH_WITH_VERSION_CAME", "0")
                settings.getInt("PUSH_APP_VERSION")
            } else {
                (PhotoStudioLib.getConfigSync().getConfig(false) as AppRemoteConfig).latestVersionCode
            }
            if (newVersionCode > lastShownUpdateVersion) {
                lastShownUpdateVersion = newVersionCode
                if (newVersionCode > 94) {
                    val updateDialog = UpdateAppDialog.create()
                    updateDialog.listener = UpdateAppDialog.UpdateListener { ShareHelper.openMarketPage(this, packageName) }
                    updateDialog.show(this)
                    return true
                }
            }
        }
        return false
    }

    /**
     * With home-as-up enabled, the hamburger icon is delivered to onOptionsItemSelected as
     * android.R.id.home, and that branch opens the drawer.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_hamburger)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * The safe cast yields null if the service is not a NotificationManager, in which case nothing
     * is cancelled. Called from both onCreate and onNewIntent.
     */
    private fun cancelNotifications() {
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }

    /**
     * Does nothing while a StickersFragment is present. Otherwise it removes any PackContentDialog
     * and pops the back stack. It then builds a 1080x1920 style with dimension id 2 on the current
     * thread and opens it in the editor, passing psp's id as OPEN_WITH_PACKAGE.
     */
    private fun showPackContentFor(psp: PSPackage) {
        val dialog = supportFragmentManager.findFragmentByTag("PackContentDialog")
        val stickersFragment = supportFragmentManager.findFragmentByTag("StickersFragment")
        if (stickersFragment == null) {
            if (dialog != null) {
                supportFragmentManager.beginTransaction().remove(dialog).commit()
                supportFragmentManager.popBackStack()
            }
            val emptyStyleId = CustomStyleBuilder.createCustomStyleWithBackground(createBackground(), 1080, 1920, 2)
            startEditor(
                emptyStyleId,
                true,
                choiceParam = Statistics.FirstChoiceParam.CREATE_NEW_EMPTY_STYLE,
                openWithPackage = psp
            )
        }
    }

    /**
     * Clears HELP_FILES_DESIGN first, so the next start_from_file click goes straight to the
     * picker. A fresh random usage id is used each time, so showing the help only once depends on
     * that config flag rather than on the intro library.
     */
    private fun showFilesHelp() {
        PhotoStudioLib.getLibraryConfig().setBoolean("HELP_FILES_DESIGN", false)
        helpIntroView = MaterialIntroView.Builder(this)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.MINIMUM)
            .enableFadeAnimation(true)
            .enableDotAnimation(true)
            .setInfoText(getString(R.string.intro_pick_files))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setListener(object : IntroListener {
                override fun onTargetClick() {
                    // Tapping the highlighted target continues into the normal picker flow, as if
                    // the help had not been shown.
                    pickPicturesHandler.pick()
                }

                override fun onClose() {
                }
            })
            .show()
    }

    /**
     * Called from onCreateOptionsMenu. The flag is cleared before anything is shown, so the intro
     * appears at most once even if the menu is created again. The view work is posted to run after
     * the current main-thread work, with the fab menu icon as the highlighted target.
     */
    private fun showStartScreenHelp() {
        if (PhotoStudioLib.getLibraryConfig().getBoolean("HELP_START_SCREEN")) {
            PhotoStudioLib.getLibraryConfig().setBoolean("HELP_START_SCREEN", false)
            post {
                val menuButton: View = fabMenu.menuIconView
                menuIntroView = MaterialIntroView.Builder(this@MainActivity)
                    .setDelayMillis(200)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .enableFadeAnimation(true)
                    .enableDotAnimation(true)
                    .setInfoText(getString(R.string.intro_started_screen))
                    .setTarget(menuButton)
                    .setUsageId(UUID.randomUUID().toString())
                    .dismissOnTouch(true)
                    .show()
            }
        }
    }

    /**
     * Unless the style is empty, it refuses to proceed when DeviceUtils reports storage
     * unavailable. It then starts EditorActivity only if the task queue returns an AppPackage for
     * packId; any other result does nothing. Example: an empty style on a device without storage
     * still opens, while a regular pack on the same device shows the install_to_edit toast.
     */
    fun startEditor(
        packId: Int,
        isEmptyStyle: Boolean = false,
        photoUri: Uri? = null,
        choiceParam: Statistics.FirstChoiceParam,
        openWithPackage: PSPackage? = null
    ) {
        if (!DeviceUtils.isStorageAvailable() && !isEmptyStyle) {
            AppToast.showAtBottomFromResource(this, R.string.install_to_edit)
        } else {
            val task = PhotoStudioLib.getTaskQueue().getPack(packId)
            if (task is AppPackage) {
                val intent = Intent(this, EditorActivity::class.java)
                    .putExtra("PACK_ID", packId)
                    .putExtra("IS_EMPTY_STYLE", isEmptyStyle)
                    .putExtra("SELECTED_PHOTO_PATH", photoUri)
                    .putExtra("choice_v3", choiceParam.name)
                    .putExtra("OPEN_WITH_PACKAGE", openWithPackage?.packId)
                startActivity(intent)
            }
        }
    }

    /**
     * A menu item with a custom action view does not route clicks to onOptionsItemSelected on its
     * own, so this forwards the action view's clicks there.
     */
    private fun setupMenuItemActionView(menuItem: MenuItem) {
        val actionView = menuItem.actionView
        actionView?.setOnClickListener { onOptionsItemSelected(menuItem) }
    }

    /**
     * Must run before setupToolbar and the other onCreate steps, because onDestroy relies on
     * appUpdateDelegate being initialized.
     */
    private fun setupAppUpdate() {
        appUpdateDelegate = AppUpdateManager(this)
        appUpdateDelegate.checkForUpdate()
    }

    /**
     * Works through the startup checks in priority order: update dialog, push action, subscription
     * reminder for premium users, then the start dialog. The first one that applies sets
     * isStartupHandled and stops the chain. The update check runs even before isAppReady is true;
     * the other checks wait for it. Because the flags are in the companion, the chain normally
     * fires once per process; onNewIntent resets it for a new push.
     */
    private fun handleStartupIntent(intent: Intent?) {
        if (shouldShowUpdateDialog()) {
            isStartupHandled = true
            return
        }
        if (isAppReady && !isStartupHandled) {
            if (isPushIntent(intent)) {
                handleStartPush(intent)
                return
            }
            // Both conditions must hold, so a due reminder is skipped for users without premium.
            if (SubscriptionReminder.isSubscriptionReminderDue()
                && PhotoStudioLib.isPremium()
            ) {
                PhotoStudioLib.getOverlayHelper().onPurchaseAction(this, this) { }
                isStartupHandled = true
                return
            }
            // isStartupHandled is set before the dialog is shown, so a repeated call while the
            // dialog is open does not show it again.
            if (App.shouldShowStartDialog(this)) {
                isStartupHandled = true
                App.showStartDialog(this)
            }
        }
    }

    /**
     * Invoked by the task queue listener registered in onCreate. isAppReady is set here, and
     * handleStartupIntent skips its push, reminder and start-dialog checks until it is true. The
     * presenter is also asked whether the my-designs entry should be shown.
     */
    private fun onMainReady() {
        lifecycleScope.launch { initBilling() }
        presenter.checkMyDesigns()
        isAppReady = true
    }

    /**
     * Browser and market actions are skipped because onCreate and onNewIntent already perform them
     * through handleOpenBrowserPush. Every other action marks startup handled and is performed; a
     * WhatsNewReceived action first refreshes the paid SKUs.
     */
    private fun handleStartPush(intent: Intent?) {
        val action: PushAction? = intent?.getParcelableExtra("PUSH_ACTION")
        if (action != null) {
            if (action is PushAction.OpenBrowser || action is PushAction.OpenMarket) {
                return
            }
            isStartupHandled = true
            if (action is PushAction.WhatsNewReceived) {
                presenter.refreshPaidSkus()
            }
            action.perform(this)
        }
    }

    /**
     * Only logs the push-opened event with the action's uid. It returns early when the intent has
     * no PUSH_ACTION extra.
     */
    private fun handlePushIntent(intent: Intent?) {
        val action = intent?.getParcelableExtra<PushAction>("PUSH_ACTION") ?: return
        PhotoStudioLib.logEventPairs("new_push_notification_opened", arrayOf("uid", action.uid))
    }

    /**
     * Performs only browser and market push actions, immediately rather than waiting for the
     * billing-driven startup chain.
     */
    private fun handleOpenBrowserPush(intent: Intent?) {
        val action: PushAction? = intent?.getParcelableExtra("PUSH_ACTION")
        if (action != null && (action is PushAction.OpenBrowser || action is PushAction.OpenMarket)) {
            action.perform(this)
        }
    }

    private fun isPushIntent(intent: Intent?) = "ACTION_CLICK_ON_PUSH" == intent?.action

    // Background of a new style: saved texture, else saved parent style, else plain color
    private fun createBackground(): BackgroundType {
        val settings = PhotoStudioLib.getLibraryConfig()
        return when {
            // -1 is the unset marker for both ids. Example: a texture id of 5 with a color of 7
            // gives TextureBackground(5, 7), and the parent style setting is then ignored.
            settings.getInt("NEW_STYLE_TEXTURE") != -1 -> TextureBackground(
                settings.getInt("NEW_STYLE_TEXTURE"),
                settings.getInt("NEW_STYLE_COLOR")
            )

            settings.getInt("NEW_STYLE_PARENT_STYLE") != -1 -> {
                // Queues the parent pack's download before returning a background that points to
                // it.
                ensureNewStyleParent()
                SimpleStyleBackground(settings.getInt("NEW_STYLE_PARENT_STYLE"), settings.getInt("NEW_STYLE_COLOR"))
            }

            else -> ColorBackground(settings.getInt("NEW_STYLE_COLOR"))
        }
    }

    /**
     * Maps a category id to the statistics parameter for an icon click. Any id other than
     * "recommended" or "popular" is counted as a generic category.
     */
    private fun getIconChoiceParam(categoryId: String) = when (categoryId) {
        "recommended" -> Statistics.FirstChoiceParam.RECOMMENDED_ICON
        "popular" -> Statistics.FirstChoiceParam.POPULARS_ICON
        else -> Statistics.FirstChoiceParam.CATEGORY_ICON
    }

    /**
     * Same mapping as getIconChoiceParam, but for "more" clicks.
     */
    private fun getMoreChoiceParam(categoryId: String) = when (categoryId) {
        "recommended" -> Statistics.FirstChoiceParam.RECOMMENDED_MORE
        "popular" -> Statistics.FirstChoiceParam.POPULARS_MORE
        else -> Statistics.FirstChoiceParam.CATEGORY_MORE
    }

    /**
     * Only packs with a non-empty sku get a dialog. The callback records the shown dialog and the
     * pack id, so that onDownloadEvent can dismiss it and open the pack's content. Dismissing the
     * dialog clears both fields again.
     */
    private fun onPackClicked(pack: Pack<*>) {
        if (!pack.sku.isNullOrEmpty()) {
            packContentLoader?.createPackDialog(
                DefaultPackItem(pack, 1),
                0,
                true,
                true,
                true,
                object : PackInstallManager.EmptyPackDialogCallback() {
                    override fun onDialogDismissed(dialog: PackContentDialog) {
                        currentPackDialog = null
                        pendingPackId = null
                    }

                    override fun onDialogShown(dialog: PackContentDialog) {
                        currentPackDialog = dialog
                        pendingPackId = pack.packId
                    }
                }
            )
        }
    }

    fun onPackSelected(pack: Pack<*>) {
        val id = pack.packId
        // Packs with ids -99, -100 and -101 open in an empty style right away
        when {
            id == -99 -> showPackContentFor(pack as PSPackage)
            id == -100 -> showPackContentFor(pack as PSPackage)
            id == -101 -> showPackContentFor(pack as PSPackage)
            // An installed pack whose id is already among the selected ids of type 13 has its
            // selection changed and opens directly. Every other pack, installed or not, goes
            // through the pack dialog in onPackClicked.
            pack.isInstalled -> {
                if (PhotoStudioLib.getTaskQueue().getSelectedIdsOfType(13).contains(id)) {
                    PhotoStudioLib.getTaskQueue().onSelectionChanged(id)
                    showPackContentFor(pack as PSPackage)
                } else onPackClicked(pack)
            }
            else -> onPackClicked(pack)
        }
    }

    /**
     * Invalidates the options menu only when the value actually changes, which avoids redundant
     * menu rebuilds on repeated billing callbacks.
     */
    private fun updatePremiumState(isHasPremium: Boolean) {
        if (isPremium != isHasPremium) {
            isPremium = isHasPremium
            invalidateOptionsMenu()
        }
    }

    /**
     * On a successful setup, the premium state is refreshed and, after a one-second delay, the
     * startup chain runs with the activity's current intent. A failed setup only refreshes the
     * premium state, so the startup chain is not triggered from here.
     */
    private fun initBilling() {
        billingManager = BillingFactory.createBillingManager(this).apply {
            this.startSetup(object : BillingManager.SetupListener {
                override fun onSetupSucceeded() {
                    val hasPremium = PhotoStudioLib.isPremium()
                    updatePremiumState(hasPremium)
                    lifecycleScope.launch {
                        delay(1000)
                        handleStartupIntent(intent)
                    }
                }

                override fun onSetupFailed() {
                    val hasPremium = PhotoStudioLib.isPremium()
                    updatePremiumState(hasPremium)
                }
            })
            addListener(object : BillingManager.PurchasesListener {
                // Captured when the listener is created. Only a change from premium to non-premium
                // triggers the adapter refresh. hadPremium is updated only inside that branch.
                private var hadPremium = PhotoStudioLib.isPremium()

                override fun onPurchasesChanged(
                    purchasedSkuList: List<String>,
                    isFromAcknowledgePurchaseResponse: Boolean
                ) {
                    val hasPremium = PhotoStudioLib.isPremium()
                    if (hadPremium && !hasPremium) {
                        hadPremium = hasPremium
                        startScreenAdapter?.let {
                            // Rebinds every start-screen item with the SUB_UPDATE_PAYLOAD payload
                            // as a partial update. Change animations are disabled in
                            // setupRecyclerView.
                            it.notifyItemRangeChanged(
                                0, it.itemCount, "SUB_UPDATE_PAYLOAD"
                            )
                        }
                    }
                    // Ads are refreshed on every purchase change while the user is not premium.
                    if (!hasPremium) AdsHelper.refresh(this@MainActivity)
                    updatePremiumState(hasPremium)
                }

                override fun onFailure() {
                }
            })
        }
    }

    /**
     * Must run before setupRecyclerView, which attaches this adapter. The listeners route
     * secondary clicks, item clicks, group clicks, video clicks, search and banners to the
     * handlers below.
     */
    private fun initStartScreenAdapter() {
        startScreenAdapter = StartScreenAdapter(this).apply {
            setSecondaryClickListener { onStartScreenClick(it) }
            setItemClickListener { onStartScreenItemClick(it) }
            setPackageClickListener { openStyleGroupClick(it) }
            setVideoClickListener { openVideoClick(it) }
            setSearchClickListener {
                Statistics.logSearchStyle(false)
                startActivity(Intent(this@MainActivity, SearchActivity::class.java))
            }

            setBannerListener(object : OnBannerClickListener {
                // Despite its name, this callback performs the banner's action. The first
                // non-empty field wins, in this order: appPackage, url, category, tag, styleId,
                // group, subscription. Example: a banner with both a url and a category opens the
                // url. The event is logged whichever branch ran, including when none matched.
                override fun onBannerLoaded(banner: Banner) {
                    if (banner.appPackage.isNotEmpty()) {
                        ShareHelper.openMarketPage(this@MainActivity, banner.appPackage)
                    } else if (banner.url.isNotEmpty()) {
                        ShareHelper.openUrl(this@MainActivity, banner.url)
                    } else if (banner.category.isNotEmpty()) {
                        StylesGridActivity.start(
                            this@MainActivity,
                            banner.category,
                            Statistics.FirstChoiceParam.BANNER_CATEGORY
                        )
                    } else if (banner.tag.isNotEmpty()) {
                        TagsActivity.start(
                            this@MainActivity, banner.tag, Statistics.FirstChoiceParam.BANNER_TAG
                        )
                    } else if (banner.styleId != 0) {
                        EditorActivity.start(
                            this@MainActivity,
                            banner.styleId,
                            choice = Statistics.FirstChoiceParam.BANNER_STYLE
                        )
                    } else if (banner.group.isNotEmpty()) {
                        StylesGridActivity.start(
                            this@MainActivity,
                            banner.group,
                            Statistics.FirstChoiceParam.BANNER_GROUP
                        )
                    } else if (!banner.subscription.isNullOrEmpty()) {
                        PhotoStudioLib.getOverlayHelper()
                            .onPurchaseAction(this@MainActivity, this@MainActivity) { }
                    }
                    PhotoStudioLib.logEventWithParams(
                        "start_screen",
                        null,
                        mapOf(
                            "type" to "banner",
                            "url" to banner.url
                        )
                    )
                }
            })
        }
    }

    /**
     * Closes the fab menu first. The target id comes from the custom_tag tag, and a missing or
     * empty tag does nothing. "simple", "popular", "whatsnew" and "GROUPS" have their own screens,
     * and any other id opens the grouped tab grid.
     */
    private fun onStartScreenClick(view: View) {
        fabMenu.close(true)
        (view.getTag(R.id.custom_tag) as String?)?.let { id ->
            if (!TextUtils.isEmpty(id)) {
                Statistics.logMoreStyles(id)
                when (id) {
                    "videoTutorialsTag" -> {
                        val youtubePlaylistUrl =
                            "https://video.example/playlist?list=tutorials"
                        ShareHelper.openInYouTubeApp(this, youtubePlaylistUrl)
                    }

                    "simple" ->
                        StylesGridTabActivity.start(this, id, getMoreChoiceParam(id))

                    "popular" ->
                        StylesGridActivity.start(view.context, id, getMoreChoiceParam(id))

                    "whatsnew" ->
                        StylesGridActivity.startForResult(this, id, getMoreChoiceParam(id), 125)

                    "GROUPS" ->
                        GroupsActivity.start(view.context, Statistics.FirstChoiceParam.GROUP_MORE)

                    else ->
                        StyleGridGroupedTabActivity.start(view.context, id, getMoreChoiceParam(id))
                }
            }
        }
    }

    /**
     * The group id comes from the tag_id tag. A missing or empty tag does nothing.
     */
    private fun openStyleGroupClick(view: View) {
        fabMenu.close(true)
        (view.getTag(R.id.tag_id) as String?)?.let { id ->
            if (!TextUtils.isEmpty(id)) {
                Statistics.logStartScreenGroup(id)
                StylesGridActivity.start(view.context, id, Statistics.FirstChoiceParam.GROUP_ICON)
            }
        }
    }

    private fun openVideoClick(view: View) {
        // The tutorial link is stored as a String tag on the clicked view and opened with a
        // generic ACTION_VIEW intent.
        val link = view.getTag(R.id.tutorial_tag) as String
        startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(link) })
    }

    /**
     * Start-screen style items carry the pack id as their view id, so any id above View.NO_ID (-1)
     * is opened as a style. Views without an id are handled only if they are AddOnsListElement
     * pack rows.
     */
    private fun onStartScreenItemClick(view: View) {
        val id = view.getTag(R.id.tag_id) as String?
        if (view.id > View.NO_ID) {
            fabMenu.close(true)
            openStyle(view.id, view, id)
        } else if (view is AddOnsListElement) {
            val pack = view.pack
            onPackSelected(pack)
        }
    }

    /**
     * Rebuilds the options menu only on an actual change. The drawer reads the new value the next
     * time it is built.
     */
    override fun setMyDesignsVisible(isHasMyDesigns: Boolean) {
        if (hasMyDesigns != isHasMyDesigns) {
            hasMyDesigns = isHasMyDesigns
            invalidateOptionsMenu()
        }
    }

    override fun getBillingManager() = billingManager

    override fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    /**
     * Scrolls back to the top after new data, so a reload never leaves the list at an old offset.
     */
    override fun showItemDetail(data: MainScreenConfig) {
        startScreenAdapter?.setData(data)
        startScreenRecyclerView?.scrollToPosition(0)
    }

    /**
     * Forwards the SKUs for a detail query. It does nothing if billing has not been created yet.
     */
    override fun showSearchHistory(skuHistory: List<String>) {
        billingManager?.querySkuDetails(skuHistory)
    }

    override fun setFavoritesVisible(isFavoritesVisible: Boolean) {
        if (favoritesVisible != isFavoritesVisible) {
            favoritesVisible = isFavoritesVisible
            invalidateOptionsMenu()
        }
    }

    /**
     * drawerCategoryAdapter is null until the drawer is first built, so categories delivered
     * before then are dropped. setupDrawerCategory requests them again after it creates the
     * adapter.
     */
    override fun showCategories(categories: List<Category>) {
        val filteredCategories = CategoryAdapter.filterByRemoteConfig(categories)
        drawerCategoryAdapter?.run {
            submitList(CategoryAdapter.toCategoryItems(filteredCategories))
        }
    }

    override fun onLanguageChanged() {
        // Resetting the last check time and the config version makes the following load fetch the
        // config again instead of reusing the cached one.
        PhotoStudioLib.getLibraryConfig().setLong("LAST_TIME_CHECK_CONFIG", 0)
        PhotoStudioLib.getLibraryConfig().setString("CONFIG_VERSION", "-1")
        PhotoStudioLib.getConfigSync().load(null)
        // Clears the start screen with an empty config until the presenter delivers new data.
        startScreenAdapter?.setData(MainScreenConfig())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Code 103 comes from DirectoryPickerActivity. The styles in the chosen directory are
            // imported, and then the paid SKUs are refreshed.
            resultCode == Activity.RESULT_OK && requestCode == 103 -> {
                if (data == null) return
                lifecycleScope.launch {
                    val path = data.extras!!.get("chosenDir") as String
                    StyleTools.importStyles(path)
                    presenter.refreshPaidSkus()
                }
            }

            // Code 125 comes from the "whatsnew" grid. If the returned id resolves to a PSPackage,
            // its content opens in an empty style.
            resultCode == Activity.RESULT_OK && requestCode == 125 -> {
                if (data == null) return
                val newPackId = data.getIntExtra("PACKAGE_ID", -1)
                val pack = PhotoStudioLib.getTaskQueue().getPack(newPackId)
                (pack as? PSPackage)?.let { showPackContentFor(it) }
            }
        }
    }

    /**
     * Besides hiding the overlay, this logs an "empty" start and opens the dimensions dialog. The
     * chosen size comes back through setupStyleDimensionsResultListener.
     */
    fun hideNavigationBlackout() {
        if (blackoutView!!.alpha > 0.0f) blackoutView!!.alpha = 0.0f
        PhotoStudioLib.logEventWithParams(
            "start_screen",
            null,
            mapOf("type" to "empty")
        )
        StyleDimensionsDialogFragment().show(supportFragmentManager, StyleDimensionsDialogFragment.tag)
    }

    override fun onClick(v: View) {
        // The drawer and the fab menu are closed before the debounce check, so even a dropped
        // click closes them.
        drawerLayout.closeDrawers()
        fabMenu.close(true)
        // Ignore clicks that follow the previous one within 500 ms
        if (System.currentTimeMillis() - lastClickTime < 500) {
            // Example: a click at 1000 ms is accepted, a click at 1300 ms is dropped without
            // updating lastClickTime, and a click at 1600 ms is accepted. A dropped click still
            // clears the overlay.
            if (blackoutView!!.alpha > 0.0f) blackoutView!!.alpha = 0.0f
            return
        } else {
            lastClickTime = System.currentTimeMillis()
        }

        when (v.id) {
            R.id.edit_button -> {
                hideNavigationBlackout()
            }

            R.id.main_settings -> startActivityForResult(
                Intent(this, SettingsActivity::class.java),
                0
            )

            R.id.main_about -> startActivityForResult(Intent(this, AboutActivity::class.java), 0)
            R.id.start_from_file -> {
                // On first use, the help overlay is shown instead of the picker; tapping its
                // target then opens the picker.
                if (PhotoStudioLib.getLibraryConfig()
                        .getBoolean("HELP_FILES_DESIGN")
                ) showFilesHelp() else {
                    PhotoStudioLib.logEventWithParams(
                        "start_screen",
                        null,
                        mapOf("type" to "from_files")
                    )
                    pickPicturesHandler.pick()
                }
            }

            R.id.split_from_file -> {
                PhotoStudioLib.logEventWithParams(
                    "start_screen",
                    null,
                    mapOf("type" to "split")
                )

                pickPictureForSplitHandler.pick()
            }

            R.id.my_designs -> {

                PhotoStudioLib.logEventWithParams(
                    "start_screen",
                    null,
                    mapOf(
                        "type" to "my_design",
                    )
                )
                MyDesignActivity.start(this, Statistics.FirstChoiceParam.MY_STYLES)
            }

            R.id.groups -> GroupsActivity.start(
                v.context,
                Statistics.FirstChoiceParam.GROUP_MORE
            )

            R.id.select_from_style -> {
                PhotoStudioLib.logEventWithParams(
                    "start_screen",
                    null,
                    mapOf("type" to "from_style")
                )

                GroupsActivity.start(
                    v.context,
                    Statistics.FirstChoiceParam.GROUP_MORE
                )
            }

            R.id.top_popular -> StylesGridActivity.start(
                v.context,
                "popular",
                Statistics.FirstChoiceParam.POPULARS_MORE
            )

            R.id.facebook -> {
                ShareHelper.openSocialProfile(this, "com.facebook.katana")
            }

            R.id.my_subscription -> PhotoStudioLib.getOverlayHelper()
                .onPurchaseAction(this, this) { }

            R.id.new_design -> {
                PhotoStudioLib.logEventWithParams(
                    "start_screen",
                    null,
                    mapOf(
                        "type" to "new_design",
                    )
                )

                StyleDimensionsDialogFragment().show(supportFragmentManager, StyleDimensionsDialogFragment.tag)
            }

            R.id.menuVideoTutorialsTop -> {
                val youtubePlaylistWithoutIntro =
                    "https://video.example/watch?v=intro&list=tutorials"
                ShareHelper.openInYouTubeApp(this, youtubePlaylistWithoutIntro)
            }

            else -> {
                // Drawer category rows carry their category id in tag_id. A missing or non-String
                // tag becomes null, which openStyleGroup treats as "just clear the overlay".
                val categoryId = v.getTag(R.id.tag_id)

                openStyleGroup(categoryId as? String)
            }
        }
    }

    /**
     * A null id only clears the overlay. "whatsnew" is started for result 125, so its pick returns
     * through onActivityResult.
     */
    fun openStyleGroup(categoryId: String?) {
        when (categoryId) {
            null -> {
                if (blackoutView!!.alpha > 0.0f) blackoutView!!.alpha = 0.0f
            }

            "whatsnew" -> {
                StylesGridActivity.startForResult(
                    this,
                    categoryId,
                    getMoreChoiceParam(categoryId),
                    125
                )
            }

            "popular" -> {
                StylesGridActivity.start(
                    this,
                    categoryId,
                    getMoreChoiceParam(categoryId)
                )
            }

            "simple" -> {
                StylesGridTabActivity.start(
                    this,
                    categoryId,
                    getMoreChoiceParam(categoryId)
                )
            }

            else -> {
                StyleGridGroupedTabActivity.start(
                    this,
                    categoryId,
                    getMoreChoiceParam(categoryId)
                )
            }
        }
    }

    /**
     * The adapter is created before the RecyclerView that uses it, and the task queue listener
     * that leads to billing setup is added near the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_screen)

        EventBus.getDefault().register(this)
        AdsHelper.init(this)

        setupAppUpdate()
        setupToolbar()
        initStartScreenAdapter()
        setupRecyclerView()
        setupNavigationView()
        setupSwipeRefresh()

        // Posted so the config load and the SKU refresh run after onCreate returns. The ad-save
        // allowance is reset on every creation of this activity.
        post {
            PhotoStudioLib.getConfigSync().load(null)
            presenter.refreshPaidSkus()

            PhotoStudioLib.getLibraryConfig().setBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", false)
        }

        // Browser and market push actions run at once. Other push actions wait for the startup
        // chain.
        if (isPushIntent(intent)) {
            handlePushIntent(intent)
            handleOpenBrowserPush(intent)
        }

        cancelNotifications()

        // The overlay fades in when the fab menu opens and fades out when it closes.
        fabMenu.setOnMenuToggleListener { opened -> animateBlackout(opened) }

        setupDrawerListener()

        // onMainReady runs whenever the task queue calls this listener.
        PhotoStudioLib.getTaskQueue().addListener { onMainReady() }

        // Registered with this activity as lifecycle owner, so dimension results are delivered
        // only while it is at least started.
        setupStyleDimensionsResultListener()
    }

    // Queues the block on the main dispatcher
    private fun post(action: () -> Unit) {
        lifecycleScope.launch(Dispatchers.Main) { action() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Every item gets its action view wired, so custom action views reach
        // onOptionsItemSelected like plain items.
        for (index in 0 until menu.size()) {
            setupMenuItemActionView(menu.getItem(index))
        }
        showStartScreenHelp()
        return true
    }

    /**
     * Fades the overlay linearly over 200 ms, to fully opaque when the menu opens and to
     * transparent when it closes.
     */
    private fun animateBlackout(opened: Boolean) {
        val condition = { actual: Boolean ->
            if (actual) {
                1.0f
            } else {
                0.0f
            }
        }
        blackoutView?.run {
            animate()?.run {
                interpolator = LinearInterpolator()
                setDuration(200L)
                alpha(condition(opened))
                start()
            }
        }
    }

    private fun setupRecyclerView() {
        val padding = resources.getDimensionPixelSize(R.dimen.start_screen_elements_margin)
        startScreenRecyclerView =
            findViewById<RecyclerView>(R.id.recyclerView)?.apply {
                val manager = LinearLayoutManager(this@MainActivity)
                layoutManager = manager
                (itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
                itemAnimator?.moveDuration = 500
                itemAnimator?.changeDuration = 500
                // The same padding is applied on both sides of each item.
                addItemDecoration(SpacingItemDecoration2(padding, padding, 1, true))
                adapter = startScreenAdapter
            }
    }

    /**
     * The drawer layout is inflated off the main thread and added to drawerLayout in the callback.
     * The drawer RecyclerViews that findViewById looks up later exist only after this callback has
     * run.
     */
    private fun setupNavigationView() {
        if (navigationView == null) {
            AsyncLayoutInflater(this).inflate(R.layout.main_navigation, drawerLayout) { view, _, parent ->
                parent?.addView(view)
                navigationView = findViewById(R.id.navigation_view)
            }
        }
    }

    private fun setupDrawerListener() {
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                isDrawerOpen = true
            }

            override fun onDrawerClosed(drawerView: View) {
                isDrawerOpen = false
            }

            override fun onDrawerStateChanged(newState: Int) {
                // The drawer content is rebuilt only when a drag starts from a closed drawer, so
                // the lists reflect the current premium and my-designs state. Opening through the
                // home button rebuilds it separately.
                if (newState == DrawerLayout.STATE_DRAGGING && !isDrawerOpen) {
                    setupDrawerMainMenu()
                    setupDrawerOtherOptions()
                    setupDrawerCategory()
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        })
    }

    /**
     * The adapter is created only once. Categories are requested from the presenter on every call
     * and arrive in showCategories.
     */
    private fun setupDrawerCategory() {
        findViewById<RecyclerView>(R.id.drawerCategoryRecyclerView).apply {
            if (adapter == null) {
                drawerCategoryAdapter = CategoryAdapter(this@MainActivity).apply {
                    itemClickListener = this@MainActivity
                }
                layoutManager = object : LinearLayoutManager(context) {
                    // The list never scrolls on its own, and any scrolling is left to its parent.
                    override fun canScrollVertically() = false
                }
                adapter = drawerCategoryAdapter
            }
        }

        presenter.loadDrawerCategories()
    }

    /**
     * Rebuilds the item list on every call. "New design" is always present, while my designs,
     * popular and groups appear only when there is content for them. The first call creates the
     * adapter; later calls submit the new list to it.
     */
    private fun setupDrawerMainMenu() {
        val drawerMainMenuRecycler = findViewById<RecyclerView>(R.id.drawerMainRecyclerView)
        val mainMenuItems = mutableListOf<DrawerMenuItem>().apply {
            add(
                DrawerMenuItem(
                    R.id.new_design,
                    R.string.new_design,
                    R.drawable.ic_menu_new_style
                )
            )
            if (hasMyDesigns) {
                add(
                    DrawerMenuItem(
                        R.id.my_designs,
                        R.string.my_designs,
                        R.drawable.ic_menu_my_studio
                    )
                )
            }

            val popularCategory: Category? = App.getSettings().getCategory("popular")

            // Popular is listed only when that category exists and has at least one style id.
            if ((popularCategory != null) && (popularCategory.styleIds.isNotEmpty())) {
                add(
                    DrawerMenuItem(
                        R.id.top_popular,
                        R.string.menu_popular,
                        R.drawable.ic_menu_face
                    )
                )
            }

            if (App.getCacheStore().getNonEmptyGroups().isNotEmpty()) {
                add(
                    DrawerMenuItem(
                        R.id.groups,
                        R.string.groups,
                        R.drawable.ic_menu_folder_style
                    )
                )
            }
        }

        if (drawerMainMenuRecycler.adapter == null) {
            val adapter = MenuAdapter(this, mainMenuItems).apply {
                itemClickListener = this@MainActivity
            }
            drawerMainMenuRecycler.apply {
                layoutManager = object : LinearLayoutManager(context) {
                    override fun canScrollVertically() = false
                }
                this.adapter = adapter
            }
        } else {
            (drawerMainMenuRecycler.adapter as MenuAdapter).submitList(mainMenuItems)
        }
    }

    /**
     * The pro-only items are only ever made visible here, never hidden, so in other builds they
     * keep the visibility set by the menu resource.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_premium).isVisible = isPremium
        if (AppConstants.isProVersion) {
            menu.findItem(R.id.action_add_files).isVisible = true
            menu.findItem(R.id.action_language).isVisible = true
            menu.findItem(R.id.action_style_id).isVisible = true
        }
        menu.findItem(R.id.my_designs).isVisible = hasMyDesigns
        menu.findItem(R.id.action_favorites).isVisible = favoritesVisible
        return true
    }

    /**
     * Built only on the first call. Whether the subscription entry appears is fixed by isPremium
     * at that moment and is not updated later.
     */
    private fun setupDrawerOtherOptions() {
        val view = findViewById<RecyclerView>(R.id.drawerOtherOptionsRecyclerView)
        if (view.adapter == null) {
            val otherOptions = mutableListOf<DrawerMenuItem>().apply {
                if (isPremium) {

                    add(
                        DrawerMenuItem(
                            R.id.my_subscription,
                            R.string.menu_premium,
                            R.drawable.ic_menu_premium
                        )
                    )
                }
                add(
                    DrawerMenuItem(
                        R.id.menuVideoTutorialsTop,
                        R.string.menuVideoTutorials,
                        R.drawable.ic_menu_video_tips
                    )
                )
                add(
                    DrawerMenuItem(
                        R.id.facebook,
                        R.string.drawer_tutorials,
                        R.drawable.ic_menu_fb
                    )
                )
                add(
                    DrawerMenuItem(
                        R.id.main_about,
                        R.string.main_about,
                        R.drawable.ic_menu_info
                    )
                )
                add(
                    DrawerMenuItem(
                        R.id.main_settings,
                        R.string.settings,
                        com.ixlevia.posters.R.drawable.ic_settings
                    )
                )
            }

            val adapter = MenuAdapter(this, otherOptions).apply {
                itemClickListener = this@MainActivity
            }
            view.apply {
                layoutManager = object : LinearLayoutManager(context) {
                    override fun canScrollVertically() = false
                }
                this.adapter = adapter
            }
        }
    }

    private fun setupStyleDimensionsResultListener() {
        supportFragmentManager.setFragmentResultListener(
            StyleDimensionsDialogFragment.result,
            this
        ) { _, bundle ->
            val width = bundle.getString("width")?.toInt()
            val height = bundle.getString("height")?.toInt()
            val dimensionId =
                bundle.getInt("dimensionId")

            if (width != null && height != null) {
                lifecycleScope.launch {
                    // createBackground runs on the IO dispatcher here, and it may queue the parent
                    // pack's download through ensureNewStyleParent.
                    val bgStyle = withContext(Dispatchers.IO) {
                        CustomStyleBuilder.createCustomStyleWithBackground(
                            createBackground(),
                            width,
                            height,
                            dimensionId
                        )
                    }
                    startEditor(
                        bgStyle,
                        true,
                        choiceParam = Statistics.FirstChoiceParam.CREATE_NEW_EMPTY_STYLE
                    )
                }
            }
        }
    }

    private fun setupSwipeRefresh() {
        val swr = findViewById<SwipeRefreshLayout>(R.id.start_screen_swipe_refresh)
        // The refresh spinner stays visible until the remote config loader calls back. At that
        // point the paid SKUs are refreshed and the spinner is stopped.
        swr.setOnRefreshListener {
            (PhotoStudioLib.getConfigSync() as AppRemoteConfigLoader).loadConfig {
                presenter.refreshPaidSkus()
                swr.isRefreshing = false
            }
        }
    }

    /**
     * An extension lambda on the dialog's EditText. Non-numeric input returns without doing
     * anything. Otherwise the typed number becomes the EditText's view id, and the EditText is
     * passed to EditorActivity.start together with the toolbar. Example: "abc" does nothing, while
     * "42" opens style 42.
     */
    private val onStyleIdEntered: EditText.(DialogInterface, Int) -> Unit = entered@{ _, _ ->
        id = text.toString().toIntOrNull() ?: return@entered
        EditorActivity.start(
            this@MainActivity,
            id,
            this,
            this@MainActivity.findViewById<View>(R.id.toolbar),
            null,
            null
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Dropped clicks return true, so the event is treated as handled and not passed on to
        // super.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return true
        } else {
            lastClickTime = System.currentTimeMillis()
        }
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                // The drawer content is built before the drawer opens, so a tap shows current data
                // just like a drag does.
                setupDrawerMainMenu()
                setupDrawerOtherOptions()
                setupDrawerCategory()
                drawerLayout.openDrawer(GravityCompat.START)
            }

            R.id.my_designs -> {
                fabMenu.close(true)
                MyDesignActivity.start(this, Statistics.FirstChoiceParam.MY_STYLES)
            }

            R.id.action_premium -> {
                PhotoStudioLib.getOverlayHelper().onPurchaseAction(this, this) { }
            }

            R.id.action_favorites -> {
                fabMenu.close(true)
                FavoritesActivity.start(this, Statistics.FirstChoiceParam.FAVORITE_ICON)
            }

            R.id.action_add_files -> {
                val intent = Intent(this, DirectoryPickerActivity::class.java)
                    .putExtra("onlyDirs", true)
                startActivityForResult(intent, 103)
            }

            R.id.action_language -> {
                // commitAllowingStateLoss lets the dialog be added even after the state has been
                // saved, at the cost of losing it if the state is restored.
                supportFragmentManager.beginTransaction()
                    .add(
                        PreviewLangChangeDialogFragment.newInstance(),
                        "PreviewLangChangeDialogFragment"
                    )
                    .commitAllowingStateLoss()
            }

            R.id.action_style_id -> {
                val builder = AlertDialog.Builder(this)
                val editTextForDialog = EditText(this)
                builder.setMessage("To open a style enter style ID")
                builder.setTitle("Enter style ID")
                builder.setView(editTextForDialog)
                // The positive button calls the extension lambda with the EditText as its
                // receiver.
                builder.setPositiveButton("Continue") { dialog, which ->
                    onStyleIdEntered(
                        editTextForDialog,
                        dialog,
                        which
                    )
                }
                builder.setNegativeButton("Cancel") { _, _ -> }

                builder.show()
            }

            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onResume() {
        super.onResume()

        AdsHelper.onResume(this)
        AdsHelper.showBanner(this)

        // An open fab menu is closed without animation. Otherwise any leftover overlay is cleared
        // at once, because the close listener would not fade it.
        val isVisible = fabMenu.isOpened
        if (isVisible) {
            fabMenu.close(false)
        } else {
            if (blackoutView!!.alpha > 0f) {
                blackoutView!!.alpha = 0f
            }
        }

        presenter.checkMyDesigns()

        presenter.checkFavoritesVisibility()

        // Purchases are queried only once billing reports ready, so a resume before setup
        // completes skips the query.
        billingManager?.also { if (it.isReady()) it.queryPurchases() }
        // Reattached on every resume, so the pack loader always refers to the current activity.
        packContentLoader = PackInstallManager.attachActivity(this)
    }

    override fun onPause() {
        super.onPause()
        AdsHelper.onPause(this)
        AdsHelper.refresh(this)
    }

    override fun onDestroy() {
        // Unregistered before super, so no DownloadEvent reaches this activity during teardown.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        startScreenRecyclerView?.adapter = null
        billingManager?.dispose()
        appUpdateDelegate.onDestroy()
    }

    /**
     * Delivered on the main thread. Type 3 dismisses the open pack dialog and, when a pack id is
     * pending, opens that pack's content. Both tracking fields are then cleared, whether or not a
     * pack was pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        if (event.type == 3) {
            currentPackDialog?.dismiss()
            if (pendingPackId != null) {
                val pack = PhotoStudioLib.getTaskQueue().getPack(pendingPackId!!)
                showPackContentFor(pack as PSPackage)
            }
            currentPackDialog = null
            pendingPackId = null
        }
    }

    /**
     * The back key is always consumed. It closes, in priority order, the files help overlay, the
     * drawer, the menu help overlay and then the fab menu. With nothing open, ads are released and
     * the activity finishes.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (helpIntroView?.visibility == View.VISIBLE) {
                helpIntroView?.dismiss()
            } else {
                if (navigationView != null && drawerLayout.isDrawerOpen(navigationView!!)) {
                    drawerLayout.closeDrawers()
                    return true
                }
                if (menuIntroView?.visibility == View.VISIBLE) {
                    menuIntroView?.dismiss()
                } else if (fabMenu.isOpened) {
                    fabMenu.close(true)
                } else {
                    AdsHelper.release(this)
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isPushIntent(intent)) {
            // A new push clears the companion flag, so the startup chain can run again for this
            // intent. The chain runs for every new intent, but without a push it can only pass the
            // update check or reach already-handled state.
            isStartupHandled = false
            handlePushIntent(intent)
            handleOpenBrowserPush(intent)
        }
        handleStartupIntent(intent)
        cancelNotifications()
    }

    override fun onTagClick(tag: Tag, sourceId: String?) {
        // Every tag click is logged before it is routed.
        Statistics.logTagStart(tag.id)
        // The "all" tag opens the tags screen as a "more" click, without a source id.
        if (tag.id == PackRepository.ALL_CATEGORY) {
            TagsActivity.start(this, tag.id, Statistics.FirstChoiceParam.TAGS_MORE)
        } else {
            TagsActivity.start(this, tag.id, Statistics.FirstChoiceParam.TAGS_ICON, sourceId)
        }
    }

    /**
     * Three outcomes. Without storage, a toast is shown. Packs of type 18 ask for a picture first.
     * When a banner is shown, the groups container may need to collapse first. In every other case
     * the style or video opens at once.
     */
    fun openStyle(packId: Int, view: View? = null, categoryId: String? = null) {
        if (!DeviceUtils.isStorageAvailable()) {
            AppToast.showAtBottomFromResource(this, R.string.install_to_edit)
        } else if (PhotoStudioLib.getTaskQueue().isPackOfType(packId, 18)) {
            // These packs need a picture picked before the editor opens
            lastPackId = packId
            Statistics.logStyleStart(packId, categoryId)
            pickPictureForWatermarkHandler.pick()
        } else if (AdsHelper.isBannerShown()) {
            // Both rects are in screen coordinates. A null view leaves the item rect empty, with
            // bottom 0.
            val startScreenItemRect = Rect()
            view?.getGlobalVisibleRect(startScreenItemRect)

            val groupContainer = findViewById<View>(R.id.groups_container)
            val groupContainerRect = Rect()
            groupContainer.getGlobalVisibleRect(groupContainerRect)

            // Collapse the container first when the clicked item overlaps it
            if (startScreenItemRect.bottom >= groupContainerRect.top) {
                // Example: item bottom 1500 and container top 1400 overlap, so the container
                // shrinks to height 0 over 200 ms before the style opens. With item bottom 1300,
                // the style opens directly. The container stays collapsed afterwards.
                val animator = ValueAnimator.ofInt(groupContainer.height, 0)
                animator.duration = 200
                animator.addUpdateListener {
                    val layoutParams = groupContainer.layoutParams
                    layoutParams.height = it.animatedValue as Int
                    groupContainer.layoutParams = layoutParams
                }
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        openStyleOrVideo(view, packId, categoryId)
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.start()
            } else openStyleOrVideo(view, packId, categoryId)

        } else openStyleOrVideo(view, packId, categoryId)
    }

    /**
     * The choice parameter is derived only when a category id is given. Video or photobook packs
     * open a preview dialog with that parameter's name. Every other pack is logged and opened in
     * the editor with the clicked view and the toolbar.
     */
    private fun openStyleOrVideo(view: View?, packId: Int, categoryId: String?) {
        val param = categoryId?.let { getIconChoiceParam(it) }
        if (AvailabilityChecker.isVideoOrPhotobookPack(packId)) {
            StyleVideoPreviewDialogFragment.newInstance(packId, param?.name)
                .show(supportFragmentManager, StyleVideoPreviewDialogFragment.TAG)
        } else {
            Statistics.logStyleStart(packId, categoryId)
            EditorActivity.start(this, packId, view, findViewById<View>(R.id.toolbar), categoryId, param)
        }
    }

    override fun onNativeAdFailedToLoad() {}

    override fun onNativeAdLoaded(ad: Any?) {}

    /**
     * Static for the whole process, so the startup flags and the last shown update version survive
     * activity recreation and are shared by every instance.
     */
    companion object {
        private var isStartupHandled = false
        private var isAppReady = false
        private var lastShownUpdateVersion = -1

        init {
            // Runs once, when the class is initialized, so vector drawables from resources work in
            // compat views before the first instance inflates any layout.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
