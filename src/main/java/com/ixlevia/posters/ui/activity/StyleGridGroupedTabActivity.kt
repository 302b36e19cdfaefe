/*
 * Shows one category's styles as two tabbed grids, "new" and "popular", with an optional tag row
 * that filters both grids. onCreate reads the category sku from the intent and builds the pager
 * and tabs. It then fills the tag row from the category settings, wires billing and the dimensions
 * result listener, and shows one-time help overlays. Clicks and long clicks reaching this listener
 * treat the view id as a style id: a click opens a preview, a dimensions dialog or a photo picker,
 * and a long click toggles a favourite. Favourite changes go out on EventBus and come back to
 * refresh every grid fragment.
 */
package com.ixlevia.posters.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingFactory
import app.billing.BillingProvider
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.visual.components.TagLayout
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.SaveParams
import app.binding.ActivityStylesGridTabBinding
import app.ui.adapters.TabPagerAdapter as BaseFragmentPagerAdapter
import com.ixlevia.posters.ui.fragment.GeneralStyleGridFragment
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.utils.tintToolbar
import app.ui.decor2.LinearSpacingDecoration
import events.FavouritesChangedEvent
import intro.IntroListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.context.StudioLib
import app.dalrotec.list.TagAdapter
import viewutil.getScreenSize
import java.util.UUID

class StyleGridGroupedTabActivity : AppCompatActivity(), BillingProvider, View.OnClickListener, View.OnLongClickListener, TagLayout.TagClickListener {

    private val binding by ActivityViewBinding(this, ActivityStylesGridTabBinding::inflate)

    /**
     * Assigned first thing in onCreate and read by nearly every other method, so nothing may touch
     * it before onCreate runs.
     */
    private lateinit var sku: String
    private var billingManager: BillingManager? = null
    private var watermarkIntro: MaterialIntroView? = null
    private var favoritesIntro: MaterialIntroView? = null
    /**
     * Holds the style id between photoPicker.pick() in showStylePreview and onPhotoPicked, because
     * the picker callback receives only URIs; it stays 0 until the first pick.
     */
    private var pendingStyleId = 0
    /**
     * Sum of the current tab view widths, recomputed from zero each time setupTabLayout measures.
     */
    private var tabsWidth = 0

    private lateinit var tagAdapter: TagAdapter

    /**
     * The grid fragments created in createTabsAdapter, kept here so onFavouritesChangedEvent can
     * reach them without going through the adapter.
     */
    private val fragments = ArrayList<Fragment>()
    private val photoPicker = PickPictureHandler(this, 109) { list -> onPhotoPicked(list) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // With no category sku the activity finishes; the empty string only satisfies the
        // lateinit, and the rest of onCreate still runs with it.
        sku = intent.getStringExtra("CATEGORY_SKU") ?: run {
            finish()
            ""
        }

        val selectedTagName = intent.getStringExtra("SELECTED_TAG_NAME")

        setupActionBar()

        tagAdapter = TagAdapter(this, R.drawable.tag_oval_background, true, 0).apply {
            textColorList = ContextCompat.getColorStateList(this@StyleGridGroupedTabActivity, R.color.black_to_white_color_background)
        }

        val settings = App.requireSettings()

        val category = settings.getCategory(sku)
        // False when the category is unknown, or its tag list is null or empty; the tag row is
        // then left as the layout declares it.
        val hasTags = category?.tags?.isNotEmpty() == true

        // The adapter is set before setupWithViewPager so the tabs take their titles from its
        // pages.
        binding.pager.adapter = createTabsAdapter()
        binding.tabLayout.apply {
            setupWithViewPager(binding.pager)
        }
        // Index 1 is the popular grid, because createTabsAdapter adds the new grid first and the
        // popular grid second.
        binding.pager.currentItem = 1
        // Runs after the pager is attached, so tabCount and the page titles are already available.
        setupTabLayout()

        if (hasTags) {
            binding.tagsList.apply {
                visibility = View.VISIBLE
                addItemDecoration(
                    LinearSpacingDecoration(
                        resources.getDimensionPixelSize(R.dimen.start_screen_tag_spacing),
                        0,
                        1,
                        true
                    )
                )
                layoutManager = RecyclerLayoutUtils.createHorizontalLayout(this@StyleGridGroupedTabActivity)
                adapter = tagAdapter
            }

            // hasTags guarantees that category and tags are non-null here; a tag whose sku is null
            // throws. Each id is prefixed with the category sku: category "poster" and tag "sale"
            // give "poster_sale".
            val newTags = category!!.tags!!
                .map { tag -> Tag("${category.sku}_${tag.sku!!}", tag.name, tag.ids) }
                .toMutableList()
                .apply {
                    // An "All" tag with no ids is inserted at position 0, ahead of the category's
                    // own tags.
                    add(0, Tag(PackRepository.ALL_CATEGORY, binding.tagsList.resources.getString(R.string.all_text), emptyList()))
                }

            tagAdapter.setItems(newTags)

            // The match is by display name; when no tag has that name, selectItem receives null.
            if (selectedTagName != null) {
                val selectedTag = newTags.firstOrNull { it.displayName == selectedTagName }
                tagAdapter.selectItem(selectedTag)
            }
        }

        setupBilling()
        registerDimensionListener()

        showFavoritesHelp()

        // Registered here and unregistered in onDestroy, so favourite events reach this activity
        // for its whole life.
        EventBus.getDefault().register(this)

        showWatermarkHelp()
    }

