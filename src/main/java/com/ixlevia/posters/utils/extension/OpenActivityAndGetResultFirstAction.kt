/*
 * Provides a single shared Bundle callback with a body that does no work.
 */
package com.ixlevia.posters.utils.extension

import android.os.Bundle
import kotlin.jvm.internal.Lambda

internal class OpenActivityAndGetResultFirstAction : Lambda<Unit>(1), (Bundle) -> Unit {
	companion object {
		@JvmField
		val instance = OpenActivityAndGetResultFirstAction()
	}

	// Default bundle block: leaves the bundle unchanged.
	fun accept(bundle: Bundle) {

	}

	override fun invoke(bundle: Bundle) {
		accept(bundle)
	}
}
