/*
 * Plays a one- or two-dimensional blend space inside the parallel animation graph. An active
 * update reads the x/y inputs, or a client debug preview for the same entity, then normalizes and
 * smooths them. It turns them into per-slot weights, interpolating between sorted samples in 1D or
 * using barycentric weights over a Delaunay triangulation in 2D, and ticks one internal
 * AnimInstance per unconnected sample slot. After the tick it aligns sample times, refreshes a
 * proxy instance that stands for the whole blend in a sync group, publishes server notify
 * snapshots, computes per-slot root-motion deltas and queues notify ticks. Evaluation then samples
 * poses from those instances or from connected sampleN ports and blends them by the smoothed
 * weights. The smoothed inputs and weights link update, evaluation, child-weight, root-motion and
 * clip-timing queries, and resetBlendSpaceSmoothing clears them whenever activation changes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.util.BlendSpaceSampleTimeSync
import org.slf4j.LoggerFactory
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchContext
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimNotifyPlayerSnapshot
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceNotifyTriggerMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceAxis
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import kotlin.math.max
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.effectiveSyncMarkers
import cn.tallenia.spark_core.animation.anim.effectiveUniqueMarkerNames
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper
import net.minecraft.world.phys.Vec3
import java.util.Locale
import org.joml.Quaternionf
import kotlin.comparisons.compareBy
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment

/**
 * Blend space player node: reads and smooths the blend inputs, drives the sample animations,
 * and publishes notify snapshots for them.
 *
 * BlendSpace 混合采样节点
 *
 * 根据输入参数（x/y）动态混合多个采样动画。
 *
 * 输入:
 * - x: Float - X 轴参数（1D/2D 都使用）
 * - y: Float - Y 轴参数（仅 2D 使用，可选）
 * - weight: Float - 节点混合权重
 * - sample0, sample1, ...: PoseData - 各采样输入
 *
 * 输出:
 * - pose: PoseData - 混合后的姿态
 * - rootMotion: RootMotionData - 混合后的根运动
 */
class BlendSpacePlayerNode : NodeInstance() {
    // ==================== 内部状态 ====================

    // ── 状态 ──
    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    // 速度与平滑状态
    // 参数平滑状态
    private var smoothedX: Float? = null

    /**
     * Together with smoothedX above, this holds the normalized, smoothed input. It stays 0 for 1D
     * spaces, and it is null until the first active update after a reset; in that case onEvaluate
     * recomputes the value from the raw parameter instead.
     */
    private var smoothedY: Float? = null
    /**
     * Weights indexed by sampleIndex, sized to the definition's requiredInputCount. Once smoothed
     * they are what evaluation, computeChildWeight, notify selection, root-motion selection,
     * completion checks and clip timing all read. Null means no active update has run since the
     * last reset.
     */
    private var smoothedWeights: FloatArray? = null
    /**
     * System.nanoTime of the last locomotion trace line, which throttles that log to at most one
     * line every 250 ms.
     */
    private var lastLocomotionChainTraceNanos: Long = 0L
    /**
     * Samples in the order compute1DWeights relies on: it clamps against the first and last
     * entries and scans adjacent pairs, so they must ascend in x. It stays null for 2D spaces and
     * when initialization stops early.
     */
    private var sortedSamples1D: List<BlendSpaceSample>? = null

    // ── 三角剖分 ──
    private var triangles: List<Triangle>? = null // 2D 混合空间预计算的三角形列表

    // 子动画缓存（按需初始化）
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    /**
     * 按采样槽建立的内部动画实例；key = sampleIndex。
     * 采样端口已连接的槽位不进入 map。
     */
    private val internalAnimInstances: MutableMap<Int, AnimInstance> = mutableMapOf()

    /**
     * 按采样槽的运行时状态，与 [internalAnimInstances] 同步建立。
     */
    private val internalSampleStates: MutableMap<Int, InternalSampleState> = mutableMapOf()

    /**
     * Outputs of the internal slots evaluated in the current onEvaluate. It is cleared at the
     * start of each evaluation, so a slot that dropped out of the active set leaves no stale pose
     * behind.
     */
    private val internalSampleCache: MutableMap<Int, NodeOutput> = mutableMapOf()
    /**
     * Proxy instance that stands for the whole blend in the sync group. It is built from the
     * leading sample on demand, and clearOutputSyncInstance detaches it again.
     */
    private var outputSyncInstance: AnimInstance? = null
    /**
     * Slot the proxy was built from. If another slot leads, or that slot's animIndex differs,
     * ensureOutputSyncInstance builds a new proxy.
     */
    private var outputSyncSourceSampleIndex: Int? = null
    /**
     * Result of the latest sample time alignment. A MARKER-mode result with valid markers makes
     * its leader the proxy's source sample, and a teleport or an empty active set clears it.
     */
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    /**
     * Key of the last sprint sync trace line; an identical key is not logged again.
     */
    private var lastSprintBlendSyncTraceKey: String? = null
    /**
     * Last trace key per slot. Non-negative keys hold playback traces and keys of -sampleIndex - 1
     * hold evaluation traces, so slot 0 uses 0 and -1 and the two kinds never collide in this one
     * map.
     */
    private val lastSprintSamplePlaybackTraceByKey: MutableMap<Int, String> = mutableMapOf()

    // 播放状态
    private var playSpeed = 1f

    /**
     * Re-read every update with its current value as the default, so it keeps its state when the
     * parameter is missing. When false, samples play once, and completion and the natural exit
     * window take effect.
     */
    private var loopEnabled = true
    /**
     * Ramp duration for the lifecycle weight rising toward 1, in the same units as the update's
     * animation delta; 0 jumps straight to full weight.
     */
    private var inTransitionTime = 0f
    /**
     * Ramp duration for the lifecycle weight falling toward 0. It also opens the natural exit
     * window that far before the end of a non-looping clip.
     */
    private var outTransitionTime = 0f
    /**
     * Envelope from 0 to 1 that is only reported through blendSpaceLifecycleData; the pose and
     * root motion built in onEvaluate are not scaled by it.
     */
    private var lifecycleWeight = 0f
    /**
     * Animation time accumulated since the last lifecycle reset, reported as elapsed when it
     * exceeds the leading sample's time.
     */
    private var lifecycleElapsed = 0f
    /**
     * Recomputed on each lifecycle update: true on release, after a finished one-shot or inside
     * the natural exit window, otherwise false.
     */
    private var lifecycleExiting = false
    /**
     * Set once every active internal slot of a non-looping blend has reached its end. While it is
     * set, onUpdate no longer restarts idle instances, and only resetBlendSpaceLifecycle clears it
     * again.
     */
    private var completedOneShotPlayback = false

    /** 用于发布 clip.{tag}.* 图参数。 */
    private var clipTag: String? = null

