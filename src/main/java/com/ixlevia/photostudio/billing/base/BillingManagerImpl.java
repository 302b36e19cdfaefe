/*
 * Connects a billing client to the app's pack store. The constructor starts the client's
 * connection and hands the client this object as its event handler. Each client callback then
 * becomes a listener notification posted to the main thread. Purchase callbacks look up the pack
 * for each purchase's SKU and accept the purchase when AppConfig.isFullVersion is set, or when its
 * signature verifies and it is acknowledged; accepted purchases unlock their pack. The restore and
 * pending paths also move store packs whose SKUs no accepted purchase covered to a set lock state.
 * launchPurchaseFlow records two ids that the next onPurchasesUpdated reports in its analytics
 * event.
 */
package com.ixlevia.photostudio.billing.base;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.packcrypt.PackRegistry;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.AppConfig;
import com.ixlevia.photostudio.utils.LogFacade;
import app.context.StudioLib;
import security.SignatureVerifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingManagerImpl extends BillingManager implements BillingManager.BillingEventHandler {
    /**
     * Pack store from StudioLib; every SKU lookup and every lock change below goes through it.
     */
    private final PackRegistry<Pack<?>, Object> contentStore;
    /**
     * Copy-on-write, so the notify loops iterate a snapshot, and a listener added or removed
     * during a callback does not disturb the loop in progress.
     */
    private final CopyOnWriteArrayList<PurchasesListener> listeners = new CopyOnWriteArrayList<>();
    private final BaseBillingClient billingService;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread the billing client reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by launchPurchaseFlow and read by onPurchasesUpdated. They keep their values until the
     * next launch, so a later update reports the ids of the most recent launch, and purchaseId
     * stays 0 if no launch has happened.
     */
    private int purchaseId;
    private int itemId;

    public BillingManagerImpl(BaseBillingClient billingService) {
        contentStore = StudioLib.getPacksStore();
        this.billingService = billingService;
        billingService.startConnection();
        // Passes this manager, which implements BillingEventHandler, to the client after the
        // connection has been started.
        billingService.setSessionState(this);
    }

    private void notifyReady() {
        for (PurchasesListener listener : listeners) {
            listener.onReady();
        }
    }

    private void notifyPurchasesChanged(List skuList, boolean isPending) {
        for (PurchasesListener listener : listeners) {
            listener.onPurchasesChanged(skuList, isPending);
        }
    }

    private void notifyFailure() {
        for (PurchasesListener listener : listeners) {
            listener.onFailure();
        }
    }

    private void postReady() {
        // Posting moves the notification onto the main thread; the loop runs later, against the
        // listeners registered at that moment rather than at posting time.
        mainHandler.post(this::notifyReady);
    }

    private void postFailure() {
        mainHandler.post(this::notifyFailure);
    }

    private void postPurchasesChanged(List<String> skus, boolean isPending) {
        mainHandler.post(() -> notifyPurchasesChanged(skus, isPending));
    }

    // A purchase is invalid when its signature does not verify or it is not acknowledged
    private boolean isInvalidPurchase(PurchaseInfo purchase) {
        // The signature check always runs over the raw purchase JSON with the key from
        // SignatureVerifier. Example: a verified but unacknowledged purchase returns true.
        boolean isCorrectSignature = SignatureVerifier.verifyPurchase(SignatureVerifier.getPublicKey(),
                purchase.getOriginalJson(), purchase.getSignature());
        return !isCorrectSignature || !purchase.isAcknowledged();
    }

    @Override
    public void onSetupError() {
        postFailure();
    }

    @Override
    public void addListener(PurchasesListener listener) {
        // A listener that is already registered is ignored, so no listener is notified twice for
        // one event.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void startSetup(SetupListener setupListener) {
        // Only hands the setup listener to the client; the constructor has already started the
        // connection.
        billingService.addListener(setupListener);
    }

    @Override
    public boolean isReady() {
        return billingService.isConnected();
    }

    @Override
    public void querySkuDetails(List<String> skuList) {
        billingService.querySkus(skuList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingService.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        // Drops this manager's listeners first, then the client's. An exception from
        // clearListeners is caught, so it does not escape dispose.
        listeners.clear();
        try {
            billingService.clearListeners();
        } catch (Exception e) {
            boolean isFullVersion = AppConfig.isFullVersion;
        }
    }

    @Override
    public void launchPurchaseFlow(String productId, int purId, int id) {
        // The ids are stored before the purchase starts, so they are already in place when
        // onPurchasesUpdated reports the result.
        purchaseId = purId;
        itemId = id;
        billingService.purchase(productId);
    }

    @Override
    public void onPurchaseError(int responseCode) {
        // The response code is set as a key before the exception is logged, so the report carries
        // it; listeners then get onFailure on the main thread.
        LogFacade.setIntKey("response", responseCode);
        LogFacade.logException(new Exception("Unable to purchase error"));
        postFailure();
    }

    @Override
    public void onSetupFinished() {
        postReady();
    }

    @Override
    public void endConnection() {
        // Releases only the client; registered listeners stay until dispose or removeListener
        // drops them.
        billingService.release();
    }

    @Override
    public void removeListener(PurchasesListener listener) {
        if (!listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }

    @Override
    public void onPurchasesUpdated(List<PurchaseInfo> purchases) {
        // A purchase whose SKU has no pack in the store is skipped. Example: a valid purchase for
        // locked pack A plus one for an unknown SKU give purchasedPacks [A]; A is unlocked through
        // updatePack, and the unknown SKU has no effect.
        List<String> purchasedPacks = new ArrayList<>();
        boolean isSuccessful = false;
        for (PurchaseInfo purchase : purchases) {
            Pack<?> p = contentStore.getPackBySku(purchase.getSku());
            if (p != null) {
                if (AppConfig.isFullVersion || !isInvalidPurchase(purchase)) {
                    purchasedPacks.add(purchase.getSku());
                    isSuccessful = true;
                    if (p.isLocked()) {
                        p.setLocked(false);
                        contentStore.updatePack(p);
                    }
                }
            }
        }

        // Entered only after at least one purchase was accepted, so purchasedPacks.get(0) below
        // always has an element.
        if (isSuccessful) {
            int testId = StudioLib.getRemoteConfig().getInt("TEST_ID");

            Map<String, String> logEvents = new HashMap<>();
            logEvents.put("state", "success");
            String firstSku = purchasedPacks.get(0);
            logEvents.put("purchasedSku", firstSku);
            // The logged sku comes from the pack recorded at launch when purchaseId is nonzero,
            // and otherwise from the first accepted purchase. Example: purchaseId 0 with accepted
            // [A, B] logs sku A.
            if (purchaseId != 0) {
                logEvents.put("sku", contentStore.getPack(purchaseId).getSku());
            } else {
                logEvents.put("sku", firstSku);
            }
            logEvents.put("itemId", Integer.toString(itemId));
            logEvents.put("testId", Integer.toString(testId));
            StudioLib.logEventMap("PurchaseV3", logEvents);
            // Listeners get the accepted SKUs with the flag set to true, as on restore; the
            // pending path passes false.
            postPurchasesChanged(purchasedPacks, true);
        }
        purchases.size();
    }

    @Override
    public void onPurchasesRestored(List<PurchaseInfo> purchases) {
        // Starts from the store's restorable SKUs and strikes off each one that an accepted
        // purchase covers; the SKUs left over are treated as not owned.
        List<String> restoredPurchases = contentStore.getRestorableSkus();
        List<String> purchasedPacks = new ArrayList<>();
        boolean isSuccessful = false;
        for (PurchaseInfo purchase : purchases) {
            purchase.getSku();
            purchase.isAcknowledged();
            Pack<?> p = contentStore.getPackBySku(purchase.getSku());
            if (p != null) {
                if (AppConfig.isFullVersion || !isInvalidPurchase(purchase)) {
                    purchasedPacks.add(purchase.getSku());
                    restoredPurchases.remove(purchase.getSku());
                    isSuccessful = true;
                    if (p.isLocked()) {
                        p.setLocked(false);
                        contentStore.updatePack(p);
                    }
                }
            }
        }

        // Collects the leftover restorable packs that are currently unlocked and relocks them in
        // one call. Example: restorable [A, B, C], accepted [A], B unlocked, C locked: only B is
        // relocked.
        List<Pack<?>> packsToUpdate = new ArrayList<>();
        for (String sku : restoredPurchases) {
            Pack<?> unselectedPack = contentStore.getPackBySku(sku);
            if (unselectedPack != null) {
                if (!unselectedPack.isLocked()) {
                    packsToUpdate.add(unselectedPack);
                }
            }
        }

        // Runs even when nothing was accepted, so an empty purchase list relocks every unlocked
        // restorable pack.
        contentStore.setPacksLocked(packsToUpdate, true);

        if (isSuccessful) {
            postPurchasesChanged(purchasedPacks, true);
        }
    }

    @Override
    public void onPurchasesPending(List<PurchaseInfo> purchases) {
        List<String> pendingPurchases;
        pendingPurchases = contentStore.getPendingSkus();

        List<String> purchasedPacks = new ArrayList<>();
        boolean isSuccessful = false;
        for (PurchaseInfo purchase : purchases) {
            purchase.getSku();
            purchase.isAcknowledged();
            Pack<?> p = contentStore.getPackBySku(purchase.getSku());
            if (p != null) {
                if (AppConfig.isFullVersion || !isInvalidPurchase(purchase)) {
                    purchasedPacks.add(purchase.getSku());
                    pendingPurchases.remove(purchase.getSku());
                    isSuccessful = true;
                    if (p.isLocked()) {
                        List<Pack<?>> packs = new ArrayList<>();
                        packs.add(p);
                        // For a group pack, every pack in the group is unlocked along with it and
                        // has its SKU struck from the pending list, so the pass below leaves the
                        // group alone. This happens only when p itself was locked.
                        if (contentStore.isGroupPack(p.getId())) {
                            Collection<Pack<?>> packsInGroup = contentStore.getGroupPacks(p.getId());
                            if (packsInGroup != null) {
                                for (Pack<?> packInGroup : packsInGroup) {
                                    pendingPurchases.remove(packInGroup.getSku());
                                    packs.add(packInGroup);
                                }
                            }
                        }
                        contentStore.setPacksLocked(packs, false);
                    }
                }
            }
        }

        // Target lock state for the leftover pending packs: true unless the store supplies a
        // default of its own.
        boolean isPersonal = true;
        if (contentStore.hasDefaultLockState()) {
            isPersonal = contentStore.getDefaultLockState();
        }

        List<Pack<?>> packsToChangeState = new ArrayList<>();
        for (String sku : pendingPurchases) {
            Pack<?> pack = contentStore.getPackBySku(sku);
            if (pack != null) {
                // Only packs not already in the target state are passed on. Example: with target
                // true, an unlocked leftover pack is locked, and a locked one is left out.
                if (pack.isLocked() != isPersonal) {
                    packsToChangeState.add(pack);
                }
            }
        }

        contentStore.setPacksLocked(packsToChangeState, isPersonal);

        if (isSuccessful) {
            // Unlike the update and restore paths, this path notifies with false.
            postPurchasesChanged(purchasedPacks, false);
        }
    }

    @Override
    public void onServiceDisconnected() {
    }
}
