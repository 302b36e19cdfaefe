/*
 * Shared placement data: ids, plus mutable price, markup and targeting.
 */
package app.ads

abstract class AdPlacement(val placementId: Int, val bundleId: String) {
	var price: Float? = null
	var markup: String? = null
	var targeting: UserTargeting? = null
}
