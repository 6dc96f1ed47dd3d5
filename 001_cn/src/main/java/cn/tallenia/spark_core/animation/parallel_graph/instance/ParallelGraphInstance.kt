/*
 * Runs one instance of an animation node graph. The constructor creates a node instance for each
 * node definition, indexes connections by target and by source, and builds a GraphScheduler that
 * rejects cycles before any node is initialized. Each frame runs in order: update (or repeated
 * warmup slices until one completes), then executeUpdatePass, then an evaluate variant. Update
 * walks upstream from the output node through incoming connections, passing weights and reset,
 * restart and release flags, and fills activeNodes, evaluateNodes and updatePassNodes. The later
 * passes read those lists, wire cached source outputs into inputs layer by layer, and read the
 * output node's cached output. Update and update-pass entry points hold lifecycleLock; the
 * evaluate methods do not.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionModifierState
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.HeadLookControlData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.InMemoryGraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationTopNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.player.shouldCollectPlayerAnimationNodeDurations
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.GraphScheduler
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import cn.tallenia.spark_core.debug.RootMotionDiagnostics
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The parameter map passed as externalParameterStorage becomes graphParameters itself, with no
 * copy. Writes made through setParameter or restoreDebugSnapshot therefore land in the caller's
 * map, and the caller's own writes are visible to getParameter.
 */
