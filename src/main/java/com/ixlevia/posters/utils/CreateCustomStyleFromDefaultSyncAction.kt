/*
 * Wraps the builder's createCustomStyleFromDefault as a suspend action and returns the id that it
 * yields.
 */
package com.ixlevia.posters.utils

class CreateCustomStyleFromDefaultSyncAction(
    private val builder: CustomStyleBuilder,
    private val oldStyleId: Int,
    private val replaceSource: Boolean,
    private val headlines: Boolean,
    private val withPreviews: Boolean,
) {
    suspend operator fun invoke(): Int {
        // Only the source id and the replaceSource and headlines flags reach the builder.
        return builder.createCustomStyleFromDefault(
            oldStyleId,
            replaceSource,
            headlines,
        )
    }
}
