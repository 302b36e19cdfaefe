/*
 * Shows GIF content as a swipeable pager with one GifFragment page per category and a tab strip
 * synced to that pager. The category list comes from the packs loader config, filtered to
 * categories that appear in at least one pack of type 17. After the tabs are set up, their widths
 * are measured. If they are wider than the screen, each tab gets a custom TextView with its own
 * gravity rule, and the strip is scrolled back to the active tab. While the fragment is resumed,
 * download events from EventBus are passed on to every page.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.TabPagerAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.data.ContentInfo
import com.ixlevia.posters.R
import app.binding.CorePagerBinding as FragmentGifCoreBinding
import app.context.StudioLib
import events.DownloadEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import viewutil.getScreenSize
import viewutil.viewBinding

class GifCoreFragment : Fragment(R.layout.fragment_gif_core) {

    private val binding by viewBinding(FragmentGifCoreBinding::bind)

    /**
     * Sum of the measured widths of all tab views, recomputed by applyCustomTabs. It stays 0 until
     * that first measurement, so tabChangeListener has no effect before then.
     */
    private var tabsLayoutWidth = 0

    private lateinit var adapter: TabPagerAdapter

    /**
     * Re-applies the selected flag and gravity to the custom tab views on every new selection, but
     * only while the tabs overflow the screen.
     */
    private val tabChangeListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                val _tabLayout = binding.coreTabLayout
                val activeTab = _tabLayout.selectedTabPosition
                val tabsCount = _tabLayout.tabCount

                for (index in 0 until tabsCount) {
                    _tabLayout.getTabAt(index)?.customView?.isSelected = activeTab == index

                    with((_tabLayout.getTabAt(index)!!.customView) as? TextView) {
                        // Tabs left of the selected tab align START, and tabs to its right align
                        // END. The selected tab is CENTER. When the first or last tab is selected,
                        // its two neighbours are also CENTER. Example with 6 tabs: if tab 5 is
                        // selected, tabs 3, 4 and 5 are centered and tabs 0 to 2 align START. If
                        // tab 2 is selected, tab 0 aligns START and tab 4 aligns END.
                        this?.gravity =
                            if (activeTab != index &&
                                !(activeTab == 0 && (index == 1 || index == 2)) &&
                                !(activeTab == tabsCount - 1 && (index == tabsCount - 2 || index == tabsCount - 3))
                            ) {
                                if (_tabLayout.selectedTabPosition > index) {
                                    Gravity.START or Gravity.CENTER_VERTICAL
                                } else {
                                    Gravity.END or Gravity.CENTER_VERTICAL
                                }
                            } else {
                                Gravity.CENTER
                            }
                    }
                }
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) = Unit

        override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
    }

    // When the tabs are wider than the screen, they are replaced by custom views of a third of the screen width.
    private fun applyCustomTabs() {
        // Integer division, so a 1080 px screen gives 360 px per custom tab.
        val tabWidth: Int = requireContext().getScreenSize().first / 3
        val categories = provideCategories()
        with(binding.coreTabLayout) {
            // Tab views have no width before layout, so measuring is deferred to the next layout
            // pass whenever layout has not happened yet or is pending.
            if (!this.isLaidOut || this.isLayoutRequested) {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so this listener runs only once, and the custom views it
                        // adds do not trigger it again.
                        view!!.removeOnLayoutChangeListener(this)

                        tabsLayoutWidth = 0

                        // Missing tabs or tab views count as 0 width.
                        for (i in 0 until tabCount) {
                            tabsLayoutWidth += this@with.getTabAt(i)?.view?.width ?: 0
                        }

                        // If the tabs fit the screen, the default tab views are kept and no
                        // gravity handling happens later.
                        if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                            val activePosition = this@with.selectedTabPosition
                            for (position in 0 until this@with.tabCount) {
                                val customTab = LayoutInflater.from(requireContext())
                                    .inflate(R.layout.custom_tab, this@with, false)

                                // Inflating with a parent and attachToRoot false gives the view
                                // layout params, so the width can be set here. Titles are indexed
                                // by tab position, relying on provideCategories returning
                                // categories in the same order as the adapter's pages.
                                customTab.layoutParams.width = tabWidth
                                (customTab as? TextView)?.text = categories[position].title
                                (customTab as? TextView)?.setTextColor(
                                    this@GifCoreFragment.resources.getColor(
                                        R.color.textColor,
                                        null
                                    )
                                )
                                // Replaces the default tab content with the inflated view. The
                                // selected flag is then copied so the new view reflects the
                                // current selection.
                                this@with.getTabAt(position)?.setCustomView(customTab)
                                this@with.getTabAt(position)?.customView?.isSelected =
                                    activePosition == position

                                with((this@with.getTabAt(position)!!.customView) as? TextView) {
                                    this?.gravity = if (activePosition != position &&
                                        !(activePosition == 0 && (position == 1 || position == 2)) &&
                                        !(activePosition == tabCount - 1 && (position == tabCount - 2 || position == tabCount - 3))
                                    ) {
                                        // selectedTabPosition equals activePosition at this point,
                                        // so this is the same rule tabChangeListener applies.
                                        if (selectedTabPosition > position) {
                                            Gravity.START or Gravity.CENTER_VERTICAL
                                        } else {
                                            Gravity.END or Gravity.CENTER_VERTICAL
                                        }
                                    } else {
                                        Gravity.CENTER
                                    }
                                }
                            }

                            // Once the new widths are laid out, the strip scrolls back to the tab
                            // that was active and selects it again. The global layout listener
                            // then removes itself, so this happens only once.
                            val observer = viewTreeObserver
                            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                                @SuppressLint("ObsoleteSdkInt")
                                override fun onGlobalLayout() {
                                    this@with.setScrollPosition(activePosition, 0f, true, true)
                                    this@with.selectTab(this@with.getTabAt(activePosition), true)
                                    observer.removeOnGlobalLayoutListener(this)
                                }
                            }

                            observer.addOnGlobalLayoutListener(listener)
                        }
                    }
                })
            } else {
                // Tabs are already laid out, so the same measurement and replacement run
                // immediately.
                tabsLayoutWidth = 0

                for (i in 0 until tabCount) {
                    tabsLayoutWidth += this.getTabAt(i)?.view?.width ?: 0
                }

                if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                    val activePosition = this.selectedTabPosition
                    for (position in 0 until tabCount) {
                        val customTab = LayoutInflater.from(requireContext())
                            .inflate(R.layout.custom_tab, this, false)

                        customTab.layoutParams.width = tabWidth
                        (customTab as? TextView)?.text = categories[position].title
                        (customTab as? TextView)?.setTextColor(
                            this@GifCoreFragment.resources.getColor(
                                R.color.textColor,
                                null
                            )
                        )
                        this.getTabAt(position)?.setCustomView(customTab)
                        this.getTabAt(position)?.customView?.isSelected = activePosition == position

                        with((this.getTabAt(position)!!.customView) as? TextView) {
                            this?.gravity = if (activePosition != position &&
                                !(activePosition == 0 && (position == 1 || position == 2)) &&
                                !(activePosition == tabCount - 1 && (position == tabCount - 2 || position == tabCount - 3))
                            ) {
                                if (selectedTabPosition > position) {
                                    Gravity.START or Gravity.CENTER_VERTICAL
                                } else {
                                    Gravity.END or Gravity.CENTER_VERTICAL
                                }
                            } else {
                                Gravity.CENTER
                            }
                        }
                    }

                    val observer = viewTreeObserver
                    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                        @SuppressLint("ObsoleteSdkInt")
                        override fun onGlobalLayout() {
                            this@with.setScrollPosition(activePosition, 0f, true, true)
                            this@with.selectTab(this@with.getTabAt(activePosition), true)
                            observer.removeOnGlobalLayoutListener(this)
                        }
                    }

                    observer.addOnGlobalLayoutListener(listener)
                }
            }
        }
    }

    private fun createViewPagerAdapter(): TabPagerAdapter {
        // Builds one title and page pair per category, in provideCategories order. Each page is a
        // GifFragment created from the category id.
        val adapterData = mutableListOf<Pair<String, Fragment>>()
        for (category in provideCategories()) {
            val pageFragment = GifFragment.newInstance(category.id)
            adapterData.add(Pair(category.title, pageFragment))
        }

        // childFragmentManager makes the pages children of this fragment.
        return TabPagerAdapter(context = requireContext(), adapterData, childFragmentManager)
    }

    private fun getScreenWidth(): Int {
        return resources.displayMetrics.widthPixels
    }

    private fun provideCategories(): List<ContentInfo> {
        // Keeps categories from the loaded config whose id appears in the categoryIdList of any
        // pack of type 17. The filter preserves config order. If no pack matches, the list is
        // empty.
        val categoriesConfig = StudioLib.getPacksLoader().getConfig(false)
        val packs = StudioLib.getPacksStore().getPacksOfType(17)
        val gifCategories = categoriesConfig.categories.filter { category ->
            packs.any { packsContainer -> packsContainer.categoryIdList.contains(category.id) }
        }
        return gifCategories.toList()
    }

    private fun setupAdapter() {
        // Order matters here. setupWithViewPager builds the tabs from the adapter's pages, and
        // applyCustomTabs needs those tabs to exist, so the adapter must be assigned first.
        adapter = createViewPagerAdapter()
        with(binding) {
            corePager.adapter = adapter
            coreTabLayout.setupWithViewPager(corePager)
            coreTabLayout.addOnTabSelectedListener(tabChangeListener)
            applyCustomTabs()
        }
    }

    /**
     * Runs on the main thread and forwards the event to each page the adapter returns. Every item
     * must be a GifFragment or the cast throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        for (position in 0 until adapter.count) {
            with(adapter.getItem(position) as GifFragment) {
                onDownloadFinished(event)
            }
        }
    }

    override fun onPause() {
        // Events are received only between onResume and onPause. By then onViewCreated has already
        // initialised adapter, which onDownloadEvent reads.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view gets a new adapter and freshly built
        // tabs.
        setupAdapter()
    }

    companion object {
        const val TAG = "GifCoreFragment"

        fun create() = GifCoreFragment()
    }

}
