/*
 * Predicate that returns true for any non-null value and false for null.
 */
package com.ixlevia.posters.ui.activity

class NonNullCheck : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item != null
}
