/*
 * Holds a schema version and a category list. By default an asset is at the current version with
 * no categories, and the two version constants bound what ActionCategoryCodec accepts when
 * decoding.
 */
package cn.velvatec.action.authoring

data class ActionCategoryAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val categories: List<ActionCategoryDefinition> = defaultCategories(),
) {
    companion object {
        const val MIN_SUPPORTED_SCHEMA_VERSION = 1
        const val CURRENT_SCHEMA_VERSION = 2

        fun defaults(): ActionCategoryAsset = ActionCategoryAsset()

        fun defaultCategories(): List<ActionCategoryDefinition> = emptyList()

        /**
         * Only the codec's version-1 migration compares against this list of eight categories,
         * each built from an id and display name alone.
         */
        internal fun legacyPresetCategories(): List<ActionCategoryDefinition> = listOf(
            ActionCategoryDefinition("common", "通用"),
            ActionCategoryDefinition("unarmed", "空手"),
            ActionCategoryDefinition("sword", "剑"),
            ActionCategoryDefinition("axe", "斧"),
            ActionCategoryDefinition("bow", "弓"),
            ActionCategoryDefinition("crossbow", "弩"),
            ActionCategoryDefinition("trident", "三叉戟"),
            ActionCategoryDefinition("hammer", "锤"),
        )
    }
}
