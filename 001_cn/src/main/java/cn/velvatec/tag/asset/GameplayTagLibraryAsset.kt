/*
 * Bundles a library's tags and redirects. schemaVersion defaults to the only version the validator
 * accepts.
 */
package cn.velvatec.tag.asset

data class GameplayTagLibraryAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val id: String,
    val tags: List<GameplayTagDefinition> = emptyList(),
    val redirects: List<GameplayTagRedirect> = emptyList(),
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
