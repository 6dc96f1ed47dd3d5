/*
 * Runs on each non-player entity tick and, on the server only, turns an animatable mob's motion,
 * rotation and jump intent into named parameters on its parallel animation graph controller. The
 * tick handler filters the entity, consumes the jump intent and takes a rotation snapshot, then
 * calls sample. Sample combines velocity (or the position delta), the locomotion driver snapshot
 * and per-UUID contract and transition state into one AnimationLocomotionSample. That sample is
 * handed to the shared graph publisher, and then facing owner, jump layer and raw input parameters
 * are written on top. Contract states and transition resolvers live in maps keyed by mob UUID and
 * persist across ticks.
 */
package cn.velvatec.npc.animation.parallel_graph

import cn.velvatec.npc.ai.navigation.following.NpcLocomotionDriver
import cn.velvatec.npc.ai.navigation.vanilla.NpcVanillaNavigationRootMotionBridge
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationPoseSnapshot
import cn.velvatec.npc.control.movement.NpcJumpService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimMode
import cn.tallenia.spark_core.animation.parallel_graph.input.AlsMovementDirectionResolver
import cn.tallenia.spark_core.animation.parallel_graph.input.AlsRotationYawOffsetTable
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputPublisher
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationLocomotionMath
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationLocomotionSample
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationModeSample
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionContractInput
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionContractResolver
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionGait
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionTransitionResolver
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.jump.JumpLayerInput
import cn.tallenia.spark_core.animation.parallel_graph.jump.JumpLayerKey
import cn.tallenia.spark_core.animation.parallel_graph.jump.JumpLayerResolver
import cn.tallenia.spark_core.animation.rotation.RotationMode
import cn.tallenia.spark_core.debug.RootMotionDiagnostics

import java.util.Locale
import java.util.UUID

import kotlin.math.sqrt

import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Singleton event subscriber, so the two resolver maps below are shared by every mob on this side.
 */
object NpcAnimationInputPublisher {
    private val LOGGER: Logger = LoggerFactory.getLogger(NpcAnimationInputPublisher::class.java)

    /**
     * A mob counts as falling only when it is off the ground and moving down by more than 0.1
     * blocks per tick, so small downward jitter while airborne does not trigger falling.
     */
    private const val FALLING_VERTICAL_SPEED_THRESHOLD: Float = -0.1f
    /**
     * Lower bound for the speed normalisation denominator in resolveMeasuredSpeed, so a tiny or
     * zero movement attribute cannot blow up the ratio.
     */
    private const val MIN_NORMALIZATION_SPEED: Float = 0.05f
    /**
     * A squared threshold: a horizontal velocity below about 0.001 blocks per tick is treated as
     * stationary, and effectiveMovement then falls back to the position delta.
     */
    private const val MIN_HORIZONTAL_SPEED_SQR: Double = 1.0E-6
    /**
     * Secondary graph parameter key, read only when the primary "spark.locomotion.facing_owner"
     * parameter is missing or not recognised.
     */
    private const val LOCOMOTION_FACING_OWNER_COMPAT: String = "locomotion_facing_owner"
    private const val FACING_OWNER_REQUESTED_PARAM: String = "spark.locomotion.facing_owner_requested"
    private const val FACING_OWNER_RESOLVED_PARAM: String = "spark.locomotion.facing_owner_resolved"
    private const val NPC_FACING_OWNER_BODY_YAW_PARAM: String = "spark.npc.facing_owner_body_yaw"
    /**
     * Cleared on every facing-owner pass and never written here, so graphs that still read it
     * always see it as unset.
     */
    private const val NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM: String = "spark.npc.facing_owner_target_yaw"
    private const val NPC_FACING_OWNER_ACCEPTED_PARAM: String = "spark.npc.facing_owner_accepted"

    /**
     * Per-mob contract resolver state, created lazily on a mob's first sample so contract
     * smoothing carries across ticks.
     */
    private val locomotionContractStates: MutableMap<UUID, LocomotionContractResolver.State> = mutableMapOf()
    /**
     * Per-mob transition resolver, updated once per sample with that tick's contract.
     */
    private val locomotionTransitionResolvers: MutableMap<UUID, LocomotionTransitionResolver> = mutableMapOf()

    /**
     * Who drives the NPC's facing yaw. MOVEMENT follows travel direction, while VIEW and AIMING
     * both follow the head yaw (falling back to the body yaw).
     */
    internal enum class NpcLocomotionFacingOwner(val id: String) {
        MOVEMENT("movement"),
        VIEW("view"),
        AIMING("aiming");

