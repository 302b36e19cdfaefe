/*
 * Offers a shared no-op Bundle callback, usable wherever a (Bundle) -> Unit is expected.
 */
package com.ixlevia.posters.utils.extension

import android.os.Bundle
import kotlin.jvm.internal.Lambda

class OpenActivityWithFinishAction : Lambda<Unit>(1), (Bundle) -> Unit {
	companion object {
		@JvmField
		val instance = OpenActivityWithFinishAction()
	}
	// Default bundle block: leaves the bundle unchanged.
	fun accept(bundle: Bundle) {
		
	}

	/**
	 * Invoking simply calls accept, which is empty.
	 */
	override fun invoke(bundle: Bundle) {
		accept(bundle)
	}
}
