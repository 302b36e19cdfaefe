/*
 * Shows the object types in a three-column staggered grid and hands the one the user taps back to
 * the calling activity. The choice is returned as a string extra under RESULT_EXTRA_KEY with
 * RESULT_OK, and then the activity closes. The adapter is created with the activity itself as its
 * click listener, so a tap arrives in onObjectTypeSelected.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.binding.AddObjectsBinding
import app.ui.adapters.StringListAdapter
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.tintToolbar

class AddObjectsActivity : AppCompatActivity(), StringListAdapter.OnStringClickListener {
    private lateinit var binding: AddObjectsBinding
    /**
     * The adapter is built during construction, before any view exists; views are only attached to
     * it in setupRecyclerView.
     */
    private val adapter = StringListAdapter(this)

    companion object {
        // The caller must read the returned string with this same key.
        const val RESULT_EXTRA_KEY = "objectTypeExtra"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddObjectsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both setup steps read views through the binding, so they must run after it is assigned
        // above, or the lateinit access throws.
        setupToolbar()
        setupRecyclerView()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.appBar.toolbar)
        binding.appBar.toolbar.tintToolbar()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.add_objects)
        }
    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = StaggeredGridLayoutManager(3, RecyclerView.VERTICAL)
        binding.recyclerView.adapter = adapter
        // The grid holds a single entry, "List", so that is the only value the result can carry.
        adapter.setItems(listOf("List"))
    }

    override fun onObjectTypeSelected(obj: String) {
        val resultIntent = Intent().apply {
            putExtra(RESULT_EXTRA_KEY, obj)
        }

        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Going back this way sets no result, so the caller gets the default cancelled result.
            onBackPressed()
        }
        return false
    }
}
