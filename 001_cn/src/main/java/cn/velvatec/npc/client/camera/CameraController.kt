/*
 * Drives the client camera while the server-sent CameraControlState asks for a target lock, a
 * shoulder view, a fixed direction or a locked action facing. applyState records each new state
 * and arms transitions, onClientTick advances tick-rate work (body facing, the shoulder preset
 * progress, camera distance and shoulder offset), and the render-time handlers turn that into
 * camera yaw, pitch, FOV and detached distance. Lock angles are recomputed every frame from the
 * player's eye, the target's anchor and the shoulder offset, then smoothed and rate-limited
 * against the previous frame's result. Cached per-lock fields are cleared together whenever the
 * lock's target or on/off status changes, so a new lock never inherits stale smoothing.
 */
package cn.velvatec.npc.client.camera

import cn.velvatec.npc.camera.CameraControlState
import cn.velvatec.npc.compat.shouldersurfing.ShoulderSurfingCameraBridge
import cn.velvatec.npc.control.action.ActionFacingYaw
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import cn.velvatec.npc.network.camera.C2STargetLockSwitchPayload
import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import cn.tallenia.spark_core.event.EntityTurnEvent
import cn.tallenia.spark_core.event.RootMotionCameraSmoothingEvent
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.ProjectileUtil
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * One shared instance whose fields are read and written by the tick, input and render handlers and
 * by the static accessors without any synchronization, so all of them are expected to run on the
 * same client thread.
 */
@OnlyIn(Dist.CLIENT)
object CameraController {
    /**
     * Snapshot taken when a lock begins: the camera angles to ease from, the render time (ticks
     * plus partial tick) the easing started, and how many ticks it lasts.
     */
    private data class LockRotationTransition(
        val startYaw: Float,
        val startPitch: Float,
        val startRenderTime: Float,
        val durationTicks: Float,
    )

    /**
     * Progress of the shoulder preset from `from` to `to` over totalTicks client ticks. tick
     * counts elapsed ticks, and settleTick counts the extra ticks spent waiting after a restoring
     * transition has reached its end.
     */
    private data class PresetTransition(
        val from: Float,
        val to: Float,
        val totalTicks: Int,
        val restoreWhenDone: Boolean,
        var tick: Int = 0,
        var settleTick: Int = 0,
    )

    /**
     * Spring state for the target's height relative to the camera pivot, kept per target id.
     * lastUpdateNanos is wall-clock time, so the spring advances per rendered frame rather than
     * per tick. airborneBaselineRelativeY is the height captured when the target left the ground
     * and is cleared on landing.
     */
    private data class TargetVerticalFollow(
        val targetId: Int,
        var relativeY: Double,
        var velocity: Double,
        var lastUpdateNanos: Long,
        var airborneBaselineRelativeY: Double? = null,
    )

    private val targetLockPreset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT

