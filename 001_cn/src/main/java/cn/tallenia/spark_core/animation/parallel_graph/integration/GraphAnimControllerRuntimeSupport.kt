/*
 * Runs the per-tick glue between a parallel animation graph and a living entity: it works out
 * foot-lock weights and turns foot plants into gameplay events, runs the rig-pass graph to get an
 * IK environment snapshot, sends root motion to a bridge, and lowers the collision height when IK
 * drops the pelvis under an obstruction. The functions keep no state of their own; the cached rig
 * instance, the shared parameter map and the context factories come in as arguments and callbacks.
 * `graphParameters` is shared by the caller, the rig instance (as its external storage) and the
 * command sink that writes into it. The rig pass stores its IK snapshot back on the
 * `AnimController`.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.ParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.BufferedGraphCommandSink
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphExecutionPhase
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import cn.tallenia.spark_core.entity.EntityHeightOverride
import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.GameplayTag

import kotlinx.coroutines.runBlocking

import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3

import org.slf4j.Logger

import kotlin.math.max

/**
 * Slow-path threshold for root-motion diagnostics: 50,000,000 ns is 50 ms, checked against both
 * the total and the processing time.
 */
private const val ROOT_MOTION_DIAG_SLOW_NANOS = 50_000_000L

/**
 * Picks a foot-lock weight in [0, 1] by precedence: an explicit animation curve first, then a
 * per-bone IK lock signal, then a binary grounded check. For example, with no curve, a left-foot
 * signal of 1.4 gives 1.0, and with neither present a grounded hit gives 1.0.
 */
internal fun resolveFootLockAlphaCore(
    curves: Map<String, Float>,
    isLeft: Boolean,
    hitInfo: FootHitInfo?,
    leftFootBoneNameForIk: String,
    rightFootBoneNameForIk: String,
    ikLockSignalsSnapshot: Map<String, Float>,
): Float {
    val curveKey = if (isLeft) "spark_foot_lock_left" else "spark_foot_lock_right"
    // A present curve wins even when its value is 0, so the animation can force a foot unlocked
    // while it is grounded.
    if (curves.containsKey(curveKey)) {
        return (curves[curveKey] ?: 0f).coerceIn(0f, 1f)
    }

    val boneName = if (isLeft) leftFootBoneNameForIk else rightFootBoneNameForIk
    // Signals are looked up by the IK foot bone name, not by side, so they only apply when the
    // bone names match the snapshot keys.
    ikLockSignalsSnapshot[boneName]?.let { notifyAlpha ->
        return notifyAlpha.coerceIn(0f, 1f)
    }

    // A missing hit info counts as not grounded.
    return if (hitInfo?.isGrounded == true) 1f else 0f
}

/**
 * Feeds both feet's lock weights and hit info to the detector, then turns each reported plant into
 * two gameplay events with the same payload. `resolveLockAlpha` is expected to match
 * `resolveFootLockAlphaCore` once its bone names and signal snapshot are bound.
 */
internal fun emitFootPlantedEventsCore(
    living: LivingEntity,
    host: AbilityHost,
    ikEnv: IkEnvironmentSnapshot,
    curves: Map<String, Float>,
    footPlantDetector: FootPlantDetector,
    footPlantedTag: GameplayTag,
    footPlantedLeftTag: GameplayTag,
    footPlantedRightTag: GameplayTag,
    resolveLockAlpha: (Map<String, Float>, Boolean, FootHitInfo?) -> Float,
) {
    val leftLockAlpha = resolveLockAlpha(curves, true, ikEnv.leftFoot)
    val rightLockAlpha = resolveLockAlpha(curves, false, ikEnv.rightFoot)
    val events = footPlantDetector.update(
        FootPlantDetector.FootSample(lockAlpha = leftLockAlpha, hitInfo = ikEnv.leftFoot),
        FootPlantDetector.FootSample(lockAlpha = rightLockAlpha, hitInfo = ikEnv.rightFoot),
    )
    // With no events the ability system component is never looked up.
    if (events.isEmpty()) return

    val asc = host.abilitySystemComponent
    events.forEach { event ->
        val isLeft = event.side == FootPlantDetector.FootSide.LEFT
        // An event without a world hit point is dropped completely; neither the generic nor the
        // side-specific event fires for it.
        val hitPoint = event.hitInfo.worldHitPoint ?: return@forEach
        val payload = FootPlantedPayload(
            isLeft = isLeft,
            lockAlpha = event.lockAlpha,
            worldHitPoint = hitPoint,
            groundHeight = event.hitInfo.groundHeight,
            heightDelta = event.hitInfo.heightDelta,
            groundNormal = event.hitInfo.groundNormal,
        )
        // The generic foot-planted event is sent before the left or right tagged one, so listeners
        // on the generic tag see each plant first.
        asc.handleGameplayEvent(AbilityEvent(footPlantedTag, payload))
        asc.handleGameplayEvent(
            AbilityEvent(
                if (isLeft) footPlantedLeftTag else footPlantedRightTag,
                payload,
            )
        )
    }
}

