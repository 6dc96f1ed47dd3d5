/*
 * Immutable table asset with an id, columns and rules; defaults give one damage_type column and no
 * rules.
 */
package cn.velvatec.combat.reaction

data class CombatReactionTableAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val id: String,
    val displayName: String = "",
    val columns: List<CombatReactionColumn> = listOf(
        CombatReactionColumn("damage_type"),
    ),
    val rules: List<CombatReactionRule> = emptyList(),
) {
    companion object {
        /**
         * Used as the schemaVersion default.
         */
        const val CURRENT_SCHEMA_VERSION: Int = 4
    }
}
