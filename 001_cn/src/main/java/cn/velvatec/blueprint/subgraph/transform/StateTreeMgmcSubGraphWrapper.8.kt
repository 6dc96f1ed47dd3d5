package cn.velvatec.blueprint.subgraph.transform

import com.google.gson.JsonObject

internal object StateTreeMgmcSubGraphWrapper {

    private data class Edge(
        val fromNode: String,
        val fromPort: String,
        val toNode: String,
        val toSocket: String,
    ) {
        /**
         * An edge counts as exec only when both ends use the "exec" port; an edge with "exec" on
         * just one end is treated as a data edge.
         */
        fun isExec(): Boolean = fromPort == "exec" && toSocket == "exec"
    }

    private data class EdgePlan(
        val internal: Set<Edge>,
        val externalIncoming: Set<Edge>,
        val externalOutgoing: Set<Edge>,
        val entryTargets: Set<String>,
        val exitSources: Set<String>,
    )

    private data class ForkTarget(
        val node: JsonObject,
        val nodeId: String,
        val sourceSubGraphId: String,
        val displayName: String,
        val sourceRef: String,
        val expectedRef: String,
        val sourceKey: String,
    )

    /**
     * Every field but parentJson has an empty or false default, so a result built from parentJson
     * alone reports no child writes, renames or missing refs and changed = false.
     */
    data class ParentForkResult(
        val parentJson: String,
        val childWrites: List<SubGraphBlueprintWrite> = emptyList(),
        val childRenames: List<SubGraphBlueprintRename> = emptyList(),
        val nodeSubGraphIds: Map<String, String> = emptyMap(),
        val nodeDisplayNames: Map<String, String> = emptyMap(),
        val missingSourceRefs: List<String> = emptyList(),
        val changed: Boolean = false,
    )
}
