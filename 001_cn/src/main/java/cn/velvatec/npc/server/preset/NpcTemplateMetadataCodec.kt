/*
 * Turns template metadata into indented JSON and back, with one shared kotlinx.serialization
 * configuration.
 */
package cn.velvatec.npc.server.preset

import kotlinx.serialization.json.Json

/** An NPC template's metadata (preset.json) as JSON. */
object NpcTemplateMetadataCodec {
    private val json = Json {
        prettyPrint = true
        // Decoding skips keys the metadata class lacks, and encoding also writes fields still at
        // their defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(metadata: NpcTemplateMetadata): String =
        json.encodeToString(NpcTemplateMetadata.serializer(), metadata)

    fun decode(raw: String): NpcTemplateMetadata =
        json.decodeFromString(NpcTemplateMetadata.serializer(), raw)
}
