/*
 * Records sampled debug frames of a parallel animation graph by implementing DebugHook: each hook
 * call stores timings and snapshots in mutable per-frame fields, and the final evaluate hook
 * assembles them into a FrameDebugData. A sampled frame opens in onUpdateStart, which takes a
 * fresh id from a counter shared by every collector. Every later hook returns at once while
 * currentFrameId is 0, so complete data needs the order update start, update end, evaluate start,
 * layers, evaluate end. onEvaluateEnd publishes the phase and frame events, pushes the frame into
 * the optional buffer, then clears the fields. The fields are plain vars, so one collector holds
 * one frame in progress at a time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StateMachineNode
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.buffer.DebugDataBuffer
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * 采集 StateMachine 调试快照
 */
fun NodeInstance.getStateMachineSnapshot(enablePerBone: Boolean): StateMachineSnapshot? {
    // Any node that is not a StateMachineNode yields null, which later becomes the null
    // stateMachine of its NodeStateData; enablePerBone is passed straight to buildDebugSnapshot.
    return if (this is StateMachineNode) {
        this.buildDebugSnapshot(enablePerBone)
    } else null
}

/**
 * 调试数据收集器
 * 
 * 实现 DebugHook 接口，通过钩子在 ParallelGraphInstance 的执行流程中收集调试数据。
 * 
 * 数据收集时序：
 * 1. onUpdateStart → 采样判断、分配 frameId、发送 FrameStartEvent
 * 2. onUpdateEnd → 缓存 Update 阶段数据
 * 3. onEvaluateStart → 构建 Context 快照、确定有效并行模式
 * 4. onEvaluateEnd → 组装帧数据，发送 FrameCompleteEvent 并写入 Buffer
 */