    /**
     * Last state from applyState, or null when none has arrived or the player has gone. Handlers
     * ignore it unless its entityId matches the local player.
     */
    private var state: CameraControlState? = null
    /**
     * Present only during the initial ease into a lock; applyInitialLockTransition drops it once
     * its progress reaches 1.
     */
    private var lockRotationTransition: LockRotationTransition? = null
    /**
     * Yaw and pitch produced on the previous frame. Smoothing and step limiting start from this,
     * and getLockOnAngles returns it so picking matches what is rendered.
     */
    private var renderedLockAngles: Pair<Float, Float>? = null
    /**
     * Render time of renderedLockAngles; null means the next frame has no elapsed time to step by
     * and returns the previous angles unchanged.
     */
    private var lastLockAngleRenderTime: Float? = null
    private var presetTransition: PresetTransition? = null
    /**
     * presetProgress is the tick-rate value from 0 to 1, previousPresetProgress is its value one
     * tick earlier, and renderedPresetProgress is the two blended by partial tick for the current
     * frame.
     */
    private var presetProgress: Float = 0f
    private var previousPresetProgress: Float = 0f
    private var renderedPresetProgress: Float = 0f
    /**
     * Main-camera angles captured when a lock starts; consumed once to seed
     * lockRotationTransition.
     */
    private var pendingLockStartAngles: Pair<Float, Float>? = null
    /**
     * Offset last used by resolveShoulderSurfingCameraFrame, reused by the other angle queries so
     * every query in a lock aims with the same offset.
     */
    private var lastResolvedShoulderOffset: Vec3? = null
    private var targetVerticalFollow: TargetVerticalFollow? = null
    /**
     * Smoothed camera distance and shoulder X offset. During a lock they ease toward the
     * distance-dependent values, and otherwise they are reset to the preset defaults each tick.
     */
    private var lockCameraDistance: Double = targetLockPreset.shoulderOffsetZ
    private var lockCameraShoulderOffsetX: Double = targetLockPreset.shoulderOffsetX
    /**
     * Distance forced on the vanilla detached camera; null leaves vanilla's own distance in place.
     * It is set only when the shoulder-surfing bridge does not apply the lock framing itself.
     */
    private var vanillaCameraDistanceOverride: Double? = null
    /**
     * Hysteresis flag and remembered direction used by stabilizedHorizontalTarget while the target
     * is horizontally on top of the camera pivot.
     */
    private var overlapDirectionLocked: Boolean = false
    private var lastStableHorizontalDirection: Vec3? = null
    /**
     * Body yaw written on the latest tick and the one before it while action facing is locked.
     */
    private var actionFacingRenderYaw: Float? = null
    private var actionFacingPreviousRenderYaw: Float? = null

    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    /**
     * Handles every state change in order: distance handling when a lock begins, body yaw on
     * action-facing release or start, cache reset on a target change, then the shoulder preset
     * transition. The order matters because the target-change block fills pendingLockStartAngles
     * before the shoulder block forwards them to the bridge.
     */
    fun applyState(next: CameraControlState) {
        val previous = state
        state = next
        // Only on the rising edge of targetLocked. If the bridge frames the lock, the vanilla
        // override is dropped. Otherwise the vanilla distance starts at the preset's third-person
        // distance, and onClientTick then eases it toward the lock distance.
        if (next.targetLocked && previous?.targetLocked != true) {
            if (ShoulderSurfingCameraBridge.handlesTargetLockCamera()) {
                vanillaCameraDistanceOverride = null
            } else {
                lockCameraDistance = targetLockPreset.vanillaThirdPersonDistance
                vanillaCameraDistanceOverride = lockCameraDistance
            }
        }
        if (!next.actionFacingLocked) {
            // Rebases body yaw only when the same entity releases action facing and that entity is
            // the local player.
            if (previous?.actionFacingLocked == true && previous.entityId == next.entityId) {
                val player = Minecraft.getInstance().player
                if (player != null && player.id == next.entityId) {
                    EntityBodyYawWriter.rebaseBodyYawToViewBranch(player, "action_window_facing_release_client")
                }
            }
            actionFacingRenderYaw = null
            actionFacingPreviousRenderYaw = null
        } else if (previous?.actionFacingLocked != true || previous.entityId != next.entityId) {
            val player = Minecraft.getInstance().player
            val initialYaw = player?.yBodyRot ?: next.actionFacingYaw
            actionFacingRenderYaw = initialYaw
            actionFacingPreviousRenderYaw = initialYaw
        }
        // A changed target or lock flag invalidates all per-lock smoothing state. A start angle is
        // captured only when the new state is locked.
        if (previous?.targetEntityId != next.targetEntityId || previous.targetLocked != next.targetLocked) {
            lockRotationTransition = null
            renderedLockAngles = null
            lastLockAngleRenderTime = null
            lastResolvedShoulderOffset = null
            targetVerticalFollow = null
            overlapDirectionLocked = false
            lastStableHorizontalDirection = null
            if (next.targetLocked) pendingLockStartAngles = currentMainCameraAngles()
        }
        // A lock counts as shoulder mode too, so toggling between lock and shoulderView starts no
        // preset transition in either direction.
        val wasShoulder = previous?.run { targetLocked || shoulderView } ?: false
        val wantsShoulder = next.targetLocked || next.shoulderView
        if (!wasShoulder && wantsShoulder) {
            // Starts from renderedPresetProgress so entering mid-restore continues from the
            // visible progress instead of jumping.
            startPresetTransition(renderedPresetProgress, 1f, restoreWhenDone = false)
            ShoulderSurfingCameraBridge.applyLockPreset()
            ShoulderSurfingCameraBridge.applyLockPresetProgress(presetProgress)
            pendingLockStartAngles?.let { ShoulderSurfingCameraBridge.setCameraAngles(it.first, it.second) }
        } else if (wasShoulder && !wantsShoulder) {
            // Hands the bridge the current main-camera angles so leaving shoulder mode keeps the
            // view where it is.
            val angles = currentMainCameraAngles()
            ShoulderSurfingCameraBridge.setCameraAngles(angles.first, angles.second)
            pendingLockStartAngles = null
            startRestorePresetTransitionOnce()
        }
    }

    fun isTargetLocked(): Boolean =
        state?.targetLocked == true

    @JvmStatic
    fun isShoulderPerspectiveTransitionActive(): Boolean =
        presetTransition != null

    @JvmStatic
    fun isShoulderPerspectiveNodeControlled(): Boolean =
        state?.run { targetLocked || shoulderView } == true

    /**
     * Returns null when not locked, when the id is negative, when there is no level, or when the
     * entity is missing or not a LivingEntity.
     */
    fun lockedTarget(): LivingEntity? {
        val current = state ?: return null
        if (!current.targetLocked || current.targetEntityId < 0) return null
        return Minecraft.getInstance().level?.getEntity(current.targetEntityId) as? LivingEntity
    }

    @JvmStatic
    fun isTargetLocking(entity: Entity?): Boolean {
        val current = state ?: return false
        return entity != null &&
            current.entityId == entity.id &&
            current.targetLocked &&
            lockedTarget() != null
    }

    @JvmStatic
    fun getLockedTargetForLocal(): LivingEntity? =
        lockedTarget()

    @JvmStatic
    fun getLockOnAngles(entity: Entity?): Pair<Float, Float>? {
        if (!isTargetLocking(entity)) {
            return null
        }
        renderedLockAngles?.let { return it }
        return (entity as? LocalPlayer)?.let(::lockDesiredAnglesFor)
    }

    @JvmStatic
    fun pickEntityInLockOn(player: Player, range: Double): EntityHitResult? =
        pickHitInLockOn(player, range, range) as? EntityHitResult

