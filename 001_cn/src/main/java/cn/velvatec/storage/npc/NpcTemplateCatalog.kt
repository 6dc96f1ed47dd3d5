/*
 * Builds a sorted list of stored NPC templates by pairing each template id with the displayName
 * read from its metadata JSON.
 */
package cn.velvatec.storage.npc

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 模板索引。列举已落盘模板并读出各自的显示名。
 *  展示名缺失时退化为 id。 */
object NpcTemplateCatalog {

    data class Entry(val id: String, val displayName: String)

    /**
     * The sort lowercases names first, so "Alpha" comes before "beta".
     */
    fun list(): List<Entry> =
        NpcTemplateStorage.listTemplateIds()
            .mapNotNull { id -> entryFor(id) }
            .sortedBy { it.displayName.lowercase() }

    /**
     * Null only when exists is false. Read errors, bad JSON or a blank or missing displayName all
     * fall back to the id.
     */
    private fun entryFor(id: String): Entry? {
        if (!NpcTemplateStorage.exists(id)) return null
        val name = runCatching {
            val meta = NpcTemplateStorage.read(id).metadataJson
            if (meta.isNullOrBlank()) null else {
                Json.parseToJsonElement(meta).jsonObject["displayName"]
                    ?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull() ?: id
        return Entry(id, name)
    }
}
