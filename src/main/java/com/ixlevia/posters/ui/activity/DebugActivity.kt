/*
 * A debug screen whose buttons all go through onClick to run test actions. These include building
 * style previews into a folder the user picks, launching generation tasks on picked pictures,
 * sending sample push actions to MainActivity, opening a support email chooser and showing a
 * locale dialog. The export folder URI is stored in remote config under
 * EXPORTED_STYLES_FOLDER_URI. If that value is empty, generatePreviews opens the tree picker, and
 * onExportFolderSelected saves the choice and calls generatePreviews again. Picked pictures go
 * from the PickPictureHandler callback through onUrisPicked into runGeneration, which reports
 * progress through TaskLogger.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope

import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.photostudio.utils.stats.PureAnalytics
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.generation.Task
import com.ixlevia.posters.generation.Text
import com.ixlevia.posters.generation.TaskLauncher
import com.ixlevia.posters.push.PushAction
import com.ixlevia.posters.push.PushMessage
import com.ixlevia.posters.push.toPushAction
import com.ixlevia.posters.ui.fragment.PreviewLangChangeDialogFragment
import com.ixlevia.posters.utils.StylePreviewGenerator
import posters.config.Category
import app.context.StudioLib

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

class DebugActivity : AppCompatActivity() {
    private val stylePreviewsDir = "style_previews"

    /**
     * Registering in a property initializer happens before the activity starts, which
     * registerForActivityResult requires. A cancelled picker delivers null, and
     * onExportFolderSelected ignores it.
     */
    private val folderPickerLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? -> onExportFolderSelected(uri) }
    /**
     * The callback forwards the chosen URIs to onUrisPicked; the picker itself is opened only by
     * runTest2.
     */
    private val filePicker: PickPictureHandler =
        PickPictureHandler(this, 101) { uriList: List<Uri> -> onUrisPicked(uriList) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_activity)

