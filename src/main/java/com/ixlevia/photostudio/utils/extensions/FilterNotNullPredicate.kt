/*
 * Reusable function object that returns true for any non-null value, usable as a filter predicate.
 */
package com.ixlevia.photostudio.utils.extensions

object FilterNotNullPredicate : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean = value != null

}