/**
 * Runs the rig-pass graph named by the definition and returns its IK environment. It returns null
 * when the definition has no rig pass or the id isn't registered. The steps run in order: build
 * overlays and curves, derive an update context, reuse or rebuild the instance, run the update
 * passes, derive an evaluate context, evaluate, then publish the IK snapshot.
 */
internal fun executeRigPassCore(
    definition: ParallelGraphDefinition,
    isTeleporting: Boolean,
    prePose: PoseData,
    taskExecutor: TaskExecutor,
    graphParameters: MutableMap<String, Any>,
    cachedRigInstance: ParallelGraphInstance?,
    storeRigInstance: (ParallelGraphInstance?) -> Unit,
    animController: AnimController,
    logger: Logger,
    traceEntity: Entity?,
    createGraphContext: (ParallelGraphDefinition, Boolean) -> GraphContext,
    createParameterResolver: (ParallelGraphDefinition, Map<String, Any>) -> ParameterResolver,
    baseGraphContext: GraphContext?,
    createGraphWorldQueryService: () -> GraphWorldQueryService?,
    normalizeCurves: (Map<String, Float>) -> Map<String, Float>,
): IkEnvironmentSnapshot? {
    val rigPassGraphId = definition.rigPassGraphId ?: return null
    val rigDef = GraphRegistry.get(rigPassGraphId) ?: run {
        logger.warn("RigPass graph definition not found: {}", rigPassGraphId)
        return null
    }

    // These values reach the rig graph only as context overlays through `deriveRigContext`; they
    // are never written into `graphParameters`.
    val rigParameterOverlays = mutableMapOf<String, Any>().apply {
        put("spark.rigpass.prePose", prePose)
        put("spark.rigpass.maxTracesPerTick", definition.rigPassBudget.maxTracesPerTick)
        put("spark.rigpass.traceReuseDistance", definition.rigPassBudget.traceReuseDistance)
    }
    // Curves are carried in the pose as "_curve."-prefixed bones with the value stored in scale.x
    val prePoseCurves = try {
        prePose.boneTransforms.entries
            .filter { (key, _) -> key.startsWith("_curve.") }
            .associate { (key, tf) ->
                key.removePrefix("_curve.") to tf.scale.x().toFloat()
            }
    } catch (e: Exception) {
        // Any failure while reading curve bones leaves the rig pass running with no curves rather
        // than aborting it.
        emptyMap()
    }
    // Normalized once and shared by the update and evaluate contexts.
    val normalizedPrePoseCurves = normalizeCurves(prePoseCurves)

    val updateRigContext = deriveRigContext(
        graphParameters = graphParameters,
        traceEntity = traceEntity,
        rigDef = rigDef,
        createParameterResolver = createParameterResolver,
        normalizedPrePoseCurves = normalizedPrePoseCurves,
        isTeleporting = isTeleporting,
        createGraphContext = createGraphContext,
        rigParameterOverlays = rigParameterOverlays,
        base = baseGraphContext,
    )

    // The cached instance is reused only when it points at the very same definition object with
    // the same id and stores into this exact parameter map. A re-registered definition or a
    // swapped map destroys the old instance and clears the cache before a new one is built and
    // stored.
    val rigInstance = cachedRigInstance
        ?.takeIf { it.definition === rigDef }
        ?.takeIf { it.definition.id == rigDef.id }
        ?.takeIf { it.parameterStorage === graphParameters }
        ?: run {
            cachedRigInstance?.destroy()
            storeRigInstance(null)
            // The cast hands over the same map object, so parameter writes made by the rig
            // instance land directly in the caller's `graphParameters`.
            @Suppress("UNCHECKED_CAST")
            ParallelGraphInstance(
                definition = rigDef,
                context = updateRigContext,
                taskExecutor = taskExecutor,
                externalParameterStorage = graphParameters as MutableMap<String, Any?>,
            ).also(storeRigInstance)
        }

    // A null-valued command only removes the key from the shared map; the instance is not called.
    // A non-null value is written to the map and pushed into the instance.
    val commandSink = BufferedGraphCommandSink { command ->
        if (command.value == null) {
            graphParameters.remove(command.name)
        } else {
            graphParameters[command.name] = command.value
            rigInstance.setParameter(command.name, command.value)
        }
    }
    // Delta time is fixed at 1/60 s whatever the real frame time. `physicsTick` falls back to
    // `Long.MIN_VALUE` when the trace entity is not a living entity.
    val rigUpdateContext = UpdateContext(
        deltaTime = 1f / 60f,
        isTeleporting = isTeleporting,
        graphContext = updateRigContext,
        physicsTick = (traceEntity as? LivingEntity)?.level()?.gameTime ?: Long.MIN_VALUE,
        worldQueryService = createGraphWorldQueryService(),
        commandSink = commandSink,
    )

    // Both update steps run with the same context and finish before evaluation, so commands issued
    // during them are already in `graphParameters`.
    rigInstance.update(rigUpdateContext)
    rigInstance.executeUpdatePass(rigUpdateContext)

    // Derived from the update context and not the caller's base. `toMap` takes a fresh snapshot
    // here, so the evaluate pass sees parameter changes made during the update passes.
    val evaluateRigContext = deriveRigContext(
        graphParameters = graphParameters,
        traceEntity = traceEntity,
        rigDef = rigDef,
        createParameterResolver = createParameterResolver,
        normalizedPrePoseCurves = normalizedPrePoseCurves,
        isTeleporting = isTeleporting,
        createGraphContext = createGraphContext,
        rigParameterOverlays = rigParameterOverlays,
        base = updateRigContext,
    )

    // `runBlocking` holds the calling thread until serial evaluation ends. Any exception is logged
    // and becomes empty output, which sends control to the direct IK sampling below.
    val rigDebugOutput = runBlocking {
        try {
            rigInstance.evaluateOutputSerial(evaluateRigContext)
        } catch (error: Exception) {
            logger.warn("RigPass evaluate failed: {}", error.message)
            NodeOutput.empty()
        }
    }

    // Without an IK environment from the rig graph, sample one directly from the controller
    val rigIkEnv = rigDebugOutput.ikEnv
        ?: run {
            // Sampling happens immediately and in strict mode, then the controller's refreshed
            // snapshot is read back.
            animController.sampleIkEnvironmentNow(strict = true)
            animController.ikEnvironmentSnapshot
        }
    // The controller's snapshot is overwritten either way, so later readers of
    // `ikEnvironmentSnapshot` see this rig pass's result.
    animController.ikEnvironmentSnapshot = rigIkEnv
    return rigIkEnv
}

