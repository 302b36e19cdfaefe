package com.ixlevia.photostudio.visual.adapters

import androidx.recyclerview.widget.RecyclerView

import mc.k_2
import nc.a_2

fun <T : k_2<out RecyclerView.ViewHolder>> a_2<T>.hasItemWithId(id: Long): Boolean =
    t().h().any { it.d() == id }

/**
 * A match's list index is passed through q before returning. The result is -1 when nothing
 * matches.
 */
fun <T : k_2<out RecyclerView.ViewHolder>> a_2<T>.indexOfItemWithId(id: Long): Int =
    t().h().indexOfFirst { it.d() == id }.takeIf { it != -1 }?.let { index -> q(index) } ?: -1

fun <T : k_2<out RecyclerView.ViewHolder>> a_2<T>.indexOfFirstMatching(predicate: (T) -> Boolean): Int =
    t().h().indexOfFirst(predicate).takeIf { it != -1 }?.let { index -> q(index) } ?: -1

fun <T : k_2<out RecyclerView.ViewHolder>> a_2<T>.submitItems(items: List<T>) {
    // An equal list skips x, so no resubmit is made.
    if (t().h() != items) {
        x(items)
    }
}
