package com.ixlevia.photostudio.data.saved_state.repository

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import app.context.StudioLib
import com.ixlevia.photostudio.data.saved_state.SavedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Repository for ViewModel state that mirrors values into files of a per-repository directory.
 *
 * - Values are saved using IO-bound coroutines
 * - The list of stored keys is kept in the SavedStateHandle, the values themselves in files
 */
class ViewModelStateRepository(private val savedStateHandle: SavedStateHandle) {

    companion object {
        /**
         * Java's formatter adds 256 to a negative Byte for %x, so each byte gives exactly two hex
         * digits (-1 gives "ff", 10 gives "0a").
         */
        private val Byte.hex get() = "%02x".format(this)
    }

    private val values: MutableMap<String, Any?> = mutableMapOf()

    private val liveDataMap: MutableMap<String, SavingStateLiveData<*>> = mutableMapOf()

    private val repositoryUuid: String

    // File work runs one task at a time, in launch order, so writes and deletes of a key land in
    // the order they were made.
    private val ioDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Coroutine scope for background operations
    private val coroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    init {
        // Generate or retrieve a unique identifier for this repository instance
        val existingUuid = savedStateHandle.get<String>("repository_uuid")
        // The id is kept in the SavedStateHandle, so after process recreation the repository finds
        // the same directory again.
        repositoryUuid = existingUuid ?: UUID.randomUUID().toString().also {
            savedStateHandle["repository_uuid"] = it
        }

        // Save Bundle with keys referencing stored values
        savedStateHandle.setSavedStateProvider("saved_state_bundle") {
            Bundle().apply {
                // The key list is a snapshot of values taken when the handle saves state. Only the
                // keys go into the Bundle; the values stay in files.
                putStringArrayList("saved_state_key_list", ArrayList(values.keys))
            }
        }
    }

    private val directory: File by lazy {
        val file = File(StudioLib.getSession().sessionName, "saved_state/$repositoryUuid")
        if (!file.exists()) {
            file.mkdirs()
        }
        file
    }

    private fun fileForKey(key: String): File {
        return File(directory, "${hashedFileName(key)}.dat")
    }

    private fun hashedFileName(key: String): String {
        // The file name is a 64-character hex SHA-256 of the key, so any key, whatever its length
        // or characters, maps to a valid name. The key itself is stored inside the file so a hash
        // collision can be spotted on read.
        val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("", transform = { it.hex })
    }

    private fun bytesToInt(bytes: ByteArray): Int {
        // Masking with 0xFF stops sign extension of negative bytes. `and` and `shl` are infix
        // calls applied left to right, so each line is (b and 0xFF) shl n. Bytes 00 00 01 2C give
        // 300.
        return (bytes[0].toInt() and 0xFF shl 24) or
                (bytes[1].toInt() and 0xFF shl 16) or
                (bytes[2].toInt() and 0xFF shl 8) or
                (bytes[3].toInt() and 0xFF)
    }

