/*
 * Shows one style category, chosen by the "CATEGORY_SKU" intent extra, as a swipeable set of tabs,
 * with one StylesGridFragment page per subcategory, plus a toolbar, ads and billing. onCreate
 * reads the SKU first because the toolbar, pager and tabs all look the category up through it. The
 * tabs are made by setupWithViewPager, then setupTabs gives each one a fixed-width custom text
 * view, sums their widths into tabsWidth and scrolls to the selected tab. onClick receives taps
 * whose view id is used as a pack id, and sends them to a photo picker, a video preview dialog or
 * the editor.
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
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.billing.BillingProvider
import app.billing.BillingFactory
import co.mobiwise.materialintro.view.MaterialIntroView
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.DeviceUtils
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.utils.extensions.ViewBindingPropertyDelegate
import com.ixlevia.photostudio.utils.AdsManager
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import app.binding.ActivityStylesGridTabBinding
import app.ui.adapters.PackageListAdapter as StyleAdapter
import app.ui.adapters.TabPagerAdapter as TabsPagerAdapter
import com.ixlevia.posters.ui.fragment.StyleVideoPreviewDialogFragment
import com.ixlevia.posters.ui.fragment.StylesGridFragment
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.PackAvailability
import viewutil.getScreenSize
import com.ixlevia.posters.R
import app.context.StudioLib
import androidx.core.util.Pair

class StylesGridTabActivity : AppCompatActivity(), View.OnClickListener, BillingProvider {
    private val binding: ActivityStylesGridTabBinding by ViewBindingPropertyDelegate(
        this,
        ActivityStylesGridTabBinding::inflate
    )
    private var adapter: StyleAdapter? = null
    private val fragments = mutableListOf<Fragment>()
    private var introView: MaterialIntroView? = null
    private lateinit var sku: String
    private var billingManager: BillingManager? = null
    private var selectedPackId = 0
    private var tabsWidth = 0

    /**
     * Used for packs of the type checked in onClick. The first picked URI, or null if none, goes
     * to openEditor together with the pack id that onClick stored just before calling pick().
     */
    private val pickPictureForWatermark = PickPictureHandler(this, 109) { uriList ->
        openEditor(selectedPackId, uriList.firstOrNull())
    }

    /**
     * Realigns the tab labels on each selection so that text near the visible middle is centred
     * and text further away leans toward it.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Tab text alignment only matters when the tabs don't fit on the screen
            if (tabsWidth > getScreenSize().first) {
                val tabs = binding.tabLayout
                val selectedTabPosition = tabs.selectedTabPosition
                val tabCount = tabs.tabCount
                for (i in 0 until tabCount) {
                    tabs.getTabAt(i)?.customView?.isSelected = selectedTabPosition == i
                    (tabs.getTabAt(i)!!.customView as? TextView)?.gravity =
                        if ((selectedTabPosition == i) ||
                            ((selectedTabPosition == 0) && ((i == 1) || (i == 2))) ||
                            ((selectedTabPosition == tabCount - 1) && ((i == tabCount - 2) || (i == tabCount - 3)))
                        ) {
                            Gravity.CENTER
                        } else {
                            if (tabs.selectedTabPosition > i) {
                                Gravity.START or Gravity.CENTER_VERTICAL
                            } else {
                                Gravity.END or Gravity.CENTER_VERTICAL
                            }
                        }
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
        override fun onTabReselected(tab: TabLayout.Tab?) = Unit

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Throws if the extra is missing. It must be set before the calls below, since each of
        // them looks the category up by this SKU.
        sku = intent.getStringExtra("CATEGORY_SKU")!!
        setupToolbar()
        binding.pager.adapter = createPagerAdapter()
        // This creates one tab per pager page. setupTabs must come after it, because it replaces
        // the views of those existing tabs.
        binding.tabLayout.setupWithViewPager(binding.pager)
        binding.tabLayout.addOnTabSelectedListener(tabSelectedListener)
        setupTabs()
        setupBilling()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(2131623949, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing manager that setupBilling created.
        billingManager?.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the intro view is showing, Back only dismisses it and is consumed. Otherwise Back
        // is handled normally.
        return if (keyCode == KeyEvent.KEYCODE_BACK && introView?.visibility == View.VISIBLE) {
            introView?.dismiss()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 2131361883) {
            // An empty string is passed on when the category or its video URL is missing.
            // onPrepareOptionsMenu normally hides this item in that case.
            val videoUrl = App.getSettings().getCategory(sku)?.videoUrl.orEmpty()
            Statistics.logYoutube(sku)
            ShareHelper.openInYouTubeApp(this, videoUrl)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AdsManager.pause(this)
        AdsManager.updateBanner(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val videoUrl = App.getSettings().getCategory(sku)?.videoUrl
        // The video item is shown only when the category exists and has a non-null video URL.
        menu.findItem(2131361883)?.isVisible = videoUrl != null
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        AdsManager.resume(this)
        AdsManager.showBanner(this)
        // Purchases are re-queried on each resume, but only once the manager reports ready, so
        // changes made while away are picked up.
        billingManager?.also {
            if (it.isReady()) it.queryPurchases()
        }
    }

    override fun getBillingManager(): BillingManager? {
        return billingManager
    }

    /**
     * Each custom tab view is one third of the screen width, so with a 1080 px screen every tab is
     * 360 px wide and three fit at once. When the category has no subcategories, the tabs keep
     * their default views and tabsWidth stays 0.
     */
    private fun setupTabs() {
        val tabWidth = getScreenSize().first / 3
        val tabs = App.getSettings().getCategory(sku)?.subcategories
        // Tab i is labelled from subcategory i. This lines up because createPagerAdapter built one
        // page per subcategory of the same category, in the same order.
        if (tabs == null) return else {
            val tabLayout = binding.tabLayout
            // Tab widths are only known once the layout is done, so wait for it if needed
            if (!ViewCompat.isLaidOut(tabLayout) || tabLayout.isLayoutRequested) {
                tabLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so the setup below runs only on the
                        // first layout pass.
                        view.removeOnLayoutChangeListener(this)
                        // The widths summed here are those of the tab views as laid out before the
                        // custom views are set. The sum decides whether onTabSelected realigns
                        // anything.
                        tabsWidth = 0
                        for (i in 0 until tabLayout.tabCount) {
                            tabsWidth += tabLayout.getTabAt(i)?.view?.width ?: 0
                        }
                        val selectedTabPosition = tabLayout.selectedTabPosition
                        val tabCount = tabLayout.tabCount
                        for (i in 0 until tabCount) {
                            val textView = LayoutInflater.from(this@StylesGridTabActivity)
                                .inflate(2131558509, tabLayout, false)
                            // The width is forced on the inflated view's layout params rather than
                            // left to wrap its content.
                            textView.layoutParams.width = tabWidth
                            (textView as? TextView)?.text =
                                getString(ResourceUtils.getResourceId(tabs[i].name.orEmpty(), "string"))
                            tabLayout.getTabAt(i)?.setCustomView(textView)
                            tabLayout.getTabAt(i)?.customView?.isSelected = selectedTabPosition == i
                            (tabLayout.getTabAt(i)!!.customView as? TextView)?.gravity =
                                if ((selectedTabPosition == i) ||
                                    ((selectedTabPosition == 0) && ((i == 1) || (i == 2))) ||
                                    ((selectedTabPosition == tabCount - 1) && ((i == tabCount - 2) || (i == tabCount - 3)))
                                ) {
                                    Gravity.CENTER
                                } else {
                                    if (tabLayout.selectedTabPosition > i) {
                                        Gravity.START or Gravity.CENTER_VERTICAL
                                    } else {
                                        Gravity.END or Gravity.CENTER_VERTICAL
                                    }
                                }
                        }
                        val observer = tabLayout.viewTreeObserver
                        // The scroll to the selected tab waits for the next global layout, when
                        // the new custom views have their sizes.
                        observer.addOnGlobalLayoutListener(
                            ScrollToTabListener(tabLayout, observer, tabLayout, selectedTabPosition)
                        )
                    }
                })
            } else {
                // The tab layout is already laid out here, so the same measuring and setup runs at
                // once instead of waiting for a layout change.
                tabsWidth = 0
                for (i in 0 until tabLayout.tabCount) {
                    tabsWidth += tabLayout.getTabAt(i)?.view?.width ?: 0
                }
                val selectedTabPosition = tabLayout.selectedTabPosition
                val tabCount = tabLayout.tabCount
                for (i in 0 until tabCount) {
                    val textView =
                        LayoutInflater.from(this).inflate(2131558509, tabLayout, false)
                    textView.layoutParams.width = tabWidth
                    (textView as? TextView)?.text =
                        getString(ResourceUtils.getResourceId(tabs[i].name.orEmpty(), "string"))
                    tabLayout.getTabAt(i)?.setCustomView(textView)
                    tabLayout.getTabAt(i)?.customView?.isSelected = selectedTabPosition == i
                    (tabLayout.getTabAt(i)!!.customView as? TextView)?.gravity =
                        if ((selectedTabPosition == i) ||
                            ((selectedTabPosition == 0) && ((i == 1) || (i == 2))) ||
                            ((selectedTabPosition == tabCount - 1) && ((i == tabCount - 2) || (i == tabCount - 3)))
                        ) {
                            Gravity.CENTER
                        } else {
                            if (tabLayout.selectedTabPosition > i) {
                                Gravity.START or Gravity.CENTER_VERTICAL
                            } else {
                                Gravity.END or Gravity.CENTER_VERTICAL
                            }
                        }
                }
                val observer = tabLayout.viewTreeObserver
                observer.addOnGlobalLayoutListener(
                    ScrollToTabListener(tabLayout, observer, tabLayout, selectedTabPosition)
                )
            }
        }
    }

    /**
     * Builds one (label, fragment) pair per subcategory, labelled from a string resource named
     * after the subcategory. If the category is not found, the pager gets an empty list and shows
     * no pages.
     */
    private fun createPagerAdapter(): TabsPagerAdapter {
        val fragmentList = mutableListOf<Pair<String, Fragment>>()
        App.getSettings().getCategory(sku)?.let { category ->
            category.subcategories?.forEach { subcategory ->
                StylesGridFragment.newInstance(category.sku, subcategory.name.orEmpty()).let { fragment ->
                    fragments.add(fragment)
                    fragmentList.add(Pair(getString(ResourceUtils.getResourceId(subcategory.name.orEmpty(), "string")), fragment))
                }
            }
        }
        return TabsPagerAdapter(this, fragmentList, supportFragmentManager)
    }

    private fun setupBilling() {
        billingManager = BillingFactory.createBillingManager(this)
        // The listener is attached right after creation, so it sees every purchase update from
        // this manager.
        billingManager!!.addListener(object : BillingManager.PurchasesListener {
            override fun onPurchasesChanged(purchasedSkuList: List<String>, isTrialSubscription: Boolean) {
                // Refreshes all adapter items with a payload instead of rebinding them fully. When
                // adapter is null, nothing is refreshed.
                adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, "SUB_UPDATE_PAYLOAD")
                // The banner is updated only for users who are not premium.
                if (!StudioLib.isPremium()) {
                    AdsManager.updateBanner(this@StylesGridTabActivity)
                }
            }

            override fun onFailure() = Unit
            override fun onReady() = super.onReady()
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            setHomeAsUpIndicator(com.ixlevia.posters.R.drawable.ic_back)
            // Only the first character is title-cased, so "retro posters" becomes "Retro posters".
            // When the category is missing, the title is null.
            title = App.getSettings().getCategory(sku)?.displayTitle?.replaceFirstChar { it.titlecase() }
        }
    }

    /**
     * Without available storage, the user gets a toast and nothing opens. The editor also opens
     * only when the store returns an AppPackage for the id; for any other result the call does
     * nothing.
     */
    private fun openEditor(packId: Int, uri: Uri?) {
        if (!DeviceUtils.isStorageAvailable()) {
            AppToast.showAtBottomFromResource(this, R.string.install_to_edit)
            return
        } else if (StudioLib.getPacksStore().getPack(packId) is AppPackage) {
            val intent = Intent(this, EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("SELECTED_PHOTO_PATH", uri)
            startActivity(intent)
        }
    }

    /**
     * The clicked view's id is the pack id. The storage check comes first, so no path below runs
     * without storage.
     */
    override fun onClick(view: View) {
        if (!DeviceUtils.isStorageAvailable()) {
            AppToast.showAtBottomFromResource(this, R.string.install_to_edit)
            return
        } else if (StudioLib.getPacksStore().isPackOfType(view.id, 18)) {
            selectedPackId = view.id
            pickPictureForWatermark.pick()
        } else {
            // The first-choice parameter is read back from this activity's intent and passed on to
            // the dialog or the editor.
            val firstChoiceParam = Statistics.getFirstChoiceParam(intent)
            if (PackAvailability.isVideoOrPhotobookPack(view.id)) {
                StyleVideoPreviewDialogFragment.newInstance(view.id, firstChoiceParam?.name)
                    .show(supportFragmentManager, StyleVideoPreviewDialogFragment.TAG)
            } else {
                // The clicked view and a second view found by id are handed to
                // EditorActivity.start, along with the pack id.
                EditorActivity.start(
                    this,
                    view.id,
                    view,
                    findViewById(2131363549),
                    choice = firstChoiceParam
                )
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Runs once on the next global layout: it scrolls the strip to the given tab, selects it, then
     * removes itself so later layouts don't jump back.
     */
    private class ScrollToTabListener(
        private val view: View,
        private val observer: ViewTreeObserver,
        private val layout: TabLayout,
        private val position: Int
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("ObsoleteSdkInt")
        override fun onGlobalLayout() {
            // Only the indicator and scroll move with setScrollPosition; selectTab then makes that
            // tab the actual selection, which also calls onTabSelected.
            layout.setScrollPosition(position, 0f, true, true)
            layout.selectTab(layout.getTabAt(position), true)
            observer.removeOnGlobalLayoutListener(this)
        }
    }

    companion object {
        /**
         * The only extras put are the category SKU, which onCreate requires, and the first-choice
         * name under "choice_v3".
         */
        fun start(context: Context, categorySku: String, firstChoiceParam: Statistics.FirstChoiceParam) {
            val intent = Intent(context, StylesGridTabActivity::class.java)
                .putExtra("CATEGORY_SKU", categorySku)
                .putExtra("choice_v3", firstChoiceParam.name)
            context.startActivity(intent)
        }
    }
}
