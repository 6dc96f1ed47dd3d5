/*
 * Converts a tag library between JSON text and GameplayTagLibraryAsset. decode reads fields
 * through the lenient string and readInt helpers and returns any parse or shape error as a failed
 * Result rather than throwing. encode builds a JsonObject tree and pretty-prints it with the
 * shared gson instance. Both directions trim names.
 */
package cn.velvatec.tag.asset

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GameplayTagLibraryCodec {
    /**
     * Missing or wrongly typed fields fall back to schemaVersion 1, an empty id or an empty list.
     * A root or entry of the wrong kind throws inside runCatching and becomes a failure.
     */
    fun decode(raw: String): Result<GameplayTagLibraryAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        GameplayTagLibraryAsset(
            schemaVersion = root.readInt("schemaVersion") ?: 1,
            id = root.string("id").orEmpty(),
            tags = root.getAsJsonArray("tags")?.map { element ->
                if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                    GameplayTagDefinition(name = element.asString.trim())
                } else {
                    element.asJsonObject.let { obj ->
                        GameplayTagDefinition(
                            name = obj.string("name").orEmpty(),
                            displayName = obj.string("displayName").orEmpty(),
                            description = obj.string("description").orEmpty(),
                        )
                    }
                }
            }.orEmpty(),
            redirects = root.getAsJsonArray("redirects")?.map { element ->
                element.asJsonObject.let { obj ->
                    GameplayTagRedirect(
                        from = obj.string("from").orEmpty(),
                        to = obj.string("to").orEmpty(),
                    )
                }
            }.orEmpty(),
        )
    }

    fun encode(asset: GameplayTagLibraryAsset): String {
        val root = JsonObject().apply {
            // Always writes version 1, whatever the asset's schemaVersion is.
            addProperty("schemaVersion", 1)
            addProperty("id", asset.id.trim())
            add("tags", JsonArray().apply {
                asset.tags.forEach { definition ->
                    add(JsonObject().apply {
                        addProperty("name", definition.name.trim())
                        // Blank optional texts are left out of the output, so decoding them again
                        // gives empty strings.
                        if (definition.displayName.isNotBlank()) addProperty("displayName", definition.displayName.trim())
                        if (definition.description.isNotBlank()) addProperty("description", definition.description.trim())
                    })
                }
            })
            add("redirects", JsonArray().apply {
                asset.redirects.forEach { redirect ->
                    add(JsonObject().apply {
                        addProperty("from", redirect.from.trim())
                        addProperty("to", redirect.to.trim())
                    })
                }
            })
        }
        return gson.toJson(root)
    }

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private fun JsonObject.string(key: String): String? {
        val element = get(key) ?: return null
        // A non-string value gives null rather than its text, so "id": 5 decodes as an empty id.
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()
    }

    private fun JsonObject.readInt(key: String): Int? {
        val element = get(key) ?: return null
        // A quoted number such as "2" is not a number primitive, so this returns null and decode
        // uses 1.
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    }
}
