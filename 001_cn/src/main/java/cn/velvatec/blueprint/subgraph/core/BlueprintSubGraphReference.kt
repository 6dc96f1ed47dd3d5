/*
 * Points at a subgraph by owner and id, with no display name, and rejects a blank id.
 */
package cn.velvatec.blueprint.subgraph.core

data class BlueprintSubGraphReference(
    val owner: BlueprintSubGraphOwner,
    val subGraphId: String,
) {
    init {
        require(subGraphId.isNotBlank()) { "Subgraph reference id must not be blank." }
    }
}
