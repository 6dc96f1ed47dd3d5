/*
 * Bends an animation's root motion inside the window from startTime to endTime so the holder ends
 * at a named warp target's position and yaw. processRootMotion gates on the window and measures
 * the root track once. It then rewrites the translation delta in one of three ways: skewing the
 * remaining animated travel toward the target, easing straight to the target when the clip has no
 * horizontal travel, or following an obstacle-avoiding polyline. After that it rescales or
 * rate-limits the yaw delta. Targets come from the controller's warpTargets map, can be shifted by
 * a warp-point bone offset and clamped by a collision sweep. Position and path state persists
 * between frames and is reset whenever time falls before startTime.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.MotionWarpDebugInfo
import cn.tallenia.spark_core.animation.anim.RootMotionSweepSolver
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Instances are stateful: the cached root-track measurements, captured start positions and built
 * paths belong to one playback and are reused across calls.
 */
class SkewWarpModifier(
    val startTime: Float,
    val endTime: Float,
    val rootBoneName: String,
    val warpTargetName: String,
    val warpTranslation: Boolean = true,
    val ignoreYAxis: Boolean = false,
    val warpRotation: Boolean = true,
    val rotationType: MotionWarpRotationType = MotionWarpRotationType.DEFAULT,
    val rotationMethod: MotionWarpRotationMethod = MotionWarpRotationMethod.SLERP,
    val warpRotationTimeMultiplier: Float = 1.0f,
    val maxRotationRate: Float = 0.0f,
    val warpPointAnimProvider: WarpPointAnimProvider = WarpPointAnimProvider.NONE,
    val warpPointBoneName: String? = null,
    val addTranslationEasing: MotionWarpEasing = MotionWarpEasing.LINEAR,
    val clampTargetByCollision: Boolean = false,
    val pathMode: MotionWarpPathMode = MotionWarpPathMode.DIRECT,
    val pathStep: Double = 0.35,
    val pathMaxPoints: Int = 64,
    val pathReplanDistance: Double = 0.25,
) : KRootMotionModifier(), FullRootMotionModifier {

    /**
     * Copies the constructor window into the inherited window fields.
     */
    init {
        this.windowStartTime = startTime
        this.windowEndTime = endTime
    }

    /**
     * Set to true before sampling starts. If sampling then fails, the defaults stay and measuring
     * is not retried. Nothing in this class clears the flag.
     */
    private var initialized = false

    /**
     * True only when the root's horizontal travel over the window exceeds 1e-3 (squared length
     * above 1e-6). This selects the skew branch over straight interpolation.
     */
    private var hasAnimTranslation = false
    private var lenOriginal2D = 0.0

    /**
     * Unit XZ direction of the window's root travel. For a travel of (3,1,4) it is (0.6,0,0.8),
     * lenOriginal2D is 5 and totalLocalY is 1.
     */
    private var dirOriginal = Vec3.ZERO // 原始移动方向 (XZ)
    private var totalLocalY = 0.0

    private var lastAlpha = 0.0

    /**
     * World position on the first interpolated frame of a pass. The no-translation branch eases
     * from here to the target.
     */
    private var addTranslationStartPosWorld: Vec3? = null

    /**
     * Offset in root-local space from the root's end position to the warp-point bone's end
     * position. It stays null unless the BONE provider finds the bone.
     */
    private var cachedOffsetFromWarpPointLocal: Vec3? = null

    /**
     * The tick of the last log line of each kind. -1 means nothing has been logged yet. Each kind
     * logs at most once every 20 ticks.
     */
    private var lastMissingTargetLogTick: Int = -1
    private var lastResolveFailLogTick: Int = -1
    private var lastClampLogTick: Int = -1

    /**
     * Obstacle-avoidance cache: where the pass started, the target the path was built for, its
     * points, their summed length and the build tick (-1 when no path exists).
     */
    private var pathStartPosWorld: Vec3? = null
    private var pathTargetPosWorld: Vec3? = null
    private var pathPointsWorld: List<Vec3> = emptyList()
    private var pathTotalLength: Double = 0.0
    private var pathBuiltTick: Int = -1


    /**
     * Translation and yaw are warped independently from the same resolved target. Only the
     * translation change is published to the frame observers.
     */
    override fun processRootMotion(
        deltaPos: Vec3,
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimInstance
    ): Pair<Vec3, Double> {
        // The window is inclusive at both ends. Before the window, per-pass state is cleared so a
        // replay captures a fresh start. After the window, state is left as is and the deltas pass
        // through unchanged.
        if (currentAnimTime !in startTime..endTime) {
            if (currentAnimTime < startTime) {
                addTranslationStartPosWorld = null
                lastAlpha = 0.0
                pathStartPosWorld = null
                pathTargetPosWorld = null
                pathPointsWorld = emptyList()
                pathTotalLength = 0.0
                pathBuiltTick = -1
            }
            return deltaPos to deltaYaw
        }

        // Must run before either warp, because the skew branch and the BONE target offset read the
        // measurements it stores.
        ensureInitialized(animInstance)

        var outPos = deltaPos
        var outYaw = deltaYaw

        if (warpTranslation) outPos = warpTranslationDelta(outPos, currentAnimTime, accumulatedBodyYaw, animInstance)
        if (warpRotation) outYaw = warpRotationDelta(outYaw, currentAnimTime, accumulatedBodyYaw, animInstance)

        // Observers receive the untouched delta and the warped delta, so they can compare the two.
        MotionWarpFrameObservers.publish(
            MotionWarpFrame(
                animInstance = animInstance,
                targetName = warpTargetName,
                rawDeltaPos = deltaPos,
                warpedDeltaPos = outPos
            )
        )

        return outPos to outYaw
    }

    /**
     * Returns the yaw unchanged; yaw warping for this modifier happens inside processRootMotion.
     */
    override fun processRotation(
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimInstance
    ): Double {
        return deltaYaw
    }

    /**
     * Samples the root track at the window ends and derives the horizontal travel length,
     * direction and vertical travel. For BONE warp points it also caches the bone-to-root offset
     * at endTime. Both ends must sample; otherwise the defaults remain.
     */
    private fun ensureInitialized(animInstance: AnimInstance) {
        if (initialized) return
        initialized = true

        val posStart = RootMotionSampling.sampleRootMotionTrackPosition(animInstance, rootBoneName, startTime) ?: return
        val posEnd = RootMotionSampling.sampleRootMotionTrackPosition(animInstance, rootBoneName, endTime) ?: return

        val totalLocal = posEnd.subtract(posStart)

        // 2D（XZ）总长度
        val totalLenSq = totalLocal.x * totalLocal.x + totalLocal.z * totalLocal.z
        totalLocalY = totalLocal.y // 记录 Y 轴位移，保持不变

        if (totalLenSq > 1e-6) {
            hasAnimTranslation = true
            lenOriginal2D = sqrt(totalLenSq)
            dirOriginal = Vec3(totalLocal.x, 0.0, totalLocal.z).normalize()
        } else {
            hasAnimTranslation = false
            lenOriginal2D = 0.0
            dirOriginal = Vec3.ZERO
        }

        // If the bone name is null or the bone has no animation, the offset stays null and
        // resolveWarpTarget uses the warp point itself.
        if (warpPointAnimProvider == WarpPointAnimProvider.BONE) {
            val boneName = warpPointBoneName
            if (boneName != null) {
                val warpAnim = animInstance.origin.getBoneAnimation(boneName)
                if (warpAnim != null) {
                    val warpEnd = warpAnim.getAnimPosAt(endTime, animInstance).toVec3()
                    cachedOffsetFromWarpPointLocal = Vec3(
                        warpEnd.x - posEnd.x,
                        warpEnd.y - posEnd.y,
                        warpEnd.z - posEnd.z
                    )
                }
            }
        }

    }

    // 计算平移校正量
    private fun warpTranslationDelta(deltaPos: Vec3, currentAnimTime: Float, accumulatedBodyYaw: Double, animInstance: AnimInstance): Vec3 {
        // In AVOID_OBSTACLES mode the unclamped target is tried first, because the path builder
        // steers around obstacles itself. The collision-clamped target is used only when that
        // lookup fails. Without a target, or for holders that are not a LivingEntity, the delta
        // passes through.
        val targetTransform = if (pathMode == MotionWarpPathMode.AVOID_OBSTACLES)
            resolveWarpTarget(animInstance) ?: resolveWarpTargetClamped(animInstance)
        else
            resolveWarpTargetClamped(animInstance)
        targetTransform ?: return deltaPos
        val targetPosWorld = targetTransform.first
        val holderEntity = (animInstance.holder.animatable as? LivingEntity) ?: return deltaPos
        val currentPosWorld = holderEntity.position()

        var deltaWorld = targetPosWorld.subtract(currentPosWorld)
        // 只对齐水平方向，Y轴交给原动画
        if (ignoreYAxis) {
            deltaWorld = Vec3(deltaWorld.x, 0.0, deltaWorld.z)
        }

        // 转换到本地空间 (Reverse Rotation)
        val rot = rotateWorldToLocalXZ(deltaWorld, accumulatedBodyYaw)
        val targetLocal = Vec3(-rot.x, rot.y, -rot.z)

        // Path mode moves the holder along a polyline to the target, placing it at the eased
        // fraction of the path's arc length each frame.
        if (pathMode == MotionWarpPathMode.AVOID_OBSTACLES && holderEntity is net.minecraft.world.entity.Entity) {
            val totalDuration = endTime - startTime
            // A zero-length window would divide by zero in the alpha below.
            if (totalDuration <= 1e-6) return deltaPos
            if (currentAnimTime < startTime) {
                addTranslationStartPosWorld = null
                pathStartPosWorld = null
                pathTargetPosWorld = null
                pathPointsWorld = emptyList()
                pathTotalLength = 0.0
                pathBuiltTick = -1
            }
            // The path always starts from the position on the first path frame of the pass, not
            // from the current position.
            val startPos = pathStartPosWorld ?: currentPosWorld.also { pathStartPosWorld = it }
            // Example: a window of 1.0 to 3.0 at time 2.0 gives alpha 0.5. EASE_IN turns this into
            // 0.25.
            val rawAlpha = (currentAnimTime - startTime) / totalDuration
            val alpha = Mth.clamp(rawAlpha.toDouble(), 0.0, 1.0)
            val easedAlpha = applyTranslationEasing(alpha)

            // With ignoreYAxis the path target is held at the start height, so only horizontal
            // steering is planned.
            val targetWorldForPath = if (ignoreYAxis) Vec3(targetPosWorld.x, startPos.y, targetPosWorld.z) else targetPosWorld
            val tick = holderEntity.tickCount
            // Replans when there is no path, when the target has drifted more than
            // pathReplanDistance (compared squared, so 0.25 means 0.0625), or when 10 or more
            // ticks have passed since the last build.
            val shouldReplan = pathPointsWorld.isEmpty() || pathTargetPosWorld == null ||
                    pathTargetPosWorld!!.distanceToSqr(targetWorldForPath) > (pathReplanDistance * pathReplanDistance) ||
                    (pathBuiltTick >= 0 && tick - pathBuiltTick >= 10)

            if (shouldReplan) {
                val path = buildAvoidancePath(holderEntity, startPos, targetWorldForPath, pathStep, pathMaxPoints)
                if (path != null) {
                    pathPointsWorld = path
                    pathTargetPosWorld = targetWorldForPath
                    pathTotalLength = computePathLength(path)
                    pathBuiltTick = tick
                } else {
                    val clamped = resolveWarpTargetClamped(animInstance)
                    val fallbackTarget = clamped?.first ?: targetWorldForPath
                    pathPointsWorld = listOf(startPos, fallbackTarget)
                    pathTargetPosWorld = fallbackTarget
                    pathTotalLength = computePathLength(pathPointsWorld)
                    pathBuiltTick = tick
                }
            }

            // Deriving the delta from desired minus actual position corrects any drift left by
            // earlier frames.
            val desiredPos = samplePathByAlpha(pathPointsWorld, pathTotalLength, easedAlpha)
            val deltaThisFrameWorld = desiredPos.subtract(currentPosWorld)

            val animController = animInstance.holder.animController
            animController.setMotionWarpDebugInfo(
                MotionWarpDebugInfo(
                    targetName = warpTargetName,
                    currentPos = currentPosWorld,
                    targetPosBeforeClamp = targetWorldForPath,
                    targetPosAfterClamp = pathTargetPosWorld ?: targetWorldForPath,
                    pathPointsWorld = pathPointsWorld,
                    tick = tick,
                )
            )

            val localMc = rotateWorldToLocalXZ(deltaThisFrameWorld, accumulatedBodyYaw)
            return Vec3(-localMc.x, localMc.y, -localMc.z)
        }

        // The clip has its own horizontal travel, so that travel is skewed toward the target
        // instead of replaced.
        if (hasAnimTranslation) {
            // 2D 歪曲（保留原动画 Y 轴）
            val totalLocal = if (lenOriginal2D > 1e-6) {
                val base2D = dirOriginal.scale(lenOriginal2D)
                Vec3(base2D.x, totalLocalY, base2D.z)
            } else {
                Vec3(0.0, totalLocalY, 0.0)
            }

            val posCur = RootMotionSampling.sampleRootMotionTrackPosition(animInstance, rootBoneName, currentAnimTime)
            val posEnd = RootMotionSampling.sampleRootMotionTrackPosition(animInstance, rootBoneName, endTime)
            // Adding this frame's delta measures the remaining travel from before this frame's
            // step. Example: end at z=4, current sample at z=3, delta of 0.5 gives a remaining
            // travel of 1.5.
            val remainingLocal = if (posCur != null && posEnd != null) posEnd.subtract(posCur).add(deltaPos) else totalLocal

            return warpDeltaWithUESkew(deltaPos, remainingLocal, targetLocal)
        }

        // Clip without horizontal travel: the eased alpha places the holder on a straight line
        // from the captured start to the target.
        val totalDuration = endTime - startTime
        if (totalDuration <= 1e-6) {
            return deltaPos
        }

        if (currentAnimTime < startTime) {
            addTranslationStartPosWorld = null
            lastAlpha = 0.0
        }

        val startPosWorld = addTranslationStartPosWorld ?: currentPosWorld.also { addTranslationStartPosWorld = it }
        val rawAlpha = (currentAnimTime - startTime) / totalDuration
        val alpha = Mth.clamp(rawAlpha.toDouble(), 0.0, 1.0)
        val easedAlpha = applyTranslationEasing(alpha)
        lastAlpha = easedAlpha

        val targetWorld = if (ignoreYAxis) Vec3(targetPosWorld.x, currentPosWorld.y, targetPosWorld.z) else targetPosWorld
        // Only the step length comes from the eased curve. The direction is re-aimed at the
        // current target each frame, so a moving target is followed. Example: start (0,0,0),
        // target (10,0,0), alpha 0.5 and current (4,0,0) give a 1.0 step toward +X.
        val nextWorld = startPosWorld.add(targetWorld.subtract(startPosWorld).scale(easedAlpha))
        val deltaThisFrameWorld = nextWorld.subtract(currentPosWorld)

        val deltaToTargetWorld = targetWorld.subtract(currentPosWorld)
        // Returns no movement once the holder sits on the target or the eased step is empty. This
        // avoids normalizing a zero vector.
        if (deltaToTargetWorld.lengthSqr() <= 1e-9) return Vec3.ZERO
        val stepLen = deltaThisFrameWorld.length()
        if (stepLen <= 1e-9) return Vec3.ZERO
        val alignedWorld = deltaToTargetWorld.normalize().scale(stepLen)
        val localMc = rotateWorldToLocalXZ(alignedWorld, accumulatedBodyYaw)
        return Vec3(-localMc.x, localMc.y, -localMc.z)
    }

    /**
     * Sums the segment lengths. Fewer than two points count as length 0.
     */
    private fun computePathLength(points: List<Vec3>): Double {
        if (points.size < 2) return 0.0
        var sum = 0.0
        for (i in 0 until points.size - 1) sum += points[i].distanceTo(points[i + 1])
        return sum
    }

    /**
     * Walks the segments until the cumulative length reaches alpha times the total, then
     * interpolates inside that segment. Example: points (0,0,0), (3,0,0), (3,0,4) have total 7.
     * Alpha 0.5 gives 3.5, which falls 0.125 into the second segment, so the result is (3,0,0.5).
     * Zero-length segments are skipped.
     */
    private fun samplePathByAlpha(points: List<Vec3>, totalLength: Double, alpha: Double): Vec3 {
        if (points.isEmpty()) return Vec3.ZERO
        if (points.size == 1) return points.first()
        if (totalLength <= 1e-6) return points.last()
        val targetDist = (totalLength * alpha).coerceIn(0.0, totalLength)
        var accum = 0.0
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val segLen = a.distanceTo(b)
            if (segLen <= 1e-9) continue
            if (accum + segLen >= targetDist) {
                val t = (targetDist - accum) / segLen
                return a.add(b.subtract(a).scale(t))
            }
            accum += segLen
        }
        return points.last()
    }

    /**
     * Builds one path preferring left sidesteps and one preferring right. A path counts only if it
     * ends within one step of the target. If both do, the shorter wins, with ties going to the
     * left path.
     */
    private fun buildAvoidancePath(entity: net.minecraft.world.entity.Entity, startWorld: Vec3, targetWorld: Vec3, step: Double, maxPoints: Int): List<Vec3>? {
        val left = buildAvoidancePathWithBias(entity, startWorld, targetWorld, step, maxPoints, true)
        val right = buildAvoidancePathWithBias(entity, startWorld, targetWorld, step, maxPoints, false)
        val okLeft = left != null && left.last().distanceToSqr(targetWorld) <= step * step
        val okRight = right != null && right.last().distanceToSqr(targetWorld) <= step * step
        return when {
            okLeft && okRight -> if (computePathLength(left!!) <= computePathLength(right!!)) left else right
            okLeft -> left
            okRight -> right
            else -> null
        }
    }

    /**
     * Greedy stepper: each iteration moves one horizontal step toward the target and sweeps the
     * holder's box. On a hit it slides along the surface instead. It returns null when the target
     * is straight above or below, when a hit has no usable horizontal normal, when both slides are
     * blocked, after six steps in a row without progress, or after maxPoints steps.
     */
    private fun buildAvoidancePathWithBias(entity: net.minecraft.world.entity.Entity, startWorld: Vec3, targetWorld: Vec3, step: Double, maxPoints: Int, preferLeft: Boolean): List<Vec3>? {
        // Sweeps start at the bounding-box centre while stored points stay at the entity position,
        // so this offset is re-added for every sweep.
        val centerOffset = entity.boundingBox.center.subtract(entity.position())
        val collisionMask = 0x3
        val points = ArrayList<Vec3>(maxPoints + 2)
        points.add(startWorld)
        var current = startWorld
        var lastDistToTarget = current.distanceTo(targetWorld)
        var stuck = 0
        for (i in 0 until maxPoints) {
            val toTarget = targetWorld.subtract(current)
            val dist = toTarget.length()
            // The check uses the full 3D distance. Once within one step, the exact target is
            // appended, which also ends the path at the target height.
            if (dist <= step) {
                points.add(targetWorld)
                return points
            }
            val toTarget2D = Vec3(toTarget.x, 0.0, toTarget.z)
            if (toTarget2D.lengthSqr() <= 1e-10) return null
            val delta = toTarget2D.normalize().scale(step)
            val clamp = RootMotionSweepSolver.clampDeltaToFirstHitAt(entity, current.add(centerOffset), delta, collisionMask)
            if (clamp.hitFraction == null) {
                current = current.add(delta)
                points.add(current)
                stuck = 0
                lastDistToTarget = current.distanceTo(targetWorld)
                continue
            }
            val n2 = clamp.hitNormal ?: return null
            val n = Vec3(n2.x, 0.0, n2.z)
            if (n.lengthSqr() <= 1e-8) return null
            val nn = n.normalize()
            // The two horizontal directions perpendicular to the hit normal. A normal of (1,0,0)
            // gives left (0,0,1) and right (0,0,-1).
            val tangentLeft = Vec3(-nn.z, 0.0, nn.x)
            val tangentRight = Vec3(nn.z, 0.0, -nn.x)
            val toTargetDir2D = if (toTarget2D.lengthSqr() > 1e-8) toTarget2D.normalize() else Vec3.ZERO
            fun tryCandidate(tangent: Vec3): Vec3? {
                // Mixes 85% slide with 15% pull toward the target. If the two cancel out, it falls
                // back to the pure tangent.
                var dir = tangent.scale(0.85).add(toTargetDir2D.scale(0.15))
                if (dir.lengthSqr() <= 1e-8) dir = tangent
                dir = dir.normalize()
                val attempt = dir.scale(step)
                val c = RootMotionSweepSolver.clampDeltaToFirstHitAt(entity, current.add(centerOffset), attempt, collisionMask)
                // Uses the swept, possibly shortened delta. A candidate that cannot move at all is
                // rejected.
                val allowed = c.clampedDelta
                if (allowed.lengthSqr() <= 1e-8) return null
                return allowed
            }
            val c1 = tryCandidate(if (preferLeft) tangentLeft else tangentRight)
            val c2 = tryCandidate(if (preferLeft) tangentRight else tangentLeft)
            // When both slides move, the one ending nearer the target is taken. preferLeft only
            // decides the tie, in favour of the first candidate.
            val chosen = when {
                c1 != null && c2 != null -> {
                    val d1 = targetWorld.distanceTo(current.add(c1))
                    val d2 = targetWorld.distanceTo(current.add(c2))
                    if (d1 <= d2) c1 else c2
                }
                c1 != null -> c1
                c2 != null -> c2
                else -> return null
            }
            current = current.add(chosen)
            points.add(current)
            val nowDist = current.distanceTo(targetWorld)
            // Progress of less than 1e-4 toward the target counts as stuck. Any real progress
            // resets the counter.
            if (nowDist >= lastDistToTarget - 1e-4) {
                stuck++
                if (stuck >= 6) return null
            } else {
                stuck = 0
            }
            lastDistToTarget = nowDist
        }
        return null
    }

    /**
     * Builds an orthonormal basis whose X axis lies along the remaining root travel and expresses
     * the delta, the target offset and the travel in it. It then skews the delta's X by the ratio
     * and angles between target and travel, and converts back. Example: travel (2,0,0), target
     * (4,0,0) and delta (0.5,0,0) give scale 2 and zero angles, so the result is (1,0,0).
     */
    private fun warpDeltaWithUESkew(deltaPos: Vec3, currentToRootOffsetLocal: Vec3, currentToWorldOffsetLocal: Vec3): Vec3 {
        if (deltaPos == Vec3.ZERO) return deltaPos
        if (currentToRootOffsetLocal == Vec3.ZERO) return deltaPos

        val lenRoot = currentToRootOffsetLocal.length()
        if (lenRoot <= 1e-6) return deltaPos

        val toRootNormalized = currentToRootOffsetLocal.scale(1.0 / lenRoot)
        // When the travel is almost vertical, a Z up vector replaces Y so the cross product does
        // not collapse to zero.
        val up = if (abs(toRootNormalized.dot(Vec3(0.0, 1.0, 0.0))) > 0.999) Vec3(0.0, 0.0, 1.0) else Vec3(0.0, 1.0, 0.0)
        val yAxis = up.cross(toRootNormalized).normalize()
        val zAxis = toRootNormalized.cross(yAxis).normalize()

        fun toSync(v: Vec3): Vec3 {
            val x = v.dot(toRootNormalized)
            val y = v.dot(yAxis)
            val z = v.dot(zAxis)
            return Vec3(x, y, z)
        }

        fun fromSync(v: Vec3): Vec3 {
            return toRootNormalized.scale(v.x)
                .add(yAxis.scale(v.y))
                .add(zAxis.scale(v.z))
        }

        val rootMotionSync = toSync(deltaPos)
        val currentToWorldSync = toSync(currentToWorldOffsetLocal)
        val currentToRootSync = toSync(currentToRootOffsetLocal)

        val lenWorldSync = currentToWorldSync.length()
        val lenRootSync = currentToRootSync.length()
        if (lenWorldSync <= 1e-6 || lenRootSync <= 1e-6) return deltaPos

        val currentToWorldSyncNorm = currentToWorldSync.scale(1.0 / lenWorldSync)
        val currentToRootSyncNorm = currentToRootSync.scale(1.0 / lenRootSync)

        // RollToTwist = Z axis, PitchToTwist = Y axis (UE sync axes)
        val flatToWorld = Vec3(currentToWorldSyncNorm.x, currentToWorldSyncNorm.y, 0.0)
            .let { if (it.lengthSqr() > 1e-6) it else Vec3(currentToWorldSyncNorm.x, 0.0, 0.0) }
            .normalize()
        val flatToRoot = Vec3(currentToRootSyncNorm.x, currentToRootSyncNorm.y, 0.0)
            .let { if (it.lengthSqr() > 1e-6) it else Vec3(currentToRootSyncNorm.x, 0.0, 0.0) }
            .normalize()
        // The dot product is clamped before acos because rounding can push it slightly outside
        // [-1,1]. The sign of the angle follows the target direction's Y component.
        var angleAboutZ = acos(Mth.clamp(flatToWorld.dot(flatToRoot), -1.0, 1.0))
        if (flatToWorld.y < 0.0) angleAboutZ *= -1.0

        val toWorldNoY = Vec3(currentToWorldSyncNorm.x, 0.0, currentToWorldSyncNorm.z)
            .let { if (it.lengthSqr() > 1e-6) it else Vec3(currentToWorldSyncNorm.x, 0.0, 0.0) }
            .normalize()
        val toRootNoY = Vec3(currentToRootSyncNorm.x, 0.0, currentToRootSyncNorm.z)
            .let { if (it.lengthSqr() > 1e-6) it else Vec3(currentToRootSyncNorm.x, 0.0, 0.0) }
            .normalize()
        var angleAboutY = acos(Mth.clamp(toWorldNoY.dot(toRootNoY), -1.0, 1.0))
        if (toWorldNoY.z < 0.0) angleAboutY *= -1.0

        // The target offset projected onto the travel direction, divided by the travel length. A
        // target twice as far along the travel gives 2.
        val projectedScale = if (lenRootSync > 1e-6) currentToWorldSync.dot(currentToRootSyncNorm) / lenRootSync else 0.0

        val rootLenSync = rootMotionSync.length()
        if (rootLenSync <= 1e-6) return deltaPos

        val skewedRootMotionSync = if (abs(projectedScale) > 1e-6) {
            val tanAngleAboutZ = tan(angleAboutZ)
            val tanAngleAboutY = tan(angleAboutY)
            Vec3(
                projectedScale * rootMotionSync.x + tanAngleAboutZ * rootMotionSync.y + tanAngleAboutY * rootMotionSync.z,
                rootMotionSync.y,
                rootMotionSync.z
            )
        } else if (lenRootSync > 1e-6 && lenWorldSync > 1e-6) {
            val scale = lenWorldSync / lenRootSync
            currentToWorldSyncNorm.scale(scale * rootLenSync)
        } else {
            rootMotionSync
        }

        return fromSync(skewedRootMotionSync)
    }

    /**
     * Picks a target yaw, then either steps toward it at a fixed rate or scales the animation's
     * yaw delta so the root track's remaining turn covers the remaining turn to the target. A
     * missing root bone animation or target leaves the delta unchanged.
     */
    private fun warpRotationDelta(deltaYaw: Double, currentAnimTime: Float, accumulatedBodyYaw: Double, animInstance: AnimInstance): Double {
        val rootAnim = animInstance.origin.getBoneAnimation(rootBoneName) ?: return deltaYaw
        val targetTransform = resolveWarpTargetClamped(animInstance) ?: return deltaYaw
        val targetPos = targetTransform.first

        val targetYawRad = when (rotationType) {
            MotionWarpRotationType.DEFAULT -> targetTransform.second
            MotionWarpRotationType.FACING -> {
                val p = (animInstance.holder.animatable as? LivingEntity) ?: return deltaYaw
                val cur = p.position()
                val dx = targetPos.x - cur.x
                val dz = targetPos.z - cur.z
                // FACING aims from the holder toward the target. When the two coincide, the
                // current yaw is kept, so no turn remains.
                if (dx == 0.0 && dz == 0.0) accumulatedBodyYaw else atan2(dx, dz)
            }
        }

        val remainingTargetYaw = normalizeRadians(targetYawRad - accumulatedBodyYaw)

        // CONSTANT_RATE ignores the animation's delta and turns by at most the rate converted to
        // radians times animInstance.step. Example: 90 with a step of 0.05 allows about 0.0785
        // rad. A non-positive rate leaves the delta unchanged, and a non-positive step stops the
        // turn.
        if (rotationMethod == MotionWarpRotationMethod.CONSTANT_RATE) {
            if (maxRotationRate <= 0f) return deltaYaw
            val dt = animInstance.step
            if (dt <= 0f) return 0.0
            val maxStepRad = Math.toRadians(maxRotationRate.toDouble()) * dt
            val step = Mth.clamp(remainingTargetYaw, -maxStepRad, maxStepRad)
            return step
        }

        val currentRootYawLocal = getRootYawAt(rootAnim, currentAnimTime, animInstance)
        val endRootYawLocal = getRootYawAt(rootAnim, endTime, animInstance)
        val remainingOriginalYaw = normalizeRadians(endRootYawLocal - currentRootYawLocal)
        if (abs(remainingOriginalYaw) < 0.001) return deltaYaw
        // Example: the root track still turns 0.5 rad while the target is 1.0 rad away, so the
        // scale is 2 and a 0.1 delta becomes 0.2. Remaining root turns under 0.001 skip scaling to
        // avoid dividing by a near-zero value.
        var scale = remainingTargetYaw / remainingOriginalYaw
        scale *= warpRotationTimeMultiplier.toDouble()
        var warpedDeltaYaw = deltaYaw * scale
        // A positive maxRotationRate caps the magnitude, and copySign keeps the turn direction.
        if (maxRotationRate > 0f) {
            val dt = animInstance.step
            if (dt > 0f) {
                val maxDeltaRad = Math.toRadians(maxRotationRate.toDouble()) * dt
                val absDelta = abs(warpedDeltaYaw)
                if (absDelta > maxDeltaRad) {
                    warpedDeltaYaw = Math.copySign(maxDeltaRad, warpedDeltaYaw)
                }
            }
        }
        return warpedDeltaYaw
    }

    /**
     * Looks up the named target and resolves it to a world position and yaw. Lookup and resolve
     * failures each log, throttled to once per 20 ticks, with the available names capped at eight.
     * A non-entity holder logs as tick 0. For BONE it returns the root position that puts the bone
     * on the warp point.
     */
    private fun resolveWarpTarget(animInstance: AnimInstance): Pair<Vec3, Double>? {
        val controller = animInstance.holder.animController
        val target = controller.warpTargets[warpTargetName] ?: run {
            val e = animInstance.holder.animatable as? net.minecraft.world.entity.Entity
            val tick = e?.tickCount ?: 0
            if (lastMissingTargetLogTick < 0 || tick - lastMissingTargetLogTick >= 20) {
                lastMissingTargetLogTick = tick
                val side = if (e == null) "UNKNOWN" else if (e.level().isClientSide) "CLIENT" else "SERVER"
                val keysPreview = controller.warpTargets.keys.asSequence().take(8).joinToString(",")
                val more = if (controller.warpTargets.size > 8) "…" else ""
                MOTION_WARP_LOGGER.info(
                    "[MotionWarp-Resolve] side={} anim={} targetMissing={} available=[{}{}]",
                    side,
                    animInstance.animIndex.name,
                    warpTargetName,
                    keysPreview,
                    more
                )
            }
            return null
        }
        val resolved = target.resolveWorld(animInstance) ?: run {
            val e = animInstance.holder.animatable as? net.minecraft.world.entity.Entity
            val tick = e?.tickCount ?: 0
            if (lastResolveFailLogTick < 0 || tick - lastResolveFailLogTick >= 20) {
                lastResolveFailLogTick = tick
                val side = if (e == null) "UNKNOWN" else if (e.level().isClientSide) "CLIENT" else "SERVER"
                MOTION_WARP_LOGGER.info(
                    "[MotionWarp-Resolve] side={} anim={} targetResolveFailed={} (staticPos={} staticYaw={})",
                    side,
                    animInstance.animIndex.name,
                    warpTargetName,
                    target.staticPosition != null,
                    target.staticYawRad != null
                )
            }
            return null
        }
        val warpPointPosWorld = resolved.first
        val warpPointYawRad = resolved.second

        val offsetLocal = cachedOffsetFromWarpPointLocal
        if (warpPointAnimProvider != WarpPointAnimProvider.NONE && offsetLocal != null) {
            if (warpPointAnimProvider == WarpPointAnimProvider.BONE) {
                // Rotates the cached local offset by the warp yaw. Offset (1,0,0) at yaw π/2
                // becomes (0,0,1), which is then subtracted from the warp point.
                val c = cos(warpPointYawRad)
                val s = sin(warpPointYawRad)
                val offX = offsetLocal.x * c - offsetLocal.z * s
                val offZ = offsetLocal.x * s + offsetLocal.z * c
                val offY = offsetLocal.y
                val offsetWorld = Vec3(offX, offY, offZ)
                val rootTargetPosWorld = warpPointPosWorld.subtract(offsetWorld)
                return rootTargetPosWorld to warpPointYawRad
            }
            // Any provider other than NONE and BONE returns the warp point unchanged.
            val rootTargetPosWorld = warpPointPosWorld
            return rootTargetPosWorld to warpPointYawRad
        }
        return warpPointPosWorld to warpPointYawRad
    }

    /**
     * Sweeps the holder from its position toward the target and stops the target at the first hit.
     * It records debug info on each sweep. The clamped position is returned only if it differs
     * from the target by more than 1e-3; the yaw is always kept.
     */
    private fun resolveWarpTargetClamped(animInstance: AnimInstance): Pair<Vec3, Double>? {
        val input = resolveWarpTarget(animInstance) ?: return null
        if (!clampTargetByCollision) return input

        val controller = animInstance.holder.animController
        val entity = (animInstance.holder.animatable as? net.minecraft.world.entity.Entity) ?: return input
        val currentPos = entity.position()
        val targetPos = input.first

        val shouldConstrainY = ignoreYAxis
        // With ignoreYAxis the sweep stays at the current height.
        val effectiveTargetPos = if (shouldConstrainY) {
            Vec3(targetPos.x, currentPos.y, targetPos.z)
        } else {
            targetPos
        }

        val delta = effectiveTargetPos.subtract(currentPos)
        if (delta.lengthSqr() <= 1e-9) return input
        val clamp = RootMotionSweepSolver.clampDeltaToFirstHit(entity, delta)
        val clampedDelta = clamp.clampedDelta
        val clampedTarget = currentPos.add(clampedDelta)

            controller.setMotionWarpDebugInfo(
            MotionWarpDebugInfo(
                targetName = warpTargetName,
                currentPos = currentPos,
                targetPosBeforeClamp = effectiveTargetPos,
                targetPosAfterClamp = clampedTarget,
                hitFraction = clamp.hitFraction,
                hitNormal = clamp.hitNormal,
                tick = entity.tickCount,
            )
        )

        if (clampedTarget.distanceToSqr(effectiveTargetPos) > 1e-6) {
            val tick = entity.tickCount
            if (lastClampLogTick < 0 || tick - lastClampLogTick >= 20) {
                lastClampLogTick = tick
                val side = if (entity.level().isClientSide) "CLIENT" else "SERVER"
                val frac = clamp.hitFraction?.let { "%.4f".format(Locale.ROOT, it) }
                MOTION_WARP_LOGGER.info(
                    "[MotionWarp-Clamp] side={} anim={} target={} current={} rawTarget={} clampedTarget={} frac={} normal={}",
                    side,
                    animInstance.animIndex.name,
                    warpTargetName,
                    currentPos,
                    effectiveTargetPos,
                    clampedTarget,
                    frac,
                    clamp.hitNormal
                )
            }
            // Restores the target's own height after a height-flattened sweep.
            val outPos = if (shouldConstrainY) Vec3(clampedTarget.x, targetPos.y, clampedTarget.z) else clampedTarget
            return outPos to input.second
        }
        return input
    }

    /**
     * Takes the Y component of the root bone's sampled rotation as its yaw.
     */
    private fun getRootYawAt(
        rootAnim: OBoneAnimation,
        time: Float,
        animInstance: AnimInstance
    ): Double {
        val rot: Vector3f = rootAnim.getAnimRotAt(time, animInstance)
        return rot.y.toDouble()
    }

    /**
     * Wraps into the range (-π, π] by repeated shifts of 2π, so 3π/2 becomes -π/2.
     */
    private fun normalizeRadians(a: Double): Double {
        var ang = a
        val PI = Math.PI
        while (ang <= -PI) ang += (PI * 2.0)
        while (ang > PI) ang -= (PI * 2.0)
        return ang
    }

    /**
     * At alpha 0.5, LINEAR gives 0.5, EASE_IN 0.25, EASE_OUT 0.75 and EASE_IN_OUT (smoothstep)
     * 0.5. All four map 0 to 0 and 1 to 1.
     */
    private fun applyTranslationEasing(alpha: Double): Double {
        return when (addTranslationEasing) {
            MotionWarpEasing.LINEAR -> alpha
            MotionWarpEasing.EASE_IN -> alpha * alpha
            MotionWarpEasing.EASE_OUT -> 1.0 - (1.0 - alpha) * (1.0 - alpha)
            MotionWarpEasing.EASE_IN_OUT -> alpha * alpha * (3.0 - 2.0 * alpha)
        }
    }

    /**
     * Widens the float vector to doubles for Vec3 arithmetic.
     */
    private fun org.joml.Vector3f.toVec3(): Vec3 = Vec3(x().toDouble(), y().toDouble(), z().toDouble())


    /**
     * Rotates about the Y axis by the body yaw and leaves Y untouched. Yaw π/2 maps (1,0,0) to
     * (0,0,-1).
     */
    private fun rotateWorldToLocalXZ(v: Vec3, bodyYawRad: Double): Vec3 {
        val c = cos(bodyYawRad)
        val s = sin(bodyYawRad)
        val newX = c * v.x + s * v.z
        val newZ = -s * v.x + c * v.z
        return Vec3(newX, v.y, newZ)
    }
}
