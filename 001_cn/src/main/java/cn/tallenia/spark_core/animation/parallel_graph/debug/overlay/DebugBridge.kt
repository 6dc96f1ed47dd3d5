/*
 * Client-side singleton that links an animation graph's debug hook to the HUD overlay, to remote
 * debug clients and to asset preview tools. BridgeDebugHook sits on the target entity's
 * ParallelGraphInstance and forwards each lifecycle callback to a DebugDataCollector. Each
 * FrameCompleteEvent the collector emits goes through BridgeEventBus to updateSnapshot, which
 * stores the frame in an atomic reference and, when clients are registered, broadcasts it on an IO
 * coroutine. The hook is attached or detached through updateDebugHookAttachment. It stays attached
 * while the overlay is visible, while any remote client is registered, or while ghost output
 * collection is on. Preview calls build a temporary graph definition, register it in GraphRegistry
 * and switch the entity's controller to it. They record the entity's original graph id so that
 * stopPreview and exitBlendSpacePreviewGraph can switch back.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.CompositeDebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugCollectorConfig
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugDataCollector
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEvent
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEventBus
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEventListener
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameCompleteEvent
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PreviewStateRegistry
import cn.tallenia.spark_core.animation.parallel_graph.debug.buffer.DebugBufferConfig
import cn.tallenia.spark_core.animation.parallel_graph.debug.buffer.DebugDataBuffer
import cn.tallenia.spark_core.animation.parallel_graph.debug.server.DebugServerRegistry
import cn.tallenia.spark_core.animation.parallel_graph.debug.server.NettyDebugServer
import cn.tallenia.spark_core.animation.parallel_graph.debug.server.RemoteDebugClient
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterDef
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * 调试桥接单例
 * 作为调试数据收集系统与渲染层之间的桥梁
 *
 * ## 双模式支持
 *
 * 1. **本地 HUD 模式**：DebugHook 挂载到本地调试目标实例
 * 2. **远程调试模式**：广播数据到已注册的远程调试客户端
 */
@OnlyIn(Dist.CLIENT)
object DebugBridge {

    private val logger = LoggerFactory.getLogger(DebugBridge::class.java)

    // ========== 共享配置 ==========

    /** 调试覆盖层配置 */
    @Volatile
    var config: DebugOverlayConfig = DebugOverlayConfig.DEFAULT
        set(value) {
            field = value
            // The backing field is written before the collector is rebuilt, so the new collector
            // is built from the new sampling rate and async dispatch flag. The initial DEFAULT
            // assignment does not run this setter.
            bridgeHook.onConfigChanged(value)
        }

    /** 供幽灵预览采集节点输出的开关。
     *  为 true 时 collector 会采集节点输出，且即使覆盖层关闭、无远程客户端也会挂载调试钩子。 */
    @Volatile
    private var collectNodeOutputsForGhost: Boolean = false

    /**
     * Each call rebuilds the collector and re-evaluates attachment, even when the flag already had
     * the requested value.
     */
    internal fun setCollectNodeOutputsForGhost(enabled: Boolean) {
        collectNodeOutputsForGhost = enabled
        // 触发 collector 重建：bridgeHook.onConfigChanged 会基于最新 collectNodeOutputsForGhost 重建
        bridgeHook.onConfigChanged(config)
        // debugHook 的"是否挂载"判定依赖 collectNodeOutputsForGhost：打开时需挂、关闭时需卸
        updateDebugHookAttachment()
    }

    /** 调试目标实体 ID（null 表示自动跟踪玩家） */
    @Volatile
    private var targetEntityId: Int? = null

    // ========== HUD 模式状态 ==========

    /** 当前调试数据快照（原子引用，保证线程安全） */
    private val currentSnapshotRef = AtomicReference<FrameDebugData?>(null)

    /** 是否显示覆盖层 */
    @Volatile
    var overlayVisible = false
        set(value) {
            // Attachment is re-evaluated only when the value actually changes, so repeated writes
            // of the same value do not detach and reattach the hook.
            if (field != value) {
                field = value
                updateDebugHookAttachment()
            }
        }

    /** 权重面板是否显示 */
    @Volatile
    var weightsPanelVisible = true
        /**
         * This flag and the two panel flags below change only through togglePanel and
         * setPanelVisible.
         */
        private set

    /** 状态机面板是否显示 */
    @Volatile
    var stateMachinePanelVisible = true
        private set

    /** 性能面板是否显示 */
    @Volatile
    var performancePanelVisible = true
        private set

    /** PredictIK 轨迹面板独立开关 */
    @Volatile
    var predictIkTrajectoryVisible = false

    // ========== 远程调试模式状态 ==========

    /** 远程客户端连接数量 */
    val remoteClientCount: Int
        get() = remoteClients.size

    /** 是否有远程客户端连接 */
    fun hasRemoteClients(): Boolean = remoteClients.isNotEmpty()

    // ========== 时间回溯 ==========

    /** 帧数据缓冲区（时间回溯功能） */
    val frameBuffer = DebugDataBuffer(DebugBufferConfig(300, false))

    // ========== 远程调试客户端 ==========

    /** 连接的远程调试客户端列表 */
    private val remoteClients = CopyOnWriteArrayList<RemoteDebugClient>()

    /** 广播协程作用域 */
    private val broadcastScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ========== DebugHook ==========

    /** 注册的调试钩子（用于从 ParallelGraphInstance 桥接） */
    private val bridgeHook = BridgeDebugHook()

    /** 已挂载 DebugHook 的图实例（弱引用，避免阻止 GC） */
    @Volatile
    private var lastAttachedInstance: WeakReference<ParallelGraphInstance>? = null

    // ========== 骨骼选择状态 ==========

    /** 当前选中的骨骼名称 */
    @Volatile
    var selectedBoneName: String? = null
        private set

    // ========== IK 目标覆盖状态 ==========

    /** IK 目标位置覆盖（按节点 ID 索引） */
    private val ikTargetOverrides = ConcurrentHashMap<String, Vec3>()

    /** IK 极向目标位置覆盖（按节点 ID 索引） */
    private val ikPoleTargetOverrides = ConcurrentHashMap<String, Vec3>()

    // ========== BlendSpace 预览状态 ==========

