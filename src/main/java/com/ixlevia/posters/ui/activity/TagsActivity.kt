/*
 * Lists tags, opens a tag's style grid, and starts the editor or a preview when a style is tapped;
 * a long press toggles a favorite. Launched with no tag or with the all-category id, it shows the
 * tag list and pushes each opened tag's styles above it on the back stack. Launched with a
 * specific tag, it opens that tag's styles directly, with no back-stack entry. The back-stack flag
 * is kept in the saved instance state, since the system restores the fragments but not the flag.
 * Favorite changes go out on the default EventBus, and this activity, registered only while
 * started, refreshes the shown grid when one arrives.
 */
package com.ixlevia.posters.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.binding.ActivityTagsBinding
import app.billing.BillingFactory
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.visual.components.TagLayout
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.fragment.AllTagsFragment
import com.ixlevia.posters.ui.fragment.GeneralStyleGridFragment
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.ui.fragment.TagStylesFragment
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.Statistics.FirstChoiceParam
import com.ixlevia.posters.utils.showToast
import events.FavouritesChangedEvent
import intro.IntroListener
import app.context.StudioLib
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.UUID

class TagsActivity : AppCompatActivity(), TagLayout.TagClickListener, View.OnClickListener, View.OnLongClickListener {
    private val binding by ActivityViewBinding(this, ActivityTagsBinding::inflate)
    /**
     * Time of the last accepted tag tap in milliseconds, used by the 400 ms check in onTagClick.
     */
    private var lastClickTime = 0L
    /**
     * The pack chosen before the photo picker is launched; onPhotosPicked reads it back when the
     * picker returns.
     */
    private var selectedPackId = 0
    /**
     * True only when the all-tags list is the root screen; it decides whether a tag's styles hide
     * that list and push a back-stack entry.
     */
    private var addTagStylesToBackStack = false
    private var billingManager: BillingManager? = null

    private var helpView: MaterialIntroView? = null


    private val photoPicker = PickPictureHandler(this, 109) { onPhotosPicked(it) }

    private fun resetTitle() {
        supportActionBar?.setTitle(R.string.all_tags)
    }

    /**
     * Flips the stored flag for the pack id, tells the user which way it went, and posts
     * FavouritesChangedEvent so the visible grid refreshes through onFavouritesChangedEvent.
     */
    private fun toggleFavorite(packId: Int) {
        if (App.getFavoritesStore().getFlag(packId)) {
            App.getFavoritesStore().removeFlag(packId)
            showToast(R.string.style_removed_from_favorites)
        }
        else {
            App.getFavoritesStore().setFlag(packId, true)
            showToast(R.string.style_added_to_favorites)
        }
        EventBus.getDefault().post(FavouritesChangedEvent())
    }

    private fun initBilling() {
        val manager = BillingFactory.createBillingManager(this)
        billingManager = manager
        manager!!.addListener(object : BillingManager.PurchasesListener {
            override fun onReady() {
            }

            override fun onPurchasesChanged(purchasedSkuList: List<String>, isPurchased: Boolean) {
                // Runs when purchases change: tracking for this activity stops if the user is not
                // premium; onReady does nothing.
                if (!StudioLib.isPremium()) {
                    ActivityTracker.stop(this@TagsActivity)
                }
            }
        })
    }

    // Shows the long-click favorites hint only once
    private fun showFavoritesHelp() {
        // The flag is written false before the intro view is built, so later calls skip the hint
        // even if this one is dismissed at once.
        if (StudioLib.getSettings().getBoolean("HELP_FAVORITES_LONG_CLICK_4")) {
            StudioLib.getSettings().setBoolean("HELP_FAVORITES_LONG_CLICK_4", false)
            helpView = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .enableFadeAnimation(true)
                .enableDotAnimation(false)
                .setInfoText(getString(R.string.help_favorites_long_click))
                .setTextColor(getColor(R.color.textColor))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setListener(HelpIntroListener())
                .show()
        }
    }

    /**
     * Adds the styles fragment over the container instead of replacing it. When the list is root,
     * the list is hidden and the step is pushed, so back returns to it; otherwise the styles
     * fragment is the root and has no back-stack entry.
     */
    private fun openTagStyles(tagId: String, categoryName: String? = null) {
        val transaction = supportFragmentManager.beginTransaction()
            .add(R.id.fragmentLayout, TagStylesFragment.newInstance(tagId, categoryName), "TagStylesFragment")
        if (addTagStylesToBackStack) {
            supportFragmentManager.findFragmentByTag("TagsFragment")?.let {
                transaction.hide(it)
            }
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    private fun showAllTags() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragmentLayout, AllTagsFragment.newInstance(), "TagsFragment")
            .commit()
    }