/**
 * Sends root motion to the bridge by the first path that applies: explicit root-motion data, then
 * weighted layers from the pose metadata, then the pose itself. Nothing happens without a bridge.
 * Each path records which branch ran and its timings for the slow-tick diagnostic.
 */
internal fun handleGraphRootMotionCore(
    poseData: PoseData,
    graphRootMotion: RootMotionData?,
    animController: AnimController,
    rootMotionBridge: RootMotionBridge?,
    graphInstance: ParallelGraphInstance?,
) {
    val totalStartNanos = System.nanoTime()
    var ownerResolveNanos = 0L
    var processNanos = 0L
    var path = "none"
    val config = animController.rootMotionConfig
    // Without a graph instance the id reported to the bridge and the logs is "UNKNOWN".
    val graphId = graphInstance?.definition?.id ?: "UNKNOWN"
    val bridge = rootMotionBridge ?: return
    val ownerStartNanos = System.nanoTime()
    val preferredOwner = graphInstance?.findPrimaryAnimInstanceForRootMotionModifiers()
    val modelOrigin = animController.animatable.modelController.model?.origin
    val resolvedRootBoneName = animController.resolveRootMotionBoneName(
        model = modelOrigin,
        owner = preferredOwner,
    )
    // Owner lookup order: the instance preferred for root-motion modifiers, then the primary
    // instance for the resolved root bone, then the one for the configured root bone, which is
    // tried only when it differs from the resolved name. The owner may still end up null.
    val owner = preferredOwner
        ?: graphInstance?.findPrimaryRootMotionAnimInstance(resolvedRootBoneName)
        ?: graphInstance?.takeIf { resolvedRootBoneName != config.rootBoneName }
            ?.findPrimaryRootMotionAnimInstance(config.rootBoneName)
    ownerResolveNanos = System.nanoTime() - ownerStartNanos
    if (graphRootMotion != null) {
        path = "rootMotionData"
        val processStartNanos = System.nanoTime()
        bridge.processRootMotionData(graphRootMotion, config, graphId, owner)
        processNanos = System.nanoTime() - processStartNanos
        logRootMotionCoreDiag(
            totalStartNanos = totalStartNanos,
            ownerResolveNanos = ownerResolveNanos,
            processNanos = processNanos,
            path = path,
            graphId = graphId.toString(),
            animController = animController,
            owner = owner?.animIndex?.name,
        )
        return
    }
    // Each layer must be a Pair of `KeyAnimData` and a Number weight; malformed entries and
    // weights at or below zero are skipped. For example, [(a, 0.7), (b, 0), (c, "x")] leaves
    // transforms [a] and weights [0.7].
    val rootMotionLayers = poseData.metadata["rootMotionLayers"] as? List<*>
    if (!rootMotionLayers.isNullOrEmpty()) {
        val transforms = ArrayList<KeyAnimData>()
        val weights = ArrayList<Float>()
        for (entry in rootMotionLayers) {
            val pair = entry as? Pair<*, *> ?: continue
            val transform = pair.first as? KeyAnimData ?: continue
            val weight = (pair.second as? Number)?.toFloat() ?: continue
            if (weight <= 0f) continue
            transforms.add(transform)
            weights.add(weight)
        }
        // If every layer was filtered out, control falls through to the pose fallback.
        if (transforms.isNotEmpty()) {
            path = "blendedPose"
            val processStartNanos = System.nanoTime()
            bridge.processBlendedRootMotion(transforms, weights, config, graphId, owner)
            processNanos = System.nanoTime() - processStartNanos
            logRootMotionCoreDiag(
                totalStartNanos = totalStartNanos,
                ownerResolveNanos = ownerResolveNanos,
                processNanos = processNanos,
                path = path,
                graphId = graphId.toString(),
                animController = animController,
                owner = owner?.animIndex?.name,
            )
            return
        }
    }
    path = "poseFallback"
    val processStartNanos = System.nanoTime()
    bridge.processRootMotion(poseData, config, graphId, owner)
    processNanos = System.nanoTime() - processStartNanos
    logRootMotionCoreDiag(
        totalStartNanos = totalStartNanos,
        ownerResolveNanos = ownerResolveNanos,
        processNanos = processNanos,
        path = path,
        graphId = graphId.toString(),
        animController = animController,
        owner = owner?.animIndex?.name,
    )
}

