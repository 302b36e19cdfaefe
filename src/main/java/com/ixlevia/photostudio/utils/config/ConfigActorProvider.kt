/*
 * Creates a new actor each time it is invoked. The actor runs on the IO dispatcher and consumes
 * ConfigUpdate messages.
 */
package com.ixlevia.photostudio.utils.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

internal object ConfigActorProvider : () -> SendChannel<ConfigUpdate> {

    @OptIn(ObsoleteCoroutinesApi::class)
    override fun invoke() = GlobalScope.actor<ConfigUpdate>(Dispatchers.IO, Channel.CONFLATED) {
        // Only drains the channel; the received updates are not processed here
        for (update in channel) {
        }
    }
}
