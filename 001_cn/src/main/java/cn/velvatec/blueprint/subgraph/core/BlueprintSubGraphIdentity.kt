/*
 * Identifies one subgraph under an owner and rejects a blank id when constructed.
 */
package cn.velvatec.blueprint.subgraph.core

data class BlueprintSubGraphIdentity(
    val owner: BlueprintSubGraphOwner,
    val subGraphId: String,
    val displayName: String = subGraphId,
) {
    init {
        require(subGraphId.isNotBlank()) { "Subgraph id must not be blank." }
    }

    /**
     * The id is trimmed, so " x " and "x" give the same key, and displayName is not part of it.
     */
    val stableKey: String
        get() = "${owner.scopeKey}#${subGraphId.trim()}"
}
