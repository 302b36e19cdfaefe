/*
 * A function of a Boolean that ignores it, reachable only within this file through one companion
 * instance.
 */
package com.otaliastudios.transcoder.internal.data

private class DummyReaderStep1 : (Boolean) -> Unit {

    override fun invoke(feed: Boolean) = Unit

    companion object {
        val instance = DummyReaderStep1()
    }
}
