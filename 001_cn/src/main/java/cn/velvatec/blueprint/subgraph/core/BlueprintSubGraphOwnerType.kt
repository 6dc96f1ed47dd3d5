/*
 * Defines kinds of subgraph owners. Each kind pairs an id, which goes into owner scope keys, with
 * a storage directory name. Three kinds are built in, and custom kinds can be made.
 */
package cn.velvatec.blueprint.subgraph.core

data class BlueprintSubGraphOwnerType(
    val id: String,
    val storageDirectory: String,
) {
    init {
        require(id.isNotBlank()) { "Subgraph owner type id must not be blank." }
        require(storageDirectory.isNotBlank()) { "Subgraph owner storage directory must not be blank." }
    }

    companion object {
        val STATE = BlueprintSubGraphOwnerType("state", "states")
        val TRANSITION = BlueprintSubGraphOwnerType("transition", "transitions")
        val GRAPH = BlueprintSubGraphOwnerType("graph", "graphs")

        /**
         * The directory defaults to the raw id. Both values are trimmed before the checks, so an
         * input made only of spaces fails.
         */
        fun custom(id: String, storageDirectory: String = id): BlueprintSubGraphOwnerType {
            return BlueprintSubGraphOwnerType(id.trim(), storageDirectory.trim())
        }
    }
}