/**
 * Logs one root-motion timing line, only when performance tracing is on, the tick was slow, and
 * the animated entity is a player. Milliseconds use integer division, so 120,500,000 ns prints as
 * 120.
 */
private fun logRootMotionCoreDiag(
    totalStartNanos: Long,
    ownerResolveNanos: Long,
    processNanos: Long,
    path: String,
    graphId: String,
    animController: AnimController,
    owner: String?,
) {
    if (!SparkRuntimeDiagnostics.performanceTraceEnabled()) return
    val totalNanos = System.nanoTime() - totalStartNanos
    // A tick is logged when either the total or the processing time reaches 50 ms. At 49,999,999
    // ns for both, nothing is logged.
    if (totalNanos < ROOT_MOTION_DIAG_SLOW_NANOS && processNanos < ROOT_MOTION_DIAG_SLOW_NANOS) return
    val player = animController.animatable.animatable as? Player ?: return
    SparkCore.LOGGER.info(
        "[RootMotionCoreDiag] side={} entity={} graph={} total={}ms ownerResolve={}ms process={}ms path={} owner={} tick={} frame={}",
        if (player.level().isClientSide) "CLIENT" else "SERVER",
        "${player.type.descriptionId}#${player.id}",
        graphId,
        totalNanos / 1_000_000L,
        ownerResolveNanos / 1_000_000L,
        processNanos / 1_000_000L,
        path,
        owner ?: "null",
        player.level().gameTime,
        animController.ikSamplingDebugFrameIndex,
    )
}

