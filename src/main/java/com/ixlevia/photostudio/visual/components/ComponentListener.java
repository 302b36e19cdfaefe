package com.ixlevia.photostudio.visual.components;

import android.app.Activity;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

import app.billing.BillingProvider;

/**
 * The purchase and lock prompts the app hands to StudioLib (setWorkspaceView): shown when the user
 * reaches a locked pack or item, or asks to buy.
 */
public abstract class ComponentListener {

    /**
     * Told when the user may go on with what the prompt stood in front of.
     */
    public interface ComponentCallback {
        void onProceed();
    }

    /**
     * A ComponentCallback that is also told when the user turns the prompt down.
     */
    public interface CancelableCallback extends ComponentCallback {
        void onCancel();
    }

    /**
     * Told which way a style was chosen.
     */
    public interface Callback {
        void onSelected();

        void onFlagged();
    }

    public abstract void onActivityAction(BaseActivity activity, int packId, int itemId, ComponentCallback listener);

    public abstract void onDialogAction(Activity activity, BillingProvider provider, int packId, int itemId, ComponentCallback listener);

    public void onPurchaseAction(Activity activity, BillingProvider provider, ComponentCallback listener) {
    }
}
