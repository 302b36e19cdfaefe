/*
 * Invokes the given callback directly in the calling coroutine, without deferring it.
 */
package com.ixlevia.posters.ui.activity

private suspend fun runPost(function: () -> Unit) {
    function()
}
