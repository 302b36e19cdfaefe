/*
 * Extracts a zip stream of pack files into a root directory, either wiping the directory first or
 * merging into what is already there. Each entry is checked to resolve inside the root before it
 * is written, and for some packs every file's bytes pass through a KeyStreamCipher built from the
 * pack id. In merge mode the existing pack.xml is set aside as pack_old.xml before extraction,
 * then combined with the archive's new pack.xml into one descriptor with a recomputed size. Errors
 * come back as FileResult.Failure rather than being thrown.
 */
package com.ixlevia.photostudio.net

import app.context.StudioLib
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.FileLogger
import com.ixlevia.photostudio.utils.FileResult
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import timber.log.Timber

/**
 * Класс для распаковки потока с архивиров паков
 * @param rootPath папка куда распаковывать
 * @param inputStream входной поток
 */
class ZipPackParser(
    rootPath: String,
    private val inputStream: InputStream,
    private val packId: Int
) {
    /***
     * Переименованый файл pack.xml на время распаковки
     */
    private val oldPackXmlName: String = "pack_old.xml"
    private val bufferSize = 8192
    /**
     * Canonicalized once so the per-entry containment check compares canonical paths on both
     * sides; if canonicalization fails, the raw path is kept.
     */
    private val rootPath = try {
        File(rootPath).canonicalPath
    } catch (_: IOException) {
        rootPath
    }

    /**
     * When a cipher is given, the file is read through DecryptingInputStream, so a descriptor
     * written through the same kind of cipher is read back as text.
     */
    private fun readLines(packXml: File, encoder: KeyStreamCipher?) =
        (if (encoder != null) DecryptingInputStream(
            FileInputStream(packXml),
            encoder
        ) else packXml.inputStream()).bufferedReader().use { it.readText().lines() }

    /**
     * @return объединённое содержимое pack.xml
     */
    private fun mergePackXml(
        encoder: KeyStreamCipher?,
        newPackXml: File,
        oldPackXml: File
    ): List<String> {
        return with(Timber.Forest) {
            d("newPackXmlFile.size: %s", newPackXml.length())
            d("oldPackXmlFile.size: %s", oldPackXml.length())
            val newContent = readLines(newPackXml, encoder)
            d("newContent:\n%s", newContent.joinToString("\n"))
            val oldContent = readLines(oldPackXml, encoder)
            d("oldContent:\n%s", oldContent.joinToString("\n"))
            val combined = (newContent + oldContent)

            // The sku is taken from the first line of the new file and the `!!` throws if that
            // line has no sku attribute; unpack turns the throw into a Failure.
            val sku = "sku=\"([^\"]+)\"".toRegex().find(newContent.first())!!.groups[1]!!.value
            val simple = "simple=\"(\\S+)\"".toRegex().find(newContent.first())?.groups?.get(1)?.value ?: "false"
            // Opening and closing pack tags and blank lines are dropped, and toSet keeps the first
            // occurrence of each line in order, so entries present in both files appear once.
            val pureContent = combined.filterNot { it.contains("<pack") }
                .filterNot { it.contains("</pack") }
                .filter { it.isNotEmpty() }
                .toSet()

            // Size is summed over the deduplicated lines, so lines with size="10" and size="5"
            // give 15, and a line repeated in both files counts once; lines without size add 0.
            val packSize = pureContent.sumOf { packLine ->
                "size=\"(\\d+)\"".toRegex().find(packLine)?.groups?.get(1)?.value?.toInt() ?: 0
            }

            val packDescriptor = "<pack sku=\"$sku\" simple=\"$simple\" size=\"$packSize\" id=\"$packId\">"

            // The result is descriptor, body lines, "</pack>", then a "\r\n" element, so joining
            // with "\r\n" ends the file with an extra blank line.
            pureContent.toMutableList().apply {
                add(0, packDescriptor)
                add("</pack>")
                add("\r\n")
            }
        }
    }

    /**
     * Распаковывает поток заменяя все файлы
     */
    fun unpackReplace(): FileResult = unpack()

    enum class ConflictResolveStrategy {
        REPLACE, MERGE
    }

    /**
     * MERGE only changes how pack.xml is handled: other extracted files still overwrite same-named
     * files, and files absent from the archive stay.
     */
    fun unpack(conflictResolveStrategy: ConflictResolveStrategy = ConflictResolveStrategy.REPLACE): FileResult {
        var zipInputStream: ZipInputStream? = null
        return try {
            with(Timber.Forest) {
                d("Unpack to %s. Resolve Strategy: %s", rootPath, conflictResolveStrategy)
                val rootDir = File(rootPath)

                // REPLACE removes the whole existing directory, so nothing from an earlier unpack
                // survives.
                if (rootDir.exists() && conflictResolveStrategy == ConflictResolveStrategy.REPLACE) {
                    FileIOTools.deleteRecursive(rootDir)
                    d("Delete all files from existed directory")
                }
                if (rootDir.exists() && conflictResolveStrategy == ConflictResolveStrategy.MERGE) {
                    val oldCheckXml = File(rootDir, "pack.xml")
                    if (oldCheckXml.exists()) {
                        // Any stale pack_old.xml is deleted first so the rename is not blocked by
                        // an existing target.
                        File(rootDir, oldPackXmlName).delete()
                        oldCheckXml.renameTo(File(rootDir, oldPackXmlName))
                        d("Old pack.xml moved to $oldPackXmlName")
                    }
                }

                zipInputStream = ZipInputStream(inputStream)
                val buffer = ByteArray(bufferSize)
                val packManager = StudioLib.getPacksStore()
                // A stream cipher keyed by the pack id is used when the pack store reports type 8
                // or the pack's sku contains "gif"; otherwise files are written unchanged.
                var encoder: KeyStreamCipher? =
                    if (packManager.isPackOfType(packId, 8)) KeyStreamCipher(packId) else null
                if (encoder == null) {
                    val pack = packManager.getPack(packId)
                    if (pack.sku.contains("gif")) encoder = KeyStreamCipher(packId)
                }
                var ze: ZipEntry?
                while ((zipInputStream!!.nextEntry.also { ze = it }) != null) {
                    val entryFile = File(rootPath, ze!!.name)
                    d("Unpack %s, is exists: %s", entryFile.absolutePath, entryFile.exists())
                    val entryPath = entryFile.canonicalPath
                    // An entry is accepted only if its canonical path equals the root or lies
                    // under root plus a separator, so "../x" or a sibling like "root2/x" is
                    // rejected and the whole unpack fails.
                    if (entryPath != rootPath && !entryPath.startsWith(rootPath.trimEnd(File.separatorChar) + File.separator)) {
                        throw SecurityException("Zip Path Traversal Vulnerability")
                    }
                    // For files, the parent directory is created as needed, since entries can
                    // arrive before or without their directory entries.
                    val dir = if (ze!!.isDirectory) entryFile else entryFile.parentFile
                    if (!dir.isDirectory && !dir.mkdirs()) {
                        throw FileNotFoundException("Failed to create directory: ${dir.absolutePath}")
                    }
                    if (ze!!.isDirectory) continue

                    val fos = FileOutputStream(entryFile)
                    try {
                        var read: Int
                        // The same cipher instance continues across all entries without a reset,
                        // so its state carries from one file into the next.
                        while ((zipInputStream!!.read(buffer).also { read = it }) != -1) {
                            encoder?.encodeBuffer(buffer, 0, read)
                            fos.write(buffer, 0, read)
                        }
                    } finally {
                        FileIOTools.close(fos)
                    }

                    zipInputStream!!.closeEntry()
                }

                val packXml = File(rootDir, "pack.xml")
                val oldXml = File(rootDir, oldPackXmlName)

                // Merging only happens when both exist, i.e. in MERGE mode with an old descriptor
                // and an archive that contained a new pack.xml.
                if (packXml.exists() && oldXml.exists()) {
                    d("Merge pack.xml with $oldPackXmlName")

                    val pack = packManager.getPack(packId)
                    var descriptorEncoder: KeyStreamCipher? = null
                    // No descriptor cipher is used in the pro build, for type 8 packs, or for gif
                    // skus; only the remaining case gets a key from NDKBridge for the sku.
                    if (!AppConfig.isNotProVersion || packManager.isPackOfType(
                            pack.packId,
                            8
                        )
                    ) {
                        descriptorEncoder = null
                    } else if (!(pack.sku.contains("gif"))) {
                        d("PackageEncoder init with sku %s", pack.sku)
                        val key = NDKBridge().getKey(pack.sku)
                        descriptorEncoder = KeyStreamCipher(key.toByteArray())
                    }
                    d("descriptorEncoder %s", descriptorEncoder)

                    val merged = mergePackXml(descriptorEncoder, packXml, oldXml)

                    // write merged content (if it should be encrypted, pass encoder)
                    FileOutputStream(packXml).use { fos ->
                        d("Save merged descriptor to %s", packXml.absolutePath)
                        // Resetting before writing makes the whole merged file start from the
                        // cipher's initial state.
                        descriptorEncoder?.reset()
                        val unEncodedContent = merged.joinToString("\r\n")
                        d("unEncodedContent %s\n", unEncodedContent)

                        val unEncodedBytes = unEncodedContent.toByteArray()
                        // The bytes are encoded in place, so the same array is written whether or
                        // not a cipher exists.
                        descriptorEncoder?.encodeBuffer(unEncodedBytes, 0, unEncodedBytes.size)

                        fos.write(unEncodedBytes)
                    }
                    d("newPackXml content after save:\n%s", packXml.readText())
                }
                // The original is restored if the archive had no pack.xml, else the temporary copy is removed.
                if (!packXml.exists() && oldXml.exists()) oldXml.renameTo(packXml) else oldXml.delete()
                FileResult.Success
            }
        } catch (e: Exception) {
            if (StudioLib.getBuildConfig().isLoggingEnabled)
                FileLogger.writeLog("ZipPackParser unpack", e)
            FileResult.Failure(e)
        } finally {
            // zipInputStream is still null here if the failure happened before it was created.
            FileIOTools.close(zipInputStream)
        }
    }
}
