package com.ixlevia.photostudio.utils.extensions

/**
 * Predicate that is true exactly when its argument is not null.
 */
val NotNullFilter: (Any?) -> Boolean = { it != null }