        internal companion object {
            /**
             * Accepts a map, which is unwrapped through the keys owner, mode, facing_owner and
             * facingOwner in that order and then parsed again, or any value whose trimmed,
             * lower-cased string has hyphens replaced by underscores. For example "Lock-On"
             * becomes "lock_on" and maps to AIMING. Unknown strings and null give null.
             */
            fun from(raw: Any?): NpcLocomotionFacingOwner? = when (raw) {
                is Map<*, *> -> from(raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"])
                else -> raw?.toString()
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                    ?.replace('-', '_')
                    ?.let { normalized ->
                        when (normalized) {
                            "movement", "movement_direction", "locomotion", "move", "velocity", "velocity_direction", "input", "input_direction", "moving" -> MOVEMENT
                            "view", "camera", "camera_direction", "look", "looking", "view_direction", "controller" -> VIEW
                            "aiming", "aim", "locked", "lockon", "lock_on", "lock" -> AIMING
                            else -> null
                        }
                    }
            }
        }
    }

    @SubscribeEvent
    fun onEntityTickPre(event: EntityTickEvent.Pre) {
        val entity = event.entity
        // Players are excluded here, so player animation input must be published somewhere else.
        if (entity is Player) return

        val mob = entity as? Mob ?: return
        // Publishing is server-only because shouldPublishNpcGraphParameters returns false on the
        // client.
        if (!shouldPublishNpcGraphParameters(mob.level().isClientSide)) return

        val animatable = mob as? IAnimatable<*> ?: run {
            logRouteSkip(mob, "not_animatable")
            return
        }
        val animController = animatable.animController
        if (animController.mode != AnimMode.PARALLEL_GRAPH) {
            logRouteSkip(mob, "not_parallel_graph:${animController.mode}")
            return
        }
        val graphController = animController.graphAnimController ?: run {
            logRouteSkip(mob, "missing_graph_controller")
            return
        }

        // Any exception in sampling or publishing is logged with the mob's UUID and swallowed, so
        // the entity's own tick goes on.
        try {
            // The jump intent is consumed once per tick, and the same value goes both to the
            // locomotion sample and to the jump layer input.
            val jumpIntent = NpcJumpService.consumeIntentTick(mob)
            val rotationSnapshot = NpcRotationApi.snapshot(mob as? BlankNpcEntity)
            val sample = sample(
                mob,
                jumpInputActive = jumpIntent.active,
                rotationSnapshot = rotationSnapshot
            )
            // Read again here (sample reads it as well) so the program-yaw-writer parameter uses
            // the controller's live root-motion policy.
            val rootMotionOwnsPlanar = animController.rootMotionConfig.runtimePolicy.ownsPlanarMovement

            graphController.setGraphParameter("spark.locomotion.publisher", "npc")
            graphController.setGraphParameter("spark.locomotion.input_source", "npc_animation_input_publisher")
            // Always 0, marking that NPC body rotation is not driven by look; rotation is owned by
            // the NPC rotation API, as the next line records.
            graphController.setGraphParameter("spark.npc.look_body_rotation_allowed", 0f)
            graphController.setGraphParameter("spark.npc.rotation_owner", "npc_rotation_api")
            graphController.setGraphParameter(
                "spark.locomotion.program_yaw_writer",
                resolveNpcProgramYawWriter(rootMotionOwnsPlanar, sample)
            )
            // The shared publisher writes the bulk of the sample before the facing owner is
            // applied, so the facing step runs after those parameters are in place.
            AnimationGraphInputPublisher.publish(graphController, sample)
            applyNpcFacingOwner(mob, graphController, sample, rotationSnapshot)

            // Stair/step context is read from the graph controller after the sample is published,
            // so it sees this tick's parameters.
            val isStairStepContext = JumpLayerResolver.isStairOrStepContext(graphController)
            val jumpLayer = JumpLayerResolver.resolve(
                JumpLayerInput(
                    key = JumpLayerKey(mob.uuid, mob.level().isClientSide),
                    jumpInputActive = jumpIntent.active,
                    verticalMovement = sample.verticalMovement,
                    onGround = sample.onGround,
                    stairOrStepContext = isStairStepContext,
                    groundDistance = JumpLayerResolver.estimateGroundDistance(mob),
                    fallDistance = mob.fallDistance,
                    entityY = mob.y
                )
            )
            JumpLayerResolver.publish(graphController, jumpLayer)
            // The raw blend axes and input magnitude are also exposed under predict_ik names.
            // Active is 1 only when the magnitude exceeds 0.0001.
            graphController.setGraphParameter("spark.predict_ik.raw_input_forward", sample.blendForward)
            graphController.setGraphParameter("spark.predict_ik.raw_input_left", sample.blendLeft)
            graphController.setGraphParameter("spark.predict_ik.raw_input_magnitude", sample.inputMagnitude)
            graphController.setGraphParameter(
                "spark.predict_ik.raw_input_active",
                if (sample.inputMagnitude > 0.0001f) 1f else 0f
            )
            logRoutePublish(mob, sample, rotationSnapshot)
        } catch (e: Exception) {
            LOGGER.error("更新 NPC 并行动画图输入参数失败: ${mob.stringUUID}", e)
        }
    }

