/*
 * Runs a navigation drawer's list, in which one header row is followed by category title rows, all
 * served through one FastAdapter. A click on a row closes the drawer, stores which category was
 * picked, and passes the item to the caller's callback a moment later. Once the drawer has
 * finished closing, the list scrolls back to the stored category. Subclasses supply the titles
 * through setTitles and can move the selection with selectCategory. In each case the adapter
 * position is the category index plus one.
 */
package com.ixlevia.photostudio.visual

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.miniature.AppInfoItem
import app.miniature.TitleItem
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.select.getSelectExtension

open class DrawerCategoriesMenuDelegate(
    private val lifecycleOwner: LifecycleOwner,
    drawerLayout: DrawerLayout,
    navigationView: NavigationView,
    private val allowItemSelection: Boolean,
    private val onMenuClick: (item: IItem<out RecyclerView.ViewHolder>, position: Int) -> Unit
) : DrawerLayout.DrawerListener {

    protected val recyclerView: RecyclerView = navigationView.findViewById(R.id.recyclerView)

    private val headerAdapter = ItemAdapter<AppInfoItem>()
    private val categoryAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()

    /**
     * Builds a new list on each read, so createCategoryItems reads it once.
     */
    private val categoryIcons: List<Int>
        get() = listOf(
            R.color.categoryColor1, R.color.categoryColor2, R.color.categoryColor3, R.color.categoryColor4, R.color.categoryColor5,
            R.color.categoryColor6, R.color.categoryColor7, R.color.categoryColor8, R.color.categoryColor9, R.color.categoryColor10
        )

    /**
     * The header adapter comes first, so its single row sits at position 0 and category i sits at
     * position i + 1.
     */
    private val fastAdapter = FastAdapter.with(listOf(headerAdapter, categoryAdapter))

    /**
     * A value of -1 means no category is chosen, and scrolling then targets position 0, the
     * header.
     */
    protected var selectedIndex = -1
        private set

    /**
     * The header rows and the click handling are set up before the drawer listener starts calling
     * onDrawerClosed.
     */
    init {
        addHeaderItem()
        setupRecyclerView(drawerLayout)
        drawerLayout.addDrawerListener(this)
    }

    private fun addHeaderItem() {
        headerAdapter.set(listOf(AppInfoItem()))
    }

    private fun setupRecyclerView(drawerLayout: DrawerLayout) {
        recyclerView.itemAnimator = null
        fastAdapter.onClickListener = { _, _, item, position ->
            onCategoryClicked(drawerLayout, item, position)
        }
        recyclerView.adapter = fastAdapter

        if (allowItemSelection) {
            val selectExtension = fastAdapter.getSelectExtension()
            selectExtension.isSelectable = true
            // Clicking the row that is already selected leaves it selected.
            selectExtension.allowDeselection = false
        }
    }

    private fun onCategoryClicked(
        drawerLayout: DrawerLayout,
        item: IItem<out RecyclerView.ViewHolder>,
        position: Int
    ): Boolean {
        // The header item occupies the first adapter position
        if (item is TitleItem) {
            // For example, clicking the category at adapter position 3 stores index 2. Clicking
            // the header leaves selectedIndex as it was.
            selectedIndex = position - 1
        }
        drawerLayout.closeDrawer(Gravity.START)
        // The callback runs 100 ms after the close is requested, on the owner's lifecycle scope.
        // If that scope is cancelled first, the callback does not run. Returning true marks the
        // click as handled.
        lifecycleOwner.lifecycleScope.launch {
            delay(100)
            onMenuClick(item, position)
        }
        return true
    }

    override fun onDrawerStateChanged(newState: Int) {}

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {}

    override fun onDrawerClosed(drawerView: View) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            recyclerView.scrollToPosition(selectedIndex + 1)
        }
    }

    protected fun createCategoryItems(titleCollection: Collection<String>, selectedCategoryIndex: Int): List<TitleItem> {
        val icons = categoryIcons
        return titleCollection.mapIndexed { index, title ->
            val backgroundColor = icons[index % icons.size]
            // The selection is matched against the category index, not the adapter position.
            TitleItem(title, backgroundColor).apply { isSelected = index == selectedCategoryIndex }
        }
    }

    open fun setTitles(titleCollection: Collection<String>) {
        // Passing selectedIndex keeps the current category marked when the titles are replaced.
        categoryAdapter.set(createCategoryItems(titleCollection, selectedIndex))
    }

    fun selectCategory(position: Int) {
        // This stores the category position; the adapter position used below skips the header.
        selectedIndex = position
        val selectExtension = fastAdapter.getSelectExtension()
        selectExtension.deselect()
        // Clears any earlier selection first, so only one row stays selected. For example,
        // category 3 selects adapter position 4.
        selectExtension.select(selectedIndex + 1, false)
    }
}
