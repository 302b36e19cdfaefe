/*
 * A ComponentListener whose activity and dialog actions do nothing, so the given ComponentCallback
 * is never invoked.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

import app.billing.BillingProvider;

public class EmptyComponentListener extends ComponentListener {
    @Override
    public void onActivityAction(BaseActivity activity, int requestCode, int resultCode, ComponentCallback cb) {
    }

    @Override
    public void onDialogAction(Activity activity, BillingProvider provider, int requestCode, int resultCode, ComponentCallback cb) {
    }
}