    /**
     * Cancels only repository-managed coroutines (those in the repository's scope).
     */
    private fun cancelChildren() {
        try {
            // Only the children are cancelled. The SupervisorJob stays active, so later launches
            // on this scope still run.
            for (child in coroutineScope.coroutineContext.job.children) {
                child.cancel()
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Cancels pending repository coroutines and deletes the repository directory with all its files.
     */
    fun deleteAllFiles() {
        // This coroutine is itself one of the scope's children and gets cancelled too.
        // deleteRecursively never suspends, so it still runs once cancellation has been requested.
        coroutineScope.launch {
            cancelChildren()
            directory.deleteRecursively()
        }
    }

    /**
     * Deletes a file associated with the given key.
     * Errors are logged but not propagated to avoid failing the main operation.
     */
    private fun deleteFile(key: String) {
        try {
            val file = fileForKey(key)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Timber.e(e, "Error deleting file for key: $key")
        }
    }

    /**
     * Reads a key from the file input stream.
     * @return The key string, or null if reading failed
     */
    private fun readKey(fis: FileInputStream, expectedKey: String): String? {
        val keyLength = ByteArray(4)
        // read may return fewer bytes than asked. Any short read counts as a corrupt file.
        if (fis.read(keyLength) != 4) {
            Timber.w("Invalid file format for key: $expectedKey")
            return null
        }

        // A length with the high bit set comes out negative, and ByteArray then throws.
        // loadFromFile catches and logs that.
        val keyBytes = ByteArray(bytesToInt(keyLength))
        if (fis.read(keyBytes) != keyBytes.size) {
            Timber.w("Failed to read key from file for: $expectedKey")
            return null
        }

        val key = String(keyBytes, Charsets.UTF_8)
        // A mismatch is only logged. The stored key is still returned and loading goes on with
        // that file's value.
        if (key != expectedKey) {
            Timber.d("COLLISION DETECTED! Requested key: '$expectedKey', Stored key: '$key'")
        }
        return key
    }

    /**
     * Reads a Parcelable object from the file input stream.
     * @return The parcelable object, or null if reading failed
     */
    private fun readParcelable(fis: FileInputStream, key: String): Any? {
        val parcelableSizeBytes = ByteArray(4)
        if (fis.read(parcelableSizeBytes) != 4) {
            Timber.w("Invalid parcel size for key: $key")
            return null
        }

        val parcelBytes = ByteArray(bytesToInt(parcelableSizeBytes))
        if (fis.read(parcelBytes) != parcelBytes.size) {
            Timber.w("Failed to read parcel data for key: $key")
            return null
        }

        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(parcelBytes, 0, parcelBytes.size)
            parcel.setDataPosition(0)
            // Falls back to the system loader when the thread has no context loader, because
            // readParcelable needs a loader to resolve the class name written by writeParcelable.
            val classLoader = Thread.currentThread().contextClassLoader ?: ClassLoader.getSystemClassLoader()
            @Suppress("DEPRECATION")
            parcel.readParcelable<Parcelable>(classLoader)
        } finally {
            parcel.recycle()
        }
    }

    /**
     * Reads a Serializable object from the file input stream.
     * @return The serializable object
     * @throws Exception if deserialization fails - callers should catch this
     */
    private fun readSerializable(fis: FileInputStream): Any? {
        // Closing the ObjectInputStream also closes fis. That is harmless because this is the last
        // read of the file.
        return ObjectInputStream(fis).use { ois ->
            ois.readObject()
        }
    }

    /**
     * Reads a string from the file input stream.
     * @return The string, or null if reading failed
     */
    private fun readString(fis: FileInputStream, key: String): String? {
        val stringLength = ByteArray(4)
        if (fis.read(stringLength) != 4) {
            Timber.w("Invalid string size for key: $key")
            return null
        }

        val stringBytes = ByteArray(bytesToInt(stringLength))
        if (fis.read(stringBytes) != stringBytes.size) {
            Timber.w("Failed to read string data for key: $key")
            return null
        }

        return String(stringBytes, Charsets.UTF_8)
    }

    /**
     * Reads the value from file based on the serialization type.
     * @return The deserialized value, or null if reading failed
     */
    private fun readByType(fis: FileInputStream, serializationType: Int, key: String): Any? {
        // These tags must match the type bytes written in saveToFile: 0 for an object stream, 1
        // for a Parcel, 2 for a UTF-8 string.
        return when (serializationType) {
            0 -> readSerializable(fis)
            1 -> readParcelable(fis, key)
            2 -> readString(fis, key)
            else -> {
                Timber.w("Unknown serialization type: $serializationType for key: $key")
                null
            }
        }
    }

    /**
     * Loads state from file.
     * @return SavedState if successfully loaded, null otherwise
     */
    private suspend fun loadFromFile(key: String): SavedState<*>? {
        return withContext(ioDispatcher) {
            try {
                val file = fileForKey(key)
                if (!file.exists()) return@withContext null

                // File layout: 4-byte big-endian key length, key bytes, one type byte, then the
                // payload. A Parcel or string payload has its own 4-byte length. A Serializable
                // payload runs to the end of the file.
                file.inputStream().use { fis ->
                    readKey(fis, key) ?: return@use null

                    // The single-byte read returns -1 at end of stream, so a file that ends right
                    // after the key is rejected.
                    val serializationType = fis.read()
                    if (serializationType == -1) {
                        Timber.w("Invalid file format - missing serialization type for key: $key")
                        return@use null
                    }

                    val value = readByType(fis, serializationType, key) ?: return@use null
                    SavedState(key, value)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error reading from file for key: $key")
                null
            }
        }
    }

    /**
     * Saves state to file in background thread.
     *
     * Strategy:
     * - Parcelable objects are marshalled using Android Parcel and are deserialized using the same approach
     * - Other Serializable is serialized with java.io.ObjectOutputStream
     * - Non-serializable objects are converted to strings using toString() method
     */
    private suspend fun saveToFile(key: String, state: SavedState<*>) {
        withContext(ioDispatcher) {
            try {
                val file = fileForKey(key)
                val keyBytes = key.toByteArray(Charsets.UTF_8)
                FileOutputStream(file).use { fos ->
                    // Key length (big-endian) followed by the key bytes
                    fos.write(keyBytes.size shr 24)
                    fos.write(keyBytes.size shr 16)
                    fos.write(keyBytes.size shr 8)
                    fos.write(keyBytes.size)
                    fos.write(keyBytes)

                    val value = state.value

                    when {
                        // Parcelable is checked first, so a value that is both Parcelable and
                        // Serializable is always stored as a Parcel.
                        value is Parcelable -> {
                            fos.write(0x01)

                            val parcel = Parcel.obtain()
                            try {
                                @Suppress("DEPRECATION")
                                parcel.writeParcelable(value, 0)
                                val parcelableBytes = parcel.marshall()

                                fos.write(parcelableBytes.size shr 24)
                                fos.write(parcelableBytes.size shr 16)
                                fos.write(parcelableBytes.size shr 8)
                                fos.write(parcelableBytes.size)
                                fos.write(parcelableBytes)
                            } finally {
                                parcel.recycle()
                            }
                        }

                        // A null value never gets here: set and SavingStateLiveData delete the file
                        // for null instead.
                        value !is Serializable -> {
                            Timber.w("Object of type ${value?.javaClass?.name} is not serializable, converting to string")
                            // Write 2 as a signal of string value
                            fos.write(2)

                            val stringBytes = value.toString().toByteArray(Charsets.UTF_8)
                            fos.write(stringBytes.size shr 24)
                            fos.write(stringBytes.size shr 16)
                            fos.write(stringBytes.size shr 8)
                            fos.write(stringBytes.size)

                            fos.write(stringBytes)
                        }

                        else -> {
                            // Write 0 as a signal of serializable value
                            fos.write(0)

                            // Closing the ObjectOutputStream closes fos too. The outer use then
                            // closes an already closed stream.
                            ObjectOutputStream(fos).use { oos ->
                                oos.writeObject(value)
                                oos.flush()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Error writing to file for key: $key")
                // Rethrown after logging. Every caller catches and logs it inside its own
                // coroutine.
                throw e
            }
        }
    }

    suspend fun load() {
        // No bundle means nothing was saved, or load already ran and removed it.
        val bundle = savedStateHandle.get<Bundle>("saved_state_bundle") ?: return
        val keyList = bundle.getStringArrayList("saved_state_key_list") ?: emptyList<String>()

        if (keyList.isEmpty()) return

        // Save current session state to restore after loading
        val currentOperations = StudioLib.getOperations()
        val currentSession = StudioLib.getSession()

        // Use a scoped session while loading if the handle asks for it
        if (savedStateHandle.get<Any>("clear_scoped") == true) {
            StudioLib.clearSession()
        }

        for (key in keyList) {
            val savedState = loadFromFile(key)
            if (savedState != null) {
                set(key, savedState.value, distinct = false)
            }
        }

        // Restore previous session state if we were using scoped session
        if (savedStateHandle.get<Any>("clear_scoped") == true) {
            StudioLib.setSession(currentOperations, currentSession)
        }

        // Removing the bundle stops a second load from replaying the same keys.
        savedStateHandle.remove<Bundle>("saved_state_bundle")

        // Short pause after all values are restored
        delay(250L)
    }

    fun <T> remove(key: String): T? {
        val removed = values.remove(key)
        // The value leaves the map right away, while the file is deleted later on the IO scope.
        coroutineScope.launch {
            try {
                deleteFile(key)
            } catch (e: CancellationException) {
                Timber.d("File delete operation cancelled for key: $key")
            } catch (e: Exception) {
                Timber.e(e, "Error deleting file for key: $key")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return removed as? T
    }

    /**
     * Sets a value for the given key.
     *
     * If a LiveData exists for the key, its value is set and it saves the value itself.
     * Otherwise non-null values are written to a file in a background coroutine,
     * and null values delete the file.
     *
     * Before saving, a defensive copy of lists, sets and maps is made while holding their lock.
     *
     * @param key The key to store the value under
     * @param value The value to store
     * @param distinct If true, only updates if the new value is different from the current value.
     *                 If false (default), always updates and saves regardless of equality.
     */
    fun <T> set(key: String, value: T, distinct: Boolean = false) {
        // Equality uses equals. Without distinct, even an equal value is stored and written again.
        if (values[key] == value && distinct) {
            return
        }

        values[key] = value

        val liveDataForKey = liveDataMap[key]

        if (liveDataForKey != null) {
            @Suppress("UNCHECKED_CAST")
            val liveData = liveDataForKey as? MutableLiveData<Any?>
            // MutableLiveData.setValue must be called on the main thread. When a LiveData exists
            // for the key, set carries that requirement. The LiveData's own setValue does the file
            // write.
            liveData?.value = value
        } else {
            if (value != null) {
                // Create a defensive copy before saving to prevent race conditions
                // when the object is modified concurrently with file I/O
                val safeValue = defensiveCopy(value)

                // Save to file in background thread
                coroutineScope.launch {
                    try {
                        val savedState = SavedState(key, safeValue)
                        saveToFile(key, savedState)
                    } catch (e: CancellationException) {
                        Timber.d("File save operation cancelled for key: $key")
                    } catch (e: Exception) {
                        Timber.e(e, "Error saving state for key: $key")
                    }
                }
            } else {
                // Remove file for null values
                coroutineScope.launch {
                    try {
                        deleteFile(key)
                    } catch (e: CancellationException) {
                        Timber.d("File delete operation cancelled for key: $key")
                    } catch (e: Exception) {
                        Timber.e(e, "Error deleting file for key: $key")
                    }
                }
            }
        }
    }

    /**
     * Copies lists, sets and maps while holding their lock; falls back to the original if copying fails.
     * Other values are returned as is.
     */
    fun defensiveCopy(value: Any?): Any? {
        return when (value) {
            is List<*> -> synchronized(value) {
                try {
                    // Copying into ArrayList, HashSet or HashMap also makes the container
                    // Serializable, so it is written as an object stream. The elements still have
                    // to be Serializable. HashSet and HashMap do not keep the source's order.
                    ArrayList(value)
                } catch (e: Exception) {
                    Timber.w(e, "Failed to create defensive copy of list, using original")
                    value
                }
            }
            is Set<*> -> synchronized(value) {
                try {
                    HashSet(value)
                } catch (e: Exception) {
                    Timber.w(e, "Failed to create defensive copy of set, using original")
                    value
                }
            }
            is Map<*, *> -> synchronized(value) {
                try {
                    HashMap(value)
                } catch (e: Exception) {
                    Timber.w(e, "Failed to create defensive copy of map, using original")
                    value
                }
            }
            is Parcelable -> value // Parcelable values are passed as is
            else -> value
        }
    }

    /**
     * Gets a value for the given key.
     *
     * WARNING: If the stored type does not match the requested type,
     * the operation may fail with ClassCastException.
     *
     * @return The value cast to type [T], or null if the key doesn't exist or cast fails
     */
    fun <T> get(key: String): T? {
        return try {
            @Suppress("UNCHECKED_CAST")
            values[key] as? T
        } catch (_: ClassCastException) {
            // Remove the value that failed to be cast
            remove<T>(key)
            null
        }
    }

    private fun <T> liveDataFor(
        key: String,
        initialValueProvided: Boolean,
        initialValue: T?
    ): MutableLiveData<T> {
        val existing = liveDataMap[key]

        if (existing != null) {
            @Suppress("UNCHECKED_CAST")
            return existing as MutableLiveData<T>
        }

        // An existing stored value wins over initialValue. initialValue goes into values but is
        // only written to a file when the LiveData is next set.
        val liveData: SavingStateLiveData<T> = if (values.containsKey(key)) {
            @Suppress("UNCHECKED_CAST")
            SavingStateLiveData(coroutineScope, this, key, values[key] as T)
        } else if (initialValueProvided) {
            values[key] = initialValue
            @Suppress("UNCHECKED_CAST")
            SavingStateLiveData(coroutineScope, this, key, initialValue as T)
        } else {
            // With no value and no initial value, the LiveData starts unset, and no entry is added
            // to values.
            SavingStateLiveData(coroutineScope, this, key)
        }

        liveDataMap[key] = liveData

        return liveData
    }

    fun <T> getLiveData(key: String): MutableLiveData<T> {
        return liveDataFor(key, false, null)
    }

    fun <T> getLiveData(key: String, initialValue: T): MutableLiveData<T> {
        return liveDataFor(key, true, initialValue)
    }

    class SavingStateLiveData<T> : MutableLiveData<T> {
        private val coroutineScope: CoroutineScope
        private val repository: ViewModelStateRepository
        private val key: String

        constructor(
            coroutineScope: CoroutineScope,
            repository: ViewModelStateRepository,
            key: String,
            value: T
        ) : super(value) {
            this.coroutineScope = coroutineScope
            this.repository = repository
            this.key = key
        }

        constructor(
            coroutineScope: CoroutineScope,
            repository: ViewModelStateRepository,
            key: String
        ) : super() {
            this.coroutineScope = coroutineScope
            this.repository = repository
            this.key = key
        }

        /**
         * postValue also ends up here on the main thread, so both paths save. The write is
         * launched before observers are notified.
         */
        override fun setValue(value: T) {
            // Create a defensive copy to prevent race conditions when object is modified concurrently
            val safeValue = repository.defensiveCopy(value)

            coroutineScope.launch {
                try {
                    // A null value deletes the file, as set does, so load restores no value for it.
                    if (safeValue == null) {
                        repository.deleteFile(key)
                    } else {
                        val savedState = SavedState(key, safeValue)
                        repository.saveToFile(key, savedState)
                    }
                } catch (ce: CancellationException) {
                    Timber.d("File save operation cancelled for key: $key")
                } catch (e: Exception) {
                    Timber.e(e, "Error saving state to file for key: $key")
                }
            }
            super.setValue(value)
        }
    }

}