    /**
     * Both grids get the same sku and the initial tag name from the intent. Their order in
     * fragmentList fixes the tab indices (0 = new, 1 = popular), and each is also recorded in
     * fragments.
     */
    private fun createTabsAdapter(): BaseFragmentPagerAdapter {
        val fragmentList = mutableListOf<Pair<String, Fragment>>()

        val newPacksFragment = GeneralStyleGridFragment.newInstance(sku, GeneralStyleGridFragment.NEW_TYPE, intent.getStringExtra("SELECTED_TAG_NAME")).also {
            fragments.add(it)
        }
        fragmentList.add(Pair(getString(R.string.tab_new), newPacksFragment))

        val popularFragment = GeneralStyleGridFragment.newInstance(sku, GeneralStyleGridFragment.POPULAR_TYPE, intent.getStringExtra("SELECTED_TAG_NAME")).also {
            fragments.add(it)
        }
        fragmentList.add(Pair(getString(R.string.popular), popularFragment))

        return BaseFragmentPagerAdapter(this, fragmentList, supportFragmentManager)
    }

    /**
     * Reached by the post in toggleFavorite and by any other FavouritesChangedEvent poster; every
     * GeneralStyleGridFragment in fragments refreshes its favourite marks.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        fragments.forEach {
            if (it is GeneralStyleGridFragment) {
                it.updateFavoritesStatus()
            }
        }
    }

    /**
     * Chooses fixed or scrollable tabs from the summed tab widths. If the tab layout is already
     * measured it decides at once; otherwise a one-shot layout-change listener repeats the same
     * steps after the next layout. When scrollable, each tab gets a custom view one third of the
     * screen wide, and a global layout listener scrolls to the selected tab.
     */
    private fun setupTabLayout() {
        val tabLayoutWidth = getScreenSize().first
        // For example, a 1080 px wide screen gives 360 px per custom tab view.
        val widthForTab = tabLayoutWidth / 3
        binding.tabLayout.apply {
            // Tab view widths are only meaningful once the layout has been laid out and no new
            // layout is pending.
            if (isLaidOut && !isLayoutRequested) {
                tabsWidth = 0
                for (i in 0 until tabCount) {
                    tabsWidth += getTabAt(i)?.view?.width ?: 0
                }
                // Two tabs of 600 px each on a 1080 px screen sum to 1200 px, so this branch
                // switches to scrollable mode.
                if (tabsWidth > getScreenSize().first) {
                    tabMode = TabLayout.MODE_SCROLLABLE
                    tabGravity = TabLayout.GRAVITY_CENTER
                    val selectedPosition = selectedTabPosition
                    for (i in 0 until tabCount) {
                        val p =
                            LayoutInflater
                                .from(this@StyleGridGroupedTabActivity)
                                .inflate(R.layout.custom_tab, this, false)
                        p.layoutParams.width = widthForTab
                        (p as? TextView)?.text = binding.pager.adapter?.getPageTitle(i)

                        getTabAt(i)?.customView = p
                        // Only the selected tab's custom view is marked selected, so its
                        // selected-state styling applies.
                        getTabAt(i)?.customView?.isSelected = selectedPosition == i
                        (getTabAt(i)!!.customView as? TextView)?.gravity =
                            when {
                                // Gravity rules: the selected tab and, when the selection is at
                                // either end, the two tabs beside it are centred. Other tabs
                                // before the selection align to the start, and those after it
                                // align to the end. With two tabs and index 1 selected, tab 0
                                // matches the end rule (tabCount - 2) and is centred.
                                selectedPosition == i -> Gravity.CENTER
                                (selectedPosition == 0 && (i == 1 || i == 2)) || (selectedPosition == tabCount - 1 && (i == tabCount - 2 || i == tabCount - 3)) ->
                                    Gravity.CENTER
                                selectedTabPosition > i -> Gravity.START or Gravity.CENTER_VERTICAL
                                else -> Gravity.END or Gravity.CENTER_VERTICAL
                            }
                    }

                    val observer = viewTreeObserver
                    // The listener removes itself after the first global layout, so the scroll
                    // happens once per rebuild.
                    observer.addOnGlobalLayoutListener(TabScrollListener(this, observer, this, selectedPosition))
                } else {
                    tabMode = TabLayout.MODE_FIXED
                    tabGravity = TabLayout.GRAVITY_FILL
                }
            } else {
                // The listener removes itself first, so later layout changes do not rebuild the
                // tabs again.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)

                        tabsWidth = 0
                        for (i in 0 until tabCount) {
                            tabsWidth += getTabAt(i)?.view?.width ?: 0
                        }
                        if (tabsWidth > getScreenSize().first) {
                            tabMode = TabLayout.MODE_SCROLLABLE
                            tabGravity = TabLayout.GRAVITY_CENTER
                            val selectedPosition = selectedTabPosition
                            for (i in 0 until tabCount) {
                                val p =
                                    LayoutInflater
                                        .from(this@StyleGridGroupedTabActivity)
                                        .inflate(R.layout.custom_tab, this@apply, false)
                                p.layoutParams.width = widthForTab
                                (p as? TextView)?.text = binding.pager.adapter?.getPageTitle(i)

                                getTabAt(i)?.customView = p
                                getTabAt(i)?.customView?.isSelected = selectedPosition == i
                                (getTabAt(i)!!.customView as? TextView)?.gravity =
                                    when {
                                        selectedPosition == i -> Gravity.CENTER
                                        (selectedPosition == 0 && (i == 1 || i == 2)) ||
                                            (selectedPosition == tabCount - 1 && (i == tabCount - 2 || i == tabCount - 3)) -> Gravity.CENTER
                                        selectedTabPosition > i -> Gravity.START or Gravity.CENTER_VERTICAL
                                        else -> Gravity.END or Gravity.CENTER_VERTICAL
                                    }
                            }

                            val observer = this@apply.viewTreeObserver
                            // Same one-shot scroll as the already-laid-out branch, using the
                            // selection captured before the custom views were set.
                            observer.addOnGlobalLayoutListener(TabScrollListener(this@apply, observer, this@apply, selectedPosition))
                        } else {
                            tabMode = TabLayout.MODE_FIXED
                            tabGravity = TabLayout.GRAVITY_FILL
                        }
                    }
                })
            }
        }
    }

    /**
     * Runs from the photoPicker callback and opens the editor for the style saved in
     * pendingStyleId.
     */
    private fun onPhotoPicked(uriList: List<Uri>) {
        // An empty list (a cancelled pick) does nothing. Only the first picked photo is used.
        if (uriList.isNotEmpty()) openEditor(pendingStyleId, uriList.first())
    }

    /**
     * Moves the indicator and the scroll offset to the given tab, then selects it. It unregisters
     * from the observer it was given, so it acts on a single global layout pass.
     */
    class TabScrollListener(
        private val view: View,
        private val vto: ViewTreeObserver,
        private val tabLayout: TabLayout,
        private val selectedTabPosition: Int
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("ObsoleteSdkInt")
        override fun onGlobalLayout() {
            tabLayout.setScrollPosition(selectedTabPosition, 0f, true, true)
            tabLayout.selectTab(tabLayout.getTabAt(selectedTabPosition), true)

            vto.removeOnGlobalLayoutListener(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_styles_grid, menu)
        return true
    }

    /**
     * Opens the preview
     */
    override fun onClick(view: View) {
        // The connectivity check comes first, so no dialog or picker opens while offline.
        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }
        // For the "colors" category a dimensions dialog opens instead of the preview. Its result
        // returns through registerDimensionListener to onDimensionsSelected, which then calls
        // showStylePreview with SaveParams.
        if (sku == "colors") {
            StyleDimensionsDialogFragment.newCategoryInstance(sku, view.id)
                .show(supportFragmentManager, StyleDimensionsDialogFragment.tag)
        } else {
            showStylePreview(view.id, view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager?.connect()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The home button is routed to onBackPressed here, as it is in onSupportNavigateUp.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_search -> {
                Statistics.logSearchStyle(true)
                Intent(this, SearchActivity::class.java).apply {
                    putExtra("categorySku", sku)
                    startActivity(this)
                }
                return true
            }
            R.id.action_tutorials -> {
                val category = App.requireSettings().getCategory(sku)
                Statistics.logYoutube(sku)
                ShareHelper.openInYouTubeApp(this, category?.videoUrl.orEmpty())
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun getBillingManager() = billingManager

    override fun onPause() {
        super.onPause()
        ActivityTracker.onActivityPaused(this)
        ActivityTracker.detach(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val category = App.requireSettings().getCategory(sku)
        // The tutorials item is shown only when the category has a video URL. The search item is
        // shown only when the data handler has main items.
        menu.findItem(R.id.action_tutorials)?.isVisible = category?.videoUrl != null
        menu.findItem(R.id.action_search)?.isVisible = App.requireDataHandler().mainItems.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.onActivityResumed(this)
        ActivityTracker.attach(this)
        if (billingManager?.isReady() == true) {
            billingManager!!.disconnect()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first closes a visible watermark overlay and consumes the key; the favourites
        // overlay is not checked here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            watermarkIntro?.let {
                if (it.visibility == View.VISIBLE) {
                    it.dismiss()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Adds a style to the favourites or removes it from them
     *
     * @param id the style ID
     */
    private fun toggleFavorite(id: Int) {
        // Reads the stored flag to pick the direction: a set flag is removed, and a missing one is
        // set to true, each with its own toast.
        if (App.requireFavoritesStore().getFlag(id)) {
            App.requireFavoritesStore().removeFlag(id)
            showToast(R.string.style_removed_from_favorites)
        } else {
            App.requireFavoritesStore().setFlag(id, true)
            showToast(R.string.style_added_to_favorites)
        }

        // Posted after either branch, which also triggers this activity's own
        // onFavouritesChangedEvent subscriber.
        EventBus.getDefault().post(FavouritesChangedEvent())
    }

    /**
     * Shows the preview before opening the style editor
     *
     * @param id the style ID
     */
    private fun showStylePreview(id: Int, v: View?, saveParams: SaveParams? = null) {
        // Packs of type 18 skip the preview and go straight to the photo picker, with the id saved
        // for onPhotoPicked. All other styles show the preview dialog, whose callback starts
        // EditorActivity. saveParams is non-null only on the dimensions path.
        if (StudioLib.getPacksStore().isPackOfType(id, 18)) {
            pendingStyleId = id
            photoPicker.pick()
        } else {
            val firstChoiceParam = Statistics.getFirstChoiceParam(intent)
            val toolbar: View? = findViewById(R.id.toolbar)

            StylePreviewDialogFragment.newInstance(id, firstChoiceParam?.name, sku) {
                EditorActivity.start(this, id, v, toolbar, sku, firstChoiceParam, saveParams)
            }.show(supportFragmentManager, StylePreviewDialogFragment.TAG)
        }
    }

    private fun setupBilling() {
        billingManager = BillingFactory.createBillingManager(this).also {
            it.addPurchaseListener(object : BillingManager.PurchaseListener {
                override fun onStarted() {
                }

                // After a purchase flow completes, the activity is detached from ActivityTracker
                // only if the user is still not premium.
                override fun onComplete(purchasedSkuList: MutableList<String>, isPurchased: Boolean) {
                    if (!StudioLib.isPremium()) {
                        ActivityTracker.detach(this@StyleGridGroupedTabActivity)
                    }
                }
            })
        }
    }

    /**
     * Shows help for the Favorites feature
     */
    private fun showFavoritesHelp() {
        // The remote-config flag is cleared before the overlay is built, so a later call finds it
        // false and skips the help.
        if (StudioLib.getRemoteConfig().getBoolean("HELP_FAVORITES_LONG_CLICK_1")) {
            val helpListener = HelpDismissListener()
            StudioLib.getRemoteConfig().setBoolean("HELP_FAVORITES_LONG_CLICK_1", false)

            favoritesIntro = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .enableFadeAnimation(true)
                .enableDotAnimation(false)
                .setInfoText(getString(R.string.help_favorites_long_click))
                .setTextColor(getColor(R.color.textColor))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setListener(helpListener)
                .show()
        }
    }

    /**
     * Shows help for the Watermarks feature
     */
    private fun showWatermarkHelp() {
        if (sku == "watermark") {
            if (StudioLib.getRemoteConfig().getBoolean("HELP_WATERMARK_SCREEN")) {
                // Dispatchers.Main posts the block rather than running it inline, so it runs after
                // onCreate returns. If the grid has no view at position 0 yet, it returns early
                // without clearing the flag, leaving the help for a later visit.
                lifecycleScope.launch(Dispatchers.Main) {
                    // first item of the styles grid
                    val recycler: RecyclerView = findViewById(R.id.recycler)

                    // if there is nothing, do not show anything
                    val target = recycler.layoutManager!!.findViewByPosition(0) ?: return@launch
                    StudioLib.getRemoteConfig().setBoolean("HELP_WATERMARK_SCREEN", false)

                    watermarkIntro = MaterialIntroView.Builder(this@StyleGridGroupedTabActivity)
                        .setDelayMillis(200)
                        .setFocusGravity(FocusGravity.CENTER)
                        .setFocusType(Focus.MINIMUM)
                        .enableFadeAnimation(true)
                        .enableDotAnimation(true)
                        .setInfoText(getString(R.string.help_watermark_screen))
                        .setTextColor(getColor(R.color.textColor))
                        .setTarget(target)
                        .setUsageId(UUID.randomUUID().toString())
                        .dismissOnTouch(true)
                        .show()
                }
            }
        }
    }

    /**
     * Opens the editor for the given pack with the selected photo
     *
     * @param packId the pack ID
     */
    private fun openEditor(packId: Int, selectedPhoto: Uri?) {
        // Checked again because this path is reached from the photo picker, after the earlier
        // check in onClick.
        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }
        val pack = StudioLib.getPacksStore().getPack(packId)
        // Only packs that are AppPackage instances open the editor; any other result, including a
        // missing pack, does nothing.
        if (pack is AppPackage) {
            Intent(this, EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)
                .also(::startActivity)
        }
    }

    /**
     * A listener with no-op callbacks for the favourites overlay.
     */
    private class HelpDismissListener : IntroListener {
        override fun onClose() { /* empty */
        }

        override fun onShown() { /* empty */
        }
    }

    /**
     * The title is the category's display title, trimmed; it is null when the category is unknown.
     */
    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        binding.toolbar.tintToolbar()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)

            val settings = App.requireSettings()
            val category = settings.getCategory(sku)
            title = category?.displayTitle?.trim()
        }
    }

    /**
     * Returning true consumes the long click, so no ordinary click follows it.
     */
    override fun onLongClick(view: View): Boolean {
        toggleFavorite(view.id)
        return true
    }

    /**
     * A null tag is ignored. Otherwise every adapter page is cast to GeneralStyleGridFragment and
     * filtered by the same tag, so both tabs stay in step.
     */
    override fun onTagClick(tag: Tag?, categoryName: String?) {
        if (tag != null) {
            val adapter = (binding.pager.adapter as BaseFragmentPagerAdapter)
            adapter.fragments.map { it.second as GeneralStyleGridFragment }.forEach { fragment ->
                fragment.filterWithTag(tag)
            }
        }
    }

    override fun onTagLongClick(tag: Tag?, categoryName: String?) {}

    /**
     * The listener is tied to this activity's lifecycle and receives results from the dimensions
     * dialog opened in onClick.
     */
    private fun registerDimensionListener() {
        supportFragmentManager.setFragmentResultListener(
            StyleDimensionsDialogFragment.result,
            this,
        ) { requestKey, bundle ->
            onDimensionsSelected(requestKey, bundle)
        }
    }

    /**
     * Width and height arrive as strings, and toInt throws on non-numeric text. A missing style id
     * becomes -1, and a missing dimensionId becomes 0. The preview opens only when both sizes are
     * present.
     */
    private fun onDimensionsSelected(requestKey: String, bundle: Bundle) {
        val styleId = bundle.getInt("STYLE_ID", -1)
        val width = bundle.getString("width")?.toInt()
        val height = bundle.getString("height")?.toInt()
        val dimensionId = bundle.getInt("dimensionId")

        if (width != null && height != null) {
            showStylePreview(styleId, null, SaveParams(width, height, dimensionId))
        }
    }

    companion object {
        /**
         * The extra keys match those read in onCreate and createTabsAdapter. selectedTab is
         * matched against tag display names, and null leaves no tag selected.
         */
        fun start(
            context: Context,
            categorySku: String,
            firstChoiceParam: Statistics.FirstChoiceParam,
            selectedTab: String? = null,
        ) {
            Intent(context, StyleGridGroupedTabActivity::class.java)
                .putExtra("CATEGORY_SKU", categorySku)
                .putExtra("choice_v3", firstChoiceParam.name)
                .putExtra("SELECTED_TAG_NAME", selectedTab)
                .also(context::startActivity)
        }
    }
}
