/*
 * Builds an actor that consumes ConfigMessage values and returns its send channel.
 */
package com.ixlevia.photostudio.utils.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

private object ConfigActor : () -> SendChannel<ConfigMessage> {

    /**
     * Every invoke starts a new GlobalScope actor. The conflated mailbox means send never
     * suspends, and an unread message is replaced by the newest one.
     */
    override fun invoke() = GlobalScope.actor<ConfigMessage>(Dispatchers.Default, Channel.CONFLATED) {
        for (message in channel) {
            // Incoming messages are drained without further handling.
        }
    }

}
