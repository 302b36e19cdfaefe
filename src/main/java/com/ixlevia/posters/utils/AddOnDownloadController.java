/*
 * Connects pack install and removal UI to the pack machinery inherited from PackInstallManager. It
 * is created through init and registered with EventBus. Pack elements reach it through
 * downloadOrBuyAction and removeAction. These either start a download through PackDownloadFacade,
 * request a purchase from the activity's BillingManager, show the pack content dialog, or ask the
 * user to confirm removal. Removal runs in a PackageRemovalTask that is handed this controller as
 * its OptionListener. onClear, onIndexSelected and setFlag then update the element held in the
 * inherited currentPack field, posting view work to the inherited handler, and weakly held install
 * listeners are told of finished installs and removals.
 */
package com.ixlevia.posters.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.billing.BillingProvider;
import app.context.StudioLib;
import app.listeners.OptionListener;
import app.packs.install.PackInstallManager;

import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.PackageRemovalTask;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import com.ixlevia.photostudio.visual.components.PackDownloadRequest;
import com.ixlevia.photostudio.visual.components.PackElement;
import com.ixlevia.photostudio.visual.fragments.SimpleDialog;
import com.ixlevia.posters.R;
import com.ixlevia.posters.ui.view.AppPackContentDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;

import events.DownloadEvent;

public class AddOnDownloadController extends PackInstallManager implements OptionListener {
    /**
     * Time of the last pack dialog let through by createPackDialog. Because it starts at 0, the
     * first call always passes; calls within 500 ms of the last passing one return null.
     */
    private long lastDialogTime;

    private AddOnDownloadController(Context context) {
        super(context);
        // EventBus keeps a reference to each registered subscriber, so the instance built by init
        // stays reachable and receives DownloadEvent posts even though init does not store it.
        EventBus.getDefault().register(this);
    }

    /**
     * A finished download reaches every registered install listener, not only the list that
     * started it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        if (event.getType() != 3) return;

        // Listeners are weak references, so null entries and cleared referents are skipped. Each
        // live listener gets a new PackDownloadRequest carrying only the event's pack id.
        for (WeakReference<InstallStatusListener> pl : installListeners) {
            if (pl != null && pl.get() != null) {
                pl.get().onInstallFinished(new PackDownloadRequest(event.getPackId()));
            }
        }
    }

    private void onUninstallConfirmed(OptionListener listener, DialogInterface dialog, int which) {
        // The dialog is dismissed first, and removal goes on only if a current pack is still set.
        // The target is read from currentPack when Yes is clicked, not when the dialog was built.
        dialog.dismiss();

        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        startDownload(packElement.getPack(), listener);
    }

    /**
     * Runs on the handler, posted by onIndexSelected; the index is passed unchanged to the
     * element's setProgress.
     */
    private void updateDownloadProgress(int index) {
        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        packElement.setProgress(index);
    }

    //Execute in main thread
    private void onUninstallStarted() {
        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        // Posted by onClear: the element is marked as uninstalling and its progress restarts at 0.
        packElement.setUninstallingState(true);
        packElement.setProgress(0);
    }

    //Execute in main thread
    private void resetUninstallState() {
        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        packElement.setUninstallingState(false);
        packElement.invalidate();

        // The open content dialog is rebuilt with setupControls only when it shows this same
        // element, compared by reference, so a dialog for another pack is left alone.
        AppPackContentDialog dialog = findPackContentDialog();
        if (dialog != null && dialog.getIAddOnsElement() == packElement) {
            dialog.setupControls();
        }
    }

    public static void showDownloadError(final String error, final int packId, final int bytes, final String server, final Activity activity) {
        // Connectivity picks the message. Online, it is the download-error text, the error in
        // parentheses, a newline and the support text. Offline, it is the connection-error text
        // followed by the error in parentheses, so an error of "timeout" ends in "(timeout)".
        boolean isInternetConnected = ResourceUtils.isInternetAvailable(activity);

        Resources res = activity.getResources();
        String message = isInternetConnected
                ? res.getString(R.string.add_ons_download_error) + "(" + error + ")\n" + res.getString(R.string.error_support_message)
                : res.getString(R.string.connection_error) + "(" + error + ")";

        SimpleDialog.newBuilder()
                .setTitle(R.string.add_ons_download_error)
                .setMessage(message)
                .setPositiveButton(R.string.support)
                .setNegativeButton(R.string.close)
                .build()
                .setButtonsListener(new SimpleDialog.ButtonsListener() {
                    @Override
                    public void onPositive() {
                        // The report joins the error with pack id, received byte count and server,
                        // for example "timeout\nPack id: 12 Received bytes: 0 Server: s1", and
                        // sends it through ShareHelper with the captured activity.
                        String errorReport = error + "\nPack id: " + packId + " Received bytes: " + bytes + " Server: " + server;
                        ShareHelper.sendErrorReport(activity, errorReport);
                    }
                })
                .show(activity);
    }

