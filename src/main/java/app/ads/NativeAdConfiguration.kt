/*
 * Native ad placement that NativeAdLoader.loadConfiguration takes to start a request.
 */
package app.ads

class NativeAdConfiguration(placementId: Int, bundleId: String) : AdPlacement(placementId, bundleId)
