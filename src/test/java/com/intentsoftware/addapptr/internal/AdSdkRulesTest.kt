/*
 * Robolectric tests of several SDK rules, each checked through its public entry point: the TCF
 * decoder reading the last-updated field from a hand-built consent string, the merge of placement
 * and server keywords under a network whitelist, the filter that picks a placement's ad configs,
 * the query a DFP VAST ad builds, and the insertion notices of the debug list adapter. Some tests
 * write static SDK state (server keywords, the targeting whitelist, the consent flag), and
 * resetSdkState puts it back so the tests can run in any order.
 */
package com.intentsoftware.addapptr.internal

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.recyclerview.widget.RecyclerView
import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.AdType
import com.intentsoftware.addapptr.BannerPlacementSize
import com.intentsoftware.addapptr.BannerSize
import com.intentsoftware.addapptr.VASTRequestParameters
import com.intentsoftware.addapptr.internal.ad.Ad
import com.intentsoftware.addapptr.internal.ad.vast.DFPVASTAd
import com.intentsoftware.addapptr.internal.config.AdConfig
import com.intentsoftware.addapptr.internal.module.AdvertisingIdHelper
import com.intentsoftware.addapptr.internal.module.GlobalTargetingInformation
import com.intentsoftware.addapptr.internal.module.TargetingInformation
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.AATKitDebugShakeAdapter
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.TypeOfItems
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.ItemModel
import com.intentsoftware.addapptr.internal.tcfdecoder.decoder.TCStringDecoder
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the AATKit SDK parts in the tree: TCF consent date, targeting merge, configs, DFP VAST request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdSdkRulesTest {

    /**
     * These are static fields, which keep their values from one test to the next unless they are
     * reset here after each test.
     */
    @After
    fun resetSdkState() {
        GlobalTargetingInformation.keywordTargetingFromServer = null
        AdController.networkWhitelistForTargeting.clear()
        ConsentHelper.consentRequired = false
    }

    /** A TCF v2 core segment: version (6 bits), created (36), last updated (36), then zero bits. */
    private fun tcString(lastUpdatedDeciseconds: Long): String {
        // Bits are collected as '0'/'1' characters, most significant first, and are turned into
        // bytes only at the end.
        val bits = StringBuilder()
        // Writes value in binary, left-padded with zeros to width bits; e.g. put(2, 6) appends
        // 000010.
        fun put(value: Long, width: Int) = bits.append(value.toString(2).padStart(width, '0'))
        put(2, 6)
        put(15_000_000_000L, 36)
        put(lastUpdatedDeciseconds, 36)
        // The fields end at bit 6+36+36 = 78; zeros fill up to 104 bits, so the 13 whole bytes
        // below divide evenly.
        while (bits.length < 13 * 8) bits.append('0')
        // Each 8-character group parses as 0..255; toByte keeps the low 8 bits, so 11000000 (192)
        // becomes -64 with the same bit pattern.
        val bytes = ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        // URL-safe base64 with no padding or line breaks turns 13 bytes into 18 characters; the
        // segment after the dot is not read by the test.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".YAAAAAAAAAAA"
    }

    @Test
    fun tcfLastUpdatedIsReadFromTheCoreSegment() {
        // A 36-bit field of deciseconds: 16_987_654_321 is below 2^36 (68_719_476_736), so it fits
        // the fixed width.
        val lastUpdated = 16_987_654_321L
        // Deciseconds times 100 give milliseconds: 1_698_765_432_100 ms since the epoch.
        assertEquals(Date(lastUpdated * 100), TCStringDecoder.getLastUpdated(tcString(lastUpdated)))
        // too short for the field, or not base64 at all
        assertNull(TCStringDecoder.getLastUpdated("CPc"))
        // Characters outside the base64 alphabet also give null rather than an exception.
        assertNull(TCStringDecoder.getLastUpdated("#%&"))
    }

    /**
     * An anonymous Ad whose only state is a banner config; its network is what the whitelist check
     * below depends on.
     */
    private fun ad(network: AdNetwork) = object : Ad() {}.apply { config = AdConfig(network, AdType.BANNER) }

    @Test
    fun placementKeywordsMergeWithServerKeywordsUnlessTheNetworkIsNotWhitelisted() {
        val placement = TargetingInformation(mapOf("a" to listOf("x")), null, null, null)
        GlobalTargetingInformation.keywordTargetingFromServer = mapOf("a" to listOf("y"), "b" to listOf("z"))
        val manager = PlacementTargetingInformationManager(placement)

        // With true, keys in both maps are combined placement-first: a -> [x] plus a -> [y] gives
        // [x, y], and b, known only to the server, is added.
        val merged = manager.extractTargetingInfo(ad(AdNetwork.DFP), true)!!
        assertEquals(mapOf("a" to listOf("x", "y"), "b" to listOf("z")), merged.keywordTargetingMap)
        // With false, the placement's own object comes back unchanged, not a merged copy.
        assertSame(placement, manager.extractTargetingInfo(ad(AdNetwork.DFP), false))

        // a whitelist without DFP drops all keywords; with no content URLs nothing is left
        AdController.networkWhitelistForTargeting.add(AdNetwork.ADMOB)
        assertNull(manager.extractTargetingInfo(ad(AdNetwork.DFP), true))
    }

    /**
     * A concrete banner placement named "Banner" at 320x53; the flag decides whether configs with
     * no placement name are accepted.
     */
    private class StickyBanner(acceptsGeneralRules: Boolean) :
        ClassicBannerPlacementAbstract("Banner", BannerPlacementSize.Banner320x53, acceptsGeneralRules)

    @Test
    fun placementTakesConfigsOfItsTypeSizeAndName() {
        val own = AdConfig(AdNetwork.DFP, AdType.BANNER, "Banner", setOf(BannerPlacementSize.Banner320x53))
        val general = AdConfig(AdNetwork.ADMOB, AdType.BANNER, null, setOf(BannerPlacementSize.Banner320x53))
        val configs = arrayListOf(
            own,
            general,
            AdConfig(AdNetwork.DFP, AdType.BANNER, "Other", setOf(BannerPlacementSize.Banner320x53)),
            AdConfig(AdNetwork.DFP, AdType.BANNER, "Banner"),
            AdConfig(AdNetwork.DFP, AdType.FULLSCREEN, "Banner"),
        )
        /**
         * Of the five configs only own matches type, size and name; the "Other" name, the config
         * with no size and the fullscreen one are dropped.
         */
        val strict = StickyBanner(acceptsGeneralRules = false)
        PlacementGeneralConfigsHandler.filterAdConfigs(strict, configs)
        assertEquals(listOf(own), strict.configs)

        val open = StickyBanner(acceptsGeneralRules = true)
        PlacementGeneralConfigsHandler.filterAdConfigs(open, configs)
        /**
         * Accepting general rules adds the unnamed ADMOB config as well, in the input list's
         * order.
         */
        assertEquals(listOf(own, general), open.configs)
    }

    @Test
    fun dfpVastRequestCarriesVersionPositionKeywordsAndConsent() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        AdvertisingIdHelper.advertisingId = "ad-id"
        val vast = DFPVASTAd().apply {
            targetingInformation = TargetingInformation(mapOf("genre" to listOf("news", "sport"), "age" to listOf("30")), null, null, null)
            requestParameters = VASTRequestParameters(VASTRequestParameters.VideoType.MIDROLL, 3)
        }
        // load builds the request from the ad unit path, request parameters, keywords and consent
        // state, and stores it in requestUrl.
        vast.load(activity, "/123/video", BannerSize.Banner320x53)
        val request = Uri.parse(vast.requestUrl)
        assertEquals("/123/video", request.getQueryParameter("iu"))
        assertEquals("xml_vast3", request.getQueryParameter("output"))
        assertEquals("midroll", request.getQueryParameter("vpos"))
        // getQueryParameter decodes, so this is the raw value: key=values pairs joined by &,
        // values by commas, in the map's insertion order.
        assertEquals("genre=news,sport&age=30", request.getQueryParameter("cust_params"))
        assertEquals("ad-id", request.getQueryParameter("rdid"))
        // With consent not required, npa is left out entirely.
        assertNull(request.getQueryParameter("npa"))

        // consent required but withheld for DFP: no advertising id, non-personalised ads
        ConsentHelper.consentRequired = true
        // Loading the same ad again replaces requestUrl with the new request.
        vast.load(activity, "/123/video", BannerSize.Banner320x53)
        val withheld = Uri.parse(vast.requestUrl)
        assertEquals(AdvertisingIdHelper.getZeroUuid(), withheld.getQueryParameter("rdid"))
        assertEquals("1", withheld.getQueryParameter("npa"))
        assertEquals("1", withheld.getQueryParameter("rdp"))
        AdvertisingIdHelper.advertisingId = null
    }

    @Test
    fun debugListNotifiesTheItemsAddedPastTheOldList() {
        fun item() = object : ItemModel {
            override val layoutId = 0
            override val viewType = TypeOfItems.TYPE_PLACEMENT_WITH_NAME
        }
        val first = item()
        val adapter = AATKitDebugShakeAdapter().apply { setItemList(listOf(first)) }
        val inserted = mutableListOf<Pair<Int, Int>>()
        // Registered after the first list is set, so only the change below is recorded.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted.add(positionStart to itemCount)
            }
        })
        adapter.setItemList(listOf(first, item(), item()))
        // Going from one item to three reports one insertion of 2 items at index 1; the shared
        // first item keeps its place.
        assertEquals(listOf(1 to 2), inserted)
    }
}
