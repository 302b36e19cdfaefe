/*
 * Shows design packs from MyDesignViewModel in a two-column staggered grid. The user can select,
 * copy, remove or relocate packs, and a tapped pack opens in EditorActivity with a shared-element
 * transition. onCreate starts loading, builds the toolbar, adapter and grid, then observes the
 * view model; each emitted list replaces the adapter's packages and refreshes the select-all item
 * and the import button. Adapter selection callbacks decide which menu items show. The folder
 * picker's result stores a new save path and reloads the list. pendingPackId, set when a pack is
 * opened, lets onResume redraw just that item on return.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.PackageListAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.billing.BillingFactory
import app.billing.BillingProvider
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.activity_result_api.OpenDocumentTreeContract
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.fragment.ProgressDialogWithAd
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.SharedElementsHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.changeCustomStyleSavePath
import com.ixlevia.posters.utils.StylePreviewGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.MyDesignViewModel
import app.context.StudioLib
import app.ui.decor.StaggeredSpaceItemDecoration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.posters.copy.DocumentCopier

class MyDesignActivity : BaseActivity(), View.OnClickListener, BillingProvider {

    /**
     * start puts the first-choice parameter's name in the "choice_v3" extra; onClick reads it back
     * through Statistics.getFirstChoiceParam and forwards it to the editor.
     */
    companion object Launcher {
        fun start(context: Context, firstChoiceParam: Statistics.FirstChoiceParam) {
            val intent = Intent(context, MyDesignActivity::class.java)
                .putExtra("choice_v3", firstChoiceParam.name)
            context.startActivity(intent)
        }
    }

    private val viewModel by viewModels<MyDesignViewModel>()
    private val progressDialog by lazyNone { ProgressDialogWithAd() }

    private var menu: Menu? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: PackageListAdapter? = null
    private var importButton: TextView? = null

    /**
     * Id of the pack last opened in the editor; 0 means nothing is pending.
     */
    private var pendingPackId = 0

    /**
     * When no uri comes back nothing changes. Otherwise the new save path is stored and the list
     * reloaded while the progress dialog shows, in a coroutine tied to the activity's lifecycle.
     */
    private val folderPickerLauncher = registerForActivityResult(OpenDocumentTreeContract()) { uri ->
        if (uri == null) return@registerForActivityResult

        lifecycleScope.launch {
            progressDialog.show(this@MyDesignActivity)
            changeCustomStyleSavePath(uri)
            viewModel.loadMyDesign()
            progressDialog.dismiss()
        }
    }

    /**
     * Evaluated on every access: loads the packs config through StudioLib and casts it to
     * AppRemoteConfig, which throws if the config has another type. Its default-state flag gates
     * the change-path item and the import button.
     */
    private val isCustomPathAllowed: Boolean
        get() {
            val config = StudioLib.getPacksConfig().load(true) as AppRemoteConfig
            return config.defaultState.isEnabled
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_design)

        // Results arrive through LiveData, which hands its latest value to the observer once
        // observeViewModel registers, so starting the load before the views exist loses nothing.
        viewModel.loadMyDesign()

        setupToolbar()
        // Must run before setupRecyclerView, which attaches this adapter to the grid and reads its
        // item count.
        setupStyleAdapter()
        setupRecyclerView()
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.my_design, menu)
        // The menu is kept so selection callbacks and updateMenuItems can toggle items later;
        // before it exists those null-safe lookups do nothing.
        this.menu = menu
        menu.findItem(R.id.change_path)?.isVisible = isCustomPathAllowed
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        recyclerView?.adapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.change_path -> {
                launchFolderPicker()
                true
            }

            R.id.copy -> {
                if (adapter != null && recyclerView != null) {
                    // Resets copy and remove to hidden and restores change-path visibility before
                    // the copy starts.
                    updateMenuItems()
                    // Copy the selected style, then open the copy in the editor
                    lifecycleScope.launch {
                        // The copy item is visible only when exactly one item is selected, so
                        // first() takes that single id.
                        val copiedStyleId = adapter!!.selectedIds.first()
                        val customStylePack = CustomStyleBuilder.copyStyle(copiedStyleId)
                        if (customStylePack != null) {
                            val style = customStylePack.style as? Style
                            if (style != null) {
                                // Previews are generated on the IO dispatcher only when the copied
                                // pack's style is a Style; the pack is added to the list either
                                // way.
                                withContext(Dispatchers.IO) {
                                    StylePreviewGenerator.generatePreviews(null, intArrayOf(customStylePack.packId), false)
                                }
                            }

                            viewModel.addPackage(customStylePack)
                            // After scrolling to the top and waiting 500 ms, the view at child
                            // index 0 is passed to onClick, whose view id becomes the pack id for
                            // the editor.
                            recyclerView!!.scrollToPosition(0)
                            delay(500)
                            onClick(recyclerView!!.getChildAt(0))
                        } else {
                            Toast.makeText(this@MyDesignActivity, "Oops, something went wrong", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
                true
            }

            R.id.remove -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.remove)
                    .setMessage(R.string.remove_texture_confirmation)
                    .setPositiveButton(R.string.remove) { _, _ ->
                        adapter?.let {
                            // toList copies the selected ids, so the view model gets a snapshot of
                            // the selection rather than the adapter's live collection.
                            viewModel.removeMyDesign(it.selectedIds.toList())
                            updateMenuItems()
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
                true
            }

            R.id.select_all -> {
                adapter?.toggleSelectAll()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingPackId != 0) {
            // Redraws only the pack opened from onClick, found by its id; if the adapter is null
            // or no longer holds it (position -1), nothing is redrawn. The pending id is cleared
            // either way.
            val position = adapter?.indexOfId(pendingPackId) ?: -1
            if (position > -1) {
                adapter?.notifyItemChanged(position)
            }
            pendingPackId = 0
        }
    }

    override fun onClick(view: View) {
        val intent = intent
        val firstChoiceParam = Statistics.getFirstChoiceParam(intent)
        val choiceName = firstChoiceParam?.name
        // The clicked view's id is used as the pack id, so item views must carry their pack id as
        // their view id.
        val packId = view.id
        pendingPackId = view.id
        val transitionName = resources.getString(R.string.transition_name)
        ViewCompat.setTransitionName(view, transitionName)
        val toolbar = findViewById<View>(R.id.toolbar)
        ViewCompat.setTransitionName(toolbar, "toolbar")
        // The item view and the toolbar get transition names and go through SharedElementsHelper
        // into scene-transition options, so both animate into EditorActivity.
        val pairs = SharedElementsHelper.createSharedElementPairs(
            this, true,
            Pair(view, transitionName),
            Pair(toolbar, ViewCompat.getTransitionName(toolbar)),
        )
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, *pairs)
        val editorIntent = Intent(this, EditorActivity::class.java).putExtra("PACK_ID", packId)
        val startedIntent = this.intent
        // choice_v3 is forwarded only when this activity was started with a first-choice
        // parameter.
        if (Statistics.getFirstChoiceParam(startedIntent) != null) {
            editorIntent.putExtra("choice_v3", choiceName)
        }
        ContextCompat.startActivity(this, editorIntent, options.toBundle())
    }

    override fun initBillingManager() {
        billingManager = BillingFactory.createBillingManager(this).apply {
            addPurchaseListener(object : BillingManager.PurchaseListener {
                override fun onStarted() {}
                override fun onComplete(purchasedSkuList: MutableList<String>, isPurchased: Boolean) {
                    // When a purchase flow completes, every item is rebound with the
                    // "SUB_UPDATE_PAYLOAD" payload instead of fully; if the user is still not
                    // premium, the paywall is shown.
                    adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, "SUB_UPDATE_PAYLOAD")
                    if (!StudioLib.isPremium()) {
                        ActivityTracker.showPaywall(this@MyDesignActivity)
                    }
                }
            })
        }
    }

    // An active selection is cleared instead of leaving the screen
    override fun onBackPressed() {
        if (adapter == null || adapter!!.isSelectionActive) {
            adapter?.clearSelection()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.tintToolbar()

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back)
            actionBar.setTitle(R.string.my_design)
        }
    }

    private fun setupStyleAdapter() {
        adapter = PackageListAdapter(this).apply {
            selectable = true
            selectionEnabled = true
            itemClickListener = this@MyDesignActivity
            secondaryClickListener = this@MyDesignActivity

            selectionListener = (object : PackageListAdapter.SelectionListener {
                override fun onSelectionCountChanged(selectionCount: Int) {
                    // Zero selected restores the default menu through updateMenuItems. Any
                    // selection shows remove and hides change-path, and shows copy only for
                    // exactly one, e.g. 2 selected hides copy.
                    when (selectionCount) {
                        0 -> updateMenuItems()
                        else -> {
                            menu?.findItem(R.id.copy)?.isVisible = selectionCount == 1
                            menu?.findItem(R.id.remove)?.isVisible = true
                            menu?.findItem(R.id.change_path)?.isVisible = false
                        }
                    }
                }
            })
        }
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        importButton = findViewById(R.id.button_import)
        importButton?.setOnClickListener { launchFolderPicker() }
        recyclerView?.let { recyclerView ->
            recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            val itemDecoration = StaggeredSpaceItemDecoration(recyclerView.resources.getDimensionPixelSize(R.dimen.stagger_spacing))
            recyclerView.addItemDecoration(itemDecoration)
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            recyclerView.adapter = adapter
        }
        // Runs before any data arrives, so the adapter is still empty and the button shows if the
        // config allows; the observer corrects it once packs load.
        updateImportButtonVisibility((adapter?.itemCount ?: 0) == 0)
    }

    private fun observeViewModel() {
        viewModel.myPackagesLiveData.observe(this) { items ->
            adapter?.setPackages(items)
            // Select-all shows only for a non-empty list. An empty list closes the screen unless
            // custom paths are allowed, in which case the import button remains as the way to add
            // designs.
            menu?.findItem(R.id.select_all)?.isVisible = items.isNotEmpty()
            updateImportButtonVisibility(items.isEmpty())
            if (items.isEmpty() && !isCustomPathAllowed) {
                finish()
            }
        }
        // Any loading event closes the activity, whatever value it carries.
        viewModel.loadingEvent.observe(this) { finish() }
    }

    private fun launchFolderPicker() {
        // The picker opens at the current style path. The SHOW_SAVE_CUSTOM_STYLE_DIALOG flag is
        // cleared on every launch, whether or not a folder is then chosen.
        folderPickerLauncher.launch(Uri.parse(DocumentCopier.getStylePath()))

        StudioLib.getRemoteConfig().setBoolean("SHOW_SAVE_CUSTOM_STYLE_DIALOG", false)
    }

    private fun updateMenuItems() {
        // Default menu state with no selection: copy and remove hidden, change-path following the
        // config flag.
        menu?.findItem(R.id.copy)?.isVisible = false
        menu?.findItem(R.id.remove)?.isVisible = false
        menu?.findItem(R.id.change_path)?.isVisible = isCustomPathAllowed
    }

    private fun updateImportButtonVisibility(isVisible: Boolean) {
        // Same config check as isCustomPathAllowed; the button is visible only when the flag is on
        // and the caller passes true, e.g. an empty list with the flag on.
        val config = StudioLib.getPacksConfig().load(true) as AppRemoteConfig
        importButton?.visibility = when {
            config.defaultState.isEnabled && isVisible -> View.VISIBLE
            else -> View.GONE
        }
    }
}
