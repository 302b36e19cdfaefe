// Stand-in for the RTB ad SDK's paid status (see app/core/SdkCore.kt).
package com.rtb.sdk.coppa

enum class PaidStatus(@JvmField val value: Int) { FREE(0), PAID(1) }
