/*
 * Pairs a string key with a value in a Serializable data holder.
 */
package com.ixlevia.photostudio.data.saved_state

import java.io.Serializable

data class SavedState<T>(
    val key: String,
    val value: T,
) : Serializable
