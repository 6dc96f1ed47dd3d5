package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionModifierState
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationTopNodeDurations

class ParallelGraphInstance(
    private val definition: ParallelGraphDefinition,
    private val graphParameters: MutableMap<String, Any>,
    private val nodes: Map<String, NodeInstance>,
) {
    fun saveDebugSnapshot(context: GraphContext): DebugSnapshot {
        // Only parameters declared in the definition are captured, each read through the context,
        // so a value may be null.
        return DebugSnapshot(
            parameters = definition.parameters.keys.associateWith { name ->
                context.getGraphParameter(name)
            },
            nodeStates = nodes.values.associate { node ->
                node.id to node.saveDebugState()
            }
        )
    }

    /**
     * Null snapshot values are skipped, so such a parameter keeps its current value instead of
     * being cleared.
     */
    fun restoreDebugSnapshot(snapshot: DebugSnapshot, context: GraphContext) {
        snapshot.parameters.forEach { (name, value) ->
            if (value != null) {
                graphParameters[name] = value
            }
        }
        // A node absent from the snapshot gets restoreDebugState(null). The cache is cleared after
        // restoring so outputs computed from the old state are not reused.
        nodes.values.forEach { node ->
            node.restoreDebugState(snapshot.nodeStates[node.id])
            node.clearCache()
        }
    }

    /**
     * Only active nodes count, and an instance must animate the root bone with weight above zero.
     * Returns null if none qualifies. On equal weights the first instance found wins.
     */
    fun findPrimaryRootMotionAnimInstance(rootBoneName: String): AnimInstance? {
        return nodes.values
            .filter { it.isActive() }
            .flatMap { it.getAnimInstancesForRootMotion() }
            .asSequence()
            .filter { anim ->
                anim.origin.getBoneAnimation(rootBoneName) != null && anim.currentWeight > 0f
            }
            .maxByOrNull { it.currentWeight }
    }

    fun collectAnimInstancesForRootMotion(): List<AnimInstance> {
        return nodes.values
            .filter { it.isActive() }
            .flatMap { it.getAnimInstancesForRootMotion() }
    }

    fun findPrimaryAnimInstanceForRootMotionModifiers(): AnimInstance? {
        val candidates = collectAnimInstancesForRootMotion()
        if (candidates.isEmpty()) return null
        val withModifiers = candidates.filter { inst ->
            inst.rootMotionModifiers.any { it.state == RootMotionModifierState.ACTIVE }
        }
        // An instance with an ACTIVE modifier wins even at zero weight.
        if (withModifiers.isNotEmpty()) return withModifiers.maxByOrNull { it.currentWeight }
        // Prefer instances that currently contribute weight, otherwise fall back to any candidate
        return candidates.filter { it.currentWeight > 0f }.maxByOrNull { it.currentWeight }
            ?: candidates.maxByOrNull { it.currentWeight }
    }

    private fun onSerialNodeEvaluated(
        evaluateNodeDurations: PlayerAnimationTopNodeDurations?,
        layerIndex: Int,
        context: GraphContext,
        node: NodeInstance,
        duration: Long,
    ) {
        notifyNodeEvaluateEnd(node.id, duration)
        // The node-end notification always fires. Durations and the stall trace are recorded only
        // when a recorder is given, and the trace message is built lazily.
        evaluateNodeDurations?.let { durations ->
            durations.record(node.id, node.definition.implId, layerIndex, duration)
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(context, definition.id, "graph.evaluate.node", duration) {
                "node=${node.id} impl=${node.definition.implId} layer=$layerIndex mode=serial active=${node.isActive()} weight=${formatTraceFloat(node.weight)}"
            }
        }
    }

    private fun onParallelNodeEvaluated(
        evaluateNodeDurations: PlayerAnimationTopNodeDurations?,
        layerIndex: Int,
        context: GraphContext,
        node: NodeInstance,
        duration: Long,
    ) {
        notifyNodeEvaluateEnd(node.id, duration)
        evaluateNodeDurations?.let { durations ->
            durations.record(node.id, node.definition.implId, layerIndex, duration)
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(context, definition.id, "graph.evaluate.node", duration) {
                "node=${node.id} impl=${node.definition.implId} layer=$layerIndex mode=parallel active=${node.isActive()} weight=${formatTraceFloat(node.weight)}"
            }
        }
    }

    companion object {
        /**
         * True only if the node is active and its implId is in the set.
         */
        private fun isActiveImplementationNode(implIds: Set<String>, node: NodeInstance): Boolean {
            return node.isActive() && node.definition.implId in implIds
        }

        private fun isDebugAnimationNode(node: NodeInstance): Boolean {
            return node.definition.implId in DEBUG_ANIMATION_NODE_TYPES
        }

        private val DEBUG_ANIMATION_NODE_TYPES = emptySet<String>()
    }
}