    data class BlendSpacePreviewState(
        val x: Float,
        val y: Float,
        val entityId: Int
    )

    /**
     * Tags a pushed blend space definition with the entity that owns it. A lookup or clear from a
     * different entity id then leaves it alone.
     */
    private data class BlendSpacePreviewDefinitionState(
        val definition: BlendSpaceDefinition,
        val entityId: Int
    )

    /**
     * Holds one entry per blend space id, not per entity. A second entity previewing the same
     * blend space replaces the first entity's coordinates.
     */
    private val blendSpacePreviewOverrides = ConcurrentHashMap<String, BlendSpacePreviewState>()
    private val blendSpacePreviewDefinitions = ConcurrentHashMap<String, BlendSpacePreviewDefinitionState>()
    /**
     * Maps an entity id to the graph id it should return to after a preview. Every writer uses
     * putIfAbsent, so the first original recorded survives nested or repeated previews until
     * stopPreview or exitBlendSpacePreviewGraph removes it.
     */
    private val previewOriginalGraphIds = ConcurrentHashMap<Int, ResourceLocation>()
    /**
     * assetType is stored in the trimmed, upper-case form produced in startPreview, such as
     * BLEND_SPACE, STATE_MACHINE or GRAPH.
     */
    private data class PreviewState(
        val assetId: String,
        val assetType: String,
        val sourceGraphId: ResourceLocation?
    )

    /**
     * Holds at most one active preview per entity id. Starting another preview for the same entity
     * overwrites the entry.
     */
    private val previewStates = ConcurrentHashMap<Int, PreviewState>()

    // ========== 参数覆盖状态 ==========

    /** 图参数覆盖（按参数名索引） */
    private val parameterOverrides = ConcurrentHashMap<String, Any>()

    // ========== HUD 模式方法 ==========

    /**
     * 当前快照是否为"陈旧数据"
     * 陈旧阈值：超过 snapshotStaleThresholdMs 未更新
     */
    val isSnapshotStale: Boolean
        get() {
            // With no snapshot this reports stale, just as isSnapshotExpired reports expired.
            // Suppose the thresholds are 500 and 2000 ms. An age of 1000 is stale, while an age of
            // 3000 is not stale, because it is expired instead.
            val snapshot = getCurrentSnapshot() ?: return true
            val age = System.currentTimeMillis() - snapshot.timestamp
            return age > config.snapshotStaleThresholdMs && age <= config.snapshotExpiredThresholdMs
        }

    /**
     * 当前快照是否已过期
     * 过期阈值：超过 snapshotExpiredThresholdMs 未更新
     */
    val isSnapshotExpired: Boolean
        get() {
            // The snapshot timestamp is compared to System.currentTimeMillis, so it is expected to
            // be in wall-clock milliseconds.
            val snapshot = getCurrentSnapshot() ?: return true
            val age = System.currentTimeMillis() - snapshot.timestamp
            return age > config.snapshotExpiredThresholdMs
        }

    /**
     * 当前快照距今的时长（毫秒），无快照时为 Long.MAX_VALUE
     */
    val snapshotAgeMs: Long
        get() = getCurrentSnapshot()?.timestamp?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE

    /**
     * 获取当前快照
     */
    fun getCurrentSnapshot(): FrameDebugData? = currentSnapshotRef.get()

    /**
     * 获取调试目标实体
     */
    fun getTargetEntity(): Entity? {
        // Returns null when no level is loaded. When an explicit id is set but that entity is
        // gone, this returns null rather than falling back to the player.
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null

        val id = targetEntityId
        return if (id != null) level.getEntity(id) else mc.player
    }

    /**
     * 获取调试目标实体的图实例
     * @return ParallelGraphInstance 或 null（如果无图实例）
     */
    fun getTargetGraphInstance(): ParallelGraphInstance? {
        // Entities that do not implement IAnimatable yield null, so attachDebugHook does nothing
        // for them.
        val entity = getTargetEntity() ?: return null
        if (entity !is IAnimatable<*>) return null
        return entity.animController.graphInstance
    }

    /**
     * 获取调试目标实体的图控制器
     * @return GraphAnimController 或 null（如果无图控制器）
     */
    fun getTargetGraphController(): GraphAnimController? {
        val entity = getTargetEntity() ?: return null
        if (entity !is IAnimatable<*>) return null
        return entity.animController.graphAnimController
    }

    /**
     * 设置调试目标实体
     */
    fun setTargetEntity(entityId: Int?): Boolean {
        // The hook is detached first, while targetEntityId still names the old target, so it is
        // removed from the old entity's instance. The failure returns below leave targetEntityId
        // unchanged and do not reattach.
        detachDebugHook()

        if (entityId == null) {
            targetEntityId = null
            logger.info("调试目标已重置为自动跟踪玩家")
            updateDebugHookAttachment()
            return true
        }

        // Returns false without changing the target when no level is loaded.
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return false
        val entity = level.getEntity(entityId)

        if (entity == null) {
            logger.warn("实体 {} 不存在", entityId)
            return false
        }

        if (entity !is IAnimatable<*>) {
            logger.warn("实体 {} 没有动画系统", entityId)
            return false
        }

        // The new target is stored before updateDebugHookAttachment, because attachDebugHook
        // resolves the instance through getTargetEntity.
        targetEntityId = entityId
        logger.info("调试目标已设置为实体 {}", entityId)
        updateDebugHookAttachment()
        return true
    }

    /**
     * 切换显示/隐藏
     */
    fun toggleOverlay() {
        // The write goes through the overlayVisible setter, which attaches or detaches the hook.
        overlayVisible = !overlayVisible
        logger.info("调试覆盖层: ${if (overlayVisible) "显示" else "隐藏"}")
    }

    /**
     * 切换 PredictIK 轨迹面板显示状态
     */
    fun togglePredictIkTrajectory() {
        // Only the rendering flag changes. The hook's attachment does not depend on this panel.
        predictIkTrajectoryVisible = !predictIkTrajectoryVisible
        logger.info("PredictIK 轨迹: ${if (predictIkTrajectoryVisible) "显示" else "隐藏"}")
    }

