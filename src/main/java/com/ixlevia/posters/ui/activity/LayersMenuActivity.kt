/*
 * Lists the layers of one style page in a draggable list and records each user action (drag,
 * select, delete, clone) as a LayerOperation. onCreate requires a StylePages extra, then builds
 * the toolbar and then the list. setUpLayersList must follow populateLayers because it reads the
 * adapter that populateLayers installs. Back and home both end in the overridden finish, which
 * returns every recorded operation as the result.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.LayerOrderAdapter as LayersOrderAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.LayersMenuBinding as ActivityLayersMenuBinding
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.posters.R
import com.ixlevia.posters.data.LayerOperation
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.utils.tintToolbar
import com.woxthebox.draglistview.DragListView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import animation.AnimationLayer

class LayersMenuActivity : AppCompatActivity() {

    private val binding by ActivityViewBinding(this, ActivityLayersMenuBinding::inflate)
    /**
     * Operations are kept in the order the user made them, and the positions in each are from that
     * moment, so the caller must apply them in sequence.
     */
    private val layerOperations: MutableList<LayerOperation> = mutableListOf()
    private lateinit var stylePage: StylePages

    private fun createLayersAdapter(layers: List<Pair<Int, StyleBase>>): LayersOrderAdapter {
        // The width is converted to a float first so the division is not done in integers. For
        // example, 1080 by 1920 gives 0.5625 rather than 0.
        val ratio = stylePage.width.toFloat() / stylePage.height
        // This is -1 when the caller passed no selected index.
        val selected = intent.getIntExtra("SELECTED_LAYER_INDEX", -1)

        return LayersOrderAdapter(
            this,
            ratio,
            selected,
            0,
            stylePage.width,
            stylePage.height,
        ).apply {
            // Stable ids let the list keep item views matched to their layers while items are
            // dragged.
            setHasStableIds(true)
            setItems(layers)
        }
    }

    private fun createDragListener() = object : DragListView.DragListListener {
        override fun onItemDragStarted(pos: Int) {}

        override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {}

        // Only finished drags are recorded, with their start and end positions.
        override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
            layerOperations.add(LayerOperation.ChangePosition(fromPosition, toPosition))
        }
    }

    private fun createLayersListUpdateListener() = object : LayersOrderAdapter.LayerActionListener {
        // Selecting a layer closes the screen at once, so Select is always the last operation in
        // that result.
        override fun onLayerSelected(position: Int, layerUUID: String) {
            layerOperations.add(
                LayerOperation.Select(position, layerUUID),
            )
            finish()
        }

        override fun onLayerDeleted(position: Int, layerUUID: String, noItemsToRemove: Boolean) {
            layerOperations.add(
                LayerOperation.Remove(position, layerUUID),
            )
            // When the adapter reports nothing left to remove, the screen closes after the Remove
            // entry is recorded.
            if (noItemsToRemove) {
                finish()
            }
        }

        override fun onLayerCloned(position: Int, selectedLayerUUID: String, clonedLayerUUID: String) {
            layerOperations.add(
                LayerOperation.Clone(
                    position,
                    selectedLayerUUID,
                    clonedLayerUUID,
                ),
            )

            // Scroll to the last item, where the cloned layer ends up
            lifecycleScope.launch(Dispatchers.Main) {
                val adapter = binding.layersList.adapter
                // The last position is itemCount minus one; for example, with 5 items the list
                // scrolls to position 4.
                binding.layersList.recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    /**
     * The cast throws if the list's adapter is not a LayersOrderAdapter, which is why this runs
     * after populateLayers.
     */
    private fun setUpLayersList() {
        with(binding) {
            layersList.setDragListListener(createDragListener())
            val adapter = layersList.adapter
            (adapter as LayersOrderAdapter).setListener(createLayersListUpdateListener())
        }
    }

    private fun populateLayers() {
        // Only the first page is used, and it must be an AnimationLayer or the cast throws. Each
        // layer is paired with its original index, so with three styles the list becomes (0, a),
        // (1, b), (2, c).
        val layers = (stylePage.pages[0] as AnimationLayer).styles.mapIndexed { index, layer -> Pair(index, layer) }

        with(binding) {
            val listModel = layersList
            listModel.setScrollingEnabled(true)
            // first() throws when the page has no styles. A background or fill layer in position 0
            // cannot have another layer dragged above it, so it stays first.
            if (layers.first().second is BackgroundCookie || layers.first().second is FillCookie) {
                listModel.setCanNotDragAboveTopItem(true)
            }
            listModel.setCanDragHorizontally(false)

            val layoutManager = LinearLayoutManager(listModel.context)
            listModel.setLayoutManager(layoutManager)
            val adapter = createLayersAdapter(layers)
            listModel.setAdapter(adapter, true)

            // The initial view is scrolled to the adapter's selected index, taken from the intent
            // extra.
            layoutManager.scrollToPosition(adapter.getSelectedIndex())
        }
    }

    private fun setUpToolbar() {
        with(binding) {
            setSupportActionBar(appbar.toolbar)
            appbar.toolbar.tintToolbar()

            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
                setHomeAsUpIndicator(R.drawable.ic_back)
                setTitle(R.string.layers)
            }
        }
    }

    override fun finish() {
        // The result is always RESULT_OK, even when the array is empty because the user did
        // nothing.
        val resultIntent = Intent().putExtra(LAYERS_OPERATION, layerOperations.toTypedArray())
        setResult(Activity.RESULT_OK, resultIntent)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the caller did not put a StylePages under STYLE_PAGE.
        stylePage = intent.getParcelableExtra(STYLE_PAGE)!!
        setUpToolbar()
        populateLayers()
        setUpLayersList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * These are the intent keys for the input page and the returned operations array; callers
         * must use the same keys.
         */
        const val STYLE_PAGE = "STYLE_PAGE"
        const val LAYERS_OPERATION = "NEW_OPERATIONS"
    }
}
