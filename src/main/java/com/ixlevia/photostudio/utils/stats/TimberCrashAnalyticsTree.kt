/*
 * Timber tree that turns every log call into a timestamped line and queues the lines at or above
 * logLevel. A background IO coroutine drains that queue into a file in the app cache directory
 * about once a second. After each appended line, the file's size is checked and its oldest quarter
 * is cut. Apart from the file, calls pass to the standard debug tree when isDebug is set.
 * Otherwise, non-debug lines go to LogFacade, and throwables of error calls go to its exception
 * logger.
 */
package com.ixlevia.photostudio.utils.stats

import android.content.Context
import android.util.Log
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.utils.LogFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

class TimberCrashAnalyticsTree(
    private val context: Context,
    private val fileName: String,
    private val logLevel: Int,
    private val isDebug: Boolean

) : timber.log.Timber.DebugTree() {
    /**
     * Shared by all logging threads, and SimpleDateFormat is not thread-safe, so formatLine locks
     * on it before formatting.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US)

    /**
     * Lock-free, so log can enqueue from any thread while the coroutine polls the same queue.
     */
    private val queue: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    val logFile: File by lazyNone { File(context.cacheDir, fileName) }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and the scope is never
     * cancelled here, so the flush loop lives as long as this object.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Writes the queued lines to the log file once a second
        coroutineScope.launch {

            while (isActive) {
                try {
                    flushQueue()
                } catch (e: Exception) {
                    // ignored
                }
                delay(1000)
            }
        }
    }

    private fun priorityName(priority: Int): String = when (priority) {
        Log.ERROR -> "E"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.DEBUG -> "D"
        Log.VERBOSE -> "V"
        Log.ASSERT -> "A"
        else -> "U"
    }

    private fun appendLog(
        log: String, logFile: File
    ) {
        FileWriter(logFile, true).use { fw ->
            fw.append(log)
            fw.flush()
        }
    }

    // Once the file reaches 5 MB, only its last three quarters are kept
    private fun trimLogFile(logFile: File) {
        if (logFile.length() < 1024 * 1024 * 5) return

        // At exactly 5 MB (5,242,880 bytes) the offset is 1,310,720, so the remaining 3,932,160
        // bytes are read into memory and written back from the start, because FileOutputStream
        // truncates the file first.
        val offset = ((logFile.length()) / 4).toInt()

        RandomAccessFile(logFile, "r").use { rf ->
            rf.seek(offset.toLong())

            val bos = ByteArrayOutputStream()
            val buffer = ByteArray(4096)

            var read: Int
            while (rf.read(buffer).also { read = it } != -1) {
                bos.write(buffer, 0, read)
            }

            val fos = FileOutputStream(logFile)
            fos.use {
                bos.writeTo(it)
            }

        }
    }

    private fun flushQueue() {
        while (queue.isNotEmpty()) {
            val log = queue.poll() ?: break

            if (!logFile.exists()) logFile.createNewFile()

            appendLog(log, logFile)
            trimLogFile(logFile)
        }
    }

    private fun formatLine(priority: Int, tag: String?, message: String) =
        "${synchronized(dateFormat) { dateFormat.format(Date()) }} ${priorityName(priority)}: $tag - $message\n"

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val line = formatLine(priority, tag, message)
        // Priorities follow android.util.Log order, from VERBOSE 2 up to ASSERT 7, so with
        // logLevel Log.WARN only W, E and A lines reach the file.
        if (priority >= logLevel) queue.add(line)

        if (isDebug) super.log(priority, tag, message, t)
        else if (priority != Log.DEBUG) {
            LogFacade.log(line)
            if (t != null && priority == Log.ERROR) LogFacade.logException(t)
        }
    }

    companion object
}
