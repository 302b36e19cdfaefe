/*
 * Defers the opening of a subscription dialog. The constructor stores fourteen arguments:
 * resources, display strings, the activity, the billing provider, a pack id and a done listener.
 * run passes them in the same order to the static PurchaseDialogs.openSubscriptionDialog. Because
 * the fields are final, the call uses the references stored when the runnable was built, not any
 * values set later.
 */
package com.ixlevia.posters.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.ixlevia.photostudio.visual.components.ColorPickerLauncher;

import app.billing.BillingProvider;

public final class ComponentRunnable implements Runnable {
	public final int resId;
	public final String[] features;
	public final Resources resources;
	public final String title;
	public final String monthlyPrice;
	public final String yearlyPrice;
	public final String trialText;
	public final Activity activity;
	public final String priceText;
	public final String buttonText;
	public final PurchaseDialogs dialogs;
	public final BillingProvider billingAware;
	public final int packId;
	public final ColorPickerLauncher.OnDoneListener listener;

	public ComponentRunnable(int resId, String[] features, Resources resources, String title, String monthlyPrice, String yearlyPrice, String trialText, Activity activity, String priceText, String buttonText, PurchaseDialogs dialogs, BillingProvider billingAware, int packId, ColorPickerLauncher.OnDoneListener listener) {
		this.resId = resId;
		this.features = features;
		this.resources = resources;
		this.title = title;
		this.monthlyPrice = monthlyPrice;
		this.yearlyPrice = yearlyPrice;
		this.trialText = trialText;
		this.activity = activity;
		this.priceText = priceText;
		this.buttonText = buttonText;
		this.dialogs = dialogs;
		this.billingAware = billingAware;
		this.packId = packId;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// The dialogs instance is passed as an ordinary argument because the called method is
		// static and has no receiver of its own.
		PurchaseDialogs.openSubscriptionDialog(resId, features, resources, title, monthlyPrice, yearlyPrice, trialText, activity, priceText, buttonText, dialogs, billingAware, packId, listener);
	}
}