    /**
     * Model the sample animations are loaded from. It can differ from the entity's current model
     * when the source model parameters point elsewhere.
     */
    private var sourceModelIndex: ModelIndex? = null
    /**
     * Origin of the source model, preferred by evaluateInternalSample when resolving the root bone
     * name.
     */
    private var sourceModelOrigin: OModel? = null
    /**
     * Sync group the proxy joins; null when neither spelling of the parameter names a group.
     */
    private var syncGroupName: String? = null
    /**
     * Sync settings passed on to resolveEffectiveSyncGroupBinding; they govern only the proxy,
     * since internal instances are given a null binding every update.
     */
    private var syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader = false
    /**
     * Marker-name remap pushed into every internal instance on each tick and into the proxy; it is
     * rebuilt from parameters on every playback refresh.
     */
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    /**
     * When set, pose yaw is stripped even if the controller's root-motion stripping is off; either
     * parameter spelling enables it.
     */
    private var stripRootMotionPoseYaw = false
    /**
     * Bone passed to RootMotionPoseStripper for yaw stripping; null when neither spelling names
     * one.
     */
    private var stripRootMotionPoseYawBone: String? = null
    /**
     * When true, the next active update snaps smoothed inputs and weights to their targets instead
     * of interpolating. It starts true and resetBlendSpaceSmoothing sets it again.
     */
    private var resetSmoothingOnNextActiveUpdate = true

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
        const val IMPL_ID = "blend_space_player"
    }

    /**
     * Reads playback and sync parameters, then looks up and validates the blend space and resolves
     * the source model. It precomputes the 1D order or the 2D triangulation and finally creates
     * the internal sample instances. An early return leaves blendSpaceDefinition null when the id,
     * the lookup or validation fails, so onUpdate does nothing and onEvaluate returns an empty
     * pose.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        refreshPlaybackParameters(context)

        // Each sync setting checks its snake_case key first and its camelCase key second; blank
        // strings count as absent, and a blank group name ends up null.
        syncGroupName = getStringParameter("sync_group", "", context).ifBlank {
            getStringParameter("syncGroup", "", context)
        }.ifBlank { null }

        // The second argument tells fromString whether any sync group name was found.
        syncMethod = AnimInstance.SyncMethod.fromString(
            getStringParameter("sync_method", "", context).ifBlank {
                getStringParameter("syncMethod", "", context)
            },
            syncGroupName != null
        )

        syncRole = AnimInstance.SyncRole.fromString(
            getStringParameter("sync_role", "", context).ifBlank {
                getStringParameter("syncRole", "CAN_BE_LEADER", context)
            }
        )

        // Both spellings are read and OR-ed, so either one can enable the option.
        overridePositionAsLeader = getBoolParameter("override_position_as_leader", false, context) ||
            getBoolParameter("overridePositionAsLeader", false, context)
        refreshSyncMarkerNameRemap(context)

        val blendSpaceId = getStringParameter("blendSpaceId", "", context)
            .ifBlank { getStringParameter("blend_space_id", "", context) }

        // The id key order is camelCase first, then snake_case.
        if (blendSpaceId.isBlank()) {
            logger.error("BlendSpacePlayerNode 缺少 blendSpaceId/blend_space_id 参数")
            return
        }

        val definition = context.graphDefinition.findBlendSpace(blendSpaceId)
        if (definition == null) {
            // Joins all blend space ids of the graph for the error message, or a placeholder when
            // the graph has none.
            val availableText = context.graphDefinition.blendSpaces
                .joinToString(",") { it.id }
                .ifBlank { "<空>" }
            logger.error(
                "BlendSpacePlayerNode {}: 找不到混合空间 '{}' graph={} available=[{}]",
                this.definition.id,
                blendSpaceId,
                context.graphDefinition.id,
                availableText
            )
            return
        }

        // Every diagnostic is logged. Messages carrying the severe prefix are logged as errors and
        // the rest as warnings.
        val diagnostics = definition.validate()
        if (diagnostics.isNotEmpty()) {
            diagnostics.forEach { message ->
                if (message.startsWith("[严重]")) {
                    logger.error("BlendSpace 定义校验失败: {} -> {}", definition.id, message)
                } else {
                    logger.warn("BlendSpace 定义校验警告: {} -> {}", definition.id, message)
                }
            }
            // Any severe diagnostic aborts initialization; warnings alone do not
            if (diagnostics.any { it.startsWith("[严重]") }) {
                return
            }
        }

        blendSpaceDefinition = definition
        // sampleIndex is the slot number shared by the weight array, the sampleN ports and the
        // internal instance maps, and it need not equal the sample's position in the list. With
        // duplicate sampleIndex values, associateBy keeps the last sample.
        sampleByIndex = definition.samples.associateBy { sample -> sample.sampleIndex }

        // Returning here leaves the definition and sample map set, but builds no 1D order, no
        // triangulation and no instances. 1D weights then stay all zero, 2D weights fall back to
        // the nearest sample, and only connected sampleN ports can supply poses.
        val resolvedSourceModel = resolveSourceModel(context)
        if (resolvedSourceModel == null) {
            return
        }

        if (definition.is1D) {
            sortedSamples1D = definition.getSortedSamples()
        } else {
            // The triangulation is built once. Fewer than three samples yield an empty list, which
            // sends compute2DWeights straight to the boundary fallback.
            triangles = buildDelaunayTriangulation(definition.samples)
        }

        initializeInternalAnimInstances(context, definition)

        // Must follow instance creation, because the initial value is the longest internal clip
        // length.
        publishInitialClipTimeRemaining()

        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceInit] node={} graph={} blendSpace={} type={} samples={} internalSamples={}",
                definition.id,
                context.graphDefinition.id,
                definition.id,
                definition.type,
                definition.sampleCount,
                internalAnimInstances.keys.sorted()
            )
        }
    }

    /**
     * Takes index, path and type from the first non-blank of several parameter spellings and
     * passes them, with the current model index, to resolveClipSourceModelIndex. On success it
     * stores the index and its origin: the live model origin when the index equals the current
     * model, OModel.getOrEmpty otherwise. On failure it logs the resolver's error and returns
     * null.
     */
    private fun resolveSourceModel(context: GraphContext): ModelIndex? {
        val currentModelIndex = context.modelController.model?.index
        val modelIndexText = firstNonBlankStringParameter(
            context,
            "sourceModelIndex",
            "source_model_index"
        )
        val modelPathText = firstNonBlankStringParameter(
            context,
            "sourceModelPath",
            "source_model_path",
            "modelPath",
            "model_path"
        )
        val modelTypeText = firstNonBlankStringParameter(
            context,
            "sourceModelType",
            "source_model_type",
            "modelType",
            "model_type"
        )
        val resolved = resolveClipSourceModelIndex(
            modelIndexText,
            modelPathText,
            modelTypeText,
            currentModelIndex
        )

        val resolvedModelIndex = resolved.modelIndex
        if (resolvedModelIndex == null) {
            logger.error("BlendSpacePlayerNode ${definition.id}: ${resolved.error ?: "无法获取ModelIndex"}")
            return null
        }

        sourceModelIndex = resolvedModelIndex
        sourceModelOrigin = if (resolvedModelIndex == currentModelIndex) {
            context.modelController.model?.origin
        } else {
            OModel.getOrEmpty(resolvedModelIndex)
        }
        return resolvedModelIndex
    }

    /**
     * Reads the names lazily in argument order and stops at the first non-blank value. It returns
     * null when every name is blank or unset.
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? {
        return names.asSequence()
            .map { getStringParameter(it, "", context) }
            .firstOrNull { it.isNotBlank() }
    }

    /**
     * Per-frame driver. Inactive nodes reset lifecycle and smoothing, drop the proxy, publish
     * inactive snapshots and zero instance weights. Active non-REUSE updates smooth inputs and
     * weights, tick every internal instance, update completion and lifecycle, align times, refresh
     * the proxy and publish snapshots, then compute root motion, queue notify ticks and publish
     * clip timing. The order matters: snapshots read the weights and proxy set before them, and
     * root motion reads times after alignment.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext ?: return
        val definition = blendSpaceDefinition ?: return

        refreshPlaybackParameters(graphContext)
        // Runs before the active check. Every internal instance is refreshed with a null binding,
        // so only the proxy set up later in refreshOutputSyncInstance receives the resolved
        // binding.
        clearInternalSyncGroupBindings(graphContext)

        if (!isActive) {
            resetBlendSpaceLifecycle()
            resetBlendSpaceSmoothing()
            clearOutputSyncInstance()
            val effectiveSpeed = 0f
            publishBlendSpaceNotifySnapshots(
                updateContext = context,
                graphContext = graphContext,
                definition = definition,
                effectiveSpeed = effectiveSpeed,
                notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphContext, definition),
                notifyTriggerMode = resolveNotifyTriggerMode(graphContext, definition),
                forceInactive = true,
                syncOwnerInstance = null
            )
            // Instances keep their time and state while inactive; only onDeactivate force-resets
            // them.
            clearInternalInstanceWeights()
            return
        }
        // REUSE updates keep the previous weights and instance times untouched; the inactive
        // branch above still runs in REUSE mode.
        if (context.updateMode == GraphUpdateMode.REUSE) return

        // 获取输入参数（支持 2D）
        val preview = getClientBlendSpacePreview(definition.id)
        val previewTarget = graphContext.animatable.animatable
        val previewEntityId = (previewTarget as? Entity)?.id
        val canUsePreview = preview != null && previewEntityId != null && preview.entityId == previewEntityId

        val rawX = if (canUsePreview) preview.x else getFloatParameter("x", 0f, graphContext)
        val rawY = if (definition.is2D()) {
            if (canUsePreview) preview.y else getFloatParameter("y", 0f, graphContext)
        } else {
            0f
        }
        // The axis normalizes raw values into blend space coordinates; 1D spaces have no axisY and
        // use y = 0.
        val x = definition.axisX.normalizeInput(rawX)
        val y = definition.axisY?.normalizeInput(rawY) ?: 0f

        // 平滑速度
        var targetWeights: FloatArray
        // Right after activation or a reset the smoothed inputs equal their targets and the
        // weights are a copy of the target weights, so the first active frame shows the correct
        // blend instead of easing in from stale or empty values.
        if (resetSmoothingOnNextActiveUpdate) {
            // 优化混合系统中重新激活时，避免从旧值插值到新值
            smoothedX = x
            smoothedY = if (definition.is2D()) y else 0f
            targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = targetWeights.copyOf()
            resetSmoothingOnNextActiveUpdate = false
        } else {
            // Otherwise the inputs ease toward their targets over inputSmoothTime, and the weights
            // are passed to smoothWeights with the definition's interpolation speed. Teleports
            // snap both.
            smoothedX = smoothParameter(context, smoothedX, x, definition.inputSmoothTime, definition.axisX)
            smoothedY = if (definition.is2D()) smoothParameter(context, smoothedY, y, definition.inputSmoothTime, definition.axisY) else 0f
            targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = smoothWeights(context, targetWeights, definition.effectiveTargetWeightInterpolationSpeedPerSec)
        }
        // Locomotion tracing applies only to ids starting with player_move, needs the runtime
        // diagnostics switch and info logging, and is throttled to one line per 250 ms.
        if (
            definition.id.startsWith("player_move") &&
            SparkRuntimeDiagnostics.playerInputTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val nowNanos = System.nanoTime()
            if (nowNanos - lastLocomotionChainTraceNanos >= 250_000_000L) {
                lastLocomotionChainTraceNanos = nowNanos
                val currentWeights = smoothedWeights ?: FloatArray(0)
                // Lists up to four non-zero weights, heaviest first, labelled with the sample's
                // animation name or sampleN, or "none" when nothing carries weight.
                val activeSamples = currentWeights.indices
                    .asSequence()
                    .filter { index -> currentWeights[index] > 0f }
                    .sortedByDescending { index -> currentWeights[index] }
                    .take(4)
                    .joinToString(",") { index ->
                        "${definition.samples.getOrNull(index)?.animation ?: "sample$index"}=${currentWeights[index]}"
                    }
                    .ifBlank { "none" }
                logger.info(
                    "[LocomotionChainTrace] stage=blend_space graph={} node={} blendSpace={} rawX={} rawY={} normalizedX={} normalizedY={} smoothedX={} smoothedY={} samples={}",
                    graphContext.graphDefinition.id,
                    this.definition.id,
                    definition.id,
                    rawX,
                    rawY,
                    x,
                    y,
                    smoothedX,
                    smoothedY,
                    activeSamples
                )
            }
        }

        // Combined speed is the controller's overall speed times the state machine play rate, e.g.
        // 1.0 × 0.5 = 0.5. It drives physTick and the snapshot rate, while playSpeed is set on
        // each instance separately.
        val overallSpeed = graphContext.animController.getOverallSpeed()
        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphContext)
        val effectiveSpeed = overallSpeed * stateMachinePlayRate
        val notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphContext, definition)
        val notifyTriggerMode = resolveNotifyTriggerMode(graphContext, definition)

        // The node weight is clamped to 0..1 before it scales sample playback weights and the
        // proxy.
        val nodeWeight = weight.coerceIn(0f, 1f)
        val effectiveWeights = smoothedWeights
        // Fast path for forced updates at near-zero weight that are neither a restart nor a
        // release. Instances get zero playback weight and are not ticked, but completion,
        // lifecycle, previous-time bookkeeping and clip timing (at rate 0) still update. No
        // snapshots or notifies are produced.
        if (nodeWeight <= 0.001f && context.forceUpdate && !context.playbackRestart && !context.playbackRelease) {
            internalAnimInstances.values.forEach { animInstance ->
                animInstance.setGraphPlaybackWeight(0f)
            }
            clearOutputSyncInstance()
            updateBlendSpaceCompletion(effectiveWeights)
            updateBlendSpaceLifecycleWeight(context)
            syncZeroWeightSampleTimes()
            publishClipTiming(0f)
            return
        }

        // 更新所有子动画（root motion 随后单独更新）
        internalAnimInstances.forEach { (sampleIndex, animInstance) ->
            if (animInstance.state == AnimState.IDLE && !completedOneShotPlayback) {
                // Idle instances restart by themselves unless the one-shot blend has already
                // finished, so a completed once-playback stays stopped until the lifecycle is
                // reset.
                animInstance.start()
            }
            // The time and state before the tick are kept only for the sprint playback trace.
            val previousTime = animInstance.typedTime
            val previousState = animInstance.state
            animInstance.setSpeed(playSpeed)
            // Speed, loop mode and marker remap are pushed every tick, so parameter changes reach
            // running instances.
            animInstance.setLoopOverride(if (loopEnabled) Loop.TRUE else Loop.ONCE)
            animInstance.setSyncMarkerNameRemap(syncMarkerNameRemap)
            // The slot weight is the smoothed weight at sampleIndex clamped to 0..1, or 0 when the
            // slot lies past the array. The playback weight is that times the node weight, e.g.
            // 0.6 × 0.5 = 0.3.
            val sampleWeight = effectiveWeights?.getOrNull(sampleIndex)?.coerceIn(0f, 1f) ?: 0f
            animInstance.setGraphPlaybackWeight(sampleWeight * nodeWeight)

            // selfDriving is forced false only for this physTick and then restored. Instances are
            // created with it true, and the proxy ticks with it true instead.
            val previousSelfDriving = animInstance.selfDriving
            animInstance.selfDriving = false
            animInstance.physTick(effectiveSpeed, context.animationDeltaTime)
            animInstance.selfDriving = previousSelfDriving
            traceSprintSamplePlayback(
                sampleIndex = sampleIndex,
                instance = animInstance,
                beforeState = previousState,
                beforeTimeTicks = previousTime,
                sampleWeight = sampleWeight,
                nodeWeight = nodeWeight,
                effectiveSpeed = effectiveSpeed,
                animationDeltaTime = context.animationDeltaTime
            )
        }
        // Completion and lifecycle run after every instance has advanced, so this frame's times
        // decide them.
        updateBlendSpaceCompletion(effectiveWeights)
        updateBlendSpaceLifecycleWeight(context)
        // Alignment sees the freshly ticked times. On a teleport it clears the per-slot
        // root-motion state instead, so no delta spans the jump.
        alignInternalSamplesAfterTick(context.isTeleporting)
        // Needs the alignment result just stored, because a marker leader decides which sample the
        // proxy follows.
        val outputSyncInstance = refreshOutputSyncInstance(
            context = graphContext,
            animationDeltaTime = context.animationDeltaTime,
            nodeWeight = nodeWeight
        )
        // 在排队 notify 激活之前发布快照
        publishBlendSpaceNotifySnapshots(
            updateContext = context,
            graphContext = graphContext,
            definition = definition,
            effectiveSpeed = effectiveSpeed,
            notifyTriggerWeightThreshold = notifyTriggerWeightThreshold,
            notifyTriggerMode = notifyTriggerMode,
            forceInactive = false,
            syncOwnerInstance = outputSyncInstance
        )
        // Runs after alignment, so a time moved backwards by the sync is measured by
        // updateInternalSampleRootMotion as a loop wrap.
        internalAnimInstances.forEach { (sampleIndex, animInstance) ->
            updateInternalSampleRootMotion(sampleIndex, animInstance, graphContext)
        }
        // 与 publishBlendSpaceNotifySnapshots 共用同一选择函数
        val sampleIndicesToActivate: Iterable<Int> = selectBlendSpaceNotifySampleIndices(
            smoothedWeights,
            internalAnimInstances.keys,
            notifyTriggerMode,
            notifyTriggerWeightThreshold
        )
        sampleIndicesToActivate.forEach { sampleIndex ->
            val animInstance = internalAnimInstances[sampleIndex] ?: return@forEach
            val sampleName = (sampleByIndex?.get(sampleIndex)?.animation ?: "").ifBlank { "sample$sampleIndex" }
            // The tick is wrapped in a closure for deferGraphNotifyTick, so the notifies are
            // dispatched when the controller runs it. The trigger weight is read from the instance
            // at that moment, not at queue time.
            val notifyTick = {
                animInstance.tick(
                    context.notifyContext,
                    AnimNotifyDispatchContext(
                        source = AnimNotifyDispatchSource.QUEUED_BLENDSPACE,
                        triggerWeight = animInstance.currentWeight,
                        triggerWeightThreshold = notifyTriggerWeightThreshold,
                        sampleSource = sampleName,
                        branching = false
                    )
                )
            }
            graphContext.animController.deferGraphNotifyTick(notifyTick)
        }
        // Reaching here at near-zero forced weight means a restart or release bypassed the fast
        // path; the previous times are resynced the same way.
        if (context.forceUpdate && nodeWeight <= 0.001f) {
            syncZeroWeightSampleTimes()
        }

        // The timing uses the same combined speed as the sample ticks.
        publishClipTiming(effectiveSpeed)
    }

    /**
     * Sends one AnimNotifyPlayerSnapshot per chosen internal slot to the anim controller, on the
     * server only. With forceInactive every internal slot is sent with trigger weight 0 and active
     * false, marking all samples stopped. Otherwise only the slots picked by
     * selectBlendSpaceNotifySampleIndices are sent.
     */
    private fun publishBlendSpaceNotifySnapshots(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        definition: BlendSpaceDefinition,
        effectiveSpeed: Float,
        notifyTriggerWeightThreshold: Float,
        notifyTriggerMode: BlendSpaceNotifyTriggerMode,
        forceInactive: Boolean,
        syncOwnerInstance: AnimInstance?
    ) {
        val level = graphContext.animatable.animLevel ?: return
        // Client levels publish nothing; a missing level or sample map also ends the call.
        if (level.isClientSide) return
        val samples = sampleByIndex ?: return
        val sampleIndices = if (forceInactive) {
            internalAnimInstances.keys
        } else {
            selectBlendSpaceNotifySampleIndices(
                smoothedWeights,
                internalAnimInstances.keys,
                notifyTriggerMode,
                notifyTriggerWeightThreshold
            )
        }
        sampleIndices.forEach { sampleIndex ->
            val animInstance = internalAnimInstances[sampleIndex] ?: return@forEach
            val sample = samples[sampleIndex]
            val sampleName = sample?.animation?.ifBlank { "sample$sampleIndex" } ?: "sample$sampleIndex"
            // The rate is instance speed times combined speed, e.g. 1.2 × 0.5 = 0.6. NaN, infinite
            // or negative rates are reported as 0, which also marks the snapshot inactive.
            val rawSpeed = animInstance.speed * effectiveSpeed
            val negotiatedSpeed = if (rawSpeed.isFinite() && rawSpeed >= 0f) rawSpeed else 0f
            // When a proxy exists, notify generation is decided for the proxy, so every sample
            // follows the group's decision; without one each sample decides for itself.
            val notifyOwnerInstance = syncOwnerInstance ?: animInstance
            val sampleGeneratesNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(notifyOwnerInstance)
            AnimNotifyPlayerSnapshot(
                playerKey = "${graphInstance.definition.id}:${definition.id}:${this.definition.id}:$sampleIndex",
                source = AnimNotifyDispatchSource.QUEUED_BLENDSPACE,
                animIndex = animInstance.animIndex,
                animationLength = animInstance.maxLength,
                loop = animInstance.effectiveLoop,
                requestToken = null,
                rawTime = animInstance.time,
                sampleTime = animInstance.typedTime,
                playRate = negotiatedSpeed,
                triggerWeight = if (!forceInactive) animInstance.currentWeight.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f else 0f,
                triggerWeightThreshold = notifyTriggerWeightThreshold,
                sampleSource = sampleName,
                nodeId = this.definition.id,
                active = !forceInactive && negotiatedSpeed > 0f,
                notifies = animInstance.registeredNotifiesSnapshot(),
                notifyContext = updateContext.notifyContext,
                publishedGameTime = level.gameTime,
                ownerInstance = animInstance,
                syncOwnerInstance = syncOwnerInstance,
                generateNotifies = sampleGeneratesNotifies
            ).also(graphContext.animController::publishServerAnimNotifyPlayer)
        }
    }

    /**
     * REUSE updates run at rate 0. Without a state machine id the rate is 1. Otherwise the
     * machine-scoped graph parameter wins, then the shared one, then 1. String values such as
     * "0.5" are accepted, while negative or non-finite values fall through to the next source.
     */
    private fun resolveStateMachinePlayRate(context: UpdateContext, graphContext: GraphContext): Float {
        if (context.updateMode == GraphUpdateMode.REUSE) return 0f
        val stateMachineId = context.notifyContext?.stateMachineId?.takeIf { it.isNotBlank() } ?: return 1f
        val scoped = "stateMachine.playRate.$stateMachineId"
        return readPlayRate(graphContext.getGraphParameter(scoped))
            ?: readPlayRate(graphContext.getGraphParameter("stateMachine.playRate"))
            ?: 1f
    }

    private fun resolveNotifyTriggerWeightThreshold(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): Float {
        // 节点参数 notifyTriggerWeightThreshold 优先，其次 notify_trigger_weight_threshold，
        // 最后回退到 BlendSpace 定义的 triggerWeightThreshold；非有限或负值时使用 0.001。
        val emitterOverride = getFloatParameter("notifyTriggerWeightThreshold", Float.NaN, context)
            .takeIf { it.isFinite() }
        val surface = emitterOverride
            ?: getFloatParameter("notify_trigger_weight_threshold", Float.NaN, context)
                .takeIf { it.isFinite() }
        // A value from either node parameter wins as soon as it is finite, even if negative: a
        // node parameter of -1 is chosen over the definition, fails the non-negative test and
        // yields 0.001.
        return (surface ?: definition.triggerWeightThreshold)
            .takeIf { it.isFinite() && it >= 0f } ?: 0.001f
    }

    // 节点参数覆盖优先，否则使用定义中的 Notify 触发模式
    private fun resolveNotifyTriggerMode(
        context: GraphContext,
        definition: BlendSpaceDefinition,
    ): BlendSpaceNotifyTriggerMode {
        // Blank values in both spellings defer to the definition; non-blank text goes through
        // BlendSpaceNotifyTriggerMode.fromString.
        val nodeOverride = getStringParameter("notifyTriggerMode", "", context)
            .ifBlank { getStringParameter("notify_trigger_mode", "", context) }
            .takeIf { it.isNotBlank() }
            ?.let(BlendSpaceNotifyTriggerMode::fromString)
        return nodeOverride ?: definition.notifyTriggerMode
    }

    // 解析播放速率，仅接受有限且非负的值
    private fun readPlayRate(value: Any?): Float? {
        // Any other type, null included, yields null so the caller tries its next source.
        val rate = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        return rate?.takeIf { it.isFinite() && it >= 0f }
    }

    // 将活跃内部采样的上一帧时间同步为当前动画时间
    private fun syncZeroWeightSampleTimes() {
        val weights = smoothedWeights ?: return
        selectActiveInternalSampleIndices(weights, internalAnimInstances.keys).forEach { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@forEach
            val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
            state.prevAnimTime = instance.typedTime
            state.hasInitializedTime = true
        }
    }

    // ==================== 核心求值 ====================

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (weight <= 0.001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return cachedOutput ?: NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        return super.onUpdateEvaluate(context, updateContext)
    }

    /**
     * Uses the smoothed inputs and weights when they exist, else recomputes them from parameters.
     * It samples only the active internal slots, gives a connected sampleN input precedence over
     * the internal result, and blends the poses and root motions of slots above 0.001. Finally it
     * strips root motion from the pose as configured and attaches metadata and lifecycle data.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val definition = blendSpaceDefinition
        if (definition == null) {
            logger.warn("BlendSpacePlayerNode 未初始化，返回空姿态")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        val previewClient = getClientBlendSpacePreview(definition.id)
        val hasPreviewClient = previewClient != null &&
            (context.animatable.animatable as? Entity)?.id == previewClient.entityId

        // 获取输入参数（优先使用平滑值）
        val x = smoothedX ?: definition.axisX.normalizeInput(
            if (hasPreviewClient) {
                previewClient.x
            } else {
                getFloatParameter("x", 0f, context)
            },
        )
        val y = smoothedY ?: definition.axisY?.normalizeInput(
            if (definition.is2D()) {
                if (hasPreviewClient) {
                    previewClient.y
                } else {
                    getFloatParameter("y", 0f, context)
                }
            } else 0f,
        ) ?: 0f

        // 计算采样动画权重（优先使用平滑权重）
        val weights = measureEvaluateStage("weights") {
            smoothedWeights ?: computeWeights(x, y)
        }
        // Slots outside the active selection are not sampled this frame; their lastPose from an
        // earlier evaluation is kept.
        val activeInternalSampleIndices = selectActiveInternalSampleIndices(
            weights,
            internalAnimInstances.keys,
        )
        measureEvaluateStage("internalSamples") {
            internalSampleCache.clear()
            activeInternalSampleIndices.forEach { sampleIndex ->
                val instance = internalAnimInstances[sampleIndex] ?: return@forEach
                internalSampleCache[sampleIndex] = evaluateInternalSample(sampleIndex, instance, context)
            }
        }

        // 收集各采样动画的姿态
        val poses = mutableListOf<Pair<PoseData, Float>>()
        val rootMotions = mutableListOf<Pair<RootMotionData, Float>>()

        // Weight index, sampleN port and cache key all use the same slot number. A connected slot
        // never has an internal instance, so at most one of the two sources exists per slot.
        weights.forEachIndexed { index, w ->
            if (w > 0.001f) {
                val sampleOutput = getInputOrNull("sample$index") ?: internalSampleCache[index]
                sampleOutput?.pose?.let { poses.add(it to w) }
                sampleOutput?.rootMotion?.let { rootMotions.add(it to w) }
            }
        }

        // 权重混合姿态（仅在有权重的采样之间）
        val blendedPose = measureEvaluateStage("blendPose") {
            when {
                poses.isEmpty() -> PoseData.empty()
                poses.size == 1 -> poses[0].first
                else -> blendPoses(poses)
            }
        }
        val blendedRootMotion = measureEvaluateStage("blendRootMotion") {
            when {
                rootMotions.isEmpty() -> RootMotionData.ZERO
                rootMotions.size == 1 -> rootMotions[0].first
                else -> blendRootMotions(rootMotions)
            }
        }
        // The copy replaces the sampled pose's metadata, such as the per-sample animationName,
        // with blend data in which active weights are listed as "index:weight" strings for slots
        // above 0.001.
        val normalizedPose = measureEvaluateStage("finalStripRootMotion") {
            stripRootMotionPoseIfNeeded(blendedPose, context).copy(
                metadata = mapOf(
                    "blendSpaceId" to definition.id,
                    "x" to x,
                    "y" to y,
                    "activeWeights" to weights.toList().mapIndexedNotNull { index, weight ->
                        if (weight > 0.001f) "$index:$weight" else null
                    },
                ),
            )
        }

        val lifecycle = blendSpaceLifecycleData(definition)

        // Lifecycle fields travel as a map in anyValue, next to the pose and root motion.
        return NodeOutput(
            pose = normalizedPose,
            rootMotion = blendedRootMotion,
        ).copy(anyValue = lifecycle.toMap())
    }

    /**
     * Resets lifecycle and smoothing so the next active update snaps, and starts idle instances;
     * instances already running keep their time.
     */
    override fun onActivate() {
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        internalAnimInstances.values.forEach { instance ->
            if (instance.state == AnimState.IDLE) {
                instance.start()
            }
        }
    }

    /**
     * Drops the proxy, force-resets every internal instance and clears per-slot root-motion
     * bookkeeping, so a later activation starts the samples from scratch. lastPose is kept for
     * fallbacks.
     */
    override fun onDeactivate() {
        clearOutputSyncInstance()
        internalAnimInstances.values.forEach { instance ->
            instance.forceReset()
        }
        internalSampleStates.values.forEach { state ->
            state.prevAnimTime = 0f
            state.hasInitializedTime = false
            state.lastRootMotion = RootMotionData.ZERO
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    /**
     * Publishes inactive snapshots for every internal slot at rate 0, then resets state and zeroes
     * playback weights, matching the inactive branch of onUpdate.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        val latestDefinition = blendSpaceDefinition
        val graphContext = context.graphContext
        if (graphContext != null && latestDefinition != null) {
            publishBlendSpaceNotifySnapshots(
                context,
                graphContext,
                latestDefinition,
                0f,
                resolveNotifyTriggerWeightThreshold(graphContext, latestDefinition),
                resolveNotifyTriggerMode(graphContext, latestDefinition),
                true,
                null,
            )
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        clearOutputSyncInstance()
        clearInternalInstanceWeights()
    }

    /**
     * Unregisters each internal instance from external sync groups before clearing the maps, so
     * none stays registered with its holder's controller.
     */
    override fun onDestroy() {
        clearOutputSyncInstance()
        internalAnimInstances.values.forEach { it.holder.animController.unregisterExternalSyncGroupInstance(it) }
        internalAnimInstances.clear()
        internalSampleStates.clear()
        internalSampleCache.clear()
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    /**
     * Returns only the internal instance with the strictly highest smoothed weight. Ties keep the
     * lower slot, slots without an internal instance are skipped, and missing, empty or all-zero
     * weights give an empty list.
     */
    override fun getAnimInstancesForRootMotion(): Collection<AnimInstance> {
        // BlendSpace 混合多个采样的根运动，应让权重最大的采样驱动
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        // 找到权重最大的采样 index
        var bestIndex = -1
        var bestWeight = 0f
        for (i in weights.indices) {
            if (weights[i] > bestWeight && internalAnimInstances.containsKey(i)) {
                bestWeight = weights[i]
                bestIndex = i
            }
        }
        return internalAnimInstances[bestIndex]?.let { listOf(it) } ?: emptyList()
    }

    // ==================== BlendSpace 权重计算 ====================

    private fun computeWeights(x: Float, y: Float): FloatArray {
        // The array length is requiredInputCount and the index is sampleIndex. Without a
        // definition the array is empty, and slots no rule sets stay 0, e.g. every weight of a 1D
        // space without sorted samples.
        val def = blendSpaceDefinition ?: return FloatArray(0)
        val size = def.requiredInputCount
        val weights = FloatArray(size)

        if (def.is1D()) {
            compute1DWeights(x, weights)
        } else {
            compute2DWeights(x, y, weights)
        }

        return weights
    }

    /**
     * 1D 混合空间权重计算：
     * - 两端外推：直接钳到端点
     * - 内插：相邻两个点之间
     */
    private fun compute1DWeights(x: Float, weights: FloatArray) {
        // Example with samples at x = 0, 1, 3: input 2 lies between 1 and 3, so alpha = (2 − 1) /
        // 2 = 0.5 and both get 0.5. Input −4 clamps to the first sample at weight 1, and input 5
        // clamps to the last.
        val samples = sortedSamples1D ?: return
        if (samples.isEmpty()) return

        // 两端外推：钳到端点
        if (x <= samples.first().x) {
            val s = samples.first()
            // Samples whose slot lies outside the weight array are skipped and contribute nothing.
            if (s.sampleIndex in weights.indices) weights[s.sampleIndex] = 1.0f
            return
        }
        if (x >= samples.last().x) {
            val s = samples.last()
            if (s.sampleIndex in weights.indices) weights[s.sampleIndex] = 1.0f
            return
        }

        // 内插：只在相邻两个点之间
        for (i in 0 until samples.size - 1) {
            val s1 = samples[i]
            val s2 = samples[i + 1]
            if (x >= s1.x && x <= s2.x) {
                val range = s2.x - s1.x
                // Samples closer together than 0.001 give alpha 0, so the lower sample takes all
                // the weight.
                val alpha = if (range > 1e-3f) (x - s1.x) / range else 0.0f
                if (s1.sampleIndex in weights.indices) weights[s1.sampleIndex] = 1.0f - alpha
                if (s2.sampleIndex in weights.indices) weights[s2.sampleIndex] = alpha
                return
            }
        }
    }

    /**
     * 2D 权重计算：重心坐标 + 边界投影
     */
    private fun compute2DWeights(x: Float, y: Float, weights: FloatArray) {
        // Uses the first triangle whose barycentric coordinates are valid for the point; later
        // triangles are not checked. Points outside every triangle, or a missing or empty
        // triangulation, go to computeBoundaryWeights.
        val precomputedTriangles = triangles
        val definition = blendSpaceDefinition
        if (precomputedTriangles.isNullOrEmpty() || definition == null) {
            computeBoundaryWeights(x, y, weights)
            return
        }

        for (tri in precomputedTriangles) {
            val barycentric = tri.computeBarycentricCoordinates(x, y)
            if (barycentric != null && barycentric.isValid()) {
                val clamped = barycentric.clampAndNormalize()
                // Triangle vertices store positions in definition.samples and are translated to
                // sampleIndex here. Super-triangle vertices never appear, because
                // buildDelaunayTriangulation drops those triangles.
                val s0 = definition.samples.getOrNull(tri.listIndex0)
                val s1 = definition.samples.getOrNull(tri.listIndex1)
                val s2 = definition.samples.getOrNull(tri.listIndex2)
                // The weights are added, so two vertices sharing a sampleIndex sum up before
                // normalization.
                if (s0 != null && s0.sampleIndex in weights.indices) weights[s0.sampleIndex] += clamped.u
                if (s1 != null && s1.sampleIndex in weights.indices) weights[s1.sampleIndex] += clamped.v
                if (s2 != null && s2.sampleIndex in weights.indices) weights[s2.sampleIndex] += clamped.w
                normalizeWeights(weights)
                return
            }
        }
        computeBoundaryWeights(x, y, weights)
    }

    /**
     * 边界处理：找到最近边/点进行投影
     */
    private fun computeBoundaryWeights(x: Float, y: Float, weights: FloatArray) {
        // Projects the point onto the nearest triangle edge and uses that projection's barycentric
        // weights. Distances within 1e-4 count as ties, won by the triangle with the smaller
        // lowest sampleIndex. Without usable triangles the nearest single sample gets weight 1,
        // again with ties going to the lower sampleIndex.
        val precomputedTriangles = triangles
        val definition = blendSpaceDefinition ?: return
        if (definition.samples.isEmpty()) return

        if (!precomputedTriangles.isNullOrEmpty()) {
            var bestDist = Float.MAX_VALUE
            var bestWeights: FloatArray? = null
            // Tie-breaker for equal distances, so the winner does not depend on triangle order
            // alone.
            var bestMinSampleIndex = Int.MAX_VALUE

            for (tri in precomputedTriangles) {
                val result = tri.projectToNearestEdge(x, y) ?: continue
                val projectionBary = result.first
                val dist = result.second.toFloat()

                val s0 = definition.samples.getOrNull(tri.listIndex0)
                val s1 = definition.samples.getOrNull(tri.listIndex1)
                val s2 = definition.samples.getOrNull(tri.listIndex2)
                val minSampleIndex = listOfNotNull(s0, s1, s2).minOfOrNull { it.sampleIndex } ?: Int.MAX_VALUE

                val isBetter = dist < bestDist - 1e-4f ||
                    (kotlin.math.abs(dist - bestDist) < 1e-4f && minSampleIndex < bestMinSampleIndex)

                if (isBetter) {
                    bestDist = dist
                    bestMinSampleIndex = minSampleIndex
                    // Each candidate gets a fresh array, so a later winner leaves no partial
                    // weights from an earlier one.
                    val newWeights = FloatArray(weights.size)
                    val clamped = projectionBary.clampAndNormalize()
                    if (s0 != null && s0.sampleIndex in newWeights.indices) newWeights[s0.sampleIndex] += clamped.u
                    if (s1 != null && s1.sampleIndex in newWeights.indices) newWeights[s1.sampleIndex] += clamped.v
                    if (s2 != null && s2.sampleIndex in newWeights.indices) newWeights[s2.sampleIndex] += clamped.w
                    bestWeights = newWeights
                }
            }

            if (bestWeights != null) {
                for (i in weights.indices) weights[i] = bestWeights!![i]
                normalizeWeights(weights)
                return
            }
        }

        // Reached when there are no triangles or no edge projection succeeded.
        var bestSample: BlendSpaceSample? = null
        var bestDist = Float.MAX_VALUE
        for (s in definition.samples) {
            val dist = s.distanceTo(x, y)
            val isBetter = dist < bestDist - 1e-4f ||
                (kotlin.math.abs(dist - bestDist) < 1e-4f && bestSample != null && s.sampleIndex < bestSample.sampleIndex)
            if (isBetter) {
                bestDist = dist
                bestSample = s
            }
        }
        val winningSample = bestSample
        // A winner whose slot lies outside the array leaves every weight at zero.
        if (winningSample != null && winningSample.sampleIndex in weights.indices) {
            weights[winningSample.sampleIndex] = 1.0f
        }
    }

    /**
     * Clamps negatives to 0, then divides by the sum when it exceeds 0.001, e.g. [0.2, −0.1, 0.6]
     * becomes [0.25, 0, 0.75]. A near-zero sum leaves the values unscaled.
     */
    private fun normalizeWeights(weights: FloatArray) {
        for (i in weights.indices) {
            if (weights[i] < 0.0f) weights[i] = 0.0f
        }
        val total = weights.sum()
        if (total > 1e-3f) {
            for (i in weights.indices) {
                weights[i] = weights[i] / total
            }
        }
    }

    /**
     * Moves the previous value toward the target by dt / smoothTime of the gap, capped at a full
     * step: with smoothTime 0.2 and dt 0.05, a quarter of the gap, so 0 moves to 4 toward a target
     * of 16. A zero smoothTime, a teleport or no previous value snap to the target; a non-positive
     * dt keeps the previous value.
     */
    private fun smoothParameter(
        context: UpdateContext,
        previous: Float?,
        target: Float,
        smoothTime: Float,
        axis: BlendSpaceAxis? = null,
    ): Float {
        if (smoothTime <= 0f || context.isTeleporting || previous == null) return target
        val dt = context.deltaTime
        if (dt <= 0f) return previous

        // Wrapping axes first pick the shorter way round and renormalize afterwards, so a step can
        // cross the seam.
        val adjustedTarget = if (axis != null && axis.wrapInput) {
            wrapTargetToClosest(previous, target, axis)
        } else {
            target
        }
        val alpha = (dt / kotlin.math.max(smoothTime, 1e-4f)).coerceIn(0f, 1f)
        val smoothed = previous + (adjustedTarget - previous) * alpha
        return if (axis != null && axis.wrapInput) axis.normalizeInput(smoothed) else smoothed
    }

    /**
     * Shifts the target by one full range when it lies more than half a range away. On an axis of
     * −180..180, previous 170 and target −170 give diff −340 < −180, so the target becomes 190 and
     * smoothing climbs through 180.
     */
    private fun wrapTargetToClosest(previous: Float, target: Float, axis: BlendSpaceAxis): Float {
        val rangeSize = axis.max - axis.min
        if (rangeSize <= 0f) return target

        var adjustedTarget = target
        val diff = target - previous
        val halfRange = rangeSize * 0.5f

        if (diff > halfRange) {
            adjustedTarget -= rangeSize
        } else if (diff < -halfRange) {
            adjustedTarget += rangeSize
        }
        return adjustedTarget
    }

    /**
     * Teleports snap to a copy of the target. Otherwise the result comes from
     * smoothBlendSpaceWeightsBySpeed, given the current smoothed weights, the frame delta and the
     * speed.
     */
    private fun smoothWeights(
        context: UpdateContext,
        target: FloatArray,
        speedPerSecond: Float,
    ): FloatArray {
        if (context.isTeleporting) return target.copyOf()
        return smoothBlendSpaceWeightsBySpeed(
            previous = smoothedWeights,
            target = target,
            deltaTime = context.deltaTime,
            speedPerSecond = speedPerSecond,
        )
    }

    /**
     * Folds the poses pairwise with a running weight, giving each new pose alpha = w /
     * (accumulated + w). For weights 0.5, 0.3, 0.2 the second blends in at 0.3 / 0.8 = 0.375 and
     * the third at 0.2 / 1.0 = 0.2, so each ends with its normalized share when blend interpolates
     * linearly.
     */
    private fun blendPoses(poses: List<Pair<PoseData, Float>>): PoseData {
        if (poses.isEmpty()) return PoseData.empty()
        if (poses.size == 1) return poses[0].first
        val totalWeight = poses.sumOf { it.second.toDouble() }.toFloat()
        // A near-zero total returns the first pose rather than dividing by it.
        if (totalWeight <= 1e-3f) return poses[0].first

        var result = poses[0].first
        var accumulatedWeight = poses[0].second / totalWeight
        for (i in 1 until poses.size) {
            val (pose, rawWeight) = poses[i]
            val normalizedWeight = rawWeight / totalWeight
            val alpha = normalizedWeight / (accumulatedWeight + normalizedWeight)
            result = result.blend(pose, alpha)
            accumulatedWeight += normalizedWeight
        }
        return result
    }

    /**
     * Accumulates each root motion with its raw weight, starting from IDENTITY; makeUpToFullWeight
     * then settles the total.
     */
    private fun blendRootMotions(rootMotions: List<Pair<RootMotionData, Float>>): RootMotionData {
        if (rootMotions.isEmpty()) return RootMotionData.ZERO
        if (rootMotions.size == 1) return rootMotions[0].first
        var result = RootMotionData.IDENTITY
        for ((rm, w) in rootMotions) {
            result = result.accumulateWithBlend(rm, w)
        }
        return result.makeUpToFullWeight()
    }

    /**
     * Gives an upstream sampleN port the parent weight times its smoothed slot weight, e.g. parent
     * 0.8 and slot 0.25 give 0.2. Slot weights at or below 0.001 and ports past the array give 0.
     * Non-sample ports, or a missing smoothed array, receive the parent weight unchanged.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val parentWeight = updateContext.weight
        if (parentWeight <= 0f) return 0.0f
        // targetPort 格式为 "sample0", "sample1" 等，提取索引
        val sampleIndex = if (targetPort.startsWith("sample")) {
            // "sample" followed by no digits or by junk gives −1 and is treated as a non-sample
            // port.
            targetPort.removePrefix("sample").toIntOrNull() ?: -1
        } else -1
        if (sampleIndex < 0) return parentWeight
        val smoothed = smoothedWeights ?: return parentWeight
        if (sampleIndex >= smoothed.size) return 0.0f
        val blendSpaceWeight = smoothed[sampleIndex].coerceIn(0.0f, 1.0f)
        return if (blendSpaceWeight > 1e-3f) parentWeight * blendSpaceWeight else 0.0f
    }

    /**
     * Scans every connection in the graph definition for one that targets this node's sampleN
     * port.
     */
    private fun isSamplePortConnected(sampleIndex: Int): Boolean {
        val portName = "sample$sampleIndex"
        return graphInstance.definition.connections.any { connection ->
            connection.targetNode == id && connection.targetPort == portName
        }
    }

    /**
     * Re-read on every update, so parameter changes take effect while playing. playSpeed is taken
     * from the camelCase key whenever it is finite: −2 is chosen, then rejected as negative,
     * giving 1.0 without consulting play_speed.
     */
    private fun refreshPlaybackParameters(context: GraphContext) {
        val rawPlaySpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        playSpeed = rawPlaySpeed.takeIf { it.isFinite() && it >= 0f } ?: 1.0f
        loopEnabled = getBoolParameter("loop", loopEnabled, context)
        // Unlike playSpeed, a negative or missing camelCase value falls through to the snake_case
        // key, which is clamped at 0.
        inTransitionTime = getFloatParameter("inTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("in_transition_time", 0f, context).coerceAtLeast(0f)
        outTransitionTime = getFloatParameter("outTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("out_transition_time", 0f, context).coerceAtLeast(0f)
        refreshSyncMarkerNameRemap(context)
        clipTag = getStringParameter("clipTag", "", context).ifBlank {
            getStringParameter("clip_tag", "", context)
        }.ifBlank { null }
        // Either spelling enables yaw stripping; blank bone names end up null.
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .ifBlank { null }
    }

    /**
     * 根运动输出策略：**始终透传，不做平面缩放。**
     */
    private fun applyRootMotionPlanarScale(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion
    }

    /**
     * Removes the sourceAnimation reference from the root motion handed to the graph; the motion
     * values are unchanged.
     */
    private fun filterRootMotion(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion.copy(sourceAnimation = null)
    }

    /** 预写入 clip.{tag}.timeRemaining（最长采样槽时长）。 */
    private fun publishInitialClipTimeRemaining() {
        // Needs a clip tag and at least one internal instance. The longest clip length is written
        // because no sample has played yet, and setParameter failures are only logged at debug
        // level.
        val tag = clipTag ?: return
        val maxLen = internalAnimInstances.values.map { it.maxLength }.maxOrNull() ?: return
        try {
            graphInstance.setParameter("clip.$tag.timeRemaining", maxLen)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode {}: 预写入 clip.{}.timeRemaining 失败", definition.id, tag, e)
        }
    }

    /** 发布 clip.{tag}.timeRemaining / playRate（选主 sub-instance，速度相乘）。 */
    private fun publishClipTiming(effectiveSpeed: Float) {
        // Takes the heaviest internal instance. Time remaining is length minus time, floored at 0,
        // e.g. 40 − 25 = 15. The play rate is instance speed times the combined speed, with 1
        // substituted only for negative or non-finite results, so the zero-weight path's speed of
        // 0 publishes a rate of 0.
        val tag = clipTag ?: return
        val sub = selectPrimaryWeightedInstance() ?: return
        val timeRemaining = (sub.maxLength - sub.typedTime).coerceAtLeast(0f)
        val playRate = (sub.speed * effectiveSpeed).let { if (it.isFinite() && it >= 0f) it else 1f }
        try {
            graphInstance.setParameter("clip.$tag.timeRemaining", timeRemaining)
            graphInstance.setParameter("clip.$tag.playRate", playRate)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode {}: 写入 clip.{} timing 失败", definition.id, tag, e)
        }
    }

    /**
     * 选主 sub-instance：**最大权重的**采样槽实例（权重相同取第一个）。
     *
     * smoothedWeights 缺失对应项时退回实例自身的 currentWeight。
     */
    private fun selectPrimaryWeightedInstance(): AnimInstance? {
        // Unlike selectPrimaryWeightedSampleInstance there is no minimum weight, so an instance is
        // returned even when every weight is 0, as long as any internal instance exists.
        val weights = smoothedWeights
        return internalAnimInstances.entries.maxByOrNull { (sampleIndex, instance) ->
            weights?.getOrNull(sampleIndex) ?: instance.currentWeight
        }?.value
    }

    /**
     * 置零所有内部采样实例的 [AnimInstance.graphPlaybackWeight]。
     */
    private fun clearInternalInstanceWeights() {
        for (sub in internalAnimInstances.values) {
            sub.graphPlaybackWeight = 0f
        }
    }

    /**
     * Clearing completion here lets a finished one-shot blend restart on its next activation.
     */
    private fun resetBlendSpaceLifecycle() {
        lifecycleWeight = 0f
        lifecycleElapsed = 0f
        lifecycleExiting = false
        completedOneShotPlayback = false
    }

    /**
     * With the smoothed values null, onEvaluate recomputes weights from raw parameters until the
     * next active update, which then snaps because of the flag.
     */
    private fun resetBlendSpaceSmoothing() {
        smoothedX = null
        smoothedY = null
        smoothedWeights = null
        resetSmoothingOnNextActiveUpdate = true
    }

    /**
     * Uses the animation delta, else the frame delta, else 0 when neither is finite and positive.
     * Rising uses inTransitionTime and falling uses outTransitionTime: with an out time of 0.5 and
     * dt 0.05 the weight drops by 0.1 per update.
     */
    private fun updateBlendSpaceLifecycleWeight(context: UpdateContext) {
        val animDt = context.animationDeltaTime.takeIf { it.isFinite() && it > 0f }
            ?: context.deltaTime.takeIf { it.isFinite() && it > 0f }
            ?: 0f
        // loop 模式：完成标记不会被置位，本区块可忽略；once 模式才需要实际比较。
        val nearNaturalEnd = isInBlendSpaceNaturalExitWindow()
        if (!context.playbackRelease && !completedOneShotPlayback && !nearNaturalEnd) {
            lifecycleExiting = false
        }
        if (context.playbackRelease || completedOneShotPlayback || nearNaturalEnd) {
            lifecycleExiting = true
        }

        lifecycleElapsed += animDt
        val target = if (lifecycleExiting) 0f else 1f
        val duration = if (target > lifecycleWeight) inTransitionTime else outTransitionTime
        lifecycleWeight = moveWeightToward(lifecycleWeight, target, duration, animDt)
    }

    /**
     * Steps linearly by delta / duration without overshooting. A non-positive duration or delta
     * returns the target at once.
     */
    private fun moveWeightToward(current: Float, target: Float, duration: Float, delta: Float): Float {
        if (duration <= 0f || delta <= 0f) return target
        val step = (delta / duration).coerceIn(0f, 1f)
        return when {
            current < target -> (current + step).coerceAtMost(target)
            current > target -> (current - step).coerceAtLeast(target)
            else -> current
        }.coerceIn(0f, 1f)
    }

    /**
     * Applies only to non-looping blends that have not finished. Completion needs every active
     * slot to be in EXIT or within 0.0001 of its length, and a slot without an instance counts as
     * unfinished. Without weights or active slots nothing changes.
     */
    private fun updateBlendSpaceCompletion(weights: FloatArray?) {
        if (loopEnabled || completedOneShotPlayback) return
        val activeSamples = selectActiveInternalSampleIndices(
            weights = weights ?: smoothedWeights ?: return,
            internalSampleIndices = internalAnimInstances.keys
        )
        if (activeSamples.isEmpty()) return

        completedOneShotPlayback = activeSamples.all { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@all false
            instance.state == AnimState.EXIT ||
                instance.typedTime >= (instance.maxLength - 0.0001f).coerceAtLeast(0f)
        }
    }

    /**
     * True once the heaviest instance is within outTransitionTime of its end: a length of 40 with
     * an out time of 10 opens the window at time 30. Looping blends, a zero out time and an
     * invalid length or time never open it.
     */
    private fun isInBlendSpaceNaturalExitWindow(): Boolean {
        if (loopEnabled || outTransitionTime <= 0f) return false
        val sub = selectPrimaryWeightedInstance() ?: return false
        val length = sub.maxLength.takeIf { it.isFinite() && it > 0f } ?: return false
        val time = sub.typedTime.takeIf { it.isFinite() } ?: return false
        val exitStart = (length - outTransitionTime).coerceAtLeast(0f)
        return time >= exitStart
    }

    /**
     * Reports progress from the heaviest instance. A length of 40 and a time of 10 give remaining
     * 30 and progress 0.25. The phase is checked in order: inactive, exiting, entering (only while
     * an in-transition is still ramping), then playing.
     */
    private fun blendSpaceLifecycleData(definition: BlendSpaceDefinition): ActiveAnimationData {
        val sub = selectPrimaryWeightedInstance()
        val length = sub?.maxLength?.takeIf { it.isFinite() && it > 0f } ?: 0f
        val time = sub?.typedTime?.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
        val remaining = if (length > 0f) (length - time).coerceAtLeast(0f) else 0f
        val mode = if (loopEnabled) "loop" else "once"
        // The 0.001 threshold treats a fully faded-out node as inactive even while isActive is
        // still true.
        val active = isActive && lifecycleWeight > 0.001f
        val finished = !loopEnabled && completedOneShotPlayback
        val phase = when {
            !active && !finished -> "inactive"
            lifecycleExiting || finished -> "exiting"
            inTransitionTime > 0f && lifecycleWeight < 1f -> "entering"
            else -> "playing"
        }
        // elapsed takes the larger of the accumulated lifecycle time and the clip time.
        return ActiveAnimationData(
            active = active,
            started = active || finished,
            finished = finished,
            canExit = loopEnabled || lifecycleExiting || finished,
            name = definition.id,
            source = "blend_space",
            weight = lifecycleWeight.coerceIn(0f, 1f),
            elapsed = max(lifecycleElapsed, time),
            remaining = remaining,
            progress = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f,
            playbackMode = mode,
            phase = phase,
            exitReason = when {
                finished -> "blend_space_finished"
                lifecycleExiting -> "released"
                else -> ""
            },
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime
        )
    }

    /** 为每个未接数据端口的采样槽创建内部 AnimInstance，并从源模型（缺省为当前模型）加载动画 */
    private fun initializeInternalAnimInstances(context: GraphContext, definition: BlendSpaceDefinition) {
        // Creates instances only for slots with an animation id, no connected port and no existing
        // instance, so with duplicate sampleIndex values the first sample wins. Missing animations
        // are logged and skipped.
        val currentModelIndex = context.modelController.model?.index
        val modelIndex = sourceModelIndex ?: currentModelIndex
        if (modelIndex == null) {
            logger.warn(
                "BlendSpacePlayerNode {}: 模型为空，无法加载混合空间 {} 的采样动画",
                this.definition.id,
                definition.id
            )
            return
        }
        // Fills the origin only when resolveSourceModel did not set one.
        if (sourceModelOrigin == null) {
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                OModel.getOrEmpty(modelIndex)
            }
        }

        val animSet = OAnimationSet.getOrEmpty(modelIndex)
        for (sample in definition.samples) {
            val id = sample.animation
            val sampleIndex = sample.sampleIndex
            if (id.isBlank()) continue
            if (isSamplePortConnected(sampleIndex)) continue
            if (internalAnimInstances.containsKey(sampleIndex)) continue
            val anim = animSet.getAnimation(id) ?: run {
                logger.error("BlendSpacePlayerNode ${definition.id}: 动画 '$id' 不存在于模型 $modelIndex")
                continue
            }
            val animIndex = AnimIndex(modelIndex, id)
            // Instances start at weight 0 with selfDriving on and their length taken from the
            // animation. onRefresh resets that slot's root-motion bookkeeping.
            val inst = AnimInstance(context.animatable, animIndex).apply {
                speed = playSpeed
                loopOverride = if (loopEnabled) Loop.TRUE else Loop.ONCE
                syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
                weight = 0f
                selfDriving = true
                maxLength = anim.animationLength
                onRefresh = { refreshedInstance ->
                    onSampleRefresh(sampleIndex, refreshedInstance)
                }
            }
            internalAnimInstances[sampleIndex] = inst
            // Every created instance gets its state entry, which onSampleRefresh depends on.
            internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        }
        if (logger.isDebugEnabled) {
            val loadedSamples = internalAnimInstances.keys.sorted()
            val sampleCount = definition.samples.count { it.animation.isNotBlank() }
            logger.debug(
                "[BlendSpaceSamples] node={} blendSpace={} model={} loaded={} total={}",
                this.definition.id,
                definition.id,
                modelIndex,
                loadedSamples,
                sampleCount
            )
        }
    }

    private fun clearInternalSyncGroupBindings(context: GraphContext) {
        internalAnimInstances.values.forEach { inst ->
            refreshEffectiveSyncGroupBinding(context, inst, null)
        }
    }

    /**
     * All four spellings are handed to parseSyncMarkerNameRemap, which decides how they combine.
     */
    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    /**
     * Without a binding, or without any sample above weight 0.001, the proxy is removed and null
     * returned. Otherwise the proxy copies the source sample's speed, loop, length and time, is
     * ticked once at speed 0, copies sync playback from the sample and receives the resolved
     * binding.
     */
    private fun refreshOutputSyncInstance(
        context: GraphContext,
        animationDeltaTime: Float,
        nodeWeight: Float,
    ): AnimInstance? {
        val binding = resolveEffectiveSyncGroupBinding(syncGroupName, syncMethod, syncRole, overridePositionAsLeader, context)
            ?: run {
                clearOutputSyncInstance()
                return null
            }
        val primary = selectOutputSyncSampleInstance() ?: run {
            clearOutputSyncInstance()
            return null
        }
        val proxy = ensureOutputSyncInstance(context, primary)
        proxy.speed = primary.instance.speed
        proxy.loopOverride = primary.instance.loopOverride
        proxy.syncMarkerNameRemap = syncMarkerNameRemap
        proxy.maxLength = primary.instance.maxLength
        proxy.inTransitionTime = 0f
        proxy.outTransitionTime = 0f
        if (proxy.state == AnimState.IDLE) {
            proxy.start()
        }
        proxy.time = primary.instance.time
        proxy.graphPlaybackWeight = nodeWeight
        val previousSelfDriving = proxy.selfDriving
        proxy.selfDriving = true
        proxy.physTick(0f, animationDeltaTime)
        proxy.selfDriving = previousSelfDriving
        proxy.copySyncPlaybackFrom(primary.instance)
        // Set again after the tick and copySyncPlaybackFrom, so the final value is the node weight
        // whatever those calls left.
        proxy.graphPlaybackWeight = nodeWeight
        refreshEffectiveSyncGroupBinding(context, proxy, binding)
        return proxy
    }

    /**
     * Reuses the proxy while the same slot with the same animation leads. Otherwise it clears the
     * old proxy and builds a new one with zero transitions, weight 0 and a member id derived from
     * the graph and node ids.
     */
    private fun ensureOutputSyncInstance(context: GraphContext, primary: WeightedSampleInstance): AnimInstance {
        val existing = outputSyncInstance
        if (existing != null && outputSyncSourceSampleIndex == primary.sampleIndex && existing.animIndex == primary.instance.animIndex) {
            return existing
        }
        clearOutputSyncInstance()
        val proxy = AnimInstance(
            holder = context.animatable,
            animIndex = primary.instance.animIndex,
        ).apply {
            speed = primary.instance.speed
            loopOverride = primary.instance.loopOverride
            syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
            weight = 0f
            selfDriving = true
            maxLength = primary.instance.maxLength
            syncMemberIdOverride = outputSyncMemberId()
            inTransitionTime = 0f
            outTransitionTime = 0f
        }
        outputSyncInstance = proxy
        outputSyncSourceSampleIndex = primary.sampleIndex
        return proxy
    }

    /**
     * Resets weight, callbacks, member id and remap, unregisters the proxy from external sync
     * groups and restores default sync settings before forgetting it.
     */
    private fun clearOutputSyncInstance() {
        outputSyncInstance?.apply {
            graphPlaybackWeight = 0f
            onRefresh = null
            onTimeAssigned = null
            syncMemberIdOverride = null
            syncMarkerNameRemap = emptyMap()
            holder.animController.unregisterExternalSyncGroupInstance(this)
            syncGroupName = null
            syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
            syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
            overridePositionWhenJoiningSyncGroupAsLeader = false
        }
        outputSyncInstance = null
        outputSyncSourceSampleIndex = null
    }

    /**
     * There is one member id per node in a graph, so a rebuilt proxy keeps the same identity in
     * the group.
     */
    private fun outputSyncMemberId(): String =
        "blendspace:${graphInstance.definition.id}:${definition.id}"

    /**
     * Writes the aligned times straight into the internal instances; onUpdate leaves
     * preferredLeaderSampleIndex null, so the alignment chooses the leader.
     */
    private fun alignInternalSamplesAfterTick(isTeleporting: Boolean, preferredLeaderSampleIndex: Int? = null) {
        if (isTeleporting) {
            lastInternalSampleSyncResult = null
            internalSampleStates.values.forEach {
                it.prevAnimTime = 0f
                it.hasInitializedTime = false
                it.lastRootMotion = RootMotionData.ZERO
            }
            return
        }

        val samples = activeInternalSyncSamples()
        if (samples.isEmpty()) {
            lastInternalSampleSyncResult = null
            return
        }

        val result = BlendSpaceSampleTimeSync.alignTimes(
            samples = samples,
            preferredLeaderId = preferredLeaderSampleIndex,
        )
        lastInternalSampleSyncResult = result
        result?.newTimes?.forEach { (sampleIndex, time) ->
            internalAnimInstances[sampleIndex]?.time = time
        }
        traceSprintBlendSync(result, samples)
    }

    /**
     * Logs only for sprint-related spaces, meaning the id or any sample animation contains
     * "sprint" in any case, and only when the combined key of mode, leader, output slot, inputs
     * and sample summary changes.
     */
    private fun traceSprintBlendSync(
        result: BlendSpaceSampleTimeSync.AlignResult?,
        samples: List<BlendSpaceSampleTimeSync.Sample>,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        val sampleNames = sampleByIndex ?: emptyMap()
        val sprintRelated = def.id.contains("sprint", ignoreCase = true) ||
            sampleNames.values.any { it.animation.contains("sprint", ignoreCase = true) }
        if (!sprintRelated) return
        val output = selectOutputSyncSampleInstance()
        val activeSummary = samples.joinToString(",") { traceSprintBlendSyncLambda1(sampleNames, this, it) }
        val key = listOf(
            result?.syncMode,
            result?.leaderId,
            output?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            activeSummary,
        ).joinToString("|")
        if (lastSprintBlendSyncTraceKey == key) return
        lastSprintBlendSyncTraceKey = key
        logger.info(
            "[SprintBlendSyncTrace] node={} blendSpace={} syncGroup={} method={} role={} mode={} leader={} output={} x={} y={} active={}",
            definition.id,
            def.id,
            syncGroupName.orEmpty(),
            syncMethod,
            syncRole,
            result?.syncMode ?: "NONE",
            result?.leaderId,
            output?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            activeSummary,
        )
    }

    // One active sample of the sprint blend trace, as "animation:weight@time".
    private fun traceSprintBlendSyncLambda1(
        sampleNames: Map<Int, BlendSpaceSample>,
        node: BlendSpacePlayerNode,
        sample: BlendSpaceSampleTimeSync.Sample,
    ): CharSequence {
        val animation = sampleNames[sample.id]?.animation ?: "sample${sample.id}"
        return "$animation:${node.formatBlendTraceFloat(sample.weight)}@${node.formatBlendTraceFloat(sample.currentTime)}"
    }

    /**
     * Logs one line per slot whenever its playback key changes, for sprint-related spaces with
     * diagnostics and info logging on.
     */
    private fun traceSprintSamplePlayback(
        sampleIndex: Int,
        instance: AnimInstance,
        beforeState: AnimState,
        beforeTimeTicks: Float,
        sampleWeight: Float,
        nodeWeight: Float,
        effectiveSpeed: Float,
        animationDeltaTime: Float,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(def)) return
        val animationName = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val afterTimeTicks = instance.typedTime
        val deltaTicks = afterTimeTicks - beforeTimeTicks
        // Flags a sample that should have moved, because weights, speed and delta are all
        // positive, yet changed by less than 0.0001.
        val stuck = sampleWeight > 0.001f &&
            nodeWeight > 0.001f &&
            effectiveSpeed > 0f &&
            animationDeltaTime > 0f &&
            kotlin.math.abs(deltaTicks) < 1.0E-4f
        val key = listOf(
            animationName,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTimeTicks),
            formatBlendTraceFloat(afterTimeTicks),
            formatBlendTraceFloat(deltaTicks),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            stuck,
        ).joinToString("|")
        if (lastSprintSamplePlaybackTraceByKey[sampleIndex] == key) return
        lastSprintSamplePlaybackTraceByKey[sampleIndex] = key
        logger.info(
            "[SprintSamplePlaybackTrace] node={} blendSpace={} sample={} animation={} " +
                "beforeState={} afterState={} weight={} nodeWeight={} beforeTime={} afterTime={} timeDelta={} " +
                "length={} loop={} playSpeed={} effectiveSpeed={} deltaTime={} stuck={}",
            definition.id,
            def.id,
            sampleIndex,
            animationName,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTimeTicks),
            formatBlendTraceFloat(afterTimeTicks),
            formatBlendTraceFloat(deltaTicks),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            formatBlendTraceFloat(playSpeed),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            stuck,
        )
    }

    /**
     * Logs evaluation results per slot whenever the phase, state, weight, time, length or bone
     * count changes.
     */
    private fun traceSprintSampleEvaluate(
        sampleIndex: Int,
        instance: AnimInstance,
        phase: String,
        poseBoneCount: Int,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(def)) return
        val animationName = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val key = listOf(
            phase,
            animationName,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBoneCount,
        ).joinToString("|")
        // Evaluation traces use negative keys: slot 0 maps to −1 and slot 3 to −4, leaving
        // non-negative keys for playback traces.
        val traceKey = -sampleIndex - 1
        if (lastSprintSamplePlaybackTraceByKey[traceKey] == key) return
        lastSprintSamplePlaybackTraceByKey[traceKey] = key
        logger.info(
            "[SprintSampleEvaluateTrace] node={} blendSpace={} sample={} animation={} phase={} " +
                "state={} weight={} time={} length={} poseBones={}",
            definition.id,
            def.id,
            sampleIndex,
            animationName,
            phase,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBoneCount,
        )
    }

    /**
     * Four decimals with Locale.ROOT keep the decimal separator independent of the system locale;
     * null and non-finite values print as "null".
     */
    private fun formatBlendTraceFloat(value: Float?): String =
        if (value == null || !value.isFinite()) "null" else "%.4f".format(Locale.ROOT, value)

    private fun isSprintRelatedBlendSpace(definition: BlendSpaceDefinition): Boolean {
        val samples = sampleByIndex ?: emptyMap()
        return definition.id.contains("sprint", ignoreCase = true) ||
            samples.values.any { it.animation.contains("sprint", ignoreCase = true) }
    }

    /**
     * Builds alignment inputs for the active internal slots: the slot as id, its smoothed weight,
     * loop mode, length, current time and the instance's effective markers.
     */
    private fun activeInternalSyncSamples(): List<BlendSpaceSampleTimeSync.Sample> {
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        val activeIndices = selectActiveInternalSampleIndices(weights, internalAnimInstances.keys)
        return activeIndices.mapNotNull { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@mapNotNull null
            BlendSpaceSampleTimeSync.Sample(
                sampleIndex,
                weights.getOrElse(sampleIndex) { 0f },
                instance.effectiveLoop,
                instance.maxLength,
                instance.typedTime,
                effectiveSyncMarkers(instance),
                effectiveUniqueMarkerNames(instance)
            )
        }
    }

    /**
     * Picks the heaviest slot above 0.001, ties going to the lower slot. The smoothed weight is
     * used when present, else the instance's own weight, and NaN counts as 0.
     */
    private fun selectPrimaryWeightedSampleInstance(): WeightedSampleInstance? {
        val weights = smoothedWeights
        return internalAnimInstances.mapNotNull { (sampleIndex, instance) ->
            val weight = weights?.getOrElse(sampleIndex) { instance.currentWeight } ?: instance.currentWeight
            val safeWeight = if (weight.isFinite()) weight else 0f
            if (safeWeight <= 0.001f) null else WeightedSampleInstance(sampleIndex, instance, safeWeight)
        }.sortedWith(compareByDescending<WeightedSampleInstance> { it.weight }.thenBy { it.sampleIndex })
            .firstOrNull()
    }

    /**
     * Prefers the marker-sync leader when the last alignment used MARKER mode with valid markers
     * and that leader has an instance with weight above 0.001; otherwise it falls back to the
     * heaviest slot.
     */
    private fun selectOutputSyncSampleInstance(): WeightedSampleInstance? {
        val syncResult = lastInternalSampleSyncResult?.takeIf { result ->
            result.syncMode == BlendSpaceSampleTimeSync.SyncMode.MARKER && result.validMarkers.isNotEmpty()
        }
        val leaderId = syncResult?.leaderId
        if (leaderId != null) {
            val instance = internalAnimInstances[leaderId]
            val weight = smoothedWeights?.getOrElse(leaderId) { instance?.currentWeight ?: 0f }
                ?: (instance?.currentWeight ?: 0f)
            val safeWeight = if (weight.isFinite()) weight else 0f
            if (instance != null && safeWeight > 0.001f) {
                return WeightedSampleInstance(leaderId, instance, safeWeight)
            }
        }
        return selectPrimaryWeightedSampleInstance()
    }

    /**
     * Idle instances return their last pose with zero root motion. Otherwise the pose is sampled,
     * the root-motion delta from the update step is reused, root motion is stripped from the pose
     * as configured, and the pose is stored for later fallbacks. Any exception is logged and falls
     * back to the last pose.
     */
    private fun evaluateInternalSample(
        sampleIndex: Int,
        instance: AnimInstance,
        context: GraphContext
    ): NodeOutput {
        val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        if (instance.state == AnimState.IDLE) {
            traceSprintSampleEvaluate(sampleIndex, instance, "idle_fallback", state.lastPose?.boneTransforms?.size ?: 0)
            return NodeOutput.fromPose(state.lastPose ?: PoseData.empty(), RootMotionData.ZERO)
        }
        return try {
            val poseStartNs = beginEvaluateStageTiming()
            // Each stage is timed in try/finally, so its timing closes even when the stage throws.
            val rawPose = try {
                samplePoseFromAnimInstance(instance, context)
            } finally {
                endEvaluateStageTiming("samplePose", poseStartNs)
            }
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)
            val rawRootMotionStartNs = beginEvaluateStageTiming()
            val rawRootMotion = try {
                // Root motion is not recomputed here. It comes from
                // updateInternalSampleRootMotion, and it is zero when the sampled pose lacks the
                // root bone.
                if (rawPose.boneTransforms.containsKey(rootBoneName)) {
                    state.lastRootMotion
                } else {
                    RootMotionData.ZERO
                }
            } finally {
                endEvaluateStageTiming("rootMotion", rawRootMotionStartNs)
            }
            val stripStartNs = beginEvaluateStageTiming()
            val poseForGraph = try {
                stripRootMotionPoseIfNeeded(rawPose, context, rootBoneName)
            } finally {
                endEvaluateStageTiming("stripRootMotion", stripStartNs)
            }
            val filterStartNs = beginEvaluateStageTiming()
            val rootMotionForGraph = try {
                applyRootMotionPlanarScale(filterRootMotion(rawRootMotion, context), context)
            } finally {
                endEvaluateStageTiming("filterRootMotion", filterStartNs)
            }
            state.lastPose = poseForGraph
            traceSprintSampleEvaluate(
                sampleIndex,
                instance,
                "sampled",
                poseBoneCount = poseForGraph.boneTransforms.size
            )
            NodeOutput.fromPose(poseForGraph, rootMotionForGraph)
        } catch (e: Exception) {
            logger.error("BlendSpacePlayerNode ${definition.id} 内部采样失败: sampleIndex=$sampleIndex", e)
            NodeOutput.fromPose(state.lastPose ?: PoseData.empty(), RootMotionData.ZERO)
        }
    }

    /**
     * Samples position, rotation and scale of every bone of the clip at the instance's typedTime
     * and widens them to Vec3 doubles. The animation name comes from an identity match against the
     * internal instances, so the proxy or an unknown instance gets an empty name.
     */
    private fun samplePoseFromAnimInstance(instance: AnimInstance, context: GraphContext): PoseData {
        val animation = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight

        val boneTransforms = HashMap<String, KeyAnimData>(animation.bones.size)

        for ((boneName, boneAnim) in animation.bones) {
            val pos = boneAnim.getAnimPosAt(time, instance)
            val rot = boneAnim.getAnimRotAt(time, instance)
            val scl = boneAnim.getAnimScaleAt(time, instance)

            boneTransforms[boneName] = KeyAnimData(
                Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
                Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
                Vec3(scl.x.toDouble(), scl.y.toDouble(), scl.z.toDouble())
            )
        }

        val animationName = sampleByIndex?.values?.firstOrNull { sample ->
            sample.animation.isNotBlank() && internalAnimInstances[sample.sampleIndex] === instance
        }?.animation

        val metadata = mapOf(
            "weight" to weight,
            "time" to time,
            "animationName" to (animationName ?: "")
        )

        return PoseData(
            boneTransforms = boneTransforms,
            metadata = metadata
        )
    }

    /**
     * When RootMotionPoseStripper.shouldStrip is true, the controller's configured axis mask
     * applies; otherwise only the node's yaw flag is masked. Stripping happens when either is set,
     * and yaw is stripped when the node asks for it or the configured mask includes yaw. The root
     * bone defaults to the one resolved for the current model.
     */
    private fun stripRootMotionPoseIfNeeded(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String? = null
    ): PoseData {
        val activeRootName = rootBoneName
            ?: context.animController.resolveRootMotionBoneName(context.modelController.model?.origin, null)
        val strip = RootMotionPoseStripper.shouldStrip(context, false)
        val yawMask = if (strip) context.animController.rootMotionConfig.axisMask else AxisMask(false, false, false, stripRootMotionPoseYaw)
        return RootMotionPoseStripper.stripPoseForGraph(
            pose,
            context,
            activeRootName,
            yawMask,
            strip || stripRootMotionPoseYaw,
            stripRootMotionPoseYaw || (strip && yawMask.yaw),
            stripRootMotionPoseYawBone
        )
    }

    /**
     * A null result makes the delta methods below return RootMotionData.ZERO.
     */
    private fun sampleRootBoneAt(
        instance: AnimInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: OModel?
    ): KeyAnimData? {
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    /**
     * Computes the root bone's motion between the previous and the current time of one slot. Idle
     * instances and clips without the root bone give zero motion, and the first call after a reset
     * only records the time. A backwards time step is measured across the loop seam.
     */
    private fun updateInternalSampleRootMotion(sampleIndex: Int, ai: AnimInstance, context: GraphContext) {
        val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }

        if (ai.state == AnimState.IDLE) {
            state.lastRootMotion = RootMotionData.ZERO
            return
        }

        val animController = context.animController
        val modelOrigin = context.modelController.model?.origin
        val rootBoneName = animController.resolveRootMotionBoneName(modelOrigin, ai)

        if (ai.origin.getBoneAnimation(rootBoneName) == null) {
            state.lastRootMotion = RootMotionData.ZERO
            // Records the time anyway, so the bookkeeping stays current.
            state.prevAnimTime = ai.typedTime
            state.hasInitializedTime = true
            return
        }
        val currentTime = ai.typedTime
        val animOrigin = context.modelController.model?.origin

        // On the first update prevAnimTime has not been set by this method yet, so no delta is
        // taken and the current time becomes the starting point.
        val rootMotion = if (!state.hasInitializedTime) {
            state.hasInitializedTime = true
            RootMotionData.ZERO
        }

        else if (isLoopSeam(state.prevAnimTime, currentTime)) {
            computeLoopRootMotionDelta(ai, rootBoneName, state.prevAnimTime, currentTime, animOrigin)
        }

        else {
            computeRootMotionDelta(ai, rootBoneName, state.prevAnimTime, currentTime, animOrigin)
        }

        // The current time becomes the start of the next delta in every branch.
        state.prevAnimTime = currentTime
        state.lastRootMotion = rootMotion
    }

    /**
     * The position delta is end minus start, and the rotation is the relative rotation between the
     * two sampled Euler triplets. If either sample is missing, the result is zero.
     */
    private fun computeRootMotionDelta(
        ai: AnimInstance,
        rootBoneName: String,
        startTime: Float,
        endTime: Float,
        animOrigin: cn.tallenia.spark_core.animation.model.origin.OModel?
    ): RootMotionData {
        val startRootPose = sampleRootBoneAt(ai, rootBoneName, startTime, animOrigin)
        val endRootPose = sampleRootBoneAt(ai, rootBoneName, endTime, animOrigin)
        if (startRootPose != null && endRootPose != null) {
            return RootMotionData(
                endRootPose.position.subtract(startRootPose.position),
                computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                1f,
                1f
            )
        }
        return RootMotionData.ZERO
    }

    /**
     * Example with length 40, previous time 38 and current time 2: the position adds the travel
     * from 38 to 40 and from 0 to 2. The rotation composes the whole-clip rotation with the direct
     * previous-to-current rotation.
     */
    private fun computeLoopRootMotionDelta(
        ai: AnimInstance,
        rootBoneName: String,
        prevTime: Float,
        currentTime: Float,
        animOrigin: OModel?
    ): RootMotionData {
        val startRootPose = sampleRootBoneAt(ai, rootBoneName, 0f, animOrigin)
        val endRootPose = sampleRootBoneAt(ai, rootBoneName, ai.maxLength, animOrigin)
        val prevRootPose = sampleRootBoneAt(ai, rootBoneName, prevTime, animOrigin)
        val currentRootPose = sampleRootBoneAt(ai, rootBoneName, currentTime, animOrigin)
        if (startRootPose != null && endRootPose != null && prevRootPose != null && currentRootPose != null) {
            // Movement from the previous time to the clip end, plus from the clip start to the current time
            val deltaPos = endRootPose.position.subtract(prevRootPose.position)
                .add(currentRootPose.position.subtract(startRootPose.position))
            val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
            val deltaPrevToCurrent = computeDeltaRotation(prevRootPose.rotation, currentRootPose.rotation)
            return RootMotionData(deltaPos, Quaternionf(loopDeltaRot).mul(deltaPrevToCurrent), 1f, 1f)
        }
        return RootMotionData.ZERO
    }

    // Time going backwards means the clip wrapped around
    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // Backward steps smaller than 0.0001 count as jitter rather than a wrap.
        return dt < -0.0001f
    }

    /**
     * Builds quaternions from the Euler angles with rotateZYX, passing z, y, x. It returns current
     * × inverse(previous), the rotation that carries the previous orientation to the current one.
     */
    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
        val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    /**
     * Exposes definition, smoothed inputs, weights, active samples and triangle count for debug
     * display.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
            val def = blendSpaceDefinition
            return mapOf(
                "blendSpaceId" to def?.id,
                "type" to def?.type?.name,
                "x" to smoothedX,
                "y" to smoothedY,
                "weights" to smoothedWeights?.toList(),
                "activeSamples" to activeSampleDebugSummary(),
                "sampleCount" to def?.sampleCount,
                "triangleCount" to triangles?.size,
                "targetWeightInterpolationSpeedPerSec" to def?.effectiveTargetWeightInterpolationSpeedPerSec
            )
        }

    /**
     * Bowyer–Watson. Starts from a super triangle around all samples, inserts the points in x then
     * y order, removes the triangles whose circumcircle contains the new point and connects the
     * hole's boundary edges to it. At the end, triangles touching a super vertex (negative index)
     * are dropped. The vertices store list positions in samples, not sampleIndex.
     */
    private fun buildDelaunayTriangulation(samples: List<BlendSpaceSample>): List<Triangle> {
        if (samples.size < 3) return emptyList()

        // Edges compare by endpoint index in either direction, so an edge shared by two removed
        // triangles is recognized as shared.
        data class Edge(
            val x0: Float, val y0: Float, val idx0: Int,
            val x1: Float, val y1: Float, val idx1: Int
        ) {
            fun matches(other: Edge): Boolean {
                return (idx0 == other.idx0 && idx1 == other.idx1) ||
                       (idx0 == other.idx1 && idx1 == other.idx0)
            }
        }

        // Sort the samples while keeping their original list indices
        val sortedWithIdx = samples.mapIndexed { i, s -> i to s }
            .sortedWith(compareBy({ it.second.x }, { it.second.y }, { it.first }))
        // Maps each sorted position back to the sample's position in the input list.
        val indexMap = sortedWithIdx.map { it.first }
        val sortedSamples = sortedWithIdx.map { it.second }

        val minX = sortedSamples.minOf { it.x }
        val maxX = sortedSamples.maxOf { it.x }
        val minY = sortedSamples.minOf { it.y }
        val maxY = sortedSamples.maxOf { it.y }

        val dx = maxX - minX
        val dy = maxY - minY
        // The margin is ten times the larger extent and at least 10, e.g. extents 2 × 1 give
        // deltaMax 20, so the super triangle spans far beyond every sample.
        val deltaMax = maxOf(dx, dy, 1f) * 10f

        val midX = (minX + maxX) / 2f
        val midY = (minY + maxY) / 2f

        // 超级三角形
        val superTriangle = Triangle(
            midX - deltaMax, midY - deltaMax, -1,
            midX, midY + deltaMax, -2,
            midX + deltaMax, midY - deltaMax, -3
        ).ensureCCW()

        val triangulation = mutableListOf(superTriangle)

        // Insert each point, remove triangles whose circumcircle contains it and fill the hole
        sortedSamples.forEachIndexed { trueIdx, point ->
            val originalListIndex = indexMap[trueIdx]
            val badTriangles = triangulation.filter { it.isPointInCircumcircle(point.x, point.y) }
            val polygon = badTriangles.flatMap { tri ->
                listOf(
                    Edge(tri.x0, tri.y0, tri.listIndex0, tri.x1, tri.y1, tri.listIndex1),
                    Edge(tri.x1, tri.y1, tri.listIndex1, tri.x2, tri.y2, tri.listIndex2),
                    Edge(tri.x2, tri.y2, tri.listIndex2, tri.x0, tri.y0, tri.listIndex0)
                )
            }
            // An edge seen once lies on the boundary of the hole; edges shared by two removed
            // triangles are interior and vanish.
            val boundaryEdges = polygon.filter { edge ->
                polygon.count { it.matches(edge) } == 1
            }
            triangulation.removeAll(badTriangles)
            for (edge in boundaryEdges) {
                val newTri = Triangle(
                    edge.x0, edge.y0, edge.idx0,
                    edge.x1, edge.y1, edge.idx1,
                    point.x, point.y, originalListIndex
                ).ensureCCW()
                // Near-degenerate triangles with an area under 0.0001, such as collinear ones, are
                // not added.
                if (kotlin.math.abs(newTri.signedArea()) > 0.0001f) {
                    triangulation.add(newTri)
                }
            }
        }

        // Keeps only triangles whose three vertices are real samples.
        val finalTriangles = triangulation.filter { tri ->
            tri.listIndex0 >= 0 && tri.listIndex1 >= 0 && tri.listIndex2 >= 0
        }
        return finalTriangles
    }

    private fun triangleArea(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float =
        0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))

    // A refreshed instance restarts its clip, so the slot's root-motion deltas start over from the
    // instance's new time.
    private fun onSampleRefresh(sampleIndex: Int, instance: AnimInstance) {
        // Only slots with an existing state entry are touched; initialization creates one for
        // every internal instance.
        internalSampleStates[sampleIndex]?.apply {
            hasInitializedTime = false
            prevAnimTime = instance.typedTime
            lastRootMotion = RootMotionData.ZERO
        }
    }

    /**
     * Per-slot bookkeeping: lastPose for idle and failure fallbacks, prevAnimTime and
     * hasInitializedTime for root-motion deltas, and lastRootMotion for the delta handed to
     * evaluation.
     */
    private data class InternalSampleState(
        var lastPose: PoseData? = null,
        var prevAnimTime: Float = 0f,
        var hasInitializedTime: Boolean = false,
        var lastRootMotion: RootMotionData = RootMotionData.ZERO
    )

    // Up to three samples with a noticeable weight, labelled "animation:weight" for debug display.
    private fun activeSampleDebugSummary(): List<String> {
        val weights = smoothedWeights ?: return emptyList()
        val samples = sampleByIndex ?: return emptyList()
        /**
         * take(3) keeps the first three in map order, not necessarily the three heaviest.
         */
        return samples.values
            .mapNotNull { sample ->
                val weight = weights.getOrNull(sample.sampleIndex) ?: return@mapNotNull null
                if (weight <= 0.001f) return@mapNotNull null
                val name = sample.animation.ifBlank { "sample${sample.sampleIndex}" }
                "$name:${"%.3f".format(Locale.ROOT, weight)}"
            }
            .take(3)
    }

    /**
     * Captures only the smoothing state, under the same keys restoreDebugState reads.
     */
    override fun saveDebugState(): Any = mapOf(
        "smoothedX" to smoothedX,
        "smoothedY" to smoothedY,
        "smoothedWeights" to smoothedWeights?.toList()
    )

    /**
     * Missing or non-numeric entries become null for x and y and 0 for individual weights. A
     * missing weight list leaves the current weights untouched, and
     * resetSmoothingOnNextActiveUpdate is not changed.
     */
    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        smoothedX = (map["smoothedX"] as? Number)?.toFloat()
        smoothedY = (map["smoothedY"] as? Number)?.toFloat()
        val weightsList = map["smoothedWeights"] as? List<*>
        if (weightsList != null) {
            smoothedWeights = FloatArray(weightsList.size) { (weightsList[it] as? Number)?.toFloat() ?: 0f }
        }
    }

    /**
     * Only on the client distribution; any exception from DebugBridge is swallowed and treated as
     * no preview.
     */
    private fun getClientBlendSpacePreview(blendSpaceId: String): ClientBlendSpacePreview? {
        if (FMLEnvironment.dist != Dist.CLIENT) return null
        return runCatching {
            DebugBridge.getBlendSpacePreview(blendSpaceId)?.let { preview ->
                ClientBlendSpacePreview(preview.entityId, preview.x, preview.y)
            }
        }.getOrNull()
    }

    /**
     * Pairs a slot number with its instance and the weight it was chosen by.
     */
    data class WeightedSampleInstance(
        val sampleIndex: Int,
        val instance: AnimInstance,
        val weight: Float
    )

    /**
     * Preview inputs for one entity, used only when the entity id matches the animated entity.
     */
    private data class ClientBlendSpacePreview(
        val entityId: Int,
        val x: Float,
        val y: Float
    )
}
