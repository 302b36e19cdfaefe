/*
 * Lets the user edit a text list made of columns. Each column is a fragment page in a ViewPager
 * with a matching tab in a TabLayout, and pagerAdapter.fragments pairs each tab with its fragment,
 * so list index, page index and tab position agree. Text typed in the bottom bar goes to the
 * current column on Enter, through TextListEditWatcher, or on the accept button. Columns passed in
 * the intent are unpacked by setupColumns, which removes the marker or day-name column that
 * collectTextColumns adds when the result is built. onCreate must read the list type before the
 * setup methods, since the tab mode, the plus tab, the bottom bar and the keyboard all depend on
 * it.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.ui.fragment.CreateTextListColumnFragment
import com.ixlevia.posters.utils.ScheduleDayNames
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.R
import app.ui.callbacks.KeyboardListener
import app.ui.adapters.TextListPagerAdapter
import ui.binding.BottomTabsBinding
import java.util.UUID

/**
 * Passes itself to each column fragment through newInstance, next to the column and the list type.
 */
class TextListEditActivity : AppCompatActivity(), KeyboardListener {

    private lateinit var binding : BottomTabsBinding
    /**
     * Null until setupBottomBar creates the field; onKeyboardRequested falls back on it when given
     * no field.
     */
    private var editText: CustomEditText? = null
    /**
     * Created in onCreate before any keyboard request can use it.
     */
    private lateinit var softKeyboardStateWatcher: SoftKeyboardWatcher

    private val textWatcher = TextListEditWatcher()
    /**
     * fragments holds (tab, fragment) pairs in page order; a column tab's index in the strip
     * equals its list index because column tabs are inserted before the plus tab.
     */
    private val pagerAdapter = TextListPagerAdapter(ArrayList(), supportFragmentManager)

    private var initialPosition = 1
    /**
     * Replaced in onCreate by the type from the intent, and stays DEFAULT when none is given.
     */
    private var textListType: TextListType = TextListType.DEFAULT

    /**
     * The fragment is paged to before its tab exists, so PageChangedListener sees a tab with no
     * position and leaves it; selectTab at the end then moves the pager through
     * TabSelectedListener. With a null name the title is the widget string plus the new column
     * count, such as the widget string followed by 3 for the third column.
     */
    private fun addColumn(column: TextColumn?, columnName: String?) {
        val tab = binding.tabs.newTab()

        pagerAdapter.fragments.add(
            androidx.core.util.Pair(
                tab, CreateTextListColumnFragment.newInstance(column, textListType, this)
            )
        )
        pagerAdapter.notifyDataSetChanged()
        binding.pager.currentItem = pagerAdapter.count - 1

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.tab_layout2, null).apply {
            findViewById<TextView>(R.id.title).text =
                columnName ?: "${getString(R.string.widget)} ${pagerAdapter.fragments.size}"
            findViewById<ImageView>(R.id.delete).setOnClickListener {
                // The index is looked up at click time by tab identity, because earlier deletions
                // shift positions.
                val deleteIndex = pagerAdapter.fragments.indexOfFirst { it.first == tab }
                removeColumn(deleteIndex)
            }
        }

        tab.customView = view
        // Inserting at count - 1 puts the tab before the plus tab; for the first column count is
        // 1, so it goes to index 0.
        binding.tabs.addTab(tab, pagerAdapter.count - 1)
        binding.tabs.selectTab(tab)
        updateTabLabels()