//X
    }

    private fun onUrisPicked(uriList: List<Uri>) {
        // An empty selection starts no task batch.
        if (uriList.isNotEmpty()) runGeneration(uriList)
    }

    private fun createBrowserPushAction(): PushAction {
        return PushAction.OpenBrowser("123", "http://cdn.example/ps_banners/filters1.jpg")
    }

    private fun createCategoryPushAction(): PushAction {
        return PushAction.OpenCategory("123", "head_photo")
    }

    private fun createDefaultStylePushAction(): PushAction {
        return PushAction.OpenStyle("123", 0)
    }

    private fun createMarketPushAction(): PushAction {
        return PushAction.OpenMarket("123", "com.ixlevia.cards")
    }

    private fun createPSPackagePushAction(): PushAction {
        return PushAction.OpenPSPackage("123", 447)
    }

    private fun createStylePushAction(): PushAction {
        return PushAction.OpenStyle("123", 1015405)
    }

    private fun createTagPushAction(): PushAction {
        // first() throws NoSuchElementException when the repository holds no items.
        return PushAction.OpenTag("123", PackRepository.getInstance().items.first().id)
    }

    /**
     * Serializes one Category holding six style ids to JSON and places it in the PushMessage built
     * next. Conversion runs on the Default dispatcher, and the !! throws if toPushAction returns
     * null.
     */
    private suspend fun createPushActionWhatsNewReceived(): PushAction = withContext(Dispatchers.Default) {
        val styleList: ArrayList<Category> = arrayListOf()
        val list = listOf(1115400, 1115401, 1115402, 1115403, 1115404, 1115405)
        styleList.add(Category("insta_post", list, "Some category"))

        val categories = App.getGson().toJson(styleList)
        val msg = PushMessage("123", "123", "123", "", "", "", "", "", categories, "", "", -1, -1)
        msg.toPushAction()!!
    }

    private fun generatePreviews() {
        // An empty value means no folder has been chosen yet, so the picker opens and this call
        // returns; generation resumes from onExportFolderSelected once a folder is picked.
        if (StudioLib.getRemoteConfig().getString("EXPORTED_STYLES_FOLDER_URI").isEmpty()) {
            Toast.makeText(this, "Select folder to export style", Toast.LENGTH_LONG).show()
            folderPickerLauncher.launch(null)
            return
        }

        val uri = Uri.parse(StudioLib.getRemoteConfig().getString("EXPORTED_STYLES_FOLDER_URI"))
        // The !! throws if the stored URI cannot be turned into a tree DocumentFile.
        val dir = DocumentFile.fromTreeUri(StudioLib.getContext(), uri)!!
        // Reuses an existing style_previews subfolder or creates one; createDirectory can return
        // null, which is why its uri is read with ?. below.
        val stylePreviewsFolder = dir.findFile(stylePreviewsDir) ?: dir.createDirectory(stylePreviewsDir)

        val startIdEdit = findViewById<EditText>(R.id.startId)
        val endIdEdit = findViewById<EditText>(R.id.endId)
        val textView = findViewById<TextView>(R.id.textView1)

        // toInt throws NumberFormatException when either field is empty or not numeric.
        val rangeStyleId = CommonUtils.createRange(startIdEdit.text.toString().toInt(), endIdEdit.text.toString().toInt())

        textView.text = "Previews building progress 0"
        lifecycleScope.launch {
            // The progress value is scaled to a percentage, so 0.25 shows as 25. The update is
            // posted with runOnUiThread so the TextView changes on the main thread whatever thread
            // the callback uses.
            StylePreviewGenerator.generatePreviews(stylePreviewsFolder?.uri, rangeStyleId, true, false, true) {
                runOnUiThread {
                    textView.text = "Previews building progress ${(it * 100).toInt()}"
                }
            }
            // Runs only after the suspend generatePreviews call has returned.
            runOnUiThread { textView.text = "Previews building done" }
        }
    }

    private fun runGeneration(uriList: List<Uri>) {
        val texts = arrayListOf(Text(Text.Type.TEXT, "Hello world"))
        val photos: MutableList<PhotoPath> = ArrayList<PhotoPath>()
        for (uri in uriList) {
            // Each picked URI becomes a PhotoPath built from its string form, with null as the
            // first argument.
            photos.add(PhotoPath.of(null, uri.toString()))
        }

        val params = TaskLauncher.TaskParamsBuilder
            .newBuilder()
            .setTexts(texts)
            .setPhotos(photos)

        // Boxed counters are shared with TaskLogger so its callbacks can update them;
        // maxConcurrent is handed to launchTasks together with the builder.
        val startedCount = Ref.IntRef()
        val finishedCount = Ref.IntRef()
        val maxConcurrent = 10
        val listener = TaskLogger(startedCount, finishedCount)

        TaskLauncher.launchTasks(params, maxConcurrent, listener)
    }

    private fun sendPushAction(action: PushAction?) {
        // CLEAR_TOP removes activities above an existing MainActivity in the task. The action
        // travels as the PUSH_ACTION extra, and finish() then closes this screen.
        val intent = Intent(this, MainActivity::class.java)
            .setAction("ACTION_CLICK_ON_PUSH")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("PUSH_ACTION", action)
        startActivity(intent)
        finish()
    }

    private fun onExportFolderSelected(uri: Uri?) {
        if (uri != null) {
            // The persistable grant is taken before the URI is stored so the folder stays
            // accessible in later sessions; the follow-up generatePreviews call then finds a
            // non-empty config value.
            FileIOTools.takePersistableUriPermission(this, uri)
            StudioLib.getRemoteConfig().putString("EXPORTED_STYLES_FOLDER_URI", uri.toString())
            generatePreviews()
        }
    }

    private fun sendSupportEmail() {
        val intent = Intent(Intent.ACTION_VIEW)
        val body = "UID: ${PureAnalytics.userId}"
        // The body is appended to the mailto URI without encoding, and the chooser is started from
        // the StudioLib context.
        intent.setData(Uri.parse("mailto:?subject=Support request: Posters (Android) v.1.4.32.207&body=" + body))
        StudioLib.getContext().startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Counts started and completed styles in the shared refs. onStyleFailed increments neither
     * counter, so after a failure the started count stays above the finished count.
     */
    class TaskLogger(val startedCount: Ref.IntRef, var finishedCount: Ref.IntRef) : Task.StyleTaskListener {
        override fun onStyleCreated(styleId: Int) {
            println("::::task started: $styleId")
            startedCount.element++
        }

        override fun onStyleFailed(styleId: Int, error: Exception) {
            println("::::task error: $styleId error: $error")
        }

        override fun onStyleCompleted(styleId: Int) {
            finishedCount.element++
            println("::::task finished: $styleId started: ${startedCount.element} finished: ${finishedCount.element}")
        }
    }

    private fun runTest2() {
        filePicker.pick()
    }

    private fun test1() {
        // Twelve consecutive style ids are passed with a null folder, unlike generatePreviews,
        // which passes the export subfolder.
        val range = intArrayOf(1017747, 1017748, 1017749, 1017750, 1017751, 1017752, 1017753, 1017754, 1017755, 1017756, 1017757, 1017758)
        lifecycleScope.launch {
            StylePreviewGenerator.generatePreviews(null, range, true, false, true)
        }
    }

    /**
     * First removes packs from the allPacks collection through its iterator: extra ids,
     * unavailable packs, and ids 7777, 7778 and 7779. It then builds eleven unlocked packs, gif100
     * to gif110, each with content type 17 and category list [7].
     */
    private fun buildGifPacks() {
        val packs = StudioLib.getPacksStore().allPacks
        val iterator = packs.iterator()
        while (iterator.hasNext()) {
            val packId = iterator.next().packId
            if (PackManager.isExtraId(packId) || !StudioLib.getPacksStore().isAvailable(packId)) {
                iterator.remove()
                continue
            }
            when (packId) {
                7777, 7778, 7779 -> iterator.remove()
            }
        }

        val cIds = listOf(2015, 2014, 2013, 326, 324)
        val newPacks: ArrayList<PSPackage> = arrayListOf()
        val origPacks = arrayListOf<PSPackage>()

        for (i in 100..110) {
            val origName = "gif$i"
            val ids: List<Int?> = listOf(7)
            // The id is offset by 1000, so i = 100 gives id 1100, file gif100.zip and name gif100.
            val pack = PSPackage(1000 + i, "$origName.zip", origName, 0)
            pack.setLocked(false)
            pack.setContentType(17) //GIF
            pack.setCategoryIdList(ids)
            newPacks.add(pack)
        }
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here are ignored.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.buttonGeneratePreviews -> generatePreviews()

            R.id.buttonSendUID -> sendSupportEmail()

            R.id.change_locale -> {
                // commitAllowingStateLoss does not throw when called after state has been saved,
                // but the dialog can then be lost on restore.
                this.supportFragmentManager.beginTransaction()
                    .add(
                        PreviewLangChangeDialogFragment.newInstance(),
                        "PreviewLangChangeDialogFragment"
                    )
                    .commitAllowingStateLoss()
            }

            R.id.push_test1 -> {
                sendPushAction(createCategoryPushAction())
            }

            R.id.push_test2 -> {
                sendPushAction(createTagPushAction())
            }

            R.id.push_test3 -> {
                sendPushAction(createStylePushAction())
            }

            R.id.push_test4 -> {
                sendPushAction(createDefaultStylePushAction())
            }

            R.id.push_test5 -> {
                sendPushAction(createPSPackagePushAction())
            }

            R.id.push_test6 -> {
                // A coroutine is needed because the what's-new builder suspends; it resumes on the
                // lifecycle scope before sendPushAction runs.
                this.lifecycleScope.launch {
                    sendPushAction(createPushActionWhatsNewReceived())
                }
            }

            R.id.push_test7 -> {
                sendPushAction(createBrowserPushAction())
            }

            R.id.push_test8 -> {
                sendPushAction(createMarketPushAction())
            }

            R.id.push_test9 -> {
                // Unlike the other push tests, this one leaves the debug screen open.
                startActivity(Intent(this, StyleGenerationActivity::class.java))
            }

            R.id.test1 -> test1()

            R.id.test2 -> runTest2()

            R.id.test3 -> buildGifPacks()
        }
    }
}
