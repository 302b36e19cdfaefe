/*
 * Base activity that wires shared services for its subclasses. It attaches to PackInstallManager
 * in onCreate and onResume, registers with EventBus between onStart and onStop, and reports pause
 * and resume to ActivityTracker. Download events from the bus are sent, by type, to hooks that
 * subclasses override. Extra UI state goes into a process-wide temporary store keyed by the class
 * simple name when state is saved, and is merged back into the saved bundle in onCreate. The
 * billing manager is created lazily by the overridable initBillingManager, and is created again
 * after recreation if one existed before.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.utils.ActivityTracker;
import com.ixlevia.photostudio.utils.ThemeManager;
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import com.ixlevia.photostudio.visual.components.PackElement;
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment;

import app.billing.BillingProvider;
import app.context.StudioLib;
import app.listeners.PositionListener;
import app.packs.install.PackInstallManager;
import com.ixlevia.posters.R;

import org.greenrobot.eventbus.EventBus;

import events.DownloadEvent;
import events.DownloadFinishedEvent;
import events.FontDownloadEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity implements AddOnsDirectAction, PackInstallManager.InstallStatusListener, PositionListener, BillingProvider {

	private final long createdAt = System.currentTimeMillis();
	private ProgressDialogFragment progressDialog;
	protected PackInstallManager contentManager;
	protected BillingManager billingManager;

	/*
   * Position passed with the OPERATION_POSITION extra of the start intent (-1 if the extra is absent)
   */
	protected int operationPosition = -1;

	protected int lastOperationPosition = -1;

	protected void saveState(Bundle outState) {
		saveStateFor(getClass().getSimpleName(), outState);
	}

	/**
	 * A null bundle stores nothing. The default getExtraState returns null, so the base class
	 * saves extra state only when a subclass overrides it.
	 */
	protected void saveStateFor(String tag, Bundle outState) {
		if (outState != null) {
			StudioLib.getUITempStateStore().put(tag, outState);
		}
	}

	/**
	 * Called only when onCreate finds no progress dialog restored by the fragment manager.
	 */
	protected ProgressDialogFragment createProgressDialog() {
		return new ProgressDialogFragment();
	}

	/**
	 * Sent to the add-ons screen as the DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD extra.
	 */
	protected boolean shouldDismissOnDownload() {
		return true;
	}

	public PackInstallManager getContentManager() {
		return contentManager;
	}

	@Nullable
	protected Bundle getExtraState() {
		return null;
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Logs only when LOG_OPEN_SAVE is enabled and the activity was not started with
	 * OPERATION_POSITION. Non-premium users also get a premium value, which is "true" when they
	 * own at least one pack; logSave differs only in its event value.
	 */
	protected void logOpen(@NonNull String type) {
		if (StudioLib.getRemoteConfig().getBoolean("LOG_OPEN_SAVE")) {
			if (!getIntent().hasExtra("OPERATION_POSITION")) {
				Map<String, String> logParams = new HashMap<>();
				logParams.put("event", "open");
				logParams.put("operation", type);
				if (!StudioLib.isPremium()) {
					logParams.put("premium", StudioLib.getPacksStore().hasNoPurchasedPacks() ? "false": "true");
				}
				StudioLib.logEventMap("LogOpenSave", logParams);
			}
		}
	}

	protected void logSave(@NonNull String type) {
		if (StudioLib.getRemoteConfig().getBoolean("LOG_OPEN_SAVE")) {
			if (!getIntent().hasExtra("OPERATION_POSITION")) {
				Map<String, String> logParams = new HashMap<>();
				logParams.put("event", "save");
				logParams.put("operation", type);
				if (!StudioLib.isPremium()) {
					logParams.put("premium", StudioLib.getPacksStore().hasNoPurchasedPacks() ? "false": "true");
				}
				StudioLib.logEventMap("LogOpenSave", logParams);
			}
		}
	}

	protected void onDownloadStarted(DownloadEvent e) {
	}

	protected void onDownloadPaused(DownloadEvent e) {
	}

	protected void onDownloadFailed(DownloadEvent e) {
		if (progressDialog.isShowing()) {
			dismissProgressDialog();
		}
	}

	protected void onDownloadCompleted(DownloadEvent e) {
	}

	public void onFontsDownloaded(int fontId) {
	}

	/**
	 * The tab also serves as the request code, so onActivityResult receives the tab number.
	 * Content types are sent only when the array is non-empty.
	 */
	public void startAddOnsActivity(int tab, int[] addOnType) {
		Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
		intent.putExtra("tab", tab);
		intent.putExtra("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", shouldDismissOnDownload());
		if (addOnType != null && addOnType.length > 0) {
			intent.putExtra("CONTENT_TYPE_FOR_SHOWING", addOnType);
		}
		startActivityForResult(intent, tab);
	}

	/*
   * implements AddOnsDirectAction.downloadOrBuyAction
   */
	@Override
	public void downloadOrBuyAction(PackElement packElement) {
		// The pack dialog opens only for a pack that is neither downloading nor installed, and
		// showPackDialog may return null.
		if (!packElement.isDownloading() && !packElement.getPack().isInstalled()) {
			PackContentDialog dialog = contentManager.showPackDialog(packElement);
			if (dialog != null) {
				dialog.setDismissOnSuccessfulDownload(true);
			}
		}
	}

	/*
   * implements AddOnsDirectAction.removeAction
   */
	@Override
	public void removeAction(PackElement packElement) {
	}

	protected void registerEventBus() {
		EventBus.getDefault().register(this);
	}

	protected void restoreState(Bundle inState) {
		restoreStateFor(getClass().getSimpleName(), inState);
	}

	/**
	 * The stored bundle is merged into the saved state and then removed, so it is restored once.
	 * On a fresh start inState is null and the stored entry is kept.
	 */
	protected void restoreStateFor(String tag, Bundle inState) {
		if (inState != null) {
			Bundle state = StudioLib.getUITempStateStore().get(tag);
			if (state != null) {
				inState.putAll(state);
				StudioLib.getUITempStateStore().remove(tag);
			}
		}
	}

	protected void showOperationTitle(int titleResId) {
		TextView titleView = (TextView) findViewById(R.id.operation_title);
		if (titleView == null) {
			return;
		}
		applyOperationTitle(titleView, titleResId);
	}

	protected void applyOperationTitle(@NonNull TextView titleView, int titleResId) {
		// The title is shown only when the remote flag SHOW_OPERATION_TITLE is on; otherwise the
		// view is hidden.
		if (!StudioLib.getRemoteConfig().getBoolean("SHOW_OPERATION_TITLE")) {
			titleView.setVisibility(View.GONE);
			return;
		}
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(titleResId);
	}

	/**
	 * Implements PackInstallManager.InstallStatusListener.onInstallFinished.
	 */
	@Override
	public void onInstallFinished(PackElement packElement) {
 }

	/**
	 * Implements PackInstallManager.InstallStatusListener.onUninstallFinished.
	 */
	@Override
	public void onUninstallFinished(PackElement packElement) {
	}

	/**
	 * Implements PackInstallManager.InstallStatusListener.onError.
	 */
	@Override
	public void onError(PackElement packElement) {
	}

  /**
   * Initializes the billing manager
   */
  protected void initBillingManager() {
  }

	@Override
	public void onPositionChanged(int pos) {
	}

	public void showProgressDialog() {
			progressDialog.show(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public final void onDownloadEvent(DownloadEvent e) {
		// Types 1 to 4 map to started, paused, completed and failed, and any other type is
		// ignored. The method is final, so subclasses react through the hooks.
		switch (e.getType()) {
			case 1:
				onDownloadStarted(e);
				break;
			case 2:
				onDownloadPaused(e);
				break;
			case 3:
				onDownloadCompleted(e);
				break;
			case 4:
				onDownloadFailed(e);
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadEventFinished(DownloadFinishedEvent e) {

	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadEventFinished(FontDownloadEvent e) {
		// Only the "Fonts" content type, compared without case, closes the progress dialog and
		// passes the event's pack id as the font id.
		if ("Fonts".equalsIgnoreCase(e.getContentType())) {
			dismissProgressDialog();
			onFontsDownloaded(e.getPackId());
		}
	}

	protected void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		// The activity is detached from the tracker before super.onPause, and onResume attaches it
		// again after super.onResume.
		ActivityTracker.onPause(this);
		ActivityTracker.detach(this);
		ActivityTracker.release(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		contentManager = PackInstallManager.attachActivity(this);
		ActivityTracker.onResume(this);
		ActivityTracker.attach(this);

		// Non-premium users have their purchases queried again on every resume, but only once
		// billing is ready.
		if (!StudioLib.isPremium() && billingManager != null && billingManager.isReady()) {
			billingManager.queryPurchases();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records whether a billing manager existed, so onCreate can restart it after recreation.
		outState.putBoolean("FORCE_START_BILLING_MANAGER", billingManager != null);
		saveState(getExtraState());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop delivers bus events only while the
		// activity is started.
		registerEventBus();
	}

	@Override
	protected void onStop() {
		unregisterEventBus();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before super.onDestroy, and billing disconnects
		// afterwards.
		dismissProgressDialog();
		progressDialog = null;

		super.onDestroy();
		if (billingManager != null) {
			billingManager.disconnect();
		}
	}

	static {
		// Runs once, when the class loads, so AppCompat can load vector drawables from resources
		// in every subclass.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Nullable
  @Override
  public BillingManager getBillingManager() {
    // The base initBillingManager is empty, so this returns null unless a subclass assigns the
    // field.
    if (billingManager == null) {
      initBillingManager();
    }
    return billingManager;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded to billing only when a manager exists and is ready.
    if (billingManager != null && billingManager.isReady()) {
      billingManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // The theme is applied before super.onCreate, so it is in place when the window is created and
    // views are restored.
    ThemeManager.applyCurrentTheme(this);
    super.onCreate(savedInstanceState);
    operationPosition = getIntent().getIntExtra("OPERATION_POSITION", -1);
    contentManager = PackInstallManager.attachActivity(this);
    if (savedInstanceState != null) {
      // On recreation the fragment manager has already restored the progress dialog, so the
      // existing fragment is reused under its tag.
      progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
    }

    if (progressDialog == null) {
      progressDialog = createProgressDialog();
    }

    // Extra state is merged before billing starts. Billing starts only if the saved flag shows
    // that a manager existed before the configuration change.
    restoreState(savedInstanceState);
    // will be started after layout recovery if it was started before the configuration change
    if (savedInstanceState != null && savedInstanceState.getBoolean("FORCE_START_BILLING_MANAGER")) {
      initBillingManager();
    }
  }
}
