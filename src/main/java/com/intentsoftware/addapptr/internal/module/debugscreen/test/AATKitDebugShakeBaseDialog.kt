/*
 * Builds the text of a bottom-sheet debug dialog from an AATKitDebugInfo snapshot, filtered by an
 * optional AATKitDebugScreenConfiguration. Each create…HtmlInfoObject method returns its own
 * StringBuilder of HTML fragments for one section: base, home, consent, libraries or placements.
 * Every shown line ends in "<br>". Subclasses combine these builders, optionally prefixing the
 * base section via createInfoObjectWithBase, and render them into a TextView through setHtmlText.
 * The two list builders instead turn placement data into ItemModel rows. A null configuration
 * makes every flag check false, so only the always-present version lines appear.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.intentsoftware.addapptr.AATKitDebugScreenConfiguration
import com.ixlevia.posters.R
import com.intentsoftware.addapptr.internal.Version
import com.intentsoftware.addapptr.internal.http.AdRequestParams
import com.intentsoftware.addapptr.internal.module.debugscreen.AATKitDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.DebugScreenHelper
import com.intentsoftware.addapptr.internal.module.debugscreen.PlacementDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.ItemModel
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.PlacementDebugInfoViewModel
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.TextViewModel

/**
 * The configuration is nullable and is read with safe calls everywhere. A missing configuration
 * therefore hides each optional section rather than failing.
 */
