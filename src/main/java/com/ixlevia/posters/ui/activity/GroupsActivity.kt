/*
 * Shows a two-tab screen of style groups ("new" and "popular"), with toolbar actions for favorites
 * and search, a one-time help hint and a billing manager. onCreate runs the setup in a fixed
 * order: content view, toolbar, pager adapter, tab binding, billing, help hint. createPagerAdapter
 * fills the fragments list, and onFavouritesChangedEvent later uses it to pass EventBus events
 * straight to those fragments. The activity is registered on the EventBus only between onStart and
 * onStop. Every resume and pause is also reported to ActivityTracker.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.TabPagerAdapter as FragmentTabAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.billing.BillingFactory
import app.billing.BillingProvider
import binding.ActivityGroupBinding
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.fragment.GroupsFragment
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.Statistics.FirstChoiceParam
import com.ixlevia.posters.utils.tintToolbar
import events.FavouritesChangedEvent
import intro.IntroListener
import app.context.StudioLib
import org.greenrobot.eventbus.Subscribe
import java.util.UUID

class GroupsActivity : AppCompatActivity(), View.OnClickListener, BillingProvider {

    private val binding: ActivityGroupBinding by ActivityViewBinding(this, ActivityGroupBinding::inflate)
    /**
     * Stays null until initBilling runs in onCreate, so a getBillingManager call made earlier
     * returns null.
     */
    private var billingManager: BillingManager? = null
    /**
     * Filled in tab order by createPagerAdapter, which onCreate calls once, so the list holds
     * exactly the two tab fragments.
     */
    private val fragments = mutableListOf<Fragment>()

    /**
     * Set only when showHelpIntro gets past its remote config check; otherwise it stays null.
     */
    private var introView: MaterialIntroView? = null

    /**
     * Each pair joins a tab title with its fragment, and the list order here is the tab order
     * shown. Both fragments get the same first-choice value, read from the launching intent.
     */
    private fun createPagerAdapter(): FragmentTabAdapter{
        val adapters = mutableListOf<androidx.core.util.Pair<String, Fragment>>()

        var fragment = GroupsFragment.newInstance(GroupsFragment.NEW_TYPE, Statistics.getFirstChoiceParam(intent))
        fragments.add(fragment)
        adapters.add(androidx.core.util.Pair(getString(R.string.tab_new), fragment))

        fragment = GroupsFragment.newInstance(GroupsFragment.POPULAR_TYPE, Statistics.getFirstChoiceParam(intent))
        fragments.add(fragment)
        adapters.add(androidx.core.util.Pair(getString(R.string.popular), fragment))

        return FragmentTabAdapter(this, adapters, supportFragmentManager)
    }

    private fun initBilling() {
        billingManager = BillingFactory.createBillingManager(this)

        billingManager?.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() {}

            // The purchase arguments are ignored. The only effect is detaching from
            // ActivityTracker while the packs store is not ready.
            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                if (!StudioLib.getPacksStore().isReady()) {
                    ActivityTracker.detach(this@GroupsActivity)
                }
            }
        })
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)

        binding.toolbar.tintToolbar()
        supportActionBar?.let { it ->
            it.setHomeAsUpIndicator(R.drawable.ic_back)
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(R.string.all_styles)
        }
    }

    private fun showHelpIntro() {
        // The flag is cleared right after it is read as true, so a later check of the same key
        // returns here unless something sets it again.
        if (!StudioLib.getRemoteConfig().getBoolean("HELP_FAVORITES_LONG_CLICK_3")) return
        StudioLib.getRemoteConfig().setBoolean("HELP_FAVORITES_LONG_CLICK_3", false)

        introView = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .enableFadeAnimation(true)
                .enableDotAnimation(false)
                .setInfoText(getString(R.string.help_favorites_long_click))
                .setTextColor(getColor(R.color.textColor))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setListener(HelpIntroListener())
                .show()
    }

    override fun getBillingManager(): BillingManager? = billingManager

    /**
     * Only views tagged with R.id.tag_id react, and untagged views are ignored. The tag's string
     * form becomes the id passed to StylesGridActivity, with POPULARS_MORE as the source.
     */
    override fun onClick(view: View) {
        view.getTag(R.id.tag_id)?.let {
            StylesGridActivity.start(view.context, it.toString(), FirstChoiceParam.POPULARS_MORE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar and pager come from this binding, so the content view is set before
        // initToolbar and the adapter setup.
        setContentView(binding.root)

        initToolbar()

        binding.viewPager.adapter = createPagerAdapter()
        // Tabs are built from the adapter assigned on the line above, so the adapter must be set
        // first.
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        initBilling()
        showHelpIntro()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.groups, menu)
        return true
    }

    override fun onDestroy() {
        billingManager?.connect()
        super.onDestroy()
    }

    /**
     * Called only while registered, between onStart and onStop. Fragments that are not
     * GroupsFragment are skipped by the safe cast.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        for (fragment in fragments) {
            (fragment as? GroupsFragment)?.onFavouritesChangedEvent(event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.favorites -> {
                FavoritesActivity.start(this, FirstChoiceParam.FAVORITE_ICON)
                return true
            }

            R.id.action_search -> {
                Statistics.logSearchStyle(false)
                startActivity(Intent(this, SearchActivity::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        ActivityTracker.pause(this)
        ActivityTracker.detach(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Search stays hidden while the data handler has no main items to search.
        menu.findItem(R.id.action_search)?.isVisible = App.requireDataHandler().mainItems.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.resume(this)
        ActivityTracker.attach(this)

        billingManager?.let { billingManager ->
            if (billingManager.isReady) {
                billingManager.disconnect()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events arrive only while the activity is started.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    companion object {

        /**
         * Runs once, when the companion is first loaded, so it takes effect before any instance
         * inflates its views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * The enum's name is stored under "choice_v3", which is the intent that createPagerAdapter
         * reads the first-choice value from.
         */
        fun start(
            context: Context,
            firstChoiceParam: FirstChoiceParam
        ) {
            val intent = Intent(context, GroupsActivity::class.java)
                .putExtra("choice_v3", firstChoiceParam.name)

            context.startActivity(intent)
        }
    }

    class HelpIntroListener : IntroListener {
        override fun onShown() {}

        override fun onClose() {}
    }
}
