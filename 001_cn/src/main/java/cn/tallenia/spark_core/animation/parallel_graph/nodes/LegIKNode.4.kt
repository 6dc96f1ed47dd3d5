package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

open class LegIKNode : NodeInstance(), IKDebugSupport {
    private var legSide: LegSide = LegSide.LEFT

    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount = 0f
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    // 上一帧的躯干 Yaw，用于计算阈值检测转身速度
    private var lastBodyYawDeg: Float = 0f

    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime = 0f

    enum class FootLockMode {
        CURVE,
        AUTO
    }

    private fun processFootLockAutoRelease(
        context: GraphContext,
        inputAlpha: Float,
        autoReleaseOnTurn: Boolean,
        turnSpeedThresholdDeg: Float,
        footLockReleaseSpeed: Float,
        autoUnlockWhenMoving: Boolean,
        autoUnlockWhenAirborne: Boolean,
        movingUnlockSpeed: Float,
        airborneUnlockSpeed: Float,
        movingSpeedThreshold: Float
    ): Float {
        // A missing velocity counts as still and a missing ground state counts as grounded, so
        // missing data never unlocks the foot.
        val vel = context.entityVelocity ?: Vec3.ZERO
        val horizontalSpeed = sqrt(vel.x * vel.x + vel.z * vel.z).toFloat()
        val isOnGround = context.entityOnGround ?: true
        val dt = 1f / 60f

        if (autoUnlockWhenMoving && horizontalSpeed > movingSpeedThreshold) {
            // Each branch lowers the alpha below the current lock amount by one fixed 60 Hz step;
            // it only ever lowers inputAlpha, never raises it.
            return inputAlpha.coerceAtMost((footLockAmount - movingUnlockSpeed * dt).coerceAtLeast(0f))
        }
        if (autoUnlockWhenAirborne && !isOnGround) {
            return inputAlpha.coerceAtMost((footLockAmount - airborneUnlockSpeed * dt).coerceAtLeast(0f))
        }

        // 检测原地转身：仅在水平移动速度低于阈值时触发
        if (autoReleaseOnTurn) {
            val currentYaw = context.bodyYawDeg
            // The delta is wrapped so a yaw crossing ±180 is not read as a near full turn; for
            // example, 179 to -179 gives a delta of 2.
            val yawDelta = wrapDegrees(currentYaw - lastBodyYawDeg)
            val turnSpeed = abs(yawDelta) * 60f // 转换为度/秒
            // The yaw is stored only while turn release is on, so turning it on later compares
            // against an old yaw for one frame.
            lastBodyYawDeg = currentYaw

            val isTurningInPlace = horizontalSpeed < movingSpeedThreshold && turnSpeed > turnSpeedThresholdDeg
            if (isTurningInPlace) {
                return inputAlpha.coerceAtMost((footLockAmount - footLockReleaseSpeed * dt).coerceAtLeast(0f))
            }
        }

        return inputAlpha
    }

    // Helper to ensure degrees wrap correctly
    private fun wrapDegrees(deg: Float): Float {
        var res = deg
        while (res > 180f) res -= 360f
        while (res < -180f) res += 360f
        return res
    }

    private fun publishForcedFootWorldLockDebug(active: Boolean, targetWorld: Vec3?) {
        val sideKey = legSide.name.lowercase()
        val safeTarget = targetWorld?.takeIf {
            abs(it.x) <= Double.MAX_VALUE
                    && abs(it.y) <= Double.MAX_VALUE
                    && abs(it.z) <= Double.MAX_VALUE
        }
        // A target whose coordinates fail the MAX_VALUE check, such as NaN, turns the published
        // flag off.
        val active = active && safeTarget != null
        val prefix = "spark.leg_ik.$sideKey"
        try {
            graphInstance.setParameter("$prefix.force_lock_active", active)
            if (active) {
                graphInstance.setParameter("$prefix.force_lock_world_target", safeTarget!!)
            } else {
                graphInstance.parameterStorage.remove("$prefix.force_lock_world_target")
            }
        } catch (_: UninitializedPropertyAccessException) {
            // graphInstance 可能尚未注入，此时跳过参数发布。
        }
    }

