/*
 * An activity built on BaseActivity that routes its toolbar and list events. The home item goes
 * back, and the forward menu action calls onForwardClicked. A list item click passes the clicked
 * view's id to handleViewClick. Both handlers have empty bodies, and the state-saving and destroy
 * overrides only call their super methods.
 */
package com.ixlevia.posters.ui.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener
import com.ixlevia.posters.R

class CropActivity : BaseActivity(), OnRecyclerViewItemClickListener{

    companion object {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    private fun handleViewClick(id: Int) {
    }

    /**
     * Ids other than home and forward go to BaseActivity's handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return when {
            itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            itemId == R.id.menu_action_forward -> {
                onForwardClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onForwardClicked() {

    }

    /**
     * Only the clicked view's id is passed on, not the position or item id. True is returned for
     * every click, so each one counts as handled.
     */
    override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        handleViewClick(view.id)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
