/*
 * Builds the purchase request map of sku and item id. A nonzero locked pack id replaces the given
 * sku with that pack's own sku.
 */
package app.billing

import app.context.StudioLib

open class PurchaseParams(val sku: String, private val lockedPackId: Int, private val lockedItemId: Int, val offerId: String?) {

    open fun toParams(): Map<String, String> = mapOf(
        "sku" to if (lockedPackId != 0) {
            StudioLib.getPacksStore().getPack(lockedPackId).sku
        } else {
            sku
        },
        "itemId" to lockedItemId.toString(),
    )
}