    /**
     * Without connectivity it shows the connection error and stops. The editor opens only when the
     * stored pack for the id is an AppPackage; any other pack does nothing. The photo URI and, if
     * the launch intent had one, the first-choice name go along as extras.
     */
    private fun openEditorForPack(packId: Int, selectedPhoto: Uri) {
        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }
        if (StudioLib.getPacksStore().getPack(packId) is AppPackage) {
            val intent = Intent(this, EditorActivity::class.java).putExtra("PACK_ID", packId)
                .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)
            if (Statistics.getFirstChoiceParam(this.intent) != null) {
                intent.putExtra("choice_v3", Statistics.getFirstChoiceParam(this.intent)!!.name)
            }
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Because registration lasts only from onStart to onStop, favorites events posted while
        // the activity is stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)


        initBilling()
        // Fragments are added only on a fresh start; on recreation the manager restores them, and
        // adding them again would stack duplicates, so only the flag is read back.
        if (savedInstanceState == null) {
            // A missing TAG_ID extra counts as the all-category.
            val tagId = intent.extras?.getString("TAG_ID") ?: PackRepository.ALL_CATEGORY
            if (tagId == PackRepository.ALL_CATEGORY) {
                addTagStylesToBackStack = true
                showAllTags()

            } else {
                // A specific tag opens its styles directly; addTagStylesToBackStack stays false,
                // so back from here finishes the activity.
                openTagStyles(tagId, intent.extras?.getString("CATEGORY_NAME"))
                showFavoritesHelp()
            }
        } else {
            val tmp = savedInstanceState.getBoolean("ADD_TAG_STYLES_TO_BACK_STACK")
            addTagStylesToBackStack = tmp
        }


    }

    private fun openEditor(activity: TagsActivity, v: View, categoryName: String?, param: FirstChoiceParam?) {
        EditorActivity.start(activity, v.id, v, null, categoryName, param)
    }

    private fun onPhotosPicked(uriList: List<Uri>) {
        // Only the first URI is used; an empty list opens nothing.
        if (uriList.isNotEmpty()) openEditorForPack(selectedPackId, uriList.first())

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("ADD_TAG_STYLES_TO_BACK_STACK", addTagStylesToBackStack)
    }

    override fun onTagClick(tag: Tag, categoryName: String?) {
        // Ignore rapid repeated taps
        if (System.currentTimeMillis() - lastClickTime < 400L) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        openTagStyles(tag.id, categoryName)
        showFavoritesHelp()
    }

    override fun onTagLongClick(tag: Tag, categoryName: String?) {
    }



    override fun onDestroy() {
        super.onDestroy()
        billingManager?.disconnect()
    }

    override fun onBackPressed() {
        // The count is read before super pops the stack. A count of 1 means the styles screen over
        // the tag list is leaving, so the title goes back to all tags; with 0, super finishes the
        // activity.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        super.onBackPressed()
        if (backStackEntryCount == 1) {
            resetTitle()
        }
    }

    /**
     * The view id is used as the pack id. Packs of type 18 first pick a photo; others open a
     * preview dialog whose callback starts the editor with the clicked view.
     */
    override fun onClick(v: View) {


        if (!CommonUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }

        if (StudioLib.getPacksStore().isPackOfType(v.id, 18)) {
            selectedPackId = v.id
            photoPicker.pickWithoutPermissionCheck()
        } else {
            val param = Statistics.getFirstChoiceParam(intent)
            val categoryName = intent.getStringExtra("CATEGORY_NAME")
            StylePreviewDialogFragment.newInstance(v.id, param?.name, categoryName) {
                openEditor(this, v, categoryName, param)
            }.show(supportFragmentManager, StylePreviewDialogFragment.TAG)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: tracking is paused and stopped here, and resumed and started there.
        ActivityTracker.pause(this)
        ActivityTracker.stop(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.resume(this)
        ActivityTracker.start(this)
        // Connects only when the manager already reports itself ready.
        billingManager?.let {
            if (it.isReady) {
                it.connect()
            }
        }
    }

    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        // Only the two grid fragment types refresh; any other fragment in the container ignores
        // the event.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentLayout)
        if (fragment is GeneralStyleGridFragment) {
            fragment.updateFavoritesStatus()
        } else if (fragment is TagStylesFragment) {
            fragment.updateFavoritesStatus()
        }
    }

    override fun onLongClick(v: View): Boolean {
        // Returning true consumes the long press, so no click follows it.
        toggleFavorite(v.id)
        return true
    }

    private class HelpIntroListener : IntroListener {
        override fun onShown() {

        }

        override fun onClose() {
        }
    }

    companion object {
        /**
         * Stores the tag, the optional category and the first-choice name as the extras that
         * onCreate, onClick and openEditorForPack read back.
         */
        fun start(context: Context, tagId: String = PackRepository.ALL_CATEGORY, firstChoiceParam: FirstChoiceParam, categoryName: String? = null) {
            val intent = Intent(context, TagsActivity::class.java)
            val extras = Bundle()
            extras.putString("TAG_ID", tagId)
            extras.putString("CATEGORY_NAME", categoryName)
            extras.putString("choice_v3", firstChoiceParam.name)
            intent.putExtras(extras)
            context.startActivity(intent)
        }

    }






}
