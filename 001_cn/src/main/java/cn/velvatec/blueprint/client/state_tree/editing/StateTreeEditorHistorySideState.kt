/*
 * Holds pending blueprint writes and deletes, which are saved and restored with each history
 * snapshot.
 */
package cn.velvatec.blueprint.client.state_tree.editing

data class StateTreeEditorHistorySideState(
    val pendingBlueprintWrites: Map<String, String> = emptyMap(),
    val pendingBlueprintDeletes: Set<String> = emptySet(),
)
