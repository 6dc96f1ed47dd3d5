package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.InMemoryGraphNodeMemoryStore
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.GraphScheduler
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import java.util.concurrent.locks.ReentrantLock
import org.slf4j.LoggerFactory

class ParallelGraphInstance(
    val definition: ParallelGraphDefinition,
    initialContext: GraphContext,
    private val taskExecutor: TaskExecutor,
    private val graphParameters: Map<String, Any>
) {
    private val initStartNanos = System.nanoTime()
    
    // 节点实例映射
    private val nodes: MutableMap<String, NodeInstance> = mutableMapOf()
    
    // 调度器
    private val scheduler: GraphScheduler
    
    // 激活的节点列表
    private val activeNodes: MutableList<NodeInstance> = mutableListOf()

    private val evaluateNodes: MutableList<NodeInstance> = mutableListOf()
    /**
     * Linked sets keep insertion order, so iteration follows the order in which ids were added.
     */
    private val updateVisitedNodes: MutableSet<String> = linkedSetOf()
    private val updateCallCountsThisFrame: MutableMap<String, Int> = mutableMapOf()
    private val memoryStore: GraphNodeMemoryStore = InMemoryGraphNodeMemoryStore()
    private val updatePassNodes: MutableSet<String> = linkedSetOf()
    private val preUpdateCommandNodesThisFrame: MutableSet<String> = linkedSetOf()
    private val precomputedUpdateOutputsThisFrame: MutableSet<String> = linkedSetOf()
    private val warmupUpdatedNodeIds: MutableSet<String> = linkedSetOf()
    /**
     * Built once from the definition. Nodes with no incoming connection have no key, and each list
     * keeps connection order.
     */
    private val incomingConnectionsByTarget: Map<String, List<ConnectionDefinition>> =
        definition.connections.groupBy { it.targetNode }
    private val outgoingConnectionsBySource: Map<String, List<ConnectionDefinition>> =
        definition.connections.groupBy { it.sourceNode }
    private val lastChildWeights: MutableMap<ConnectionKey, Float> = mutableMapOf()
    private val lifecycleLock = ReentrantLock()

    fun <T> withLifecycleLock(block: () -> T): T {
        val waitStartNanos = System.nanoTime()
        lifecycleLock.lock()
        val waitNanos = System.nanoTime() - waitStartNanos
        try {
            // Logs only when acquiring the lock took at least 20 ms. holdCount is at least 1 here
            // because the lock is already held.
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
            // Runs even if block throws, so a failing update or warmup never leaves the lock held.
            // ReentrantLock also lets a block on this thread call withLifecycleLock again.
            lifecycleLock.unlock()
        }
    }
    
    // 最后一次求值的姿态
    private var fallbackPose: PoseData? = null

    internal val taskExecutorRef: TaskExecutor
        get() = taskExecutor
    
    // 调试信息
    var lastEvaluateTime: Long = 0
        /**
         * Only this class writes these statistics. Callers can only read them.
         */
        private set
    var evaluateCount: Long = 0
        private set
    var averageEvaluateTime: Long = 0
        private set
    var lastUpdateTime: Long = 0
        private set
    var lastEvaluatedCurves: Map<String, Float> = emptyMap()
        private set
    private var lifecycleUpdateFrame: Long = 0L
    
    // 调试钩子
    var debugHook: DebugHook? = null
    
    // 根节点运动诊断
    private var lastRootMotionGraphExitTraceNanos: Long = 0L

    private var failureCount: Int = 0
    private val maxFailures: Int = 3

    init {
        val nodeCreateStartNanos = System.nanoTime()
        // 创建节点实例
        for (nodeDef in definition.nodes) {
            val instance = NodeRegistry.createInstance(nodeDef.implId)
            instance.id = nodeDef.id
            instance.definition = nodeDef
            instance.graphInstance = this
            // A repeated node id replaces the earlier instance, so only the last definition with
            // that id is kept.
            nodes[nodeDef.id] = instance
        }
        elapsedMillisSince(nodeCreateStartNanos)

        val connectionStartNanos = System.nanoTime()
        // 构建调度器和依赖
        val connectionMap = mutableMapOf<String, MutableList<String>>()
        for (conn in definition.connections) {
            // Duplicate connections add the same target again. Sources with no outgoing connection
            // get no entry.
            connectionMap.getOrPut(conn.sourceNode) { mutableListOf() }.add(conn.targetNode)
        }
        elapsedMillisSince(connectionStartNanos)

        val schedulerStartNanos = System.nanoTime()
        scheduler = GraphScheduler(nodes, connectionMap)
        elapsedMillisSince(schedulerStartNanos)

        val validateStartNanos = System.nanoTime()
        // Runs before any node is initialized, so a cyclic graph fails here and no node's
        // onInitialize is called.
        scheduler.validateNoCycles()
        elapsedMillisSince(validateStartNanos)

        // 初始化所有节点
        val nodeInitializeStartNanos = System.nanoTime()
        val slowNodes = mutableListOf<String>()
        for (node in nodes.values) {
            val nodeStartNanos = System.nanoTime()
            try {
                node.onInitialize(initialContext)
                val nodeMs = elapsedMillisSince(nodeStartNanos)
                // Nodes taking 10 ms or more are recorded as "id:implId=Nms".
                if (nodeMs >= 10L) {
                    slowNodes += "${node.id}:${node.definition.implId}=${nodeMs}ms"
                }
            } catch (e: Exception) {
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
        withLifecycleLock {
            updateLocked(updateContext)
        }
    }

    fun warmup(updateContext: UpdateContext): GraphUpdateWarmupSliceResult {
        return withLifecycleLock {
            // Does not advance the lifecycle. Every call passes the same warmupUpdatedNodeIds set,
            // so its contents carry across warmup slices.
            updateLocked(
                updateContext = updateContext,
                advanceLifecycle = false,
                warmupProcessedNodeIds = warmupUpdatedNodeIds
            )
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
        /**
         * 5_000_000 ns is 5 ms.
         */
        const val EVALUATE_WARNING_THRESHOLD_NS = 5_000_000L
        private val DEBUG_ANIMATION_NODE_TYPES: Set<String> = setOf(
            "sparkcore:clip",
            "sparkcore:blend_space_player"
        )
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
         * 20_000_000 ns is 20 ms.
         */
        private const val LOCK_WAIT_DIAG_SLOW_NANOS = 20_000_000L
        private const val ZERO_WEIGHT_EPSILON = 0.0001f
    }
}
