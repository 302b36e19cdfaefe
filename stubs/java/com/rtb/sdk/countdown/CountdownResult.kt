// Stand-in for the RTB ad SDK's countdown outcome (see app/core/SdkCore.kt).
package com.rtb.sdk.countdown

enum class CountdownResult { SUCCESS, TIMEOUT }
