package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.footplacement.FootTargetResolver
import cn.tallenia.spark_core.animation.footplacement.FootTargetSource
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import java.util.Locale
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

open class LegIKNode : NodeInstance(), IKDebugSupport {
    companion object {
        private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

    private var legSide = LegSide.LEFT
    private var effectorId = "left"
    private var lockedFootComponentPos: Vec3? = null
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null

    private var ikTargetBoneOverride: String? = null
    private var lastAutoIkBonePosComponent: Vec3? = null
    private var lastAutoFootBonePosComponent: Vec3? = null

    private fun resolveTargetPosition(
        context: GraphContext,
        definition: IKChainDefinition,
        inputPose: PoseData
    ): ResolvedFootTarget? {
        // A teleport makes every stored position meaningless, so all latches and histories are
        // cleared before anything reads them.
        if (context.isTeleporting) {
            lastAutoIkBonePosComponent = null
            lastAutoFootBonePosComponent = null
            forcedFootHoldPlanarLatch.reset()
            forcedFootWorldLockLatch.reset()
            lastHorizontalReferenceComponent = null
        }

        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context).coerceAtLeast(0)
        // A value of 0 turns off periodic tracing. For example, N=30 traces frames 0, 30, 60 and
        // so on.
        val traceThisFrame = traceEveryNFrames > 0 &&
            context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L

        val effectorSpaceStr = getStringParam("effectorSpace", "effector_space", "component", context)
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(effectorSpaceStr)
        val raw = getAnyParam("targetPosition", "target_position", context)
        if (raw != null) {
            val explicitTargetPos = parseVec3(raw)
            if (explicitTargetPos != null) {
                // A zero vector counts as "unset" unless useExplicitTarget is on. Without that
                // flag, the default zero target would pin the foot to the component origin.
                val isZero = explicitTargetPos.lengthSqr() < 1e-10
                val useExplicit = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
                // An explicit target skips the IK environment entirely and is always reported as
                // grounded and not swinging, with no vertical offset.
                if (!isZero || useExplicit) {
                    val model = context.modelController.model
                    val baseComponentPos = SpaceConversion.positionToComponentSpace(
                        explicitTargetPos, effectorSpace, context.animatable, inputPose, model?.origin,
                        definition.endEffectorBone
                    )
                    if (shouldDebugTraceLog()) {
                        logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition={}, space={} -> component={}",
                            id, explicitTargetPos, effectorSpace, baseComponentPos)
                    }
                    return ResolvedFootTarget(
                        baseTargetComponent = baseComponentPos,
                        horizontalReferenceComponent = baseComponentPos,
                        offsetY = 0f,
                        applyOffset = false,
                        isGrounded = true,
                        isSwing = false
                    )
                }
                if (shouldDebugTraceLog()) {
                    logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition ignored (zero & useExplicitTarget=false)", id)
                }
            } else if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition parse failed (raw={})", id, raw)
            }
        }

        val ikEnv = context.ikEnv ?: run {
            if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' resolveTargetPosition: ikEnv is null", id)
            }
            return null
        }
        val ikGroup = getOptionalStringParam("ikGroup", "ik_group", context)
        val overriddenEffectorId = getOptionalStringParam("effectorId", "effector_id", context)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
        val lookupEffectorId = overriddenEffectorId ?: effectorId
        val legSideName = legSide.name.lowercase(Locale.ROOT)
        // A typed target takes precedence over the foot resolved by the IK environment. Its space
        // defaults to world when the string is not recognised.
        val typedResult = resolveLegIkTypedIkTarget(context, lookupEffectorId, legSideName)
        if (typedResult != null) {
            val space = SpaceConversion.IkVectorSpace.fromString(typedResult.target.space, SpaceConversion.IkVectorSpace.WORLD)
            val componentPos = SpaceConversion.positionToComponentSpace(
                typedResult.target.position, space, context.animatable, inputPose,
                context.modelController.model?.origin, definition.endEffectorBone
            )
            return ResolvedFootTarget(
                baseTargetComponent = componentPos,
                horizontalReferenceComponent = componentPos,
                offsetY = 0f,
                applyOffset = false,
                isGrounded = true,
                isSwing = typedResult.alpha.coerceIn(0f, 1f) < 0.999f
            )
        }
        val footInfo = ikEnv.resolveEffectorFoot(
            ikGroupOverride = ikGroup,
            effectorIdOverride = lookupEffectorId
        ) ?: run {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' resolveTargetPosition: ikEnv.resolveEffectorFoot returned null (ikGroup={}, effectorId={}, legSide={})",
                    id,
                    ikGroup,
                    lookupEffectorId,
                    legSide
                )
            }
            return null
        }

        val disableIkInAir = getBoolParam("disableIkInAir", "disable_ik_in_air", false, context)
        // An airborne foot only stops IK when disableIkInAir is set; otherwise airborne feet are
        // still solved, but with no vertical offset.
        if (!footInfo.isGrounded && disableIkInAir) {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' resolveTargetPosition: disabled in air (isGrounded=false, disableIkInAir=true)",
                    id
                )
            }
            return null
        }

        val resolvedIkTargetBoneName = getOptionalStringParam("ikTargetBone", "ik_target_bone", context) ?: ikTargetBoneOverride
        val model = context.modelController.model
        val rigPassActive = context.graphDefinition.rigPassEnabled &&
            context.animController.ikSamplingSourceThisTick == AnimController.IkSamplingSource.GRAPH_RIGPASS
        var baseSource = "IK_ENV"

        val footTargetSource = FootTargetSource.parse(
            getStringParam("footTargetSource", "foot_target_source", "auto", context)
        )
        val virtualTargetOffsetLocalParamRaw = getAnyParam(
            "virtualTargetOffsetLocal", "virtual_target_offset_local", context
        )
        val virtualTargetOffsetLocalParam = parseVec3(virtualTargetOffsetLocalParamRaw) ?: Vec3(0.0, 0.0, 0.0)
        var ikBonePosComponent: Vec3? = null
        var footBonePosComponent: Vec3? = null
        var virtualBonePosComponent: Vec3? = null
        var autoIkLooksUnanimated: Boolean? = null
        var autoIkDeltaSq: Double? = null
        var autoFootDeltaSq: Double? = null
        val resolvedPosePivot = model?.let {
            val boneTransformCache = mutableMapOf<String, IKSpaceSolver.GlobalTransform?>()
            val ikTargetTransform = resolveBoneTransform(inputPose, model, boneTransformCache, resolvedIkTargetBoneName)
            val ikTargetBonePos = ikTargetTransform?.pivotPosition
            // When no end effector is named, the last bone of the chain stands in as the foot.
            val resolvedEndEffectorBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull()
            val footBoneTransform = resolveBoneTransform(inputPose, model, boneTransformCache, resolvedEndEffectorBone)
            val footBonePos = footBoneTransform?.pivotPosition
            ikBonePosComponent = ikTargetBonePos
            footBonePosComponent = footBonePos
            // A virtual target is built only when a non-negligible local offset is given (squared
            // length above 1e-10); otherwise it stays null, so the resolver never sees a
            // zero-offset copy of the foot pivot.
            virtualBonePosComponent = if (footBonePos != null && virtualTargetOffsetLocalParam.lengthSqr() > 1e-10) {
                FootTargetResolver.applyLocalOffsetToBonePivot(
                    footBonePos,
                    footBoneTransform!!.rotation,
                    virtualTargetOffsetLocalParam
                )
            } else {
                null
            }
            // Auto heuristics are skipped on teleport frames and when either bone is missing,
            // because the frame-to-frame deltas would then compare unrelated positions.
            val autoHasInputs = !context.isTeleporting && ikTargetBonePos != null && footBonePos != null
            autoIkDeltaSq = if (autoHasInputs && lastAutoIkBonePosComponent != null && ikTargetBonePos != null)
                lastAutoIkBonePosComponent!!.distanceToSqr(ikTargetBonePos) else null
            autoFootDeltaSq = if (autoHasInputs && lastAutoFootBonePosComponent != null && footBonePos != null)
                lastAutoFootBonePosComponent!!.distanceToSqr(footBonePos) else null
            // A still IK bone next to a moving foot bone suggests the IK bone is not animated.
            autoIkLooksUnanimated = if (footTargetSource == FootTargetSource.AUTO && autoHasInputs) {
                val ikMoved = autoIkDeltaSq
                val footMoved = autoFootDeltaSq
                // The thresholds are squared distances: the foot must move at least 0.01 units,
                // while the IK bone moves at most 0.001 units.
                ikMoved != null && footMoved != null && footMoved >= 1e-4 && ikMoved <= 1e-6
            } else null
            // The previous positions are overwritten every frame, even with null, so a missing
            // bone clears the history and the next delta starts fresh.
            lastAutoIkBonePosComponent = ikTargetBonePos
            lastAutoFootBonePosComponent = footBonePos

            val ikTargetIsMarkerChild = isBoneDescendantOf(model.origin, resolvedIkTargetBoneName, resolvedEndEffectorBone)
            FootTargetResolver.resolve(
                ikBonePos = ikTargetBonePos,
                footBonePos = footBonePos,
                virtualBonePos = virtualBonePosComponent,
                source = footTargetSource,
                autoHeuristics = FootTargetResolver.AutoHeuristics(
                    ikBoneLooksUnanimated = autoIkLooksUnanimated == true,
                    ikTargetIsChildMarker = ikTargetIsMarkerChild
                )
            )
        }

        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val debugNowTick = resolveCurrentGameTick(context)
        val debugNowFrameIndex = context.animController.ikSamplingDebugFrameIndex
        val samplingTick = ikEnv.snapshotTick
        val samplingFrameIndex = ikEnv.snapshotFrame
        val sampleAge = debugNowTick?.let { it - samplingTick }
        val frameAge = debugNowFrameIndex - samplingFrameIndex
        // Snapshot correction is only trusted when the sample is at most one tick ahead or two ticks old.
        val allowSnapshotCorrection = if (sampleAge != null) {
            sampleAge in -1L..2L
        } else {
            true
        }
        val timingState = when {
            sampleAge == null -> "unknown"
            allowSnapshotCorrection -> "ok"
            sampleAge < -1L -> "future_drop"
            else -> "stale_drop"
        }
        // A swing is reported only for a grounded foot that has a pending step, or whose step
        // progress lies strictly between 0.001 and 0.999.
        val alphaSwing = footInfo.isGrounded && (footInfo.nextStepTime > 1e-3f || (footInfo.stepProgress > 1e-3f && footInfo.stepProgress < 0.999f))

        val targetSelection = selectBaseTarget(footInfo, resolvedPosePivot, alphaSwing, rigPassActive)
        val baseTargetComponent = targetSelection.baseTargetComponent
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)
        val rawHorizontalReferenceComponent = resolveHorizontalReferenceComponent(
            baseTargetComponent, targetSelection.applyOffset, resolvedPosePivot, footInfo.targetComponentPosition
        )
        val horizontalReferenceComponent = forcedFootHoldPlanarLatch.resolve(
            forcedLockAlpha != null && forcedLockAlpha > 0f,
            rawHorizontalReferenceComponent,
            lastHorizontalReferenceComponent,
            lockedFootComponentPos
        )
        // The planar latch's input is only refreshed while no forced lock is active, so a lock
        // keeps holding the reference captured just before it began instead of tracking the pose.
        if (forcedLockAlpha == null || forcedLockAlpha <= 0f) {
            lastHorizontalReferenceComponent = rawHorizontalReferenceComponent
        }
        baseSource = targetSelection.source

        val meshDeltaY = if (allowSnapshotCorrection) {
            // A non-finite mesh delta is treated as zero, so one bad sample cannot push the target
            // to infinity.
            ikEnv.meshDeltaY(context.animController.meshTranslationOffset.y).takeIf { it.isFinite() } ?: 0.0
        } else {
            0.0
        }
        val offsetY = if (targetSelection.applyOffset && footInfo.isGrounded) {
            // When the snapshot is out of range the sampled offset is used as is. Otherwise the
            // offset is moved by the gap between the sampled target height, shifted by the mesh
            // delta, and the base target's world height. For example, offsetY 0.1 with sample Y
            // 64.3 and base Y 64.0 gives 0.4.
            val corrected = if (!allowSnapshotCorrection) {
                footInfo.offsetY
            } else {
                val baseWorldY = componentToWorld(context, baseTargetComponent).y
                val sampleTargetY = footInfo.targetWorldPosition.y + meshDeltaY
                footInfo.offsetY + (sampleTargetY - baseWorldY).toFloat()
            }
            // A non-finite result, such as one from a NaN world position, falls back to zero
            // offset instead of reaching the solver.
            if (corrected.isFinite()) corrected else 0f
        } else {
            0f
        }
        if (shouldTraceLog(traceThisFrame)) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val baseWorldY = componentToWorld(context, baseTargetComponent).y
            val message = "[IK Target] frame={} tick={} node={} leg={} ikGroup={} grounded={} baseSource={} baseTargetComponent={} horizontalReferenceComponent={} verticalOnlyTarget={} baseWorldY={} sampleTargetWorldY={} rawOffsetY={} finalOffsetY={} foot_target_source={} virtual_target_offset_local={} ikTargetBone={} ikBonePosComponent={} footBonePosComponent={} virtualBonePosComponent={} autoIkLooksUnanimated={} autoIkDeltaSq={} autoFootDeltaSq={} resolvedPosePivot={} meshSampleOffY={} meshCurrentOffY={} meshDeltaY={} ikEnvTargetComponent={} visualTargetComponent={} visualTargetWorld={} applyOffset={}"
            val args = arrayOf<Any?>(
                frame, tick, id, legSide.name, ikGroup, footInfo.isGrounded, baseSource,
                baseTargetComponent, horizontalReferenceComponent, verticalOnlyTarget,
                "%.6f".format(baseWorldY),
                "%.6f".format(footInfo.targetWorldPosition.y + meshDeltaY),
                "%.6f".format(footInfo.offsetY), "%.6f".format(offsetY),
                footTargetSource.name.lowercase(Locale.ROOT),
                virtualTargetOffsetLocalParam,
                resolvedIkTargetBoneName, ikBonePosComponent, footBonePosComponent,
                virtualBonePosComponent,
                autoIkLooksUnanimated,
                autoIkDeltaSq?.let { "%.6f".format(it) },
                autoFootDeltaSq?.let { "%.6f".format(it) },
                resolvedPosePivot,
                "%.6f".format(ikEnv.meshOffsetYAtSample.toDouble()),
                "%.6f".format(context.animController.meshTranslationOffset.y),
                "%.6f".format(meshDeltaY),
                footInfo.targetComponentPosition,
                footInfo.visualTargetComponentPosition,
                footInfo.visualTargetWorldPosition,
                targetSelection.applyOffset
            )
            if (shouldDebugTraceLog()) {
                logger.debug(message, *args)
            } else {
                // Periodic traces go to info level so they show without enabling debug logging for
                // this class.
                logger.info(message, *args)
            }
        }
        return ResolvedFootTarget(
            baseTargetComponent = baseTargetComponent,
            horizontalReferenceComponent = horizontalReferenceComponent,
            offsetY = offsetY,
            applyOffset = targetSelection.applyOffset,
            isGrounded = footInfo.isGrounded,
            isSwing = alphaSwing
        )
    }

}