    /**
     * 按名称切换面板显示状态
     * @param panelName 面板名称
     * @return 面板名称是否有效
     */
    fun togglePanel(panelName: String): Boolean {
        // Matching ignores case and accepts aliases. For example, "Perf" lowercases to "perf" and
        // flips performancePanelVisible. An unknown name returns false and changes nothing.
        when (panelName.lowercase()) {
            "weights" -> weightsPanelVisible = !weightsPanelVisible
            "statemachine", "state" -> stateMachinePanelVisible = !stateMachinePanelVisible
            "performance", "perf" -> performancePanelVisible = !performancePanelVisible
            "predictik", "pik", "predict_ik" -> predictIkTrajectoryVisible = !predictIkTrajectoryVisible
            else -> return false
        }

        return true
    }

    /**
     * 按名称设置面板显示状态
     * @param panelName 面板名称
     * @param visible 目标可见性
     * @return 面板名称是否有效
     */
    fun setPanelVisible(panelName: String, visible: Boolean): Boolean {
        // Uses the same name table as togglePanel but assigns the given value instead of flipping
        // the flag.
        when (panelName.lowercase()) {
            "weights" -> weightsPanelVisible = visible
            "statemachine", "state" -> stateMachinePanelVisible = visible
            "performance", "perf" -> performancePanelVisible = visible
            "predictik", "pik", "predict_ik" -> predictIkTrajectoryVisible = visible
            else -> return false
        }

        return true
    }

    /**
     * 更新快照（由 BridgeDebugHook 调用）
     */
    internal fun updateSnapshot(snapshot: FrameDebugData) {
        // Called from the collector's publishing thread, or from a Default-dispatcher coroutine
        // when async dispatch is on. The atomic reference lets the render thread read a complete
        // frame without locking.
        currentSnapshotRef.set(snapshot)

        // Broadcasting is skipped outright when no client is registered, so no coroutine is
        // launched in pure HUD mode.
        if (remoteClients.isNotEmpty()) {
            broadcastToRemoteClients(snapshot)
        }
    }

    /**
     * 从时间回溯直接设置当前快照
     */
    fun setSeekedSnapshot(snapshot: FrameDebugData) {
        // Time-travel snapshots are not broadcast to remote clients. While the hook is attached,
        // the next live frame from updateSnapshot replaces this value.
        currentSnapshotRef.set(snapshot)
    }

    // ========== 远程调试模式方法 ==========

    /**
     * 注册远程调试客户端
     * @param client 客户端对象
     */
    fun registerRemoteClient(client: RemoteDebugClient) {
        // The contains check keeps a client from being registered twice. Attachment is
        // re-evaluated in either case.
        if (!remoteClients.contains(client)) {
            remoteClients.add(client)
            logger.info("远程客户端已注册: ${client.clientId}")
        }
        updateDebugHookAttachment()
    }

    /**
     * 注销远程调试客户端
     * @param client 客户端对象
     * @return 是否成功注销（如果客户端存在）
     */
    fun unregisterRemoteClient(client: RemoteDebugClient): Boolean {
        // Attachment is re-evaluated only when a client was actually removed. With no other reason
        // to keep it, the hook is detached.
        val removed = remoteClients.remove(client)
        if (removed) {
            logger.info("远程客户端已注销: ${client.clientId}")
        }
        if (removed) {
            updateDebugHookAttachment()
        }
        return removed
    }

    /**
     * 重新挂载调试钩子：需要挂载时先卸载再挂载
     */
    fun refreshDebugHook() {
        // When no mode needs the hook, this returns without detaching. Otherwise the hook is
        // detached and reattached, which also clears the current snapshot, so the target's current
        // instance gets a fresh attachment.
        if (!wantsDebugHook()) return
        detachDebugHook()
        attachDebugHook()
    }

    /**
     * 是否需要在图实例上挂载 [bridgeHook]。
     *
     * 条件（满足任一即挂载）：
     * - HUD 叠加层正在显示（[overlayVisible]）；
     * - 至少有一个远程调试客户端已注册（[remoteClients] 非空）；
     * - 节点输出采集已打开（[collectNodeOutputsForGhost]）。
     */
    private fun wantsDebugHook(): Boolean =
        overlayVisible || hasRemoteClients() || collectNodeOutputsForGhost

    /**
     * 按 [wantsDebugHook] 的当前结果挂载或卸载调试钩子。
     * 作为 overlayVisible / 远程客户端 / [collectNodeOutputsForGhost] 三个开关的统一入口。
     */
    private fun updateDebugHookAttachment() {
        // Routes every switch change through one place, so the three conditions in wantsDebugHook
        // decide attachment together.
        if (wantsDebugHook()) attachDebugHook() else detachDebugHook()
    }

    /**
     * 广播帧数据到所有远程客户端
     * @param frame 帧数据
     */
    private fun broadcastToRemoteClients(frame: FrameDebugData) {
        // The send runs on the IO scope, and the graph's update thread does not wait for it.
        // Iterating the CopyOnWriteArrayList walks the client list as it stood when the loop
        // began, so clients registered meanwhile do not disturb it.
        broadcastScope.launch {
            val toSend = frame
            for (client in remoteClients) {
                try {
                    val subscribedGraphId = client.subscribedGraphId
                    // A client with a null subscription receives every frame. A client subscribed
                    // to graph A skips frames whose graphId is B.
                    if (subscribedGraphId != null && subscribedGraphId != toSend.graphId) {
                        continue
                    }
                    client.sendFrame(toSend)
                } catch (e: Exception) {
                    // 单个客户端发送失败不影响其他客户端
                    logger.debug("广播帧数据到客户端 {} 失败", client.clientId, e)
                }
            }
        }
    }

    // ========== 骨骼选择方法 ==========

    /**
     * 选择骨骼
     */
    fun selectBone(boneName: String) {
        selectedBoneName = boneName
        logger.info("选择骨骼: $boneName")
    }

    /**
     * 清除骨骼选择
     */
    fun clearSelectedBone() {
        selectedBoneName = null
        logger.info("清除骨骼选择")
    }

    // ========== IK 目标覆盖方法 ==========

