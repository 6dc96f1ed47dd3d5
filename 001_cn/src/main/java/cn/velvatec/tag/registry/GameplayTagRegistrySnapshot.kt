/*
 * Immutable snapshot that holds string-keyed registered tags, string redirects, and collected
 * warning and error messages.
 */
package cn.velvatec.tag.registry

data class GameplayTagRegistrySnapshot(
    val tags: Map<String, RegisteredGameplayTag> = emptyMap(),
    val redirects: Map<String, String> = emptyMap(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList()
)
