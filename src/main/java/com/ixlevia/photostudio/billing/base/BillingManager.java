/*
 * Defines the contract for an in-app billing backend: subclasses connect and disconnect, report
 * readiness, query SKU details and purchases, forward activity results and queue purchase
 * requests. Listeners registered through addPurchaseListener and setConnectionListener receive the
 * outcomes. A purchase started here goes from purchaseItem through purchaseItemWithParams to the
 * abstract enqueueRequest, so the subclass decides when each queued request runs. SetupListener
 * and PurchasesListener map older callback names onto ConnectionListener and PurchaseListener
 * through default methods, and startSetup and addListener hand them to the newer registration
 * methods.
 */
package com.ixlevia.photostudio.billing.base;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.billing.PurchaseParams;

public abstract class BillingManager {

    public abstract void addPurchaseListener(PurchaseListener listener);

    public abstract void setConnectionListener(ConnectionListener connectionListener);

    public abstract void connect();

    public abstract void disconnect();

    public abstract void querySkuDetails(@NonNull List<String> skuList);

    public abstract void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);


    public abstract boolean isReady();

    public void purchaseItem(@NonNull String sku) {
        // A plain SKU purchase always passes packId 0 and itemId -1 as its fixed values.
        purchaseItemWithParams(sku, 0, -1);
    }

    public void purchaseItemWithParams(@NonNull String sku, int packId, int itemId) {
        // The fourth PurchaseParams argument is always null on this path; nothing reaches billing
        // here until the subclass handles the request in enqueueRequest.
        PurchaseParams params = new PurchaseParams(sku, packId, itemId, null);
        enqueueRequest(params);
    }

    public abstract void enqueueRequest(PurchaseParams params);

    /**
     * Immutable value holder for one purchase: its fields are set only in the constructor and have
     * no setters.
     */
    public static class Purchase {

        private final String orderId;
        private final String token;
        private final String sku;
        private final boolean autoRenewing;

        public Purchase(String orderId, String token, String sku, boolean autoRenewing) {
            this.orderId = orderId;
            this.token = token;
            this.sku = sku;
            this.autoRenewing = autoRenewing;
        }

        public String getSku() {
            return sku;
        }

        public String getToken() {
            return token;
        }

        public String getOrderId() {
            return orderId;
        }

        public boolean isAutoRenewing() {
            return autoRenewing;
        }
    }

    public enum PurchaseState {
        UNDEFINED, PURCHASED, PENDING
    }

    public interface PurchaseStateListener {
        void onPurchaseStateChanged(PurchaseState state);
    }

    public interface BillingEventListener {
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchasesRestored(List<Purchase> purchases);
        void onPurchaseCompleted();
        void onPurchaseCancelled();
        void onPurchaseStarted();
        void onPurchaseFailed();
        void onSkuDetails(List<Purchase> skuDetails);
        void onErrorCode(int errorCode);
    }

    public interface PurchaseListener {

        void onStarted();

        void onComplete(@NonNull List<String> skus, boolean success);

        /**
         * These defaults let a listener override only onStarted and onComplete; the other three
         * events are ignored unless overridden.
         */
        default void onDisposed() {}

        default void onNetworkError() {}

        default void onCancelled() {}

    }

    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    public abstract void removePurchaseListener(PurchaseListener listener);

    public abstract void queryPurchases();

    public abstract void dispose();

    public void startSetup(SetupListener setupListener) {
        // A SetupListener is a ConnectionListener, so its default methods turn onConnected and
        // onDisconnected into onSetupSucceeded and onSetupFailed.
        setConnectionListener(setupListener);
    }

    public void addListener(PurchasesListener listener) {
        // Registers the older listener the same way as addPurchaseListener; an implementer that
        // also overrides onComplete, onStarted or onCancelled bypasses its onPurchasesChanged,
        // onFailure or onReady mapping.
        addPurchaseListener(listener);
    }

    /**
     * The older names of ConnectionListener: setup success is a connection, failure a disconnect.
     */
    public interface SetupListener extends ConnectionListener {
        void onSetupSucceeded();
        void onSetupFailed();

        @Override
        default void onConnected() {
            onSetupSucceeded();
        }

        @Override
        default void onDisconnected() {
            onSetupFailed();
        }
    }

    /**
     * The older names of PurchaseListener: onComplete arrives as onPurchasesChanged, onStarted
     * (a cancelled or failed purchase) as onFailure, and onCancelled (billing ready) as onReady.
     */
    public interface PurchasesListener extends PurchaseListener {
        void onPurchasesChanged(@NonNull List<String> skuList, boolean isPurchased);

        default void onFailure() {}

        default void onReady() {}

        @Override
        default void onComplete(@NonNull List<String> skus, boolean success) {
            onPurchasesChanged(skus, success);
        }

        @Override
        default void onStarted() {
            onFailure();
        }

        @Override
        default void onCancelled() {
            onReady();
        }
    }
}
