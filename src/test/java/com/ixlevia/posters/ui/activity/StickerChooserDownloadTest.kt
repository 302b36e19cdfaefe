package com.ixlevia.posters.ui.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.AppPackContentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.pressInPackDialog

/** D2: in the editor's sticker chooser a served pack's dialog downloads it; the dialog closes and the chooser shows the pack's stickers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerChooserDownloadTest {
    @Test
    fun downloadInPackDialogOpensItsStickers() = downloadInChooserOpensItsStickers(null)
}

/** D2: the same download after tapping the chooser's first tab, which is not the list that starts it; the app starts afresh per class. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerChooserFirstTabDownloadTest {
    @Test
    fun downloadFromFirstTabOpensItsStickers() = downloadInChooserOpensItsStickers(R.string.tabTitle1600)
}

/** Opens the editor's sticker chooser, taps the tab titled [tab] if given, and downloads the first pack from its dialog. */
private fun downloadInChooserOpensItsStickers(tab: Int?) {
    ContentServer.start().use {
        val (editor, _) = openServedStyle(1000103)
        editor.findViewById<View>(R.id.add_sticker).performClick()
        val chooser = Robolectric.buildActivity(StickersSwipeyTabsActivity::class.java, shadowOf(editor).nextStartedActivityForResult.intent).setup().visible().get()
        var packName: TextView? = null
        idleUntil { packName = chooser.findViewById(R.id.pack_name); packName != null }
        if (tab != null) {
            val tabs = chooser.findViewById<ViewGroup>(R.id.swipey_tabs)
            (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.first { it.text == chooser.getString(tab) }.performClick()
        }
        generateSequence(packName as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download), pressInPackDialog(chooser, R.id.positive_btn))
        val stickers = { chooser.supportFragmentManager.findFragmentByTag("StickersFragment")?.view?.findViewById<RecyclerView>(R.id.rv)?.childCount ?: 0 }
        val dialog = { chooser.supportFragmentManager.findFragmentByTag(AppPackContentDialog.TAG) }
        idleUntil(30000) { stickers() == 6 && dialog() == null }
        assertEquals(6, stickers())
        assertNull(dialog())
    }
}
