package com.rtb.sdk.coppa

import android.os.Build
import app.ads.SdkSettings
import device.DeviceMeta
import device.LocationProvider
import device.SdkMeta
import info.SdkInfo
import java.io.Serializable
import params.ParamNames

/**
 * Parameters for RTB Ad Request
 *
 * @property appId            The application identifier that is associated with the publisher. Required.
 * @property appBundle        Application bundle or package name. Required.
 * @property userAgent        Device user agent. Optional.
 * @property sdkName          SDK name. Optional.
 * @property platformId       Platform identifier. Required.
 * @property sdkVersion       SDK version.
 * @property osVersion        OS version of the device.
 * @property os               OS of the device. Required.
 * @property deviceId         Unique identifier for the device will be used as device ID. Required.
 * @property deviceModel      Device Model string if available. Optional.
 * @property deviceMake       Build brand of the device. Required.
 * @property deviceWidth      Device width. Optional.
 * @property deviceHeight     Device height. Optional.
 * @property density          Density of display. Optional.
 * @property limitAdTracking  1 if ad tracking is limited, else 2.
 * @property connectionType   Device connection type at the time of the request.
 * @property paidStatus       Paid status of the request.
 * @property adapterName      Adapter name of vendor.
 * @property latitude         Device latitude if available. Optional.
 * @property longitude        Device longitude if available. Optional.
 * @property coppaStatus      App is subject to COPPA.
 * @property extraData        Extra data.
 * @property sessionId        Session ID
 * @property adUnit           RTB ad unit
 * @property appName          Application name
 * @property appVersion       Application version
 * @property orientation      Application orientation
 */
