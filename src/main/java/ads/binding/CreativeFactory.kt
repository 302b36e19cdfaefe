/*
 * Turns a raw byte array into a Creative by delegating to Creative.fromBytes.
 */
package ads.binding

import model.Creative

object CreativeFactory {
    fun toCreative(array: ByteArray): Creative {
        return Creative.fromBytes(array)
    }
}
