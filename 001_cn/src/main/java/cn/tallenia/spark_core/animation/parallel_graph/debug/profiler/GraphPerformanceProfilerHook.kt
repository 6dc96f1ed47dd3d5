/*
 * Times one animation graph frame, from update start to the end of its first non-pre-pose
 * evaluation, and hands the result to GraphPerformanceProfiler as a GraphPerformanceFrame.
 * onUpdateStart clears every per-frame map and takes a script-eval baseline. onUpdateEnd builds
 * diagnostics from the active nodes. The node, stage, nested-graph and transition callbacks add
 * durations under keys prefixed with the current evaluation phase. onEvaluateEnd folds all of it
 * into the frame and records it. All fields are plain mutable state with no locking, so the hook
 * holds exactly one frame in progress at a time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.PrePoseObservableDebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.StateMachineSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.getStateMachineSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphExecutionPhase
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.js.runtime.ScriptRuntime
import cn.tallenia.spark_core.js.runtime.ScriptRuntimeEvalStats
import net.minecraft.world.entity.Entity
import java.util.Locale
import kotlin.math.sqrt

/**
 * The profiler is public and can be passed in, so callers can read recorded frames from a profiler
 * they own.
 */
class GraphPerformanceProfilerHook(
    val profiler: GraphPerformanceProfiler = GraphPerformanceProfiler()
) : DebugHook, PrePoseObservableDebugHook {

    /**
     * Increments only when a non-pre-pose evaluation ends, so it counts recorded frames rather
     * than updates.
     */
    private var frameIndex = 0L
    private var updateDurationNs = 0L
    private var updatePassDurationNs = 0L
    /**
     * Stays 0 until the first onUpdateStart; while it is 0, totalDurationNs falls back to the
     * other branches in onEvaluateEnd.
     */
    private var frameStartNs = 0L
    private var updateEndNs = 0L
    /**
     * Only set for evaluations outside PRE_POSE, so pre-pose passes never move the start point
     * used for gap and total timing.
     */
    private var lastEvaluateStartNs = 0L
    /**
     * Read by every record helper to prefix keys; it holds POST_IK until the first onEvaluateStart
     * arrives.
     */
    private var currentEvaluatePhase: GraphExecutionPhase = GraphExecutionPhase.POST_IK
    private var activeNodeCount = 0
    private var totalNodeCount = 0
    /**
     * Stays -1 until a context with an Entity animatable is seen, and keeps the previous id when a
     * later context has none.
     */
    private var entityId: Int = -1
    private var parallelMode: ParallelismMode = ParallelismMode.AUTO

    private var latestDiagnostics = GraphPerformanceFrameDiagnostics.EMPTY
    private var latestEntityPosition: Triple<Double, Double, Double> = Triple(0.0, 0.0, 0.0)
    private var latestEntityVelocity: Triple<Double, Double, Double> = Triple(0.0, 0.0, 0.0)
    private var latestHorizontalSpeed: Double = 0.0
    private var latestGraphParameters: Map<String, Any?> = emptyMap()

    /**
     * The label is copied into diagnostics only inside buildDiagnostics, so it must be set before
     * onUpdateEnd to appear in that frame.
     */
    fun markPhase(phase: String) {
        currentPhase = phase
    }

    private var currentPhase: String = "unknown"

    /**
     * Insertion-ordered collections keep node and key order as first seen in the frame, and the
     * diagnostics copies keep that order.
     */
    private val activeNodeIds = LinkedHashSet<String>()
    private val activeNodeImplIds = LinkedHashMap<String, String>()
    private val nodeDebugData = LinkedHashMap<String, Map<String, Any?>>()
    private val stateMachines = LinkedHashMap<String, String>()
    private val stateMachineTransitions = LinkedHashMap<String, String>()
    private val stageDurationsNs = LinkedHashMap<String, Long>()
    private val nodeDurationsNs = LinkedHashMap<String, Long>()
    /**
     * Keys look like "PHASE/implId", summing all nodes that share an implementation.
     */
    private val phaseNodeImplDurationsNs = LinkedHashMap<String, Long>()
    /**
     * Keys look like "PHASE/graphId/nodeId".
     */
    private val phaseNodeDurationsNs = LinkedHashMap<String, Long>()
    /**
     * Keys are "PHASE/graphId" for a whole evaluation or "PHASE/nodeId/childGraphId" for a nested
     * graph.
     */
    private val phaseGraphDurationsNs = LinkedHashMap<String, Long>()
    /**
     * Keys look like "PHASE/graphId/nodeId/stageName".
     */
    private val phaseNodeStageDurationsNs = LinkedHashMap<String, Long>()
    private var scriptEvalBaseline: ScriptRuntimeEvalStats = ScriptRuntimeEvalStats()

    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        // Reset order does not matter, but every map must be cleared here because all record
        // helpers only add to existing totals.
        frameStartNs = System.nanoTime()
        nodeDurationsNs.clear()
        activeNodeIds.clear()
        activeNodeImplIds.clear()
        nodeDebugData.clear()
        stateMachines.clear()
        stateMachineTransitions.clear()
        stageDurationsNs.clear()
        phaseNodeImplDurationsNs.clear()
        phaseNodeDurationsNs.clear()
        phaseGraphDurationsNs.clear()
        phaseNodeStageDurationsNs.clear()
        scriptEvalBaseline = ScriptRuntime.snapshotEvalStats()
        updatePassDurationNs = 0L
        totalNodeCount = instance.definition.nodes.size
        // The safe cast leaves the previous id in place when the animatable is not an Entity.
        entityId = (context.graphContext?.animatable?.animatable as? Entity)?.id ?: entityId
        parallelMode = instance.definition.parallelism
        context.graphContext?.let { graphContext ->
            val position = graphContext.entityPosition
            val velocity = graphContext.entityVelocity
            latestEntityPosition = Triple(position?.x ?: 0.0, position?.y ?: 0.0, position?.z ?: 0.0)
            latestEntityVelocity = Triple(velocity?.x ?: 0.0, velocity?.y ?: 0.0, velocity?.z ?: 0.0)
            // When the context gives no horizontal speed, it is derived from the X and Z velocity
            // only; for example, a velocity of (3, 9, 4) gives 5.0.
            latestHorizontalSpeed = graphContext.horizontalSpeed?.toDouble()
                ?: sqrt(
                    latestEntityVelocity.first * latestEntityVelocity.first +
                        latestEntityVelocity.third * latestEntityVelocity.third
                )
            // Each tracked name maps to whatever the graph returns for it, so absent parameters
            // still appear as keys.
            latestGraphParameters = TRACKED_PARAMETERS.associateWith { graphContext.getGraphParameter(it) }
        }
    }

    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    ) {
        updateDurationNs = duration
        updateEndNs = System.nanoTime()
        activeNodeCount = activeNodes.size
        // This runs buildDiagnostics, which also fills activeNodeIds and the other shared maps
        // that onEvaluateEnd later copies.
        latestDiagnostics = buildDiagnostics(activeNodes, nodeWeights)
    }

    override fun onUpdatePassEnd(instance: ParallelGraphInstance, duration: Long) {
        updatePassDurationNs = duration
    }

    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, duration: Long) {
        // Durations add up, so a stage reported twice in one frame shows its summed time.
        stageDurationsNs[stageName] = (stageDurationsNs[stageName] ?: 0L) + duration
    }

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        currentEvaluatePhase = context.executionPhase
        // A PRE_POSE start still changes the key prefix, but it leaves lastEvaluateStartNs from
        // the main evaluation.
        if (currentEvaluatePhase != GraphExecutionPhase.PRE_POSE) {
            lastEvaluateStartNs = System.nanoTime()
        }
    }

    override fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) {
        // The flat timing key is the bare node id, while the phase maps use the graph-qualified id
        // so nodes from different graphs stay apart.
        recordNodeDuration(
            timingKey = nodeId,
            graphNodeKey = "${instance.definition.id}/$nodeId",
            implId = resolveImplId(instance, nodeId),
            duration = duration
        )
    }

    override fun onNodeEvaluateStageEnd(instance: ParallelGraphInstance,
        nodeId: String,
        stageName: String,
        duration: Long) {
        recordNodeStageDuration("${instance.definition.id}/$nodeId", stageName, duration)
    }

    override fun onNestedGraphEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        nodeId: String,
        childInstance: ParallelGraphInstance,
        duration: Long
    ) {
        // The nested graph's time is stored both in nodeDurationsNs and in the phase graph map
        // under "nodeId/childGraphId".
        val graphKey = "$nodeId/${childInstance.definition.id}"
        nodeDurationsNs[graphKey] = (nodeDurationsNs[graphKey] ?: 0L) + duration
        recordPhaseGraphDuration(graphKey, duration)
        // This marks every node defined in the child graph as active, whether or not it ran this
        // frame.
        mergeDefinitionNodes(childInstance)
    }

    override fun onNestedNodeEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        duration: Long
    ) {
        // The timing key has three parts, such as "blend/childGraph/walk", so the same child node
        // under different parents is timed separately.
        recordNodeDuration(
            timingKey = "$parentNodeId/${childInstance.definition.id}/$childNodeId",
            graphNodeKey = "${childInstance.definition.id}/$childNodeId",
            implId = resolveImplId(childInstance, childNodeId),
            duration = duration
        )
    }

    override fun onNestedNodeEvaluateStageEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        stageName: String,
        duration: Long
    ) {
        recordNodeStageDuration("${childInstance.definition.id}/$childNodeId", stageName, duration)
    }

    override fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String
    ) {
        // Only the latest transition per state machine is kept. It is read in buildDiagnostics, so
        // only transitions reported before onUpdateEnd appear in that frame's state text.
        stateMachineTransitions[stateMachineNodeId] = "$fromStateId->$toStateId:$logicType"
    }

    override fun onEvaluateEnd(instance: ParallelGraphInstance, finalPose: PoseData, rootMotion: RootMotionData?, duration: Long) {
        val graphId = instance.definition.id.toString()
        // The graph duration is recorded for every phase, including PRE_POSE, before the early
        // return. Pre-pose work therefore shows in the phase map but never produces a frame of its
        // own.
        recordPhaseGraphDuration(graphId, duration)
        if (currentEvaluatePhase == GraphExecutionPhase.PRE_POSE) return
        // Subtracting the baseline leaves only the script evaluation done since onUpdateStart.
        val scriptEvalStats = ScriptRuntime.snapshotEvalStats() - scriptEvalBaseline
        // This must run before the copy below, because it adds "scriptEval.*" entries to
        // stageDurationsNs.
        recordScriptEvalStats(scriptEvalStats)
        // The copy keeps the phase, position, velocity and parameters captured at onUpdateEnd and
        // refreshes every collection with what the evaluation added.
        latestDiagnostics = latestDiagnostics.copy(
            activeNodes = activeNodeIds.toList(),
            activeNodeImplIds = activeNodeImplIds.toMap(),
            stateMachines = stateMachines.toMap(),
            stageDurationsNs = stageDurationsNs.toMap(),
            phaseNodeImplDurationsNs = phaseNodeImplDurationsNs.toMap(),
            phaseNodeDurationsNs = phaseNodeDurationsNs.toMap(),
            phaseGraphDurationsNs = phaseGraphDurationsNs.toMap(),
            phaseNodeStageDurationsNs = phaseNodeStageDurationsNs.toMap(),
            scriptEvalDurationsNs = scriptEvalStats.durationMap(),
            scriptEvalCounts = scriptEvalStats.countMap(),
            nodeDebugData = nodeDebugData.toMap()
        )
        val now = System.nanoTime()
        // Normally the frame start is known. For example, with a start of 1000 and now at 9000,
        // the total is 8000. Without it, the total is rebuilt from the evaluation start plus both
        // update durations, or else from the measured durations alone.
        val totalDurationNs = when {
            frameStartNs > 0L -> now - frameStartNs
            lastEvaluateStartNs > 0L -> now - lastEvaluateStartNs + updateDurationNs + updatePassDurationNs
            else -> updateDurationNs + updatePassDurationNs + duration
        }
        // This is the idle time between update end and evaluation start. For example, 5000 and
        // 6000 give 1000. It is 0 when either mark is missing or the evaluation began first.
        val preEvaluateGapNs = if (updateEndNs > 0L && lastEvaluateStartNs > updateEndNs) {
            lastEvaluateStartNs - updateEndNs
        } else {
            0L
        }
        // This is whatever the total leaves unexplained. For example, 8000 − 3000 − 1000 − 2500 −
        // 1000 gives 500. It is clamped at 0 so clock overlap never yields a negative gap.
        val postEvaluateGapNs = if (frameStartNs > 0L) {
            (totalDurationNs - updateDurationNs - updatePassDurationNs - duration - preEvaluateGapNs).coerceAtLeast(0L)
        } else {
            0L
        }
        frameIndex++
        profiler.recordFrame(
            GraphPerformanceFrame(
                frameIndex = frameIndex,
                graphId = instance.definition.id.toString(),
                entityId = entityId,
                updateDurationNs = updateDurationNs,
                updatePassDurationNs = updatePassDurationNs,
                evaluateDurationNs = duration,
                preEvaluateGapNs = preEvaluateGapNs,
                postEvaluateGapNs = postEvaluateGapNs,
                totalDurationNs = totalDurationNs,
                activeNodeCount = activeNodeCount,
                totalNodeCount = totalNodeCount,
                parallelMode = parallelMode,
                nodeDurationsNs = nodeDurationsNs.toMap(),
                diagnostics = latestDiagnostics
            )
        )
    }

    private fun buildDiagnostics(
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>
    ): GraphPerformanceFrameDiagnostics {
        // This appends to the shared collections rather than replacing them, relying on
        // onUpdateStart having cleared them.
        for (node in activeNodes) {
            activeNodeIds += node.id
            activeNodeImplIds[node.id] = node.definition.implId
            nodeDebugData[node.id] = node.getDebugCustomData()
            node.getStateMachineSnapshot(false)?.let { snapshot ->
                stateMachines[node.id] = formatStateMachineSnapshot(snapshot, stateMachineTransitions[node.id])
            }
        }

        return GraphPerformanceFrameDiagnostics(
            phase = currentPhase,
            positionX = latestEntityPosition.first,
            positionY = latestEntityPosition.second,
            positionZ = latestEntityPosition.third,
            deltaX = latestEntityVelocity.first,
            deltaY = latestEntityVelocity.second,
            deltaZ = latestEntityVelocity.third,
            horizontalSpeed = latestHorizontalSpeed,
            activeNodes = activeNodeIds.toList(),
            activeNodeImplIds = activeNodeImplIds.toMap(),
            stateMachines = stateMachines.toMap(),
            stageDurationsNs = stageDurationsNs.toMap(),
            phaseNodeImplDurationsNs = phaseNodeImplDurationsNs.toMap(),
            phaseNodeDurationsNs = phaseNodeDurationsNs.toMap(),
            phaseGraphDurationsNs = phaseGraphDurationsNs.toMap(),
            phaseNodeStageDurationsNs = phaseNodeStageDurationsNs.toMap(),
            nodeDebugData = nodeDebugData.toMap(),
            graphParameters = latestGraphParameters
        )
    }

    private fun recordNodeDuration(
        timingKey: String,
        graphNodeKey: String,
        implId: String,
        duration: Long
    ) {
        // One duration feeds three totals: the flat timing key, the phase-plus-implementation key,
        // and the phase-plus-graph-node key.
        nodeDurationsNs[timingKey] = (nodeDurationsNs[timingKey] ?: 0L) + duration

        val phasePrefix = currentEvaluatePhase.name
        val phaseImplKey = "$phasePrefix/$implId"
        val phaseNodeKey = "$phasePrefix/$graphNodeKey"
        phaseNodeImplDurationsNs[phaseImplKey] = (phaseNodeImplDurationsNs[phaseImplKey] ?: 0L) + duration
        phaseNodeDurationsNs[phaseNodeKey] = (phaseNodeDurationsNs[phaseNodeKey] ?: 0L) + duration
    }

    private fun recordPhaseGraphDuration(graphKey: String, duration: Long) {
        val phaseGraphKey = "${currentEvaluatePhase.name}/$graphKey"
        phaseGraphDurationsNs[phaseGraphKey] = (phaseGraphDurationsNs[phaseGraphKey] ?: 0L) + duration
    }

    private fun recordNodeStageDuration(graphNodeKey: String, stageName: String, duration: Long) {
        val phaseStageKey = "${currentEvaluatePhase.name}/$graphNodeKey/$stageName"
        phaseNodeStageDurationsNs[phaseStageKey] = (phaseNodeStageDurationsNs[phaseStageKey] ?: 0L) + duration
    }

    private fun recordScriptEvalStats(stats: ScriptRuntimeEvalStats) {
        // Script scopes land in stageDurationsNs as "scriptEval.scope", next to bridge stages.
        stats.durationMap().forEach { (scope, duration) ->
            val key = "scriptEval.$scope"
            stageDurationsNs[key] = (stageDurationsNs[key] ?: 0L) + duration
        }
    }

    private fun resolveImplId(instance: ParallelGraphInstance, nodeId: String): String {
        // This takes the first definition node with a matching id and falls back to "unknown" when
        // none matches.
        return instance.definition.nodes.firstOrNull { it.id == nodeId }?.implId ?: "unknown"
    }

    private fun mergeDefinitionNodes(instance: ParallelGraphInstance) {
        instance.definition.nodes.forEach { node ->
            activeNodeIds += node.id
            activeNodeImplIds[node.id] = node.implId
        }
    }

    private fun formatStateMachineSnapshot(snapshot: StateMachineSnapshot, transition: String?): String {
        val weights = snapshot.stateWeights.entries
            .filter { it.value > 0.0001f }
            .joinToString("+") { (stateId, weight) -> "$stateId=${"%.2f".format(Locale.ROOT, weight)}" }
        val transitions = snapshot.activeTransitions.joinToString("+") { transition ->
            "${transition.fromStateId}->${transition.toStateId}@${"%.2f".format(Locale.ROOT, transition.alpha)}"
        }
        return listOfNotNull(
            snapshot.currentStateId,
            weights.takeIf { it.isNotBlank() },
            transitions.takeIf { it.isNotBlank() },
            transition
        ).joinToString(";")
    }

    companion object {
        /**
         * These graph parameter names are read at each update start into the diagnostics'
         * graphParameters.
         */
        private val TRACKED_PARAMETERS = listOf(
            "speed",
            "inputMagnitude",
            "inputYaw",
            "locomotion_intent_active",
            "locomotion_recently_moving",
            "locomotion_blend_forward",
            "locomotion_blend_left",
            "locomotion_backward_walk_mode",
            "isSprinting",
            "spark.predict_ik.raw_input_forward",
            "spark.predict_ik.raw_input_left",
            "spark.predict_ik.raw_input_magnitude",
            "spark.predict_ik.raw_input_active"
        )
    }
}
