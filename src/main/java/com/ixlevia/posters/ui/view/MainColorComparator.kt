package com.ixlevia.posters.ui.view

import r4.b_2

/**
 * Swapping the arguments puts larger keys first; a T of another type fails the cast inside
 * compare.
 */
class MainColorComparator<T> : Comparator<T> {
    // Descending order
    override fun compare(lhs: T, rhs: T) = compareValues((rhs as b_2.e_2).d(), (lhs as b_2.e_2).d())
}
