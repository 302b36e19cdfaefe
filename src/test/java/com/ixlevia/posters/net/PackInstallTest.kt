package com.ixlevia.posters.net

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.miniature.FontItem
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.visual.activities.AddOnsSwipeyTabsActivity
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.adapters.viewholders.AddonAdapterItem
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.MultiTextEditorLayout
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.PlayStore
import testsupport.buyPackEndsUnpaid
import testsupport.idleUntil
import testsupport.pressInPackDialog
import java.io.File

/**
 * D4: the served font pack downloads from the text's font list and the served sticker pack from the sticker chooser
 * (each through its pack dialog's Download); unpacked and decrypted with the key stand-in's keys, the fonts stand in
 * the font list and the stickers in the chooser. The add-on store's dialog uninstalls each: its files and entries go.
 * F1 on the way: the font pack is paid, so picking one of its fonts asks for it and buying ends unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class PackInstallTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : View> find(view: View?, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The add-on store, showing the packs of [type], opens the pack's dialog; its Uninstall, confirmed, removes the pack. */
    private fun uninstallFromStore(type: Int, packId: Int) {
        val intent = Intent(app, AddOnsSwipeyTabsActivity::class.java).putExtra("tab", 500).putExtra("CONTENT_TYPE_FOR_SHOWING", intArrayOf(type))
        val store = Robolectric.buildActivity(AddOnsSwipeyTabsActivity::class.java, intent).setup().visible().get()
        var cell: View? = null
        idleUntil { cell = store.findViewById<RecyclerView>(R.id.recycler_view)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.pack_name) != null } }; cell != null }
        // the shared pack controller opens no dialog within 500 ms (looper clock) of the last one, as for a double tap
        idleUntil(600) { false }
        cell!!.performClick()
        val pack = StudioLib.getPacksStore().getPack(packId)
        val folder = File(pack.path)
        assertEquals(app.getString(R.string.uninstall), pressInPackDialog(store, R.id.negative_btn))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !pack.isInstalled && !folder.exists() }
        assertFalse(pack.isInstalled)
        assertFalse(folder.exists())
        store.finish()
    }

    @Test
    fun packsInstallAndUninstall() {
        ContentServer.start().use {
            PlayStore.install()
            // the device is online and the app has loaded the served packs
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { StudioLib.getPacksStore().getPack(302) != null }

            // fonts: the text's font list (as TextFontsListFragmentTest opens it) offers the pack at its start
            val photo = File(app.cacheDir, "photo.png")
            photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val textIntent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity::class.java)
                .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath).putExtra("PS_EXTRA_COOKIE", "[]")
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
            val editor = Robolectric.buildActivity(TextEditorActivity::class.java, textIntent).setup().visible().get()
            var editText: CustomEditText? = null
            idleUntil { find(editor.findViewById(R.id.edit_text_bottom_bar), CustomEditText::class.java).also { editText = it } != null }
            editText!!.setText("Fonts")
            editor.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            idleUntil { editor.findViewById<View>(R.id.font) != null }
            editor.findViewById<View>(R.id.font).performClick()
            val options = editor.supportFragmentManager.findFragmentByTag("TextOptionsFragment")!!
            val list = options.childFragmentManager.findFragmentByTag("TextFontsListFragment")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val items = { (0 until list.childCount).map { FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(list.getChildAt(it))) } }
            val packCell = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { (FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it)) as? AddonAdapterItem)?.pack?.packId == 302 } }
            idleUntil { list.scrollToPosition(0); packCell() != null }
            packCell()!!.performClick()
            assertEquals(app.getString(R.string.download), pressInPackDialog(editor, R.id.positive_btn))
            // once installed the list shows the pack's fonts, ids from its range in file-name order, each file the decrypted font
            val packFonts = { items().mapNotNull { (it as? FontItem)?.font }.filter { it.pack == 302 } }
            idleUntil(30000) { packFonts().size == 2 }
            assertEquals(listOf(30201, 30202), packFonts().map { it.id })
            val bundled = listOf("Lora-Italic.ttf", "Lora-Regular.ttf").map { name -> app.assets.open("fonts/$name").use { it.readBytes() } }
            assertEquals(bundled.map { it.toList() }, packFonts().map { File(it.filePath!!).readBytes().toList() })

            // F1: the pack is paid; picking one of its fonts asks for it with the buy-pack dialog, priced by the store;
            // buying ends unpaid and the text keeps its font
            val text = editor.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            val fontBefore = text.fontId
            (0 until list.childCount).map { list.getChildAt(it) }.first { (FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it)) as? FontItem)?.font?.id == 30201 }.performClick()
            buyPackEndsUnpaid(editor, "$0.99")
            idleUntil(2000) { false }
            assertEquals(fontBefore, text.fontId)
            assertTrue(StudioLib.getPacksStore().getPack(302).isLocked)

            // stickers: the chooser (with the extras StyleController.launchStickerPicker puts) lists the pack among the popular
            val stickersIntent = Intent(app, StickersSwipeyTabsActivity::class.java)
                .putExtra("command", 41).putExtra("SHOW_MY_STICKERS", false).putExtra("SHOW_TAGS", false)
                .putExtra("tab", 700).putExtra("KEY_LAST_STICKER_ID", -1).putExtra("packId", -1)
            val chooser = Robolectric.buildActivity(StickersSwipeyTabsActivity::class.java, stickersIntent).setup().visible().get()
            var packName: TextView? = null
            idleUntil { packName = chooser.findViewById(R.id.pack_name); packName != null }
            assertEquals("Party stickers", packName!!.text.toString())
            generateSequence(packName as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            assertEquals(app.getString(R.string.download), pressInPackDialog(chooser, R.id.positive_btn))
            // once installed the chooser opens the pack: its six stickers, drawn from the decrypted files (the balloon's red)
            var stickers: RecyclerView? = null
            idleUntil(30000) { stickers = chooser.supportFragmentManager.findFragmentByTag("StickersFragment")?.view?.findViewById(R.id.rv); (stickers?.childCount ?: 0) == 6 }
            assertEquals(6, stickers!!.childCount)
            val balloon = stickers!!.getChildAt(0)
            val middleRow = { Bitmap.createBitmap(balloon.width, balloon.height, Bitmap.Config.ARGB_8888).also { balloon.draw(Canvas(it)) }
                .let { drawn -> (0 until drawn.width).map { drawn.getPixel(it, drawn.height / 2) } } }
            idleUntil { Color.rgb(230, 57, 70) in middleRow() }
            assertTrue(Color.rgb(230, 57, 70) in middleRow())
            assertEquals(6, StickersStore.getInstance().getClipartsForPack(301).size)
            chooser.finish()
            editor.finish()

            // removal from the store: the files go, and after them the fonts and the stickers
            uninstallFromStore(8, 302)
            idleUntil { StudioLib.getShareHelper().getFontsForCategory(302).isEmpty() }
            assertTrue(StudioLib.getShareHelper().getFontsForCategory(302).isEmpty())
            uninstallFromStore(4, 301)
            idleUntil { StickersStore.getInstance().getClipartsForPack(301).isEmpty() }
            assertTrue(StickersStore.getInstance().getClipartsForPack(301).isEmpty())
        }
    }
}