class DebugDataCollector(
    private val eventBus: DebugEventBus,
    private val config: DebugCollectorConfig = DebugCollectorConfig(),
    private val buffer: DebugDataBuffer? = null
) : DebugHook {

    /**
     * The counter lives in the companion, so frame ids rise across all collectors and graphs;
     * incrementAndGet makes the first id 1, which keeps 0 free as the marker for an unsampled or
     * finished frame.
     */
    companion object {
        private val logger = LoggerFactory.getLogger(DebugDataCollector::class.java)
        
        /** 全局帧 ID 生成器 */
        private val globalFrameCounter = AtomicLong(0)
    }

    // 当前帧的临时数据（在 update() 过程中累积）
    private var currentFrameId: Long = 0
    /**
     * Set in onUpdateStart and reused in every event of the frame; it stays 0 when no Entity backs
     * the graph.
     */
    private var currentEntityId: Int = 0
    private var currentGraphId: String = ""
    /**
     * Wall-clock milliseconds used as the frame and FrameStartEvent timestamp; the three nanoTime
     * fields below only mean something as differences.
     */
    private var frameStartTime: Long = 0
    private var updateStartTime: Long = 0
    private var updateEndTime: Long = 0
    private var evaluateStartTime: Long = 0
    
    // Context 快照缓存
    private var cachedContextSnapshot: GraphContextSnapshot? = null
    
    // Update 阶段数据缓存
    private var cachedUpdatePhaseData: UpdatePhaseData? = null
    /**
     * Copied in onUpdateEnd and read later by onEvaluateStart for the AUTO node count, by
     * onLayerEnd, and by onEvaluateEnd for the default layer, node outputs and active count.
     */
    private var cachedActiveNodes: List<NodeInstance>? = null
    private var cachedNodeWeights: Map<String, Float>? = null
    
    // Evaluate 阶段数据
    private var cachedEffectiveMode: ParallelismMode = ParallelismMode.AUTO
    
    // 执行层级累积数据
    private val executionLayers = mutableListOf<LayerExecutionData>()
    /**
     * Written by onLayerStart and read by the next onLayerEnd, so each layer end is timed from the
     * latest start mark.
     */
    private var currentLayerStartTime: Long = 0
    
    // 采样计数器
    private var sampleCounter: Int = 0

    /** 获取 DebugDataBuffer */
    fun getBuffer(): DebugDataBuffer? = buffer

    /** 检查是否有 Buffer */
    val hasBuffer: Boolean
        get() = buffer != null

    /** 获取当前缓冲区中的帧数量 */
    fun getBufferedFrameCount(): Int = buffer?.size ?: 0

    /** 从 Buffer 获取最近的帧数据 */
    fun getRecentFrames(count: Int): List<FrameDebugData> =
        buffer?.getLatestFrames(count) ?: emptyList()

    /** 清空 Buffer */
    fun clearBuffer() { buffer?.clear() }

    /**
     * 检查是否应该采样（采样控制）
     */
    private fun shouldSample(): Boolean {
        // Counts calls and fires on the call that reaches samplingRate, then restarts: with
        // samplingRate 3, calls 1 and 2 return false and call 3 returns true; a rate of 1 or less
        // samples every frame.
        sampleCounter++
        if (sampleCounter >= config.samplingRate) {
            sampleCounter = 0
            return true
        }
        return false
    }

    // ==================== DebugHook 实现 ====================

    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        // A skipped frame leaves currentFrameId at 0 from the initial value or the last
        // resetFrameState, which makes every later hook of this frame return early.
        if (!shouldSample()) return

        // 生成新帧 ID
        currentFrameId = globalFrameCounter.incrementAndGet()
        frameStartTime = System.currentTimeMillis()
        updateStartTime = System.nanoTime()

        // 提取实体信息
        val animatable = context.graphContext?.animatable?.animatable
        // The safe-call chain gives null when the context or animatable is missing, and null or a
        // non-Entity animatable both give entity id 0.
        currentEntityId = if (animatable is Entity) animatable.id else 0

        // 获取图 ID
        currentGraphId = instance.definition.id.toString()

        // 发送帧开始事件
        dispatchEvent(
            FrameStartEvent(
                timestamp = frameStartTime,
                graphId = currentGraphId,
                entityId = currentEntityId,
                frameId = currentFrameId
            )
        )
    }

    /**
     * Caches the update results for the evaluate hooks and reports them at once; duration is the
     * caller's figure, while updateEndTime is taken here for the collector's own update timing.
     */
    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    ) {
        if (currentFrameId == 0L) return  // 未采样的帧

        updateEndTime = System.nanoTime()

        // 缓存 Update 阶段数据
        cachedActiveNodes = activeNodes.toList()
        // Both collections are copied, so later changes the graph makes to its own list or map do
        // not alter this frame's data.
        cachedNodeWeights = nodeWeights.toMap()
        
        // Node states, including state-machine snapshots, are built here, so they reflect the
        // nodes as they stand at the end of update.
        cachedUpdatePhaseData = UpdatePhaseData(
            activeNodes = activeNodes.map { it.id },
            nodeWeights = nodeWeights.toMap(),
            nodeStates = buildNodeStates(activeNodes),
            duration = duration
        )

        // 发送更新阶段结束事件
        val data = cachedUpdatePhaseData!!
        dispatchEvent(
            UpdatePhaseEndEvent(
                timestamp = System.currentTimeMillis(),
                graphId = currentGraphId,
                entityId = currentEntityId,
                frameId = currentFrameId,
                activeNodes = data.activeNodes,
                nodeWeights = data.nodeWeights,
                duration = duration
            )
        )
    }

    /**
     * Snapshots the context and resolves the parallel mode shown in the frame record; it relies on
     * onUpdateEnd having filled cachedActiveNodes first.
     */
    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        if (currentFrameId == 0L) return

        evaluateStartTime = System.nanoTime()

        // 构建 Context 快照
        cachedContextSnapshot = buildContextSnapshot(context)

        // 获取有效模式（系统属性可强制覆盖）
        cachedEffectiveMode = instance.definition.parallelism
        // The JVM system properties are reread on every sampled frame; force_serial_mode wins when
        // both are true, and either overrides the graph's own setting.
        if (java.lang.Boolean.getBoolean("spark.graph.force_serial_mode")) {
            cachedEffectiveMode = ParallelismMode.FORCE_SERIAL
        } else if (java.lang.Boolean.getBoolean("spark.graph.force_parallel_mode")) {
            cachedEffectiveMode = ParallelismMode.FORCE_PARALLEL
        } else if (cachedEffectiveMode == ParallelismMode.AUTO) {
            // AUTO 模式下动态决策
            val nodeCount = cachedActiveNodes?.size ?: 0
            // AUTO becomes parallel from three active nodes up: 3 nodes gives FORCE_PARALLEL, 2
            // gives FORCE_SERIAL, and a null node list counts as 0, so serial.
            cachedEffectiveMode = if (nodeCount >= 3) {
                ParallelismMode.FORCE_PARALLEL
            } else {
                ParallelismMode.FORCE_SERIAL
            }
        }

        // 重置执行层级数据
        executionLayers.clear()
    }

    override fun onLayerStart(instance: ParallelGraphInstance, layerIndex: Int, nodeIds: List<String>) {
        if (currentFrameId == 0L) return
        currentLayerStartTime = System.nanoTime()
    }

    override fun onLayerEnd(instance: ParallelGraphInstance, layerIndex: Int, duration: Long) {
        if (currentFrameId == 0L) return

        // The duration argument is not used; the stored time is the nanoTime elapsed since the
        // last onLayerStart.
        val actualTime = System.nanoTime() - currentLayerStartTime
        val nodeIds = mutableListOf<String>()

        // 仅在首层记录全部活跃节点
        if (layerIndex == 0 && executionLayers.isEmpty()) {
            nodeIds.addAll(cachedActiveNodes?.map { it.id } ?: emptyList())
        }

        executionLayers.add(
            LayerExecutionData(
                layerIndex = layerIndex,
                nodeIds = nodeIds,
                duration = actualTime
            )
        )
    }

    /**
     * Builds the frame from everything cached since onUpdateStart, with fallbacks so a frame is
     * still emitted when some hooks did not run: with no layer hooks, a single layer 0 holding all
     * active nodes and the evaluate duration is used. It publishes EvaluatePhaseEndEvent, then
     * FrameCompleteEvent, then pushes to the buffer, and resets last.
     */
    override fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long
    ) {
        if (currentFrameId == 0L) return

        val evaluateEndTime = System.nanoTime()
        
        // 计算各项性能数据
        val updateTimeNs = updateEndTime - updateStartTime
        // Evaluate time is the caller's duration, unlike update time, which comes from this
        // collector's own nanoTime readings.
        val evaluateTimeNsMeasured = duration
        // Total time runs from update start to now, so it includes any gap between the phases;
        // update starting at 0 ns and evaluate ending at 5,000,000 ns gives 5 ms whatever the
        // evaluate duration was.
        val totalTimeNs = evaluateEndTime - updateStartTime

        // 构建 Evaluate 阶段数据
        val evaluateData = EvaluatePhaseData(
            executionLayers = if (executionLayers.isNotEmpty()) executionLayers.toList() else {
                // 如果没有记录层级，创建一个默认层
                listOf(LayerExecutionData(0, cachedActiveNodes?.map { it.id } ?: emptyList(), duration))
            },
            nodeOutputs = if (config.collectNodeOutputs) {
                // Node outputs are read from each node's cachedOutput at evaluate end, and only
                // when collectNodeOutputs is set; otherwise the map is empty.
                buildNodeOutputs(cachedActiveNodes ?: emptyList())
            } else emptyMap(),
            finalPose = buildPoseSnapshot(finalPose),
            rootMotion = rootMotion?.let { buildRootMotionSnapshot(it) },
            duration = duration,
            parallelMode = cachedEffectiveMode
        )

        // 构建性能数据
        val performance = PerformanceData(
            updateDuration = updateTimeNs,
            evaluateDuration = evaluateTimeNsMeasured,
            totalDuration = totalTimeNs,
            activeNodeCount = cachedActiveNodes?.size ?: 0,
            totalNodeCount = instance.definition.nodes.size
        )

        // 构建完整帧数据
        val frameData = FrameDebugData(
            frameId = currentFrameId,
            timestamp = frameStartTime,
            graphId = currentGraphId,
            entityId = currentEntityId,
            graphContext = cachedContextSnapshot ?: GraphContextSnapshot(
                emptyMap(),
                entityPosition = null,
                entityVelocity = null,
                entityYawDeg = null,
                entityOnGround = null
            ),
            updatePhase = cachedUpdatePhaseData ?: UpdatePhaseData(emptyList(), emptyMap(), emptyMap(), 0),
            evaluatePhase = evaluateData,
            performance = performance
        )

        // 发送 Evaluate 阶段结束事件
        dispatchEvent(
            EvaluatePhaseEndEvent(
                timestamp = System.currentTimeMillis(),
                graphId = currentGraphId,
                entityId = currentEntityId,
                frameId = currentFrameId,
                finalPose = frameData.evaluatePhase.finalPose,
                rootMotion = frameData.evaluatePhase.rootMotion,
                duration = duration
            )
        )

        // 发送完整帧事件
        dispatchEvent(
            FrameCompleteEvent(
                timestamp = System.currentTimeMillis(),
                graphId = currentGraphId,
                entityId = currentEntityId,
                frameData = frameData
            )
        )

        // 存入 Buffer
        buffer?.pushFrame(frameData)

        // 重置临时状态
        resetFrameState()
    }

    override fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String
    ) {
        // Transitions are forwarded only while a sampled frame is open, between its onUpdateStart
        // and onEvaluateEnd; those in other frames are dropped.
        if (currentFrameId == 0L) return

        dispatchEvent(
            StateMachineTransitionEvent(
                timestamp = System.currentTimeMillis(),
                graphId = currentGraphId,
                entityId = currentEntityId,
                stateMachineNodeId = stateMachineNodeId,
                fromStateId = fromStateId,
                toStateId = toStateId,
                logicType = logicType
            )
        )
    }

    override fun onParameterChanged(
        instance: ParallelGraphInstance,
        parameterName: String,
        oldValue: Any?,
        newValue: Any?
    ) {
        // Parameter changes follow the same rule as transitions, and the old and new values are
        // passed on as given.
        if (currentFrameId == 0L) return

        dispatchEvent(
            ParameterChangedEvent(
                timestamp = System.currentTimeMillis(),
                graphId = currentGraphId,
                entityId = currentEntityId,
                parameterName = parameterName,
                oldValue = oldValue,
                newValue = newValue
            )
        )
    }

    // ==================== 内部实现 ====================

    /**
     * 发送事件（根据配置决定同步/异步）
     */
    private fun dispatchEvent(event: DebugEvent) {
        // The choice is read from config for each event; with DefaultDebugEventBus, publishAsync
        // hands delivery to a coroutine, so listeners may run later on another thread.
        if (config.asyncEventDispatch) {
            eventBus.publishAsync(event)
        } else {
            eventBus.publish(event)
        }
    }

    /**
     * 重置帧状态
     */
    private fun resetFrameState() {
        // Setting the id to 0 closes the frame, so every hook returns early until the next sampled
        // onUpdateStart; the timing fields and sampleCounter are not reset, and the next sampled
        // frame overwrites the timings.
        currentFrameId = 0L
        currentEntityId = 0
        currentGraphId = ""
        cachedContextSnapshot = null
        cachedUpdatePhaseData = null
        cachedActiveNodes = null
        cachedNodeWeights = null
        cachedEffectiveMode = ParallelismMode.AUTO
        // The emitted frame holds a toList copy of the layers, so clearing this list does not
        // empty it.
        executionLayers.clear()
        currentLayerStartTime = 0
    }

    /**
     * 构建 Context 快照
     * 
     * 从 GraphContext 中提取需要记录的数据，可选部分由配置控制
     */
    private fun buildContextSnapshot(context: GraphContext): GraphContextSnapshot {
        // 图表参数
        val graphParams = context.graphDefinition.parameters.mapValues { (name, _) ->
            context.getGraphParameter(name)
        }
        
        // 实体信息
        val entityPos = context.entityPosition
        val entityVel = context.entityVelocity
        val lookDir = context.entityLookDirection
        val entityYaw = context.entityYawDeg
        val entityPitch = context.entityPitchDeg
        val onGround = context.entityOnGround
        
        // 转向系统数据
        val bodyYaw = context.bodyYawDeg
        // These body, head, local and actor yaw readings are kept even when collectTurnSystemData
        // is false; that flag covers only viewYawSpeed, horizontalSpeed and viewYawDeg.
        val headYaw = context.headYawDeg
        val cacheBodyYaw = context.bodyYawDegFromCache
        val localYaw = context.localYawDeg
        val localYawRad = context.localYawRad
        val preciseBodyYaw = context.preciseBodyYawDeg
        val actorYawRad = context.actorYawRad

        // WarpTarget
        val warpTargetCount = if (config.collectWarpTargets) context.warpTargetsSnapshot.size else 0
        // With warp collection off, the count is 0 and the id set is empty, which looks the same
        // as a frame with no warp targets.
        val warpTargetNames = if (config.collectWarpTargets) context.warpTargetsSnapshot.keys.toSet() else emptySet()
        val rootMotionTargetYaw = if (config.collectWarpTargets) context.rootMotionTargetYawSnapshot else null

        // GAS 标签/能力
        val gasTags = if (config.collectGasSnapshot) context.gasSnapshot.allTagPaths else emptySet()
        // With GAS collection off, the tag and ability sets are empty, the same as an entity that
        // has none.
        val activeAbilities = if (config.collectGasSnapshot) context.gasSnapshot.activeAbilityIdStrings else emptySet()

        // Curve 值
        val curves = if (config.collectCurves) context.curves.toMap() else emptyMap()

        // Space 变换
        val componentRotation = if (config.collectSpaceTransform) context.componentRotation else null
        // Space-transform and turn-system values become null, not empty, when their flag is off.
        val componentTranslation = if (config.collectSpaceTransform) context.componentTranslation else null

        // TurnSystem 数据
        val viewYawSpeed = if (config.collectTurnSystemData) context.viewYawSpeed else null
        val horizontalSpeed = if (config.collectTurnSystemData) context.horizontalSpeed else null
        val viewYawDegField = if (config.collectTurnSystemData) context.viewYawDeg else null

        // Keys come from the graph definition, so only defined parameters appear, and those whose
        // current value is null are dropped.
        return GraphContextSnapshot(
            parameters = graphParams.filterValues { it != null }.mapValues { it.value!! },
            entityPosition = entityPos,
            entityVelocity = entityVel,
            entityLookDirection = lookDir,
            entityYawDeg = entityYaw,
            entityPitchDeg = entityPitch,
            entityOnGround = onGround,
            bodyYawDeg = bodyYaw,
            headYawDeg = headYaw,
            bodyYawDegFromCache = cacheBodyYaw,
            localYawDeg = localYaw,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYaw,
            actorYawRad = actorYawRad,
            warpTargetCount = warpTargetCount,
            warpTargetIds = warpTargetNames,
            rootMotionTargetYaw = rootMotionTargetYaw,
            gasTags = gasTags,
            activeAbilities = activeAbilities,
            curves = curves,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDegField,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed
        )
    }

    /**
     * 构建节点状态数据
     */
    private fun buildNodeStates(activeNodes: List<NodeInstance>): Map<String, NodeStateData> {
        // Keyed by node id, so two active nodes sharing an id leave only the later one.
        val states = mutableMapOf<String, NodeStateData>()

        for (node in activeNodes) {
            // 获取状态机快照（如果是状态机节点）
            // 根据配置决定是否收集骨骼级数据
            val stateMachineSnapshot = node.getStateMachineSnapshot(config.enablePerBoneDebug)

            // customData keeps only entries with non-null values.
            states[node.id] = NodeStateData(
                nodeId = node.id,
                nodeType = node.definition.type.name,
                implId = node.definition.implId,
                isActive = node.isActive,
                weight = node.weight,
                stateMachine = stateMachineSnapshot,
                customData = node.getDebugCustomData().filterValues { it != null }.mapValues { it.value!! }
            )
        }

        return states
    }

    /**
     * 构建节点输出快照
     */
    private fun buildNodeOutputs(activeNodes: List<NodeInstance>): Map<String, NodeOutputSnapshot> {
        val outputs = mutableMapOf<String, NodeOutputSnapshot>()

        for (node in activeNodes) {
            // Nodes without a cached output are left out, so the map may hold fewer entries than
            // there are active nodes.
            val output = node.cachedOutput ?: continue
            
            outputs[node.id] = NodeOutputSnapshot(
                nodeId = node.id,
                pose = output.pose?.let { buildPoseSnapshot(it) },
                rootMotion = output.rootMotion?.let { buildRootMotionSnapshot(it) }
            )
        }

        return outputs
    }

    /**
     * 构建姿态快照
     * 
     * 复制每根骨骼的 position/rotation/scale 数据
     */
    private fun buildPoseSnapshot(pose: PoseData): PoseDataSnapshot {
        // Bones come from the boneTransforms keys, and a null transform for a key is recorded as
        // identity: zero position and rotation, unit scale.
        val bones = mutableMapOf<String, BoneTransformSnapshot>()
        for (boneName in pose.boneTransforms.keys) {
            val transform = pose.getBoneTransform(boneName)
            val pos = transform?.position ?: Vec3.ZERO
            val rot = transform?.rotation ?: Vec3.ZERO
            val scl = transform?.scale ?: Vec3(1.0, 1.0, 1.0)
            // New Vec3 values are built from the components, so the snapshot holds its own
            // objects, not those in the pose.
            bones[boneName] = BoneTransformSnapshot(
                position = Vec3(pos.x, pos.y, pos.z),
                rotation = Vec3(rot.x, rot.y, rot.z),
                scale = Vec3(scl.x, scl.y, scl.z)
            )
        }
        return PoseDataSnapshot(
            boneTransforms = bones,
            poseSpace = pose.space.name
        )
    }

    /**
     * 构建根运动快照
     */
    private fun buildRootMotionSnapshot(rootMotion: RootMotionData): RootMotionDataSnapshot {
        val translation = rootMotion.translation
        // Quaternionf's copy constructor gives the snapshot its own quaternion, so later writes to
        // the mutable rootMotion.rotation do not change recorded data.
        return RootMotionDataSnapshot(
            translation = Vec3(translation.x, translation.y, translation.z),
            rotation = Quaternionf(rootMotion.rotation)
        )
    }
}