    /**
     * 设置 IK 目标位置覆盖
     *
     * @param nodeId 节点 ID
     */
    fun setIKTargetOverride(nodeId: String, position: Vec3) {
        // Overrides are keyed by node id and the last write wins. The getters below return null
        // when nothing is set for that node.
        ikTargetOverrides[nodeId] = position
        logger.debug("设置 IK 目标覆盖 (component): {} -> {}", nodeId, position)
    }

    /**
     * 设置 IK 极向目标位置覆盖
     *
     * @param nodeId 节点 ID
     */
    fun setIKPoleTargetOverride(nodeId: String, position: Vec3) {
        ikPoleTargetOverrides[nodeId] = position
        logger.debug("设置 IK 极向目标覆盖 (component): {} -> {}", nodeId, position)
    }

    /**
     * 获取 IK 目标位置覆盖
     *
     * @param nodeId 节点 ID
     * @return 覆盖的目标位置，如果没有覆盖则返回 null
     */
    fun getIKTargetOverride(nodeId: String): Vec3? = ikTargetOverrides[nodeId]

    /**
     * 获取 IK 极向目标位置覆盖
     *
     * @param nodeId 节点 ID
     * @return 覆盖的极向目标位置，如果没有覆盖则返回 null
     */
    fun getIKPoleTargetOverride(nodeId: String): Vec3? = ikPoleTargetOverrides[nodeId]

    /**
     * 清除 IK 目标位置覆盖
     *
     * @param nodeId 节点 ID
     */
    fun clearIKTargetOverride(nodeId: String) {
        // Removing an id that has no override is harmless. Only the log line is written.
        ikTargetOverrides.remove(nodeId)
        logger.debug("清除 IK 目标覆盖: {}", nodeId)
    }

    /**
     * 清除 IK 极向目标位置覆盖
     *
     * @param nodeId 节点 ID
     */
    fun clearIKPoleTargetOverride(nodeId: String) {
        ikPoleTargetOverrides.remove(nodeId)
        logger.debug("清除 IK 极向目标覆盖: {}", nodeId)
    }

    /**
     * 清除所有 IK 目标位置覆盖
     */
    fun clearAllIKTargetOverrides() {
        ikTargetOverrides.clear()
        logger.info("清除所有 IK 目标覆盖")
    }

    /**
     * 清除所有 IK 极向目标位置覆盖
     */
    fun clearAllIKPoleTargetOverrides() {
        ikPoleTargetOverrides.clear()
        logger.info("清除所有 IK 极向目标覆盖")
    }

    // ========== 参数覆盖方法 ==========

    fun setParameterOverride(paramName: String, value: Any) {
        // The value is stored as given, with no check against the parameter's declared type.
        parameterOverrides[paramName] = value
        logger.info("设置参数覆盖: {} = {}", paramName, value)
    }

    fun getParameterOverride(paramName: String): Any? = parameterOverrides[paramName]

    /**
     * Returns a copy, so callers can iterate it while other threads add or clear overrides.
     */
    fun getAllParameterOverrides(): Map<String, Any> = parameterOverrides.toMap()

    fun clearParameterOverride(paramName: String) {
        parameterOverrides.remove(paramName)
        logger.info("清除参数覆盖: {}", paramName)
    }

    fun clearAllParameterOverrides() {
        parameterOverrides.clear()
        logger.info("清除所有参数覆盖")
    }

    fun hasParameterOverrides(): Boolean = parameterOverrides.isNotEmpty()

    // ========== BlendSpace 预览方法 ==========

    fun openBlendSpacePreviewScreen(blendSpaceId: String, entityId: Int) {
        // Opening the screen is posted to the client thread. If a BlendSpacePreviewScreen is
        // already showing, nothing new is opened.
        val mc = Minecraft.getInstance()
        mc.execute {
            if (mc.screen !is BlendSpacePreviewScreen) {
                BlendSpacePreviewScreen.open(blendSpaceId, entityId)
            }
        }
    }

    fun setBlendSpacePreview(blendSpaceId: String, x: Float, y: Float, entityId: Int) {
        // Overwrites any earlier coordinates for this blend space, including those stored for
        // another entity.
        blendSpacePreviewOverrides[blendSpaceId] = BlendSpacePreviewState(x, y, entityId)
    }

    fun setBlendSpacePreviewDefinition(blendSpaceId: String, definition: BlendSpaceDefinition, entityId: Int) {
        blendSpacePreviewDefinitions[blendSpaceId] = BlendSpacePreviewDefinitionState(definition, entityId)
    }

    fun clearBlendSpacePreview(blendSpaceId: String, entityId: Int) {
        // Each map entry is removed only when it belongs to the given entity. For example,
        // clearing ("walk", 7) leaves an entry stored by entity 9 in place.
        blendSpacePreviewOverrides[blendSpaceId]?.let { current ->
            if (current.entityId == entityId) {
                blendSpacePreviewOverrides.remove(blendSpaceId)
            }
        }
        blendSpacePreviewDefinitions[blendSpaceId]?.let { current ->
            if (current.entityId == entityId) {
                blendSpacePreviewDefinitions.remove(blendSpaceId)
            }
        }
    }

    fun getBlendSpacePreview(blendSpaceId: String): BlendSpacePreviewState? {
        return blendSpacePreviewOverrides[blendSpaceId]
    }

    /**
     * Returns null when the stored definition was pushed for a different entity.
     * enterBlendSpacePreviewGraph then falls back to the base graph's own blend space.
     */
    fun getBlendSpacePreviewDefinition(blendSpaceId: String, entityId: Int): BlendSpaceDefinition? {
        val state = blendSpacePreviewDefinitions[blendSpaceId] ?: return null
        if (state.entityId != entityId) return null
        return state.definition
    }

    fun isPreviewingBlendSpace(entityId: Int, blendSpaceId: String): Boolean {
        // Reads only the recorded preview state. isPreviewGraphActive checks the graph that is
        // actually running.
        val state = previewStates[entityId] ?: return false
        return state.assetType == "BLEND_SPACE" && state.assetId == blendSpaceId
    }

