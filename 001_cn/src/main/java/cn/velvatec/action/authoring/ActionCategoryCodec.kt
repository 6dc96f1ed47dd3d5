/*
 * Converts category assets to and from pretty-printed JSON. decodeDocument parses and range-checks
 * the schema version, builds the categories, replaces an unchanged version-1 preset list with an
 * empty list, validates, and then trims every string. decode keeps only the asset. encode
 * validates first and always writes the current version, so a migrated document is saved back as
 * version 2.
 */
package cn.velvatec.action.authoring

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ActionCategoryCodec {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Drops the migrated flag, so callers of decode cannot tell whether a version-1 file was
     * converted.
     */
    fun decode(raw: String): Result<ActionCategoryAsset> =
        decodeDocument(raw).map { it.asset }

    /**
     * runCatching turns every error, including malformed JSON, a non-object root or category and
     * failed require checks, into a Result failure.
     */
    internal fun decodeDocument(raw: String): Result<ActionCategoryDecodeResult> =
        runCatching {
            val root = JsonParser.parseString(raw).asJsonObject
            // A missing or non-numeric schemaVersion counts as the current version, so such a
            // document is never marked as migrated.
            val storedSchemaVersion = root.get("schemaVersion")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asInt
                ?: ActionCategoryAsset.CURRENT_SCHEMA_VERSION
            // Only versions 1 and 2 pass; for example, a stored 0 or 3 fails the decode.
            require(storedSchemaVersion in
                ActionCategoryAsset.MIN_SUPPORTED_SCHEMA_VERSION..ActionCategoryAsset.CURRENT_SCHEMA_VERSION) {
                "不支持的 Action 分类文件版本。"
            }

            // A missing categories or actions array yields an empty list, and a missing or
            // non-string id or displayName becomes an empty string.
            val categories = root.getAsJsonArray("categories")?.map { element ->
                val category = element.asJsonObject
                val actions = category.getAsJsonArray("actions")?.map { actionElement ->
                    require(actionElement.isJsonPrimitive && actionElement.asJsonPrimitive.isString) {
                        "Action 分类中的 Action 名称必须是字符串。"
                    }
                    actionElement.asString
                }.orEmpty()
                ActionCategoryDefinition(
                    id = category.string("id").orEmpty(),
                    displayName = category.string("displayName").orEmpty(),
                    actions = actions,
                )
            }.orEmpty()
            // The flag is true for every version-1 file, even when its categories differ from the
            // presets and are kept.
            val migrated = storedSchemaVersion == 1
            // Old documents that still hold the unchanged preset list are migrated to an empty list.
            val currentCategories = if (migrated &&
                categories == ActionCategoryAsset.legacyPresetCategories()
            ) {
                emptyList()
            } else {
                categories
            }
            val asset = ActionCategoryAsset(ActionCategoryAsset.CURRENT_SCHEMA_VERSION, currentCategories)
            // Validation sees the strings before the trimming below, and all of its errors are
            // joined into one failure message.
            ActionCategoryValidator.validate(asset).also { result ->
                require(result.valid) { result.errors.joinToString("；") }
            }
            val trimmed = asset.copy(
                categories = asset.categories.map { category ->
                    category.copy(
                        id = category.id.trim(),
                        displayName = category.displayName.trim(),
                        actions = category.actions.map(String::trim),
                    )
                },
            )
            ActionCategoryDecodeResult(
                asset = trimmed,
                migrated = migrated,
            )
        }

    /**
     * Unlike decode, this throws IllegalArgumentException for an invalid asset instead of
     * returning a failure, and it writes strings without trimming them.
     */
    fun encode(asset: ActionCategoryAsset): String {
        val result = ActionCategoryValidator.validate(asset)
        require(result.valid) { result.errors.joinToString("；") }
        val root = JsonObject().apply {
            addProperty("schemaVersion", ActionCategoryAsset.CURRENT_SCHEMA_VERSION)
            add(
                "categories",
                com.google.gson.JsonArray().apply {
                    asset.categories.forEach { category ->
                        add(
                            JsonObject().apply {
                                addProperty("id", category.id)
                                addProperty("displayName", category.displayName)
                                add(
                                    "actions",
                                    com.google.gson.JsonArray().apply {
                                        category.actions.forEach(::add)
                                    },
                                )
                            },
                        )
                    }
                },
            )
        }
        return gson.toJson(root) + "\n"
    }

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
