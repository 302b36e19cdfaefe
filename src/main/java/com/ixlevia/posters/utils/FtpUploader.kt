/*
 * Queues DocumentFile sources with remote target prefixes and uploads them all over one FTP
 * session. addTask only records a task. uploadAll opens a new client, logs in and switches to
 * passive mode. It then walks the queue in insertion order, sending each file through uploadFile
 * with optional progress callbacks, and disconnects in its finally block even when a step throws.
 * The client field is shared by uploadAll, uploadFile and finalize, so uploadFile works only while
 * uploadAll holds an open session.
 */
package com.ixlevia.posters.utils

import app.context.StudioLib
import androidx.documentfile.provider.DocumentFile
import org.apache.commons.net.ftp.FTPClient
import java.io.IOException
import java.util.Vector

class FtpUploader(
    private val host: String,
    private val user: String,
    private val password: String
) {

    /**
     * Tasks are never removed, so calling uploadAll again resends the whole queue.
     */
    private val uploadTasks = Vector<UploadTask>()
    private var client: FTPClient? = null

    fun addTask(inDir: DocumentFile, outDir: String) {
        uploadTasks.add(UploadTask(inDir, outDir))
    }

    @Throws(Exception::class)
    fun uploadAll(listener: ProgressListener?) {
        client = FTPClient()
        try {
            client?.connect(host, 21)
            // FTP reply codes of 400 and above signal failure.
            if (client!!.replyCode >= 400) {
                throw Exception("connection error")
            }
            if (!client!!.login(user, password)) {
                throw Exception("login failed")
            }
            client!!.enterLocalPassiveMode()
            client!!.setFileType(2)

            // The first exception aborts all remaining tasks.
            for (task in uploadTasks) {
                if (task.source.isDirectory) {
                    // only the files directly inside the directory are uploaded
                    for (child in task.source.listFiles()) {
                        if (!child.isDirectory) {
                            uploadFile(child, task.targetDir, listener)
                        }
                    }
                } else {
                    uploadFile(task.source, task.targetDir, listener)
                }
            }
        } finally {
            try {
                if (client!!.isConnected) {
                    client!!.disconnect()
                }
            } catch (ignored: IOException) {
            }
        }
    }

    @Throws(IOException::class)
    private fun uploadFile(file: DocumentFile, direction: String, listener: ProgressListener?) {
        // When the resolver returns no stream, the file is skipped with no listener calls.
        val iStream = StudioLib.getAppContext().contentResolver.openInputStream(file.getUri())
        if (iStream != null) {
            try {
                // The target path is `direction` joined to `file.getName()` with no separator added.
                val oStream = client!!.storeFileStream(direction + file.getName())
                    ?: throw IOException("cannot open data connection for ${file.getName()}")
                val bytesArray = ByteArray(4096)
                var length: Int
                // available() is taken as the total size, and progress is the share already
                // consumed: 10000 total with 5904 left gives 40. When it reports 0, onStart and
                // onProgress are skipped, but onComplete still fires.
                val length2 = iStream.available()
                try {
                    if (length2 != 0 && listener != null) {
                        listener.onStart()
                    }
                    while (iStream.read(bytesArray).also { length = it } != -1) {
                        oStream.write(bytesArray, 0, length)
                        if (listener != null && length2 != 0) {
                            listener.onProgress(((length2 - iStream.available()).toLong() * 100 / length2).toInt())
                        }
                    }
                } finally {
                    // The data stream must be closed before completePendingCommand reads the
                    // server's final reply.
                    oStream.close()
                }
                listener?.onComplete()
                // A false reply throws, which ends the whole batch in uploadAll.
                if (client!!.completePendingCommand()) {
                    println("::::uploaded: ${file.getName()}")
                } else {
                    throw IOException("upload not completed: ${file.getName()}")
                }
            } finally {
                iStream.close()
            }
        }
    }

    fun finalize() {
        try {
            if (client != null && client!!.isConnected) {
                client!!.logout()
                client!!.disconnect()
            }
        } catch (ignored: Exception) {
        }
    }

    interface ProgressListener {
        fun onStart()
        fun onProgress(percent: Int)
        fun onComplete()
    }

    class UploadTask(val source: DocumentFile, val targetDir: String)

}
