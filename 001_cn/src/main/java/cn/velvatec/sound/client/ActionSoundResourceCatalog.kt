/*
 * Builds the list of sound identifiers offered for actions, merging sounds already registered in
 * SoundModule with .ogg files found on the OTHERS board of each local pack. snapshot scans every
 * pack, turns each entry's path into a namespace:path identifier, checks its bytes with the Ogg
 * Vorbis validator, and either keeps the identifier or records an issue. displayOptions then gives
 * each identifier a short label that is unique among them. Nothing is cached, so identifiers and
 * the default argument of displayOptions rescan the packs and reread the files on each call.
 */
package cn.velvatec.sound.client

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.pack.LocalPackEntry
import cn.velvatec.storage.pack.LocalPackIndex
import cn.tallenia.spark_core.pack.modules.SoundModule
import cn.tallenia.spark_core.sound.OggVorbisFormatValidator
import net.minecraft.resources.ResourceLocation

object ActionSoundResourceCatalog {
    data class ValidationIssue(
        val fileName: String,
        val message: String,
    )

    data class DisplayOption(
        val identifier: String,
        val label: String,
    )

    data class CatalogSnapshot(
        val identifiers: List<String>,
        val issues: List<ValidationIssue>,
    )

    @JvmStatic
    fun snapshot(): CatalogSnapshot {
        /**
         * A set, so a pack file matching a registered sound or another pack's file yields one
         * identifier.
         */
        val identifiers = mutableSetOf<String>()
        identifiers += SoundModule.getSounds().keys.map { it.toString() }

        val issues = mutableListOf<ValidationIssue>()
        packIds().forEach { packId ->
            LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.OTHERS).forEach { entry ->
                val identifier = identifierFromEntry(entry) ?: return@forEach
                // Entries that give no identifier are skipped without an issue; only sound-shaped
                // paths are validated.
                val validation = validateEntry(entry)
                if (validation.supported) {
                    identifiers += identifier
                } else {
                    // The validator's message may be null, so a generic text stands in.
                    issues += ValidationIssue(entry.fileName, validation.message ?: "格式无效")
                }
            }
        }

        return CatalogSnapshot(
            identifiers = identifiers.sorted(),
            issues = issues.sortedBy { it.fileName },
        )
    }

    @JvmStatic
    fun identifiers(): List<String> = snapshot().identifiers

    @JvmStatic
    fun displayOptions(sourceIdentifiers: List<String> = identifiers()): List<DisplayOption> {
        // Deduplicating matters, since a repeated identifier would match its own suffix twice and
        // never count as unique.
        val sources = sourceIdentifiers.distinct().sorted()
        val parts = sources.associateWith { pathParts(it) }
        return sources
            .map { identifier ->
                val identifierParts = parts.getValue(identifier)
                // Label is the shortest path suffix that no other source shares
                val suffix = (1..identifierParts.size).asSequence()
                    .map { size -> identifierParts.takeLast(size).joinToString("/") }
                    .firstOrNull { candidate ->
                        val size = candidate.count { it == '/' } + 1
                        // For a:x/step and b:y/step, "step" matches twice, so size 2 is tried and
                        // "x/step" matches once and becomes the label.
                        sources.count { other -> parts.getValue(other).takeLast(size).joinToString("/") == candidate } == 1
                    }
                // No suffix is unique when full paths coincide, as in a:step and b:step, so the
                // whole identifier is used.
                DisplayOption(identifier, suffix ?: identifier)
            }
            .sortedWith(compareBy<DisplayOption> { it.label }.thenBy { it.identifier })
    }

    /**
     * Keeps the last two path segments, so mymod:steps/walk becomes steps/walk.
     */
    @JvmStatic
    fun displayName(identifier: String): String =
        pathParts(identifier).takeLast(2).joinToString("/").ifBlank { identifier }

    /**
     * "default" is always scanned first, even when the index does not list it.
     */
    private fun packIds(): List<String> = (listOf("default") + LocalPackIndex.listPackIds()).distinct()

    private fun identifierFromEntry(entry: LocalPackEntry): String? {
        val first = listOf(entry.itemId, entry.fileName)
            .filter { it.isNotBlank() }
            .joinToString("/")
            .replace('\\', '/')
            .trim('/')
            .split('/')
            .filter { it.isNotBlank() }

        // itemId and fileName are joined first, so "sounds\mymod" plus "steps/walk.ogg" gives
        // mymod:steps/walk.
        if (first.size >= 3 && first.first() == "sounds") {
            val fileName = first.last()
            if (fileName.endsWith(".ogg", ignoreCase = true)) {
                val namespace = first[1]
                val path = (first.drop(2).dropLast(1) + fileName.substringBeforeLast('.')).joinToString("/")
                // Characters that ResourceLocation rejects make it throw, and the entry is then
                // dropped as null.
                val id = runCatching { ResourceLocation.fromNamespaceAndPath(namespace, path) }.getOrNull()
                return id?.toString()
            }
        }
        return null
    }

    // Only the first 64 KiB are passed to the validator
    private fun validateEntry(entry: LocalPackEntry): OggVorbisFormatValidator.Result =
        runCatching { entry.readBytes().let { it.copyOf(minOf(it.size, 65536)) } }
            .map(OggVorbisFormatValidator::validate)
            .getOrElse { OggVorbisFormatValidator.Result(false, "文件无法读取") }

    private fun pathParts(identifier: String): List<String> {
        // When parsing fails, the text after the first colon is used, or the whole string if there
        // is none.
        val path = runCatching { ResourceLocation.parse(identifier).path }
            .getOrDefault(identifier.substringAfter(':', identifier))
        return path.split('/').filter { it.isNotBlank() }.ifEmpty { listOf(identifier) }
    }
}
