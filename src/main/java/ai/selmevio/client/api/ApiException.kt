package ai.selmevio.client.api

/**
 * Exception for errors reported by the API.
 *
 * @property message Description of the error
 */
@Suppress("unused")
class ApiException : Exception() {
    /**
     * Nothing in this class assigns messageText, so message stays null.
     */
    private var messageText: String? = null
    override val message: String?
        get() = messageText
}
