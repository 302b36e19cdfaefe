/*
 * Filter function that keeps only non-null items; it returns false for null.
 */
package com.ixlevia.posters.ui.activity

class NonNullFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean {
        return item != null
    }
}
