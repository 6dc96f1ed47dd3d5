/*
 * Gathers the particle effect identifiers declared in JSON files across the `default` pack and
 * every indexed local pack, and returns them deduplicated and sorted. `identifiers` scans each
 * pack's OTHERS board for `.json` entries at or under `particles`. `readIdentifier` parses each
 * file and yields null for any it cannot read.
 */
package cn.velvatec.particle.client

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.pack.LocalPackEntry
import cn.velvatec.storage.pack.LocalPackIndex
import com.google.gson.JsonParser
import kotlin.jvm.JvmStatic

object ParticleResourceCatalog {
    @JvmStatic
    fun identifiers(): List<String> {
        // `default` is seeded first, and `distinct` drops a second copy if the index also lists
        // it, so that pack is scanned once.
        val packIds = mutableListOf("default")
        packIds.addAll(LocalPackIndex.listPackIds())
        return packIds.distinct()
            .asSequence()
            .flatMap { packId ->
                LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.OTHERS).asSequence()
            }
            .filter { entry -> entry.itemId == "particles" || entry.itemId.startsWith("particles/") }
            .filter { entry -> entry.fileName.endsWith(".json", ignoreCase = true) }
            .mapNotNull(::readIdentifier)
            .distinct()
            .sorted()
            .toList()
    }

    private fun readIdentifier(entry: LocalPackEntry): String? {
        // Unreadable bytes, invalid JSON or a missing object all end up as null here, which
        // `mapNotNull` then drops.
        return runCatching {
            val json = JsonParser.parseString(String(entry.readBytes(), Charsets.UTF_8)).asJsonObject
            json.getAsJsonObject("particle_effect")
                .getAsJsonObject("description")
                .get("identifier")
                ?.asString
                ?.trim()
                ?.takeIf(String::isNotBlank)
        }.getOrNull()
    }
}
