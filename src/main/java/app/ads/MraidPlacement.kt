/*
 * Placement variant that also carries a flag forcing a close button.
 */
package app.ads

class MraidPlacement(placementId: Int, bundleId: String, val forceCloseButtonForMraid: Boolean): AdPlacement(placementId, bundleId)
