/*
 * Declares the two targets, parent or text editor activity, that picked text can be forwarded to.
 */
package com.ixlevia.photostudio.utils.activity_result_api

class PickTextContract {
    enum class ForwardTarget {
        PARENT,
        EDITOR_TEXT_ACTIVITY
    }
}
