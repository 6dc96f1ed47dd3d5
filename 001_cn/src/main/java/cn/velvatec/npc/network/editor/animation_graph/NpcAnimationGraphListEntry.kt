package cn.velvatec.npc.network.editor.animation_graph

/**
 * One stored animation graph as listed to the editor: its blueprint, graph id, the model it was
 * made for, its skeleton, the graphs it was derived from and the name shown for it.
 */
data class NpcAnimationGraphListEntry(
    val blueprintName: String,
    val graphId: String,
    val modelIndex: String,
    val skeletonId: String,
    val parentGraphIds: List<String>,
    val displayName: String = "",
)
