package com.ixlevia.posters.utils

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.PlayStore
import testsupport.buyPackEndsUnpaid
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.page
import testsupport.pressInPackDialog

/**
 * F1: the paid sticker of the served pack 301 (locked: the packs config gives it no unlocked state; a pack's first five
 * stickers are free, its sixth is the pack's) lands on the poster from the editor's sticker chooser; the editor's save
 * then stops at the buy-pack dialog for that pack, priced by the store; buying ends unpaid, so nothing is saved and the
 * pack stays locked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class LockedStickerGateTest {
    @Test
    fun lockedStickerSaveShowsBuyDialogAndBuyingEndsUnpaid() {
        ContentServer.start().use {
            PlayStore.install()
            val (editor, _) = openServedStyle(1000103)
            assertTrue(StudioLib.getPacksStore().getPack(301).isLocked)

            // the "+" menu's sticker opens the chooser; the paid pack downloads through its dialog and opens
            editor.findViewById<View>(R.id.add_sticker).performClick()
            val sent = shadowOf(editor).nextStartedActivityForResult
            shadowOf(editor).clearNextStartedActivities()
            val chooser = Robolectric.buildActivity(StickersSwipeyTabsActivity::class.java, sent.intent).setup().visible().get()
            var packName: TextView? = null
            idleUntil { packName = chooser.findViewById(R.id.pack_name); packName != null }
            generateSequence(packName as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            pressInPackDialog(chooser, R.id.positive_btn)
            var stickers: RecyclerView? = null
            idleUntil(30000) { stickers = chooser.supportFragmentManager.findFragmentByTag("StickersFragment")?.view?.findViewById(R.id.rv); (stickers?.childCount ?: 0) == 6 }
            // the pack's first five stickers are free; the sixth is the pack's own
            val list = stickers!!
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it))?.identifier == 30106L }.performClick()
            idleUntil { chooser.isFinishing }
            shadowOf(editor).receiveResult(sent.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
            idleUntil { editor.page.layers.any { it is SvgLayerElement } }
            assertEquals(301, StickersStore.getInstance().getClipart((editor.page.layers.first { it is SvgLayerElement } as SvgLayerElement).styleItem.stickerId).pack)

            shadowOf(editor).clickMenuItem(R.id.menu_action_share)
            buyPackEndsUnpaid(editor, "$0.99")
            idleUntil(3000) { false }
            assertNull("nothing saved", shadowOf(editor).nextStartedActivity)
            assertTrue(StudioLib.getPacksStore().getPack(301).isLocked)
        }
    }
}
