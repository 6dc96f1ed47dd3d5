package cn.velvatec.blueprint.subgraph.storage

/**
 * Storage facts of state tree blueprint sub-graphs shared by the sub-graph transforms: the blueprint node type
 * that calls a sub-graph.
 */
object BlueprintSubGraphStorageService {
    /**
     * Must match the namespace and id registered in BlueprintStateTreeNodes.registerSubGraph.
     */
    const val NODE_TYPE: String = "dbe_npc:state_tree_subgraph"
}