    private fun applyFootLocking(
        context: GraphContext,
        targetComponent: Vec3,
        enabled: Boolean,
        footLockAlpha: Float,
        ikAlpha: Float,
        footLockAngleLimitDeg: Float,
        footLockDistanceThreshold: Float,
        footLockReleaseSpeed: Float,
        mode: FootLockMode,
        footLockBlendInTimeSec: Float,
        footLockBlendOutTimeSec: Float,
        holdLockFromLatch: Boolean,
        forcedLockWorldTarget: Vec3?,
        liveSolvedWorldTarget: Vec3?,
        forcedLockWorldToChainTargetComponent: ((Vec3) -> Vec3)? = null
    ): Vec3 {
        val currentBaseId = context.movementBaseId
        // The Long.MIN_VALUE sentinel means no base was seen yet, so the first frame never counts
        // as a base change.
        val movementBaseChanged = lastMovementBaseId != Long.MIN_VALUE && lastMovementBaseId != currentBaseId

        // A teleport starts a 0.2 s grace window, counted down by deltaTime; while it lasts the
        // world anchor is rebuilt from the component anchor, so the foot follows the body and is
        // not dragged back to the old spot.
        if (context.isTeleporting) {
            teleportGraceTime = 0.2f
        } else if (teleportGraceTime > 0f) {
            teleportGraceTime = (teleportGraceTime - context.deltaTime).coerceAtLeast(0f)
        }
        val inTeleportGracePeriod = teleportGraceTime > 0f

        val inputAlpha = footLockAlpha.coerceIn(0f, 1f)
        val effectiveAlpha = when (mode) {
            FootLockMode.CURVE -> inputAlpha
            FootLockMode.AUTO -> max(inputAlpha, footLockAmount)
        }

        // Lock work is skipped unless both weights give a product above 0.001; a lock that is
        // still held is then dropped outright, with no blend-out, and the forced-lock latch is
        // reset.
        if (!enabled || !(ikAlpha * effectiveAlpha > 0.001f)) {
            if (footLockAmount > 0f) {
                footLockAmount = 0f
                lockedFootWorldPos = null
                lockedFootComponentPos = null
            }
            forcedFootWorldLockLatch.reset()
            lastFinalTargetComponent = targetComponent
            lastMovementBaseId = currentBaseId
            return targetComponent
        }

        val referenceWorld = lastSolvedFootWorldPos ?: liveSolvedWorldTarget
        val forcedFootWorldTarget = forcedFootWorldLockLatch.resolve(
            holdLockFromLatch,
            forcedLockWorldTarget,
            referenceWorld,
            { worldPos -> visibleWorldToComponent(context, worldPos) },
            forcedLockWorldToChainTargetComponent
        )
        // A forced world lock wins over every other rule: the amount jumps to 1 and the latch's
        // position becomes the lock anchor, so distance release and the angle limit never apply to
        // it.
        if (forcedFootWorldTarget != null) {
            footLockAmount = 1f
            lockedFootComponentPos = forcedFootWorldTarget
            lockedFootWorldPos = forcedFootWorldLockLatch.worldPosition
            lastFinalTargetComponent = forcedFootWorldTarget
            lastMovementBaseId = currentBaseId
            return forcedFootWorldTarget
        }

        // When the latch holds the lock but gives no target, the animated target passes through
        // unchanged and the stored lock state is kept for a later frame.
        if (holdLockFromLatch) {
            lastFinalTargetComponent = targetComponent
            lastMovementBaseId = currentBaseId
            return targetComponent
        }

        // 传送期间：根据组件空间锚点重新计算世界锁定位置
        if (inTeleportGracePeriod && footLockAmount > 0f) {
            lockedFootComponentPos?.let { localPos ->
                lockedFootWorldPos = componentToWorld(context, localPos)
            }
        }

        // 基座切换时：以当前目标原地重新采样锁定点
        if (movementBaseChanged && footLockAmount > 0f) {
            lockedFootComponentPos = targetComponent
            lockedFootWorldPos = componentToWorld(context, targetComponent)
        }

        when (mode) {
            FootLockMode.CURVE -> {
                val nextAlpha = inputAlpha
                // CURVE mode takes a new anchor only on the frame the curve rises to at least
                // 0.999 from below; under that value the amount may only fall, so a rising curve
                // below 0.999 leaves the lock amount as it is.
                if (nextAlpha >= 0.999f) {
                    if (nextAlpha > footLockAmount) {
                        lockedFootComponentPos = targetComponent
                        lockedFootWorldPos = componentToWorld(context, targetComponent)
                    }
                    footLockAmount = 1f
                } else if (nextAlpha <= footLockAmount) {
                    footLockAmount = nextAlpha
                }
            }

            FootLockMode.AUTO -> {
                val current = footLockAmount
                val target = footLockAlpha.coerceIn(0f, 1f)
                val dt = context.deltaTime.coerceAtLeast(0f)
                val timeSec = if (target > current) footLockBlendInTimeSec else footLockBlendOutTimeSec
                // A blend time near zero means an instant step; for example, with dt = 0.016 and a
                // blend-in time of 0.2 the amount can move at most 0.08 per frame.
                val maxDelta = if (timeSec <= 1e-6f) Float.MAX_VALUE else dt / timeSec
                val next = moveTowards(current, target, maxDelta).coerceIn(0f, 1f)
                // The anchor is sampled only when the amount leaves zero, so a lock keeps the spot
                // where it began.
                if (current <= 0f && next > 0f) {
                    lockedFootComponentPos = targetComponent
                    lockedFootWorldPos = componentToWorld(context, targetComponent)
                }
                footLockAmount = next
            }
        }

        // This rebuilds the component anchor when only the world anchor is set.
        if (lockedFootComponentPos == null && lockedFootWorldPos != null) {
            lockedFootComponentPos = worldToComponent(context, lockedFootWorldPos!!)
        }

        // The world anchor is turned back into component space every frame, so a locked foot stays
        // fixed in the world while the body moves.
        var baseLocked = lockedFootWorldPos?.let { worldToComponent(context, it) } ?: targetComponent

        // 目标与锁定点的距离超过阈值时逐步释放锁定
        if (!holdLockFromLatch && footLockDistanceThreshold > 0f && footLockReleaseSpeed > 0f && footLockAmount > 0f) {
            val dist = targetComponent.subtract(baseLocked).length()
            if (dist > footLockDistanceThreshold) {
                // Release here uses a fixed 60 Hz step, not deltaTime, so the release time depends
                // on frame rate; at speed 6, a full lock fades in 10 frames.
                val dt = 1f / 60f
                footLockAmount = (footLockAmount - footLockReleaseSpeed * dt).coerceAtLeast(0f)
                if (footLockAmount <= 0f) {
                    lockedFootWorldPos = null
                    lockedFootComponentPos = null
                    lastFinalTargetComponent = targetComponent
                    lastMovementBaseId = currentBaseId
                    return targetComponent
                }
                baseLocked = lockedFootWorldPos?.let { worldToComponent(context, it) } ?: targetComponent
            }
        }

        // 在组件空间对锁定点施加角度限制
        val clampedLocked = if (holdLockFromLatch) baseLocked else applyFootLockAngleLimit(baseLocked, footLockAngleLimitDeg)

        val finalAlpha = footLockAmount.coerceIn(0f, 1f)
        // Linear blend: at an amount of 0.25 the result is a quarter of the way from the target to
        // the locked point.
        val final = if (finalAlpha >= 1f) {
            clampedLocked
        } else {
            Vec3(
                clampedLocked.x * finalAlpha + targetComponent.x * (1f - finalAlpha),
                clampedLocked.y * finalAlpha + targetComponent.y * (1f - finalAlpha),
                clampedLocked.z * finalAlpha + targetComponent.z * (1f - finalAlpha)
            )
        }
        lastFinalTargetComponent = final
        lastMovementBaseId = currentBaseId

        if (footLockAmount <= 0f) {
            lockedFootWorldPos = null
            lockedFootComponentPos = null
        }

        return final
    }

