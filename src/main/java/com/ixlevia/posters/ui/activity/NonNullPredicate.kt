/*
 * Returns true when the item is not null and false otherwise.
 */
package com.ixlevia.posters.ui.activity

class NonNullPredicate : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item != null
}