    /**
     * Builds one tick's locomotion sample. jumpInputActive defaults to false and the rotation
     * snapshot defaults to a fresh one, so callers outside the tick handler can sample without
     * consuming a jump intent. Each call advances the per-UUID contract and transition state.
     */
    internal fun sample(
        mob: Mob,
        jumpInputActive: Boolean = false,
        rotationSnapshot: NpcRotationPoseSnapshot? = NpcRotationApi.snapshot(mob as? BlankNpcEntity)
    ): AnimationLocomotionSample {
        // Movement is captured before the root-motion bridge update on the next line runs.
        val movement = effectiveMovement(mob)
        NpcVanillaNavigationRootMotionBridge.updateBeforeAnimation(mob)
        val locomotionSnapshot = NpcLocomotionDriver.snapshot(mob)
        val rootMotionOwnsPlanar = rootMotionOwnsPlanar(mob)
        // Measured speed is suppressed only on the server while root motion owns planar movement;
        // on the client the real measured speed is kept.
        val suppressMeasuredSpeedForRootMotion =
            shouldSuppressMeasuredSpeedForRootMotion(rootMotionOwnsPlanar, mob.level().isClientSide)
        // Horizontal blocks per tick. The vertical part of movement is used separately for falling
        // and vertical movement.
        val horizontalSpeedPerTick = sqrt(movement.x * movement.x + movement.z * movement.z).toFloat()
        val movementAttributePerTick = mob.getAttributeValue(Attributes.MOVEMENT_SPEED).toFloat()
        val speed = resolveMeasuredSpeed(
            rootMotionOwnsPlanar = suppressMeasuredSpeedForRootMotion,
            horizontalSpeedPerTick = horizontalSpeedPerTick,
            movementAttributePerTick = movementAttributePerTick
        )
        val velocityYawDeg = AnimationLocomotionMath.movementYawFromVelocity(movement)
        // The rotation snapshot is preferred when its yaw is finite; otherwise the entity's own
        // body yaw is used. This body yaw is the reference for facing, aim and view-relative
        // direction.
        val stableBodyYaw = rotationSnapshot?.bodyYaw?.takeIf(Float::isFinite) ?: mob.yBodyRot
        val facingYaw = stableBodyYaw
        val headYaw = rotationSnapshot?.headYaw?.takeIf(Float::isFinite) ?: mob.yHeadRot
        // Aim yaw is the head yaw wrapped to [-180, 180); if the head yaw is not finite, the body
        // yaw is used instead.
        val aimYaw = resolveNpcAimYaw(
            headYawDeg = headYaw,
            bodyYawDeg = facingYaw
        )
        val aimPitch = resolveNpcAimPitch(mob.xRot)
        // Dead or removed targets are ignored, so the target height pitch is then null.
        val target = mob.target?.takeIf { it.isAlive && !it.isRemoved }
        val targetPitchDeg = target?.let {
            AnimationLocomotionMath.targetHeightPitchDeg(mob.boundingBox.center, it.boundingBox.center)
        }

        // Turns measured speed, velocity yaw and the driver snapshot into gait, intent, desired
        // yaw and blend axes. Note that it receives the unsuppressed rootMotionOwnsPlanar flag,
        // not the server-only suppression flag.
        val locomotion = NpcLocomotionStateResolver.resolve(
            measuredSpeed = speed,
            velocityYawDeg = velocityYawDeg,
            snapshot = locomotionSnapshot,
            rootMotionOwnsPlanar = rootMotionOwnsPlanar,
            physicalFacingYawDeg = stableBodyYaw,
            mobSprinting = mob.isSprinting,
            mobCrouching = mob.isCrouching
        )
        // Evaluates to null whether or not root motion owns planar movement, so the target speed
        // per tick in the sample is null.
        val rootMotionTargetSpeedPerTick =
            resolveRootMotionTargetSpeedPerTick(rootMotionOwnsPlanar)

        // Verbose root-motion diagnostics, throttled to one line every 10 game ticks per mob and
        // only while root motion owns planar movement.
        if (RootMotionDiagnostics.verboseEnabled() && rootMotionOwnsPlanar && mob.level().gameTime % 10L == 0L) {
            val headBodyDeltaDeg = Mth.wrapDegrees(headYaw - facingYaw)
            LOGGER.info(
                "[LocomotionInput] side={} id={} rootMotionOwnsPlanar={} onGround={} driverReason={} intentActive={} recentlyMoving={} gait={} speedMultiplier={} desiredYaw={} velocityYaw={} physicalFacingYaw={} headYaw={} headBodyDelta={} aimYaw={} pitch={} blendBaseYaw={} inputYaw={} forward={} left={} speed={} measuredSpeed={} suppressMeasuredSpeed={} movementAttribute={} targetSpeedPerTick={}",
                if (mob.level().isClientSide) "CLIENT" else "SERVER",
                mob.id,
                rootMotionOwnsPlanar,
                mob.onGround(),
                locomotionSnapshot.reason,
                locomotion.intentActive,
                locomotion.recentlyMoving,
                locomotion.gait,
                String.format(Locale.ROOT, "%.3f", locomotionSnapshot.speedMultiplier),
                formatYaw(locomotion.desiredYawDeg),
                formatYaw(velocityYawDeg),
                formatYaw(facingYaw),
                formatYaw(headYaw),
                formatYaw(headBodyDeltaDeg),
                formatYaw(aimYaw),
                formatYaw(aimPitch),
                formatYaw(locomotion.blendBaseYawDeg),
                formatYaw(locomotion.inputYawDeg),
                String.format(Locale.ROOT, "%.3f", locomotion.blendAxes.forward),
                String.format(Locale.ROOT, "%.3f", locomotion.blendAxes.left),
                String.format(Locale.ROOT, "%.3f", locomotion.speed),
                String.format(Locale.ROOT, "%.3f", speed),
                suppressMeasuredSpeedForRootMotion,
                String.format(Locale.ROOT, "%.3f", mob.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                formatFloat(rootMotionTargetSpeedPerTick)
            )
        }

        // Desired and actual gait are both set from the driver's contract gait, and sprinting is
        // derived from that gait rather than from mob.isSprinting. Root-motion intent counts as
        // active while root motion owns planar movement and the NPC either intends to move or
        // moved recently.
        val locomotionContract = LocomotionContractResolver.resolve(
            LocomotionContractInput(
                speed = locomotion.speed,
                inputMagnitude = locomotion.inputMagnitude,
                inputYawDeg = Mth.wrapDegrees(locomotion.inputYawDeg),
                facingYawDeg = facingYaw,
                velocity = movement,
                intentActive = locomotion.intentActive,
                recentlyMoving = locomotion.recentlyMoving,
                rootMotionIntentActive = rootMotionOwnsPlanar && (locomotion.intentActive || locomotion.recentlyMoving),
                sprinting = locomotion.contractGait == LocomotionGait.SPRINT,
                crouching = mob.isCrouching,
                desiredGait = locomotion.contractGait,
                actualGait = locomotion.contractGait
            ),
            locomotionContractStates.getOrPut(mob.uuid) { LocomotionContractResolver.State() }
        )
        // Transition state is advanced with this tick's contract; the resolver is created on the
        // mob's first sample.
        val locomotionTransition = locomotionTransitionResolvers
            .getOrPut(mob.uuid) { LocomotionTransitionResolver() }
            .update(locomotionContract)
        // Direction yaw priority: the contract's velocity yaw if it has one; otherwise the desired
        // yaw while recently moving, otherwise the input yaw.
        val directionYawDeg = locomotionContract.velocityYawDeg
            ?: if (locomotion.recentlyMoving) {
                locomotion.desiredYawDeg
            } else {
                locomotion.inputYawDeg
            }
        // Direction relative to the body-facing yaw, so a world yaw equal to the facing reads as
        // straight ahead.
        val alsMovementYawDeg = AlsMovementDirectionResolver.viewRelativeYaw(
            worldYawDeg = directionYawDeg,
            viewYawDeg = facingYaw
        )
        // Under root motion, or while sprinting, the movement direction is forced to forward
        // whatever the relative yaw.
        val alsMovementDirection = AlsMovementDirectionResolver.resolve(
            viewRelativeVelocityYawDeg = alsMovementYawDeg,
            forceForward = rootMotionOwnsPlanar || locomotion.gait.sprinting
        )
        val alsHipsDirection =
            AlsMovementDirectionResolver.resolveHipsDirection(alsMovementDirection, locomotion.blendAxes.forward)
        // Offsets are always sampled at a relative yaw of 0.
        val alsOffsets = AlsRotationYawOffsetTable.sample(0f)

        // Falling example: if the mob is off the ground with movement.y = -0.2, then -0.2 < -0.1
        // and falling is true; with y = -0.05 it is false.
        return AnimationLocomotionSample(
            speed = locomotion.speed,
            inputMagnitude = locomotion.inputMagnitude,
            inputYawDeg = Mth.wrapDegrees(locomotion.inputYawDeg),
            blendForward = locomotion.blendAxes.forward,
            blendLeft = locomotion.blendAxes.left,
            aimYawDeg = aimYaw,
            aimPitchDeg = aimPitch,
            targetHeightPitchDeg = targetPitchDeg,
            verticalMovement = movement.y.toFloat(),
            onGround = mob.onGround(),
            sprinting = locomotion.gait.sprinting,
            crouching = mob.isCrouching,
            falling = !mob.onGround() && movement.y.toFloat() < FALLING_VERTICAL_SPEED_THRESHOLD,
            damaged = AnimationGraphDamageEvents.consumeDamaged(mob),
            jumpInputActive = jumpInputActive,
            locomotionIntentActive = locomotion.intentActive,
            locomotionRecentlyMoving = locomotion.recentlyMoving,
            locomotionDesiredYawDeg = locomotion.desiredYawDeg,
            locomotionShouldUseMovingRotation = locomotion.shouldUseMovingRotation,
            locomotionReleaseTicks = locomotion.releaseTicks.toFloat(),
            locomotionIntentMagnitude = locomotion.intentMagnitude,
            movementDirection = alsMovementDirection,
            hipsDirection = alsHipsDirection,
            locomotionTargetSpeedPerTick = rootMotionTargetSpeedPerTick,
            rootMotionBodyYawDeg = Mth.wrapDegrees(facingYaw),
            hasInput = locomotionContract.hasInput,
            hasVelocity = locomotionContract.hasVelocity,
            moving = locomotionContract.moving,
            shouldMove = locomotionContract.shouldMove,
            accelerationForward = locomotionContract.acceleration.forward,
            accelerationLeft = locomotionContract.acceleration.left,
            velocityBlendForward = locomotionContract.velocityBlend.forward,
            velocityBlendBackward = locomotionContract.velocityBlend.backward,
            velocityBlendLeft = locomotionContract.velocityBlend.left,
            velocityBlendRight = locomotionContract.velocityBlend.right,
            viewRelativeVelocityYawDeg = alsMovementYawDeg,
            rotationYawOffsetForward = alsOffsets.forward,
            rotationYawOffsetBackward = alsOffsets.backward,
            rotationYawOffsetLeft = alsOffsets.left,
            rotationYawOffsetRight = alsOffsets.right,
            desiredGait = locomotionContract.desiredGait,
            allowedGait = locomotionContract.allowedGait,
            actualGait = locomotionContract.actualGait,
            gaitAmount = locomotionContract.gaitAmount,
            locomotionTransition = locomotionTransition,
            animationMode = resolveNpcAnimationMode()
        )
    }

    /**
     * Always reports the AIMING rotation mode's ordinal, whatever the NPC's state.
     */
    internal fun resolveNpcAnimationMode(): AnimationModeSample =
        AnimationModeSample(
            rotationMode = RotationMode.AIMING.ordinal
        )

    internal fun resolveNpcFacingOwner(raw: Any?): NpcLocomotionFacingOwner? =
        NpcLocomotionFacingOwner.from(raw)

    /**
     * MOVEMENT uses the movement facing yaw, which is null when there is no movement intent. VIEW
     * and AIMING both use the head yaw, then the body yaw. Any result is wrapped to [-180, 180).
     */
    internal fun resolveNpcFacingYaw(
        owner: NpcLocomotionFacingOwner,
        sample: AnimationLocomotionSample,
        bodyYawDeg: Float,
        headYawDeg: Float
    ): Float? {
        val raw = when (owner) {
            NpcLocomotionFacingOwner.MOVEMENT -> resolveNpcMovementFacingYaw(sample)
            NpcLocomotionFacingOwner.VIEW -> firstFinite(headYawDeg, bodyYawDeg)
            NpcLocomotionFacingOwner.AIMING -> firstFinite(headYawDeg, bodyYawDeg)
        }
        return raw?.let(Mth::wrapDegrees)
    }

    /**
     * Null when nothing indicates movement. Otherwise the desired yaw is preferred over the input
     * yaw when finite.
     */
    internal fun resolveNpcMovementFacingYaw(sample: AnimationLocomotionSample): Float? {
        val movementActive = hasActiveMovementIntent(sample)
        if (!movementActive) return null
        return firstFinite(sample.locomotionDesiredYawDeg, sample.inputYawDeg)?.let(Mth::wrapDegrees)
    }

    // The driver only writes the program yaw while root motion owns planar movement and the NPC is moving.
    internal fun resolveNpcProgramYawWriter(rootMotionOwnsPlanar: Boolean, sample: AnimationLocomotionSample): String =
        if (!rootMotionOwnsPlanar) {
            "none"
        } else {
            // Unlike hasActiveMovementIntent, this ignores input magnitude, so raw input alone
            // does not make the driver the yaw writer.
            val rootMotionMovementActive =
                sample.shouldMove == true ||
                    sample.moving == true ||
                    sample.locomotionIntentActive == true ||
                    sample.locomotionRecentlyMoving == true
            if (rootMotionMovementActive) "driver" else "none"
        }

    /**
     * Reads the requested facing owner from the graph, applies it to the rotation center on the
     * server, and mirrors the outcome back into graph parameters for the graph to read.
     */
    private fun applyNpcFacingOwner(
        mob: Mob,
        graphController: GraphAnimController,
        sample: AnimationLocomotionSample,
        rotationSnapshot: NpcRotationPoseSnapshot?
    ) {
        // The primary key is tried first; the compat key is consulted only when the primary is
        // missing or unparseable.
        val owner = resolveNpcFacingOwner(graphController.getGraphParameter("spark.locomotion.facing_owner"))
            ?: resolveNpcFacingOwner(graphController.getGraphParameter(LOCOMOTION_FACING_OWNER_COMPAT))
        val ownerId = owner?.id ?: "auto"
        graphController.setGraphParameter(FACING_OWNER_REQUESTED_PARAM, ownerId)
        // With no recognised owner, the request is recorded as "auto", resolution is left to the
        // NPC rotation API, and both yaw parameters are cleared.
        if (owner == null) {
            graphController.setGraphParameter(FACING_OWNER_RESOLVED_PARAM, "npc_rotation_api")
            graphController.setGraphParameter(NPC_FACING_OWNER_ACCEPTED_PARAM, 0f)
            graphController.clearGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM)
            graphController.clearGraphParameter(NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM)
            return
        }

        val npc = mob as? BlankNpcEntity
        val bodyYaw = rotationSnapshot?.bodyYaw?.takeIf(Float::isFinite) ?: mob.yBodyRot
        val headYaw = rotationSnapshot?.headYaw?.takeIf(Float::isFinite) ?: mob.yHeadRot
        val yawDeg = resolveNpcFacingYaw(owner, sample, bodyYaw, headYaw)
        // Facing is submitted only on the server and only for BlankNpcEntity; every other case
        // reports not accepted.
        val accepted = if (npc != null && mob.level().isClientSide.not()) {
            when (owner) {
                NpcLocomotionFacingOwner.MOVEMENT -> {
                    // With no movement yaw, any pending movement facing is cancelled. The accepted
                    // flag comes from the rotation center's return value.
                    if (yawDeg != null) NpcRotationCenter.submitMovementFacing(npc, yawDeg)
                    else NpcRotationCenter.cancelMovementFacing(npc)
                }
                NpcLocomotionFacingOwner.VIEW -> {
                    // Movement facing is cancelled first so it cannot compete with the graph view
                    // facing. A null yaw is reported as not accepted.
                    NpcRotationCenter.cancelMovementFacing(npc)
                    yawDeg?.let { NpcRotationCenter.submitGraphViewFacing(npc, it) } ?: false
                }
                NpcLocomotionFacingOwner.AIMING -> {
                    NpcRotationCenter.cancelMovementFacing(npc)
                    yawDeg?.let { NpcRotationCenter.submitGraphViewFacing(npc, it) } ?: false
                }
            }
        } else {
            false
        }

        // The resolved owner and the accepted flag are written even when submission was skipped on
        // the client or for non-BlankNpcEntity mobs.
        graphController.setGraphParameter(FACING_OWNER_RESOLVED_PARAM, owner.id)
        graphController.setGraphParameter(NPC_FACING_OWNER_ACCEPTED_PARAM, if (accepted) 1f else 0f)
        graphController.clearGraphParameter(NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM)
        // The body yaw parameter carries the resolved yaw only when one exists, so a stale value
        // from an earlier tick does not linger.
        if (yawDeg != null) {
            graphController.setGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM, yawDeg)
        } else {
            graphController.clearGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM)
        }
    }

    /**
     * True only for a server-side tick with root-motion planar ownership.
     */
    internal fun shouldSuppressMeasuredSpeedForRootMotion(
        rootMotionOwnsPlanar: Boolean,
        clientSide: Boolean
    ): Boolean = rootMotionOwnsPlanar && !clientSide

    internal fun resolveRootMotionTargetSpeedPerTick(
        rootMotionOwnsPlanar: Boolean
    ): Float? =
        if (!rootMotionOwnsPlanar) {
            null
        } else {
            null
        }

    /**
     * Falls back to the body yaw only when the head yaw is NaN or infinite.
     */
    internal fun resolveNpcAimYaw(headYawDeg: Float, bodyYawDeg: Float): Float =
        Mth.wrapDegrees(headYawDeg.takeIf(Float::isFinite) ?: bodyYawDeg)

    /**
     * A non-finite pitch is treated as 0.
     */
    internal fun resolveNpcAimPitch(pitchDeg: Float): Float =
        Mth.wrapDegrees(pitchDeg.takeIf(Float::isFinite) ?: 0f)

    /**
     * Speed as a fraction of the movement attribute, clamped to [0, 1.5]. For example, 0.2 blocks
     * per tick with an attribute of 0.25 gives 0.8. With an attribute of 0.01 the denominator
     * becomes 0.05, so 0.2 gives 4 and is clamped to 1.5.
     */
    internal fun resolveMeasuredSpeed(
        rootMotionOwnsPlanar: Boolean,
        horizontalSpeedPerTick: Float,
        movementAttributePerTick: Float
    ): Float {
        // Root motion supplies planar movement, so measured speed is reported as zero.
        if (rootMotionOwnsPlanar) return 0f
        val denominator = movementAttributePerTick
            .takeIf { it.isFinite() && it > MIN_NORMALIZATION_SPEED }
            ?: MIN_NORMALIZATION_SPEED
        return (horizontalSpeedPerTick / denominator).coerceIn(0f, 1.5f)
    }

    // Falls back to the position delta since the last tick when the velocity is nearly zero.
    private fun effectiveMovement(mob: Mob): Vec3 {
        val delta = mob.deltaMovement
        val horizontalSpeedSqr = delta.x * delta.x + delta.z * delta.z
        return if (horizontalSpeedSqr > MIN_HORIZONTAL_SPEED_SQR) {
            delta
        } else {
            // The fallback delta includes vertical movement, so the falling check still sees
            // height change when horizontal velocity is near zero.
            Vec3(mob.x - mob.xOld, mob.y - mob.yOld, mob.z - mob.zOld)
        }
    }

    /**
     * Any contract or locomotion flag set to true, or an input magnitude above 0.0001, counts as
     * intent. Null flags do not count.
     */
    private fun hasActiveMovementIntent(sample: AnimationLocomotionSample): Boolean =
        sample.shouldMove == true ||
            sample.moving == true ||
            sample.locomotionIntentActive == true ||
            sample.locomotionRecentlyMoving == true ||
            sample.inputMagnitude > 0.0001f

    /**
     * Returns the first non-null, finite value in argument order, or null if there is none.
     */
    private fun firstFinite(vararg values: Float?): Float? {
        for (value in values) {
            if (value != null && value.isFinite()) return value
        }
        return null
    }

    /**
     * Passes straight through to the locomotion state resolver with the same arguments.
     */
    internal fun resolveInputYaw(
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean
    ): Float =
        NpcLocomotionStateResolver.resolveInputYaw(
            velocityYaw,
            intentYaw,
            fallbackYaw,
            preferIntent
        )

    /**
     * The intent yaw is preferred only when root motion owns planar movement and the caller also
     * asks for it.
     */
    internal fun resolveRootMotionAwareInputYaw(
        rootMotionOwnsPlanar: Boolean,
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean
    ): Float = NpcLocomotionStateResolver.resolveInputYaw(
        velocityYaw = velocityYaw,
        intentYaw = intentYaw,
        fallbackYaw = fallbackYaw,
        preferIntent = rootMotionOwnsPlanar && preferIntent
    )

    internal fun resolveBlendBaseYaw(
        rootMotionOwnsPlanar: Boolean,
        hasPathIntent: Boolean,
        intentYaw: Float?,
        velocityYaw: Float?,
        physicalFacingYaw: Float
    ): Float = NpcLocomotionStateResolver.resolveBlendBaseYaw(physicalFacingYaw)

    /**
     * False for non-animatable mobs and for controllers not in PARALLEL_GRAPH mode, whatever their
     * root-motion config says.
     */
    private fun rootMotionOwnsPlanar(mob: Mob): Boolean {
        val animatable = mob as? IAnimatable<*> ?: return false
        val controller = animatable.animController
        if (controller.mode != AnimMode.PARALLEL_GRAPH) return false
        return controller.rootMotionConfig.runtimePolicy.ownsPlanarMovement
    }

    /**
     * Logs why a mob was skipped, under the same trace gating as shouldLogRoute.
     */
    private fun logRouteSkip(mob: Mob, reason: String) {
        if (!shouldLogRoute(mob)) return
        LOGGER.info(
            "[NpcAnimationInputRoute] side={} id={} uuid={} type={} result=skip reason={} tick={}",
            side(mob),
            mob.id,
            mob.uuid,
            mob.javaClass.simpleName,
            reason,
            mob.level().gameTime
        )
    }

    /**
     * Logs the published sample and rotation sources; the look-body flag is logged as the fixed
     * value "false".
     */
    private fun logRoutePublish(
        mob: Mob,
        sample: AnimationLocomotionSample,
        rotationSnapshot: NpcRotationPoseSnapshot?
    ) {
        if (!shouldLogRoute(mob)) return
        // The aim source is recorded as the rotation API when a snapshot exists; otherwise the yaw
        // came from the entity's head.
        val yawSource = if (rotationSnapshot != null) "npc_rotation_api" else "entity_head"
        LOGGER.info(
            "[NpcAnimationInputRoute] side={} id={} uuid={} type={} result=published speed={} inputMagnitude={} blend=({}, {}) aimYaw={} aimPitch={} aimSource={} rotationYaw={} rotationBodyYaw={} rotationHeadYaw={} lookBodyAllowed={} mobYaw={} bodyYaw={} headYaw={} headBodyDelta={} moving={} shouldMove={} tick={}",
            side(mob),
            mob.id,
            mob.uuid,
            mob.javaClass.simpleName,
            formatFloat(sample.speed),
            formatFloat(sample.inputMagnitude),
            formatFloat(sample.blendForward),
            formatFloat(sample.blendLeft),
            formatYaw(sample.aimYawDeg),
            formatYaw(sample.aimPitchDeg),
            yawSource,
            formatYaw(rotationSnapshot?.rootYaw),
            formatYaw(rotationSnapshot?.bodyYaw),
            formatYaw(rotationSnapshot?.headYaw),
            "false",
            formatYaw(mob.yRot),
            formatYaw(mob.yBodyRot),
            formatYaw(mob.yHeadRot),
            formatYaw(Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot)),
            sample.moving,
            sample.shouldMove,
            mob.level().gameTime
        )
    }

    /**
     * Tracing requires the JVM system property to be true, a mob whose class name contains ".npc."
     * or that is animatable, and a game time that is a multiple of 20.
     */
    private fun shouldLogRoute(mob: Mob): Boolean =
        java.lang.Boolean.getBoolean("dbe_npc.animation_input_route_trace") &&
            (
                mob.javaClass.name.contains(".npc.", ignoreCase = true) ||
                    mob is IAnimatable<*>
                ) &&
            mob.level().gameTime % 20L == 0L

    private fun side(mob: Mob): String =
        if (mob.level().isClientSide) "CLIENT" else "SERVER"

    /**
     * Two decimals, or the text "null" when the value is absent.
     */
    private fun formatYaw(value: Float?): String =
        value?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "null"

    /**
     * Three decimals, or the text "null" when the value is absent.
     */
    private fun formatFloat(value: Float?): String =
        value?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "null"

}

/**
 * Top-level gate used by the tick handler: parameters are published only when the level is not
 * client-side.
 */
internal fun shouldPublishNpcGraphParameters(isClientSide: Boolean): Boolean {
    return !isClientSide
}
