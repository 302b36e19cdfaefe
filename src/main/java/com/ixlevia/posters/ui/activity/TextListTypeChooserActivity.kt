/*
 * Shows the text list types in a two-column staggered grid and returns the tapped one to the
 * caller. Picking a type puts it in the result intent under textListTypeExtra with RESULT_OK and
 * closes the screen; leaving by Up or back sets no result.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.ixlevia.posters.R
import app.ui.adapters.TextListTypeAdapter
import ui.binding.RecyclerToolbarBinding
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.tintToolbar

class TextListTypeChooserActivity : AppCompatActivity(), TextListTypeAdapter.TextListTypeListener {
    private var typeAdapter: TextListTypeAdapter
    private lateinit var binding: RecyclerToolbarBinding

    /**
     * The adapter is built at construction, with this activity as its listener, before onCreate
     * creates the binding; setupRecyclerView attaches it to the list.
     */
    init {
        typeAdapter = TextListTypeAdapter(this)
    }

    private fun setupRecyclerView() {
        binding.list.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding.list.adapter = typeAdapter
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.toolbar.tintToolbar()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.text_list_linear)
        }
    }

    override fun onTypeSelected(type: TextListType) {
        val intent = Intent().apply {
            // For this putExtra call, TextListType must be a type an Intent extra can hold.
            putExtra("textListTypeExtra", type)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecyclerToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up is handled as back, and false is returned in every case, so the framework may
            // still process the item.
            android.R.id.home -> onBackPressed()
        }
        return false
    }

    companion object
}