open class AATKitDebugShakeBaseDialog(
    context: Context,
    val configuration: AATKitDebugScreenConfiguration?,
    val debugInfoObject: AATKitDebugInfo,
) : BottomSheetDialog(context, R.style.AATKitAppBottomSheetDialogTheme) {

    /**
     * AATKit and Android SDK versions are always written. App ID and test-mode lines depend on
     * their configuration flags.
     */
    protected fun createBaseHtmlInfoObject(): StringBuilder {
        val builder = StringBuilder()
        builder.append("<b>AATKit Version: </b>").append(Version.FULL_NAME).append("<br>")
        builder.append("<b>Android Version: </b>").append(Build.VERSION.SDK_INT).append("<br>")

        // App ID
        if (configuration?.showBundleId == true) {
            builder.append("<b>App ID: </b>").append(AdRequestParams.getAppID()).append("<br>")
        }
        // Test mode
        if (configuration?.showTestMode == true) {
            // testBundleID
            if (debugInfoObject.testBundleId != null) {
                builder.append("<b>Using test bundle: </b>").append(debugInfoObject.testBundleId).append("<br>")
            } else if ((debugInfoObject.testId == null || debugInfoObject.testId?.toInt() != 0) && debugInfoObject.testId != null) {
                builder.append("<b>Using test ID: </b>").append(debugInfoObject.testId?.toInt()).append("<br>")
            } else {
                builder.append("<b>Live Mode</b><br>")
            }
        }
        return builder
    }

    /**
     * Missing consent values are printed as the literal text "null" rather than being omitted.
     * This keeps all three lines present whenever showConsent is on.
     */
    protected fun createConsentHtmlInfoObject(): StringBuilder {
        val builder = StringBuilder()
        if (configuration?.showConsent == true) {
            builder.append("<b>Consent type: </b>").append(
                debugInfoObject.consentType ?: "null",
            ).append("<br>")
            builder.append("<b>Used CMP: </b>").append(
                debugInfoObject.usedConsent ?: "null",
            ).append("<br>")
            builder.append("<b>Consent string version: </b>").append(
                debugInfoObject.consentStringVersion ?: "null",
            ).append("<br>")
        }
        return builder
    }

    /**
     * Repeats the base section and then adds the advertising ID and device type. A missing
     * advertising ID prints "Unavailable".
     */
    protected fun createHomeHtmlInfoObject(): StringBuilder {
        val builder = StringBuilder()
        builder.append("<b>AATKit Version: </b>").append(Version.FULL_NAME).append("<br>")
        builder.append("<b>Android Version: </b>").append(Build.VERSION.SDK_INT).append("<br>")

        // App ID
        if (configuration?.showBundleId == true) {
            builder.append("<b>App ID: </b>").append(AdRequestParams.getAppID()).append("<br>")
        }
        // Test mode
        if (configuration?.showTestMode == true) {
            // testBundleID
            if (debugInfoObject.testBundleId != null) {
                builder.append("<b>Using test bundle: </b>").append(debugInfoObject.testBundleId).append("<br>")
            } else if ((debugInfoObject.testId == null || debugInfoObject.testId?.toInt() != 0) && debugInfoObject.testId != null) {
                builder.append("<b>Using test ID: </b>").append(debugInfoObject.testId?.toInt()).append("<br>")
            } else {
                builder.append("<b>Live Mode</b><br>")
            }
        }
        // showAdvertisingID
        if (configuration?.showAdvertisingId == true) {
            builder.append("<b>Advertising ID: </b>").append(debugInfoObject.advertisingId ?: "Unavailable").append("<br>")
        }
        // showDeviceType
        if (configuration?.showDeviceType == true) {
            // This last line has no trailing "<br>", unlike the other lines. Anything appended
            // after this builder needs its own line break.
            builder.append("<b>Device type: </b>").append(debugInfoObject.deviceType)
        }
        return builder
    }

    /**
     * Wraps the fragments in an XML-declared html/body document before parsing. On API 24 (N) and
     * above it uses the compact mode overload, and on older devices the three-argument form. Both
     * calls pass no image getter and no tag handler.
     */
    protected fun createHtmlFromTest(text: StringBuilder): Spanned {
        val textString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body>$text</body></html>"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(textString, Html.FROM_HTML_MODE_COMPACT, null, null)
        } else {
            Html.fromHtml(textString, null, null)
        }
    }

    /**
     * Base section first, then an extra "<br>" after the base's own trailing break, giving a blank
     * line before the caller's section.
     */
    protected fun createInfoObjectWithBase(infoObject: StringBuilder): StringBuilder {
        val builderWithBase = StringBuilder()
        builderWithBase.append(createBaseHtmlInfoObject()).append("<br>").append(infoObject)
        return builderWithBase
    }

    /**
     * Each of the five network groups is written only when its flag is on and its list is
     * non-empty. Every group after the first starts with "<br>" to leave a blank line between
     * groups. If the available-networks group is skipped, the output therefore begins with a
     * break.
     */
    protected fun createLibrariesHtmlInfoObject(): StringBuilder {
        val builder = StringBuilder()
        if (configuration?.showAvailableNetworks == true) {
            if (debugInfoObject.availableAdNetworks.isNotEmpty()) {
                builder.append("<b>Available networks:</b>").append("<br>")
                for (ad in debugInfoObject.availableAdNetworks) {
                    builder.append(ad.toString()).append("<br>")
                }
            }
        }
        if (configuration?.showDisabledNetworks == true) {
            if (debugInfoObject.disabledAdNetworks.isNotEmpty()) {
                builder.append("<br><b>Networks disabled from code:</b>").append("<br>")
                for (ad in debugInfoObject.disabledAdNetworks) {
                    builder.append(ad.toString()).append("<br>")
                }
            }
        }
        if (configuration?.showRemovedNetworkSDKs == true) {
            if (debugInfoObject.removedAdNetworks.isNotEmpty()) {
                builder.append("<br><b>Networks with removed SDKs:</b>").append("<br>")
                for (ad in debugInfoObject.removedAdNetworks) {
                    builder.append(ad.toString()).append("<br>")
                }
            }
        }
        if (configuration?.showUnsupportedNetworks == true) {
            if (debugInfoObject.unsupportedAdNetworks.isNotEmpty()) {
                builder.append("<br><b>Networks not supported on this device:</b>").append("<br>")
                for (ad in debugInfoObject.unsupportedAdNetworks) {
                    builder.append(ad.toString()).append("<br>")
                }
            }
        }
        if (configuration?.showExtraSDKs == true) {
            if (debugInfoObject.extraSDKs.isNotEmpty()) {
                builder.append("<br><b>Extra SDKs:</b>").append("<br>")
                for (ad in debugInfoObject.extraSDKs) {
                    // Extra SDK entries are appended directly instead of through toString() like
                    // the network entries above.
                    builder.append(ad).append("<br>")
                }
            }
        }
        return builder
    }

    /**
     * Makes one PlacementDebugInfoViewModel row per history entry, labelled with that entry's
     * network name. A null history yields an empty list.
     */
    protected fun createPlacementFromPlacementDebugInfo(placeDebugInfo: PlacementDebugInfo): ArrayList<ItemModel> {
        val placementHistoryList = arrayListOf<ItemModel>()
        placeDebugInfo.placementHistory?.forEach {
            val placementInfo = it
            val placementHistoryInfo = PlacementDebugInfoViewModel(
                placementInfo.networkName,
                placementInfo,
            )
            placementHistoryList.add(placementHistoryInfo)
        }
        return placementHistoryList
    }

    protected fun createPlacementsHtmlInfoObject(): StringBuilder {
        val builder = StringBuilder()
        // The whole section, header included, depends on one flag. With the flag on and no
        // placements, only the "Currently loaded ads" header is written.
        if (configuration?.showLoadedAndLoadingAds == true) {
            builder.append("<b>Currently loaded ads: </b>").append("<br>")
            for (placeInfo in debugInfoObject.placementDebugInfo) {
                if (placeInfo.placementType.isNotEmpty()) builder.append("Placement: ").append(placeInfo.placementType).append("<br>")
                builder.append("\t Placement Name: ").append(placeInfo.placementName).append("<br>")
                // Frequency Capping
                val frequencyCappingDebugInfo = placeInfo.activeFrequencyCapping
                if (frequencyCappingDebugInfo != null) {
                    // The capping description uses "\n" line breaks, which HTML parsing would
                    // ignore. They are converted to "<br>" so each cap keeps its own line.
                    builder.append("\t Active Frequency Capping: ")
                        .append(
                            DebugScreenHelper.describeFrequencyCapping(
                                frequencyCappingDebugInfo,
                            ).replace("\n", "<br>"),
                        )
                        .append("<br>")
                }

                // Zero is treated as "not set", so a 0 reload interval hides the line entirely.
                if (placeInfo.bannerAutoReloadInterval != 0L) {
                    builder.append("\t Banner AutoReload Interval: ").append(placeInfo.bannerAutoReloadInterval)
                        .append("<br>")
                }
                // Remaining time is only meaningful alongside an initial delay, so it is shown
                // only when the delay is non-zero. A delay of 0 hides both lines even if
                // remainingTime is non-zero.
                if (placeInfo.initialDelay != 0L) {
                    builder.append("\t Initial delay: ").append(placeInfo.initialDelay).append("<br>")
                    builder.append("\t\t Remaining time: ").append(placeInfo.remainingTime).append("<br>")
                }

                builder.append("\t Is ad quality enabled: ").append(placeInfo.isAdQualityActive).append("<br>")
                if (placeInfo.loadedAdsNetworkName.isNotEmpty()) builder.append("\t Loaded ads: ").append(placeInfo.loadedAdsNetworkName).append("<br>")
                builder.append("\t Is loading new ad: ").append(placeInfo.isLoadingNewAd).append("<br>")
                if (placeInfo.lastShownAdNetworkName?.isNotEmpty() == true) builder.append("\t Last shown ad network name: ").append(placeInfo.lastShownAdNetworkName).append("<br>")

                val adsAttached = placeInfo.adsAttachedToLayout
                if (!adsAttached.isNullOrEmpty()) {
                    builder.append("\t Ads attached to layout: ")
                    // joinToString with no separator argument uses ", ". For example, two attached
                    // ads become "A, B", using each ad's network enum name.
                    val networkNames = adsAttached.joinToString { ad -> ad.config.network.name }
                    builder.append(networkNames).append("<br>")
                }
            }
        }
        return builder
    }

    /**
     * Makes one TextViewModel row per current placement, titled by its placementName and carrying
     * the full PlacementDebugInfo for later use by the row.
     */
    protected fun createPlacementsList(): List<ItemModel> {
        val currentPlacementsList = arrayListOf<ItemModel>()
        debugInfoObject.placementDebugInfo.forEach {
            val placementInfo = it
            val placementHistoryInfo = TextViewModel(
                placementInfo.placementName,
                placementInfo,
            )
            currentPlacementsList.add(placementHistoryInfo)
        }
        return currentPlacementsList
    }

    /**
     * Parses the builder through createHtmlFromTest and assigns the resulting Spanned. The text is
     * then made selectable so users can copy IDs and other values from the dialog.
     */
    protected fun TextView.setHtmlText(debugInfo: StringBuilder) {
        val htmlText = createHtmlFromTest(debugInfo)
        text = htmlText
        setTextIsSelectable(true)
    }
}