        // Waits 100 ms so the new tab is laid out before the strip scrolls to its right end.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.tabs.fullScroll(View.FOCUS_RIGHT)
        }, 100)
    }

    companion object

    /**
     * Enter ends a row: the text before the line break is added to the current column.
     */
    private inner class TextListEditWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Only the first line break is handled per call; deleting the consumed text changes the
         * Editable, so afterTextChanged runs again and takes the next line. Pasting "a\nb\nc" adds
         * "a" and "b" and leaves "c" in the field.
         */
        override fun afterTextChanged(s: Editable) {
            val lineEnd = s.indexOf('\n')
            if (lineEnd >= 0) {
                pagerAdapter.currentFragment?.addText(s.substring(0, lineEnd))
                s.delete(0, lineEnd + 1)
                updateTabLabels()
            }
        }
    }

    /**
     * The plus tab adds a column; any other tab shows its column's page.
     */
    private class TabSelectedListener(
        private val plusButton: TabLayout.Tab,
        private val activity: TextListEditActivity,
        private val binding: BottomTabsBinding
    ) : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (tab == plusButton) {
                activity.addColumn(null, null)
            } else {
                // Column tabs come before the plus tab, so a tab's position is also its page
                // index.
                binding.pager.currentItem = tab.position
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    /**
     * Selects the tab of the column shown after a swipe. A column's tab that is not in the strip
     * yet (addColumn adds it after paging) is left to addColumn.
     */
    private class PageChangedListener(
        private val binding: BottomTabsBinding,
        private val activity: TextListEditActivity
    ) : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            val tab = activity.pagerAdapter.fragments.getOrNull(position)?.first ?: return
            if (tab.position >= 0 && binding.tabs.selectedTabPosition != tab.position) {
                tab.select()
            }
        }
    }

    /**
     * Counts the keyboard as open when the root view is more than 200 dp shorter than the display;
     * at density 2.0 that is a gap of over 400 px.
     */
    private fun isKeyboardVisible(rootView: View): Boolean {
        val rect = rootView.height
        val metrics = rootView.resources.displayMetrics
        val heightDiff = metrics.heightPixels - rect
        val threshold = 200 * metrics.density
        return heightDiff > threshold
    }

    // 1 -> "A", 26 -> "Z", 27 -> "AA", 28 -> "BB"
    private fun columnLetter(number: Int): String {
        val letterIndex = 'A' + (number - 1) % 26
        // The letter repeats once per full pass of 26, so 53 gives (52 % 26 = 0) 'A' repeated 52 /
        // 26 + 1 = 3 times, "AAA".
        val repeatCount = (number - 1) / 26 + 1
        return letterIndex.toString().repeat(repeatCount)
    }

    /**
     * Builds the result columns in page order and, when any are kept, puts a column of row markers
     * or day names in front. maxOf needs at least one fragment, so callers must check the fragment
     * list is not empty first.
     */
    private fun collectTextColumns(): List<TextColumn> {
        val fragments = pagerAdapter.fragments.mapNotNull { it.second }

        // For each column, the keys (first of each pair) of rows whose text is filled; SCHEDULE
        // uses them to keep rows across columns and to pick day names.
        val indexesList = fragments.map { it.textsList.filter { text -> text.second.text.isNotEmpty() }.map { text -> text.first } }

        // Row count of the longest column, empty rows included; it sets both the padding and the
        // number of markers.
        val maxLength = fragments.maxOf { it.textsList.size }

        val textColumns = fragments.mapNotNull {
            when (textListType) {
                TextListType.SCHEDULE -> {
                    // keep a row if it is filled in this column or in any other column
                    val textsList = it.textsList.filter { value -> (value.second.text.isNotEmpty() || indexesList.isNotEmpty() && indexesList.any { value.first in it }) }.map { it.second }.toMutableList()
                    // A SCHEDULE column with no kept rows is dropped from the result.
                    if (textsList.isNotEmpty()) {
                        TextColumn(textsList, it.columnUUID)
                    } else null
                }

                else -> {
                    val textColumn = it.textColumn
                    // Pads shorter columns with empty cells so every column reaches maxLength
                    // rows: with columns of 3 and 1 rows, the second gets 2 blanks.
                    if ((textColumn.textList?.size ?: 0) < maxLength) {
                        val delta = maxLength - (textColumn.textList?.size ?: 0)
                        repeat(delta) {
                            textColumn.textList?.add(TextCell("", false))
                        }
                    }

                    // Columns whose list is empty or null are dropped.
                    if (!textColumn.textList.isNullOrEmpty()) textColumn else null
                }
            }
        }.toMutableList()

        if (textColumns.isNotEmpty()) {

            if (textListType == TextListType.SCHEDULE) {
                val textList =
                    ScheduleDayNames.dayNames().filterIndexed { index, _ -> indexesList.isNotEmpty() && indexesList.any { index in it } }.map { TextCell(it) }
                        .toMutableList()
                val column = TextColumn(textList, UUID.randomUUID())
                // Put first; setupColumns takes it off again when the list is reopened.
                textColumns.add(0, column)
            } else {
                val listDescription = mutableListOf<String>()

                when (textListType) {
                    // With maxLength 3 this gives "1", "2", "3"; WITH_LETTER gives "A", "B", "C".
                    TextListType.WITH_NUMBER -> (1..maxLength).toList().forEach {
                        listDescription.add(it.toString())
                    }

                    TextListType.WITH_HYPHEN -> repeat(maxLength) { listDescription.add("-"); }
                    TextListType.WITH_LETTER -> {
                        (1..maxLength).toList().forEach {
                            val numeric = columnLetter(it)
                            listDescription.add(numeric)
                        }
                    }

                    TextListType.WITH_BULLET -> repeat(maxLength) { listDescription.add("●"); }
                    else -> {}
                }

                // DEFAULT, PRICE and any other type leave listDescription empty and get no marker
                // column.
                if (textColumns.isNotEmpty() && listDescription.isNotEmpty()) {
                    val column = TextColumn(listDescription.map { TextCell(it) }.toMutableList(), UUID.randomUUID())
                    // Index 0 puts the markers before the text columns, which is where
                    // setupColumns expects them.
                    textColumns.add(0, column)
                }
            }
        }

        return textColumns
    }

    /**
     * Shows delete buttons only when there is more than one column and the type is not PRICE, and
     * renumbers default titles by position so they stay sequential after a delete; a title that
     * does not start with the widget string is left as it is.
     */
    private fun updateTabLabels() {
        val deleteEnabled = textListType != TextListType.PRICE && pagerAdapter.count > 1
        pagerAdapter.fragments.forEachIndexed { index, pair ->
            val i = index + 1
            pair.first.customView?.findViewById<ImageView>(R.id.delete)
                ?.apply { visibility = if (deleteEnabled) View.VISIBLE else View.GONE }
            pair.first.customView?.findViewById<TextView>(R.id.title)?.apply {

                val widgetString = getString(R.string.widget)
                if (text.startsWith(widgetString)) {
                    text = "$widgetString $i"
                }
            }
        }
    }

    /**
     * Rebuilds the bar from scratch: a clear button, the entry field wired to textWatcher, and an
     * accept button that adds the whole field to the current column with no line break needed.
     */
    private fun setupBottomBar() {
        binding.bottomBar.visibility = View.VISIBLE
        binding.bottomBar.removeAllViews()

        binding.bottomBar.addCrossButton { editText?.setText("") }


        editText = binding.bottomBar.addEditText("", textWatcher)


        binding.bottomBar.addImageButton(R.id.accept, R.drawable.ic_done_white_24dp).setOnClickListener {
            // editText is assigned just above, so the !! holds once the bar has been built.
            pagerAdapter.currentFragment?.addText(editText!!.text.toString())
            editText?.setText("")
            updateTabLabels()
        }

        // SCHEDULE hides the bar; onCreate also skips showKeyboard for that type.
        if (textListType == TextListType.SCHEDULE) {
            binding.bottomBar.visibility = View.GONE
        }
    }

    private fun setupTabs() {
        // PRICE gets fixed, filling tabs and no plus tab, since setupColumns gives it exactly two
        // columns.
        binding.tabs.tabMode =
            if (textListType == TextListType.PRICE) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        binding.tabs.tabGravity =
            if (textListType == TextListType.PRICE) TabLayout.GRAVITY_FILL else TabLayout.GRAVITY_START
        binding.pager.adapter =  pagerAdapter

        val attachedTextColumns: ArrayList<TextColumn>? =
            intent.getSerializableExtra("textListArgs") as? ArrayList<TextColumn>

        initialPosition = 1
        val plusButton = binding.tabs.newTab()

        val inflater = LayoutInflater.from(this)
        // The plus tab reuses the column tab layout with only the title2 image shown.
        val view = inflater.inflate(R.layout.tab_layout2, null).apply {
            findViewById<ImageView>(R.id.title2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.title).visibility = View.GONE
            findViewById<ImageView>(R.id.delete).visibility = View.GONE
        }
        plusButton.customView = view

        if (textListType != TextListType.PRICE) {
            binding.tabs.addTab(plusButton)
        }

        // Registered after the plus tab is added, so any selection made while adding it does not
        // reach addColumn.
        binding.tabs.addOnTabSelectedListener(
            TabSelectedListener(plusButton, this, binding)
        )

        binding.pager.addOnPageChangeListener(
            PageChangedListener(binding, this)
        )

        // Columns are added only once both listeners are in place, so each new tab selection moves
        // the pager.
        setupColumns(attachedTextColumns)

    }

    /**
     * Rebuilds columns from a list produced by collectTextColumns and undoes its extra first
     * column; with no input, PRICE gets two empty columns and other types one.
     */
    private fun setupColumns(attachedTextColumns: ArrayList<TextColumn>?) {
        if (!attachedTextColumns.isNullOrEmpty()) {

            if (textListType == TextListType.SCHEDULE) {

                // The first attached column holds the day names that were kept when the list was
                // saved.
                val startColumn = attachedTextColumns[0]
                val textList = ScheduleDayNames.dayNames()

                attachedTextColumns.removeAt(0)

                // Each day missing from it gets an empty cell inserted at its index in every other
                // column, in rising order, so rows line up with the full day list again; if the
                // day at index 2 was dropped, each column gets a blank at index 2.
                textList.forEachIndexed { index, value ->
                    startColumn.textList?.let { cells ->
                        cells.find { it.text == value } ?: run {

                            attachedTextColumns.forEach {
                                it.textList?.add(index, TextCell(""))
                            }
                        }
                    }
                }
            }

            // remove text column with numbers, hyphens, letters, or bullet points
            when (textListType) {
                TextListType.WITH_NUMBER,
                TextListType.WITH_HYPHEN,
                TextListType.WITH_LETTER,
                TextListType.WITH_BULLET -> attachedTextColumns.removeAt(0)
                else -> {}
            }

            // if PRICE, add two columns
            if (textListType == TextListType.PRICE) {
                // The first and last attached columns become the two PRICE columns.
                addColumn(attachedTextColumns.first(), getString(R.string.s))
                addColumn(attachedTextColumns.last(), getString(R.string.m))
            } else {
                attachedTextColumns.forEach {
                    addColumn(it, null)
                }
            }
        } else if (textListType == TextListType.PRICE) {
            addColumn(null, getString(R.string.s))
            addColumn(null, getString(R.string.m))
            // addColumn leaves the second column selected, so the first is selected again.
            binding.tabs.selectTab(pagerAdapter.fragments[0].first)

        } else {
            addColumn(null, null)
        }


    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.toolbar.tintToolbar()

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
            setTitle(R.string.text_list)
        }
    }

    /**
     * Picks the column that stays selected before anything is removed: the current one if another
     * is deleted, else the left neighbour, or the right one when the first is deleted. With tabs 0
     * to 2, tab 2 selected and tab 0 deleted, tab 2 stays selected and the pager then shows page
     * 1.
     */
    private fun removeColumn(deletePosition: Int) {
        val position: Int

        if (deletePosition != binding.tabs.selectedTabPosition) {
            position = binding.tabs.selectedTabPosition
        } else {
            position = if (deletePosition > 0) {
                deletePosition - 1
            } else {
                deletePosition + 1
            }
        }

        if (pagerAdapter.count > 1) {
            // Selecting before the removal lets TabSelectedListener page to a column that still
            // exists; with a single column the chosen position would not exist.
            binding.tabs.selectTab(pagerAdapter.fragments[position].first)
        }

        pagerAdapter.fragments.removeAt(deletePosition)
        binding.tabs.removeTabAt(deletePosition)
        pagerAdapter.notifyDataSetChanged()
        // Setting the adapter again makes the pager rebuild its pages after the removal.
        binding.pager.adapter = pagerAdapter
        // The kept page moves down by one when it was after the removed one.
        binding.pager.currentItem = if (position > deletePosition) position - 1 else position
        updateTabLabels()
    }

    /**
     * Hides the keyboard and runs onKeyboardClosed once it is down. With a field and the input
     * service, a keyboard that already looks closed runs the callback at once; otherwise a
     * listener on softKeyboardStateWatcher runs it when the watcher reports the close.
     */
    override fun onKeyboardRequested(editText: CustomEditText?, onKeyboardClosed: () -> Unit) {
        val edit = editText ?: this.editText
        binding.bottomBar.visibility = View.GONE

        val keyboardListener = object : SoftKeyboardWatcher.KeyboardListener {
            override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {}
            override fun onSoftKeyboardClosed() {
                // Removes itself so later keyboard closes do not run the callback again.
                softKeyboardStateWatcher.removeListener(this)
                onKeyboardClosed()
            }
        }

        if (edit != null) {
            // ADJUST_NOTHING stops the layout from resizing while the keyboard goes down.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

            val isKeyboardVisible = imm?.let {
                isKeyboardVisible(binding.root)
            } ?: false

            if (imm != null && !isKeyboardVisible) {
                onKeyboardClosed()
                return
            } else if (imm != null) {
                softKeyboardStateWatcher.addListener(keyboardListener)
                edit.setTextIsSelectable(false)
                imm.hideSoftInputFromWindow(edit.windowToken, 0)
                binding.bottomBar.visibility = View.GONE
                return
            }
        } else {
            val view = currentFocus as? CustomEditText
            if (view != null) {
                view.setTextIsSelectable(false)
                softKeyboardStateWatcher.addListener(keyboardListener)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
                onKeyboardClosed()
            }
        }
        onKeyboardClosed()
    }

    /**
     * Shows the bottom bar and requests the keyboard on its field after 700 ms; if the field is
     * not laid out yet, the delay starts from its next layout change instead.
     */
    override fun showKeyboard() {
        // ADJUST_RESIZE lets the window shrink so the bottom bar sits above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        binding.bottomBar.visibility = View.VISIBLE
        editText?.apply {
            setTextIsSelectable(true)
            if (isLaidOut && !isLayoutRequested) {
                Handler().postDelayed({
                    requestFocus()
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }, 700L)
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int,
                                                bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removes itself so only the first layout change triggers the request.
                        v?.removeOnLayoutChangeListener(this)
                        Handler().postDelayed({
                            this@apply.requestFocus()
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                                ?.showSoftInput(this@apply, InputMethodManager.SHOW_IMPLICIT)
                        }, 700L)
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before any setup step, since all of them branch on the type.
        val type = intent.getSerializableExtra("textListTypeArgs") as? TextListType

        textListType = type ?: TextListType.DEFAULT
        // Created before any keyboard request that registers listeners on it.
        softKeyboardStateWatcher = SoftKeyboardWatcher(this)

        binding = BottomTabsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setupToolbar()
        setupTabs()
        setupBottomBar()
        // SCHEDULE keeps the keyboard closed, matching its hidden bottom bar.
        if (textListType != TextListType.SCHEDULE) showKeyboard()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.text_list_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the keyboard, then after another 100 ms sets a result only if some column has
            // a non-empty cell; the activity finishes either way, with no result set when nothing
            // was typed.
            R.id.action_apply -> {
                onKeyboardRequested(null) {
                    Handler(Looper.getMainLooper()).postDelayed({

                        val fragments = pagerAdapter.fragments.mapNotNull { it.second }

                        if (fragments.isNotEmpty()) {
                            for (fragment in fragments) {
                                if (fragment.textsList.isNotEmpty() && fragment.textsList.filter { it.second.text.isNotEmpty() }.isNotEmpty()) {
                                    val intent = Intent().apply {
                                        putExtra("textListExtra", ArrayList(collectTextColumns()))
                                        // The list UUID passes through unchanged from the
                                        // launching intent.
                                        putExtra("textListUUIDExtra", getIntent().getSerializableExtra("textListUUIDExtra"))
                                        putExtra("textListTypeExtra", textListType)
                                        // Set only when the activity was opened with existing
                                        // columns.
                                        if (getIntent().getSerializableExtra("textListArgs") != null) {
                                            putExtra("updateSelectedLayer", true)
                                        }
                                    }
                                    setResult(Activity.RESULT_OK, intent)
                                    // One column with text is enough, so the loop stops after the
                                    // result is set.
                                    break
                                }
                            }
                        }

                        finish()
                    }, 100)
                }
            }
            android.R.id.home -> onBackPressed()
        }
        return false
    }

}
