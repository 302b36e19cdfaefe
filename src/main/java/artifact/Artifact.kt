package artifact

/**
 * An image artifact of one AI model's response: the bytes as base64 with their MIME type.
 */
interface Artifact {
    val mimeType: String
    val base64: String
}
