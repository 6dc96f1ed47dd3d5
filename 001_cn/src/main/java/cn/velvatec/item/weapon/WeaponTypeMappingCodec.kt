/*
 * Converts a weapon-type mapping JSON document to a WeaponTypeMappingAsset and back. Decoding
 * parses the root, fills defaults, upgrades schema-1 documents to schema 2, validates, then trims
 * and deduplicates strings. decode drops the migration flag that decodeDocument reports. Parse,
 * version and validation failures become a failed Result rather than an exception.
 */
package cn.velvatec.item.weapon

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object WeaponTypeMappingCodec {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun decode(raw: String): Result<WeaponTypeMappingAsset> =
        decodeDocument(raw).map { it.asset }

    internal fun decodeDocument(raw: String): Result<WeaponTypeMappingDecodeResult> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A missing or non-numeric schemaVersion counts as 2, so such documents are never
        // migrated.
        val schemaVersion = root.int("schemaVersion") ?: 2
        // Versions outside 1..2, such as 0 or 3, fail the whole decode with this message.
        require(schemaVersion in 1..2) {
            "不支持的武器映射版本：$schemaVersion"
        }
        val asset = WeaponTypeMappingAsset(
            schemaVersion = schemaVersion,
            defaultWeaponType = root.string("defaultWeaponType") ?: "unarmed",
            mappings = root.getAsJsonArray("mappings")?.map { element ->
                val item = element.asJsonObject
                WeaponTypeMappingEntry(
                    weaponType = item.string("weaponType").orEmpty(),
                    gameplayTag = item.string("gameplayTag").orEmpty(),
                    items = item.strings("items"),
                    itemTags = item.strings("itemTags"),
                    priority = item.int("priority") ?: 0,
                )
            } ?: emptyList(),
        )
        // Documents from older schema versions get the required vanilla items and are upgraded to version 2.
        val migrated = schemaVersion < 2
        val currentAsset = if (migrated) {
            WeaponTypeMappingAsset.withRequiredVanillaItems(asset)
                .copy(schemaVersion = 2)
        } else {
            asset
        }
        // The validator sees values before trimming; trimming and deduplication below run only
        // once it passes.
        val errors = WeaponTypeMappingValidator.validate(currentAsset)
        // All validator messages are joined into one exception message, which runCatching turns
        // into the failed Result.
        require(errors.valid) { errors.errors.joinToString("；") }
        WeaponTypeMappingDecodeResult(
            asset = currentAsset.copy(
                defaultWeaponType = currentAsset.defaultWeaponType.trim(),
                mappings = currentAsset.mappings.map { mapping ->
                    mapping.copy(
                        weaponType = mapping.weaponType.trim(),
                        gameplayTag = mapping.gameplayTag.trim(),
                        items = mapping.items.map(String::trim).distinct(),
                        itemTags = mapping.itemTags.map(String::trim).distinct(),
                    )
                },
            ),
            migrated = migrated,
        )
    }

    /**
     * Writes the asset as is, with schemaVersion forced to 2 and no trimming.
     */
    fun encode(asset: WeaponTypeMappingAsset): String {
        val root = JsonObject().apply {
            addProperty("schemaVersion", 2)
            addProperty("defaultWeaponType", asset.defaultWeaponType)
            add("mappings", JsonArray().apply {
                asset.mappings.forEach { mapping ->
                    add(JsonObject().apply {
                        addProperty("weaponType", mapping.weaponType)
                        addProperty("gameplayTag", mapping.gameplayTag)
                        add("items", JsonArray().apply {
                            mapping.items.forEach(::add)
                        })
                        add("itemTags", JsonArray().apply {
                            mapping.itemTags.forEach(::add)
                        })
                        addProperty("priority", mapping.priority)
                    })
                }
            })
        }
        return gson.toJson(root)
    }

    /**
     * Returns null unless the field is a JSON string, so a number here falls back to the caller's
     * default.
     */
    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun JsonObject.int(name: String): Int? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * A missing array gives an empty list; null, object and array elements are dropped, while
     * numbers and booleans become their text.
     */
    private fun JsonObject.strings(name: String): List<String> =
        getAsJsonArray(name)?.mapNotNull { element ->
            element.takeIf(JsonElement::isJsonPrimitive)?.asString
        }.orEmpty()
}
