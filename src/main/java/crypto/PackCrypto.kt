package crypto

/**
 * The content key the app's pack streams are set up with. The debug screen clears it with
 * setup(null) when it opens; nothing else sets it.
 */
class PackCrypto {
    var key: ByteArray? = null
        private set

    fun setup(key: ByteArray?) {
        this.key = key
    }
}
