package media.playback

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import java.io.File
import java.io.InputStream
import java.net.URL

/**
 * A media file (a path, a file uri, or a served http(s) url such as a style's video preview) read
 * through the pack cipher, as the players take pack music, poster videos and video previews; with a
 * null cipher the bytes are read as they are. The file named by the spec it is made with is opened,
 * from the position the player asks for.
 */
@OptIn(UnstableApi::class)
class EncryptedDataSource(private val source: DataSpec, private val cipher: KeyStreamCipher?) : BaseDataSource(false) {
    private var input: InputStream? = null
    private var bytesRemaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val file = File(source.uri.path ?: source.uri.toString())
        val connection = if (source.uri.scheme?.startsWith("http") == true) URL(source.uri.toString()).openConnection() else null
        // The cipher runs from the start of the file, so a later position is reached by reading
        val stream = DecryptingInputStream(connection?.getInputStream() ?: file.inputStream(), cipher)
        var toSkip = dataSpec.position
        val skipBuffer = ByteArray(8192)
        while (toSkip > 0) {
            val read = stream.read(skipBuffer, 0, minOf(toSkip, skipBuffer.size.toLong()).toInt())
            if (read < 0) break
            toSkip -= read
        }
        input = stream
        val left = (connection?.contentLengthLong ?: file.length()) - dataSpec.position
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, left) else left
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining <= 0) return C.RESULT_END_OF_INPUT
        val read = input!!.read(buffer, offset, minOf(length.toLong(), bytesRemaining).toInt())
        if (read < 0) return C.RESULT_END_OF_INPUT
        bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri = source.uri

    override fun close() {
        input?.close()
        input = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
