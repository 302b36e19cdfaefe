/*
 * Lifecycle listener that tells an ad's interaction delegate when an activity resumes after the
 * ad; only onActivityResumed does anything.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.rtb.sdk.RTBNativeAd

class NativeAdResumeCallbacks(val ad: RTBNativeAd) : Application.ActivityLifecycleCallbacks {
	override fun onActivityPaused(activity: Activity) {
	}

	override fun onActivityStarted(activity: Activity) {
	}

	override fun onActivityDestroyed(activity: Activity) {
	}

	override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
	}

	override fun onActivityStopped(activity: Activity) {
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
	}

	/**
	 * It unregisters itself before notifying, so only the first resume reports, but if
	 * applicationContext is not an Application it stays registered.
	 */
	override fun onActivityResumed(activity: Activity) {
		(activity.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(this)
		ad.interactionDelegate?.nativeAdDidResumeAfterAd(ad, RTBNativeAd.networkNameOf(ad))
	}
}