class RequestParams(
        appId: Int,
        val appBundle: String
) : Serializable {
    /**
     * Stored as nullable although the constructor requires a value; buildParams always sends it as
     * its decimal string.
     */
    val appId: Int? = appId
    /**
     * Null when the system property is unset, and the USER_AGENT param is then left out.
     */
    val userAgent: String? = System.getProperty("http.agent")
    val sdkName: String? = SdkInfo.sdkProvider.sdkName
    val platformId: Int = 1
    val sdkVersion: String? = SdkMeta.version
    val osVersion: String? = SdkInfo.osVersion()
    val os: String = "Android"
    val deviceId: String = DeviceMeta.deviceId()
    val deviceModel: String? = Build.MODEL
    val deviceMake: String = Build.BRAND
    /**
     * Screen fields start null and are sent only if the caller sets them before buildParams.
     */
    var deviceWidth: Int? = null
    var deviceHeight: Int? = null
    var density: Float? = null
    /**
     * Both false and null map to 2, so only an explicit true gives 1.
     */
    val limitAdTracking: Int = if (SdkInfo.limitAdTracking == true) 1 else 2
    val connectionType: String = DeviceMeta.connectionType()
    var paidStatus: PaidStatus? = null
    val adapterName: String? = SdkMeta.adapterName
    /**
     * Each coordinate is null when no location is available, and its param is then omitted.
     */
    val latitude: Float? = LocationProvider.location()?.latitude?.toFloat()
    val longitude: Float? = LocationProvider.location()?.longitude?.toFloat()
    var coppaStatus: CoppaStatus? = null
    var extraData: String? = null
    var sessionId: String? = null
    val adUnit: String? = SdkInfo.adConfig.adUnit

    var appName: String? = null
    var appVersion: String? = null
    var orientation: Int? = null



    /**
     * A null setting leaves its field null, so the param stays out of the map unless a caller
     * assigns it later.
     */
    init {

        // init paid and COPPA status from global settings if they are not null
        SdkSettings.gdprConsent?.also {
            paidStatus = if (it) PaidStatus.PAID else PaidStatus.FREE
        }
        SdkSettings.coppaEnabled?.also {
            coppaStatus = if (it) CoppaStatus.SUBJECT_TO_COPPA else CoppaStatus.NOTSUBJECT_TO_COPPA
        }
    }

    /**
     * Create map instance with request params
     *
     * @return Map containing all requested params.
     */
    fun buildParams(): HashMap<String, String> {
        // HashMap keyed by enum constant name, so emission order is not preserved.
        val paramsMap = hashMapOf<String, String>()

        // Walks every ParamNames.Type; a type with no branch below falls to else and is never
        // sent.
        for (i in ParamNames.Type.values()) {
            when (i) {
                // Fixed method, body type and response type values, sent with every request.
                ParamNames.Type.METHOD_NAME -> paramsMap[i.name] = "b"
                ParamNames.Type.BTYPE -> paramsMap[i.name] = "json"
                ParamNames.Type.RTYPE -> paramsMap[i.name] = "api"
                ParamNames.Type.APP_ID -> paramsMap[i.name] = appId.toString()
                ParamNames.Type.USER_AGENT -> userAgent?.also { paramsMap[i.name] = it }
                ParamNames.Type.DEVICE_WIDTH -> deviceWidth?.also { paramsMap[i.name] = it.toString() }
                ParamNames.Type.DEVICE_HEIGHT -> deviceHeight?.also { paramsMap[i.name] = it.toString() }
                ParamNames.Type.DENSITY -> density?.also { paramsMap[i.name] = it.toString() }
                ParamNames.Type.SDK_NAME -> sdkName?.also { paramsMap[i.name] = it }
                ParamNames.Type.PLATFORM_ID -> paramsMap[i.name] = platformId.toString()
                ParamNames.Type.SDK_VERSION -> sdkVersion?.also { paramsMap[i.name] = it }
                ParamNames.Type.APP_BUNDLE -> paramsMap[i.name] = appBundle
                ParamNames.Type.OS_VERSION -> osVersion?.also { paramsMap[i.name] = it }
                ParamNames.Type.OS -> paramsMap[i.name] = os
                ParamNames.Type.DEVICE_MODEL -> deviceModel?.also { paramsMap[i.name] = it }
                ParamNames.Type.DEVICE_MAKE -> paramsMap[i.name] = deviceMake
                // Maps the 1/2 encoding to "1"/"0"; any other value throws, so limitAdTracking
                // must stay 1 or 2.
                ParamNames.Type.LIMIT_AD_TRACKING -> paramsMap[i.name] = when (limitAdTracking) {
                    1 -> "1"
                    2 -> "0"
                    else -> throw IllegalStateException()
                }
                ParamNames.Type.CONNECTION_TYPE -> paramsMap[i.name] = connectionType
                ParamNames.Type.DEVICE_ID -> paramsMap[i.name] = deviceId
                // Sends the enum's numeric value, e.g. "1" rather than the constant name.
                ParamNames.Type.PAID -> paidStatus?.also { paramsMap[i.name] = it.value.toString() }
                ParamNames.Type.ADAPTER_NAME -> adapterName?.also { paramsMap[i.name] = it }
                ParamNames.Type.LATITUDE -> latitude?.also { paramsMap[i.name] = it.toString() }
                ParamNames.Type.LONGITUDE -> longitude?.also { paramsMap[i.name] = it.toString() }
                ParamNames.Type.COPPA -> coppaStatus?.also { paramsMap[i.name] = it.value.toString() }
                ParamNames.Type.SESSION_ID -> sessionId?.also { paramsMap[i.name] = it }
                ParamNames.Type.AD_UNIT -> adUnit?.also { paramsMap[i.name] = it }
                ParamNames.Type.DEBUG_MODE -> paramsMap[i.name] = "1"
                ParamNames.Type.TEMPLATE_NAME -> paramsMap[i.name] = "advendor"
                // TEMPLATE_VERSION and SSP_VERSION carry the same SdkSettings.version value.
                ParamNames.Type.TEMPLATE_VERSION -> paramsMap[i.name] = SdkSettings.version
                ParamNames.Type.SSP_ORIGIN -> paramsMap[i.name] = "examplevendor_rtbsdk"
                ParamNames.Type.SSP_VERSION -> paramsMap[i.name] = SdkSettings.version
                ParamNames.Type.APP_NAME -> appName?.also { paramsMap[i.name] = it }
                ParamNames.Type.APP_VERSION -> appVersion?.also { paramsMap[i.name] = it }
                ParamNames.Type.ORIENTATION -> orientation?.also { paramsMap[i.name] = it.toString()}
                ParamNames.Type.EXT_DATA -> extraData?.also { paramsMap[i.name] = it }
                else -> {}
            }
        }

        return paramsMap
    }
}