    @JvmStatic
    fun pickHitInLockOn(player: Player, blockRange: Double, entityRange: Double): HitResult? {
        val angles = getLockOnAngles(player) ?: return null
        val maxRange = maxOf(blockRange, entityRange)
        val start = player.eyePosition
        // directionFromRotation takes pitch first and yaw second, which is why the pair's order is
        // swapped here.
        val direction = Vec3.directionFromRotation(angles.second, angles.first)
        val end = start.add(direction.scale(maxRange))
        val blockHit = player.level().clip(
            ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player),
        )
        val blockDistance = blockHit.location.distanceToSqr(start)
        // The search box covers the whole ray and is inflated by one block on every side so
        // entities near the ray are also tested.
        val aabb = player.boundingBox.expandTowards(direction.scale(maxRange)).inflate(1.0, 1.0, 1.0)
        val entityHit = ProjectileUtil.getEntityHitResult(
            player.level(),
            player,
            start,
            end,
            aabb,
        ) { it.id != player.id && !it.isSpectator && it.isPickable }
        // Squared distances are compared directly. An entity wins only if it is in front of the
        // block hit, and it is returned only within entityRange. If it is farther, no entity is
        // returned even when the block is out of range.
        if (entityHit != null && entityHit.location.distanceToSqr(start) < blockDistance) {
            return entityHit.takeIf { it.location.closerThan(start, entityRange) }
        }
        return blockHit.takeIf { it.location.closerThan(start, blockRange) }
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        // No local player, for example after leaving a world: every piece of camera state is reset
        // and the bridge preset restored, so the next session starts clean.
        val player = Minecraft.getInstance().player ?: run {
            presetTransition = null
            presetProgress = 0f
            ShoulderSurfingCameraBridge.restoreLockPreset()
            state = null
            lockCameraDistance = targetLockPreset.shoulderOffsetZ
            lockCameraShoulderOffsetX = targetLockPreset.shoulderOffsetX
            vanillaCameraDistanceOverride = null
            CombatSpacingRemoteState.clearAll()
            actionFacingRenderYaw = null
            actionFacingPreviousRenderYaw = null
            return
        }
        val current = state ?: return
        if (current.entityId != player.id) return
        // Steps the body yaw from last tick's written value toward the server yaw. It then stores
        // the yaw the player actually ended up with, because the writer may adjust it.
        if (current.actionFacingLocked) {
            val previousYaw = actionFacingRenderYaw ?: player.yBodyRot
            actionFacingPreviousRenderYaw = previousYaw
            val nextYaw = ActionFacingYaw.step(previousYaw, current.actionFacingYaw)
            EntityBodyYawWriter.write(player, "action_window_facing_client", nextYaw)
            actionFacingRenderYaw = player.yBodyRot
        } else {
            actionFacingRenderYaw = null
            actionFacingPreviousRenderYaw = null
        }
        // Advances the preset every tick, locked or not, so restore transitions started elsewhere
        // can finish.
        updatePresetTransition()
        // Without a lock, the vanilla override eases back out and the lock framing returns to the
        // preset defaults.
        if (!current.targetLocked) {
            updateVanillaCameraDistanceRestore()
            lockCameraDistance = targetLockPreset.shoulderOffsetZ
            lockCameraShoulderOffsetX = targetLockPreset.shoulderOffsetX
            return
        }
        val target = lockedTarget()
        // Losing the target, whether missing, dead, removed or beyond maxDistance, clears per-lock
        // state but keeps the state's targetLocked flag. The shoulder preset is restored only if
        // no shoulder view remains.
        if (target == null ||
            !target.isAlive ||
            target.isRemoved ||
            player.distanceTo(target) > current.maxDistance
        ) {
            lockRotationTransition = null
            renderedLockAngles = null
            lastLockAngleRenderTime = null
            pendingLockStartAngles = null
            lastResolvedShoulderOffset = null
            targetVerticalFollow = null
            overlapDirectionLocked = false
            lastStableHorizontalDirection = null
            if (!current.shoulderView) startRestorePresetTransitionOnce()
            lockCameraShoulderOffsetX = targetLockPreset.shoulderOffsetX
            if (ShoulderSurfingCameraBridge.handlesTargetLockCamera()) {
                lockCameraDistance = targetLockPreset.shoulderOffsetZ
            }
            return
        }
        // Distance and shoulder offset are chosen from the current distance between player and
        // target, then eased by one tick, 0.05 seconds at 20 ticks per second, toward those
        // values.
        val desiredCameraDistance =
            targetLockCameraDistance(player.distanceTo(target).toDouble(), targetLockPreset)
        val desiredShoulderOffsetX =
            targetLockShoulderOffsetX(player.distanceTo(target).toDouble(), targetLockPreset)
        lockCameraDistance = approachTargetLockCameraDistance(
            current = lockCameraDistance,
            target = desiredCameraDistance,
            deltaSeconds = 0.05,
            smoothTimeSeconds = targetLockPreset.cameraDistanceSmoothTimeSeconds,
        )
        lockCameraShoulderOffsetX = approachTargetLockCameraDistance(
            current = lockCameraShoulderOffsetX,
            target = desiredShoulderOffsetX,
            deltaSeconds = 0.05,
            smoothTimeSeconds = targetLockPreset.cameraDistanceSmoothTimeSeconds,
        )
        val shoulderDistanceApplied = ShoulderSurfingCameraBridge.applyLockFraming(
            offsetX = lockCameraShoulderOffsetX,
            distance = lockCameraDistance,
            transitionProgress = presetProgress,
        )
        // The vanilla override holds the lock distance only when the bridge reports that it did
        // not apply the framing.
        vanillaCameraDistanceOverride = if (shoulderDistanceApplied) null else lockCameraDistance
    }

    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        if (event.key != GLFW.GLFW_KEY_TAB) return
        val minecraft = Minecraft.getInstance()
        if (minecraft.screen != null) return
        val player = minecraft.player ?: return
        if (!isTargetLocking(player)) return
        minecraft.options.keyPlayerList.setDown(false)
        val direction = targetLockTabDirection(event.key, event.action, event.modifiers) ?: return
        PacketDistributor.sendToServer(C2STargetLockSwitchPayload(direction))
    }

    @SubscribeEvent
    fun onTurn(event: EntityTurnEvent) {
        val player = Minecraft.getInstance().player ?: return
        val current = state ?: return
        // Cancels turn events for the local player while the view is locked or direction-locked,
        // so this event cannot rotate the player away from the angles written each frame.
        if (event.entity == player && (current.targetLocked || current.directionLocked)) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onRootMotionCameraSmoothing(event: RootMotionCameraSmoothingEvent) {
        // Disables root-motion camera smoothing for the locking entity, leaving the lock's own
        // smoothing in charge.
        if (isTargetLocking(event.entity)) event.isEnabled = false
    }

    /** The third-person camera keeps the lock's distance while no shoulder camera applies it. */
    @SubscribeEvent
    fun onCalculateDetachedCameraDistance(event: CalculateDetachedCameraDistanceEvent) {
        // Leaves the event's distance unchanged when vanillaCameraDistanceFor returns null.
        vanillaCameraDistanceFor(event.camera.entity)?.let { event.distance = it }
    }

    @SubscribeEvent
    fun onComputeCameraAngles(event: ViewportEvent.ComputeCameraAngles) {
        val player = Minecraft.getInstance().player ?: return
        val current = state ?: return
        if (current.entityId != player.id) return
        // The preset progress is interpolated first, so the offset used for the angles below
        // matches this frame.
        val partialTick = event.partialTick.toFloat().coerceIn(0f, 1f)
        updateRenderedPresetTransition(partialTick)
        when {
            current.targetLocked -> {
                if (ShoulderSurfingCameraBridge.handlesTargetLockCamera()) return
                val angles = resolveRenderedLockAngles(player, partialTick, advanceVerticalFollow = true)
                    ?: return
                writeAngles(player, event, angles.first, angles.second)
            }
            else -> {
                // Outside a lock the per-lock caches are cleared every frame, so a later lock
                // always starts from a fresh transition.
                lockRotationTransition = null
                renderedLockAngles = null
                lastLockAngleRenderTime = null
                pendingLockStartAngles = null
                lastResolvedShoulderOffset = null
                targetVerticalFollow = null
                overlapDirectionLocked = false
                lastStableHorizontalDirection = null
                if (current.directionLocked) {
                    writeAngles(player, event, current.yaw, current.pitch)
                }
            }
        }
    }

    @SubscribeEvent
    fun onComputeFov(event: ViewportEvent.ComputeFov) {
        val current = state ?: return
        val player = Minecraft.getInstance().player ?: return
        // An FOV of zero or less means no override; other values are clamped to 30–110 degrees.
        if (current.entityId == player.id && current.fov > 0f) {
            event.setFOV(current.fov.coerceIn(30f, 110f))
        }
    }

    private fun startRestorePresetTransitionOnce() {
        // Leaves a restore already running alone, so repeated calls do not restart it from its
        // current progress.
        if (presetTransition?.restoreWhenDone == true) return
        startPresetTransition(renderedPresetProgress, 0f, restoreWhenDone = true)
    }

    private fun startPresetTransition(
        from: Float,
        to: Float,
        restoreWhenDone: Boolean,
    ) {
        // The bridge's tick count is forced to at least 1, which keeps the progress division in
        // updatePresetTransition away from zero.
        val totalTicks = ShoulderSurfingCameraBridge.lockPresetTransitionTicks().coerceAtLeast(1)
        presetProgress = from.coerceIn(0f, 1f)
        previousPresetProgress = presetProgress
        renderedPresetProgress = presetProgress
        presetTransition = PresetTransition(
            from = presetProgress,
            to = to,
            totalTicks = totalTicks,
            restoreWhenDone = restoreWhenDone,
        )
        ShoulderSurfingCameraBridge.applyLockPresetProgress(presetProgress)
    }

    private fun updatePresetTransition() {
        // Example with totalTicks 4 going from 0 to 1: after the first tick previous is 0 and
        // progress 0.25, and after the fourth tick previous is 0.75 and progress 1, so the
        // transition ends.
        val transition = presetTransition ?: return
        transition.tick++
        previousPresetProgress = transition.from + (transition.to - transition.from) *
            ((transition.tick - 1).toFloat() / transition.totalTicks).coerceIn(0f, 1f)
        val progress = (transition.tick.toFloat() / transition.totalTicks).coerceIn(0f, 1f)
        presetProgress = transition.from + (transition.to - transition.from) * progress
        presetProgress = presetProgress.coerceIn(0f, 1f)
        if (transition.tick < transition.totalTicks) return
        presetProgress = transition.to.coerceIn(0f, 1f)
        // Once at its end, a restoring transition can be held open while the bridge asks for
        // delay, based on how many settle ticks have passed. The perspective is restored only
        // after that.
        if (
            transition.restoreWhenDone &&
            ShoulderSurfingCameraBridge.shouldDelayPerspectiveRestore(transition.settleTick)
        ) {
            transition.settleTick++
            return
        }
        presetTransition = null
        if (!transition.restoreWhenDone) return
        ShoulderSurfingCameraBridge.restoreLockPreset()
        presetProgress = 0f
    }

    private fun updateRenderedPresetTransition(partialTick: Float) {
        // With no transition running, the rendered value simply follows the tick value, and the
        // bridge is not updated each frame.
        if (presetTransition == null) {
            renderedPresetProgress = presetProgress
            return
        }
        renderedPresetProgress = interpolateShoulderPresetProgress(
            previousProgress = previousPresetProgress,
            currentProgress = presetProgress,
            partialTick = partialTick,
        )
        ShoulderSurfingCameraBridge.applyLockPresetProgress(renderedPresetProgress)
    }

    private fun writeAngles(
        player: LocalPlayer,
        event: ViewportEvent.ComputeCameraAngles,
        yaw: Float,
        pitch: Float,
    ) {
        // Writes the player's look and head yaw as well as the event, so aim, head and camera all
        // agree with the lock.
        player.yRot = yaw
        player.xRot = pitch
        player.yHeadRot = yaw
        event.yaw = yaw
        event.pitch = pitch
        ShoulderSurfingCameraBridge.setCameraAngles(yaw, pitch)
    }

    private fun currentMainCameraAngles(): Pair<Float, Float> {
        val camera = Minecraft.getInstance().gameRenderer.mainCamera
        return camera.yRot to camera.xRot
    }

    @JvmStatic
    fun lockCameraOffset(): Vec3 {
        val offset = ShoulderSurfingCameraBridge.transitionOffset(renderedPresetProgress)
            ?: baseLockCameraOffset()
        return Vec3(offset.x, offset.y, lockCameraDistance)
    }

    @JvmStatic
    fun vanillaCameraDistanceFor(entity: Entity?): Float? =
        state?.takeIf { entity != null && it.entityId == entity.id }
            ?.let { vanillaCameraDistanceOverride?.toFloat() }

    private fun updateVanillaCameraDistanceRestore() {
        val current = vanillaCameraDistanceOverride ?: return
        val target = targetLockPreset.vanillaThirdPersonDistance
        val next = approachTargetLockCameraDistance(
            current = current,
            target = target,
            deltaSeconds = 0.05,
            smoothTimeSeconds = targetLockPreset.cameraDistanceSmoothTimeSeconds,
        )
        // The override is dropped once it is within 0.01 of the vanilla distance, handing control
        // back to vanilla.
        vanillaCameraDistanceOverride = next.takeIf { abs(it - target) > 0.01 }
    }

    @JvmStatic
    fun lockDesiredAnglesFor(player: LocalPlayer): Pair<Float, Float>? {
        val partialTick = Minecraft.getInstance().timer
            .getGameTimeDeltaPartialTick(true)
            .coerceIn(0f, 1f)
        return resolveRenderedLockAngles(player, partialTick, advanceVerticalFollow = false)
    }

    @JvmStatic
    fun resolveShoulderSurfingCameraFrame(
        player: LocalPlayer,
        partialTick: Float,
        currentYaw: Float,
    ): Pair<Float, Float>? {
        val clampedTick = partialTick.coerceIn(0f, 1f)
        val stableCameraPivot = player.getEyePosition(clampedTick)
        val stableOffset = lockCameraOffset()
        return resolveRenderedLockAngles(
            player = player,
            partialTick = clampedTick,
            cameraPivot = stableCameraPivot,
            resolvedOffset = stableOffset,
            currentYawOverride = currentYaw,
            advanceVerticalFollow = true,
        )?.also { lastResolvedShoulderOffset = stableOffset }
    }

    private fun resolveRenderedLockAngles(
        player: LocalPlayer,
        partialTick: Float,
        advanceVerticalFollow: Boolean,
    ): Pair<Float, Float>? {
        // Prefers the offset cached by the bridge's frame resolution; otherwise it computes one
        // from the current preset progress.
        val resolvedOffset = lastResolvedShoulderOffset ?: lockCameraOffset()
        return resolveRenderedLockAngles(
            player = player,
            partialTick = partialTick,
            cameraPivot = player.getEyePosition(partialTick),
            resolvedOffset = resolvedOffset,
            currentYawOverride = null,
            advanceVerticalFollow = advanceVerticalFollow,
        )
    }

    private fun resolveRenderedLockAngles(
        player: LocalPlayer,
        partialTick: Float,
        cameraPivot: Vec3,
        resolvedOffset: Vec3,
        currentYawOverride: Float?,
        advanceVerticalFollow: Boolean,
    ): Pair<Float, Float>? {
        // Returns null if there is no target or the player is not the locking entity.
        val target = lockedTarget() ?: return null
        if (!isTargetLocking(player)) return null
        // The reference yaw used to keep angles continuous is, in order: the caller's yaw, last
        // frame's yaw, then the main camera's yaw.
        val currentYaw = currentYawOverride
            ?: renderedLockAngles?.first
            ?: currentMainCameraAngles().first
        val exact = lockDesiredAngles(
            cameraPivot = cameraPivot,
            target = target,
            partialTick = partialTick,
            resolvedOffset = resolvedOffset,
            advanceVerticalFollow = advanceVerticalFollow,
            fallbackYaw = currentYaw,
        )
        // Every successful call replaces renderedLockAngles, including calls that do not advance
        // the vertical spring.
        val result = applyInitialLockTransition(player, partialTick, currentYaw, exact)
        renderedLockAngles = result
        return result
    }

    private fun applyInitialLockTransition(
        player: LocalPlayer,
        partialTick: Float,
        currentYaw: Float,
        exact: Pair<Float, Float>,
    ): Pair<Float, Float> {
        // Render time is measured in ticks, so durationTicks and the division by 20 below are both
        // in tick units.
        val renderTime = player.tickCount + partialTick
        // The pending start angles are turned into a transition only once and only when none is
        // running. The start yaw is unwrapped next to the current yaw so the easing turns the
        // short way round.
        pendingLockStartAngles?.takeIf { lockRotationTransition == null }?.let { start ->
            lockRotationTransition = LockRotationTransition(
                startYaw = currentYaw.continuousYaw(start.first),
                startPitch = start.second,
                startRenderTime = renderTime,
                durationTicks = targetLockPreset.shoulderTransitionTicks.coerceAtLeast(1).toFloat(),
            )
            pendingLockStartAngles = null
        }
        val transition = lockRotationTransition
            ?: return approachSteadyLockAngles(renderTime, currentYaw, exact)
        val progress = ((renderTime - transition.startRenderTime) /
            transition.durationTicks).coerceIn(0f, 1f)
        if (progress >= 1f) {
            lockRotationTransition = null
            return approachSteadyLockAngles(renderTime, currentYaw, exact)
        }
        // Smoothstep easing from the starting camera angles towards the lock angles.
        val eased = progress * progress * (3f - 2f * progress)
        // Yaw moves by the wrapped difference, so going from 170 to -170 turns 20 degrees instead
        // of 340. For example, progress 0.25 eases to 0.25·0.25·(3−0.5) ≈ 0.156 of that
        // difference.
        val yaw = transition.startYaw + Mth.degreesDifference(transition.startYaw, exact.first) * eased
        val pitch = Mth.lerp(eased, transition.startPitch, exact.second)
            .coerceIn(targetLockPreset.minPitchDegrees, targetLockPreset.maxPitchDegrees)
        val desired = currentYaw.continuousYaw(yaw) to pitch
        val previous = renderedLockAngles ?: (currentYaw.continuousYaw(transition.startYaw) to transition.startPitch)
        val previousTime = lastLockAngleRenderTime
        lastLockAngleRenderTime = renderTime
        // The first frame of a lock returns the start angles unchanged because there is no elapsed
        // time to step by.
        if (previousTime == null) return previous
        // Elapsed ticks are converted to seconds and capped at 0.1 s, so a stall cannot produce
        // one large jump.
        val deltaSeconds = ((renderTime - previousTime) / 20.0).coerceIn(0.0, 0.1)
        return limitTargetLockCameraAngleStep(previous, desired, deltaSeconds)
    }

    private fun approachSteadyLockAngles(
        renderTime: Float,
        currentYaw: Float,
        exact: Pair<Float, Float>,
    ): Pair<Float, Float> {
        // The steady phase first smooths toward the exact angles, then caps the per-frame step,
        // and finally clamps pitch to the preset range.
        val previous = renderedLockAngles ?: (currentYaw.continuousYaw(exact.first) to exact.second)
        val previousTime = lastLockAngleRenderTime
        lastLockAngleRenderTime = renderTime
        if (previousTime == null) return previous
        val deltaSeconds = ((renderTime - previousTime) / 20.0).coerceIn(0.0, 0.1)
        // The target yaw is unwrapped next to last frame's yaw, so smoothing never goes the long
        // way round the circle.
        val continuousTarget = previous.first.continuousYaw(exact.first) to exact.second
        val smoothed = approachTargetLockCameraAngles(
            current = previous,
            target = continuousTarget,
            deltaSeconds = deltaSeconds,
            smoothTimeSeconds = targetLockPreset.targetRotationSmoothTimeSeconds,
        )
        val limited = limitTargetLockCameraAngleStep(previous, smoothed, deltaSeconds)
        return limited.first to limited.second.coerceIn(
            targetLockPreset.minPitchDegrees,
            targetLockPreset.maxPitchDegrees,
        )
    }

    private fun lockDesiredAngles(
        cameraPivot: Vec3,
        target: LivingEntity,
        partialTick: Float,
        resolvedOffset: Vec3,
        advanceVerticalFollow: Boolean,
        fallbackYaw: Float,
    ): Pair<Float, Float> {
        // Horizontal position comes from the overlap-stabilized anchor. Vertical position comes
        // from the spring-smoothed height relative to the pivot, which is added back onto the
        // pivot's current height.
        val rawTargetAnchor = targetAnchor(target, partialTick)
        val stableTargetAnchor = stabilizedHorizontalTarget(cameraPivot, rawTargetAnchor, fallbackYaw)
        val relativeY = resolveTargetRelativeY(
            cameraPivot = cameraPivot,
            target = target,
            targetAnchorY = rawTargetAnchor.y,
            advance = advanceVerticalFollow,
        )
        val smoothedTargetAnchor = Vec3(
            stableTargetAnchor.x,
            cameraPivot.y + relativeY,
            stableTargetAnchor.z,
        )
        return desiredShoulderAngles(
            from = cameraPivot,
            target = smoothedTargetAnchor,
            offset = resolvedOffset,
        )
    }

    // Angles that put the target on the view axis of a camera shifted by the shoulder offset.
    private fun desiredShoulderAngles(from: Vec3, target: Vec3, offset: Vec3): Pair<Float, Float> {
        // Example: target 4 blocks along +z with offset x 1 and y 0.5. atan2 gives 90°, so baseYaw
        // is 0, and asin(0.25) adds about 14.5° of yaw. forwardHorizontal is √15 ≈ 3.87, and with
        // no height difference the pitch is asin(0.5/3.87) ≈ 7.4°.
        val delta = target.subtract(from)
        val horizontal = sqrt(delta.x * delta.x + delta.z * delta.z)
        val baseYaw = (atan2(delta.z, delta.x) * 180.0 / PI).toFloat() - 90f
        // When the target is horizontally on the pivot, no lateral correction is applied;
        // otherwise the ratio is clamped so asin stays defined when the offset is wider than the
        // distance.
        val lateralRatio = if (horizontal <= 1.0e-6) {
            0.0
        } else {
            (offset.x / horizontal).coerceIn(-1.0, 1.0)
        }
        val yaw = baseYaw + Math.toDegrees(asin(lateralRatio)).toFloat()
        // The remaining forward distance once the sideways offset is removed, floored at zero when
        // the offset exceeds the horizontal distance.
        val forwardHorizontal = sqrt((horizontal * horizontal - offset.x * offset.x).coerceAtLeast(0.0))
        val centerDistance = sqrt(forwardHorizontal * forwardHorizontal + delta.y * delta.y)
        val pitch = if (centerDistance <= 1.0e-6) {
            0f
        } else {
            Math.toDegrees(
                asin((offset.y / centerDistance).coerceIn(-1.0, 1.0)) -
                    atan2(delta.y, forwardHorizontal),
            ).toFloat()
        }.coerceIn(
            targetLockPreset.minPitchDegrees,
            Mth.lerp(
                closeRangeFactor(horizontal).toFloat(),
                targetLockPreset.closeRangeMaxDownwardPitchDegrees,
                targetLockPreset.maxPitchDegrees,
            ),
        )
        return yaw to pitch
    }

    private fun resolveTargetRelativeY(
        cameraPivot: Vec3,
        target: LivingEntity,
        targetAnchorY: Double,
        advance: Boolean,
    ): Double {
        // Heights are kept relative to the pivot, so the player's own vertical movement passes
        // straight through and only the target's motion is smoothed.
        val rawDesiredRelativeY = targetAnchorY - cameraPivot.y
        val now = System.nanoTime()
        val current = targetVerticalFollow
        if (current?.targetId == target.id) {
            // Read-only queries return the stored height without touching the clock or velocity.
            if (!advance) return current.relativeY
            val desiredRelativeY = airborneVerticalTarget(
                current = current,
                desiredRelativeY = rawDesiredRelativeY,
                onGround = target.onGround(),
            )
            // Wall-clock seconds since the last update, capped at 0.05 s. Two calls in the same
            // instant leave the value unchanged.
            val deltaSeconds = ((now - current.lastUpdateNanos) / 1_000_000_000.0).coerceIn(0.0, 0.05)
            current.lastUpdateNanos = now
            if (deltaSeconds <= 0.0) return current.relativeY
            val smoothed = smoothDamp(
                current = current.relativeY,
                target = desiredRelativeY,
                currentVelocity = current.velocity,
                smoothTime = targetLockPreset.targetVerticalSmoothTimeSeconds,
                maxSpeed = targetLockPreset.targetVerticalMaxSpeed,
                deltaTime = deltaSeconds,
            )
            current.relativeY = smoothed.first
            current.velocity = smoothed.second
            return current.relativeY
        }
        // A new or changed target snaps to its exact height with zero velocity, so switching
        // targets causes no vertical swing.
        targetVerticalFollow = TargetVerticalFollow(
            targetId = target.id,
            relativeY = rawDesiredRelativeY,
            velocity = 0.0,
            lastUpdateNanos = now,
        )
        return rawDesiredRelativeY
    }

    // While the target is airborne, small vertical changes are damped and only the part above the threshold is followed fully.
    private fun airborneVerticalTarget(
        current: TargetVerticalFollow,
        desiredRelativeY: Double,
        onGround: Boolean,
    ): Double {
        // Landing clears the baseline, so the next jump captures a fresh one.
        if (onGround) {
            current.airborneBaselineRelativeY = null
            return desiredRelativeY
        }
        val baseline = current.airborneBaselineRelativeY ?: current.relativeY.also {
            current.airborneBaselineRelativeY = it
        }
        // Example with threshold 1 and ratio 0.25 from baseline 0: a desired height of 0.4 yields
        // 0.1, while 2.0 yields 0.25 plus the 1.0 excess, giving 1.25.
        val change = desiredRelativeY - baseline
        val changeMagnitude = abs(change)
        val threshold = targetLockPreset.targetAirborneVerticalThreshold.coerceAtLeast(0.0)
        val minorResponse = minOf(changeMagnitude, threshold) *
            targetLockPreset.targetAirborneMinorFollowRatio.coerceIn(0.0, 1.0)
        val excess = (changeMagnitude - threshold).coerceAtLeast(0.0)
        val direction = if (change < 0.0) -1.0 else 1.0
        return baseline + direction * (minorResponse + excess)
    }

    // Critically damped spring smoothing with a speed limit; returns the new value and velocity.
    private fun smoothDamp(
        current: Double,
        target: Double,
        currentVelocity: Double,
        smoothTime: Double,
        maxSpeed: Double,
        deltaTime: Double,
    ): Pair<Double, Double> {
        val safeSmoothTime = smoothTime.coerceAtLeast(0.0001)
        val omega = 2.0 / safeSmoothTime
        val scaledTime = omega * deltaTime
        val decay = 1.0 / (1.0 + scaledTime + 0.48 * scaledTime * scaledTime +
            0.235 * scaledTime * scaledTime * scaledTime)
        val originalTarget = target
        // The distance still to cover is capped at maxSpeed·smoothTime, which limits how fast the
        // value can move.
        val maxChange = maxSpeed.coerceAtLeast(0.0) * safeSmoothTime
        val change = (current - target).coerceIn(-maxChange, maxChange)
        val adjustedTarget = current - change
        val temporary = (currentVelocity + omega * change) * deltaTime
        var velocity = (currentVelocity - omega * temporary) * decay
        var output = adjustedTarget + (change + temporary) * decay
        // If the step would pass the real target, the output lands exactly on it with zero
        // velocity, which prevents overshoot and oscillation.
        if ((originalTarget - current > 0.0) == (output > originalTarget)) {
            output = originalTarget
            velocity = 0.0
        }
        return output to velocity
    }

    /**
     * Returns the target yaw expressed within 180 degrees of this one; for example,
     * 350f.continuousYaw(10f) gives 370.
     */
    private fun Float.continuousYaw(target: Float): Float =
        this + Mth.degreesDifference(this, target)

    /**
     * Aims at a point partway up the target's bounding box, interpolated by partial tick.
     */
    private fun targetAnchor(target: LivingEntity, partialTick: Float): Vec3 =
        target.getPosition(partialTick).add(0.0, target.bbHeight * targetLockPreset.targetAnchorHeightRatio, 0.0)

    private fun baseLockCameraOffset(): Vec3 =
        Vec3(
            lockCameraShoulderOffsetX,
            targetLockPreset.shoulderOffsetY,
            lockCameraDistance,
        )

    // Keeps the horizontal aim direction stable while the target overlaps the camera pivot.
    private fun stabilizedHorizontalTarget(from: Vec3, target: Vec3, fallbackYaw: Float): Vec3 {
        // Hysteresis: the direction locks at or below lockDistance and releases only at
        // releaseDistance or more. Between the two, the aim blends from the remembered direction
        // toward the actual one.
        val deltaX = target.x - from.x
        val deltaZ = target.z - from.z
        val distance = sqrt(deltaX * deltaX + deltaZ * deltaZ)
        val lockDistance = targetLockPreset.overlapDirectionLockDistance.coerceAtLeast(0.001)
        val releaseDistance = targetLockPreset.overlapDirectionReleaseDistance
            .coerceAtLeast(lockDistance)
        val actualDirection = if (distance > 1.0e-6) {
            Vec3(deltaX / distance, 0.0, deltaZ / distance)
        } else {
            null
        }
        if (!overlapDirectionLocked) {
            if (distance > lockDistance && actualDirection != null) {
                lastStableHorizontalDirection = actualDirection
                return target
            }
            overlapDirectionLocked = true
        }
        // Entering the lock with no remembered direction falls back to the flat direction of the
        // current yaw.
        val stableDirection = lastStableHorizontalDirection ?: run {
            Vec3.directionFromRotation(0f, fallbackYaw)
                .let { Vec3(it.x, 0.0, it.z).normalize() }
                .also { lastStableHorizontalDirection = it }
        }
        if (distance >= releaseDistance && actualDirection != null) {
            overlapDirectionLocked = false
            lastStableHorizontalDirection = actualDirection
            return target
        }
        val direction = actualDirection?.let {
            interpolateHorizontalDirection(
                from = stableDirection,
                to = it,
                progress = overlapBlend(distance),
            )
        } ?: stableDirection
        // The anchor stays at least lockDistance out along the chosen direction, so the aim never
        // collapses onto the pivot. The target's height is kept.
        val targetDistance = maxOf(distance, lockDistance)
        return Vec3(
            from.x + direction.x * targetDistance,
            target.y,
            from.z + direction.z * targetDistance,
        )
    }

    private fun interpolateHorizontalDirection(
        from: Vec3,
        to: Vec3,
        progress: Double,
    ): Vec3 {
        // The two directions are converted to yaw and blended along the shorter arc, giving a flat
        // unit vector.
        val fromYaw = (atan2(from.z, from.x) * 180.0 / PI).toFloat() - 90f
        val toYaw = (atan2(to.z, to.x) * 180.0 / PI).toFloat() - 90f
        val yaw = fromYaw + Mth.degreesDifference(fromYaw, toYaw) * progress.toFloat()
        return Vec3.directionFromRotation(0f, yaw)
    }

    private fun overlapBlend(horizontalDistance: Double): Double {
        val start = targetLockPreset.overlapDirectionLockDistance
        val end = targetLockPreset.overlapDirectionReleaseDistance
        // Smoothstep from 0 at lockDistance to 1 at releaseDistance. If the two are not
        // increasing, it becomes a hard step at the release distance.
        if (end <= start) return if (horizontalDistance >= end) 1.0 else 0.0
        val progress = ((horizontalDistance - start) / (end - start)).coerceIn(0.0, 1.0)
        return progress * progress * (3.0 - 2.0 * progress)
    }

    private fun closeRangeFactor(horizontalDistance: Double): Double {
        val start = targetLockPreset.closeRangeStartDistance
        val end = targetLockPreset.closeRangeEndDistance
        // closeRange start is expected to be the farther distance. Example with start 4 and end 2:
        // a distance of 3 gives progress 0.5 and factor 0.5, 2 or less gives 0, and 4 or more
        // gives 1.
        if (start <= end) return if (horizontalDistance >= start) 1.0 else 0.0
        val progress = ((horizontalDistance - end) / (start - end)).coerceIn(0.0, 1.0)
        return progress * progress * (3.0 - 2.0 * progress)
    }
}
