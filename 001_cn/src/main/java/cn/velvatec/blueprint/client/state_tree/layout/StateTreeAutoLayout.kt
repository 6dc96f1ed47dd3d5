/*
 * Places state-tree nodes in columns from left to right. A depth-first walk over the edges gives
 * each node a layer number, and each layer becomes a column at a fixed x step. Within a column,
 * nodes are stacked and centred vertically around y = 0. layout copies the inputs into private
 * LayoutNode records and attaches the edge lists, then runs assignLayers before assignPositions,
 * because positions read the layers. Coordinates are snapped to the grid and returned keyed by
 * node id.
 */
package cn.velvatec.blueprint.client.state_tree.layout

import kotlin.math.floor

object StateTreeAutoLayout {
    fun layout(
        nodes: List<StateTreeAutoLayoutNode>,
        edges: List<StateTreeAutoLayoutEdge>,
        config: StateTreeAutoLayoutConfig = StateTreeAutoLayoutConfig(),
    ): StateTreeAutoLayoutResult {
        if (nodes.isEmpty()) return StateTreeAutoLayoutResult(emptyMap())

        val layoutNodes = linkedMapOf<String, LayoutNode>()
        for (node in nodes) {
            layoutNodes[node.id] = LayoutNode(
                id = node.id,
                width = node.width,
                height = node.height,
                isEntry = node.isEntry,
                isConduit = node.isConduit,
            )
        }
        for (edge in edges) {
            // An edge whose endpoint id is not among the nodes is dropped on that side by the safe
            // call.
            layoutNodes[edge.sourceId]?.origOutputs?.add(edge.targetId)
            layoutNodes[edge.targetId]?.origInputs?.add(edge.sourceId)
        }
        assignLayers(layoutNodes)
        assignPositions(layoutNodes.values, config)

        // Node y is stored as the vertical center; the result uses the top edge.
        return StateTreeAutoLayoutResult(
            layoutNodes.values.associate { node ->
                node.id to StateTreeAutoLayoutPosition(
                    x = snap(node.x, config.snapGrid),
                    y = snap(node.y - node.height / 2.0, config.snapGrid),
                )
            },
        )
    }

    private fun assignLayers(layoutNodes: MutableMap<String, LayoutNode>) {
        val visited = linkedSetOf<String>()
        val recursionStack = linkedSetOf<String>()
        // Entry nodes are walked first at layer 0, so everything reachable from them is layered
        // relative to them; nodes left unvisited start their own walk at layer 0.
        for (node in layoutNodes.values.filter { it.isEntry }) {
            node.layer = 0
            assignLayersDFS(visited, recursionStack, layoutNodes, node.id)
        }
        for (node in layoutNodes.values) {
            if (node.id !in visited) {
                node.layer = 0
                assignLayersDFS(visited, recursionStack, layoutNodes, node.id)
            }
        }
    }

    private fun assignLayersDFS(
        visited: MutableSet<String>,
        recursionStack: MutableSet<String>,
        layoutNodes: MutableMap<String, LayoutNode>,
        nodeId: String,
    ) {
        visited.add(nodeId)
        recursionStack.add(nodeId)
        val node = layoutNodes[nodeId] ?: run {
            recursionStack.remove(nodeId)
            return
        }
        // A layer of -1 means not yet assigned.
        if (node.layer == -1) node.layer = 0

        for (targetId in node.origOutputs) {
            // Edges back into the current path are ignored so cycles terminate.
            if (targetId in recursionStack) continue
            val targetNode = layoutNodes[targetId] ?: continue
            // A layer only ever increases; a node whose layer rises is walked again so its
            // descendants follow it.
            val raised = targetNode.layer < node.layer + 1
            if (raised) targetNode.layer = node.layer + 1
            // This gives longest-path layering: a target ends one layer past its deepest parent on
            // any acyclic path.
            if (raised || targetId !in visited) assignLayersDFS(visited, recursionStack, layoutNodes, targetId)
        }
        recursionStack.remove(nodeId)
    }

    private fun assignPositions(nodes: Collection<LayoutNode>, config: StateTreeAutoLayoutConfig) {
        val maxLayer = nodes.maxOfOrNull { it.layer }?.coerceAtLeast(0) ?: 0
        val layers = List(maxLayer + 1) { mutableListOf<LayoutNode>() }
        for (node in nodes) layers[node.layer].add(node)

        for ((layerIndex, nodesInLayer) in layers.withIndex()) {
            // Example: heights 40 and 60 with gap 100 give a total of 200, so the centres land at
            // -80 and 70.
            val totalHeight = nodesInLayer.sumOf { it.height + config.nodeSeparation } - config.nodeSeparation
            var currentY = -totalHeight / 2.0
            for (node in nodesInLayer) {
                // Each column is one rankSeparation step to the right, regardless of node width.
                node.x = layerIndex * config.rankSeparation
                node.y = currentY + node.height / 2.0
                currentY += node.height + config.nodeSeparation
            }
        }
    }

    private fun snap(value: Double, grid: Double): Double {
        // This rounds to the nearest grid multiple, with halves going up: 13 on grid 8 gives 16. A
        // grid of zero or less leaves the value as is.
        return if (grid > 0.0) floor(value / grid + 0.5) * grid else value
    }

    /**
     * This is the mutable working copy of a node for one layout call.
     */
    private data class LayoutNode(
        val id: String,
        val width: Double,
        val height: Double,
        var layer: Int = -1,
        var x: Double = 0.0,
        var y: Double = 0.0,
        val isEntry: Boolean = false,
        val isConduit: Boolean = false,
        val origInputs: MutableList<String> = mutableListOf(),
        val origOutputs: MutableList<String> = mutableListOf(),
    )
}