class ParallelGraphInstance(
    val definition: ParallelGraphDefinition,
    context: GraphContext,
    private val taskExecutor: TaskExecutor,
    externalParameterStorage: MutableMap<String, Any?>
) {
    /**
     * Copies initialParameters into a fresh mutable map, so this instance does not share parameter
     * storage with the caller.
     */
    constructor(
        initialParameters: Map<String, Any>,
        definition: ParallelGraphDefinition,
        initialContext: GraphContext,
        taskExecutorRef: TaskExecutor
    ) : this(definition, initialContext, taskExecutorRef, initialParameters.toMutableMap<String, Any?>())

    /**
     * Read by getParameter and exposed live through parameterStorage. A key that is missing, or
     * that is stored with a null value, falls back to the definition's default.
     */
    private val graphParameters: MutableMap<String, Any?> = externalParameterStorage
    private val initStartNanos = System.nanoTime()
    
    // 节点实例映射
    private val nodes: MutableMap<String, NodeInstance> = mutableMapOf()
    
    // 调度器
    private val scheduler: GraphScheduler
    
    // 激活的节点列表
    private val activeNodes: MutableList<NodeInstance> = mutableListOf()

    /**
     * Nodes whose weight is above ZERO_WEIGHT_EPSILON after the last completed update. The
     * evaluate passes build their layers from this list, and AUTO mode uses its size to choose
     * serial or parallel execution.
     */
    private val evaluateNodes: MutableList<NodeInstance> = mutableListOf()
    /**
     * Ids that ran onUpdate this frame, or that were counted because an earlier warmup slice
     * already updated them. The standalone pass skips every id in this set.
     */
    private val updateVisitedNodes: MutableSet<String> = linkedSetOf()
    /**
     * Counts how often updateNode reached each node this frame. A count above 1 means a second
     * parent reached the node, so its contribution is accumulated instead of running onUpdate
     * again.
     */
    private val updateCallCountsThisFrame: MutableMap<String, Int> = mutableMapOf()
    /**
     * Node memory that is opened per frame by updateLocked, committed after update and after each
     * completed update pass, and wiped by reset and destroy.
     */
    private val memoryStore: GraphNodeMemoryStore = InMemoryGraphNodeMemoryStore()
    /**
     * Nodes with side-effecting capabilities plus their active upstream sources, filled by
     * markUpdatePassDependencies. Only these nodes, and only while active and weighted, run in
     * executeUpdatePass.
     */
    private val updatePassNodes: MutableSet<String> = linkedSetOf()
    /**
     * Uses add() returning false on duplicates to run onPreUpdateCommand at most once per node per
     * frame, even when several parents reach the node.
     */
    private val preUpdateCommandNodesThisFrame: MutableSet<String> = linkedSetOf()
    /**
     * Sources that precomputeImmediateInputIfNeeded evaluated during update. The update pass
     * refreshes their cached evaluation instead of calling evaluateForGraph a second time.
     */
    private val precomputedUpdateOutputsThisFrame: MutableSet<String> = linkedSetOf()
    /**
     * Kept across warmup slices, so nodes updated in an earlier slice are neither reset nor
     * updated again. The set is cleared once a slice completes the whole traversal.
     */
    private val warmupUpdatedNodeIds: MutableSet<String> = linkedSetOf()
    /**
     * Built once from the definition. updateNode uses it to recurse into sources, and
     * wireInputsForLayer uses it to copy source outputs into ports.
     */
    private val incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>> =
        definition.connections.groupBy { it.targetNode }
    /**
     * Used to find standalone nodes, which have no outgoing edges, and to walk downstream when
     * invalidating caches.
     */
    private val outgoingConnectionsBySource: Map<String, List<ConnectionDefinition>> =
        definition.connections.groupBy { it.sourceNode }
    /**
     * Keeps the previous frame's weight for each parent, port and child edge, and treats a missing
     * entry as 0. A rise from at most 1e-4 to above it counts as activation. The map survives
     * across frames until reset or resetPlaybackState clears it.
     */
    private val lastChildWeights: MutableMap<ConnectionKey, Float> = mutableMapOf()
    /**
     * Reentrant, so a thread that already holds the lock can call withLifecycleLock again without
     * deadlocking.
     */
    private val lifecycleLock = ReentrantLock()

    /**
     * Runs block under lifecycleLock and releases the lock in finally, so the lock is released
     * even when block throws. Waits of 20 ms or more are logged with the current hold count and
     * queue length. For example, a 25 ms wait logs wait=25ms.
     */
    fun <T> withLifecycleLock(block: () -> T): T {
        val waitStartNanos = System.nanoTime()
        lifecycleLock.lock()
        // Measured after lock() returns, so the value covers only the time spent blocked on
        // contention, not the time spent in block.
        val waitNanos = System.nanoTime() - waitStartNanos
        try {
            if (waitNanos >= LOCK_WAIT_DIAG_SLOW_NANOS) {
                logger.info(
                    "[GraphLockWaitDiag] graph={} wait={}ms thread={} holdCount={} queued={}",
                    definition.id,
                    waitNanos / 1_000_000L,
                    Thread.currentThread().name,
                    lifecycleLock.holdCount,
                    lifecycleLock.queueLength
                )
            }
            return block()
        } finally {
            lifecycleLock.unlock()
        }
    }
    
    // 最后一次求值的姿态
    private var fallbackPose: PoseData? = null

    /**
     * Exposes the constructor's executor to other code in the same module.
     */
    internal val taskExecutorRef: TaskExecutor
        get() = taskExecutor
    
    // 调试信息
    var lastEvaluateTime: Long = 0
        private set
    /**
     * Counts every evaluate, evaluateOutput and evaluateOutputSerial call, including failed ones,
     * because the counter is incremented in finally.
     */
    var evaluateCount: Long = 0
        private set
    /**
     * An exponential moving average in nanoseconds. The first sample is taken as is, and each
     * later sample moves the average 5% toward it. Example: average 4,000,000 and new sample
     * 8,000,000 give (4,000,000×95 + 8,000,000×5)/100 = 4,200,000.
     */
    var averageEvaluateTime: Long = 0
        private set
    /**
     * Wall time of the last update or warmup slice, including slices that stopped early on budget.
     */
    var lastUpdateTime: Long = 0
        private set
    /**
     * Set from the context's curves at the start of each evaluate variant, before evaluation can
     * fail.
     */
    var lastEvaluatedCurves: Map<String, Float> = emptyMap()
        private set
    /**
     * Counts completed non-warmup updates. While it is 0, right after construction or after reset,
     * update contexts carry graphInitializing = true.
     */
    private var lifecycleUpdateFrame: Long = 0L
    
    // 调试钩子
    var debugHook: DebugHook? = null
    
    // 根节点运动诊断
    private var lastRootMotionGraphExitTraceNanos: Long = 0L

    /**
     * Consecutive evaluate() failures. A success resets it to 0. shouldFallbackToLegacy reports
     * true once it reaches maxFailures. The other evaluate variants never change it.
     */
    private var failureCount: Int = 0
    private val maxFailures: Int = 3

    /**
     * The order of steps matters. All node instances must exist before the scheduler is built from
     * them. Cycles are checked before any onInitialize call. A node whose onInitialize throws is
     * logged, and the exception is rethrown, so construction fails.
     */
    init {
        val nodeCreateStartNanos = System.nanoTime()
        // 创建节点实例
        for (nodeDef in definition.nodes) {
            // Each instance gets its id, definition and back-reference to this graph before
            // onInitialize runs. If two definitions share an id, the later one replaces the
            // earlier one in nodes.
            val instance = NodeRegistry.createInstance(nodeDef.implId)
            instance.id = nodeDef.id
            instance.definition = nodeDef
            instance.graphInstance = this
            nodes[nodeDef.id] = instance
        }
        elapsedMillisSince(nodeCreateStartNanos)

        val connectionStartNanos = System.nanoTime()
        // 构建调度器和依赖
        val connectionMap = mutableMapOf<String, MutableList<String>>()
        // Builds a source-to-targets adjacency list for the scheduler. Duplicate connections
        // between the same pair of nodes add duplicate entries.
        for (conn in definition.connections) {
            connectionMap.getOrPut(conn.sourceNode) { mutableListOf() }.add(conn.targetNode)
        }
        elapsedMillisSince(connectionStartNanos)

        val schedulerStartNanos = System.nanoTime()
        scheduler = GraphScheduler(nodes, connectionMap)
        elapsedMillisSince(schedulerStartNanos)

        val validateStartNanos = System.nanoTime()
        scheduler.validateNoCycles()
        elapsedMillisSince(validateStartNanos)

        // 初始化所有节点
        val nodeInitializeStartNanos = System.nanoTime()
        val slowNodes = mutableListOf<String>()
        // Iterates in insertion order, which is the order of definition.nodes, because
        // mutableMapOf keeps insertion order.
        for (node in nodes.values) {
            val nodeStartNanos = System.nanoTime()
            try {
                node.onInitialize(context)
                val nodeMs = elapsedMillisSince(nodeStartNanos)
                if (nodeMs >= 10L) {
                    slowNodes += "${node.id}:${node.definition.implId}=${nodeMs}ms"
                }
            } catch (e: Exception) {
                // Logs and rethrows, so a partly initialized graph instance is never returned to
                // the caller.
                logger.error("Failed to initialize node ${node.id}", e)
                throw e
            }
        }
        elapsedMillisSince(nodeInitializeStartNanos)
    }
    
    /**
     * 每帧更新图
     */
    fun update(updateContext: UpdateContext) {
        // A full frame update under the lock. Unlike warmup, it advances lifecycleUpdateFrame when
        // it completes.
        withLifecycleLock {
            updateLocked(updateContext)
        }
    }

    /**
     * Runs the same traversal as update, but with a time budget and the persistent
     * warmupUpdatedNodeIds set, so repeated calls continue where the last one stopped. The result
     * reports complete=false until one call finishes the whole traversal. Warmup never advances
     * the lifecycle frame.
     */
    fun warmup(updateContext: UpdateContext): GraphUpdateWarmupSliceResult {
        return withLifecycleLock {
            updateLocked(
                updateContext = updateContext,
                advanceLifecycle = false,
                warmupProcessedNodeIds = warmupUpdatedNodeIds
            )
        }
    }

    /** 单次执行 update 图。 */
    fun executeUpdatePass(updateContext: UpdateContext): NodeOutput? = withLifecycleLock {
        executeUpdatePassLocked(updateContext)
    }

    /**
     * Runs the shared update logic. It resets per-frame state, recurses from the output node, then
     * visits unreached standalone nodes. If the warmup budget runs out, it returns early.
     * Otherwise it collects active and weighted nodes, fires post-inactive hooks, commits memory
     * and, when advanceLifecycle is set, advances the frame counter.
     */
    private fun updateLocked(
        updateContext: UpdateContext,
        advanceLifecycle: Boolean = true,
        warmupProcessedNodeIds: MutableSet<String>? = null
    ): GraphUpdateWarmupSliceResult {
        val updateStartTime = System.nanoTime()
        var processedWarmupNodes = 0
        var warmupComplete = true
        // Opens the memory frame before any node update, so node memory writes during this
        // traversal belong to this tick and mode.
        memoryStore.beginFrame(updateContext.physicsTick, updateContext.updateMode)
        val currentLifecycleFrame = lifecycleUpdateFrame
        // Every node in this traversal sees the same context, with the lifecycle frame read before
        // it is incremented. Example: the first update after construction sees frame 0 with
        // graphInitializing true, and the next sees frame 1 with false.
        val runtimeUpdateContext = updateContext.copy(
            graphInitializing = currentLifecycleFrame == 0L,
            graphLifecycleFrame = currentLifecycleFrame,
            memoryStore = memoryStore
        )
        // Debug hook failures are logged and never abort the update.
        try {
            debugHook?.onUpdateStart(this, updateContext)
        } catch (e: Exception) {
            logger.error("DebugHook.onUpdateStart failed", e)
        }

        // 清空上一帧输出节点
        activeNodes.clear()
        // These collections are per frame. Leaving them filled would let the previous frame's
        // visits, call counts and update-pass marks leak into this one.
        evaluateNodes.clear()
        updateVisitedNodes.clear()
        updateCallCountsThisFrame.clear()
        updatePassNodes.clear()
        preUpdateCommandNodesThisFrame.clear()
        precomputedUpdateOutputsThisFrame.clear()

        // 清理节点缓存
        for (node in nodes.values) {
            // Records wasActiveLastFrame before resetForUpdate can change isActive. The
            // post-inactive hook later compares this value against the new isActive.
            node.wasActiveLastFrame = node.isActive
            // Nodes that an earlier warmup slice already updated keep their updated state and
            // cache. Resetting them would throw away that slice's work.
            if (warmupProcessedNodeIds?.contains(node.id) == true) continue
            node.resetForUpdate()
            node.clearCache()
        }

        // 从输出节点开始遍历
        val outputNodeId = definition.outputPort.nodeId
        // A definition whose output node id has no instance makes every update throw.
        val outputNode = nodes[outputNodeId]
            ?: throw IllegalStateException("Output node not found: $outputNodeId")

        val rootTraversalStartNanos = System.nanoTime()
        try {
            // Starts the recursion at the output node with the unmodified runtime context. Each
            // node that runs onUpdate for the first time bumps processedWarmupNodes through the
            // callback.
            updateNode(
                node = outputNode,
                context = runtimeUpdateContext,
                warmupProcessedNodeIds = warmupProcessedNodeIds,
                onWarmupNodeProcessed = { processedWarmupNodes++ }
            )
        } catch (_: WarmupBudgetExceeded) {
            // The budget exception unwinds the whole recursion at once. Only the flag records that
            // the traversal stopped partway.
            warmupComplete = false
        }
        val rootTraversalDurationNanos = System.nanoTime() - rootTraversalStartNanos
        // 50 ms in nanoseconds. Traversals below this are not reported.
        if (rootTraversalDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.rootTraversal",
                durationNanos = rootTraversalDurationNanos,
                detail = "output=$outputNodeId mode=${updateContext.updateMode} tick=${updateContext.physicsTick} " +
                        "warmupComplete=$warmupComplete warmupProcessed=$processedWarmupNodes"
            )
        }

        // 单独更新未被连接且有可执行命令能力的节点（它们的update不会被输出流带动）
        val standaloneTraversalStartNanos = System.nanoTime()
        var standaloneUpdateCount = 0
        // Standalone nodes are visited only after the root traversal finishes, because until then
        // updateVisitedNodes is incomplete.
        if (warmupComplete) {
            try {
                // Selects nodes the output traversal did not reach that have some capability other
                // than PURE_EVALUATE and feed no other node. Recursion follows incoming edges to
                // sources, and sources always have outgoing edges, so no standalone node can reach
                // another.
                nodes.values.filter { node ->
                    node.id !in updateVisitedNodes &&
                        node.capabilities.any { it != NodeCapability.PURE_EVALUATE } &&
                        (outgoingConnectionsBySource[node.id] ?: emptyList()).isEmpty()
                }.forEach { node ->
                    if (!warmupComplete) return@forEach
                    standaloneUpdateCount++
                    val standaloneContext = runtimeUpdateContext.withWeight(1.0f)
                    try {
                        updateNode(
                            node = node,
                            context = standaloneContext,
                            warmupProcessedNodeIds = warmupProcessedNodeIds,
                            onWarmupNodeProcessed = {
                                processedWarmupNodes++
                            }
                        )
                    } catch (_: WarmupBudgetExceeded) {
                        warmupComplete = false
                    } catch (e: Exception) {
                        // Any other exception is logged per node, so one failing standalone node
                        // does not stop the rest. Exceptions other than the budget signal thrown
                        // during the root traversal are not caught and leave updateLocked.
                        logger.error("Standalone update failed for node ${node.id}", e)
                    }
                }
            } catch (_: WarmupBudgetExceeded) {
                warmupComplete = false
            }
        }
        // An incomplete slice returns before collecting nodes, firing post-inactive hooks,
        // committing memory or advancing the lifecycle. The warmup set keeps its ids, so the next
        // slice resumes from there.
        if (!warmupComplete) {
            lastUpdateTime = System.nanoTime() - updateStartTime
            val warmupSliceDurationNanos = lastUpdateTime
            if (warmupSliceDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = updateContext.graphContext,
                    graph = definition.id,
                    stage = "graph.update.warmupSlice",
                    durationNanos = warmupSliceDurationNanos,
                    detail = "complete=false processed=$processedWarmupNodes warmed=${warmupProcessedNodeIds?.size ?: 0} " +
                            "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            return GraphUpdateWarmupSliceResult(
                complete = false,
                processedNodes = processedWarmupNodes
            )
        }
        // Clears warmup progress once a traversal completes, so the next warmup starts fresh.
        warmupProcessedNodeIds?.clear()
        val standaloneTraversalDurationNanos = System.nanoTime() - standaloneTraversalStartNanos
        if (standaloneTraversalDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.standaloneTraversal",
                durationNanos = standaloneTraversalDurationNanos,
                detail = "standaloneNodes=$standaloneUpdateCount mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        // 收集本帧活跃节点
        val collectNodesStartNanos = System.nanoTime()
        // Activity and weight are checked separately. An inactive node with weight above 0.0001 is
        // still evaluated, and an active node with weight 0.00005 is not.
        nodes.values.forEach { node ->
            if (node.isActive) {
                activeNodes.add(node)
            }
            if (node.weight > ZERO_WEIGHT_EPSILON) {
                evaluateNodes.add(node)
            }
        }
        val collectNodesDurationNanos = System.nanoTime() - collectNodesStartNanos
        if (collectNodesDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.collectNodes",
                durationNanos = collectNodesDurationNanos,
                detail = "activeNodes=${activeNodes.size} evaluateNodes=${evaluateNodes.size} " +
                        "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        val postInactiveStartNanos = System.nanoTime()
        // Fires onPostUpdateInactive only for nodes that changed from active to inactive this
        // frame. Each failure is logged and does not affect the other nodes.
        nodes.values
            .filter { it.wasActiveLastFrame && !it.isActive }
            .forEach { node ->
                try {
                    node.onPostUpdateInactive(runtimeUpdateContext)
                } catch (e: Exception) {
                    logger.error("Post-update inactive hook failed for node ${node.id}", e)
                }
            }
        val postInactiveDurationNanos = System.nanoTime() - postInactiveStartNanos
        if (postInactiveDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.postInactive",
                durationNanos = postInactiveDurationNanos,
                detail = "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        val commitFrameStartNanos = System.nanoTime()
        // Commits node memory only after every update, standalone visit and post-inactive hook of
        // the frame has run.
        memoryStore.commitFrame()
        val commitFrameDurationNanos = System.nanoTime() - commitFrameStartNanos
        if (commitFrameDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update.commitFrame",
                durationNanos = commitFrameDurationNanos,
                detail = "mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }

        lastUpdateTime = System.nanoTime() - updateStartTime
        if (lastUpdateTime >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = updateContext.graphContext,
                graph = definition.id,
                stage = "graph.update",
                durationNanos = lastUpdateTime,
                detail = "activeNodes=${activeNodes.size} evaluateNodes=${evaluateNodes.size} " +
                        "updatePassNodes=${updatePassNodes.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        try {
            // The hook receives a copy of the active list and a fresh id-to-weight map, so it does
            // not hold references to the internal collections.
            debugHook?.onUpdateEnd(
                this,
                activeNodes.toList(),
                nodes.values.associate { it.id to it.weight },
                lastUpdateTime
            )
        } catch (e: Exception) {
            logger.error("DebugHook.onUpdateEnd failed", e)
        }
        // Warmup passes false here, so only a completed regular update moves graphInitializing to
        // false.
        if (advanceLifecycle) {
            lifecycleUpdateFrame++
        }
        return GraphUpdateWarmupSliceResult(
            complete = true,
            processedNodes = processedWarmupNodes
        )
    }

    /**
     * 获取直接输入源节点实例。
     */
    internal fun directInputSourceNode(targetNodeId: String, targetPort: String): NodeInstance? {
        // Returns the source of the first incoming connection on that port. It returns null if the
        // port has no connection or the source id has no instance.
        return incomingConnectionsByTarget[targetNodeId].orEmpty()
            .firstOrNull { it.targetPort == targetPort }
            ?.let { nodes[it.sourceNode] }
    }


    /**
     * 在时间预算内分片执行 updatePass，返回下一次继续执行的层与节点位置。
     */
    fun executeUpdatePassWarmupSlice(
        updateContext: UpdateContext,
        startLayerIndex: Int,
        startNodeIndex: Int,
        budgetNanos: Long,
    ): GraphUpdatePassWarmupSliceResult {
        // Runs the update pass in time slices. The result carries the layer and node index to pass
        // back in on the next call, and complete=true once all layers are done. It throws when
        // graphContext is missing, because nodes are evaluated against it.
        return withLifecycleLock {
            val startTime = System.nanoTime()
            val context = updateContext.graphContext
            if (context == null) {
                throw IllegalStateException("UpdateContext.graphContext is required for executeUpdatePassWarmupSlice")
            }
            // 未给出有效截止时间时，按本次预算推算
            val warmupDeadlineNanos = updateContext.warmupDeadlineNanos.takeIf { it > 0L }
                ?: (startTime + budgetNanos.coerceAtLeast(0L))
            val runtimeUpdateContext = updateContext.copy(
                warmupPreload = updateContext.warmupPreload,
                warmupDeadlineNanos = warmupDeadlineNanos,
                memoryStore = memoryStore
            )
            // Same filter as executeUpdatePassLocked: active nodes that update marked for the pass
            // and that carry weight above 0.0001.
            val executableUpdatePassNodes = activeNodes.filter {
                it.id in updatePassNodes && it.weight > ZERO_WEIGHT_EPSILON
            }
            // With nothing to run, memory is still committed and the end hook still fires. The
            // result reports completion with zero progress.
            if (executableUpdatePassNodes.isEmpty()) {
                memoryStore.commitFrame()
                notifyUpdatePassEnd(System.nanoTime() - startTime)
                return@withLifecycleLock GraphUpdatePassWarmupSliceResult(true, 0, 0, 0)
            }
            // Layers are rebuilt on every call, and the resume indices are read against this
            // rebuilt list.
            val layers = scheduler.buildLayers(executableUpdatePassNodes)
            var processedNodes = 0
            var layerIndex = startLayerIndex.coerceAtLeast(0)
            while (layerIndex < layers.size) {
                val layer = layers[layerIndex]
                // Wiring is repeated for a resumed layer as well, so nodes later in that layer
                // still receive the outputs of earlier layers.
                wireInputsForLayer(layer)
                // Only the resumed layer starts at startNodeIndex, with negative values clamped to
                // 0. Every later layer starts at its first node.
                var nodeIndex = if (layerIndex == startLayerIndex) startNodeIndex.coerceAtLeast(0) else 0
                while (nodeIndex < layer.size) {
                    val node = layer[nodeIndex]
                    // A source that was precomputed during update and still holds its output has
                    // its cached evaluation refreshed instead of being evaluated again.
                    val reusedOutput = node.id in precomputedUpdateOutputsThisFrame && node.cachedOutput != null
                    val nodeStartNanos = System.nanoTime()
                    val output =
                        try {
                            if (reusedOutput) {
                                node.refreshCachedEvaluation()!!
                            } else {
                                node.evaluateForGraph(context, runtimeUpdateContext)
                            }
                        } finally {
                            val nodeDurationNanos = System.nanoTime() - nodeStartNanos
                            if (nodeDurationNanos >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                    context,
                                    definition.id,
                                    "graph.executeUpdatePass.warmupNode",
                                    nodeDurationNanos,
                                    "node=${node.id} impl=${node.definition.implId} layer=$layerIndex index=$nodeIndex reused=$reusedOutput active=${node.isActive} weight=${node.weight.formatTraceFloat()} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                                )
                            }
                        }
                    // Storing the output now lets the wiring of later layers, and of later slices,
                    // pass it downstream.
                    node.cachedOutput = output
                    processedNodes++
                    nodeIndex++
                    if (System.nanoTime() - startTime >= budgetNanos && nodeIndex < layer.size) {
                        return@withLifecycleLock GraphUpdatePassWarmupSliceResult(false, layerIndex, nodeIndex, processedNodes)
                    }
                }
                layerIndex++
                if (System.nanoTime() - startTime >= budgetNanos && layerIndex < layers.size) {
                    return@withLifecycleLock GraphUpdatePassWarmupSliceResult(false, layerIndex, 0, processedNodes)
                }
            }
            // Memory is committed only once all layers are done, so partial slices never commit
            // half a pass.
            memoryStore.commitFrame()
            val duration = System.nanoTime() - startTime
            notifyUpdatePassEnd(duration)
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.warmupSliceComplete",
                    duration,
                    "nodes=${executableUpdatePassNodes.size} layers=${layers.size} processed=$processedNodes mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            // Layer and node indices are 0 because there is nothing left to resume.
            GraphUpdatePassWarmupSliceResult(true, 0, 0, processedNodes)
        }
    }

    /**
     * Evaluates the update-pass nodes layer by layer in one call and caches each output. It
     * returns the output node's cached output, whether or not the output node took part in this
     * pass. It returns null when no node qualifies.
     */
    private fun executeUpdatePassLocked(updateContext: UpdateContext): NodeOutput? {
        val startTime = System.nanoTime()
        val context = updateContext.graphContext
        if (context == null) {
            throw IllegalStateException("UpdateContext.graphContext is required for executeUpdatePass")
        }
        // Only the memory store is replaced. Tick, mode and weights come from the caller's context
        // unchanged.
        val runtimeUpdateContext = updateContext.copy(
            memoryStore = memoryStore
        )
        val executableUpdatePassNodes = activeNodes.filter {
            it.id in updatePassNodes && it.weight > ZERO_WEIGHT_EPSILON
        }
        // Even an empty pass commits memory and notifies the hook, so the frame is closed the same
        // way as after a full pass.
        if (executableUpdatePassNodes.isEmpty()) {
            memoryStore.commitFrame()
            val duration = System.nanoTime() - startTime
            notifyUpdatePassEnd(duration)
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass",
                    duration,
                    "nodes=0 mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            return null
        }
        val buildLayersStartNanos = System.nanoTime()
        val layers = scheduler.buildLayers(executableUpdatePassNodes)
        val buildLayersDurationNanos = System.nanoTime() - buildLayersStartNanos
        if (buildLayersDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context,
                definition.id,
                "graph.executeUpdatePass.buildLayers",
                buildLayersDurationNanos,
                "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        // Per-node timings are collected only when shouldCollectPlayerAnimationNodeDurations
        // allows it for this context. Otherwise the per-node slow report below is skipped too.
        val updatePassNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }
        layers.forEachIndexed { layerIndex, layer ->
            val layerStartNanos = System.nanoTime()
            val wireStartNanos = System.nanoTime()
            // Before each layer runs, copies the cached outputs of its sources into its input
            // ports. Sources without a cached output are skipped.
            wireInputsForLayer(layer)
            val wireDurationNanos = System.nanoTime() - wireStartNanos
            if (wireDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.wireLayer",
                    wireDurationNanos,
                    "layer=$layerIndex nodes=${layer.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            layer.forEach { node ->
                val nodeStartNanos = System.nanoTime()
                // 本帧已预先算出输出的节点直接刷新缓存，不再重新 evaluate。
                val reusedOutput = node.id in precomputedUpdateOutputsThisFrame && node.cachedOutput != null
                val output =
                    try {
                        if (reusedOutput) {
                            node.refreshCachedEvaluation()!!
                        } else {
                            node.evaluateForGraph(context, runtimeUpdateContext)
                        }
                    } finally {
                        val nodeDurationNanos = System.nanoTime() - nodeStartNanos
                        // Duration is measured in finally, so a node that throws is still timed
                        // before the exception leaves the pass.
                        updatePassNodeDurations?.let { durations ->
                            durations.record(
                                node.id,
                                node.definition.implId,
                                layerIndex,
                                nodeDurationNanos,
                            )
                            val slowNodeDurationNanos = System.nanoTime() - nodeStartNanos
                            if (slowNodeDurationNanos >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                    context,
                                    definition.id,
                                    "graph.executeUpdatePass.node",
                                    slowNodeDurationNanos,
                                    "node=${node.id} impl=${node.definition.implId} layer=$layerIndex reused=$reusedOutput active=${node.isActive} weight=${node.weight.formatTraceFloat()} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                                )
                            }
                        }
                    }
                // Later layers read this through wireInputsForLayer, and the method's result reads
                // it for the output node.
                node.cachedOutput = output
            }
            val layerDurationNanos = System.nanoTime() - layerStartNanos
            if (layerDurationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.layer",
                    layerDurationNanos,
                    "layer=$layerIndex nodes=${layer.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
        }
        val commitStartNanos = System.nanoTime()
        // Commits node memory written during the pass. This happens before the end hook and the
        // result.
        memoryStore.commitFrame()
        val commitDurationNanos = System.nanoTime() - commitStartNanos
        if (commitDurationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context,
                definition.id,
                "graph.executeUpdatePass.commitFrame",
                commitDurationNanos,
                "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
            )
        }
        val duration = System.nanoTime() - startTime
        notifyUpdatePassEnd(duration)
        // The whole-pass and top-node reports are tied to whether node durations were collected,
        // not only to the pass duration.
        if (updatePassNodeDurations != null) {
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass",
                    duration,
                    "nodes=${executableUpdatePassNodes.size} layers=${layers.size} mode=${updateContext.updateMode} tick=${updateContext.physicsTick}"
                )
            }
            if (duration >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.executeUpdatePass.topNodes",
                    duration,
                    updatePassNodeDurations.detail()
                )
            }
        }
        // Read by id again rather than tracked during the loop. The result may be a value cached
        // earlier in the frame.
        return nodes[definition.outputPort.nodeId]?.cachedOutput
    }

    /**
     * Updates one node, then recurses depth-first into each upstream source. For each edge it
     * derives the child weight and the reset, restart and release flags from the node's answers
     * and the incoming context. Afterwards it marks side-effecting nodes for the update pass. A
     * non-null warmup set enables budget checks and skips nodes already warmed up.
     */
    private fun updateNode(
        node: NodeInstance,
        context: UpdateContext,
        parentId: String? = null,
        parentPort: String? = null,
        childWeight: Float? = null,
        resetFromParent: Boolean = false,
        restartFromParent: Boolean = false,
        warmupProcessedNodeIds: MutableSet<String>? = null,
        onWarmupNodeProcessed: (() -> Unit)? = null
    ) {
        // Checked on entry to each node and again before each edge, so a warmup slice stops at the
        // next node or edge once the budget runs out.
        if (warmupProcessedNodeIds != null && context.remainingWarmupBudgetNanos() <= 0L) {
            throw WarmupBudgetExceeded
        }
        // Example: a node that feeds two parents is reached twice in one frame. The first call
        // (index 1) runs onUpdate, and the second (index 2) calls accumulateUpdateContribution
        // with the second parent's context.
        val updateCallIndex = (updateCallCountsThisFrame[node.id] ?: 0) + 1
        updateCallCountsThisFrame[node.id] = updateCallIndex
        val repeatedUpdate = updateCallIndex > 1
        val alreadyWarmupProcessed = warmupProcessedNodeIds?.contains(node.id) == true

        // A node warmed up in an earlier slice counts as visited without running onUpdate again.
        // Recursion into its inputs still continues, so sources that are not yet warmed up can be
        // reached.
        if (alreadyWarmupProcessed) {
            updateVisitedNodes.add(node.id)
        } else if (repeatedUpdate) {
            // Repeated visits still fall through to the edge loop below, so the node's inputs are
            // reached again with this parent's context.
            node.accumulateUpdateContribution(context)
        } else {
            updateVisitedNodes.add(node.id)
            val nodeUpdateStartNanos = System.nanoTime()
            try {
            // The timing is recorded in finally, so a slow onUpdate that throws is still reported
            // before the exception propagates.
            node.onUpdate(context)
            } finally {
                val nodeUpdateDurationNanos = System.nanoTime() - nodeUpdateStartNanos
                if (nodeUpdateDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context.graphContext,
                        definition.id,
                        "graph.node.onUpdate",
                        nodeUpdateDurationNanos,
                        nodeUpdateTraceDetail(node, context)
                    )
                }
            }
            // A node enters the warmup set only after onUpdate returns normally, so a node that
            // threw is retried in the next slice.
            warmupProcessedNodeIds?.add(node.id)
            onWarmupNodeProcessed?.invoke()
        }
        traceGraphNodeControlEntry(
            node = node,
            context = context,
            parentId = parentId,
            parentPort = parentPort,
            childWeight = childWeight,
            repeatedUpdate = repeatedUpdate,
            updateCallIndex = updateCallIndex,
            resetFromParent = resetFromParent,
            restartFromParent = restartFromParent
        )
        // A node that is inactive after its update does not update its inputs and is not marked
        // for the update pass.
        if (!node.isActive) return

        // 命令型节点在更新子节点前先执行 preUpdate 命令，每帧只执行一次。
        if (node is PreUpdateCommandNode &&
            preUpdateCommandNodesThisFrame.add(node.id)
        ) {
            context.graphContext?.let { graphContext ->
                node.onPreUpdateCommand(graphContext, context)
            }
        }

        incomingConnectionsByTarget[node.id].orEmpty().forEach { conn ->
            if (warmupProcessedNodeIds != null && context.remainingWarmupBudgetNanos() <= 0L) {
                throw WarmupBudgetExceeded
            }
            // Connections whose source id has no instance are ignored.
            val sourceNode = nodes[conn.sourceNode] ?: return@forEach
            // 先计算端口权重，再递归上游图
            val childWeight = node.computeChildWeight(conn.targetPort, context)
            // The new weight is stored before the skip check below. A zero-weight frame therefore
            // records 0, and a later positive weight counts as an activation.
            val connectionKey = ConnectionKey(node.id, conn.targetPort, conn.sourceNode)
            val previousChildWeight = lastChildWeights[connectionKey] ?: 0f
            lastChildWeights[connectionKey] = childWeight
            val requestedForceChildUpdate = node.shouldForceUpdateChild(conn.targetPort, context)
            val childRestartRequested = node.shouldRestartChildThisFrame(conn.targetPort, context)
            val childReleaseRequested = node.shouldReleaseChildThisFrame(conn.targetPort, context)
            // A restart can pass further upstream only when this node itself received a restart
            // from its parent and agrees to forward it for this port.
            val propagateRestartFromParent =
                restartFromParent &&
                    node.shouldPropagateRestartFromParentToChild(
                        targetPort = conn.targetPort,
                        childWeight = childWeight,
                        forceChildUpdate = requestedForceChildUpdate,
                        updateContext = context
                    )
            // A release passes further upstream only while the incoming context is releasing
            // playback and this node agrees for this port.
            val propagateReleaseFromParent =
                context.playbackRelease &&
                    node.shouldPropagateReleaseFromParentToChild(
                        targetPort = conn.targetPort,
                        childWeight = childWeight,
                        forceChildUpdate = requestedForceChildUpdate,
                        updateContext = context
                    )
            val releaseThisFrame = childReleaseRequested || propagateReleaseFromParent
            // warmup 预加载时，权重为 0 的输入不会被强制更新，
            // 除非需要向子图传播 restart 或 release。
            val forceChildUpdate =
                requestedForceChildUpdate &&
                    (
                        !context.warmupPreload ||
                            childWeight > 0f ||
                            propagateRestartFromParent ||
                            releaseThisFrame
                    )

            // A child is skipped only when it has no weight and nothing forces it. A forced,
            // restarted or released zero-weight child is still updated.
            if (childWeight <= 0f && !forceChildUpdate && !propagateRestartFromParent && !releaseThisFrame) {
                traceGraphChildControlSkip(
                    parent = node,
                    child = sourceNode,
                    connection = conn,
                    context = context,
                    parentId = parentId,
                    parentPort = parentPort,
                    incomingChildWeight = childWeight,
                    resetFromParent = resetFromParent,
                    restartFromParent = restartFromParent
                )
                return@forEach
            }

            // Matches ZERO_WEIGHT_EPSILON in value and serves as the threshold between inactive
            // and contributing.
            val activationResetEpsilon = 1.0E-4f
            // Example: the previous weight was 0 and is now 0.3, and the node allows it, so the
            // child resets. A previous weight of 0.00005 also counts as inactive.
            val resetOnActivation =
                previousChildWeight <= activationResetEpsilon &&
                    childWeight > activationResetEpsilon &&
                    node.shouldResetChildOnActivation(conn.targetPort, context)
            // A release takes precedence over a restart. A restart also requires the child to
            // contribute, be forced, or carry a propagated restart, and requires a local or
            // propagated request.
            val restartThisFrame =
                (childWeight > activationResetEpsilon || forceChildUpdate || propagateRestartFromParent) &&
                    !releaseThisFrame &&
                    (childRestartRequested || propagateRestartFromParent)
            traceGraphChildControl(
                parent = node,
                child = sourceNode,
                connection = conn,
                context = context,
                parentId = parentId,
                parentPort = parentPort,
                previousWeight = previousChildWeight,
                childWeight = childWeight,
                forceChildUpdate = forceChildUpdate,
                resetFromParent = resetFromParent,
                restartFromParent = restartFromParent,
                resetOnActivation = resetOnActivation,
                restartThisFrame = restartThisFrame,
                releaseThisFrame = releaseThisFrame
            )

            // The child is reset before it is updated, so its onUpdate starts from a fresh
            // lifecycle. A failing reset is logged, and the child is still updated.
            if (resetOnActivation || restartThisFrame) {
                if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                    logger.debug(
                        "[AnimFlow:GraphChildReset] graph={} parent={} parentImpl={} port={} child={} childImpl={} tick={} childWeight={} forceUpdate={} resetOnActivation={} restartThisFrame={} incomingReset={} incomingRestart={}",
                        definition.id,
                        node.id,
                        node.definition.implId,
                        conn.targetPort,
                        sourceNode.id,
                        sourceNode.definition.implId,
                        context.physicsTick,
                        childWeight,
                        forceChildUpdate,
                        resetOnActivation,
                        restartThisFrame,
                        resetFromParent,
                        restartFromParent
                    )
                }
                try {
                    sourceNode.resetForGraphLifecycle()
                } catch (e: Exception) {
                    logger.error("Failed to reset child node ${sourceNode.id} on activation from parent ${node.id}", e)
                }
            }

            if (releaseThisFrame && AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[AnimFlow:GraphChildRelease] graph={} parent={} parentImpl={} port={} child={} childImpl={} tick={} childWeight={} forceUpdate={} incomingRelease={}",
                    definition.id,
                    node.id,
                    node.definition.implId,
                    conn.targetPort,
                    sourceNode.id,
                    sourceNode.definition.implId,
                    context.physicsTick,
                    childWeight,
                    forceChildUpdate,
                    context.playbackRelease
                )
            }

            // The restart flag is replaced per edge. A request identity is attached only when
            // restarting, so an identity from higher up is never passed to a child that is not
            // restarting.
            val childControlContext = context.copy(
                playbackRestart = restartThisFrame,
                playbackRequestIdentity = if (restartThisFrame) {
                    node.playbackRequestIdentityForChild(conn.targetPort, context)
                } else {
                    null
                }
            )
            // A zero-weight child that is still visited gets weight 0 with the force-update flag.
            // Otherwise it gets the port's child weight.
            val childBaseContext = if (childWeight <= 0f && (forceChildUpdate || propagateRestartFromParent || releaseThisFrame)) {
                childControlContext.withWeight(0f).withForceUpdate()
            } else {
                childControlContext.withWeight(childWeight)
            }
            // The release flag is added only for this edge, on top of the weight chosen above.
            val childContext = if (releaseThisFrame) childBaseContext.withPlaybackRelease() else childBaseContext
            val childUpdateStartNanos = System.nanoTime()
            try {
                val updateNodeStartNanos = System.nanoTime()
                // The child's incoming reset and restart flags are this edge's resetOnActivation
                // and restartThisFrame. The warmup set and counter are shared, so the whole
                // recursion uses one budget.
                updateNode(
                    node = sourceNode,
                    context = childContext,
                    parentId = node.id,
                    parentPort = conn.targetPort,
                    childWeight = childWeight,
                    resetFromParent = resetOnActivation,
                    restartFromParent = restartThisFrame,
                    warmupProcessedNodeIds = warmupProcessedNodeIds,
                    onWarmupNodeProcessed = onWarmupNodeProcessed
                )
                val updateNodeDurationNanos = System.nanoTime() - updateNodeStartNanos
                if (updateNodeDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate.updateNode",
                        updateNodeDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
                val precomputeStartNanos = System.nanoTime()
                // After the child update, a non-pose input may be evaluated immediately. The
                // result is written into the parent's port at once.
                precomputeImmediateInputIfNeeded(node, sourceNode, conn, childContext)?.let { output ->
                    node.setInput(conn.targetPort, output)
                }
                val precomputeDurationNanos = System.nanoTime() - precomputeStartNanos
                if (precomputeDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate.precomputeInput",
                        precomputeDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
            } finally {
                val childUpdateDurationNanos = System.nanoTime() - childUpdateStartNanos
                if (childUpdateDurationNanos >= SLOW_GRAPH_CALL_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        childContext.graphContext,
                        definition.id,
                        "graph.node.childUpdate",
                        childUpdateDurationNanos,
                        childUpdateTraceDetail(node, sourceNode, conn.targetPort, childWeight, previousChildWeight, childContext)
                    )
                }
            }
        }
        // Runs after the children are updated, so the activity checks in
        // markUpdatePassDependencies see this frame's state. Repeated visits skip it because the
        // first visit already marked the node.
        if (!repeatedUpdate && node.hasUpdatePassSideEffect()) {
            markUpdatePassDependencies(node.id)
        }
    }

    /**
     * A single shared instance with no message, cause or stack trace. Throwing it is cheap, and it
     * only signals that the warmup budget ran out.
     */
    private object WarmupBudgetExceeded : RuntimeException(null, null, false, false)


    /**
     * Returns the source's cached output unless all of these hold: a graphContext exists, the port
     * type is known and is not POSE, the source lacks UPDATE_COMMAND and UPDATE_WORLD_QUERY, and
     * nothing is cached yet. Only then is the source evaluated, cached and recorded as
     * precomputed.
     */
    private fun precomputeImmediateInputIfNeeded(
        parent: NodeInstance,
        source: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
    ): NodeOutput? {
        val graphContext = context.graphContext ?: return source.cachedOutput
        /**
         * The port type comes from the parent's input port, or else from the source's output port.
         * A port with neither declared gets no precomputation.
         */
        val inputType = parent.definition.inputPorts.firstOrNull { it.name == connection.targetPort }?.dataType
            ?: source.definition.outputPorts.firstOrNull { it.name == connection.sourcePort }?.dataType
            ?: return source.cachedOutput

        if (inputType == DataType.POSE) {
            return source.cachedOutput
        }
        if (source.capabilities.contains(NodeCapability.UPDATE_COMMAND) || source.capabilities.contains(NodeCapability.UPDATE_WORLD_QUERY)) {
            return source.cachedOutput
        }

        source.cachedOutput?.let { return it }
        /**
         * Side-effecting sources are evaluated with the update context. Pure sources are evaluated
         * with the graph context alone.
         */
        val output = if (source.hasUpdatePassSideEffect()) {
            source.evaluateForGraph(graphContext, context)
        } else {
            source.evaluateForGraph(graphContext)
        }
        source.cachedOutput = output
        /**
         * Recording the source lets the update pass refresh this output instead of evaluating the
         * source a second time.
         */
        precomputedUpdateOutputsThisFrame.add(source.id)
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return output
        logger.debug(
            "[AnimFlow:GraphPrecomputeInput] graph={} parent={} port={} source={} tick={} portType={} sideEffect={} hasPose={} hasAny={}",
            definition.id,
            parent.id,
            connection.targetPort,
            source.id,
            context.physicsTick,
            inputType,
            source.hasUpdatePassSideEffect(),
            output.pose != null,
            output.anyValue != null,
        )
        return output
    }

    /**
     * Logs a node's entry only when it arrived with a reset or restart from its parent and flow
     * tracing with debug logging is enabled.
     */
    private fun traceGraphNodeControlEntry(
        node: NodeInstance,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        childWeight: Float?,
        repeatedUpdate: Boolean,
        updateCallIndex: Int,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
    ) {
        if (!resetFromParent && !restartFromParent) return
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        logger.debug(
            "[AnimFlow:GraphNodeControlEntry] graph={} node={} impl={} class={} fromParent={} fromPort={} tick={} contextWeight={} incomingChildWeight={} forceUpdate={} repeated={} callIndex={} active={} incomingReset={} incomingRestart={}",
            definition.id,
            node.id,
            node.definition.implId,
            node::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            context.physicsTick,
            context.weight,
            childWeight,
            context.forceUpdate,
            repeatedUpdate,
            updateCallIndex,
            node.isActive,
            resetFromParent,
            restartFromParent,
        )
    }

    /**
     * Logs an edge decision only when it resets, restarts or releases, when it passes a reset or
     * restart on, or when it joins a playback-control node to a clip node.
     */
    private fun traceGraphChildControl(
        parent: NodeInstance,
        child: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        previousWeight: Float,
        childWeight: Float,
        forceChildUpdate: Boolean,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
        resetOnActivation: Boolean,
        restartThisFrame: Boolean,
        releaseThisFrame: Boolean,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val relevant = resetOnActivation ||
            restartThisFrame ||
            releaseThisFrame ||
            resetFromParent ||
            restartFromParent ||
            isPlaybackControlTraceBridge(parent, child)
        if (!relevant) return
        logger.debug(
            "[AnimFlow:GraphChildControl] graph={} parent={} parentImpl={} parentClass={} parentFrom={} parentFromPort={} port={} child={} childImpl={} childClass={} tick={} parentWeight={} previousChildWeight={} childWeight={} forceUpdate={} incomingReset={} incomingRestart={} incomingRelease={} resetOnActivation={} restartThisFrame={} releaseThisFrame={} willResetChild={}",
            definition.id,
            parent.id,
            parent.definition.implId,
            parent::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            connection.targetPort,
            child.id,
            child.definition.implId,
            child::class.java.simpleName,
            context.physicsTick,
            context.weight,
            previousWeight,
            childWeight,
            forceChildUpdate,
            resetFromParent,
            restartFromParent,
            context.playbackRelease,
            resetOnActivation,
            restartThisFrame,
            releaseThisFrame,
            resetOnActivation || restartThisFrame,
        )
    }

    /**
     * Logs a skipped zero-weight edge only when it involves a reset or restart, or a
     * playback-control node on either end. The reason text is fixed because only that one case
     * reaches this method.
     */
    private fun traceGraphChildControlSkip(
        parent: NodeInstance,
        child: NodeInstance,
        connection: ConnectionDefinition,
        context: UpdateContext,
        parentId: String?,
        parentPort: String?,
        incomingChildWeight: Float,
        resetFromParent: Boolean,
        restartFromParent: Boolean,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val relevant = resetFromParent ||
            restartFromParent ||
            isPlaybackControlTraceBridge(parent, child) ||
            isPlaybackControlTraceNode(parent) ||
            isPlaybackControlTraceNode(child)
        if (!relevant) return
        logger.debug(
            "[AnimFlow:GraphChildControlSkip] graph={} parent={} parentImpl={} parentClass={} parentFrom={} parentFromPort={} port={} child={} childImpl={} childClass={} tick={} parentWeight={} childWeight={} forceUpdate=false incomingReset={} incomingRestart={} reason=zero_weight_no_force",
            definition.id,
            parent.id,
            parent.definition.implId,
            parent::class.java.simpleName,
            parentId.orEmpty(),
            parentPort.orEmpty(),
            connection.targetPort,
            child.id,
            child.definition.implId,
            child::class.java.simpleName,
            context.physicsTick,
            context.weight,
            incomingChildWeight,
            resetFromParent,
            restartFromParent,
        )
    }

    /**
     * These tests only choose which edges get traced. They match case-insensitive substrings of
     * the impl id or the class simple name. Example: impl id "sparkcore:clip" counts as a clip
     * node.
     */
    private fun isPlaybackControlTraceBridge(parent: NodeInstance, child: NodeInstance): Boolean {
        return isPlaybackControlTraceNode(parent) && isClipNode(child)
    }

    private fun isPlaybackControlTraceNode(node: NodeInstance): Boolean {
        return isRootMotionNode(node) || isHeadLookControlNode(node) || isLookAtNode(node)
    }

    private fun isRootMotionNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("root_motion", ignoreCase = true) ||
            node::class.java.simpleName.contains("RootMotion", ignoreCase = true)
    }

    private fun isHeadLookControlNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("head_look", ignoreCase = true) ||
            node::class.java.simpleName.contains("HeadLook", ignoreCase = true)
    }

    private fun isLookAtNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("look_at", ignoreCase = true) ||
            node::class.java.simpleName.contains("LookAt", ignoreCase = true)
    }

    private fun isClipNode(node: NodeInstance): Boolean {
        return node.definition.implId.toString().contains("clip", ignoreCase = true) ||
            node::class.java.simpleName.contains("Clip", ignoreCase = true)
    }

    /**
     * Clears every node's cache but leaves the weights and lists from the last update alone.
     */
    fun clearEvaluateCache() {
        for (node in nodes.values) {
            node.clearCache()
        }
    }

    /**
     * True if the last update found any weighted node, or if the output node still holds a cached
     * output.
     */
    fun hasPreparedEvaluatePlan(): Boolean {
        if (evaluateNodes.isNotEmpty()) return true
        val outputNode = nodes[definition.outputPort.nodeId] ?: return false
        return outputNode.cachedOutput != null
    }

    /**
     * Returns how many nodes were cleared. It returns 0 for an empty id set, or when no node uses
     * any of the given impl ids.
     */
    fun clearEvaluateCacheForImplementationsAndDependents(implIds: Set<String>): Int {
        if (implIds.isEmpty()) return 0
        val rootNodeIds = nodes.values
            .asSequence()
            .filter { it.definition.implId.toString() in implIds }
            .map { it.id }
            .toSet()
        if (rootNodeIds.isEmpty()) return 0
        return clearEvaluateCacheForNodesAndDependents(rootNodeIds)
    }

    // 从根节点沿出边广度遍历，清除其自身及所有下游节点的缓存
    private fun clearEvaluateCacheForNodesAndDependents(rootNodeIds: Set<String>): Int {
        // The set removes duplicates, so converging paths are visited once. Example: A→B, A→C, B→D
        // and C→D with root A clear 4 nodes.
        val invalidatedNodeIds = mutableSetOf<String>()
        val queue = ArrayDeque<String>()
        for (rootNodeId in rootNodeIds) {
            // Root ids that have no instance are ignored, not counted.
            if (rootNodeId !in nodes) continue
            if (invalidatedNodeIds.add(rootNodeId)) {
                queue.addLast(rootNodeId)
            }
        }

        while (queue.isNotEmpty()) {
            val nodeId = queue.removeFirst()
            for (conn in outgoingConnectionsBySource[nodeId].orEmpty()) {
                val dependentNodeId = conn.targetNode
                if (dependentNodeId !in nodes) continue
                if (invalidatedNodeIds.add(dependentNodeId)) {
                    queue.addLast(dependentNodeId)
                }
            }
        }

        for (nodeId in invalidatedNodeIds) {
            nodes[nodeId]?.clearCache()
        }
        return invalidatedNodeIds.size
    }

    /**
     * Returns null for an unknown node, a node with no cache, or an output without a pose.
     */
    internal fun getCachedNodePose(nodeId: String): PoseData? {
        val node = nodes[nodeId] ?: return null
        return node.cachedOutput?.pose
    }


    /**
     * 评估图并返回最终姿态。
     */
    suspend fun evaluate(context: GraphContext): PoseData {
        // Evaluates the graph into a pose using the chosen parallelism mode. It records statistics
        // and fires debug hooks. Any exception turns into the last good pose or a T-pose at the
        // model origin, and each failure is counted toward shouldFallbackToLegacy.
        val startTime = System.nanoTime()
        lastEvaluatedCurves = context.curves

        try {
            debugHook?.onEvaluateStart(this, context)
        } catch (e: Exception) {
            logger.error("DebugHook.onEvaluateStart failed", e)
        }

        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. Serial wins when both properties are set.
        val forceSerial = java.lang.Boolean.getBoolean("spark.graph.force_serial_mode")
        val forceParallel = java.lang.Boolean.getBoolean("spark.graph.force_parallel_mode")
        val mode = when {
            forceSerial -> ParallelismMode.FORCE_SERIAL
            forceParallel -> ParallelismMode.FORCE_PARALLEL
            else -> definition.parallelism
        }

        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            val result = when (mode) {
                ParallelismMode.FORCE_SERIAL -> evaluateSerial(context)
                ParallelismMode.FORCE_PARALLEL -> evaluateParallel(context)
                ParallelismMode.AUTO -> {
                    // 自动选择：节点数 < 3 用串行，否则用并行
                    if (evaluateNodes.size < 3) {
                        evaluateSerial(context)
                    } else {
                        evaluateParallel(context)
                    }
                }
            }
            // Stored so the finally block can pass this pose to onEvaluateEnd.
            finalPose = result

            // 获取 RootMotion（从结果节点的缓存输出）
            try {
                // Root motion is read only so it can be passed to the debug hook. A failure here
                // leaves the pose result unchanged.
                val outputNodeId = definition.outputPort.nodeId
                val outputNodeInstance = nodes[outputNodeId]
                finalRootMotion = outputNodeInstance?.cachedOutput?.rootMotion
            } catch (e: Exception) {
                // 忽略 RootMotion 获取失败，不影响姿态结果
                finalRootMotion = null
            }

            // Updates the fallback and clears the failure streak only after a successful pass.
            fallbackPose = result.deepCopy()
            failureCount = 0

            return result
        } catch (e: Exception) {
            logger.error("Graph evaluation failed: graphId={}", definition.id, e)

            // Failures only count up here. Only a later successful evaluate resets the count.
            failureCount++
            val degraded = (fallbackPose?.deepCopy()
                ?: PoseData.tPose(context.modelController.model?.origin))
            finalPose = degraded
            return degraded
        } finally {
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++

            if (lastEvaluateTime >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluate",
                    lastEvaluateTime,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount mode=$mode",
                )
            }

            // Uses the same 95/5 moving average as the other evaluate variants, so all of them
            // feed one shared average.
            averageEvaluateTime = if (evaluateCount == 1L) {
                lastEvaluateTime
            } else {
                (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100
            }

            // 慢评估阈值（5ms），当前不做处理
            if (lastEvaluateTime > EVALUATE_WARNING_THRESHOLD_NS) {
            }

            // In the failure case finalPose holds the degraded pose, so onEvaluateEnd still fires,
            // with that pose.
            try {
                finalPose?.let {
                    debugHook?.onEvaluateEnd(this, it, finalRootMotion, lastEvaluateTime)
                }
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateEnd failed", e)
            }
        }
    }

    /**
     * Authorizes and applies root motion right away. If the output has no pose, it uses the
     * fallback pose, then a T-pose.
     */
    suspend fun evaluateWithRootMotion(context: GraphContext): Pair<PoseData, RootMotionData?> {
        val output = evaluateOutputWithRootMotion(context)
        val pose = output.pose ?: fallbackPose ?: PoseData.tPose(context.modelController.model?.origin)
        return pose to output.rootMotion
    }

    /**
     * 根据输出是否携带授权的 RootMotion 配置，决定要应用的配置；
     * 未授权时清除输出中的 RootMotion 并禁用 RootMotion。
     */
    private fun decideRootMotionAuthorization(
        context: GraphContext,
        output: NodeOutput,
    ): RootMotionAuthorizationDecision {
        // Without an authorized config, the result is a copy of the controller's current config
        // with root motion switched off, weight 0 and mode NONE. Root motion and its authorization
        // flags are removed from the output. With one, the output is kept, and root motion counts
        // as present only when it exists and the policy applies it.
        val authorizedConfig = NodeOutput.authorizedRootMotionConfigOf(output)
        return if (authorizedConfig == null) {
            val disabledConfig = context.animController.rootMotionConfig.copy(
                enabled = false,
                blendWeight = 0.0,
                rootMotionMode = RootMotionMode.NONE,
            )
            RootMotionAuthorizationDecision(
                withDefaultHeadLookControlIfNeeded(
                    output.copy(rootMotion = null, rootMotionAuthorized = false, rootMotionConfig = null)
                ),
                disabledConfig,
                null,
                false,
            )
        } else {
            RootMotionAuthorizationDecision(
                withDefaultHeadLookControlIfNeeded(output),
                authorizedConfig,
                authorizedConfig,
                output.rootMotion != null && authorizedConfig.runtimePolicy.appliesRootMotion,
            )
        }
    }

    /**
     * Sends the config to the controller first, then traces when there is a trace config. Only
     * authorized decisions carry one.
     */
    private fun applyRootMotionAuthorizationDecision(
        context: GraphContext,
        decision: RootMotionAuthorizationDecision,
    ) {
        context.animController.configureRootMotion(decision.configToApply)
        decision.traceConfig?.let {
            traceRootMotionGraphExit(decision.output, it)
        }
    }

    /**
     * Does nothing when there is no config to apply. That happens when the output node or its
     * cache was missing during the deferred evaluation.
     */
    internal fun applyDeferredRootMotionAuthorization(
        context: GraphContext,
        deferred: DeferredRootMotionEvaluation,
    ) {
        val config = deferred.configToApply ?: return
        context.animController.configureRootMotion(config)
        deferred.traceConfig?.let {
            traceRootMotionGraphExit(deferred.output, it)
        }
    }

    /**
     * Looks up one node by id. It returns null for an unknown id and after destroy.
     */
    fun getNode(nodeId: String): NodeInstance? = nodes[nodeId]

    /**
     * Returns the live internal map, not a copy, so it shows changes such as destroy clearing it.
     */
    fun getAllNodes(): Map<String, NodeInstance> = nodes

    /**
     * 延迟的 root-motion 评估结果：
     * - [output] 评估输出；
     * - [configToApply] 待应用的 root-motion 配置，可能为 null；
     * - [traceConfig] 供 trace 记录的 root-motion 配置，可能为 null。
     */
    data class DeferredRootMotionEvaluation(
        val output: NodeOutput,
        internal val configToApply: RootMotionConfig?,
        internal val traceConfig: RootMotionConfig?,
    )

    /**
     * 评估图并返回 NodeOutput，同时捕获 rootMotion。
     * enforceRootMotionAuthorization 为 true 时会立即执行根运动接管决策并应用。
     */
    suspend fun evaluateOutputWithRootMotion(context: GraphContext, uploadRootMotion: Boolean = true): NodeOutput {
        /**
         * uploadRootMotion is passed as enforceRootMotionAuthorization. With false, root motion is
         * neither authorized nor pushed to the controller, and the only change to the output is
         * the default head-look control.
         */
        val deferred = evaluateOutputWithRootMotionInternal(
            context = context,
            enforceRootMotionAuthorization = uploadRootMotion,
            deferRootMotionAuthorization = false
        )
        return deferred.output
    }

    /**
     * Decides authorization but does not apply it. The caller must later pass the result to
     * applyDeferredRootMotionAuthorization to configure the controller.
     */
    internal suspend fun evaluateOutputWithDeferredRootMotionAuthorization(context: GraphContext): DeferredRootMotionEvaluation {
        return evaluateOutputWithRootMotionInternal(
            context = context,
            enforceRootMotionAuthorization = true,
            deferRootMotionAuthorization = true
        )
    }

    private suspend fun evaluateOutputWithRootMotionInternal(
        context: GraphContext,
        enforceRootMotionAuthorization: Boolean,
        deferRootMotionAuthorization: Boolean
    ): DeferredRootMotionEvaluation {
        // Evaluates the pose first, which fills the output node's cache, then builds the result
        // from that cache. The 50 ms stall report is in finally, so it covers failing paths too.
        val startTime = System.nanoTime()
        var poseBoneCount = -1
        var rootMotionPresent = false
        try {
            val pose = evaluate(context)
            poseBoneCount = pose.boneTransforms.size
            try {
                // A missing output node or cache gives a pose-only result with no config, so the
                // controller is left unchanged even when authorization is enforced.
                val outputNode = nodes[definition.outputPort.nodeId] ?: return DeferredRootMotionEvaluation(
                    NodeOutput.fromPose(pose),
                    null,
                    null,
                )
                val output = outputNode.cachedOutput ?: return DeferredRootMotionEvaluation(
                    NodeOutput.fromPose(pose),
                    null,
                    null,
                )

                if (enforceRootMotionAuthorization) {
                    val decision = decideRootMotionAuthorization(context, output)
                    rootMotionPresent = decision.rootMotionPresent
                    // Applies immediately only in non-deferred mode. In deferred mode the config
                    // and trace config go back to the caller.
                    if (!deferRootMotionAuthorization) {
                        applyRootMotionAuthorizationDecision(context, decision)
                    }
                    // 延迟模式下把待应用的配置交给调用方稍后处理
                    return DeferredRootMotionEvaluation(
                        decision.output,
                        if (deferRootMotionAuthorization) decision.configToApply else null,
                        if (deferRootMotionAuthorization) decision.traceConfig else null,
                    )
                }
                // Without enforcement, the output's own root motion passes through unchanged. Its
                // presence is recorded only for the stall report.
                rootMotionPresent = output.rootMotion != null
                return DeferredRootMotionEvaluation(
                    withDefaultHeadLookControlIfNeeded(output),
                    null,
                    null,
                )
            } catch (e: Exception) {
                // Any failure while reading the output or deciding authorization falls back to a
                // pose-only output, plus the default head-look control.
                logger.error("Graph evaluateWithRootMotion failed to get root motion: graphId=${definition.id}", e)
                return DeferredRootMotionEvaluation(
                    withDefaultHeadLookControlIfNeeded(NodeOutput.fromPose(pose)),
                    null,
                    null,
                )
            }
        } finally {
            val durationNanos = System.nanoTime() - startTime
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = context,
                    graph = definition.id,
                    stage = "graph.evaluateWithRootMotion",
                    durationNanos = durationNanos,
                    detail = "poseBones=$poseBoneCount rootMotion=$rootMotionPresent evaluateNodes=${evaluateNodes.size}",
                )
            }
        }
    }

    /**
     * Logs at most once every 250 ms per graph instance, and only when a root-motion diagnostics
     * flag is on.
     */
    private fun traceRootMotionGraphExit(output: NodeOutput, config: RootMotionConfig) {
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) return
        val now = System.nanoTime()
        if (now - lastRootMotionGraphExitTraceNanos < 250_000_000L) return
        lastRootMotionGraphExitTraceNanos = now
        val rootMotion = output.rootMotion
        val translation = rootMotion?.translation
        logger.info(
            "[RootMotion-GraphExit] graph={} auth={} enabled={} applies={} retention={} weight={} rm=({}, {}, {})",
            definition.id,
            output.rootMotionAuthorized,
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            fmtRootMotionTrace(config.vanillaMovementRetention),
            fmtRootMotionTrace(config.blendWeight),
            fmtRootMotionTrace(translation?.x),
            fmtRootMotionTrace(translation?.y),
            fmtRootMotionTrace(translation?.z),
        )
    }

    /**
     * Null, NaN and infinite values print as "null". Other values print with four decimals and a
     * dot separator, for example 0.5 as "0.5000".
     */
    private fun fmtRootMotionTrace(value: Double?): String {
        if (value == null || !value.isFinite()) return "null"
        return String.format(Locale.ROOT, "%.4f", value)
    }

    /**
     * If the graph defines a head-look control node but the output has no head-look data, adds
     * head-look data with animation weight 0. Outputs that already carry head-look data are
     * returned unchanged.
     */
    private fun withDefaultHeadLookControlIfNeeded(output: NodeOutput): NodeOutput {
        if (output.headLookControl != null) return output
        val hasHeadLookControl = definition.nodes.any { it.implId == "sparkcore:head_look_control" }
        if (!hasHeadLookControl) return output
        return output.copy(headLookControl = HeadLookControlData(animationWeight = 0.0f))
    }

    /**
     * error() throws IllegalStateException when the output has no pose. evaluate() catches it as a
     * failure.
     */
    private fun evaluateSerial(context: GraphContext): PoseData {
        val output = evaluateSerialOutput(context)
        return output.pose ?: error("Output node did not produce pose data")
    }

    private suspend fun evaluateParallel(context: GraphContext): PoseData {
        val output = evaluateParallelOutput(context)
        return output.pose ?: error("Output node did not produce pose data")
    }

    /**
     * Builds layers from evaluateNodes, which the last update filled. For each layer it wires
     * inputs, runs the nodes one by one, times them and fires layer hooks. It then returns the
     * output node's cached output and throws if there is none.
     */
    private fun evaluateSerialOutput(context: GraphContext): NodeOutput {
        val layers = scheduler.buildLayers(evaluateNodes)
        val evaluateNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }

        layers.forEachIndexed { layerIndex, layer ->
            try {
                debugHook?.onLayerStart(this, layerIndex, layer.map { it.id })
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerStart failed", e)
            }

            val layerStartTime = System.nanoTime()

            val wireStart = System.nanoTime()
            // Runs before the layer executes, so every node reads the outputs that earlier layers
            // have just cached.
            wireInputsForLayer(layer)
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.wireLayer",
                wireStart
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=serial"
            }

            // The callback reports each node's duration to the debug hook and, when enabled, to
            // the top-node collector.
            taskExecutor.executeLayerSerial(layer, context) { node, duration ->
                onSerialNodeEvaluated(evaluateNodeDurations, layerIndex, context, node, duration)
            }

            val layerDuration = System.nanoTime() - layerStartTime
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.layer",
                layerStartTime
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=serial"
            }

            try {
                debugHook?.onLayerEnd(this, layerIndex, layerDuration)
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerEnd failed", e)
            }
        }
        recordEvaluateTopNodes(context, evaluateNodeDurations)
        return getOutputNodeOutput()
    }

    /**
     * Same flow as evaluateSerialOutput, but each layer goes to executeLayer instead of
     * executeLayerSerial. Layers still run one after another because each depends on the outputs
     * of the last.
     */
    private suspend fun evaluateParallelOutput(context: GraphContext): NodeOutput {
        val layers = scheduler.buildLayers(evaluateNodes)
        val evaluateNodeDurations = if (shouldCollectPlayerAnimationNodeDurations(context)) {
            PlayerAnimationTopNodeDurations()
        } else {
            null
        }

        layers.forEachIndexed { layerIndex, layer ->
            try {
                debugHook?.onLayerStart(this, layerIndex, layer.map { it.id })
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerStart failed", e)
            }

            val layerStartTime = System.nanoTime()

            val wireStart = System.nanoTime()
            wireInputsForLayer(layer)
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.wireLayer",
                wireStart
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=parallel"
            }

            taskExecutor.executeLayer(layer, context) { node, duration ->
                onParallelNodeEvaluated(evaluateNodeDurations, layerIndex, context, node, duration)
            }

            val layerDuration = System.nanoTime() - layerStartTime
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                definition.id,
                "graph.evaluate.layer",
                layerStartTime
            ) {
                "layer=$layerIndex nodes=${layer.size} mode=parallel"
            }

            try {
                debugHook?.onLayerEnd(this, layerIndex, layerDuration)
            } catch (e: Exception) {
                logger.debug("DebugHook.onLayerEnd failed", e)
            }
        }
        recordEvaluateTopNodes(context, evaluateNodeDurations)
        return getOutputNodeOutput()
    }

    // Reports the collected per-node durations once the whole evaluate pass was slow.
    private fun recordEvaluateTopNodes(context: GraphContext, nodeDurations: PlayerAnimationTopNodeDurations?) {
        // Reports nothing when duration collection was off or no node was recorded.
        if (nodeDurations == null || nodeDurations.isEmpty()) return

        PlayerAnimationStallDiagnostics.recordDurationGraphContext(
            context,
            definition.id,
            "graph.evaluate.topNodes",
            nodeDurations.totalDurationNanos()
        ) {
            nodeDurations.detail()
        }
    }

    /**
     * For each node in the layer, copies every incoming source's cached output into the matching
     * input port. A connection whose source is unknown or has no cached output is skipped, and the
     * port gets no value here.
     */
    private fun wireInputsForLayer(layer: List<NodeInstance>) {
        if (layer.isEmpty()) return

        for (node in layer) {
            val incomingConnections = incomingConnectionsByTarget[node.id].orEmpty()
            for (conn in incomingConnections) {
                val sourceNode = nodes[conn.sourceNode] ?: continue
                val sourceOutput = sourceNode.cachedOutput ?: continue
                node.setInput(conn.targetPort, sourceOutput)
            }
        }
    }

    /**
     * Hook failures for single nodes are logged at debug level only, so they never interrupt
     * evaluation.
     */
    private fun notifyNodeEvaluateEnd(nodeId: String, duration: Long) {
        try {
            debugHook?.onNodeEvaluateEnd(this, nodeId, duration)
        } catch (e: Exception) {
            logger.debug("DebugHook.onNodeEvaluateEnd failed for node: $nodeId", e)
        }
    }

    private fun notifyUpdatePassEnd(duration: Long) {
        try {
            debugHook?.onUpdatePassEnd(this, duration)
        } catch (e: Exception) {
            logger.debug("DebugHook.onUpdatePassEnd failed", e)
        }
    }

    /**
     * Marks the node, then recurses into its active sources. add() returning false stops repeat
     * visits. Example: C has a side effect and reads active B, which reads inactive A, so C and B
     * are marked and A is not.
     */
    private fun markUpdatePassDependencies(nodeId: String) {
        if (!updatePassNodes.add(nodeId)) return

        val incomingConnections = incomingConnectionsByTarget[nodeId].orEmpty()
        for (connection in incomingConnections) {
            val sourceNode = nodes[connection.sourceNode] ?: continue
            if (!sourceNode.isActive) continue
            markUpdatePassDependencies(sourceNode.id)
        }
    }

    /**
     * True for any capability other than PURE_EVALUATE. A node with no capabilities counts as
     * pure.
     */
    private fun NodeInstance.hasUpdatePassSideEffect(): Boolean =
        capabilities.any { it != NodeCapability.PURE_EVALUATE }


    private fun getOutputPose(): PoseData {
        return getOutputNodeOutput().pose
            ?: error("Output node did not produce pose data")
    }

    /**
     * 计算图的最终输出姿态
     *
     * 系统属性 spark.graph.force_serial_mode / spark.graph.force_parallel_mode 优先于图定义的并行模式。
     *
     * @param context 图执行上下文
     * @param enableDebugHook 是否触发 DebugHook
     */
    suspend fun evaluateOutput(
        context: GraphContext,
        enableDebugHook: Boolean = false
    ): NodeOutput {
        // Returns the full output instead of a pose. A failure gives NodeOutput.empty() and leaves
        // fallbackPose and failureCount alone. Debug hooks fire only when enableDebugHook is set.
        val startTime = System.nanoTime()
        lastEvaluatedCurves = context.curves

        if (enableDebugHook) {
            try {
                debugHook?.onEvaluateStart(this, context)
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateStart failed", e)
            }
        }

        var finalOutput: NodeOutput
        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            // The same override order as evaluate(): the serial property wins over the parallel
            // one, and both win over the definition.
            val effectiveMode = when {
                java.lang.Boolean.getBoolean("spark.graph.force_serial_mode") -> ParallelismMode.FORCE_SERIAL
                java.lang.Boolean.getBoolean("spark.graph.force_parallel_mode") -> ParallelismMode.FORCE_PARALLEL
                else -> definition.parallelism
            }
            finalOutput = when (effectiveMode) {
                ParallelismMode.AUTO -> if (evaluateNodes.size < 3) {
                    evaluateSerialOutput(context)
                } else {
                    evaluateParallelOutput(context)
                }
                ParallelismMode.FORCE_SERIAL -> evaluateSerialOutput(context)
                ParallelismMode.FORCE_PARALLEL -> evaluateParallelOutput(context)
            }

            finalPose = finalOutput.pose
            finalRootMotion = finalOutput.rootMotion
        } catch (e: Exception) {
            logger.error("Graph evaluateOutput failed: graphId=${definition.id}", e)
            finalOutput = NodeOutput.empty()
        } finally {
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++
            val durationNanos = lastEvaluateTime
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluateOutput",
                    durationNanos,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount debugHook=$enableDebugHook",
                )
            }
            averageEvaluateTime = if (evaluateCount == 1L) lastEvaluateTime
                else (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100

            // Warns once the call takes more than 5 ms. Each slow call logs, with no rate limit.
            if (lastEvaluateTime > 5_000_000) {
                logger.warn("Graph evaluateOutput slow: graphId=${definition.id}, time=${lastEvaluateTime / 1_000_000}ms")
            }

            // The end hook is skipped when the output had no pose, including after a failure.
            if (enableDebugHook && finalPose != null) {
                try {
                    debugHook?.onEvaluateEnd(
                        this,
                        finalPose,
                        finalRootMotion,
                        lastEvaluateTime
                    )
                } catch (e: Exception) {
                    logger.error("DebugHook.onEvaluateEnd failed", e)
                }
            }
        }

        return finalOutput
    }

    /**
     * 串行求值
     *
     * @param context 图执行上下文
     * @param enableDebugHook 是否触发 DebugHook
     * @return 计算的最终输出
     */
    suspend fun evaluateOutputSerial(
        context: GraphContext,
        enableDebugHook: Boolean = false
    ): NodeOutput {
        // Always evaluates serially, ignoring system properties and the definition's mode.
        // Failures, statistics and hooks are handled as in evaluateOutput.
        val startTime = System.nanoTime()
        lastEvaluatedCurves = context.curves

        if (enableDebugHook) {
            try {
                debugHook?.onEvaluateStart(this, context)
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateStart failed", e)
            }
        }

        var finalOutput: NodeOutput
        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            finalOutput = evaluateSerialOutput(context)

            finalPose = finalOutput.pose
            finalRootMotion = finalOutput.rootMotion
        } catch (e: Exception) {
            logger.error("Graph evaluateOutputSerial failed: graphId=${definition.id}", e)
            finalOutput = NodeOutput.empty()
        } finally {
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++
            val durationNanos = lastEvaluateTime
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluateOutputSerial",
                    durationNanos,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount debugHook=$enableDebugHook",
                )
            }
            averageEvaluateTime = if (evaluateCount == 1L) lastEvaluateTime
                else (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100

            if (lastEvaluateTime > 5_000_000) {
                logger.warn("Graph evaluateOutputSerial slow: graphId=${definition.id}, time=${lastEvaluateTime / 1_000_000}ms")
            }

            if (enableDebugHook && finalPose != null) {
                try {
                    debugHook?.onEvaluateEnd(
                        this,
                        finalPose,
                        finalRootMotion,
                        lastEvaluateTime
                    )
                } catch (e: Exception) {
                    logger.error("DebugHook.onEvaluateEnd failed", e)
                }
            }
        }

        return finalOutput
    }

    /**
     * Throws when the output node is missing, for example after destroy, or when it has not cached
     * an output.
     */
    private fun getOutputNodeOutput(): NodeOutput {
        val outputNodeId = definition.outputPort.nodeId
        val outputNode = nodes[outputNodeId]
            ?: throw IllegalStateException("Output node not found: $outputNodeId")
        return outputNode.cachedOutput
            ?: throw IllegalStateException("Output node has no cached output")
    }

    /**
     * Writes into the shared parameter storage. The hook fires only when the value differs by
     * equals(). A key that was absent has an old value of null, so the first write always
     * notifies.
     */
    fun setParameter(name: String, value: Any) {
        val oldValue = graphParameters[name]
        graphParameters[name] = value
        if (oldValue != value) {
            debugHook?.let { hook ->
                try {
                    hook.onParameterChanged(this, name, oldValue, value)
                } catch (e: Exception) {
                    logger.debug("DebugHook.onParameterChanged failed for param: $name", e)
                }
            }
        }
    }

    /**
     * Returns the stored value, or the definition's default when the key is absent or stored as
     * null. It returns null if neither exists.
     */
    fun getParameter(name: String): Any? {
        return graphParameters[name] ?: definition.parameters[name]?.defaultValue
    }

    /**
     * Exposes the live map, not a copy, so other code in the module can read and write the same
     * storage.
     */
    internal val parameterStorage: MutableMap<String, Any?> get() {
        return graphParameters
    }

    /**
     * Keeps nodes that are active or weigh at least 0.001, sorted active first, then by falling
     * weight, then by id. It joins at most limit summaries with "; ", and returns "none" when no
     * node qualifies.
     */
    fun debugAnimationNodeSummary(limit: Int = 8): String {
        val summaries = nodes.values
            .asSequence()
            .filter { it.isActive || it.weight >= 0.001f }
            .sortedWith(
                compareByDescending<NodeInstance> { it.isActive }
                    .thenByDescending { it.weight }
                    .thenBy { it.id }
            )
            .take(limit)
            .map { debugAnimationNodeSummary(it) }
            .toList()
            .takeIf { it.isNotEmpty() }
        return summaries?.joinToString("; ") ?: "none"
    }

    private fun debugAnimationNodeSummary(node: NodeInstance): String {
        // A node whose getDebugCustomData throws is treated as having no debug data.
        val debug = runCatching { node.getDebugCustomData() }
            .getOrDefault(emptyMap<String, Any?>())
        // Only the listed keys appear, in list order, and keys with null values are dropped. The
        // result looks like "id:impl(active=true,w=0.500){currentTime=1.2}", or uses
        // "no-debug-data" when no key matched.
        val pieces = DEBUG_ANIMATION_NODE_KEYS.mapNotNull { key ->
            debug[key]?.let { "$key=$it" }
        }.joinToString(",").ifBlank { "no-debug-data" }
        return "${node.id}:${node.definition.implId}" +
            "(active=${node.isActive},w=${"%.3f".format(Locale.ROOT, node.weight)})" +
            "{$pieces}"
    }

    private fun nodeUpdateTraceDetail(node: NodeInstance, context: UpdateContext): String {
        // Builds the stall-report detail for a slow onUpdate, with the incoming weight next to the
        // node's own weight.
        return "node=${node.id} impl=${node.definition.implId} " +
            "inputWeight=${context.weight.formatTraceFloat()} nodeWeight=${node.weight.formatTraceFloat()} " +
            "active=${node.isActive} force=${context.forceUpdate} mode=${context.updateMode} " +
            "tick=${context.physicsTick} notify=${notifyTrace(context)}"
    }

    private fun childUpdateTraceDetail(
        parent: NodeInstance,
        child: NodeInstance,
        targetPort: String,
        childWeight: Float,
        previousWeight: Float,
        context: UpdateContext
    ): String {
        // Builds the stall-report detail for a slow child update, with the previous and current
        // weight of the edge.
        return "parent=${parent.id} parentImpl=${parent.definition.implId} " +
            "port=$targetPort child=${child.id} childImpl=${child.definition.implId} " +
            "childWeight=${childWeight.formatTraceFloat()} previousWeight=${previousWeight.formatTraceFloat()} " +
            "force=${context.forceUpdate} mode=${context.updateMode} tick=${context.physicsTick} " +
            "notify=${notifyTrace(context)}"
    }

    /**
     * "-" when the update came from no notify context. Otherwise it prints "stateMachine/state".
     */
    private fun notifyTrace(context: UpdateContext): String {
        val notify = context.notifyContext ?: return "-"
        return "${notify.stateMachineId}/${notify.stateId}"
    }

    /**
     * Three decimals with a dot separator, for example 0.25 as "0.250".
     */
    private fun Float.formatTraceFloat(): String = String.format(Locale.ROOT, "%.3f", this)

    /**
     * A full reset. It resets node lifecycles, fallback, failure streak, edge history and memory,
     * and returns the lifecycle frame to 0, so the next update runs with graphInitializing true.
     */
    fun reset() = withLifecycleLock {
        nodes.values.forEach { it.resetForGraphLifecycle() }
        fallbackPose = null
        failureCount = 0
        lastChildWeights.clear()
        lifecycleUpdateFrame = 0L
        memoryStore.reset()
    }

    /**
     * A lighter reset that clears only node lifecycles, fallback and edge history. The failure
     * count, lifecycle frame and memory store survive.
     */
    fun resetPlaybackState() = withLifecycleLock {
        nodes.values.forEach { it.resetForGraphLifecycle() }
        fallbackPose = null
        lastChildWeights.clear()
    }

    /**
     * Calls onDestroy on every node and logs each failure without stopping. It then empties nodes,
     * lists and memory, so later output lookups throw "Output node not found".
     */
    fun destroy() = withLifecycleLock {
        nodes.values.forEach {
            try {
                it.onDestroy()
            } catch (e: Exception) {
                logger.error("Failed to destroy node ${it.id}", e)
            }
        }
        nodes.clear()
        activeNodes.clear()
        evaluateNodes.clear()
        memoryStore.reset()
    }

    /**
     * True after three consecutive evaluate() failures. Failures in the other evaluate variants
     * never count.
     */
    fun shouldFallbackToLegacy(): Boolean = failureCount >= maxFailures

    /**
     * Uses the caller's mode and ignores system properties. There is no fallback, statistics or
     * hooks, so exceptions, including a missing pose, reach the caller.
     */
    suspend fun evaluateWithMode(mode: ParallelismMode, context: GraphContext): PoseData {
        return when (mode) {
            ParallelismMode.FORCE_SERIAL -> evaluateSerial(context)
            ParallelismMode.FORCE_PARALLEL -> evaluateParallel(context)
            ParallelismMode.AUTO -> if (evaluateNodes.size < 3) evaluateSerial(context) else evaluateParallel(context)
        }
    }

    /**
     * True if any node in this graph, or in any graph instance nested inside its nodes, has the
     * capability.
     */
    internal fun hasNodeCapability(capability: NodeCapability): Boolean {
        // Identity set keeps nested graph cycles from recursing forever
        val visited = Collections.newSetFromMap(IdentityHashMap<ParallelGraphInstance, Boolean>())
        return hasNodeCapability(capability, visited)
    }

    private fun hasNodeCapability(
        capability: NodeCapability,
        visited: MutableSet<ParallelGraphInstance>
    ): Boolean {
        // An instance that was already visited contributes false, which ends cycles among nested
        // graphs.
        if (!visited.add(this)) return false
        val directCapability = nodes.values.any { node ->
            node.capabilities.contains(capability)
        }
        if (directCapability) return true
        return nodes.values.any { node ->
            node.nestedGraphInstances().any { nested ->
                nested.hasNodeCapability(capability, visited)
            }
        }
    }

    /**
     * Collects the impl ids in definition order, with each node's nested graphs searched right
     * after it. Duplicates stay when several nodes share an impl id.
     */
    internal fun implementationIdsWithCapability(capability: NodeCapability): List<String> {
        val result = mutableListOf<String>()
        val visited = Collections.newSetFromMap(IdentityHashMap<ParallelGraphInstance, Boolean>())
        collectImplementationIdsWithCapability(capability, result, visited)
        return result
    }

    private fun collectImplementationIdsWithCapability(
        capability: NodeCapability,
        destination: MutableList<String>,
        visited: MutableSet<ParallelGraphInstance>
    ) {
        if (!visited.add(this)) return
        definition.nodes.forEach { nodeDefinition ->
            val node = nodes[nodeDefinition.id] ?: return@forEach
            if (node.capabilities.contains(capability)) {
                destination += nodeDefinition.implId
            }
            node.nestedGraphInstances().forEach { nested ->
                nested.collectImplementationIdsWithCapability(capability, destination, visited)
            }
        }
    }

    /**
     * Reads parameter values through the context's getGraphParameter for each declared parameter,
     * not from graphParameters.
     */
    fun saveDebugSnapshot(context: GraphContext): DebugSnapshot {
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
     * Writes only non-null snapshot values, and leaves parameters missing from the snapshot
     * untouched. Each node restores its saved state, or null if none was saved, and its cache is
     * cleared so the next evaluate recomputes it.
     */
    fun restoreDebugSnapshot(snapshot: DebugSnapshot, context: GraphContext) {
        snapshot.parameters.forEach { (name, value) ->
            if (value != null) {
                graphParameters[name] = value
            }
        }
        nodes.values.forEach { node ->
            node.restoreDebugState(snapshot.nodeStates[node.id])
            node.clearCache()
        }
    }

    /**
     * Among the anim instances of active nodes that animate the given root bone and have positive
     * weight, returns the heaviest one. It returns null if none qualifies.
     */
    fun findPrimaryRootMotionAnimInstance(rootBoneName: String): AnimInstance? {
        return nodes.values
            .filter { it.isActive }
            .flatMap { it.getAnimInstancesForRootMotion() }
            .asSequence()
            .filter { anim ->
                anim.origin.getBoneAnimation(rootBoneName) != null && anim.currentWeight > 0f
            }
            .maxByOrNull { it.currentWeight }
    }

    /**
     * Flattens the root-motion anim instances of all active nodes, keeping node order and any
     * duplicates.
     */
    fun collectAnimInstancesForRootMotion(): List<AnimInstance> {
        return nodes.values
            .filter { it.isActive }
            .flatMap { it.getAnimInstancesForRootMotion() }
    }

    /**
     * Prefers the heaviest instance that has an ACTIVE modifier. Next comes the heaviest with
     * positive weight, then the heaviest of all. It returns null only when there are no
     * candidates.
     */
    fun findPrimaryAnimInstanceForRootMotionModifiers(): AnimInstance? {
        val candidates = collectAnimInstancesForRootMotion()
        if (candidates.isEmpty()) return null
        val withModifiers = candidates.filter { inst ->
            inst.rootMotionModifiers.any { it.state == RootMotionModifierState.ACTIVE }
        }
        if (withModifiers.isNotEmpty()) return withModifiers.maxByOrNull { it.currentWeight }
        // Prefer instances that currently contribute weight, otherwise fall back to any candidate
        return candidates.filter { it.currentWeight > 0f }.maxByOrNull { it.currentWeight }
            ?: candidates.maxByOrNull { it.currentWeight }
    }

    /**
     * Notifies the debug hook for each node. When durations are collected, it also records the
     * node and reports it as "graph.evaluate.node" with mode=serial.
     */
    private fun onSerialNodeEvaluated(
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
                "node=${node.id} impl=${node.definition.implId} layer=$layerIndex mode=serial active=${node.isActive} weight=${node.weight.formatTraceFloat()}"
            }
        }
    }

    /**
     * Same as onSerialNodeEvaluated, but tags the report with mode=parallel.
     */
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
                "node=${node.id} impl=${node.definition.implId} layer=$layerIndex mode=parallel active=${node.isActive} weight=${node.weight.formatTraceFloat()}"
            }
        }
    }

    /**
     * configToApply is never null, since the unauthorized case always carries a disabled config.
     * traceConfig is set only when authorized.
     */
    private data class RootMotionAuthorizationDecision(
        val output: NodeOutput,
        val configToApply: RootMotionConfig,
        val traceConfig: RootMotionConfig?,
        val rootMotionPresent: Boolean
    )

    /**
     * Holds parameter values by declared name and saved node state by node id, for
     * restoreDebugSnapshot.
     */
    data class DebugSnapshot(
        val parameters: Map<String, Any?>,
        val nodeStates: Map<String, Any?>
    )

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
        /**
         * 5 ms in nanoseconds. evaluateOutput and evaluateOutputSerial compare against the same
         * value written as a literal.
         */
        const val EVALUATE_WARNING_THRESHOLD_NS = 5_000_000L
        private val DEBUG_ANIMATION_NODE_TYPES: Set<String> = setOf(
            "sparkcore:clip",
            "sparkcore:blend_space_player"
        )
        /**
         * The order here sets the order of the key=value pairs in debugAnimationNodeSummary.
         */
        private val DEBUG_ANIMATION_NODE_KEYS: List<String> = listOf(
            "animationName",
            "activeSamples",
            "blendSpaceId",
            "sourceModelIndex",
            "currentTime",
            "state",
            "x",
            "y"
        )
        /**
         * Lock waits of 20 ms or more are logged by withLifecycleLock.
         */
        private const val LOCK_WAIT_DIAG_SLOW_NANOS = 20_000_000L
        /**
         * Weights at or below 0.0001 count as zero for collecting evaluate nodes and choosing
         * update-pass nodes.
         */
        private const val ZERO_WEIGHT_EPSILON = 0.0001f
        private const val SLOW_GRAPH_CALL_MS = 50L
        /**
         * 50 ms expressed in nanoseconds, for the slow onUpdate and child-update reports.
         */
        private const val SLOW_GRAPH_CALL_NANOS = SLOW_GRAPH_CALL_MS * 1_000_000L

        /**
         * Identifies one edge from the parent's side, so the same source feeding two ports, or two
         * parents, keeps separate weight histories.
         */
        private data class ConnectionKey(
            val parentId: String,
            val targetPort: String,
            val childId: String
        )

        private fun elapsedMillisSince(startNanos: Long): Long {
            /**
             * Clamps negative differences to 0, and integer division truncates. For example,
             * 9,999,999 ns gives 9 ms.
             */
            return (System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L
        }

        private fun isActiveImplementationNode(implIds: Set<String>, node: NodeInstance): Boolean {
            return node.isActive && node.definition.implId in implIds
        }

        private fun isDebugAnimationNode(node: NodeInstance): Boolean {
            return node.definition.implId in DEBUG_ANIMATION_NODE_TYPES
        }
    }
}