/**
 * Shrinks the entity's synced height by the IK pelvis or foot offset, but only when the
 * full-height box would hit something above. Each setting is read under its plain name first, then
 * under the "spark."-prefixed name. Every early exit clears an active height override so no stale
 * shrink is left behind.
 */
internal fun applyIkPelvisCollisionHeightCore(
    graph: ParallelGraphInstance,
    context: GraphContext,
    entity: LivingEntity,
    fallbackIkEnv: IkEnvironmentSnapshot?,
) {
    val rawEnabled = graph.getParameter("pelvis_collision_enabled")
        ?: graph.getParameter("spark.pelvis_collision_enabled")
    // Numbers count as enabled above 0.5. Strings count only as "1", "true", "yes" or "on" after
    // trimming and lowercasing. Any other type or a missing value means disabled.
    val enabled = when (rawEnabled) {
        is Boolean -> rawEnabled
        is Number -> rawEnabled.toDouble() > 0.5
        is String -> rawEnabled.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }
    if (!enabled) {
        if (EntityHeightOverride.isActive(entity)) {
            EntityHeightOverride.clearSynced(entity)
        }
        return
    }

    val ikEnv = context.ikEnv ?: fallbackIkEnv
    if (ikEnv == null || !ikEnv.isValid) {
        if (EntityHeightOverride.isActive(entity)) {
            EntityHeightOverride.clearSynced(entity)
        }
        return
    }

    val rawSmooth = graph.getParameter("pelvis_collision_smooth_seconds")
        ?: graph.getParameter("spark.pelvis_collision_smooth_seconds")
    // Smoothing defaults to 0 seconds and is never negative; unparsable strings also give 0.
    val smoothSeconds = when (rawSmooth) {
        is Number -> rawSmooth.toDouble().coerceAtLeast(0.0)
        is String -> rawSmooth.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        else -> 0.0
    }
    val rawScale = graph.getParameter("pelvis_collision_scale")
        ?: graph.getParameter("spark.pelvis_collision_scale")
    // Scale defaults to 1.0, and a negative scale is clamped to 0 on the next step.
    val scale = when (rawScale) {
        is Number -> rawScale.toDouble()
        is String -> rawScale.toDoubleOrNull() ?: 1.0
        else -> 1.0
    }
    val clampedScale = scale.coerceAtLeast(0.0)
    val rawMaxShrink = graph.getParameter("pelvis_collision_max_shrink")
        ?: graph.getParameter("spark.pelvis_collision_max_shrink")
    // Max shrink defaults to 0.35 blocks when missing or unparsable.
    val maxShrink = when (rawMaxShrink) {
        is Number -> rawMaxShrink.toDouble()
        is String -> rawMaxShrink.toDoubleOrNull() ?: 0.35
        else -> 0.35
    }
    val clampedMaxShrink = maxShrink.coerceAtLeast(0.0)
    // Missing source means "auto"; any unrecognized value also takes the else branch below.
    val source = (graph.getParameter("pelvis_collision_source")
        ?: graph.getParameter("spark.pelvis_collision_source"))
        ?.toString()?.trim()?.lowercase() ?: "auto"

    // A foot that isn't grounded contributes 0, so airborne feet never drive a shrink.
    val leftOffset = ikEnv.leftFoot?.takeIf { it.isGrounded }?.offsetY ?: 0f
    val rightOffset = ikEnv.rightFoot?.takeIf { it.isGrounded }?.offsetY ?: 0f
    val footOffsetMax = max(leftOffset, rightOffset)
    val pelvisOffset = ikEnv.hipHeightAdjustment
    // "hip"/"pelvis" use the hip adjustment, the foot names use the larger grounded foot offset,
    // and anything else takes the larger of the two.
    val baseOffset = when (source) {
        "hip", "pelvis" -> pelvisOffset
        "foot", "foot_max", "offset_max", "foot_offset_max" -> footOffsetMax
        else -> max(pelvisOffset, footOffsetMax)
    }
    // Negative offsets give no shrink. Example: hip 0.2 and feet 0.5 under "auto" with scale 1
    // gives 0.5, which is capped to 0.35.
    val rawShrink = baseOffset.coerceAtLeast(0f) * clampedScale
    val shrink = rawShrink.coerceAtMost(clampedMaxShrink)
    // A shrink of 1e-6 or less is treated as none.
    if (shrink <= 1.0e-6) {
        if (EntityHeightOverride.isActive(entity)) {
            EntityHeightOverride.clearSynced(entity)
        }
        return
    }

    // Only shrink the height when something above the head would block the full-height box
    val box = entity.boundingBox
    val level = entity.level()
    // The box is moved upward by the shrink amount; blocks and entity collisions can cut that
    // movement short.
    val requestedMove = Vec3(0.0, shrink, 0.0)
    val collisionBox = box.expandTowards(requestedMove)
    val entityCollisions = level.getEntityCollisions(entity, collisionBox)
    val allowedMove = Entity.collideBoundingBox(entity, requestedMove, box, level, entityCollisions)
    // Blocked means the allowed rise falls short of the shrink by more than 1e-6.
    val headCollisionBlocked = allowedMove.y + 1.0e-6 < shrink
    if (!headCollisionBlocked) {
        if (EntityHeightOverride.isActive(entity)) {
            EntityHeightOverride.clearSynced(entity)
        }
        return
    }

    // The negative delta lowers the height by the computed shrink, eased over `smoothSeconds`.
    EntityHeightOverride.setHeightDeltaSynced(entity, -shrink, smoothSeconds = smoothSeconds)
}

