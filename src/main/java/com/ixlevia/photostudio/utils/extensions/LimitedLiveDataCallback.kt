/*
 * Lambda passing any value to LimitedLiveData.onSourceChanged with a null first argument.
 */
package com.ixlevia.photostudio.utils.extensions

internal val LimitedLiveDataCallback = { t: Any? ->
    LimitedLiveData.onSourceChanged(null, t)
}