    fun isPreviewGraphActive(entityId: Int, blendSpaceId: String): Boolean {
        // Relies on the preview and blend_space_id metadata that buildPreviewGraphDefinition
        // writes, so it is true only while the controller runs such a generated graph.
        val controller = resolveGraphController(entityId) ?: return false
        val graphInstance = controller.graphInstance ?: return false
        val definition = graphInstance.definition
        if (definition.metadata["preview"] != "true") return false
        return definition.metadata["blend_space_id"] == blendSpaceId
    }

    fun notifyBlendSpacePreviewStopped(blendSpaceId: String, entityId: Int, reason: String) {
        // Does nothing unless the registered debug server adapter is a NettyDebugServer.
        val server = DebugServerRegistry.getAdapter() as? NettyDebugServer ?: return
        server.broadcastBlendSpacePreviewStop(blendSpaceId, entityId, reason)
    }

    fun enterBlendSpacePreviewGraph(blendSpaceId: String, entityId: Int, sourceGraphId: ResourceLocation? = null) {
        // Returns early when the matching preview graph is already running, so repeated calls do
        // not rebuild or re-register it.
        if (isPreviewGraphActive(entityId, blendSpaceId)) return

        val mc = Minecraft.getInstance()
        val level = mc.level ?: run {
            logger.warn("BlendSpace preview failed: level not ready (entityId={})", entityId)
            return
        }
        val entity = level.getEntity(entityId)
        if (entity == null) {
            logger.warn("BlendSpace preview failed: entity {} not found", entityId)
            return
        }
        if (entity !is IAnimatable<*>) {
            logger.warn("BlendSpace preview failed: entity {} not animatable", entityId)
            return
        }
        val controller = entity.animController.graphAnimController
        if (controller == null) {
            logger.warn("BlendSpace preview failed: graph controller missing (entityId={})", entityId)
            return
        }
        val graphInstance = entity.animController.graphInstance
        if (graphInstance == null) {
            logger.warn("BlendSpace preview failed: graph instance missing (entityId={})", entityId)
            return
        }
        // A requested sourceGraphId is used only if GraphRegistry knows it. Otherwise the graph
        // currently on the instance is the base.
        val originalGraphId = graphInstance.definition.id
        val baseGraphId = if (sourceGraphId != null && GraphRegistry.contains(sourceGraphId)) {
            sourceGraphId
        } else {
            originalGraphId
        }
        // Falls back to the instance's own definition when the base id is not registered.
        val baseDefinition = GraphRegistry.get(baseGraphId) ?: graphInstance.definition
        val previewGraphId = previewGraphId(baseGraphId, blendSpaceId)

        // A definition pushed for this entity takes precedence over the blend space stored in the
        // base graph, so edits from a client are previewed.
        val blendSpacePreviewDefinition = getBlendSpacePreviewDefinition(blendSpaceId, entityId)
            ?: baseDefinition.findBlendSpace(blendSpaceId)
        if (blendSpacePreviewDefinition == null) {
            logger.warn("BlendSpace preview failed: blendSpace {} not found in graph {}", blendSpaceId, baseDefinition.id)
            return
        }

        val previewDefinition = buildPreviewGraphDefinition(
            sourceGraph = baseDefinition,
            previewGraphId = previewGraphId,
            blendSpace = blendSpacePreviewDefinition
        )

        // Replacing an existing registration lets a later preview of the same base and blend space
        // pick up a changed definition.
        if (!GraphRegistry.contains(previewGraphId)) {
            GraphRegistry.register(previewDefinition)
        } else {
            GraphRegistry.replace(previewGraphId, previewDefinition)
        }

        // putIfAbsent keeps any original already recorded by startPreview. That id can be the real
        // source graph, not the graph that was running just before.
        if (controller.switchGraph(previewGraphId)) {
            previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        } else {
            logger.warn("BlendSpace preview failed: switchGraph false (entityId={}, previewGraphId={})", entityId, previewGraphId)
        }
    }

    fun exitBlendSpacePreviewGraph(entityId: Int) {
        // The mapping is removed first. If the level or entity is gone, or the entity has no
        // controller, the method returns with nothing to switch back to.
        val originalGraphId = previewOriginalGraphIds.remove(entityId) ?: return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val entity = level.getEntity(entityId) ?: return
        if (entity !is IAnimatable<*>) return
        val controller = entity.animController.graphAnimController ?: return
        controller.switchGraph(originalGraphId)
    }

