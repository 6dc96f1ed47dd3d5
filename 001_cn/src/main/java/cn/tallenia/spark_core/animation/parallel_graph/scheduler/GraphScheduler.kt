/*
 * Orders the active nodes of an animation graph into layers, so that each node comes after every
 * active node that feeds it. It also checks the whole graph for cycles. The constructor maps node
 * ids to array indexes once and resolves each node's outgoing connections to index arrays,
 * dropping targets that are absent from the node map. buildLayers runs a layered topological sort
 * over shared scratch arrays, so it is synchronized and resets those arrays in its finally block.
 * validateNoCycles works on ids with a depth-first search and uses none of that scratch state.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduler

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 动画调度器
 * 基于有向无环图（DAG）和拓扑排序构建执行层级
 *
 * 每个层级包含可并行执行的节点列表
 * 层级间有依赖关系：第N层必须等第N-1层完成后才能执行
 */
internal class GraphScheduler(
    private val nodes: Map<String, NodeInstance>,
    private val connections: Map<String, List<String>>,
) {
    // 节点 ID -> 节点实例的索引映射
    private val nodeIds: List<String> = nodes.keys.toList()
    private val nodeIndexById: Map<String, Int> = nodeIds.withIndex().associate { (index, id) -> id to index }
    private val nodeByIndex: Array<NodeInstance?> =
        Array(nodeIds.size) { index -> nodes[nodeIds[index]] }
    /**
     * connections maps a node to the nodes that depend on it, so each edge points from a source to
     * its dependent.
     */
    private val dependentsByIndex: Array<IntArray> =
        Array(nodeIds.size) { index ->
            val dependentIds = connections[nodeIds[index]].orEmpty()
            dependentIds.mapNotNull(nodeIndexById::get).toIntArray()
        }
    /**
     * These scratch buffers are sized to the whole graph and hold per-call state, so they must be
     * all false or zero between calls.
     */
    private val activeMarks = BooleanArray(nodeIds.size)
    private val remainingMarks = BooleanArray(nodeIds.size)
    private val inDegree = IntArray(nodeIds.size)
    private val activeIndexes = IntArray(nodeIds.size)
    private val currentLayerIndexes = IntArray(nodeIds.size)

    /**
     * 构建执行层级
     * @return 层级列表，每个层级包含可并行执行的节点
     */
    @Synchronized
    fun buildLayers(activeNodes: List<NodeInstance>): List<List<NodeInstance>> {
        if (activeNodes.isEmpty()) {
            return emptyList()
        }

        val layers = ArrayList<List<NodeInstance>>()
        var activeCount = 0
        // Ids unknown to this graph are ignored, and a node listed twice is counted once because
        // its activeMarks entry is already set.
        activeNodes.forEach { node ->
            val index = nodeIndexById[node.id] ?: return@forEach
            if (!activeMarks[index]) {
                activeMarks[index] = true
                remainingMarks[index] = true
                inDegree[index] = 0
                activeIndexes[activeCount++] = index
            }
        }

        // The try starts after marking, so the finally clears exactly the indexes recorded in
        // activeIndexes, even when a cycle throws.
        try {
        // 计算每个激活节点的入度（只算激活节点之间的依赖）
        activeIndexes.take(activeCount).forEach { sourceIndex ->
            dependentsByIndex[sourceIndex].forEach { dependentIndex ->
                if (activeMarks[dependentIndex]) {
                    // For A→B, A→C and B→C all active, in-degrees become A 0, B 1 and C 2, which
                    // yields the layers [A], [B] and [C].
                    inDegree[dependentIndex]++
                }
            }
        }

        // 使用拓扑排序构建层级
        var remainingCount = activeCount
        while (remainingCount > 0) {
            // 找出所有入度为0的节点（当前层级可并行执行）
            var currentLayerCount = 0
            // The scan finishes before any in-degree is lowered, so a node freed by this layer
            // waits for the next one.
            activeIndexes.take(activeCount).forEach { index ->
                if (remainingMarks[index] && inDegree[index] == 0) {
                    currentLayerIndexes[currentLayerCount++] = index
                }
            }

            // An empty layer while nodes remain means every remaining node lies on a cycle or
            // depends on one.
            if (currentLayerCount == 0) {
                // 如果没有找到零入度节点但还有剩余节点，说明存在环
                throw GraphSchedulingException("Cyclic dependency detected in graph. Remaining nodes: ${remainingNodeIds(activeCount)}")
            }

            // 构建当前层级
            val layerNodes = ArrayList<NodeInstance>(currentLayerCount)
            for (i in 0 until currentLayerCount) {
                val index = currentLayerIndexes[i]
                remainingMarks[index] = false
                remainingCount--
                nodeByIndex[index]?.let(layerNodes::add)
            }
            layers += layerNodes

            // 移除当前层节点后，更新其依赖的入度
            for (i in 0 until currentLayerCount) {
                dependentsByIndex[currentLayerIndexes[i]].forEach { dependentIndex ->
                    if (remainingMarks[dependentIndex]) {
                        inDegree[dependentIndex]--
                    }
                }
            }
        }

            return layers
        } finally {
            // 清理内部状态
            for (index in 0 until activeCount) {
                val nodeIndex = activeIndexes[index]
                activeMarks[nodeIndex] = false
                remainingMarks[nodeIndex] = false
                inDegree[nodeIndex] = 0
            }
        }
    }

    /**
     * Collects the ids still unplaced for the cycle message, formatted as a bracketed,
     * comma-separated list.
     */
    private fun remainingNodeIds(activeCount: Int): String {
        val result = ArrayList<String>()
        activeIndexes.take(activeCount).forEach { index ->
            if (remainingMarks[index]) {
                result += nodeIds[index]
            }
        }
        return result.toString()
    }

    /**
     * 验证图中没有环
     */
    fun validateNoCycles() {
        val visited = mutableSetOf<String>()
        val recursionStack = mutableSetOf<String>()
        
        nodes.keys.forEach { nodeId ->
            if (nodeId !in visited) {
                validateNoCyclesDfs(recursionStack, visited, nodeId)
            }
        }
    }
    
    private fun validateNoCyclesDfs(
        recursionStack: MutableSet<String>,
        visited: MutableSet<String>,
        nodeId: String,
    ) {
        // Meeting a node that is still on the current path means a back edge and so a cycle;
        // finished nodes in visited are skipped, so each node is explored only once.
        if (nodeId in recursionStack) {
            throw GraphSchedulingException("Cyclic dependency detected at node: $nodeId")
        }
        if (nodeId in visited) {
            return
        }
        
        recursionStack += nodeId
        // Targets missing from nodes are still visited, and they have no outgoing connections.
        connections[nodeId].orEmpty().forEach { dependentId ->
            validateNoCyclesDfs(recursionStack, visited, dependentId)
        }
        recursionStack.remove(nodeId)
        visited += nodeId
    }
}