/**
 * Builds a rig-pass context from a snapshot of `graphParameters`, so writes made after this call
 * don't show through it. The random source is seeded from the entity id (0 without an entity), so
 * each call repeats the same sequence for that entity. `ikEnv` is cleared so the rig graph has to
 * produce its own. The overlays are applied last, on top of the snapshot.
 */
private fun deriveRigContext(
    graphParameters: Map<String, Any>,
    traceEntity: Entity?,
    rigDef: ParallelGraphDefinition,
    createParameterResolver: (ParallelGraphDefinition, Map<String, Any>) -> ParameterResolver,
    normalizedPrePoseCurves: Map<String, Float>,
    isTeleporting: Boolean,
    createGraphContext: (ParallelGraphDefinition, Boolean) -> GraphContext,
    rigParameterOverlays: Map<String, Any>,
    base: GraphContext?,
): GraphContext {
    val parametersSnapshot = graphParameters.toMap()
    val randomSource = RandomSource.create((traceEntity?.id ?: 0).toLong())
    val derived = if (base != null) {
        base.copyWith(
            graphDefinition = rigDef,
            randomSource = randomSource,
            graphParameters = parametersSnapshot,
            parameterResolver = createParameterResolver(rigDef, parametersSnapshot),
            curves = normalizedPrePoseCurves,
            ikEnv = null,
            isTeleporting = isTeleporting,
            executionPhase = GraphExecutionPhase.RIG_PASS,
        )
    } else {
        createGraphContext(rigDef, isTeleporting).copyWith(
            graphParameters = parametersSnapshot,
            parameterResolver = createParameterResolver(rigDef, parametersSnapshot),
            curves = normalizedPrePoseCurves,
            ikEnv = null,
            isTeleporting = isTeleporting,
            executionPhase = GraphExecutionPhase.RIG_PASS,
        )
    }
    return derived.withParameterOverlays(rigParameterOverlays)
}
