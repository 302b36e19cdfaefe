/*
 * Requests a native ad and turns the response into an RTBNativeAd for loadListener. The
 * constructor initializes the SDK and attaches an AdListener to a single AdRequestLoader.
 * loadConfiguration wraps that loader and a configuration in a LoadRequestCallback, which either
 * runs at once or waits in SdkReadiness.pendingCallbacks. On a response, price macros are filled
 * in, bid details are gathered and parseNativeAd reads the markup as JSON. A parse failure is
 * reported to loadListener as a load failure.
 */
package app.ads

import android.content.Context
import android.content.pm.PackageManager
import app.core.LogTagProvider
import app.core.SdkInitializer
import app.core.SdkLog
import app.loader.AdListener
import app.loader.AdRequestLoader
import app.startup.SdkReadiness
import com.rtb.sdk.RTBBidInfo
import com.rtb.sdk.RTBNativeAd
import com.rtb.sdk.RTBNativeAdLoadDelegate
import com.rtb.sdk.request.LoadRequestCallback
import com.rtb.sdk.response.RtbAdResponse
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

/**
 Loads a native ad and parses the response into an RTBNativeAd, reporting load success or failure to loadListener
 */
class NativeAdLoader @Throws(PackageManager.NameNotFoundException::class, IOException::class) constructor(
	context: Context,
	val loadListener: RTBNativeAdLoadDelegate
) {
	companion object {
		/**
		 * Passed as the network name in every success and failure callback.
		 */
		private val companyName: String
			get() = "ExampleNetwork"
	}

	private val logTag = LogTagProvider { "RTBNativeAdLoader" }

	private val loader = AdRequestLoader()

	init {
		// an RTBNativeAd is only reported as received when the response can be parsed, otherwise the failure is forwarded to loadListener
		val listener = object : AdListener {
			override fun onError(errorMessage: String) {
				if (SdkLog.isLoggable(3)) {
					SdkLog.write(3, SdkLog.format(logTag, "Native ad failed to load with error: $errorMessage"))
				}
				loadListener.nativeAdDidFailToReceiveAd(errorMessage, companyName)
			}

			override fun onAdLoaded(response: RtbAdResponse) {
				response.run {
					// Every ${AUCTION_PRICE} macro is replaced by the price's toString, so a price
					// of 1.5 puts 1.5 into the markup and into any non-null impression or click
					// URL.
					this.markup = this.markup.replace("\${AUCTION_PRICE}", this.price.toString())
					this.impressionUrl = this.impressionUrl?.replace("\${AUCTION_PRICE}", this.price.toString())
					this.clickUrl = this.clickUrl?.replace("\${AUCTION_PRICE}", this.price.toString())
				}
				// A missing bidId is sent as an empty string, and the other fields are copied as
				// they are.
				val bidInfo = RTBBidInfo(
					price = response.price,
					bidId = response.bidId ?:"",
					creativeId = response.creativeId,
					priceEncrypted = response.priceEncrypted
				)
				if (SdkLog.isLoggable(3)) {
					SdkLog.write(3, SdkLog.format(logTag, "Native ad did load with bid: $bidInfo"))
				}
				// The response's click and impression URLs go first in the tracker lists, ahead of
				// the trackers read from the markup.
				val ad = parseNativeAd(response.markup, response.clickUrl, response.impressionUrl)
				if (ad != null) {
					loadListener.nativeAdDidReceiveAd(ad, bidInfo, companyName)
				} else {
					loadListener.nativeAdDidFailToReceiveAd("Failed to parse native ad response", companyName)
				}
			}
		}

		SdkInitializer.initialize(context.applicationContext)
		loader.listener = listener
	}

	// parses the native ad JSON in bundle into a <CODE>RTBNativeAd</CODE>, returns null if parsing fails
	private fun parseNativeAd(bundle: String, adKey: String?, imprtrackerString: String?): RTBNativeAd? {
		// Any exception returns null, whether from a missing link, url, clicktrackers,
		// imptrackers, assets or id field or from markup that is not a JSON object.
		try {
			val clickTrackers = ArrayList<String>()
			val impressionTrackers = ArrayList<String>()
			if (adKey != null) clickTrackers.add(adKey)
			if (imprtrackerString != null) impressionTrackers.add(imprtrackerString)
			// parse response
			val nativeAdJson = JSONObject(JSONTokener(bundle))
			// link
			val linkObject = nativeAdJson.getJSONObject("link")
			val adUrl = linkObject.getString("url")
			// clicktrackers
			val clickTrackersArray = linkObject.getJSONArray("clicktrackers")
			for (i in 0 ..< clickTrackersArray.length()) {
				clickTrackers.add(clickTrackersArray.getString(i))
			}
			// imptrackers
			val impTrackersArray = nativeAdJson.getJSONArray("imptrackers")
			for (i in 0 ..< impTrackersArray.length()) {
				impressionTrackers.add(impTrackersArray.getString(i))
			}
			// assets
			var title: String? = null
			var iconUrl: String? = null
			var imageUrl: String? = null
			var callToActionText: String? = null
			var advertiserText: String? = null
			var starRatingNumeric: Int? = null
			var bodyText: String? = null
			val assets = nativeAdJson.getJSONArray("assets")
			for (i in 0 ..< assets.length()) {
				val asset = assets.getJSONObject(i)
				// Asset ids other than 1, 2, 3, 4, 5, 7 and 8 are skipped, and a repeated id
				// overwrites the earlier value.
				when (asset.getInt("id")) {
					// A missing inner object leaves the field null, but an inner object without
					// its text, url or value key throws and fails the whole parse.
					1 -> title = asset.optJSONObject("title")?.getString("text")
					2 -> imageUrl = asset.optJSONObject("img")?.getString("url")
					3 -> iconUrl = asset.optJSONObject("img")?.getString("url")
					4 -> callToActionText = asset.optJSONObject("data")?.getString("value")
					// A value that is not a whole number, such as 4.5, gives a null rating instead
					// of an error.
					5 -> starRatingNumeric = asset.optJSONObject("data")?.getString("value")?.toIntOrNull()
					7 -> advertiserText = asset.optJSONObject("data")?.getString("value")
					8 -> bodyText = asset.optJSONObject("data")?.getString("value")
				}
			}
			return RTBNativeAd(
				title,
				advertiserText,
				callToActionText,
				imageUrl,
				iconUrl,
				starRatingNumeric,
				bodyText,
				adUrl,
				clickTrackers,
				impressionTrackers
			)
		} catch (e: Exception) {
			if (SdkLog.isLoggable(3)) {
				SdkLog.writeWithThrowable(3, SdkLog.format(logTag, "Native ad failed to parse assets"), e)
			}
			return null
		}
	}

	// load a native ad for a configuration of the NativeAdConfiguration placementId and bundleId
	// @param: configuration for a native ad passed to the nativead loader
	fun loadConfiguration(configuration: NativeAdConfiguration) {
		val callback = LoadRequestCallback(loader, configuration)
		// runs the request now if the SDK is ready, otherwise queues it
		synchronized(SdkReadiness) {
			// The readiness check and the enqueue hold the same lock on SdkReadiness, so
			// initialized cannot change between them for code that takes that lock.
			if (SdkReadiness.initialized) {
				callback.invoke()
			} else {
				SdkReadiness.pendingCallbacks.add(callback)
			}
		}
	}
}
