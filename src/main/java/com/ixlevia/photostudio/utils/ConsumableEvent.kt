package com.ixlevia.photostudio.utils

/**
 * Wrapper for data that represents an event which should be handled once.
 */
class ConsumableEvent<T>(val content: T) {

    /**
     * It can be set only through consume(), so once true it never returns to false.
     */
    var isHandled = false
        private set

    /**
     * Marks the event as handled.
     * Returns true if it was not already handled.
     */
     fun consume(): Boolean {
       if(isHandled) {
           return false
       }
       isHandled = true
       return true
     }


    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content
}
