/*
 * Searches add-on packs: text typed in the toolbar field becomes the query of
 * AddOnsSearchViewModel, and AddOnsSearchFragment shows the results. Taps on results open a pack
 * dialog through PackInstallManager, or the sticker list for video effects. Install, uninstall,
 * error, purchase and position events all end in searchFragment.refresh(). The pack manager is
 * attached and listened to between onResume and onPause. The billing manager is created lazily by
 * getBillingManager. Images picked from the gallery or taken with the camera are opened by the
 * storage helper along with the view model's pack id.
 */
package com.ixlevia.photostudio.visual.activities

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.billing.BillingFactory
import app.billing.BillingProvider
import ui.binding.FragmentHostBinding as ActivitySearchPackagesBinding
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.utils.StickerListProvider
import com.ixlevia.photostudio.utils.ThemeManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.utils.packs.PackType
import com.ixlevia.photostudio.visual.AddOnsSearchViewModel
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackElement
import com.ixlevia.photostudio.visual.fragments.AddOnsSearchFragment
import app.context.StudioLib
import app.listeners.BillingListener
import app.listeners.PositionListener
import app.packs.install.PackInstallManager
import com.ixlevia.posters.R

open class SearchPackagesActivity : AppCompatActivity(),
    BillingListener,
    AddOnsDirectAction,
    PackInstallManager.InstallStatusListener,
    BillingProvider,
    PositionListener {

    protected val binding by ActivityViewBinding(this, ActivitySearchPackagesBinding::inflate)
    protected val viewModel by viewModels<AddOnsSearchViewModel>()

    /**
     * Read from the "show_actions" extra in onCreate and passed to every pack dialog; subclasses
     * may read it but not change it.
     */
    protected var showActions = false
        private set

    /**
     * Null until the first onResume attaches this activity, so calls made through it before then
     * are skipped.
     */
    protected var packManager: PackInstallManager? = null
        private set

    private var dismissOnSuccessfulDownload = false

    private var billingManager: BillingManager? = null

    /**
     * Only the first picked URI is used; both handlers end in openWithUri.
     */
    private val pickerLauncher = PickPictureHandler(this, 102, false, false) { onUrisPicked(it) }

    private val photoHandler = TakePhotoHandler(this, 100) { onPhotoTaken(it) }

    /**
     * Looked up on every access; the cast throws if no AddOnsSearchFragment is in
     * R.id.id_search_fragment.
     */
    private val searchFragment
        get() = supportFragmentManager.findFragmentById(R.id.id_search_fragment) as AddOnsSearchFragment

    private fun onSearchTextChanged(newText: String): Boolean {
        binding.toolbarBinding.clearButton.isVisible = newText.isNotEmpty()
        // An empty field clears the search instead of querying "". Typing "a" and deleting it
        // calls setQuery("a") and then clearSearch().
        if (newText.isEmpty()) {
            viewModel.clearSearch()
        } else {
            viewModel.setQuery(newText)
        }
        return false
    }

    private fun clearSearchText(view: View) {
        binding.toolbarBinding.searchInput.text.clear()
    }

    private fun setupSearchView() {
        binding.toolbarBinding.run {
            // Unlike a toggled search, the field is visible from the start, and setupSearchView
            // ends by focusing it and asking for the keyboard.
            contentLayout.visibility = View.VISIBLE
            clearButton.isGone = true
            clearButton.setOnClickListener(::clearSearchText)
            searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onSearchTextChanged(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }
        showKeyboard()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarBinding.root)
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    /**
     * For subclasses that cover the results with another fragment; handleBackPressed shows the
     * field again after popping.
     */
    protected fun hideSearchView() {
        binding.toolbarBinding.run {
            contentLayout.visibility = View.GONE
            clearButton.visibility = View.GONE
        }
    }

    /** Takes the focus (and the keyboard) away from the search field. */
    protected fun clearSearchFocus() {
        val input = binding.toolbarBinding.searchInput
        input.clearFocus()
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    protected fun showSearchView() {
        binding.toolbarBinding.run {
            contentLayout.visibility = View.VISIBLE
            // The clear button comes back only if the view model still holds a query.
            clearButton.isVisible = viewModel.query.isNotEmpty()
        }
    }

    private fun setupBackCallback() {
        onBackPressedDispatcher.addCallback(this) {
            handleBackPressed()
        }
    }

    private fun handleBackPressed() {
        // Back first pops pushed fragments and restores the search field; only with an empty back
        // stack does the activity finish.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            showSearchView()
        } else {
            finishAfterTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applyCurrentTheme(this)
        // Extras are read before the views are set up; missing extras leave both flags false.
        intent.extras?.let {
            showActions = it.getBoolean("show_actions", false)
            dismissOnSuccessfulDownload = it.getBoolean("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", false)
        }
        setupToolbar()
        setupSearchView()
        setupBackCallback()
    }

    private fun setupBilling() {
        billingManager = BillingFactory.createBillingManager(this)
        billingManager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() {}

            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                // The listener can fire after the activity is gone, so the fragment is left alone
                // in that case.
                if (StudioLib.isActivityGone(this@SearchPackagesActivity)) return
                searchFragment.refresh()
            }
        })
    }

    open fun openPackDialog(item: PackElement?) {
        // The query is saved before any dialog or fragment opens, whatever branch follows.
        viewModel.saveCurrentQuery()

        // open video effects view
        item?.pack?.let {
            // A pack with contentType 21 goes to the sticker list as PackType.videoEffects and
            // returns, so it never reaches the pack dialog.
            if (it.contentType == 21) {
                StickerListProvider.getInstance().showStickersFragment(this, PackType.videoEffects, it.packId)
                return
            }
        }

        // The dialog gets the dismiss-on-download flag from the launching intent. If packManager
        // is still null, nothing opens.
        packManager?.showPackDialogInteractive(item, showActions)?.apply {
            setDismissOnSuccessfulDownload(dismissOnSuccessfulDownload)
        }
    }

    protected open fun openPackIfNamed(item: PackElement) {
        // Packs with a null or empty description are ignored on tap.
        if (!item.pack.description.isNullOrEmpty()) {
            openPackDialog(item)
        }
    }

    override fun downloadOrBuyAction(item: PackElement?) {
        // Only items whose options are 2 go straight to download or purchase. Null and all other
        // items open the dialog instead.
        if (item != null && item.getOptions() == 2) {
            packManager?.downloadOrBuyAction(item)
        } else {
            openPackDialog(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh manager is attached on every resume, and its listener is removed in onPause, so
        // install events arrive only while the activity is in the foreground.
        packManager = PackInstallManager.attachActivity(this)
        packManager!!.addInstallListener(this)

        if (!StudioLib.isPremium() && !StudioLib.getBuildConfig().USE_SIMPLE_BILLING) {
            billingManager?.let {
                if (it.isReady()) it.disconnect()
            }
        }
    }

    override fun onPause() {
        packManager?.removeInstallListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager?.connect()
    }

    override fun onInstallFinished(curr: PackElement?) {
        // runOnUiThread makes sure the fragment is refreshed on the main thread, whichever thread
        // reports the event.
        runOnUiThread { searchFragment.refresh() }
    }

    override fun onError(curr: PackElement?) {
        runOnUiThread { searchFragment.refresh() }
    }

    override fun onUninstallFinished(curr: PackElement?) {
        runOnUiThread { searchFragment.refresh() }
    }

    override fun onPositionChanged(packId: Int) {
        if (StudioLib.isActivityGone(this)) return
        searchFragment.refresh()
    }

    override fun removeAction(item: PackElement?) {
        // The query is saved before removal, the same as before opening a dialog.
        viewModel.saveCurrentQuery()
        packManager?.removeAction(item)
    }

    override fun getBillingManager(): BillingManager {
        // The first call creates the manager and registers the purchase listener. Later calls
        // return the same instance, so the listener is added only once.
        if (billingManager == null) {
            setupBilling()
        }

        return billingManager!!
    }

    private fun openWithUri(uri: Uri) {
        // The pack id chosen in the view model travels with the URI as "SELECTED_PACK_ID".
        val extras = bundleOf("SELECTED_PACK_ID" to viewModel.packIdForBrowseOrCamera)
        StudioLib.getStorageHelper().openUri(this, uri, extras)
    }

    private fun onUrisPicked(uriList: List<Uri>) {
        if (uriList.isNotEmpty()) {
            openWithUri(uriList[0])
        }
    }

    private fun onPhotoTaken(uri: Uri) {
        openWithUri(uri)
    }

    private fun showKeyboard() {
        if (binding.toolbarBinding.searchInput.requestFocus()) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.toolbarBinding.searchInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        onBackPressedDispatcher.onBackPressed()
        true
    } else
        super.onOptionsItemSelected(item)

    override fun onClick(item: ListItem) {
        // Both pack and video-effect items are wrapped as PackDownloadRequest(item.pack, 2) and
        // pass the description check. Other list items do nothing.
        when (item) {
            is ListItem.PackItem -> openPackIfNamed(PackDownloadRequest(item.pack, 2))
            is ListItem.VideoEffectItem -> openPackIfNamed(PackDownloadRequest(item.pack, 2))
            else -> {}
        }
    }
}