    // Component/world conversions through the animatable's capsule world matrix.
    private fun componentToWorld(context: GraphContext, local: Vec3): Vec3 {
        return transformComponentPositionToWorld(
            local,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    private fun worldToComponent(context: GraphContext, world: Vec3): Vec3 {
        return transformWorldPositionToComponent(
            world,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    // Conversions through the visible component transform, falling back to the animatable's world matrix.
    private fun visibleComponentToWorld(context: GraphContext, local: Vec3): Vec3 {
        val origin = context.componentTranslation
        if (origin != null) {
            val rotated = Vector3f(local.x.toFloat(), local.y.toFloat(), local.z.toFloat())
            context.componentRotation?.transform(rotated)
            return Vec3(
                origin.x + rotated.x,
                origin.y + rotated.y,
                origin.z + rotated.z
            )
        }
        return transformComponentPositionToWorld(
            local,
            context.animatable.getWorldPositionMatrix()
        )
    }

    private fun visibleWorldToComponent(context: GraphContext, world: Vec3): Vec3 {
        val origin = context.componentTranslation
        if (origin != null) {
            val world32 = Vector3f(
                (world.x - origin.x).toFloat(),
                (world.y - origin.y).toFloat(),
                (world.z - origin.z).toFloat()
            )
            // The inverse rotation undoes the rotation that visibleComponentToWorld applies, so
            // the two calls are a round trip.
            context.componentRotation?.let { rotation ->
                Quaternionf(rotation).invert().transform(world32)
            }
            return Vec3(world32.x.toDouble(), world32.y.toDouble(), world32.z.toDouble())
        }
        return transformWorldPositionToComponent(
            world,
            context.animatable.getWorldPositionMatrix()
        )
    }

}
