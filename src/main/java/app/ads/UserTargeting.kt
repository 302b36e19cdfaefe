/*
 * Optional user data for ad targeting, with yearOfBirth limited to four-digit years.
 */
package app.ads

import app.core.LogTagProvider
import app.core.SdkLog
import com.rtb.sdk.RTBGender

class UserTargeting() {
	private val logTag = LogTagProvider { "RTBUserTargeting" }

	/**
	 * Assigns through the property setters, so yearOfBirth is validated here too.
	 */
	constructor(userId: String?, gender: RTBGender?, keywords: List<String>?, yearOfBirth: Int?) : this() {
		this.userId = userId
		this.gender = gender
		this.keywords = keywords
		this.yearOfBirth = yearOfBirth
	}

	var userId: String? = null
	var gender: RTBGender? = null
	var keywords: List<String>? = null
	var yearOfBirth: Int? = null
		set(value) {
			// Any value outside 1000..9999 is logged and stored as null, so 85 becomes null while
			// 1990 is kept.
			if (value != null && value !in 1000..9999) {
				if (SdkLog.isLoggable(6)) {
					SdkLog.write(6, SdkLog.format(logTag, "Invalid value for yearOfBirth parameter " + value + ". please pass a 4-digit value.\nIgnoring yearOfBirth!"))
				}
				field = null
			} else field = value
		}
}
