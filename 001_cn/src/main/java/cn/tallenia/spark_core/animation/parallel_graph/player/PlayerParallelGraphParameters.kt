/*
 * Publishes a player's locomotion, facing, jump and pause parameters into the parallel animation
 * graph once per entity tick: on the server for every player, on the client only for the local
 * player. onEntityTickPre filters the player and calls updateMovementParameters. That method reads
 * input (local input on the client, the synced payload on the server), lets graph-published
 * takeover and pause flags override speed and yaw, picks a rotation mode, then pushes an
 * AnimationLocomotionSample and many named parameters. Per-player state lives in four maps keyed
 * by UUID and side and is dropped on logout or dimension change.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.velvatec.npc.camera.CameraControlService
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.anim.AnimMode
import cn.tallenia.spark_core.animation.parallel_graph.input.AlsHipsDirection
import cn.tallenia.spark_core.animation.parallel_graph.input.AlsMovementDirection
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
import cn.tallenia.spark_core.animation.parallel_graph.jump.JumpLayerState
import cn.tallenia.spark_core.animation.parallel_graph.jump.PlayerCommandedJumpSignals
import cn.tallenia.spark_core.animation.rotation.RotationMode
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.presets.JumpAbility
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * True on the server for every player. On a client it is true only when isLocalPlayer is passed as
 * true, so a remote player seen on a client gets nothing published here.
 */
fun shouldPublishPlayerGraphParameters(isClientSide: Boolean, isLocalPlayer: Boolean): Boolean {
    return !isClientSide || isLocalPlayer
}

