/*
 * Lists the user's favourite poster packs in a two-column staggered grid and opens the editor when
 * one is tapped. The adapter is filled by the view model's packages LiveData. A long press removes
 * a favourite and posts FavouritesChangedEvent, which this screen also receives: it reloads the
 * view model, and the same observer then refreshes the grid. Packs of type 18 go through the photo
 * picker first, with the pack id held in pendingPackId until the picker returns; other packs open
 * EditorActivity directly with a shared-element transition. openEditor saves the pack id in
 * pendingItemPosition so that onResume can redraw that one item later.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.PackageListAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.billing.BillingFactory
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.CommonUtils.isInternetAvailable
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.SharedElementsHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.AppPackagesViewModel
import app.ui.decor.StaggeredSpaceItemDecoration
import events.FavouritesChangedEvent
import app.context.StudioLib
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FavoritesActivity : BaseActivity(), View.OnClickListener, View.OnLongClickListener {
    private var adapter: PackageListAdapter? = null
    private var recyclerView: RecyclerView? = null

    private val viewModel: AppPackagesViewModel by viewModels()
    /**
     * Set in onClick just before the picker opens and read in onPhotoSelected; it stays 0 until a
     * type-18 pack is tapped.
     */
    private var pendingPackId = 0
    // Pack whose item gets refreshed when coming back from the editor
    private var pendingItemPosition = 0

    private val photoPickerLauncher = PickPictureHandler(this, 109) { onPhotoSelected(it) }

    override fun initBillingManager() {
        billingManager = BillingFactory.createBillingManager(this)
        billingManager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() {}
            override fun onComplete(purchasedSkuList: List<String>, productPurchased: Boolean) {
                // Rebinds every item with a payload, so onBindViewHolder receives it as a partial
                // update rather than a full rebind.
                adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, "SUB_UPDATE_PAYLOAD")

                // The upgrade dialog is skipped when the packs store has a custom source.
                if (!StudioLib.getPacksStore().hasCustomSource()) ActivityTracker.showUpgradeDialog(this@FavoritesActivity)
            }
        })
    }

    override fun registerEventBus() {}

    override fun unregisterEventBus() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorites)
        // Registered for the whole life of the screen (onDestroy unregisters), so favourites
        // changed in the editor reach it too; BaseActivity's start/stop registration is left out.
        EventBus.getDefault().register(this)

        initToolbar()
        initAdapter()
        initRecyclerView()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Although it is named a position, this holds a pack id, and 0 means nothing is pending.
        // indexOfId turns it into an adapter index, or -1 if the pack is no longer listed, in
        // which case nothing is redrawn. It is reset so later resumes do not redraw the item
        // again.
        if (pendingItemPosition != 0) {
            val index = adapter?.indexOfId(pendingItemPosition) ?: -1
            if (index > -1) adapter?.notifyItemChanged(index)
            pendingItemPosition = 0
        }
    }

    override fun onClick(v: View) {
        // The item view's id is used as the pack id here, in removeFromFavorites and in the
        // PACK_ID extra.
        val id = v.id
        // Without a connection, only ids that isBizStyleId accepts are allowed through.
        if (!isInternetAvailable(this) && !PosterPackManager.isBizStyleId(id)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }
        // These packs need a photo first, so the editor is opened later from onPhotoSelected
        // instead of here.
        if (StudioLib.getPacksStore().isPackOfType(id, 18)) {
            pendingPackId = id
            photoPickerLauncher.pickWithoutPermissionCheck()
            return
        }

        val firstChoiceParam = Statistics.getFirstChoiceParam(intent)
        val firstChoiceV3 = firstChoiceParam?.name
        val transitionName = resources.getString(R.string.transition_name)
        // Transition names go on the tapped view and the toolbar before the pairs are built, so
        // the scene transition can match them in the editor.
        ViewCompat.setTransitionName(v, transitionName)

        val toolbar = findViewById<View>(R.id.toolbar)
        ViewCompat.setTransitionName(toolbar, "toolbar")

        val pairs = SharedElementsHelper.createSharedElementPairs(
                this,
                true,
                Pair.create(v, transitionName),
                Pair.create(toolbar, ViewCompat.getTransitionName(toolbar))
        )
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, *pairs)
        // This local intent shadows the activity's own intent. firstChoiceV3 can be null, and it
        // is put into the extra as is.
        val intent = Intent(this, EditorActivity::class.java)
                .putExtra("PACK_ID", id)
                .putExtra("choice_v3", firstChoiceV3)
        ContextCompat.startActivity(this, intent, options.toBundle())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        // Runs after super.onDestroy so the RecyclerView lets go of the adapter.
        recyclerView?.adapter = null
    }

    override fun onLongClick(v: View): Boolean {
        removeFromFavorites(v.id)
        // Returning true consumes the long press, so no click is delivered after it.
        return true
    }

    private fun removeFromFavorites(id: Int) {
        val favoritesStorage = App.requireFavoritesStore()
        // Only a flagged id is removed, so a long press on a pack that is not a favourite shows no
        // toast and posts no event.
        if (favoritesStorage.getFlag(id)) {
            favoritesStorage.removeFlag(id)

            showToast(R.string.style_removed_from_favorites)
            EventBus.getDefault().post(FavouritesChangedEvent())
        }
    }

    /**
     * With no threadMode set, the event runs on the posting thread, which is the main thread when
     * it comes from removeFromFavorites.
     */
    @Subscribe
    fun onFavouritesChangedEvent(e: FavouritesChangedEvent) {
        viewModel.loadPackages()
    }


    private fun observeViewModel() {
        // The !! throws if the LiveData ever emits null.
        viewModel.getPackages().observe(this) { packages ->
            adapter?.setPackages(packages!!)
        }
        // Any emission closes the screen; its value is ignored.
        viewModel.loadingEvent.observe(this) {
            finish()
        }
    }

    private fun initAdapter() {
        adapter = PackageListAdapter(this).apply {
            selectable = true
            itemClickListener = this@FavoritesActivity
            itemLongClickListener = this@FavoritesActivity
        }
    }

    private fun initRecyclerView() {
        // If the view is not found, recyclerView stays null and no adapter is attached.
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            addItemDecoration(StaggeredSpaceItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.stagger_spacing)
            ))
            (itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            // The qualified this points at the activity's adapter field, not the RecyclerView's
            // own adapter property inside apply.
            adapter = this@FavoritesActivity.adapter
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.tintToolbar()

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.favorites)
        }
    }

    private fun openEditor(packId: Int, selectedPhoto: Uri) {
        // The connectivity check is repeated because the connection may have changed while the
        // picker was open.
        if (!isInternetAvailable(this) && !PosterPackManager.isBizStyleId(packId)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }

        val pack = StudioLib.getPacksStore().getPack(packId)
        // If getPack returns something other than an AppPackage, including null, nothing happens.
        if (pack is AppPackage) {
            pendingItemPosition = packId
            val intent = Intent(this, EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("IS_EMPTY_STYLE", false)
                .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)

            // Unlike onClick, choice_v3 is added only when a first-choice param is present.
            if (Statistics.getFirstChoiceParam(this.intent) != null) {
                val firstChoiceV3 = Statistics.getFirstChoiceParam(this.intent)!!.name
                intent.putExtra("choice_v3", firstChoiceV3)
            }
            startActivity(intent)
        }
    }

    private fun onPhotoSelected(uri: List<Uri>) {
        // Only the first URI is used; an empty list, such as after a cancelled pick, does nothing.
        if (uri.isNotEmpty()) openEditor(pendingPackId, uri.first())
    }

    companion object {
        /**
         * Stores the param's name under choice_v3, the same key this screen passes on when it
         * launches EditorActivity.
         */
        fun start(activity: Activity, firstChoiceParam: Statistics.FirstChoiceParam) {
            val intent = Intent(activity, FavoritesActivity::class.java)
                .putExtra("choice_v3", firstChoiceParam.name)
            activity.startActivity(intent)
        }
    }
}
