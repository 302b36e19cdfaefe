package com.ixlevia.posters.utils

import androidx.appcompat.app.AppCompatActivity
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.NewBuyStyleDialog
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

/**
 * F1: the editor's save gate stops the paid (locked) style opened from its preview with the buy-pack dialog, priced by
 * the store; buying it ends unpaid, so the save does not proceed and the style stays locked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class LockedPackGateTest {
    @Test
    fun lockedStyleSaveShowsBuyDialogAndBuyingEndsUnpaid() {
        ContentServer.start().use {
            PlayStore.install()
            val (editor, _) = openServedStyle(1000106)
            assertTrue(StudioLib.getPacksStore().getPack(1000106).isLocked)
            // a second after the page shows, the editor sets billing up for the paid style
            idleUntil { editor.billingManager != null }
            shadowOf(editor).clickMenuItem(R.id.menu_action_share)
            buyPackEndsUnpaid(editor, "$1.99")
            idleUntil(3000) { false }
            assertNull("nothing saved", shadowOf(editor).nextStartedActivity)
            assertTrue(StudioLib.getPacksStore().getPack(1000106).isLocked)
        }
    }

    /** The locked style's buy dialog, recreated with its activity (its listener is gone), closes rather than stay with dead buttons. */
    @Test
    fun buyStyleDialogClosesWhenRecreated() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        NewBuyStyleDialog.createInstance(1, "locked", "$1.99", false, object : NewBuyStyleDialog.ButtonsListener {
            override fun onVideoSelected() {}
            override fun onThreeDaysSelected(dialogId: Int) {}
            override fun onWatermarkSelected() {}
        }).show(host.get().supportFragmentManager, "buy")
        idleUntil(1000) { false }
        assertTrue(host.get().supportFragmentManager.findFragmentByTag("buy") != null)
        host.recreate()
        idleUntil(1000) { false }
        assertNull(host.get().supportFragmentManager.findFragmentByTag("buy"))
    }
}