@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object PlayerParallelGraphParameters {

    private val LOGGER: Logger = LoggerFactory.getLogger(PlayerParallelGraphParameters::class.java)

    // 移动参数在实体 tick 开始前每 tick 统一更新一次。
    @SubscribeEvent
    fun onEntityTickPre(event: EntityTickEvent.Pre) {
        // Non-player entities are ignored.
        val player = event.entity as? Player ?: return

        // The local flag is passed as isClientSide && isLocalPlayer, the same as in
        // preloadGraphParameters, so a server-side player never counts as local.
        if (!shouldPublishPlayerGraphParameters(
                player.level().isClientSide,
                player.level().isClientSide && player.isLocalPlayer,
            )
        ) {
            return
        }

        // A player that is not IAnimatable, a controller not in PARALLEL_GRAPH mode, or a missing
        // graphAnimController ends the tick here with nothing published.
        val animatable = player as? IAnimatable<*> ?: return
        val animController = animatable.animController
        if (animController.mode != AnimMode.PARALLEL_GRAPH) {
            return
        }

        val controller = animController.graphAnimController ?: return

        // Any Exception from the update is logged with the player's name and swallowed, so the
        // entity tick goes on. Parameters written before the throw are not rolled back.
        try {
            updateMovementParameters(player, controller)
        } catch (e: Exception) {
            LOGGER.error("更新玩家并行动画图参数失败: ${player.name.string}", e)
        }
    }

    /**
     * Seeds the player-state parameters with zero raw input and no stair hold before any tick
     * update, using the same side filter. The backward-walk and jump animation modes come from the
     * local settings only for the local client player and are 0 on the server.
     */
    internal fun preloadGraphParameters(player: Player, controller: GraphAnimController) {
        val isClient = player.level().isClientSide
        val isLocal = isClient && player.isLocalPlayer
        if (!shouldPublishPlayerGraphParameters(isClient, isLocal)) {
            return
        }
        publishPlayerStateParameters(
            player = player,
            controller = controller,
            backwardWalkMode = if (isLocal) LocomotionBackwardWalkMode.localMode() else 0f,
            jumpAnimationMode = if (isLocal) JumpAnimationMode.localMode() else 0f,
            rawForwardAxis = 0f,
            rawLeftAxis = 0f,
            rawInputMagnitude = 0f,
            stairHoldPoseActive = false,
        )
    }

    /**
     * 更新移动相关参数
     */
    private fun updateMovementParameters(player: Player, controller: GraphAnimController) {
        // Cleared at the start of every tick; nothing later in this method sets it again.
        controller.clearGraphParameter("locomotion_target_speed_per_tick")
        val deltaMovement = player.deltaMovement
        val isClient = player.level().isClientSide

        val verticalMovement = deltaMovement.y.toFloat()

        // These are the defaults used when no input is found. The server overwrites both mode
        // values from the synced input when it has some, and the client keeps its local modes.
        var speed = 0f
        var isSprinting = false
        var inputMagnitude = 0f
        var inputYawDeg: Float? = null
        var rawForwardAxis = 0f
        var rawLeftAxis = 0f
        var jumpInputActive = false
        var inputSource = if (isClient) "client.none" else "server.none"
        var backwardWalkMode = if (isClient) LocomotionBackwardWalkMode.localMode() else 0f
        var jumpAnimationMode = if (isClient) JumpAnimationMode.localMode() else 0f

        // 分端策略：
        // - 客户端：读取本地玩家输入
        // - 服务端：基于同步的 forward/left 计算速度
        if (isClient) {
            // 客户端：读取本地玩家输入
            PlayerInputSyncPayload.sendToServer(player)
            // Runs right after the client sends its input to the server. Magnitude is the
            // Euclidean length of the raw axes, so a diagonal (1, 1) gives about 1.414.
            val input = PlayerClientRuntimeAccess.readInput(player)
            if (input != null) {
                inputSource = input.source
                rawForwardAxis = input.forwardImpulse
                rawLeftAxis = input.leftImpulse
                jumpInputActive = input.jumping
                inputMagnitude = sqrt(rawForwardAxis * rawForwardAxis + rawLeftAxis * rawLeftAxis)
                // Sprint intent comes from PlayerClientRuntimeAccess with the current sprint flag,
                // and the same call sets isSprinting again after this branch.
                val sprintIntent = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting)
                speed = PlayerInputSyncPayload.calculateSpeedFromInput(
                    forwardImpulse = rawForwardAxis,
                    leftImpulse = rawLeftAxis,
                    isSprinting = sprintIntent
                )
                // Input yaw is derived from the view yaw at partial tick 1 and the raw axes; with
                // both axes zero the result is whatever inputYawFromLocalAxes returns.
                inputYawDeg = AnimationLocomotionMath.inputYawFromLocalAxes(
                    baseYawDeg = player.getViewYRot(1f),
                    forwardAxis = rawForwardAxis,
                    leftAxis = rawLeftAxis,
                )
                // forward and rawForward get the same raw forward impulse here.
                PlayerInputWarmupDiagnostics.recordClientParameterRead(
                    player = player,
                    source = inputSource,
                    saved = input.saved,
                    forward = input.forwardImpulse,
                    rawForward = rawForwardAxis,
                    left = rawLeftAxis,
                    jump = jumpInputActive,
                    sprint = sprintIntent,
                    speed = speed,
                    inputMag = inputMagnitude,
                )
            } else {
                // 本地尚未拿到 Input 时，退化到速度估算
                inputSource = "client.delta_movement_fallback"
                // With no Input, speed is the horizontal length of deltaMovement, e.g. x 0.3 and z
                // 0.4 give 0.5. Axes and magnitude stay 0 and yaw stays null, so the blend and
                // intent logic see no input.
                speed = sqrt(deltaMovement.x * deltaMovement.x + deltaMovement.z * deltaMovement.z).toFloat()
                PlayerInputWarmupDiagnostics.recordClientParameterRead(
                    player = player,
                    source = inputSource,
                    saved = false,
                    forward = 0f,
                    rawForward = 0f,
                    left = 0f,
                    jump = false,
                    sprint = player.isSprinting,
                    speed = speed,
                    inputMag = inputMagnitude,
                )
            }
            // Set after both client branches, so the delta-movement fallback also uses sprint
            // intent rather than the raw flag.
            isSprinting = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting)
        } else {
            // The server uses the input synced from the client; it also carries the source label,
            // the backward-walk and jump modes, and the jump input.
            val resolvedInput = PlayerInputSyncPayload.resolveServerInput(player)
            if (resolvedInput != null) {
                val forward = resolvedInput.forwardImpulse
                val strafe = resolvedInput.leftImpulse
                val sprinting = resolvedInput.isSprinting
                inputSource = resolvedInput.source
                backwardWalkMode = resolvedInput.backwardWalkMode
                jumpAnimationMode = resolvedInput.jumpAnimationMode
                jumpInputActive = resolvedInput.jumpInputActive
                rawForwardAxis = forward
                rawLeftAxis = strafe
                // Speed uses the same function and axes as the client; the sprint flag is the
                // synced one rather than a local key read.
                speed = PlayerInputSyncPayload.calculateSpeedFromInput(
                    forwardImpulse = forward,
                    leftImpulse = strafe,
                    isSprinting = sprinting
                )
                isSprinting = sprinting
                inputMagnitude = sqrt(forward * forward + strafe * strafe)
                inputYawDeg = AnimationLocomotionMath.inputYawFromLocalAxes(
                    baseYawDeg = player.getViewYRot(1f),
                    forwardAxis = forward,
                    leftAxis = strafe,
                )
                PlayerInputWarmupDiagnostics.recordServerParameterRead(
                    player = player,
                    source = inputSource,
                    forward = rawForwardAxis,
                    left = rawLeftAxis,
                    jump = jumpInputActive,
                    sprint = isSprinting,
                    speed = speed,
                    inputMag = inputMagnitude,
                )
            } else {
                // Without synced input the server falls back to horizontal deltaMovement speed and
                // the player's own sprint flag. Axes, magnitude, jump and modes keep their
                // defaults.
                inputSource = "server.delta_movement_fallback"
                speed = sqrt(deltaMovement.x * deltaMovement.x + deltaMovement.z * deltaMovement.z).toFloat()
                isSprinting = player.isSprinting
                PlayerInputWarmupDiagnostics.recordServerParameterRead(
                    player = player,
                    source = inputSource,
                    forward = rawForwardAxis,
                    left = rawLeftAxis,
                    jump = jumpInputActive,
                    sprint = isSprinting,
                    speed = speed,
                    inputMag = inputMagnitude,
                )
            }
        }

        // A commanded jump read for this player counts as held jump input. It also appends
        // +state_tree_jump to the source label so traces show where the jump came from.
        val commandedJumpInput = PlayerCommandedJumpSignals.consume(player)
        if (commandedJumpInput) {
            jumpInputActive = true
            inputSource = "$inputSource+state_tree_jump"
        }
        // Raw copies are taken before the takeover and pause overrides, so the diagnostics and
        // raw-input graph parameters reflect what the player pressed, not the overridden values.
        val rawSpeed = speed
        val rawInputMagnitude = inputMagnitude
        val rawInputYawDeg = inputYawDeg
        val predictIkTakeoverArmed = hasPredictIkDiagnosticContext(controller)
        val genericStairInputBoundary = isGenericStairInputBoundaryActive(controller)
        val genericStairInterruptionSuppression = controller.shouldSuppressPredictIkInterruptionPauseForGenericStair()
        // The pause applies only when a predict-IK context is armed, no generic stair boundary or
        // suppression applies, and the magnitude and both axes are at most 0.05. E.g. releasing
        // forward to (0, 0) while a foot path is active pauses ground locomotion.
        val predictIkInterruptionPause =
            predictIkTakeoverArmed &&
                !genericStairInputBoundary &&
                !genericStairInterruptionSuppression &&
                rawInputMagnitude <= 0.05f &&
                abs(rawForwardAxis) <= 0.05f &&
                abs(rawLeftAxis) <= 0.05f
        // This value is read only for the release diagnostic string below.
        val predictIkTakeoverActivePublished = readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))
        PredictIkReleaseDiagnostics.observeForwardRelease(
            player = player,
            armed = predictIkTakeoverArmed,
            forwardAxis = rawForwardAxis,
            leftAxis = rawLeftAxis,
            details = buildString {
                append("source=").append(inputSource)
                append(" rawSpeed=").append(PredictIkReleaseDiagnostics.formatFloat(rawSpeed))
                append(" rawInputMag=").append(PredictIkReleaseDiagnostics.formatFloat(rawInputMagnitude))
                append(" rawInputYaw=").append(PredictIkReleaseDiagnostics.formatFloat(rawInputYawDeg))
                append(" takeoverArmed=").append(predictIkTakeoverArmed)
                append(" takeoverPublished=").append(predictIkTakeoverActivePublished)
                append(" dm=").append(PredictIkReleaseDiagnostics.formatVec3(deltaMovement))
                append(" onGround=").append(player.onGround())
            },
        )
        // Override precedence: a mesh-recovery wait blocks all overrides, then body path, generic
        // stair and predict-IK takeover are tried in turn. A null takeover yaw keeps the computed
        // input yaw.
        val takeoverOverride = resolveRootMotionTakeoverOverride(controller)

        if (takeoverOverride != null) {
            speed = takeoverOverride.speed
            inputMagnitude = takeoverOverride.inputMagnitude
            inputYawDeg = takeoverOverride.inputYawDeg ?: inputYawDeg
        }

        val meshRecoveryWaitRepress = controller.shouldPauseLocomotionForMeshRecoveryWait()
        // 楼梯 hold pose 激活时，地面移动路由到楼梯 hold。
        val stairHoldPoseActive = controller.shouldRouteGroundLocomotionToStairHold()
        controller.setGraphParameter("spark.predict_ik.interruption_pause.active", predictIkInterruptionPause)
        controller.setGraphParameter(
            "spark.predict_ik.interruption_pause.reason",
            if (predictIkInterruptionPause) "predict_ik_release_wait" else "",
        )
        // Either pause reason zeroes speed and magnitude after the takeover override, so a pause
        // beats a takeover. When both reasons hold, mesh recovery is the reason reported.
        val groundLocomotionPause = meshRecoveryWaitRepress || predictIkInterruptionPause
        publishGroundLocomotionPause(
            controller = controller,
            active = groundLocomotionPause,
            logicPaused = groundLocomotionPause,
            reason = when {
                meshRecoveryWaitRepress -> "mesh_recovery_wait_repress"
                predictIkInterruptionPause -> "predict_ik_release_wait"
                else -> ""
            },
        )
        if (groundLocomotionPause) {
            speed = 0f
            inputMagnitude = 0f
        }
        // A graph-set legacy override replaces the backward-walk mode for the rest of the tick; a
        // null result keeps the computed one.
        backwardWalkMode = resolveLegacyBackwardWalkModeOverride(controller) ?: backwardWalkMode
        // Gets the raw, pre-override axes and magnitude, so the predict-IK raw-input parameters
        // ignore takeover and pause.
        publishPlayerStateParameters(
            player = player,
            controller = controller,
            backwardWalkMode = backwardWalkMode,
            jumpAnimationMode = jumpAnimationMode,
            rawForwardAxis = rawForwardAxis,
            rawLeftAxis = rawLeftAxis,
            rawInputMagnitude = rawInputMagnitude,
            stairHoldPoseActive = stairHoldPoseActive,
        )

        // === 跳跃状态判定 ===
        val stairOrStepContext = JumpLayerResolver.isStairOrStepContext(controller)
        // Falling needs the player off the ground, vertical speed below -0.1 and no stair or step
        // context. E.g. -0.08 just after stepping off a ledge is not yet falling.
        val isFalling = !player.onGround() && verticalMovement < -0.1f && !stairOrStepContext
        val jumpLayerState = resolveJumpLayerState(player, stairOrStepContext, jumpInputActive, verticalMovement)
        JumpLayerResolver.publish(controller, jumpLayerState)

        // Falls back to the view yaw when neither the input nor a takeover gave a yaw, as in both
        // delta-movement fallbacks.
        val locomotionYawFallback = inputYawDeg ?: player.getViewYRot(1f)
        // Trackers are created lazily per UUID and side. update gets the post-override, post-pause
        // speed and magnitude plus the pause flag, and its snapshot drives every intent parameter
        // published below.
        val trackerKey = locomotionIntentKey(player)
        val locomotionIntent = locomotionIntentTrackers
            .getOrPut(trackerKey) { LocomotionIntentTracker() }
            .update(
                rawForwardAxis = rawForwardAxis,
                rawLeftAxis = rawLeftAxis,
                inputMagnitude = inputMagnitude,
                speed = speed,
                inputYawDeg = inputYawDeg,
                fallbackYawDeg = locomotionYawFallback,
                paused = groundLocomotionPause,
            )
        controller.setGraphParameter("spark.locomotion.publisher", "player")
        controller.setGraphParameter("spark.locomotion.input_source", inputSource)
        controller.setGraphParameter("spark.locomotion.program_yaw_writer", "turn_system")
        controller.setGraphParameter("locomotion_intent_active", if (locomotionIntent.active) 1f else 0f)
        controller.setGraphParameter("locomotion_recently_moving", if (locomotionIntent.recentlyMoving) 1f else 0f)
        controller.setGraphParameter("locomotion_desired_yaw", locomotionIntent.desiredYawDeg)
        controller.setGraphParameter("locomotion_should_use_moving_rotation", if (locomotionIntent.shouldUseMovingRotation) 1f else 0f)
        controller.setGraphParameter("locomotion_release_ticks", locomotionIntent.releaseTicks.toFloat())
        controller.setGraphParameter("locomotion_intent_magnitude", locomotionIntent.magnitude)
        // Local idle facing yaw is the angle of the tracker's idle facing axes, in degrees wrapped
        // by Mth.wrapDegrees.
        val idleFacingLocalYaw = resolveIdleFacingLocalYaw(
            forwardAxis = locomotionIntent.idleFacingForwardAxis,
            leftAxis = locomotionIntent.idleFacingLeftAxis,
        )
        controller.setGraphParameter("locomotion_idle_facing_yaw", locomotionIntent.idleFacingYawDeg)
        controller.setGraphParameter("locomotion_idle_facing_forward", locomotionIntent.idleFacingForwardAxis)
        controller.setGraphParameter("locomotion_idle_facing_left", locomotionIntent.idleFacingLeftAxis)
        controller.setGraphParameter("locomotion_idle_facing_local_yaw", idleFacingLocalYaw)
        // The same local yaw is also published as a rotation vector holding it in the Y component.
        controller.setGraphParameter("locomotion_idle_facing_rotation", Vec3(0.0, idleFacingLocalYaw.toDouble(), 0.0))

        // Takeover owns yaw only when it supplies a yaw, the player has released input (magnitude
        // at most 0.05) and the intent is still recently moving.
        val takeoverOwnsYaw = takeoverOverride?.inputYawDeg != null &&
            rawInputMagnitude <= 0.05f &&
            locomotionIntent.recentlyMoving
        // The namespaced facing-owner parameter is read first; the unprefixed name is used only
        // when the first gives no match.
        val explicitFacingOwner = LocomotionFacingOwnerRequest.from(controller.getGraphParameter("spark.locomotion.facing_owner"))
            ?: LocomotionFacingOwnerRequest.from(controller.getGraphParameter("locomotion_facing_owner"))
        // A mode of 0.5 or more counts as the backward-walk lock.
        val backwardWalkLocksFacing = backwardWalkMode >= 0.5f
        // Priority order: using an item, takeover-owned yaw, backward-walk lock, explicit owner
        // request, then view direction as the default.
        val rotationMode = when {
            player.isUsingItem -> RotationMode.AIMING
            takeoverOwnsYaw -> RotationMode.VELOCITY_DIRECTION
            backwardWalkLocksFacing -> RotationMode.AIMING
            explicitFacingOwner != null -> explicitFacingOwner.rotationMode
            else -> RotationMode.VIEW_DIRECTION
        }
        val facingOwnerResolved = when (rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> "movement"
            RotationMode.VIEW_DIRECTION -> "view"
            RotationMode.AIMING -> "aiming"
        }
        // Sprint animation is kept only when movement is velocity-driven or the player commands
        // forward; camera-locked strafing/backward movement stays on walk even if sprint is held.
        val allowSprintAnimation = isSprinting &&
            (rotationMode == RotationMode.VELOCITY_DIRECTION || rawForwardAxis > 0.05f)
        // When sprint is dropped for camera-locked strafe or backward movement, speed is
        // recomputed from the same raw axes without sprint, so speed and gait stay consistent.
        // A ground pause or takeover keeps the speed it already set.
        if (allowSprintAnimation != isSprinting) {
            // Worked case: sprinting with rawForward 0 and rawLeft 1 in VIEW mode fails both
            // tests, so isSprinting becomes false and speed is recomputed from (0, 1) without
            // sprint. allowSprintAnimation can only be true when isSprinting already is, so this
            // branch only ever turns sprint off.
            isSprinting = allowSprintAnimation
            if (!groundLocomotionPause && takeoverOverride == null) {
                speed = PlayerInputSyncPayload.calculateSpeedFromInput(
                    forwardImpulse = rawForwardAxis,
                    leftImpulse = rawLeftAxis,
                    isSprinting = isSprinting,
                )
            }
        }

        // backward_walk_lock is reported whenever the mode is AIMING and the lock is on, even when
        // item use chose AIMING first. Otherwise the explicit owner's id or auto is reported.
        val requestedFacingOwnerId = when {
            rotationMode == RotationMode.AIMING && backwardWalkLocksFacing -> "backward_walk_lock"
            else -> explicitFacingOwner?.id ?: "auto"
        }
        controller.setGraphParameter("spark.locomotion.facing_owner_requested", requestedFacingOwnerId)
        controller.setGraphParameter("spark.locomotion.facing_owner_resolved", facingOwnerResolved)
        val viewYawDeg = player.getViewYRot(1f)
        // In velocity mode the blend is measured against body yaw; in view and aiming modes
        // against view yaw.
        val alsBlendReferenceYawDeg = if (rotationMode == RotationMode.VELOCITY_DIRECTION) {
            player.yBodyRot
        } else {
            viewYawDeg
        }

        // In view/aiming modes the raw input axes drive the blend directly; after release the
        // last held blend axes are kept while the intent is still recently moving.
        val rawBlendAxes = resolveLocomotionBlendAxes(
            rawForward = rawForwardAxis,
            rawLeft = rawLeftAxis,
            inputMagnitude = inputMagnitude,
            inputYawDeg = locomotionYawFallback,
            referenceYawDeg = alsBlendReferenceYawDeg,
            preferRawInputAxes = rotationMode != RotationMode.VELOCITY_DIRECTION,
        )
        // This runs after the raw blend so that a released stick during recent movement keeps the
        // last held axes instead of snapping to zero.
        val resolvedBlendAxes = stabilizeReleasedLocomotionBlendAxes(
            rawBlendAxes = rawBlendAxes,
            locomotionIntent = locomotionIntent,
        )
        // Both values come from the stabilized axes. The walk-back alpha is nonzero only under the
        // backward-walk lock, e.g. blend forward -0.6 gives alpha 0.6 and forward 0.3 gives 0.
        val resolvedBackwardLateralBlend = resolveBackwardRowLateralBlend(resolvedBlendAxes)
        val resolvedWalkBackPoseAlpha = if (backwardWalkMode >= 0.5f) {
            (-resolvedBlendAxes.forward).coerceIn(0f, 1f)
        } else {
            0f
        }

        // Same key as the intent tracker, so the contract, transition and ALS hold state line up
        // with the intent for this player and side.
        val contractKey = locomotionIntentKey(player)
        // The same gait is passed as both desired and allowed, taken from the possibly lowered
        // sprint flag and crouch state.
        val desiredGait = LocomotionGait.fromMovement(sprinting = isSprinting, crouching = player.isCrouching)
        val contractInput = LocomotionContractInput(
            speed = speed,
            inputMagnitude = inputMagnitude,
            inputYawDeg = locomotionYawFallback,
            facingYawDeg = player.yBodyRot,
            velocity = deltaMovement,
            intentActive = locomotionIntent.active,
            recentlyMoving = locomotionIntent.recentlyMoving,
            rootMotionIntentActive = takeoverOverride != null && locomotionIntent.recentlyMoving,
            sprinting = isSprinting,
            crouching = player.isCrouching,
            desiredGait = desiredGait,
            allowedGait = desiredGait,
        )
        // Contract state persists per key between ticks, and resolve gets it together with this
        // tick's input.
        val contractState = locomotionContractStates.getOrPut(contractKey) { LocomotionContractResolver.State() }
        val locomotionContract = LocomotionContractResolver.resolve(contractInput, contractState)
        // The trace logs only with player-input tracing and INFO both enabled, and only when there
        // is no input (magnitude at most 0.05) yet the contract still reports movement or
        // velocity, or a takeover is active.
        if (
            SparkRuntimeDiagnostics.playerInputTraceEnabled() &&
            LOGGER.isInfoEnabled &&
            inputMagnitude <= 0.05f &&
            (locomotionContract.shouldMove || locomotionContract.hasVelocity || takeoverOverride != null)
        ) {
            LOGGER.info(
                "[LocomotionChainTrace] stage=contract side={} entity={} tick={} inputSource={} rawForward={} rawLeft={} inputMagnitude={} speed={} velocity={} intentActive={} recentlyMoving={} rootMotionTakeover={} hasInput={} hasVelocity={} moving={} shouldMove={}",
                if (isClient) "client" else "server",
                player.id,
                player.level().gameTime,
                inputSource,
                rawForwardAxis,
                rawLeftAxis,
                inputMagnitude,
                speed,
                deltaMovement,
                locomotionIntent.active,
                locomotionIntent.recentlyMoving,
                takeoverOverride != null,
                locomotionContract.hasInput,
                locomotionContract.hasVelocity,
                locomotionContract.moving,
                locomotionContract.shouldMove,
            )
        }
        // One transition resolver per key, updated once per tick with the resolved contract.
        val locomotionTransition = locomotionTransitionResolvers
            .getOrPut(contractKey) { LocomotionTransitionResolver() }
            .update(locomotionContract)
        val contractVelocityYaw = locomotionContract.velocityYawDeg
        // Movement yaw takes the contract's velocity yaw first, then the intent's desired yaw
        // while recently moving, else the locomotion yaw fallback.
        val movementWorldYawDeg = contractVelocityYaw
            ?: if (locomotionIntent.recentlyMoving) locomotionIntent.desiredYawDeg else locomotionYawFallback
        val alsVelocityYawDeg = AlsMovementDirectionResolver.viewRelativeYaw(movementWorldYawDeg, viewYawDeg)
        // Direction is resolved from the movement yaw relative to the view yaw; in velocity mode
        // it is forced forward.
        val alsMovementDirection = AlsMovementDirectionResolver.resolve(
            viewRelativeVelocityYawDeg = alsVelocityYawDeg,
            forceForward = rotationMode == RotationMode.VELOCITY_DIRECTION,
        )
        val alsHipsDirection = AlsMovementDirectionResolver.resolveHipsDirection(
            movementDirection = alsMovementDirection,
            localForwardAxis = resolvedBlendAxes.forward,
        )
        // The offset table is sampled at 0, and the single rotation yaw offset published is the
        // constant 0.
        val alsRotationYawOffsets = AlsRotationYawOffsetTable.sample(0f)
        val rotationYawOffset = 0f
        // Hold state is written only while intent is active. After release the last direction,
        // hips direction and offset are kept and republished as the locomotionLast fields.
        val alsHoldState = locomotionAlsHoldStates.getOrPut(contractKey) { AlsLocomotionHoldState() }
        if (locomotionIntent.active) {
            alsHoldState.rotationYawOffset = rotationYawOffset
            alsHoldState.movementDirection = alsMovementDirection
            alsHoldState.hipsDirection = alsHipsDirection
        }

        // The sample carries post-override, post-pause speed and magnitude, the fallback-filled
        // yaw and the stabilized blend axes; the raw values appear only in the diagnostics.
        AnimationGraphInputPublisher.publish(
            controller,
            AnimationLocomotionSample(
                speed = speed,
                inputMagnitude = inputMagnitude,
                inputYawDeg = locomotionYawFallback,
                blendForward = resolvedBlendAxes.forward,
                blendLeft = resolvedBlendAxes.left,
                aimYawDeg = viewYawDeg,
                aimPitchDeg = player.xRot,
                targetHeightPitchDeg = resolveTargetHeightPitch(player),
                verticalMovement = verticalMovement,
                onGround = player.onGround(),
                sprinting = isSprinting,
                crouching = player.isCrouching,
                falling = isFalling,
                damaged = AnimationGraphDamageEvents.consumeDamaged(player),
                jumpInputActive = jumpInputActive,
                locomotionIntentActive = locomotionIntent.active,
                locomotionRecentlyMoving = locomotionIntent.recentlyMoving,
                locomotionDesiredYawDeg = locomotionIntent.desiredYawDeg,
                locomotionShouldUseMovingRotation = locomotionIntent.shouldUseMovingRotation,
                locomotionReleaseTicks = locomotionIntent.releaseTicks.toFloat(),
                locomotionIntentMagnitude = locomotionIntent.magnitude,
                locomotionStopActive = locomotionIntent.stopActive,
                locomotionStopElapsedTicks = locomotionIntent.stopElapsedTicks.toFloat(),
                locomotionLastMovementDirection = alsHoldState.movementDirection,
                locomotionLastHipsDirection = alsHoldState.hipsDirection,
                locomotionLastRotationYawOffset = alsHoldState.rotationYawOffset,
                locomotionIdleFacingYawDeg = locomotionIntent.idleFacingYawDeg,
                locomotionIdleFacingForward = locomotionIntent.idleFacingForwardAxis,
                locomotionIdleFacingLeft = locomotionIntent.idleFacingLeftAxis,
                locomotionIdleFacingLocalYaw = idleFacingLocalYaw,
                locomotionBackwardLateralBlend = resolvedBackwardLateralBlend,
                locomotionWalkBackPoseAlpha = resolvedWalkBackPoseAlpha,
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
                viewRelativeVelocityYawDeg = alsVelocityYawDeg,
                movementDirection = alsMovementDirection,
                hipsDirection = alsHipsDirection,
                rotationYawOffsetForward = alsRotationYawOffsets.forward,
                rotationYawOffsetBackward = alsRotationYawOffsets.backward,
                rotationYawOffsetLeft = alsRotationYawOffsets.left,
                rotationYawOffsetRight = alsRotationYawOffsets.right,
                rotationYawOffset = rotationYawOffset,
                desiredGait = locomotionContract.desiredGait,
                allowedGait = locomotionContract.allowedGait,
                actualGait = locomotionContract.actualGait,
                gaitAmount = locomotionContract.gaitAmount,
                locomotionTransition = locomotionTransition,
                animationMode = AnimationModeSample(rotationMode.ordinal),
            ),
        )
        // Also published as plain named parameters alongside the sample fields.
        controller.setGraphParameter("locomotion_backward_lateral_blend", resolvedBackwardLateralBlend)
        controller.setGraphParameter("locomotion_walk_back_pose_alpha", resolvedWalkBackPoseAlpha)

        // The details are passed as a lambda, so the string is built inside record rather than
        // here on every tick.
        PredictIkReleaseDiagnostics.record(
            entity = player,
            stage = "player_params",
        ) {
            buildString {
                append("source=").append(inputSource)
                append(" rawForward=").append(PredictIkReleaseDiagnostics.formatFloat(rawForwardAxis))
                append(" rawLeft=").append(PredictIkReleaseDiagnostics.formatFloat(rawLeftAxis))
                append(" rawSpeed=").append(PredictIkReleaseDiagnostics.formatFloat(rawSpeed))
                append(" rawInputMag=").append(PredictIkReleaseDiagnostics.formatFloat(rawInputMagnitude))
                append(" rawInputYaw=").append(PredictIkReleaseDiagnostics.formatFloat(rawInputYawDeg))
                append(" backwardWalkMode=").append(PredictIkReleaseDiagnostics.formatFloat(backwardWalkMode))
                append(" jumpAnimationMode=").append(PredictIkReleaseDiagnostics.formatFloat(jumpAnimationMode))
                append(" jumpInputActive=").append(jumpLayerState.jumpInputActive)
                append(" isJumping=").append(jumpLayerState.isJumping)
                append(" jumpStarted=").append(jumpLayerState.justStarted)
                append(" jumpFalling=").append(jumpLayerState.falling)
                append(" jumpLanded=").append(jumpLayerState.justLanded)
                append(" takeoverActive=").append(takeoverOverride != null)
                append(" genericStairInputBoundary=").append(genericStairInputBoundary)
                append(" genericStairInterruptionSuppressed=").append(genericStairInterruptionSuppression)
                append(" takeoverSpeed=").append(PredictIkReleaseDiagnostics.formatFloat(takeoverOverride?.speed))
                append(" takeoverYaw=").append(PredictIkReleaseDiagnostics.formatFloat(takeoverOverride?.inputYawDeg))
                append(" meshRecoveryWaitRepress=").append(meshRecoveryWaitRepress)
                append(" stairHoldPoseActive=").append(stairHoldPoseActive)
                append(" predictIkInterruptionPause=").append(predictIkInterruptionPause)
                append(" finalSpeed=").append(PredictIkReleaseDiagnostics.formatFloat(speed))
                append(" finalInputMag=").append(PredictIkReleaseDiagnostics.formatFloat(inputMagnitude))
                append(" finalInputYaw=").append(PredictIkReleaseDiagnostics.formatFloat(inputYawDeg ?: player.getViewYRot(1f)))
                append(" locomotionIntentActive=").append(locomotionIntent.active)
                append(" locomotionRecentlyMoving=").append(locomotionIntent.recentlyMoving)
                append(" locomotionDesiredYaw=").append(PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.desiredYawDeg))
                append(" locomotionIdleFacingYaw=").append(PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingYawDeg))
                append(" locomotionIdleFacingForward=").append(PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingForwardAxis))
                append(" locomotionIdleFacingLeft=").append(PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingLeftAxis))
                append(" locomotionIdleFacingLocalYaw=").append(PredictIkReleaseDiagnostics.formatFloat(idleFacingLocalYaw))
                append(" locomotionReleaseTicks=").append(locomotionIntent.releaseTicks)
                append(" locomotionIntentMagnitude=").append(PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.magnitude))
                append(" locomotionStopActive=").append(locomotionIntent.stopActive)
                append(" locomotionStopElapsedTicks=").append(locomotionIntent.stopElapsedTicks)
                append(" locomotionLastMovementDirection=").append(alsHoldState.movementDirection)
                append(" locomotionLastHipsDirection=").append(alsHoldState.hipsDirection)
                append(" locomotionLastRotationYawOffset=").append(PredictIkReleaseDiagnostics.formatFloat(alsHoldState.rotationYawOffset))
                append(" jumpFacts=").append(formatJumpFacts(jumpLayerState))
                append(" jumpStairOrStepContext=").append(jumpLayerState.stairOrStepContext)
                append(" rawBlendForward=").append(PredictIkReleaseDiagnostics.formatFloat(rawBlendAxes.forward))
                append(" rawBlendLeft=").append(PredictIkReleaseDiagnostics.formatFloat(rawBlendAxes.left))
                append(" blendForward=").append(PredictIkReleaseDiagnostics.formatFloat(resolvedBlendAxes.forward))
                append(" blendLeft=").append(PredictIkReleaseDiagnostics.formatFloat(resolvedBlendAxes.left))
                append(" backwardLateralBlend=").append(PredictIkReleaseDiagnostics.formatFloat(resolvedBackwardLateralBlend))
                append(" walkBackPoseAlpha=").append(PredictIkReleaseDiagnostics.formatFloat(resolvedWalkBackPoseAlpha))
                append(" takeoverOwnsYaw=").append(takeoverOwnsYaw)
                append(" facingOwnerRequest=").append(explicitFacingOwner?.id ?: "auto")
                append(" facingOwnerResolved=").append(facingOwnerResolved)
                append(" rotationMode=").append(rotationMode)
                append(" vertical=").append(PredictIkReleaseDiagnostics.formatFloat(verticalMovement))
                append(" viewYaw=").append(PredictIkReleaseDiagnostics.formatFloat(viewYawDeg))
                append(" viewRelativeVelocityYaw=").append(PredictIkReleaseDiagnostics.formatFloat(alsVelocityYawDeg))
                append(" movementDirection=").append(alsMovementDirection)
                append(" hipsDirection=").append(alsHipsDirection)
                append(" rotationYawOffset=").append(PredictIkReleaseDiagnostics.formatFloat(rotationYawOffset))
                append(" isUsingItem=").append(player.isUsingItem)
                append(" onGround=").append(player.onGround())
                append(" dm=").append(PredictIkReleaseDiagnostics.formatVec3(deltaMovement))
            }
        }

        // The rotation mode goes to the turn system last, after every parameter for this tick has
        // been set.
        controller.turnSystem.rotationController.rotationMode = rotationMode
    }

    /**
     * Returns null unless the cached camera state has a target lock with a non-negative entity id
     * that resolves to a living entity that is alive and not removed. The pitch is then computed
     * between the two bounding-box centers.
     */
    private fun resolveTargetHeightPitch(player: Player): Float? {
        val state = CameraControlService.cachedState(player.id) ?: return null
        if (!state.targetLocked || state.targetEntityId < 0) return null
        val level = player.level()
        val target = level.getEntity(state.targetEntityId) as? LivingEntity ?: return null
        if (!target.isAlive || target.isRemoved) return null
        return AnimationLocomotionMath.targetHeightPitchDeg(
            ownerCenter = player.boundingBox.center,
            targetCenter = target.boundingBox.center,
        )
    }

    /**
     * Flags are published as 1f or 0f, and swimming also counts being underwater. raw_input_active
     * uses the 0.05 epsilon strictly, e.g. magnitude 0.05 gives 0 and 0.06 gives 1.
     */
    private fun publishPlayerStateParameters(
        player: Player,
        controller: GraphAnimController,
        backwardWalkMode: Float,
        jumpAnimationMode: Float,
        rawForwardAxis: Float,
        rawLeftAxis: Float,
        rawInputMagnitude: Float,
        stairHoldPoseActive: Boolean,
    ) {
        controller.setGraphParameter("isSwimming", if (player.isSwimming || player.isUnderWater) 1f else 0f)
        controller.setGraphParameter("isFlying", if (player.abilities.flying) 1f else 0f)
        controller.setGraphParameter("isClimbing", if (player.onClimbable()) 1f else 0f)
        controller.setGraphParameter("locomotion_backward_walk_mode", backwardWalkMode)
        controller.setGraphParameter("jumpAnimationMode", jumpAnimationMode)
        controller.setGraphParameter("spark.predict_ik.raw_input_forward", rawForwardAxis)
        controller.setGraphParameter("spark.predict_ik.raw_input_left", rawLeftAxis)
        controller.setGraphParameter("spark.predict_ik.raw_input_magnitude", rawInputMagnitude)
        controller.setGraphParameter(
            "spark.predict_ik.raw_input_active",
            if (rawInputMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) 1f else 0f,
        )
        controller.setGraphParameter("spark.stair_path.hold.active", if (stairHoldPoseActive) 1f else 0f)
    }

    /**
     * GAS jumping is true when any active ability spec carries JumpAbility.TAG_JUMPING. A player
     * that is not an AbilityHost, or has no component, gives false. The key includes the side, so
     * client and server jump state stay apart.
     */
    private fun resolveJumpLayerState(
        player: Player,
        stairOrStepContext: Boolean,
        clientRawJump: Boolean,
        verticalVelocity: Float,
    ): JumpLayerState {
        val abilityTagJumping = (player as? AbilityHost)
            ?.abilitySystemComponent
            ?.activeAbilitySpecs
            ?.values
            ?.any { it.dynamicTags.has(JumpAbility.TAG_JUMPING) }
            ?: false
        return JumpLayerResolver.resolve(
            JumpLayerInput(
                key = JumpLayerKey(player.uuid, player.level().isClientSide),
                jumpInputActive = clientRawJump,
                gasJumping = abilityTagJumping,
                verticalMovement = verticalVelocity,
                onGround = player.onGround(),
                stairOrStepContext = stairOrStepContext,
                groundDistance = JumpLayerResolver.estimateGroundDistance(player),
                fallDistance = player.fallDistance,
                entityY = player.y,
            ),
        )
    }

    /**
     * Checked in priority order, so a state that is both falling and justLanded prints falling.
     */
    private fun formatJumpFacts(state: JumpLayerState): String {
        return when {
            state.falling -> "falling"
            state.justLanded -> "landed"
            state.justStarted -> "started"
            state.isJumping -> "jumping"
            else -> "ground"
        }
    }

    /**
     * Four maps held by the singleton, keyed by UUID and side. When client and server run in one
     * process, each side keeps its own entries. Entries are added lazily during updates and
     * removed only by clearLocomotionIntent.
     */
    private val locomotionIntentTrackers =
        mutableMapOf<LocomotionIntentKey, LocomotionIntentTracker>()
    private val locomotionContractStates =
        mutableMapOf<LocomotionIntentKey, LocomotionContractResolver.State>()
    private val locomotionTransitionResolvers =
        mutableMapOf<LocomotionIntentKey, LocomotionTransitionResolver>()
    private val locomotionAlsHoldStates =
        mutableMapOf<LocomotionIntentKey, AlsLocomotionHoldState>()

    private fun locomotionIntentKey(player: Player): LocomotionIntentKey {
        return LocomotionIntentKey(player.uuid, player.level().isClientSide)
    }

    /**
     * Removes both sides' entries for the player, plus the commanded-jump, jump-layer and
     * damage-event state tied to the player.
     */
    private fun clearLocomotionIntent(player: Player) {
        val playerUuid = player.uuid
        locomotionIntentTrackers.keys.removeIf { it.playerId == playerUuid }
        locomotionContractStates.keys.removeIf { it.playerId == playerUuid }
        locomotionTransitionResolvers.keys.removeIf { it.playerId == playerUuid }
        locomotionAlsHoldStates.keys.removeIf { it.playerId == playerUuid }
        PlayerCommandedJumpSignals.clear(player)
        JumpLayerResolver.clearEntity(playerUuid)
        AnimationGraphDamageEvents.clearEntity(playerUuid)
    }

    /**
     * Returns zero axes unless the magnitude or the raw axes exceed 0.05. When raw axes are
     * preferred (view and aiming modes) and present, they are normalized by their dominant axis.
     * Otherwise a magnitude up to about 1.414 is projected onto local axes from the input yaw
     * relative to the reference yaw.
     */
    private fun resolveLocomotionBlendAxes(
        rawForward: Float,
        rawLeft: Float,
        inputMagnitude: Float,
        inputYawDeg: Float,
        referenceYawDeg: Float,
        preferRawInputAxes: Boolean,
    ): LocomotionBlendAxes {
        // && binds tighter than ||, so this reads as a finite magnitude above 0.05, or a raw axis
        // length above 0.05. NaN axes give a NaN length, which fails the test.
        val hasPublishedMovement = inputMagnitude.isFinite() && inputMagnitude > 0.05f ||
            sqrt(rawForward * rawForward + rawLeft * rawLeft) > 0.05f
        if (!hasPublishedMovement) {
            return LocomotionBlendAxes(0f, 0f)
        }

        // Non-finite axes are treated as 0 from here on.
        val sanitizedRawForward = rawForward.takeIf { it.isFinite() } ?: 0f
        val sanitizedRawLeft = rawLeft.takeIf { it.isFinite() } ?: 0f
        val rawInputAxesMagnitude =
            sqrt(sanitizedRawForward * sanitizedRawForward + sanitizedRawLeft * sanitizedRawLeft)
        // The dominant-axis ratio gives the magnitude, e.g. (0.5, 0.5) gives 0.707 divided by 0.5,
        // about 1.414, and (0.3, 0) gives 1.
        val rawIntentMagnitude = rawInputAxesMagnitude
            .takeIf { sanitizedRawForward.isFinite() && sanitizedRawLeft.isFinite() }
            ?.let { resolveLocomotionIntentMagnitude(sanitizedRawForward, sanitizedRawLeft) }
            ?: 0f

        // E.g. raw (0.5, -0.25) in view mode becomes (1, -0.5).
        if (preferRawInputAxes && rawInputAxesMagnitude > 0.05f) {
            return normalizeLocomotionIntentAxes(sanitizedRawForward, sanitizedRawLeft)
        }

        // 否则按输入 yaw 相对参考 yaw 求本地混合轴。
        val blendMagnitude = when {
            // Raw axes take priority over the published magnitude; the result is clamped to the
            // range 0 to about 1.414.
            rawInputAxesMagnitude > 0.05f -> rawIntentMagnitude
            inputMagnitude.isFinite() && inputMagnitude > 0.05f -> inputMagnitude
            else -> 0f
        }.coerceIn(0f, 1.41421356f)
        // A magnitude at or below 0.05 gives zero axes rather than a tiny projected direction.
        if (blendMagnitude <= 0.05f) {
            return LocomotionBlendAxes(0f, 0f)
        }

        val axes = AnimationLocomotionMath.localAxesFromWorldYaw(
            baseYawDeg = referenceYawDeg,
            inputYawDeg = inputYawDeg,
            magnitude = blendMagnitude,
        )
        return LocomotionBlendAxes(
            forward = axes.forward,
            left = axes.left,
        )
    }

    /**
     * The magnitude depends on direction, not on stick strength: a cardinal direction gives 1 and
     * a diagonal about 1.414. A dominant axis at or below 0.05 gives 0, which avoids dividing by a
     * near-zero value.
     */
    private fun resolveLocomotionIntentMagnitude(forward: Float, left: Float): Float {
        val dominantAxis = maxOf(abs(forward), abs(left))
        if (dominantAxis <= 0.05f) {
            return 0f
        }
        return (sqrt(forward * forward + left * left) / dominantAxis).coerceIn(0f, 1.41421356f)
    }

    /**
     * Scales so the larger axis becomes plus or minus 1 and keeps the ratio; a dominant axis at or
     * below 0.05 gives zero axes.
     */
    private fun normalizeLocomotionIntentAxes(forward: Float, left: Float): LocomotionBlendAxes {
        val dominantAxis = maxOf(abs(forward), abs(left))
        if (dominantAxis <= 0.05f) {
            return LocomotionBlendAxes(0f, 0f)
        }
        return LocomotionBlendAxes(
            forward = (forward / dominantAxis).coerceIn(-1f, 1f),
            left = (left / dominantAxis).coerceIn(-1f, 1f),
        )
    }

    /**
     * Raw axes are returned when their length exceeds 0.05 or the intent is not recently moving.
     * Otherwise the snapshot's held blend axes are used if their length exceeds 0.05, else the
     * near-zero raw axes.
     */
    private fun stabilizeReleasedLocomotionBlendAxes(
        rawBlendAxes: LocomotionBlendAxes,
        locomotionIntent: LocomotionIntentSnapshot,
    ): LocomotionBlendAxes {
        val currentInputMagnitude = sqrt(
            rawBlendAxes.forward * rawBlendAxes.forward + rawBlendAxes.left * rawBlendAxes.left,
        )
        if (currentInputMagnitude > 0.05f || !locomotionIntent.recentlyMoving) {
            return rawBlendAxes
        }

        // 松开输入后仍处于 recentlyMoving 时，沿用意图中保存的混合轴。
        val heldMagnitude = sqrt(
            locomotionIntent.blendForwardAxis * locomotionIntent.blendForwardAxis +
                locomotionIntent.blendLeftAxis * locomotionIntent.blendLeftAxis,
        )
        return if (heldMagnitude > 0.05f) {
            LocomotionBlendAxes(
                forward = locomotionIntent.blendForwardAxis,
                left = locomotionIntent.blendLeftAxis,
            )
        } else {
            rawBlendAxes
        }
    }

    /**
     * Non-finite axes become 0, and a length at or below 0.05 gives 0. E.g. forward 1 and left 1
     * give 45 degrees, forward 0 and left -1 give -90.
     */
    private fun resolveIdleFacingLocalYaw(forwardAxis: Float, leftAxis: Float): Float {
        val safeForward = forwardAxis.takeIf { it.isFinite() } ?: 0f
        val safeLeft = leftAxis.takeIf { it.isFinite() } ?: 0f
        val magnitude = sqrt(safeForward * safeForward + safeLeft * safeLeft)
        if (magnitude <= 0.05f) {
            return 0f
        }

        // degrees(atan2(x,z)) 在这里表示“从 forward 逆时针转向 left”，因此正右直接得到 -90°。
        val yawRad = atan2(safeLeft.toDouble(), safeForward.toDouble())
        return Mth.wrapDegrees(Math.toDegrees(yawRad).toFloat())
    }

    /**
     * Shrinks the lateral blend as backward grows: left times (1 minus 0.35 times backward). E.g.
     * forward -1 and left 1 give 0.65, and forward -0.5 and left -1 give -0.825. A forward value
     * of 0 or more leaves left unchanged.
     */
    private fun resolveBackwardRowLateralBlend(blendAxes: LocomotionBlendAxes): Float {
        val backwardAmount = (-blendAxes.forward).coerceIn(0f, 1f)
        return (blendAxes.left * (1f - (1f - BACKWARD_ROW_LATERAL_BLEND_SCALE) * backwardAmount))
            .coerceIn(-1f, 1f)
    }

    /**
     * The three pause aliases get active; the logic flag and reason get logicPaused. The reason is
     * cleared to an empty string when not paused, so no earlier reason is left behind.
     */
    private fun publishGroundLocomotionPause(
        controller: GraphAnimController,
        active: Boolean,
        logicPaused: Boolean = active,
        reason: String,
    ) {
        // 把同一暂停状态广播给各个地面 locomotion 暂停参数。
        controller.setGraphParameter("stateMachine.pause", active)
        controller.setGraphParameter("stateMachine.pause.ground_locomotion", active)
        controller.setGraphParameter("stateMachine.ground_locomotion.pause", active)
        controller.setGraphParameter("spark.locomotion.pause.active", logicPaused)
        controller.setGraphParameter("spark.locomotion.pause.reason", if (logicPaused) reason else "")
    }

    /**
     * Returns the first active takeover in the order body path, generic stair, predict IK, or null
     * when none is active or a mesh-recovery wait is flagged.
     */
    private fun resolveRootMotionTakeoverOverride(controller: GraphAnimController): RootMotionTakeoverOverride? {
        // MeshRecovery 等待期间不接管。
        val meshRecoveryWaitRepress = readBooleanValue(controller.getGraphParameter("spark.mesh_recovery.wait_repress"))
        if (meshRecoveryWaitRepress) {
            return null
        }

        // 非 stair 路径已发布 takeover 时，使用它的输入。
        val bodyPathTakeover = readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))
        if (bodyPathTakeover) {
            // Speed accepts a number or numeric text; negatives clamp to 0, and a missing or
            // unparsable value gives 0. Magnitude is 1 when speed exceeds 0.0001, else 0.
            val speed = when (val raw = controller.getGraphParameter("spark.locomotion.body_path.speed")) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }?.coerceAtLeast(0f) ?: 0f
            // The yaw stays null when missing or unparsable, so the caller keeps its own input
            // yaw.
            val inputYawDeg = when (val raw = controller.getGraphParameter("spark.locomotion.body_path.input_yaw")) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }
            return RootMotionTakeoverOverride(
                speed = speed,
                inputMagnitude = if (speed > 0.0001f) 1f else 0f,
                inputYawDeg = inputYawDeg,
            )
        }

        // 通用楼梯 takeover。
        val genericStairTakeover = readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))
        if (genericStairTakeover) {
            // Parsed the same way as the body-path speed, with negatives clamped to 0.
            val speed = when (val raw = controller.getGraphParameter("spark.stair_path.takeover.speed")) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }?.coerceAtLeast(0f) ?: 0f
            val inputYawDeg = when (val raw = controller.getGraphParameter("spark.stair_path.takeover.input_yaw")) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }
            return RootMotionTakeoverOverride(
                speed = speed,
                inputMagnitude = if (speed > 0.0001f) 1f else 0f,
                inputYawDeg = inputYawDeg,
            )
        }

        // Predict IK 的 takeover：先通过布尔开关确认接管生效，再读取摘要字段。
        val active = readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))
        if (!active) {
            return null
        }

        // speed 和 inputMagnitude 读取同一组 takeover 参数。
        val speed = when (val raw = controller.getGraphParameter("spark.predict_ik.root_motion_takeover.speed")) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }?.coerceAtLeast(0f) ?: 0f
        // An explicit magnitude wins, clamped to 0 or more. If it is missing or unparsable,
        // magnitude is 1 or 0 by speed, e.g. speed 0.2 with no magnitude gives 1.
        val inputMagnitude = when (val raw = controller.getGraphParameter("spark.predict_ik.root_motion_takeover.input_magnitude")) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }?.coerceAtLeast(0f) ?: if (speed > 0.0001f) 1f else 0f
        // yaw 同样来自 takeover 参数。
        return RootMotionTakeoverOverride(
            speed = speed,
            inputMagnitude = inputMagnitude,
            inputYawDeg = when (val raw = controller.getGraphParameter("spark.predict_ik.root_motion_takeover.input_yaw")) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            },
        )
    }

    /**
     * True when the body-path, stair or root-motion takeover flag is set, either foot's movement
     * window is active, either foot has more than 0.0001 s of remaining swing, or either foot's
     * path has more than one entry.
     */
    private fun hasPredictIkDiagnosticContext(controller: GraphAnimController): Boolean {
        val bodyTakeoverActive = readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))
        val rootMotionTakeoverActive = readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))

        if (bodyTakeoverActive) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.active")) && bodyTakeoverActive) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.locomotion.body_path.path")) > 1 && bodyTakeoverActive) {
            return true
        }

        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.active")) && rootMotionTakeoverActive) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.stair_path.path")) > 1 && rootMotionTakeoverActive) {
            return true
        }

        if (rootMotionTakeoverActive) {
            return true
        }

        if (readBooleanValue(controller.getGraphParameter("spark.predict_ik.left.movement_window_active")) ||
            readBooleanValue(controller.getGraphParameter("spark.predict_ik.right.movement_window_active"))
        ) {
            return true
        }

        if (readPositiveNumber(controller.getGraphParameter("spark.predict_ik.left.remaining_swing_sec_anim")) > PREDICT_IK_REMAINING_SWING_EPSILON_SEC ||
            readPositiveNumber(controller.getGraphParameter("spark.predict_ik.right.remaining_swing_sec_anim")) > PREDICT_IK_REMAINING_SWING_EPSILON_SEC
        ) {
            return true
        }

        return readPathSize(controller.getGraphParameter("spark.predict_ik.left.path")) > 1 ||
            readPathSize(controller.getGraphParameter("spark.predict_ik.right.path")) > 1
    }

    /**
     * True for a stair or body-path takeover, for a root-motion takeover whose effector is the
     * stair effector, or while mesh recovery pauses the restore. Any of these blocks the
     * interruption pause.
     */
    private fun isGenericStairInputBoundaryActive(controller: GraphAnimController): Boolean {
        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))) {
            return true
        }
        // The effector id is compared after toString and trim and ignoring case, so " Stair "
        // matches too.
        if (
            readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active")) &&
            controller.getGraphParameter("spark.predict_ik.root_motion_takeover.effector_id")
                ?.toString()
                ?.trim()
                ?.equals(GENERIC_STAIR_EFFECTOR_ID, ignoreCase = true) == true
        ) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.mesh_recovery.restore_pause"))) {
            return true
        }
        return false
    }

    /**
     * Booleans map to 1 or 0, numbers are normalized, and text is parsed. A missing or other-typed
     * value gives null, which keeps the computed mode.
     */
    private fun resolveLegacyBackwardWalkModeOverride(controller: GraphAnimController): Float? {
        return when (val raw = controller.getGraphParameter(LEGACY_BACKWARD_WALK_MODE_OVERRIDE)) {
            is Boolean -> if (raw) 1f else 0f
            is Number -> LocomotionBackwardWalkMode.normalize(raw.toFloat())
            is String -> resolveLegacyBackwardWalkModeOverrideText(raw)
            else -> null
        }
    }

    /**
     * E.g. "LOCKED" gives 1, " off " gives 0, "0.7" is parsed and normalized, and "maybe" gives
     * null.
     */
    private fun resolveLegacyBackwardWalkModeOverrideText(raw: String): Float? {
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "alternate", "alt", "1", "true", "yes", "on", "lock", "locked" -> 1f
            "default", "0", "false", "no", "off" -> 0f
            else -> raw.trim().lowercase(Locale.ROOT).toFloatOrNull()?.let { LocomotionBackwardWalkMode.normalize(it) }
        }
    }

    /**
     * A number counts as true only above 0.5, so 0.5 is false and 1 is true. Text is trimmed and
     * lowercased; every other value, null included, is false.
     */
    private fun readBooleanValue(raw: Any?): Boolean {
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on")
            else -> false
        }
    }

    /**
     * A Boolean gives 1 or 0; NaN, infinities and unparsable text give null.
     */
    private fun readFloatValue(raw: Any?): Float? {
        return when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }?.takeIf { it.isFinite() }
    }

    /**
     * Negative values clamp to 0; NaN, infinities, unparsable text and missing values give 0.0.
     */
    private fun readPositiveNumber(raw: Any?): Double {
        return when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    }

    /**
     * Only Collection values are counted; anything else, null included, gives 0.
     */
    private fun readPathSize(raw: Any?): Int {
        return when (raw) {
            is Collection<*> -> raw.size
            else -> 0
        }
    }

    /**
     * Logout clears the synced input, the three warmup diagnostics and all locomotion, jump and
     * damage state for the player.
     */
    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        PlayerInputSyncPayload.clearPlayerInput(event.entity)
        PlayerInputWarmupDiagnostics.clear(event.entity)
        PlayerHeadWarmupDiagnostics.clear(event.entity)
        PlayerAnimationWarmupDiagnostics.clear(event.entity)
        clearLocomotionIntent(event.entity)
    }

    /**
     * A dimension change resets only the locomotion, jump and damage state; synced input and
     * diagnostics stay.
     */
    @SubscribeEvent
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        clearLocomotionIntent(event.entity)
    }

    private data class LocomotionBlendAxes(
        val forward: Float,
        val left: Float,
    )

    /**
     * Links a requested facing owner to a rotation mode; id is the value published as the
     * requested owner.
     */
    private enum class LocomotionFacingOwnerRequest(
        val id: String,
        val rotationMode: RotationMode,
    ) {
        MOVEMENT("movement", RotationMode.VELOCITY_DIRECTION),
        VIEW("view", RotationMode.VIEW_DIRECTION),
        AIMING("aiming", RotationMode.AIMING);

        companion object {
            /**
             * A map uses the first non-null of owner, mode, facing_owner and facingOwner, checked
             * recursively. A number matches RotationMode ordinals. Anything else is read as text
             * with hyphens turned into underscores, e.g. "Lock-On" becomes lock_on and gives
             * AIMING. Unknown text or null gives null.
             */
            fun from(raw: Any?): LocomotionFacingOwnerRequest? {
                return when (raw) {
                    is Map<*, *> -> from(raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"])
                    is Number -> when (raw.toInt()) {
                        RotationMode.VELOCITY_DIRECTION.ordinal -> MOVEMENT
                        RotationMode.VIEW_DIRECTION.ordinal -> VIEW
                        RotationMode.AIMING.ordinal -> AIMING
                        else -> null
                    }
                    else -> {
                        val raw = raw?.toString()?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_') ?: return null
                        when (raw) {
                            "movement", "movement_direction", "move", "moving", "input", "input_direction", "locomotion",
                            "velocity", "velocity_direction" -> MOVEMENT
                            "view", "view_direction", "camera", "camera_direction", "controller", "look", "looking" -> VIEW
                            "aiming", "aim", "lock", "locked", "lock_on", "lockon" -> AIMING
                            else -> null
                        }
                    }
                }
            }
        }
    }

    /**
     * The side is part of the key, so client and server state for one UUID never collide.
     */
    private data class LocomotionIntentKey(
        val playerId: UUID,
        val clientSide: Boolean,
    )

    /**
     * Starts facing forward with a zero offset until the first tick with active intent writes into
     * it.
     */
    private data class AlsLocomotionHoldState(
        var movementDirection: AlsMovementDirection = AlsMovementDirection.FORWARD,
        var hipsDirection: AlsHipsDirection = AlsHipsDirection.FORWARD,
        var rotationYawOffset: Float = 0f,
    )

    /**
     * A null inputYawDeg means the takeover keeps the computed input yaw.
     */
    private data class RootMotionTakeoverOverride(
        val speed: Float,
        val inputMagnitude: Float,
        val inputYawDeg: Float?,
    )

    /**
     * Remaining swing time, in seconds, must exceed this value to count as predict-IK context.
     */
    private const val PREDICT_IK_REMAINING_SWING_EPSILON_SEC = 0.0001
    private const val PREDICT_IK_RAW_INPUT_EPSILON = 0.05f
    /**
     * At full backward movement the lateral blend is scaled down to 0.65 of its value.
     */
    private const val BACKWARD_ROW_LATERAL_BLEND_SCALE = 0.65f
    /**
     * Compared with the trimmed effector id, ignoring case.
     */
    private const val GENERIC_STAIR_EFFECTOR_ID = "stair"
    private const val LOCOMOTION_FACING_OWNER_COMPAT = "locomotion_facing_owner"
    private const val LEGACY_BACKWARD_WALK_MODE_OVERRIDE = "spark.locomotion.backward_walk_mode_override"
}
