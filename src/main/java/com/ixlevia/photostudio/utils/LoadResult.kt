/*
 * Sealed load states: an in-progress singleton and a failure carrying its Throwable.
 */
package com.ixlevia.photostudio.utils

sealed class LoadResult {
    object Loading : LoadResult()

    class Failure(val throwable: Throwable) : LoadResult()
}
