/*
 * Process-wide mutable SDK switches, with privacy flags null until set.
 */
package app.ads

object SdkSettings {
	var coppaEnabled: Boolean? = null
	var ccpaConsent: Boolean? = null
	var gdprConsent: Boolean? = null
	var sdkEnabled = true
	var debugMode = false
	var logLevel = 4

	val version: String
		get() = "1.6.2"
}
