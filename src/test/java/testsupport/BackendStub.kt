package testsupport

import app.context.ContentUrls
import java.net.ServerSocket

/**
 * Starts stubs/server/backend_server.py once per test JVM on a free port, points the app's backend and AI image
 * clients at it (ContentUrls.BACKEND_PROPERTY, read when the App starts) and stops it at exit.
 */
object BackendStub {
    val baseUrl: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server/backend_server.py", port.toString())
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val firstLine = process.inputStream.bufferedReader().readLine()
        check(firstLine?.startsWith("backend stand-in listening") == true) { "backend stand-in did not start: $firstLine" }
        "http://127.0.0.1:$port".also { System.setProperty(ContentUrls.BACKEND_PROPERTY, it) }
    }
}
