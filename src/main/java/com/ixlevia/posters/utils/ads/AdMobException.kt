/*
 * Wraps any Throwable as the cause of a new Throwable type.
 */
package com.ixlevia.posters.utils.ads

class AdMobException(cause: Throwable) : Throwable(cause)
