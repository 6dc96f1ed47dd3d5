package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugHelper
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphExecutionPhase
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.sqrt

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private var chainDefinition: IKChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null

    private var legSide: LegSide = LegSide.LEFT

    private var footLockAmount: Float = 0f

    /**
     * The latch keeps the forced-lock world position across frames. It is reported only while a
     * lock is forced and the latch is active.
     */
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    /**
     * Updated from the straight bypass result or from the anchored solve, whichever produced the
     * pose.
     */
    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastEffectiveInfluence: Float = 1.0f
    private var lastRuntimeInfluence: Float = 1.0f
    private var lastBaseInfluence: Float = 1.0f

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIKNode::class.java)

        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean = traceThisFrame || shouldDebugTraceLog()
    }

    enum class FootLockMode {
        CURVE,
        AUTO
    }

    enum class FootLockPhaseSource {
        ANIM_NOTIFY,
        IK_ENV_GROUNDED
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing input yields an empty pose with zero root motion instead of a pass-through,
        // because there is no pose to forward.
        val inputPose = getInputOrNull("inputPose")
        val poseData = inputPose?.pose ?: run {
            logger.warn("LegIKNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }

        val inputRootMotion = inputPose.rootMotion

        // In the PRE_POSE phase the pose is passed through untouched before any IK work or debug
        // publication happens.
        if (context.executionPhase == GraphExecutionPhase.PRE_POSE) {
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // Without an IK environment, the node still runs when an explicit target or a forced foot
        // control is present. Only when all three are absent does it pass the pose through.
        if (context.ikEnv == null && !hasExplicitTargetPosition(context) && !hasForcedFootControl(context)) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val model = context.modelController.model ?: run {
            logger.warn("LegIKNode '{}' 无法获取 ModelInstance，直接透传", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val definition = chainDefinition
        val chain = calikoChain
        // An invalid definition or an unbuilt chain means no solve; the pose passes through
        // unchanged.
        if (definition == null || !definition.isValid() || chain == null) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // Negative frame intervals are clamped to 0, which disables per-frame tracing. With N = 3,
        // frames 0, 3, 6 and so on are traced.
        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context)
            .coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            (context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L)

        val resolvedTarget = resolveTargetPosition(context, definition, poseData)
        val targetPos = resolvedTarget?.baseTargetComponent
        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val forcedLockWorldTarget = resolveForcedFootLockWorldTarget(context)
        val forceFootLock = forcedLockAlpha != null && forcedLockAlpha > 0f
        val stairRearLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.rear_lock_active"))
        val stairRearLockSide = context.getGraphParameter("spark.stair_path.rear_lock_side") as? String
        val stairRearLockMode = context.getGraphParameter("spark.stair_path.rear_lock_mode") as? String
        val stairFrontLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.front_lock_active"))
        val stairFrontLockSide = context.getGraphParameter("spark.stair_path.front_lock_side") as? String
        // Leg sides compare as lowercase enum names ("left" or "right"). Graph side strings are
        // trimmed and lowercased, so " LEFT " matches while any other spelling matches neither
        // leg.
        val normalizedLegSide = legSide.name.lowercase()
        val normalizedStairFrontLockSide = stairFrontLockSide?.trim()?.lowercase()
        val stairFrontLockMatchesLeg =
            stairFrontLockActive && normalizedStairFrontLockSide == normalizedLegSide
        val stairRearRecoverySide = context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String
        val normalizedStairRearRecoverySide = stairRearRecoverySide?.trim()?.lowercase()
        val normalizedStairRearLockSide = stairRearLockSide?.trim()?.lowercase()
        val stairRearLockMatchesLeg =
            stairRearLockActive && normalizedStairRearLockSide == normalizedLegSide
        val normalizedStairRearLockMode = stairRearLockMode?.trim()?.lowercase()
        val stairRearLockMeshRecoveryPhase =
            normalizedStairRearLockMode == "mesh_recovery"
        val stairRearLockUsesStraightBypass =
            normalizedStairRearLockMode != "mesh_recovery"
        val stairRearLegPitchDeg =
            readGraphDouble(context.getGraphParameter("spark.stair_path.rear_leg_pitch_deg")) ?: -13.0
        // Only the X component of the per-side tilt rotation is used, as a pitch in degrees. A
        // missing, unparsable or non-finite value becomes 0.
        val stairRearGraphPostTiltPitchDeg =
            parseVec3(
                context.getGraphParameter(
                    if (normalizedLegSide == "left") {
                        "spark.stair_path.rear_leg_tilt_left_rotation"
                    } else {
                        "spark.stair_path.rear_leg_tilt_right_rotation"
                    }
                )
            )
                ?.x
                ?.takeIf { it.isFinite() }
                ?: 0.0
        val stairRearRecoveryTargetWorld = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target"))
        // Recovery applies only in the "mesh_recovery" rear-lock mode and only to the leg whose
        // side matches after trimming and lowercasing. Both the primary and the legacy side
        // parameter names are accepted, with the primary name taking precedence.
        val stairRearRecoveryMatchesLeg =
            stairRearLockMeshRecoveryPhase && normalizedStairRearRecoverySide == normalizedLegSide
        val rawStairRearRecoveryTargetComponent =
            if (stairRearRecoveryTargetWorld != null && stairRearRecoveryMatchesLeg) {
                visibleWorldToComponent(context, stairRearRecoveryTargetWorld)
            } else {
                null
            }
        // The recovery alpha is read only when a component-space recovery target exists for this
        // leg. It defaults to 1 and is clamped to [0, 1], with non-finite values replaced by the
        // default.
        val rawStairRearRecoveryIkAlpha =
            if (rawStairRearRecoveryTargetComponent != null) {
                val graphAlpha =
                    readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
                        ?.toFloat()
                        ?.takeIf { it.isFinite() }
                        ?.coerceIn(0f, 1f)
                        ?: 1f
                graphAlpha
            } else {
                0f
            }
        // Activation depends on both the presence of a target and the alpha. When inactive, the
        // target and alpha below are forced to null and 0 so no later step sees a stale recovery
        // input.
        val stairRearRecoveryTargetActive =
            resolveStairRearRecoveryTargetActive(
                rawStairRearRecoveryTargetComponent != null,
                rawStairRearRecoveryIkAlpha
            )
        val stairRearRecoveryTargetComponent =
            if (rawStairRearRecoveryTargetComponent != null && stairRearRecoveryTargetActive) {
                rawStairRearRecoveryTargetComponent
            } else {
                null
            }
        val stairRearRecoveryIkAlpha =
            if (stairRearRecoveryTargetActive) {
                rawStairRearRecoveryIkAlpha
            } else {
                0f
            }
        val baseInfluence = definition.influence
        val runtimeInfluence = resolveInfluence(context, poseData)
        // Effective influence combines the definition's influence, the runtime curve, the
        // forced-lock alpha and the recovery alpha. It alone decides the early skip below unless a
        // forced lock is active.
        val effectiveInfluence =
            resolveLegIkEffectiveSolveInfluence(
                baseInfluence,
                runtimeInfluence,
                forcedLockAlpha,
                stairRearRecoveryTargetActive,
                stairRearRecoveryIkAlpha
            )
        // These are stored before any early return, so debug readers see this frame's influence
        // even when the solve is skipped.
        lastBaseInfluence = baseInfluence
        lastRuntimeInfluence = runtimeInfluence
        lastEffectiveInfluence = effectiveInfluence

        // A forced foot lock keeps the solve running even at zero influence, so a lock can still
        // pin the foot while the animation's IK weight is off.
        if (effectiveInfluence <= 0f && !forceFootLock) {
            if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(baseInfluence),
                        "%.6f".format(runtimeInfluence),
                        "%.6f".format(effectiveInfluence)
                    )
                } else {
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(baseInfluence),
                        "%.6f".format(runtimeInfluence),
                        "%.6f".format(effectiveInfluence)
                    )
                }
            }
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // A null target means the target could not be resolved. From here on resolvedTarget is
        // known to be non-null.
        if (targetPos == null) {
            publishForcedFootWorldLockDebug(false, null)
            if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' 无法解析目标位置（无 targetPosition 且 IkEnv 无数据），直接透传", id)
            }
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val resolved = requireNotNull(resolvedTarget)
        val softIKEnabled = getBoolParam("softIKEnabled", "soft_ik_enabled", false, context)
        // The soft IK ratio is clamped to [0.01, 1], which keeps it from collapsing to zero.
        val softIKRatio = getFloatParam("softIKRatio", "soft_ik_ratio", 0.9f, context).coerceIn(0.01f, 1f)

        val footLockMode = resolveFootLockMode(context)
        val footLockPhaseSource = resolveFootLockPhaseSource(context)
        val footLockBlendInTimeSec = getFloatParam("footLockBlendInTimeSec", "foot_lock_blend_in_time_sec", 0.08f, context)
            .coerceAtLeast(0f)
        val footLockBlendOutTimeSec = getFloatParam("footLockBlendOutTimeSec", "foot_lock_blend_out_time_sec", 0.12f, context)
            .coerceAtLeast(0f)
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)
        val currentFootWorldPos = resolveFootBoneWorldPosition(context, poseData, definition)

        // An empty bone path gives an empty foot bone name, which is then passed to the auto
        // foot-lock lookup.
        val footBoneName = definition.bonePathNames.lastOrNull() ?: ""
        // A swinging foot gets no dynamic lock unless the lock is forced. A forced alpha overrides
        // both the curve mode and the auto mode.
        val allowDynamicFootLock = !resolved.isSwing || forceFootLock
        val footLockingAlpha = if (!allowDynamicFootLock) {
            0f
        } else if (forcedLockAlpha != null) {
            forcedLockAlpha
        } else when (footLockMode) {
            FootLockMode.CURVE -> resolveFootLockAlpha(context, poseData)
            FootLockMode.AUTO -> resolveFootLockAlphaAuto(
                context,
                footBoneName,
                resolved.isGrounded,
                footLockPhaseSource
            )
        }
        val hasFootLockSignal = hasFootLockSignal(context, poseData)
        // The order matters here. A foot that is not grounded gets no offset even when the lock is
        // forced; forced and swing feet get the full offset; otherwise a lock signal scales the
        // offset by the lock alpha. For example, an offsetY of 0.1 at alpha 0.4 yields 0.04.
        val footOffsetWeight = when {
            !resolved.isGrounded -> 0f
            forceFootLock -> 1f
            resolved.isSwing -> 1f
            hasFootLockSignal -> footLockingAlpha.coerceIn(0f, 1f)
            else -> 1f
        }
        val weightedOffsetY = resolved.offsetY * footOffsetWeight
        // The target from resolveTargetPosition is used raw when its offset is not to be applied,
        // and in that case the weighted offset is ignored.
        val targetPosWithOffset = if (resolved.applyOffset) {
            applyFootOffset(context, targetPos, weightedOffsetY, traceThisFrame)
        } else {
            targetPos
        }
        val projectedTargetPosWithOffset = maybeProjectTargetToVerticalAxis(
            resolved.horizontalReferenceComponent,
            targetPosWithOffset,
            verticalOnlyTarget
        )

        // A null result from the debug override aborts the solve and passes the input pose
        // through.
        val animTargetPos = applyDebugOverrideIfNeeded(projectedTargetPosWithOffset, context, poseData, model.origin)
            ?: run {
                publishForcedFootWorldLockDebug(false, null)
                return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
            }
        val animTargetPosWithOffset = maybeProjectTargetToVerticalAxis(
            resolved.horizontalReferenceComponent,
            animTargetPos,
            verticalOnlyTarget
        )

        // Before the lock, the gizmo shows the animation target only when the lock is not forced.
        // Forced-lock frames update it after the solve with the final target instead, so the gizmo
        // is never drawn twice per frame.
        if (!forceFootLock && context.animatable.animLevel?.isClientSide == true) {
            val hasOverride = context.animController.getIKDebugOverride(id) != null
            // At influence values below 0.05 the gizmo is not updated unless a debug override
            // exists for this node.
            val shouldUpdateGizmo = hasOverride || effectiveInfluence >= 0.05f
            if (shouldUpdateGizmo) {
                // A missing gizmo class only skips the debug drawing and must never abort the IK
                // evaluation.
                try {
                    IKDebugHelper.updateGizmo(id, animTargetPosWithOffset, context.animatable)
                } catch (e: NoClassDefFoundError) {
                    // Debug gizmo classes may be unavailable; skip the update.
                }
            } else if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(0.05f),
                        "%.6f".format(effectiveInfluence)
                    )
                } else {
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(0.05f),
                        "%.6f".format(effectiveInfluence)
                    )
                }
            }
        }

        // A forced lock always enables locking, but dynamic enabling also requires
        // allowDynamicFootLock, so swing frames never auto-lock.
        val initialFootLocking = allowDynamicFootLock && resolveFootLockingEnabled(context, footLockingAlpha, footLockMode)
        val footLockingEnabled = if (forceFootLock) true else initialFootLocking
        val footLockAngleLimitDeg =
            getFloatParam("footLockAngleLimitDeg", "foot_lock_angle_limit_deg", 90.0f, context).coerceIn(0f, 180f)

        val autoReleaseOnTurn = getBoolParam("autoReleaseOnTurn", "auto_release_on_turn", false, context)
        val turnSpeedThresholdDeg = getFloatParam("turnSpeedThresholdDeg", "turn_speed_threshold_deg", 60.0f, context)
        val footLockReleaseSpeed = getFloatParam("footLockReleaseSpeed", "foot_lock_release_speed", 2.0f, context)
        val autoUnlockWhenMoving = getBoolParam("autoUnlockWhenMoving", "auto_unlock_when_moving", true, context)
        val autoUnlockWhenAirborne = getBoolParam("autoUnlockWhenAirborne", "auto_unlock_when_airborne", true, context)
        val movingUnlockSpeed = getFloatParam("movingUnlockSpeed", "moving_unlock_speed", 5.0f, context)
        val airborneUnlockSpeed = getFloatParam("airborneUnlockSpeed", "airborne_unlock_speed", 0.6f, context)
        val movingSpeedThreshold = getFloatParam("movingSpeedThreshold", "moving_speed_threshold", 0.1f, context)
        val footLockDistanceThreshold = getFloatParam("footLockDistanceThreshold", "foot_lock_distance_threshold", 0.3f, context)
        val distanceUnlockSpeed = getFloatParam("distanceUnlockSpeed", "distance_unlock_speed", 10.0f, context)

        // Auto-release (turning, moving, airborne) applies only to unforced, enabled locks. A
        // forced alpha passes through unchanged.
        val effectiveFootLockAlpha = when {
            forceFootLock -> footLockingAlpha
            !footLockingEnabled -> footLockingAlpha
            else -> processFootLockAutoRelease(
                context,
                footLockingAlpha,
                autoReleaseOnTurn,
                turnSpeedThresholdDeg,
                footLockReleaseSpeed,
                autoUnlockWhenMoving,
                autoUnlockWhenAirborne,
                movingUnlockSpeed,
                airborneUnlockSpeed,
                movingSpeedThreshold
            )
        }

        // The pose-space check comes after the lock parameters are read but before
        // applyFootLocking, so a non-LOCAL pose never updates the lock latch state.
        if (poseData.space != PoseSpace.LOCAL) {
            publishForcedFootWorldLockDebug(false, null)
            logger.warn("LegIKNode '{}' 输入 Pose 应为 LOCAL 空间，当前为 {}，直接透传", id, poseData.space)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val lockedTargetPos = applyFootLocking(
            context,
            animTargetPosWithOffset,
            footLockingEnabled,
            effectiveFootLockAlpha,
            effectiveInfluence,
            footLockAngleLimitDeg,
            footLockDistanceThreshold,
            distanceUnlockSpeed,
            footLockMode,
            footLockBlendInTimeSec,
            footLockBlendOutTimeSec,
            forceFootLock,
            forcedLockWorldTarget,
            currentFootWorldPos
        ) { worldPos -> visibleWorldToComponent(context, worldPos) }
        // The latch is published only after applyFootLocking has updated it for this frame. An
        // unforced lock always publishes inactive.
        publishForcedFootWorldLockDebug(
            forceFootLock && forcedFootWorldLockLatch.active,
            forcedFootWorldLockLatch.worldPosition
        )

        // Under a forced lock, the vertical-axis projection uses the locked target as its own
        // horizontal reference. The projection then keeps the lock's X/Z instead of snapping back
        // to the animation's horizontal position.
        val finalTargetHorizontalReference =
            if (forceFootLock) {
                lockedTargetPos
            } else {
                resolved.horizontalReferenceComponent
            }
        val finalTargetPos = maybeProjectTargetToVerticalAxis(
            finalTargetHorizontalReference,
            lockedTargetPos,
            verticalOnlyTarget
        )
        val chainLength = chain.chainLength.toDouble()
        val rootBoneName = definition.bonePathNames.firstOrNull().orEmpty()
        val forcedLockReachGuardEnabled =
            getBoolParam(
                "forcedLockReachGuardEnabled",
                "forced_lock_reach_guard_enabled",
                true,
                context
            )
        // Outside the mesh-recovery phase the rear stair leg is solved from a thigh-tilted pose
        // (pitch defaults to -13 degrees). Every later reach and solve step uses this pose instead
        // of the raw input.
        val forcedLockRearPose =
            if (stairRearLockMatchesLeg && !stairRearLockMeshRecoveryPhase) {
                applyStairRearLegThighTilt(
                    poseData,
                    definition.bonePathNames,
                    stairRearLegPitchDeg
                )
            } else {
                poseData
            }
        // The slack is picked in priority order: rear stair leg, then front stair leg, then the
        // generic parameter. Both stair defaults are 0.03 while the generic default is 0. A leg
        // matching both the rear and front locks uses the rear value.
        val forcedLockReachSlack =
            when {
                stairRearLockMatchesLeg -> getFloatParam(
                    "stairRearForcedLockReachSlack",
                    "stair_rear_forced_lock_reach_slack",
                    0.03f,
                    context
                )
                stairFrontLockMatchesLeg -> getFloatParam(
                    "stairFrontForcedLockReachSlack",
                    "stair_front_forced_lock_reach_slack",
                    0.03f,
                    context
                )
                else -> getFloatParam(
                    "forcedLockReachSlack",
                    "forced_lock_reach_slack",
                    0f,
                    context
                )
            }
        // The reach guard runs only for a forced lock with a known root bone. Otherwise a
        // pass-through result reports the target unchanged, with zero distances and clamped =
        // false, so later logs and the fallback check read neutral values.
        val forcedLockReachGuard =
            if (
                forceFootLock &&
                rootBoneName.isNotEmpty()
            ) {
                applyForcedFootLockReachGuard(
                    context,
                    forcedLockRearPose,
                    rootBoneName,
                    chainLength,
                    finalTargetPos,
                    model.origin,
                    forcedLockReachSlack,
                    forcedLockReachGuardEnabled
                )
            } else {
                ForcedFootLockReachGuardResult(
                    finalTargetPos,
                    finalTargetPos,
                    null,
                    0.0,
                    0.0,
                    0.0,
                    false
                )
            }
        // The straight bypass runs only under a forced lock on the rear stair leg, and only when
        // the rear lock mode is anything other than "mesh_recovery"; a missing or unknown mode
        // also selects the bypass, because the check is a plain inequality.
        val bypassRearTakeoverIk = forceFootLock && stairRearLockMatchesLeg && stairRearLockUsesStraightBypass
        val finalTargetPosAfterReachGuard = forcedLockReachGuard.targetComponent
        // After the reach guard, forced-lock projections take the guarded target as reference, so
        // later vertical-only projections cannot undo the guard's horizontal clamp.
        val processingHorizontalReference =
            if (forceFootLock) {
                finalTargetPosAfterReachGuard
            } else {
                finalTargetHorizontalReference
            }
        // Recovery alphas at or below 0.001 are treated as no recovery, which avoids a blend that
        // would barely move the target.
        val stairRearRecoveryBlendedTarget =
            stairRearRecoveryTargetComponent
                ?.takeIf { stairRearRecoveryIkAlpha > 0.001f }
                ?.let {
                    resolveStairRearRecoveryBlendedTarget(
                        finalTargetPosAfterReachGuard,
                        it,
                        stairRearRecoveryIkAlpha
                    )
                }
        // The recovery blend is clamped to bend reach only when a root bone is known. Without one
        // the blended target is used unclamped, and with no blend the reach-guarded target goes
        // through.
        val finalTargetPosForSolve =
            if (stairRearRecoveryBlendedTarget != null && rootBoneName.isNotEmpty()) {
                applyStairRearRecoveryBendReachClamp(
                    forcedLockRearPose,
                    rootBoneName,
                    chainLength,
                    stairRearRecoveryBlendedTarget,
                    model.origin
                )
            } else {
                stairRearRecoveryBlendedTarget ?: finalTargetPosAfterReachGuard
            }
        if (
            stairRearRecoveryTargetActive &&
            SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            // Recovery traces are sampled on every fifth frame index to limit log volume.
            if (frame % 5L == 0L) {
                logger.info(
                    "[StairRearRecoveryConsumeTrace] node={} leg={} tick={} frame={} recoverySide={} targetWorld={} targetComponent={} finalWorld={} recoveryAlpha={} effectiveInfluence={} forceFootLock={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    frame,
                    normalizedStairRearRecoverySide ?: "null",
                    stairRearRecoveryTargetWorld,
                    stairRearRecoveryTargetComponent,
                    visibleComponentToWorld(context, finalTargetPosForSolve),
                    "%.4f".format(stairRearRecoveryIkAlpha),
                    "%.4f".format(effectiveInfluence),
                    forceFootLock
                )
            }
        }

        // Soft IK and stretching control are both skipped under a forced lock, so they cannot pull
        // the foot off the locked point. Both also need a root bone name.
        val softIKTarget = if (!forceFootLock && softIKEnabled && rootBoneName.isNotEmpty()) {
            applySoftIKWithSolver(
                forcedLockRearPose,
                rootBoneName,
                chainLength,
                finalTargetPosForSolve,
                softIKRatio,
                model.origin
            )
        } else {
            finalTargetPosForSolve
        }
        // The target is re-projected after each of soft IK and stretching, because either step can
        // move it off the vertical axis when verticalOnlyTarget is set.
        val constrainedSoftIKTarget = maybeProjectTargetToVerticalAxis(
            processingHorizontalReference,
            softIKTarget,
            verticalOnlyTarget
        )

        val finalTarget = if (!forceFootLock && rootBoneName.isNotEmpty()) {
            applyStretchingControlWithSolver(
                forcedLockRearPose,
                rootBoneName,
                chainLength,
                constrainedSoftIKTarget,
                definition,
                model.origin
            )
        } else {
            constrainedSoftIKTarget
        }
        val constrainedFinalTarget = maybeProjectTargetToVerticalAxis(
            processingHorizontalReference,
            finalTarget,
            verticalOnlyTarget
        )

        if (forceFootLock && context.animatable.animLevel?.isClientSide == true) {
            val hasOverride = context.animController.getIKDebugOverride(id) != null
            val shouldUpdateGizmo = hasOverride || effectiveInfluence >= 0.05f
            if (shouldUpdateGizmo) {
                try {
                    IKDebugHelper.updateGizmo(id, constrainedFinalTarget, context.animatable)
                } catch (e: NoClassDefFoundError) {
                    // Debug gizmo classes may be unavailable; skip the update.
                }
            }
        }

        if (
            forceFootLock &&
            forcedLockWorldTarget != null &&
            SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            // Clamped frames are always logged; other frames are logged on every fifth frame
            // index.
            if (forcedLockReachGuard.clamped || frame % 5L == 0L) {
                logger.info(
                    "[ForcedFootLockConsumeTrace] node={} leg={} tick={} frame={} markerWorld={} latchWorld={} currentFootWorld={} targetDeltaFromCurrent={} baseTargetWorld={} finalWorld={} guardedWorld={} stretchedWorld={} reachClamped={} requestedDist={} maxDist={} reachSlack={} rootComponent={} requestedComponent={} processedComponent={} stretchedComponent={} meshOffsetY={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    frame,
                    forcedLockWorldTarget,
                    forcedFootWorldLockLatch.worldPosition,
                    currentFootWorldPos,
                    currentFootWorldPos?.let { forcedLockWorldTarget.subtract(it) },
                    visibleComponentToWorld(context, animTargetPosWithOffset),
                    visibleComponentToWorld(context, finalTargetPos),
                    visibleComponentToWorld(context, finalTargetPosForSolve),
                    visibleComponentToWorld(context, constrainedFinalTarget),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.4f".format(forcedLockReachGuard.reachSlack),
                    forcedLockReachGuard.rootComponent,
                    forcedLockReachGuard.requestedComponent,
                    constrainedSoftIKTarget,
                    constrainedFinalTarget,
                    "%.6f".format(context.animController.meshTranslationOffset.y)
                )
            }
        }

        if (shouldDebugTraceLog()) {
            val targetWorldPos = visibleComponentToWorld(context, constrainedFinalTarget)
            logger.debug(
                "LegIKNode '{}' debug: legSide={}, baseInfluence={}, runtimeInfluence={}, effectiveInfluence={}, footLockAlpha={}, footLockEnabled={}, footLockAmount={}, softIKEnabled={}, softIKRatio={}, forceFootLock={}, forcedLockWorldTarget={}, forcedLockLatchWorld={}, target={}, finalTarget={}, forceLockReachClamped={}, forceLockReachDist={}, forceLockReachMax={}, forceLockRoot={}, forceLockRequestedTarget={}, processedTarget={}, stretchedTarget={}, stretchedTargetWorld={}",
                id,
                legSide,
                "%.3f".format(baseInfluence),
                "%.3f".format(runtimeInfluence),
                "%.3f".format(effectiveInfluence),
                "%.3f".format(footLockingAlpha),
                footLockingEnabled,
                "%.3f".format(footLockAmount),
                softIKEnabled,
                "%.3f".format(softIKRatio),
                forceFootLock,
                forcedLockWorldTarget,
                forcedFootWorldLockLatch.worldPosition,
                animTargetPosWithOffset,
                finalTargetPos,
                forcedLockReachGuard.clamped,
                "%.4f".format(forcedLockReachGuard.requestedDistance),
                "%.4f".format(forcedLockReachGuard.maxDistance),
                forcedLockReachGuard.rootComponent,
                forcedLockReachGuard.requestedComponent,
                constrainedSoftIKTarget,
                constrainedFinalTarget,
                targetWorldPos
            )
        }

        // Rear stair leg: try a straight chain anchored at the target, fall back to IK when it misses.
        if (bypassRearTakeoverIk) {
            val straightBypassTargetWorld = visibleComponentToWorld(context, constrainedFinalTarget)
            val straightBypassMaxAnchorError =
                getFloatParam(
                    "stairRearStraightBypassMaxAnchorError",
                    "stair_rear_straight_bypass_max_anchor_error",
                    0.08f,
                    context
                ).toDouble()
            // The straight chain is built from the untouched input pose, not from
            // forcedLockRearPose, so the thigh tilt is not applied twice.
            val straightThighPitchCompressedPose =
                applyStairRearTakeoverStraightBoneRotations(
                    poseData,
                    definition.bonePathNames,
                    stairRearLegPitchDeg,
                    stairRearGraphPostTiltPitchDeg
                )
            val rawStraightFinalPreviewPose =
                previewStairRearGraphPostTilt(
                    straightThighPitchCompressedPose,
                    definition,
                    stairRearGraphPostTiltPitchDeg
                )
            // The raw foot position is computed only for the trace log line. When tracing is off
            // it stays null and costs nothing.
            val rawStraightFootWorld =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    resolveFootBoneWorldPosition(
                        context,
                        rawStraightFinalPreviewPose,
                        definition
                    )
                } else {
                    null
                }
            val straightPose =
                anchorStairRearStraightBypassChain(
                    context,
                    straightThighPitchCompressedPose,
                    definition,
                    straightBypassTargetWorld,
                    model.origin,
                    stairRearGraphPostTiltPitchDeg
                )
            // The anchor check measures the preview that includes the graph post-tilt. The
            // returned pose is straightPose without that tilt, which leaves the tilt to be applied
            // elsewhere in the graph.
            val straightFinalPreviewPose =
                previewStairRearGraphPostTilt(
                    straightPose,
                    definition,
                    stairRearGraphPostTiltPitchDeg
                )
            val straightThighRotation = if (rootBoneName.isNotEmpty()) {
                straightFinalPreviewPose.boneTransforms[rootBoneName]?.rotation
            } else {
                null
            }
            // This is recorded before the fallback decision, so a fallback still overwrites it
            // once the FABRIK result is resolved further down.
            lastSolvedFootWorldPos =
                resolveFootBoneWorldPosition(context, straightFinalPreviewPose, definition)
            // The chain world positions and local positions feed only the trace output and
            // chainLineError. With tracing off, chainLineError is NaN and takes no part in the
            // fallback decision.
            val anchoredChainWorld =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    resolveChainBoneWorldPositions(context, straightFinalPreviewPose, definition)
                } else {
                    null
                }
            val anchoredLocalPositions =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    definition.bonePathNames.associateWith { boneName ->
                        straightPose.boneTransforms[boneName]?.position
                    }
                } else {
                    null
                }
            val chainLineError =
                anchoredChainWorld?.let { chainWorld ->
                    maxDistanceFromLine(
                        chainWorld,
                        chainWorld.firstOrNull(),
                        straightBypassTargetWorld
                    )
                } ?: Double.NaN
            // The anchor error is NaN when the foot bone world position cannot be resolved. Its
            // effect on the fallback decision depends on how the helper compares NaN against the
            // limit.
            val anchorError =
                lastSolvedFootWorldPos?.let { footWorld ->
                    straightBypassTargetWorld.subtract(footWorld).length()
                } ?: Double.NaN
            // Falling back means the straight chain is discarded and the FABRIK solve below runs
            // on the thigh-tilted pose instead. The reach-guard clamp flag is passed in, so a
            // target the guard had to pull in can also force the fallback, not only an anchor
            // error above the limit.
            val fallbackToIk =
                shouldFallbackStairRearStraightBypassToIk(
                    anchorError,
                    forcedLockReachGuard.clamped,
                    straightBypassMaxAnchorError
                )
            if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[StairRearLegStraightBypass] node={} leg={} tick={} frame={} rearLockSide={} thighRotation={} postTiltPitchDeg={} chain={} targetWorld={} markerWorld={} rawFootWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} fallbackToIk={} alignMode={} chainWorld={} chainLineError={} localPositions={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    normalizedStairRearLockSide ?: "null",
                    straightThighRotation,
                    "%.4f".format(stairRearGraphPostTiltPitchDeg),
                    definition.bonePathNames,
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    rawStraightFootWorld,
                    lastSolvedFootWorldPos,
                    "%.6f".format(anchorError),
                    "%.6f".format(straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    fallbackToIk,
                    "root_only_connected",
                    anchoredChainWorld,
                    "%.6f".format(chainLineError),
                    anchoredLocalPositions
                )
            }
            // On success the straight pose is returned as-is. Influence, soft IK, stretching and
            // the FABRIK chain are all skipped, and the reported solve error is zero.
            if (!fallbackToIk) {
                lastSolveMode = "STAIR_REAR_STRAIGHT_BYPASS"
                lastSolveError = 0f
                return NodeOutput.fromPoseWithRootMotionSource(straightPose, inputRootMotion, inputPose)
            }
            if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[StairRearLegStraightBypassFallback] node={} leg={} tick={} frame={} reason={} targetWorld={} markerWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} requestedDist={} maxDist={} meshOffsetY={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    if (forcedLockReachGuard.clamped) "reach_guard" else "anchor_error",
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    lastSolvedFootWorldPos,
                    "%.6f".format(anchorError),
                    "%.6f".format(straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.6f".format(context.animController.meshTranslationOffset.y)
                )
            }
        }
        val solvedOutput = evaluateWithFabrikUsingSolver(
            context,
            forcedLockRearPose,
            chain,
            definition,
            constrainedFinalTarget,
            model,
            inputRootMotion,
            inputPose,
            effectiveInfluence,
            forceFootLock
        )
        // Under a forced lock with a world marker, the solved end effector is pulled onto the
        // final constrained target. A null result from the anchoring step keeps the plain solver
        // output rather than dropping the pose.
        val anchoredSolvedOutput = solvedOutput.pose?.let { solvedPose ->
            if (!forceFootLock || forcedLockWorldTarget == null) {
                solvedOutput
            } else {
                val anchoredPose = anchorSolvedEndEffectorToForcedLock(
                    context,
                    solvedPose,
                    definition,
                    visibleComponentToWorld(context, constrainedFinalTarget)
                )
                if (anchoredPose == null) {
                    solvedOutput
                } else {
                    NodeOutput.fromPoseWithRootMotionSource(
                        anchoredPose,
                        solvedOutput.rootMotion,
                        solvedOutput
                    )
                }
            }
        } ?: solvedOutput
        // The recorded foot position comes from the anchored pose, so it reflects the position
        // after the lock correction.
        anchoredSolvedOutput.pose?.let { solvedPose ->
            lastSolvedFootWorldPos =
                resolveFootBoneWorldPosition(context, solvedPose, definition)
            if (
                forceFootLock &&
                forcedLockWorldTarget != null &&
                SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                val meshRecoveryVisible =
                    context.getGraphParameter("spark.mesh_recovery.visible") as? Boolean ?: false
                val meshRecoveryActive = context.animController.meshCompensationActive
                val meshOffsetY = context.animController.meshTranslationOffset.y
                // This trace is emitted only while mesh recovery is visible, active, or offsetting
                // the mesh by more than 1e-4 in Y. It reports total, vertical and horizontal
                // distance from the lock marker to the solved foot.
                if (meshRecoveryVisible || meshRecoveryActive || abs(meshOffsetY) > 1.0e-4) {
                    val actualPos = lastSolvedFootWorldPos
                    val error = actualPos?.let { forcedLockWorldTarget.subtract(it).length() } ?: Double.NaN
                    val errorY = actualPos?.let { abs(forcedLockWorldTarget.y - it.y) } ?: Double.NaN
                    val errorH = actualPos?.let {
                        val dx = forcedLockWorldTarget.x - it.x
                        val dz = forcedLockWorldTarget.z - it.z
                        sqrt(dx * dx + dz * dz)
                    } ?: Double.NaN
                    val frontLockSide = normalizedStairFrontLockSide
                    val frontLockMatches = stairFrontLockMatchesLeg
                    val rearLockSide = normalizedStairRearLockSide
                    val rearLockMatches = stairRearLockMatchesLeg
                    logger.info(
                        "[StairFrontLockRootComp] node={} leg={} tick={} frame={} forceLock={} frontLockActive={} frontLockSide={} frontLockMatches={} rearLockActive={} rearLockSide={} rearLockMatches={} meshActive={} meshVisible={} meshOffsetY={} meshTargetOffsetY={} reachClamped={} requestedDist={} maxDist={} reachSlack={} targetWorld={} actualWorld={} guardedWorld={} errorTotal={} errorY={} errorHorizontal={}",
                        id,
                        legSide,
                        resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                        context.animController.ikSamplingDebugFrameIndex,
                        forceFootLock,
                        stairFrontLockActive,
                        frontLockSide ?: "null",
                        frontLockMatches,
                        stairRearLockActive,
                        rearLockSide ?: "null",
                        rearLockMatches,
                        meshRecoveryActive,
                        meshRecoveryVisible,
                        "%.6f".format(meshOffsetY),
                        "%.6f".format(context.animController.meshCompensationTargetOffsetY),
                        forcedLockReachGuard.clamped,
                        "%.4f".format(forcedLockReachGuard.requestedDistance),
                        "%.4f".format(forcedLockReachGuard.maxDistance),
                        "%.4f".format(forcedLockReachGuard.reachSlack),
                        forcedLockWorldTarget,
                        actualPos,
                        visibleComponentToWorld(context, finalTargetPosForSolve),
                        "%.4f".format(error),
                        "%.4f".format(errorY),
                        "%.4f".format(errorH)
                    )
                }
            }
        }
        return anchoredSolvedOutput
    }
}