    private fun buildPreviewGraphDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        blendSpace: BlendSpaceDefinition
    ): ParallelGraphDefinition {
        // Builds a two-node graph: a blend space player with no inputs feeds the final pose output
        // node.
        val previewNodeId = "preview_blendspace"
        val outputNodeId = "preview_output"

        // The x and y params are given as the strings $preview_x and $preview_y. These match the
        // names of the two float parameters declared below, while blend_space_id holds the blend
        // space's own id.
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = cn.tallenia.spark_core.animation.parallel_graph.NodeType.BLEND,
            implId = "sparkcore:blend_space_player",
            inputPorts = emptyList(),
            outputPorts = listOf(
                PortDefinition("pose", cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE, true)
            ),
            defaultParams = mapOf(
                "blend_space_id" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(blendSpace.id)),
                "x" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_x")),
                "y" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_y"))
            )
        )

        val outputNode = NodeDefinition(
            id = outputNodeId,
            type = NodeType.OUTPUT,
            implId = "sparkcore:final_pose",
            inputPorts = listOf(
                PortDefinition("inputPose", cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE, true)
            ),
            outputPorts = listOf(
                PortDefinition("pose", cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE, true)
            )
        )

        val parameters = mapOf(
            "preview_x" to ParameterDef(ParameterType.FLOAT, true),
            "preview_y" to ParameterDef(ParameterType.FLOAT, true)
        )

        // The metadata keys preview, source_graph and blend_space_id are what isPreviewGraphActive
        // and startPreview read back. Only the previewed blend space is carried in blendSpaces.
        // Skeleton, parallelism and blend profiles come from the source graph.
        return ParallelGraphDefinition(
            id = previewGraphId,
            version = 1,
            skeletonId = sourceGraph.skeletonId,
            nodes = listOf(previewNode, outputNode),
            connections = listOf(
                ConnectionDefinition(previewNodeId, "pose", outputNodeId, "inputPose")
            ),
            outputPort = PortReference(outputNodeId, "pose"),
            parameters = parameters,
            metadata = mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "blend_space_id" to blendSpace.id
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = listOf(blendSpace)
        )
    }

    /**
     * Keeps the source namespace and nests the source path. For example, sparkcore:player with
     * blend space walk becomes sparkcore:__preview__/blendspace/player/walk, so each pair has its
     * own stable id.
     */
    private fun previewGraphId(sourceGraphId: ResourceLocation, blendSpaceId: String): ResourceLocation {
        val previewPath = "__preview__/blendspace/${sourceGraphId.path}/$blendSpaceId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, previewPath)
    }

    /**
     * Same scheme under a statemachine segment, so blend space and state machine previews of the
     * same source never share an id.
     */
    private fun previewStateMachineGraphId(sourceGraphId: ResourceLocation, stateMachineId: String): ResourceLocation {
        val previewPath = "__preview__/statemachine/${sourceGraphId.path}/$stateMachineId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, previewPath)
    }

    /**
     * Returns null on a missing level, a missing entity, a non-animatable entity or an entity
     * without a graph controller.
     */
    private fun resolveGraphController(entityId: Int): GraphAnimController? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        val entity = level.getEntity(entityId) ?: return null
        if (entity !is IAnimatable<*>) return null
        return entity.animController.graphAnimController
    }

    fun startPreview(
        assetId: String,
        assetType: String,
        entityId: Int,
        sourceGraphId: ResourceLocation? = null,
        blendSpaceDefinition: BlendSpaceDefinition? = null
    ) {
        // Returns without recording anything when the entity has no controller or no running graph
        // instance.
        val controller = resolveGraphController(entityId) ?: return
        val graphInstance = controller.graphInstance ?: return
        val currentDefinition = graphInstance.definition
        // If a preview graph is already running, its source_graph metadata is parsed so the
        // original points at the real graph. An unparsable value falls back to the preview graph's
        // own id.
        val originalGraphId = if (currentDefinition.metadata["preview"] == "true") {
            val sourceGraph = currentDefinition.metadata["source_graph"]
            sourceGraph?.let { ResourceLocation.tryParse(it) }
                ?: currentDefinition.id
        } else {
            currentDefinition.id
        }
        previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)

        // Normalizes the type, so " blend_space" becomes BLEND_SPACE and all the string
        // comparisons below match.
        val normalizedType = assetType.trim().uppercase()
        val previousState = previewStates[entityId]
        // When the entity switches to a different asset or type, and the old preview was a blend
        // space, that blend space's coordinates and definition for this entity are dropped.
        if (previousState != null && (previousState.assetId != assetId || previousState.assetType != normalizedType)) {
            if (previousState.assetType == "BLEND_SPACE") {
                clearBlendSpacePreview(previousState.assetId, entityId)
            }
        }
        // The state is recorded before dispatching. The GRAPH branch and the fallback branch below
        // remove it again when the request cannot be served.
        previewStates[entityId] = PreviewState(assetId, normalizedType, sourceGraphId)
        PreviewStateRegistry.setPreview(entityId, normalizedType, assetId)

        when (normalizedType) {
            "STATE_MACHINE" -> enterStateMachinePreviewGraph(assetId, entityId, sourceGraphId)
            "GRAPH" -> {
                // The asset id is parsed as a ResourceLocation, and the controller is switched
                // straight to that registered graph.
                val graphId = ResourceLocation.tryParse(assetId)
                if (graphId == null) {
                    logger.warn("Preview graph id invalid: {}", assetId)
                    previewStates.remove(entityId)
                    return
                }
                controller.switchGraph(graphId)
            }
            "BLEND_SPACE" -> {
                // The definition is stored before the graph is entered, so
                // enterBlendSpacePreviewGraph finds it through getBlendSpacePreviewDefinition.
                // Both the screen and the graph switch are queued on the client thread. Active
                // state is rechecked there in case a queued update already entered the graph.
                if (blendSpaceDefinition != null) {
                    setBlendSpacePreviewDefinition(assetId, blendSpaceDefinition, entityId)
                }
                openBlendSpacePreviewScreen(assetId, entityId)
                Minecraft.getInstance().execute {
                    if (!isPreviewGraphActive(entityId, assetId)) {
                        enterBlendSpacePreviewGraph(assetId, entityId, sourceGraphId)
                    }
                }
            }
            else -> {
                logger.warn("Unsupported preview asset type: {}", assetType)
                previewStates.remove(entityId)
                PreviewStateRegistry.clearPreview(entityId)
            }
        }
    }

    fun stopPreview(entityId: Int) {
        // Both maps are cleared even when the entity no longer resolves. Then the controller is
        // switched back only when it is not already running the original graph.
        val previewState = previewStates.remove(entityId)
        val originalGraphId = previewOriginalGraphIds.remove(entityId)
        val controller = resolveGraphController(entityId)
        PreviewStateRegistry.clearPreview(entityId)
        if (originalGraphId != null && controller != null) {
            val currentId = controller.graphInstance?.definition?.id
            if (currentId != originalGraphId) {
                controller.switchGraph(originalGraphId)
            }
        }
        // Blend space state is cleared after the graph switch, and remote clients are told with
        // the reason preview_stop.
        if (previewState != null && previewState.assetType == "BLEND_SPACE") {
            clearBlendSpacePreview(previewState.assetId, entityId)
            notifyBlendSpacePreviewStopped(previewState.assetId, entityId, "preview_stop")
        }
    }

    fun updatePreview(entityId: Int, assetId: String?, x: Float?, y: Float?, blendSpaceDefinition: BlendSpaceDefinition? = null) {
        // Returns when no asset id can be resolved. It also returns when the preview is not a
        // blend space and neither coordinate was given, which includes the case where no preview
        // was started.
        val previewState = previewStates[entityId]
        val resolvedAssetId = assetId ?: previewState?.assetId
        val resolvedType = previewState?.assetType
        if (resolvedAssetId == null || (resolvedType != "BLEND_SPACE" && x == null && y == null)) {
            return
        }
        if (blendSpaceDefinition != null) {
            setBlendSpacePreviewDefinition(resolvedAssetId, blendSpaceDefinition, entityId)
            if (resolvedType == "BLEND_SPACE") {
                // The source graph comes from the recorded preview state first, then from the
                // recorded original id. As a last resort it is taken from the running graph's
                // source_graph metadata.
                val sourceGraphId = previewState?.sourceGraphId
                    ?: previewOriginalGraphIds[entityId]
                    ?: resolveGraphController(entityId)?.graphInstance?.definition?.metadata?.get("source_graph")?.let { ResourceLocation.tryParse(it) }
                // Like startPreview, entry is posted to the client thread and rechecked there, so
                // a pushed definition can start the preview graph if it is not yet active.
                Minecraft.getInstance().execute {
                    if (!isPreviewGraphActive(entityId, resolvedAssetId)) {
                        enterBlendSpacePreviewGraph(resolvedAssetId, entityId, sourceGraphId)
                    }
                }
            }
        }
        // Coordinates are stored only when both are present. A lone x or y does not change the
        // stored coordinates.
        if (x != null && y != null) {
            setBlendSpacePreview(resolvedAssetId, x, y, entityId)
        }
    }

    /**
     * The node must exist in the base graph, use the sparkcore:state_machine impl and carry a
     * machine default param. Each failed check logs a warning and leaves the running graph
     * unchanged.
     */
    fun enterStateMachinePreviewGraph(stateMachineId: String, entityId: Int, sourceGraphId: ResourceLocation? = null) {
        val controller = resolveGraphController(entityId) ?: return
        val graphInstance = controller.graphInstance ?: return
        val originalGraphId = graphInstance.definition.id

        // Unlike the blend space path, a given sourceGraphId is used even if unregistered. The
        // lookup below then fails with a warning.
        val baseGraphId = sourceGraphId ?: originalGraphId
        val baseDefinition = GraphRegistry.get(baseGraphId)
        if (baseDefinition == null) {
            logger.warn("StateMachine preview graph not found: {}", baseGraphId)
            return
        }

        val stateMachineNode = baseDefinition.nodes.firstOrNull { it.id == stateMachineId }
        if (stateMachineNode == null) {
            logger.warn("StateMachine node not found: {} in {}", stateMachineId, baseGraphId)
            return
        }
        if (stateMachineNode.implId != "sparkcore:state_machine") {
            logger.warn("Preview node {} is not a state machine in {}", stateMachineId, baseGraphId)
            return
        }
        if (!stateMachineNode.defaultParams.containsKey("machine")) {
            logger.warn("StateMachine node missing machine param: {} in {}", stateMachineId, baseGraphId)
            return
        }

        val previewGraphId = previewStateMachineGraphId(baseGraphId, stateMachineId)
        val previewDefinition = buildStateMachinePreviewGraphDefinition(baseDefinition, previewGraphId, stateMachineNode)

        if (!GraphRegistry.contains(previewGraphId)) {
            GraphRegistry.register(previewDefinition)
        } else {
            GraphRegistry.replace(previewGraphId, previewDefinition)
        }

        // The original is recorded only after a successful switch, and an existing entry is kept.
        if (controller.switchGraph(previewGraphId)) {
            previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        }
    }

    private fun buildStateMachinePreviewGraphDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        stateMachineNode: NodeDefinition
    ): ParallelGraphDefinition {
        val previewNodeId = "preview_state_machine"
        // When the node declares no outputs, one pose output is assumed. The graph's output port
        // then uses the first port's name.
        val outputPorts = if (stateMachineNode.outputPorts.isNotEmpty()) {
            stateMachineNode.outputPorts
        } else {
            listOf(PortDefinition("pose", DataType.POSE, true))
        }
        val outputPortName = outputPorts.firstOrNull()?.name ?: "pose"

        // Copies the node under a fixed id with its type, impl, ports, default params and LOD
        // threshold. With no connections, its input ports have nothing feeding them.
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = stateMachineNode.type,
            implId = stateMachineNode.implId,
            inputPorts = stateMachineNode.inputPorts,
            outputPorts = outputPorts,
            defaultParams = stateMachineNode.defaultParams,
            lodThreshold = stateMachineNode.lodThreshold
        )

        // Keeps the source graph's parameters, blend spaces, skeleton, parallelism and blend
        // profiles. The metadata records the source graph and the state machine node id.
        return ParallelGraphDefinition(
            id = previewGraphId,
            version = 1,
            skeletonId = sourceGraph.skeletonId,
            nodes = listOf(previewNode),
            connections = emptyList(),
            outputPort = PortReference(previewNodeId, outputPortName),
            parameters = sourceGraph.parameters,
            metadata = mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "state_machine_id" to stateMachineNode.id
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = sourceGraph.blendSpaces
        )
    }

    // ========== 内部方法 ==========

    /**
     * 挂载调试钩子到目标图实例
     */
    private fun attachDebugHook() {
        // Does nothing when the target has no graph instance. An existing CompositeDebugHook gains
        // the bridge hook if it lacks it, and any other hook is wrapped together with the bridge
        // hook in a new composite. If the bridge hook is already the sole hook, the instance is
        // left as it is.
        val instance = getTargetGraphInstance() ?: return

        val existingHook = instance.debugHook
        if (existingHook is CompositeDebugHook) {
            if (!existingHook.hooks.contains(bridgeHook)) {
                existingHook.addHook(bridgeHook)
            }
        } else if (existingHook != null && existingHook != bridgeHook) {
            instance.debugHook = CompositeDebugHook(listOf(existingHook, bridgeHook))
        } else if (existingHook == null) {
            instance.debugHook = bridgeHook
        }

        // The weak reference lets detachDebugHook reach this instance after the target changes,
        // without keeping it from being collected.
        lastAttachedInstance = WeakReference(instance)
        logger.debug("DebugHook 已挂载到图实例")
    }

    /** [BridgeDebugHook] 是否已挂到给定图实例上（含组合 hook 内）。 */
    internal fun isBridgeHookAttached(instance: ParallelGraphInstance): Boolean {
        // Checks both the direct case and membership inside a composite, the two shapes
        // attachDebugHook can produce.
        val existing = instance.debugHook
        return existing == bridgeHook || (existing is CompositeDebugHook && bridgeHook in existing.hooks)
    }

    /**
     * 从图实例卸载调试钩子
     */
    private fun detachDebugHook() {
        // Prefers the current target's instance and falls back to the last attached one. With
        // neither available, it returns without clearing the snapshot.
        val instance = getTargetGraphInstance() ?: lastAttachedInstance?.get() ?: return

        val existingHook = instance.debugHook

        if (existingHook == bridgeHook) {
            instance.debugHook = null
        } else if (existingHook is CompositeDebugHook) {
            existingHook.removeHook(bridgeHook)
            // When one hook is left in the composite, the instance gets that hook back directly.
            // An empty composite is replaced by null.
            if (existingHook.size == 1) {
                instance.debugHook = existingHook.hooks.first()
            } else if (existingHook.size == 0) {
                instance.debugHook = null
            }
        }

        // Clearing the snapshot makes isSnapshotStale and isSnapshotExpired report true, so the
        // HUD stops showing the detached instance's last frame.
        currentSnapshotRef.set(null)
        // The reference is dropped only when it points at the instance just handled, so detaching
        // a new target does not forget a different, still-recorded instance.
        if (lastAttachedInstance?.get() === instance) {
            lastAttachedInstance = null
        }
        logger.debug("DebugHook 已卸载")
    }

    /**
     * 调试钩子桥接实现
     *
     * 通过 [DebugDataCollector] 收集本地调试数据（帧快照、时间回溯），
     * 远程客户端通过 [DebugBridge.updateSnapshot] 的广播分发机制独立接收数据。
     */
    internal class BridgeDebugHook : DebugHook {
        private val logger = LoggerFactory.getLogger(BridgeDebugHook::class.java)

        /** 数据采集器（接收 FrameCompleteEvent 自动发布到 FrameBuffer） */
        @Volatile
        private var collector: DebugDataCollector = createCollector(config)

        /**
         * Reads DebugBridge.collectNodeOutputsForGhost and frameBuffer while it builds. Both are
         * declared above bridgeHook in the object, so they are already set when the first
         * collector is created. The passed-in config supplies the sampling rate and async flag.
         */
        private fun createCollector(config: DebugOverlayConfig): DebugDataCollector {
            return DebugDataCollector(
                eventBus = BridgeEventBus(),
                config = DebugCollectorConfig(
                    config.hudSamplingRate,
                    DebugBridge.collectNodeOutputsForGhost,
                    false,
                    config.hudAsyncDispatch
                ),
                buffer = DebugBridge.frameBuffer
            )
        }

        /**
         * 配置变更时重建 collector
         * 确保采集频率、节点数据开关等设置立即生效
         */
        fun onConfigChanged(newConfig: DebugOverlayConfig) {
            // Swaps in a collector with a new BridgeEventBus. The volatile field makes hook
            // callbacks on other threads see the new collector.
            collector = createCollector(newConfig)
        }

        /**
         * 桥接事件总线：将 DataCollector 收集的数据桥接到 HUD 快照
         *
         * ## 同步/异步边界处理
         *
         * - [publish] 发布 `FrameCompleteEvent` → 同步更新 `currentSnapshot`
         * - [publishAsync] 发布 `FrameCompleteEvent` → 异步分派 `updateSnapshot`
         *
         * `hudAsyncDispatch=true` 时通过 publishAsync 异步分派，释放发布线程。
         */
        internal class BridgeEventBus : DebugEventBus {
            /** 协程作用域（用于异步快照更新，SupervisorJob 防止单个失败取消兄弟） */
            private val asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

            /**
             * Subscriptions are ignored. Every frame goes straight to DebugBridge.updateSnapshot,
             * and getSubscriberCount always reports zero.
             */
            override fun subscribe(listener: DebugEventListener) {
                // 不需要订阅，直接在 publish/publishAsync 中处理
            }

            override fun unsubscribe(listener: DebugEventListener) {}

            /**
             * Runs updateSnapshot on the publishing thread. Events other than FrameCompleteEvent
             * are dropped.
             */
            override fun publish(event: DebugEvent) {
                if (event is FrameCompleteEvent) {
                    updateSnapshot(event.frameData)
                }
            }

            override fun publishAsync(event: DebugEvent) {
                if (event is FrameCompleteEvent) {
                    // Each frame is handed to its own coroutine on the Default dispatcher, so the
                    // publishing thread returns at once.
                    asyncScope.launch {
                        updateSnapshot(event.frameData)
                    }
                }
            }

            override fun clear() {}
            override fun getSubscriberCount(): Int = 0
        }

        /**
         * Each callback catches exceptions from the collector and logs them at debug level, so a
         * collector failure does not reach the graph's update or evaluation.
         */
        override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
            try {
                collector.onUpdateStart(instance, context)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onUpdateStart 异常", e)
            }
        }

        override fun onUpdateEnd(instance: ParallelGraphInstance, activeNodes: List<NodeInstance>, nodeWeights: Map<String, Float>,
                                 duration: Long) {
            try {
                collector.onUpdateEnd(instance, activeNodes, nodeWeights, duration)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onUpdateEnd 异常", e)
            }
        }

        override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
            try {
                collector.onEvaluateStart(instance, context)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onEvaluateStart 异常", e)
            }
        }

        /**
         * finalPose and rootMotion are passed through unchanged. rootMotion can be null.
         */
        override fun onEvaluateEnd(instance: ParallelGraphInstance, finalPose: PoseData, rootMotion: RootMotionData?, duration: Long) {
            try {
                collector.onEvaluateEnd(instance, finalPose, rootMotion, duration)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onEvaluateEnd 异常", e)
            }
        }

        /**
         * Passes the state machine node id, both state ids and the logic type through to the
         * collector.
         */
        override fun onStateMachineTransition(instance: ParallelGraphInstance, stateMachineNodeId: String,
                                              fromStateId: String, toStateId: String, logicType: String) {
            try {
                collector.onStateMachineTransition(instance, stateMachineNodeId, fromStateId, toStateId, logicType)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onStateMachineTransition 异常", e)
            }
        }

        override fun onParameterChanged(instance: ParallelGraphInstance, parameterName: String, oldValue: Any?, newValue: Any?) {
            try {
                collector.onParameterChanged(instance, parameterName, oldValue, newValue)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onParameterChanged 异常", e)
            }
        }
    }
}
