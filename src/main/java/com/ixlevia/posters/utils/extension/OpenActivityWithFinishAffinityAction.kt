/*
 * Exposes a single stateless Bundle callback that leaves its argument unchanged when run.
 */
package com.ixlevia.posters.utils.extension

import android.os.Bundle
import kotlin.jvm.internal.Lambda

class OpenActivityWithFinishAffinityAction : Lambda<Unit>(1), (Bundle) -> Unit {
	companion object {
		/**
		 * Callers can share this instance since the class holds no state.
		 */
		@JvmField
		val instance = OpenActivityWithFinishAffinityAction()
	}
	
	// Default bundle block: leaves the bundle unchanged.
	fun accept(bundle: Bundle) {
		
	}

	override fun invoke(bundle: Bundle) {
		accept(bundle)
	}
}
