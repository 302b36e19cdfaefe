/*
 * Supplies one shared, stateless Bundle callback that does nothing when invoked.
 */
package com.ixlevia.posters.utils.extension

import android.os.Bundle
import kotlin.jvm.internal.Lambda

class OpenActivityAction : Lambda<Unit>(1), (Bundle) -> Unit {

	companion object {
		@JvmField
		val instance = OpenActivityAction()
	}

	// Default bundle block: leaves the bundle unchanged.
	fun accept(bundle: Bundle) {

	}

	/**
	 * Delegates to the empty accept, leaving the bundle untouched.
	 */
	override fun invoke(bundle: Bundle) {
		accept(bundle)
	}
}
