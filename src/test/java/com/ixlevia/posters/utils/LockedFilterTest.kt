package com.ixlevia.posters.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.ui.filter.CategoryItem
import app.ui.filter.FilterAdapterItem
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.FiltersFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.mikepenz.fastadapter.FastAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.PlayStore
import testsupport.buyPackEndsUnpaid
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.panel
import testsupport.select

/**
 * F1: a filter of the served paid filter pack (337, the STYLE filters past the free half) is picked for the poster's
 * photo; its apply asks for the pack with the buy-pack dialog, priced by the store; buying ends unpaid, so the filter
 * is not applied (the filter list stays open) and the pack stays locked. The STYLE category (there from the bundled
 * filters.review, whose used categories the filter list shows) opens on its filters without a download, as the app
 * registers its filter packs installed; the pack's half shows locked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class LockedFilterTest {
    @Test
    fun lockedFilterApplyShowsBuyDialogAndBuyingEndsUnpaid() {
        ContentServer.start().use {
            PlayStore.install()
            val (editor, page) = openServedStyle(1000103)
            idleUntil { StudioLib.getPacksStore().getPack(337) != null }
            assertTrue(StudioLib.getPacksStore().getPack(337).isLocked)

            // the photo's options, its filters, the "all" list, a filter of the paid pack
            val photo = page.layers.first { it is PhotoLayer }
            editor.select(photo.bounds.centerX() to photo.bounds.centerY(), 5f to 5f)
            idleUntil { editor.panel() is PhotoOptionsFragment }
            val options = editor.panel()!!
            options.requireView().findViewById<View>(R.id.filters).performClick()
            val filters = { options.childFragmentManager.findFragmentById(R.id.fragment_layout) as? FiltersFragment }
            idleUntil { filters()?.view != null }
            val list = filters()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val clickAt = { position: Int ->
                list.scrollToPosition(position)
                idleUntil(1000) { false }
                list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
                idleUntil(1000) { false }
            }
            clickAt(0)
            val adapter = list.adapter as FastAdapter<*>
            clickAt((0 until adapter.itemCount).first { (adapter.getItem(it) as? FilterAdapterItem)?.filter?.packId == 337 })
            filters()!!.requireView().findViewById<View>(R.id.bottom_bar_apply_button).performClick()

            buyPackEndsUnpaid(editor, "$0.99")
            idleUntil(3000) { false }
            assertTrue("filter not applied", filters()?.isAdded == true)
            assertTrue(StudioLib.getPacksStore().getPack(337).isLocked)

            // back to the categories, STYLE (the pack's category): the app holds the pack as its own, installed, so the
            // category's filters show at once; the pack's half carries the lock
            clickAt(0)
            clickAt((0 until adapter.itemCount).first { (adapter.getItem(it) as? CategoryItem)?.category?.extraId == 337 })
            val style = (1 until adapter.itemCount).map { (adapter.getItem(it) as FilterAdapterItem).filter }
            assertEquals((473..480).toList(), style.map { it.id })
            assertEquals(List(4) { 0 } + List(4) { 337 }, style.map { it.packId })
            val locks = style.indices.map { i -> list.scrollToPosition(i + 1); idleUntil(300) { false }
                list.findViewHolderForAdapterPosition(i + 1)!!.itemView.findViewById<View>(R.id.image_view_lock).visibility }
            assertEquals(List(4) { View.GONE } + List(4) { View.VISIBLE }, locks)
            assertTrue(StudioLib.getPacksStore().getPack(337).isLocked)
        }
    }

    /** The app's filter packs (content type 0) are titled by their names, not by an icon string. */
    @Test
    fun filterPackTitleIsItsName() {
        idleUntil { StudioLib.getPacksStore().getPack(337) != null }
        val res = StudioLib.getAppContext().resources
        assertEquals(res.getString(R.string.filtersStyle), StudioLib.getPacksStore().getPackTitle(res, 337))
    }
}
