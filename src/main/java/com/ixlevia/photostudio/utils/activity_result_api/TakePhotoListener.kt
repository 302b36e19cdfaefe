/*
 * Pair of callbacks TakePhotoHandler fires when a capture flow starts and ends.
 */
package com.ixlevia.photostudio.utils.activity_result_api

interface TakePhotoListener {
    fun onStarted()
    fun onFinished()
}
