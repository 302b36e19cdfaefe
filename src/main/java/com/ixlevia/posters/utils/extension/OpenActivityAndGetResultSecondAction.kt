/*
 * Holds one reusable Bundle callback that runs an empty body and returns Unit.
 */
package com.ixlevia.posters.utils.extension

import android.os.Bundle
import kotlin.jvm.internal.Lambda

internal class OpenActivityAndGetResultSecondAction : Lambda<Unit>(1), (Bundle) -> Unit {

	companion object {
		@JvmField
		val instance = OpenActivityAndGetResultSecondAction()
	}

	// Default bundle block: leaves the bundle unchanged.
	fun accept(bundle: Bundle) {
		
	}

	/**
	 * Any bundle passed in is ignored.
	 */
	override fun invoke(bundle: Bundle) {
		accept(bundle)
	}
}
