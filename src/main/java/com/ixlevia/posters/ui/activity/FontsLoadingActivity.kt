/*
 * Hosts a tabbed add-ons fragment listing font packs and routes its pack actions (view details,
 * download or buy, remove, download all) to a PackInstallManager. The install manager is attached
 * and subscribed in onResume and unsubscribed in onPause, and each install, uninstall or error
 * callback re-checks the fragment's download menu icon. Billing is created lazily on first
 * request, and a completed purchase refreshes the fragment. On finish, the fragment's last loaded
 * pack id is returned to the caller as the activity result.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.billing.BillingFactory
import app.billing.BillingProvider
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackElement
import com.ixlevia.photostudio.visual.fragments.AddOnsSwipeyTabsFragment
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import app.context.StudioLib.isActivityGone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listeners.BillingListener
import app.listeners.PositionListener
import app.packs.install.PackInstallManager

class FontsLoadingActivity : AppCompatActivity(), AddOnsDirectAction, BillingProvider, PackInstallManager.InstallStatusListener, BillingListener, PositionListener {
    /**
     * Assigned only in onResume, so the null-safe calls below do nothing before the first resume.
     */
    private var packManager: PackInstallManager? = null
    private var billingManager: BillingManager? = null
    /**
     * Created in onCreate on a fresh start, or looked up by tag after recreation.
     */
    private var addOnsFragment: AddOnsSwipeyTabsFragment? = null

    private fun updateDownloadMenuIcon() {
        addOnsFragment?.checkCanShowDownloadMenuIcon()
    }

    /**
     * Without a connection, only an error dialog with a close button is shown, so no download
     * request is made offline.
     */
    private fun showDownloadAllDialog() {
        if (!CommonUtils.isInternetAvailable(this)) {
            SimpleDialog.newBuilder()
                .setTitle(R.string.add_ons_download_error)
                .setMessage(R.string.connection_error)
                .setNegativeButton(R.string.close)
                .build()
                .show(this)
        } else {
            SimpleDialog.newBuilder()
                .setTitle(R.string.download_all)
                .setMessage(R.string.download_all_message)
                .setPositiveButton(R.string.download_all)
                .setNegativeButton(R.string.cancel)
                .build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    override fun onPositive() {
                        addOnsFragment?.apply {
                            // Only packs not yet installed are passed on, each wrapped in a new
                            // PackDownloadRequest built from its pack id.
                            packageList.filter { !it.isInstalled }.forEach {
                                packManager!!.isPackInstalled(PackDownloadRequest(it.packId))
                            }
                            // Hides the download-all icon right away and rebuilds the options menu
                            // so it takes effect.
                            setDownloadMenuIconVisible(false)
                            invalidateOptionsMenu()
                        }
                    }
                }).show(this)
        }
    }

    private fun showPackContentIfAvailable(item: PackElement) {
        // Packs with an empty or null description get no dialog, so clicking them does nothing.
        if (!TextUtils.isEmpty(item.pack.description)) {
            packManager?.showPackDialogInteractive(item, false)?.doNotClearAllBackStackOnBack()
        }
    }

    /**
     * Returns the existing manager, or creates and registers one on the first call, so repeated
     * calls share one instance.
     */
    override fun getBillingManager() = billingManager ?: initBillingManager()

    private fun initBillingManager(): BillingManager {
        billingManager = BillingFactory.createBillingManager(this)
        billingManager
            ?.addPurchaseListener(object : BillingManager.PurchaseListener {
                override fun onStarted() {

                }

                override fun onComplete(purchasedSkuList: MutableList<String>, purchased: Boolean) {
                    // The purchase callback can arrive after the activity is gone, so the fragment
                    // is refreshed only while the activity is still live.
                    if (!isActivityGone(this@FontsLoadingActivity)) {
                        addOnsFragment?.refresh()
                    }
                }

                override fun onCancelled() {
                    super.onCancelled()
                }

                override fun onDisposed() {
                    super.onDisposed()
                }

                override fun onNetworkError() {
                    super.onNetworkError()
                }
            })
        return billingManager!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppThemeWithTitle)
        setContentView(R.layout.activity_fonts)
        setTitle(R.string.fonts)
        // On recreation the fragment manager restores the fragment itself, so adding a new one
        // here would stack a duplicate; it is found again by its tag instead.
        if (savedInstanceState == null) {
            addOnsFragment = AddOnsSwipeyTabsFragment.newInstance(
                null,
                500,
                false,
                false,
                false,
            )
            with(supportFragmentManager.beginTransaction()) {
                add(R.id.fragment_layout, addOnsFragment!!, FontsLoadingTag)
                commit()
            }
        } else {
            addOnsFragment = supportFragmentManager.findFragmentByTag(FontsLoadingTag) as AddOnsSwipeyTabsFragment
        }
    }

    override fun onClick(item: ListItem) {
        if (item is ListItem.PackItem) showPackContentIfAvailable(PackDownloadRequest(item.pack, 2))
    }

    override fun onPositionChanged(packId: Int) {
        if (!isActivityGone(this)) {
            addOnsFragment?.refresh()
        }
    }

    override fun onError(curr: PackElement) {
        // Runs the icon update on the main thread through lifecycleScope, which cancels it if the
        // activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            updateDownloadMenuIcon()
        }
    }

    override fun onInstallFinished(curr: PackElement) {
        lifecycleScope.launch(Dispatchers.Main) {
            updateDownloadMenuIcon()
        }
    }

    override fun onUninstallFinished(curr: PackElement) {
        lifecycleScope.launch(Dispatchers.Main) {
            updateDownloadMenuIcon()
        }
    }

    override fun removeAction(item: PackElement) {
        packManager?.removeAction(item)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.download_all) {
            showDownloadAllDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun downloadOrBuyAction(item: PackElement) {
        // For example, an element with options 2 goes straight to the install manager; any other
        // value, such as 0, opens the pack dialog instead.
        if (item.options != 2) {
            showPackContentDialog(item)
        } else
            packManager?.downloadOrBuyAction(item)

        // Runs in both branches, so the icon reflects the new pack state.
        updateDownloadMenuIcon()
    }

    fun showPackContentDialog(packElement: PackElement) {
        packManager?.showPackDialogInteractive(packElement, false)?.doNotClearAllBackStackOnBack()
    }

    override fun finish() {
        // -1 means no pack was loaded; in that case no result is set and the caller gets the
        // default result.
        if (addOnsFragment!!.lastLoadedPackId != -1) {
            val intent = Intent()
            intent.putExtra("FontsLoading", addOnsFragment!!.lastLoadedPackId)
            setResult(RESULT_OK, intent)
        }
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        // Re-attached on each resume so the manager is bound to this activity instance.
        packManager = PackInstallManager.attachActivity(this)
        // Paired with the removal in onPause, so install callbacks reach this activity only while
        // it is in the foreground.
        packManager!!.addInstallListener(this)
        // Only a manager that has been created and reports ready is disconnected here.
        if (billingManager != null && billingManager!!.isReady) {
            billingManager!!.disconnect()
        }
    }

    override fun onPause() {
        super.onPause()
        packManager?.removeInstallListener(this)
    }

    companion object {
        /**
         * Used both as the fragment tag and as the result extra key.
         */
        const val FontsLoadingTag = "FontsLoading"
    }
}
