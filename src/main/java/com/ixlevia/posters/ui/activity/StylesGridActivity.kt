/*
 * Shows the packs of one category, named by the CATEGORY_SKU extra, in a two-column staggered grid
 * and routes each tap to an outcome. onCreate builds the toolbar, adapter and recycler in that
 * order, observes the view model's pack list and asks it to load after a short delay, and emitted
 * lists go straight into the adapter. A tap on an AddOnsListElement either returns its pack id to
 * the caller through setResult or opens the pack content dialog, while other views use their view
 * id as a pack id and lead to the photo picker, the dimensions dialog or the preview dialog before
 * EditorActivity. Long presses toggle a favourite and post a FavouritesChangedEvent, and the
 * subscriber method here refreshes every row when that event arrives. packContentDialog and
 * selectedPackId are set together while the pack dialog is visible, and onDownloadCompleted reads
 * them to finish with the chosen pack.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.PackageListAdapter as PackListAdapter
import com.ixlevia.posters.utils.config.AppRemoteConfig
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.billing.BillingFactory
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackElement
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.CategoryPacksViewModel
import app.ui.decor.StaggeredSpaceItemDecoration
import events.DownloadEvent
import events.FavouritesChangedEvent
import app.packs.install.PackInstallManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe
import app.context.StudioLib
import java.util.UUID

class StylesGridActivity : BaseActivity(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Holds the packs LiveData that observeStyles feeds into the adapter; onCreate calls
     * loadPacks(sku) on it.
     */
    private val viewModel: CategoryPacksViewModel by viewModels()
    private var adapter: PackListAdapter? = null
    /**
     * Pack id kept across the photo-picker round trip: onClick stores it before picking, and the
     * picker callback hands it to openEditorWithPhoto.
     */
    private var pendingPackId = 0
    private var recyclerView: RecyclerView? = null

    private var introView: MaterialIntroView? = null

    /**
     * Category key from CATEGORY_SKU; it is lateinit, so onCreate must assign it before
     * setupToolbar or the menu read it.
     */
    private lateinit var sku: String

    /**
     * Set by the pack dialog callbacks while the dialog is visible and cleared on dismiss;
     * onDownloadCompleted uses both to close the dialog and return the pack.
     */
    private var packContentDialog: PackContentDialog? = null
    private var selectedPackId: Int? = null
    /**
     * Resolved once when the activity is constructed; if the settings have no "colors" category it
     * is null and onClick skips the dimensions-dialog branch.
     */
    private val colorsPack = App.requireSettings().getCategory("colors")
    /**
     * Only the first picked Uri is used, paired with pendingPackId; an empty selection does
     * nothing.
     */
    private val photoPicker = PickPictureHandler(this, 109) { uriList ->
        if (uriList.isNotEmpty()) openEditorWithPhoto(pendingPackId, uriList.first())
    }

    /**
     * Flips the favourite flag for a style id: a set flag is removed, otherwise it is set to true,
     * each with its own toast. The event is posted in both cases so the grid can redraw favourite
     * markers.
     */
    private fun toggleFavourite(styleId: Int) {
        val favoritesStore = App.requireFavoritesStore()
        if (favoritesStore.getFlag(styleId)) {
            favoritesStore.removeFlag(styleId)
            showToast(R.string.style_removed_from_favorites)
        } else {
            favoritesStore.setFlag(styleId, true)
            showToast(R.string.style_added_to_favorites)
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(FavouritesChangedEvent())
    }

    private fun observeStyles() {
        viewModel.packs.observe(this) {
            // The emitted list is force-unwrapped, so the view model must not post null.
            adapter?.setPackages(it!!)
        }
    }

    /**
     * Opens the pack dialog only when the pack has a non-empty description; otherwise the tap has
     * no visible effect. The callback keeps packContentDialog and selectedPackId in step with the
     * dialog's lifetime.
     */
    private fun showPackContent(item: PackElement) {
        val pack = item.getPack()
        if (!TextUtils.isEmpty(pack.description)) {
            contentManager?.createPackDialog(
                item,
                0,
                true,
                true,
                true,
                object : PackInstallManager.EmptyPackDialogCallback() {
                    override fun onDialogShown(dialog: PackContentDialog) {
                        packContentDialog = dialog
                        selectedPackId = pack.packId
                    }

                    override fun onDialogDismissed(dialog: PackContentDialog) {
                        packContentDialog = null
                        selectedPackId = null
                    }
                },
            )
        }
    }

    private fun setupAdapter() {
        // Registers this activity as both click and long-click listener, so taps reach onClick and
        // long presses reach onLongClick.
        adapter = PackListAdapter(this).apply {
            selectable = true
            itemClickListener = this@StylesGridActivity
            itemLongClickListener = this@StylesGridActivity
            // Item height is the maximum options height minus one stagger spacing, e.g. 300 px - 8
            // px = 292 px.
            itemHeight =
                context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) -
                        context.resources.getDimensionPixelSize(R.dimen.stagger_spacing)
        }
    }

    /**
     * Must run after setupAdapter, because it copies the adapter field into the RecyclerView; in
     * the reverse order the grid would get null.
     */
    private fun setupRecycler() {
        recyclerView = findViewById<RecyclerView?>(R.id.recycler)?.apply {
            layoutManager = StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL
            )
            addItemDecoration(
                StaggeredSpaceItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.stagger_spacing)
                )
            )
            // With no item animator, the payload refresh from onFavouritesChangedEvent plays no
            // change animation.
            itemAnimator = null
            adapter = this@StylesGridActivity.adapter
        }
    }

    /**
     * Handles the dimensions dialog's result: width and height arrive as strings parsed with
     * toInt, so non-numeric text throws NumberFormatException, and if either is missing the editor
     * is not opened. STYLE_ID falls back to -1.
     */
    private fun registerResultListener() {
        supportFragmentManager.setFragmentResultListener(
            StyleDimensionsDialogFragment.result,
            this
        ) { _, bundle ->
            val styleId = bundle.getInt("STYLE_ID", -1)
            val w = bundle.getString("width")?.toInt()
            val h = bundle.getString("height")?.toInt()
            val dimId = bundle.getInt("dimensionId")
            if (w != null && h != null) {
                val view = findViewById<View?>(R.id.toolbar)
                EditorActivity.start(
                    this,
                    styleId,
                    null,
                    view,
                    sku,
                    Statistics.getFirstChoiceParam(this.intent),
                    SaveParams(w, h, dimId)
                )
            }
        }
    }

    /**
     * Reads sku, so it depends on onCreate having set it. The title is the category's displayTitle
     * with its first character title-cased, e.g. "portraits" becomes "Portraits"; a missing
     * category gives a null title.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        toolbar!!.tintToolbar()
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(App.requireSettings().getCategory(sku)?.displayTitle?.replaceFirstChar { it.titlecase() })
        }
    }

    /**
     * Shows the long-press favourites hint once: the remote config flag is cleared before the
     * intro is built, so later launches skip it. A fresh random usage id is passed on each
     * display.
     */
    private fun showHelpIntro() {
        if (StudioLib.getRemoteConfig().getBoolean("HELP_FAVORITES_LONG_CLICK_2")) {
            StudioLib.getRemoteConfig().setBoolean("HELP_FAVORITES_LONG_CLICK_2", false)
            MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .enableFadeAnimation(true)
                .enableDotAnimation(false)
                .setInfoText(getString(R.string.help_favorites_long_click))
                .setTextColor(getColor(R.color.textColor))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setListener(IntroCloseListener())
                .show()
                .also { introView = it }
        }
    }

    /**
     * Starts the editor only when online and when the pack store returns an AppPackage for the id;
     * otherwise nothing opens. The picked Uri goes in SELECTED_PHOTO_PATH, and choice_v3 is added
     * only when the launching intent carried a first-choice parameter.
     */
    private fun openEditorWithPhoto(packId: Int, selectedPhoto: Uri) {
        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }
        val store = StudioLib.getPacksStore()
        if (store.getPack(packId) is AppPackage) {
            val intent = Intent(this, EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)
            if (Statistics.getFirstChoiceParam(this.intent) != null) {
                val param = Statistics.getFirstChoiceParam(this.intent)
                intent.putExtra(
                    "choice_v3",
                    param!!.name
                )
            }
            startActivity(intent)
        }
    }

    /**
     * Only events of type 3 are handled. The dialog is dismissed first; then, if a pack was being
     * shown, its id is returned as PACKAGE_ID with RESULT_OK and the activity finishes. Clearing
     * both fields here means a later event finds no selection.
     */
    override fun onDownloadCompleted(event: DownloadEvent) {
        if (event.type == 3) {
            packContentDialog?.dismiss()
            if (selectedPackId != null) {
                val pack = StudioLib.getPacksStore().getPack(selectedPackId!!)
                val intent = Intent()
                intent.putExtra("PACKAGE_ID", pack.packId)
                setResult(RESULT_OK, intent)
                packContentDialog = null
                selectedPackId = null
                finish()
            }
        }
    }

    /**
     * After a purchase completes, the premium promo is shown unless the pack store has a custom
     * source. The factory result is force-unwrapped, so it must not be null.
     */
    override fun initBillingManager() {
        val manager = BillingFactory.createBillingManager(this)
        billingManager = manager
        manager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() {
            }

            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                if (!StudioLib.getPacksStore().hasCustomSource()) {
                    ActivityTracker.showPremiumPromo(this@StylesGridActivity)
                }
            }
        })
    }

    /**
     * Every tap is blocked while offline and shows the connection error dialog instead.
     */
    override fun onClick(view: View) {
        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }

        // List elements carry a pack: three fixed ids, and installed packs that are available,
        // return PACKAGE_ID to the caller and finish, while all other packs get the content
        // dialog.
        if (view is AddOnsListElement) {
            val item = view.getPack()
            val pid = item.packId
            // These three ids are returned without any installation or availability check.
            if (pid == -99 || pid == -100 || pid == -101) {
                val intent = Intent()
                intent.putExtra("PACKAGE_ID", item.packId)
                setResult(RESULT_OK, intent)
                finish()
                return
            }
            if (item.isInstalled) {
                val store = StudioLib.getPacksStore()
                if (store.isPackAvailable(pid)) {
                    // The selection is recorded in the store before the result is set.
                    store.onSelectionChanged(pid)
                    val intent = Intent()
                    intent.putExtra("PACKAGE_ID", item.packId)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    // Installed but not available: the element refreshes its state and the pack
                    // dialog is offered.
                    view.updateState()
                    showPackContent(view as PackElement)
                }
            } else {
                // show dialog with pack description
                showPackContent(view as PackElement)
            }
        } else {
            // Other views carry the pack id as their view id. The checks run in order: packs of
            // type 18 go to the photo picker, ids in the colors category go to the dimensions
            // dialog, and the rest go to the preview dialog, whose callback starts the editor.
            val packId = view.id

            if (StudioLib.getPacksStore().isPackOfType(packId, 18)) {
                // Saved before picking, because the picked photo arrives later in the photoPicker
                // callback.
                pendingPackId = packId
                photoPicker.pickWithoutPermissionCheck()
                return
            }
            val firstChoiceParam = Statistics.getFirstChoiceParam(this.intent)
            val toolbar = findViewById<View?>(R.id.toolbar)
            if (colorsPack != null && colorsPack.hasId(packId)) {
                StyleDimensionsDialogFragment.newCategoryInstance("colors", packId)
                    .show(supportFragmentManager, StyleDimensionsDialogFragment.tag)
                return
            }
            StylePreviewDialogFragment.newInstance(packId, firstChoiceParam?.name, sku) {
                EditorActivity.start(this, view.id, view, toolbar, sku, firstChoiceParam)
            }.show(supportFragmentManager, StylePreviewDialogFragment.TAG)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing CATEGORY_SKU sets sku to an empty string and requests finish; the setup below
        // still runs, so it must cope with an empty sku.
        intent.getStringExtra("CATEGORY_SKU")?.let {
            sku = it
        } ?: run {
            sku = ""
            finish()
        }

        setContentView(R.layout.activity_styles_grid)

        setupToolbar()
        setupAdapter()
        setupRecycler()
        observeStyles()
        registerResultListener()
        // loads the category's packs after a short delay
        lifecycleScope.launch {
            // lifecycleScope cancels this job if the activity is destroyed within the 250 ms.
            delay(250)
            viewModel.loadPacks(sku)
        }
        showHelpIntro()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_styles_grid, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the adapter drops the RecyclerView's reference to it once the activity is
        // destroyed.
        recyclerView?.adapter = null
    }

    /**
     * Notifies all itemCount rows with FAVORITES_UPDATE_PAYLOAD, e.g. rows 0 to 23 for 24 items,
     * so the adapter can do a partial bind; an empty list gives a range of zero.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        adapter?.apply {
            notifyItemRangeChanged(0, itemCount, "FAVORITES_UPDATE_PAYLOAD")
        }
    }

    /**
     * Uses the view id as the style id and returns true to consume the event, so no click follows
     * the long press.
     */
    override fun onLongClick(view: View): Boolean {
        toggleFavourite(view.id)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_search) {
            Statistics.logSearchStyle(true)
            val searchIntent = Intent(this, SearchActivity::class.java)
            searchIntent.putExtra("categorySku", sku)
            startActivity(searchIntent)
            return true
        } else if (id == R.id.action_tutorials) {
            val category = App.requireSettings().getCategory(sku)
            Statistics.logYoutube(sku)
            // A missing category or URL passes an empty string.
            val url = category?.videoUrl ?: ""
            ShareHelper.openInYouTubeApp(this, url)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Tutorials show only when the category has a video URL; search shows only for the "popular"
     * category with a non-empty popularIds list. The config is cast to AppRemoteConfig, so any
     * other type throws ClassCastException.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val category = App.requireSettings().getCategory(sku)
        menu.findItem(R.id.action_tutorials)?.apply {
            isVisible = category?.videoUrl != null
        }

        menu.findItem(R.id.action_search)?.apply {
            isVisible = sku == "popular" && !(StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig).popularIds.isEmpty()
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back.
        onBackPressed()
        return true
    }

    companion object {
        /**
         * Both entry points put the category key in CATEGORY_SKU and the first-choice name in
         * choice_v3.
         */
        fun start(context: Context, categorySku: String, firstChoiceParam: Statistics.FirstChoiceParam) {
            val i = Intent(context, StylesGridActivity::class.java)
                .putExtra("CATEGORY_SKU", categorySku)
                .putExtra("choice_v3", firstChoiceParam.name)
            context.startActivity(i)
        }

        /**
         * Use this entry point when the caller needs the PACKAGE_ID result that onClick and
         * onDownloadCompleted set.
         */
        fun startForResult(
            activity: Activity,
            categorySku: String,
            firstChoiceParam: Statistics.FirstChoiceParam,
            requestCode: Int
        ) {
            val i = Intent(activity, StylesGridActivity::class.java)
                .putExtra("CATEGORY_SKU", categorySku)
                .putExtra("choice_v3", firstChoiceParam.name)
            activity.startActivityForResult(i, requestCode)
        }
    }
}