    public static void showErrorDialog(int messageId, int titleId, Activity activity) {
        SimpleDialog.newBuilder()
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok)
                .build()
                .show(activity);
    }

    public static void showDefaultErrorDialog(int messageId, Activity activity) {
        // Uses the download-error string as the title, so only the message varies between callers.
        showErrorDialog(messageId, R.string.add_ons_download_error, activity);
    }

    private void requestPurchase(String sku) {
        // All three must hold: the remote USE_IAP flag, the sku being known to the packs store,
        // and the activity implementing BillingProvider. Otherwise the request is dropped without
        // any message.
        if (StudioLib.getRemoteConfig().getBoolean("USE_IAP") &&
                StudioLib.getPacksStore().containsPackName(sku) &&
                getActivity() instanceof BillingProvider) {

            final BillingManager billingManager =  ((BillingProvider) getActivity()).getBillingManager();
            if (billingManager != null) {
                // The purchase starts in onConnected, so it runs only once the billing manager
                // reports a connection. A disconnect does nothing, and a null manager drops the
                // request.
                billingManager.setConnectionListener(new BillingManager.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        billingManager.purchaseItem(sku);
                    }

                    @Override
                    public void onDisconnected() {}
                });
            }
        }
    }

    private Activity getActivity() {
        // activityRef is a weak reference, so this yields null both when it was never set and when
        // its referent has been cleared.
        return activityRef != null ? (Activity) activityRef.get() : null;
    }

    private PackElement getCurrentPack() {
        // currentPack is the inherited field written by createPackDialog and startPackDownload.
        // The removal callbacks act on whichever element was stored last.
        return currentPack;
    }

    private AppPackContentDialog findPackContentDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // Both casts are unchecked. The activity must be an AppCompatActivity, and any fragment
        // tagged PackContentDialog must be an AppPackContentDialog, or a ClassCastException
        // results.
        return (AppPackContentDialog) (((AppCompatActivity) activity).getSupportFragmentManager()).findFragmentByTag("PackContentDialog");
    }

    public static void init(Context context) {
        // A controller is built only while the inherited static instance is null; otherwise the
        // call does nothing.
        if (PackInstallManager.instance == null) {
            new AddOnDownloadController(context);
        }
    }

    public void startDownload(ContentItem item, OptionListener listener) {
        // Starts a PackageRemovalTask for the item and hands it the given listener; nothing is
        // downloaded here.
        PackageRemovalTask removalTask = new PackageRemovalTask(item, listener);
        removalTask.start();
    }

    @Override
    public void setFlag(boolean isChecked) {
        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        ContentItem item = packElement.getPack();
        // The downloading flag set in onClear is cleared whatever the outcome. Only when isChecked
        // is true is the item also reset to not installed, given progress 0, and its cached
        // progress dropped.
        item.setDownloading(false);

        if (isChecked) {
            item.setInstalled(false);
            item.setProgress(0);
            CustomAddOnElementView.removeCachedProgress(item.getPackId());
        }

        // The view reset is posted to the handler, which matches the main-thread note on
        // resetUninstallState. The listener loop below runs on the calling thread and may finish
        // before that reset runs.
        handler.post(this::resetUninstallState);

        for (WeakReference<InstallStatusListener> pl : installListeners) {
            if (pl != null && pl.get() != null) {
                pl.get().onUninstallFinished(packElement);
            }
        }
    }

    @Override
    public void onClear() {
        PackElement packElement = getCurrentPack();
        if (packElement == null) return;

        // The item is flagged as downloading at once on the calling thread; only the view change
        // is posted.
        packElement.getPack().setDownloading(true);

        handler.post(this::onUninstallStarted);
    }

    @Override
    public void onIndexSelected(int index) {
        handler.post(() -> updateDownloadProgress(index));
    }

    @Override
    public void downloadOrBuyAction(PackElement element) {
        // Not installed: options 2 starts the download directly, and any other value opens the
        // pack dialog. Installed: a locked pack with options other than 3 requests a purchase of
        // its sku, so options 1 buys while options 3 opens the dialog; an unlocked pack opens the
        // dialog.
        if (!element.getPack().isInstalled()) {
            if (element.getOptions() == 2) {
                isPackInstalled(element);
            } else {
                showPackDialog(element);
            }
        } else if (element.getPack().isInstalled()) {
            if (element.getPack().isLocked() && element.getOptions() != 3) {
                requestPurchase(element.getPack().getSku());
            } else {
                showPackDialog(element);
            }
        }
    }

    @Override
    public boolean isPackInstalled(PackElement pack) {
        Activity a = getActivity();
        // Returns whether a download was started, not whether the pack is installed. It returns
        // false when the activity is gone, when the offline dialog was shown, or when the element
        // has no ContentItem.
        if (StudioLib.isActivityGone(a)) return false;

        // The offline check runs only when no SimpleDialog is showing. With a dialog already up,
        // the download is attempted even without a connection.
        if (!SimpleDialog.isShowing() && !ResourceUtils.isInternetAvailable(a)) {
            SimpleDialog.newBuilder()
                    .setTitle(R.string.add_ons_download_error)
                    .setMessage(R.string.connection_error)
                    .setNegativeButton(R.string.close)
                    .build()
                    .show(a);
            return false;
        }

        if (pack.getPack() == null) return false;

        PackDownloadFacade.getInstance().download(pack.getPack());
        return true;
    }

    @Override
    public @Nullable
    PackContentDialog createPackDialog(PackElement item, int options, boolean normalPosition, boolean money, boolean wait, PackDialogCallback packDialogCallback) {
        Activity activity = getActivity();
        if (activity == null) return null;

        if (activity instanceof AppCompatActivity) {
            Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("PackContentDialog");
            // If a content dialog is already added, money is forced to false for the new one.
            if (fragment != null && fragment.isAdded()) {
                money = false;
            }
        }

        // currentPack is updated before the debounce check, so a call suppressed by the 500 ms
        // window still changes the element the removal callbacks act on.
        currentPack = item;

        // Suppose a dialog was shown at 1000 ms. A call at 1300 ms returns null and leaves
        // lastDialogTime unchanged, so a call at 1600 ms is allowed again.
        if (System.currentTimeMillis() - lastDialogTime < 500) return null;
        lastDialogTime = System.currentTimeMillis();

        AppPackContentDialog packContentDialog = AppPackContentDialog.newInstance(item, packDialogCallback, options, normalPosition, money);

        return packContentDialog.show(activity);
    }

    @Override
    public void onPackEvent(String error, int packId, int bytes, String server) {
        Activity a = getActivity();

        if (StudioLib.isActivityGone(a)) return;

        // Errors arriving while a SimpleDialog is showing are dropped rather than queued, so only
        // one such dialog from here is visible at a time.
        if (SimpleDialog.isShowing()) return;

        showDownloadError(error, packId, bytes, server, a);
    }

    @Override
    public void onPackStateChanged(int messageId) {
        Activity a = getActivity();

        // Unlike the other callbacks, this checks for null and isFinishing directly instead of
        // calling StudioLib.isActivityGone.
        if (a == null || a.isFinishing()) return;

        if (SimpleDialog.isShowing()) return;

        showDefaultErrorDialog(messageId, a);
    }

    @Override
    public void startPackDownload(PackElement item) {
        Activity c = getActivity();
        if (StudioLib.isActivityGone(c)) return;

        currentPack = item;

        // Yes passes this controller as the listener to onUninstallConfirmed, which starts the
        // removal task; No only dismisses, leaving currentPack set to this element.
        new AlertDialog
                .Builder(c)
                .setTitle(item.getPack().getTitle())
                .setMessage(R.string.uninstall_pack_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> AddOnDownloadController.this.onUninstallConfirmed(AddOnDownloadController.this, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    @Override
    public void removeAction(PackElement element) {
        // Removal always goes through the confirmation dialog of startPackDownload.
        startPackDownload(element);
    }
}
