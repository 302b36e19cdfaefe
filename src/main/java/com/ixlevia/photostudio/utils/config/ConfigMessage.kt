/*
 * Sealed root type for the messages sent to the config actor's channel.
 */
package com.ixlevia.photostudio.utils.config

sealed class ConfigMessage {

}
