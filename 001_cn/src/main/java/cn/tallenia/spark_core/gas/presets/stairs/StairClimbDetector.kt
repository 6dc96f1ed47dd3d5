/*
 * Decides whether a grounded living entity moving horizontally faces a step it can climb, using
 * Bullet sweep tests in the entity's physics world. A small sphere is swept forward at three
 * heights within the step band to find the riser. Spheres then drop just past that contact to find
 * a flat top. A second drop a little further on checks the top's depth. Finally, a capsule the
 * size of the body is swept at the raised height to confirm standing room. Every sweep goes
 * through one local helper that must run on the thread owning the world's collision space. Any
 * failed stage returns null; otherwise the result is a DetectedStep.
 */
package cn.tallenia.spark_core.gas.presets.stairs

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.level.PhysicsWorld
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.toBVector3f
import com.jme3.bullet.CollisionSpace
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import cn.tallenia.spark_core.physics.level.physicsLevel

/**
 * Stateless apart from the logger and the trace flag, so `detect` can be called repeatedly without
 * setup; any drawing state lives in the caller's debug sink.
 */
object StairClimbDetector {
    private val logger = SparkCore.logger("StairClimbDetector")
    /**
     * Trace logging turns on if either the environment variable equals "true" (case-insensitive)
     * or the JVM system property is true; it is read once when the object initializes.
     */
    private val TRACE_LOGGING_ENABLED = System.getenv("SPARK_STAIR_CLIMB_TRACE_LOGS")?.equals("true", true) == true
        || java.lang.Boolean.getBoolean("spark.stairClimb.traceLogs")

    /**
     * Result of a successful detection. stepDeltaY is measured from the entity's feet (bounding
     * box minY). edgeDistance is the horizontal distance to the riser contact, capped at
     * forwardProbe. The slope fields model a ramp rising stepDeltaY over forwardProbe.
     */
    data class DetectedStep(
        val hitBlockPos: BlockPos,
        val topBlockPos: BlockPos,
        val stepDeltaY: Double,
        val slopeNormal: Vec3,
        val slopeAngleRad: Double,
        val forwardProbeUsed: Double,
        val edgeDistance: Double,
        val stairEdgeWorld: Vec3,
        val topSurfaceWorld: Vec3
    )

    // 返回值：Step 信息，或 null（不是可攀爬台阶）
    fun detect(
        entity: LivingEntity,
        level: Level,
        moveDirWorld: Vec3,
        forwardProbe: Double,
        minStepHeight: Double,
        maxStepHeight: Double,
        debugSink: StairClimbDebugSink? = null,
        requireGrounded: Boolean = true
    ): DetectedStep? {
        // Debug logging also needs the logger at debug level and, on the client, the entity to be
        // the local player, so trace output is not repeated for every entity.
        val debug = TRACE_LOGGING_ENABLED && logger.isDebugEnabled && shouldDebugEntity(entity)
        if (debugSink != null) {
            // The sink is cleared before any early return, so a rejected call leaves no shapes
            // from an earlier call.
            debugSink.reset()
        }

        // Guard clauses: a non-positive probe length, non-finite or non-positive heights, or min
        // above max yield no step.
        if (forwardProbe <= 1e-6) return null
        if (!minStepHeight.isFinite() || !maxStepHeight.isFinite()) return null
        if (minStepHeight <= 0.0 || maxStepHeight <= 0.0) return null
        if (minStepHeight > maxStepHeight) return null

        // Only the horizontal part of the movement is used. A purely vertical or zero movement
        // vector is rejected by the length check below.
        val dir = Vec3(moveDirWorld.x, 0.0, moveDirWorld.z)
        val lenSqr = dir.lengthSqr()
        if (lenSqr < 1e-9) return null

        val dirN = dir.scale(1.0 / sqrt(lenSqr))
        // When requireGrounded is false, airborne entities are probed as well.
        if (requireGrounded && !entity.onGround()) return null

        if (debug) {
            logger.debug(
                "[StairClimbDetect] start id={} pos=({}, {}, {}) dm=({}, {}, {}) dir=({}, {}) forwardProbe={} minH={} maxH={}",
                entity.id,
                "%.3f".format(entity.x), "%.3f".format(entity.y), "%.3f".format(entity.z),
                "%.3f".format(moveDirWorld.x), "%.3f".format(moveDirWorld.y), "%.3f".format(moveDirWorld.z),
                "%.3f".format(dirN.x), "%.3f".format(dirN.z),
                "%.3f".format(forwardProbe), "%.3f".format(minStepHeight), "%.3f".format(maxStepHeight),
            )
        }

        // The physics level's world is late-initialized; accessing it before that throws, which is
        // treated as "no step".
        val world = try {
            level.physicsLevel.world
        } catch (e: UninitializedPropertyAccessException) {
            if (debug) {
                logger.debug("[StairClimbDetect] physics world not initialized yet")
            }
            return null
        }
        // Sweeps are only issued from the thread whose current collision space is this world.
        if (!canSweepOnCurrentThread(world)) {
            if (debug) {
                logger.debug("[StairClimbDetect] skip sweep outside physics thread")
            }
            return null
        }
        val bb = entity.boundingBox

        // A 0.1 tolerance above maxStepHeight is used for every upper height bound below, but not
        // for the lower bound.
        val maxStepHeightWithTolerance = maxStepHeight + 0.1
        val heightRange = maxStepHeightWithTolerance - minStepHeight
        if (heightRange <= 0.0) return null
        // Half the box's X width, at least 0.05. Example: width 0.6 gives 0.3.
        val capsuleRadius = ((bb.maxX - bb.minX) * 0.5).coerceAtLeast(0.05)
        // With capsuleRadius 0.3, 0.3*0.35 = 0.105 stays within [0.03, 0.12]. With heights 0.1 to
        // 0.6, heightRange is 0.6 and the cap 0.27 leaves 0.105. The final cap applies after
        // coerceIn, so a narrow range can push the radius below 0.03.
        val probeRadius = (capsuleRadius * 0.35).coerceIn(0.03, 0.12).coerceAtMost(heightRange * 0.45)
        if (probeRadius <= 1e-6) return null
        val forwardShape = SphereCollisionShape(probeRadius.toFloat())
        // Only hits on objects in collision group 1 or 2 count.
        val collisionMask = PhysicsCollisionObject.COLLISION_GROUP_02 or PhysicsCollisionObject.COLLISION_GROUP_01
        // If the entity owns physics bodies, hits on them are ignored so the probe does not detect
        // the entity itself.
        val ignoreOwner = entity as? PhysicsHost

        if (debugSink != null) {
            debugSink.box(bb, 0x80FFFFFF.toInt())
        }

        // Sphere centers are placed so that the sphere's bottom is at least minStepHeight above
        // the feet and its top at most the tolerant maximum. Example: minY 64, min 0.1, max 0.6, r
        // 0.105 gives centers 64.205 to 64.595.
        val minCenterY = bb.minY + minStepHeight + probeRadius
        val maxCenterY = bb.minY + maxStepHeightWithTolerance - probeRadius
        if (maxCenterY <= minCenterY) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] invalid sweep Y range minCenterY={} maxCenterY={} probeRadius={} capsuleRadius={}",
                    "%.3f".format(minCenterY),
                    "%.3f".format(maxCenterY),
                    "%.3f".format(probeRadius),
                    "%.3f".format(capsuleRadius)
                )
            }
            return null
        }
        // A third forward probe runs halfway between the two extremes.
        val midCenterY = (minCenterY + maxCenterY) * 0.5

        // point is the estimated contact on the obstacle, normal is the hit normal (or null if
        // none), and fraction is the 0..1 position along the sweep.
        data class SweepHit(
            val point: Vec3,
            val normal: Vec3?,
            val fraction: Float
        )

        // Runs a Bullet convex sweep from traceStart to traceEnd and returns the nearest
        // qualifying hit. The entity's own bodies and objects outside the collision mask are
        // skipped. The contact point is derived from the shape's center at the hit fraction.
        fun sweepClosestStatic(
            shape: ConvexShape,
            traceStart: Vec3,
            traceEnd: Vec3,
            contactRadius: Double
        ): SweepHit? {
            /**
             * The thread is checked again for each sweep, and the shape must still have a native
             * object.
             */
            if (!canSweepOnCurrentThread(world) || !shape.hasAssignedNativeObject()) return null
            val start = traceStart.toBVector3f()
            val end = traceEnd.toBVector3f()
            val delta = end.subtract(start)
            val distance = delta.length()
            /**
             * Sweeps shorter than 1e-4 are treated as misses.
             */
            if (distance < 1e-4f) return null

            val results = ArrayList<PhysicsSweepTestResult>()
            /**
             * Results are collected into the list; the final 0f is the allowed CCD penetration
             * passed to Bullet.
             */
            world.sweepTest(
                shape,
                Transform(start, Quaternion.IDENTITY),
                Transform(end, Quaternion.IDENTITY),
                results,
                0f
            )

            /**
             * Picks the smallest hit fraction among the results that pass the filters; ties keep
             * the first one seen.
             */
            var closest: PhysicsSweepTestResult? = null
            var minFraction = Float.MAX_VALUE
            for (r in results) {
                val obj = r.collisionObject ?: continue
                if (ignoreOwner != null && obj.owner == ignoreOwner) continue
                if ((obj.collisionGroup and collisionMask) == 0) continue
                if (r.hitFraction < minFraction) {
                    minFraction = r.hitFraction
                    closest = r
                }
            }

            val hit = closest ?: return null
            val hitNormal = hit.getHitNormalLocal(null)
            /**
             * The swept shape's center at the moment of contact, interpolated along start→end by
             * the hit fraction.
             */
            val hitCenter = start.add(delta.mult(hit.hitFraction))
            val contact = if (hitNormal != null) {
                // Stepping back along the hit normal by the contact radius estimates where the
                // shape touches the obstacle, rather than using the shape's center.
                hitCenter.subtract(hitNormal.mult(contactRadius.toFloat()))
            } else {
                hitCenter
            }
            return SweepHit(
                point = Vec3(contact.x.toDouble(), contact.y.toDouble(), contact.z.toDouble()),
                normal = hitNormal?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                fraction = hit.hitFraction
            )
        }

        // A linked set keeps bottom, middle, top order and collapses equal heights into one sweep.
        val forwardCenters = linkedSetOf(minCenterY, midCenterY, maxCenterY)
        var bestForwardHit: SweepHit? = null
        for (centerY in forwardCenters) {
            val forwardStart = Vec3(entity.x, centerY, entity.z)
            val forwardEnd = forwardStart.add(dirN.scale(forwardProbe))
            if (debugSink != null) {
                debugSink.line(forwardStart, forwardEnd, 0x80FFD84D.toInt())
            }

            val hit = sweepClosestStatic(
                shape = forwardShape,
                traceStart = forwardStart,
                traceEnd = forwardEnd,
                contactRadius = probeRadius
            )

            // Across the three heights, the hit with the smallest fraction wins, meaning the
            // obstacle reached first along the movement direction.
            if (hit != null && (bestForwardHit == null || hit.fraction < bestForwardHit.fraction)) {
                bestForwardHit = hit
            }
        }

        val forwardHit = bestForwardHit ?: run {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] forward sweep miss startYs=({}, {}, {}) probe={} radius={}",
                    "%.3f".format(minCenterY),
                    "%.3f".format(midCenterY),
                    "%.3f".format(maxCenterY),
                    "%.3f".format(forwardProbe),
                    "%.3f".format(probeRadius)
                )
            }
            return null
        }

        val hitPoint = forwardHit.point
        val forwardNormal = forwardHit.normal
        val edgeDx = hitPoint.x - entity.x
        val edgeDz = hitPoint.z - entity.z
        // The horizontal distance from the entity to the contact. The cap keeps it within
        // forwardProbe, because the normal offset can place the contact beyond the sweep end.
        val edgeDistance = sqrt(edgeDx * edgeDx + edgeDz * edgeDz).coerceAtMost(forwardProbe)

        if (debugSink != null) {
            debugSink.point(hitPoint, 0.06, 0xE0FF4D4D.toInt())
        }
        if (forwardNormal != null && debugSink != null) {
            debugSink.normal(hitPoint, forwardNormal, 0.35, 0xE0FF4D4D.toInt())
        }

// 首次扫描命中朝上的表面时不判失败，继续沿移动方向探测。
        if (forwardNormal != null && forwardNormal.y > 0.6 && debug) {
            logger.debug(
                "[StairClimbDetect] forward sweep hit upward normal; continuing with movement direction hit=({}, {}, {}) normal=({}, {}, {})",
                "%.3f".format(hitPoint.x),
                "%.3f".format(hitPoint.y),
                "%.3f".format(hitPoint.z),
                "%.3f".format(forwardNormal.x),
                "%.3f".format(forwardNormal.y),
                "%.3f".format(forwardNormal.z),
            )
        }

        // 2) 向下打：从最大台阶高度上方向下打，找到第一个台阶面
        // 支持多个 X/Z 偏移
        val obstacleDirN = resolveObstacleProbeDirection(dirN, forwardNormal)
        // Sphere bottoms run from 0.02 above the tolerant maximum down to 0.02 below
        // minStepHeight. A top outside the step band therefore either misses or is filtered out
        // below.
        val downStartY = bb.minY + maxStepHeightWithTolerance + probeRadius + 0.02
        val downEndY = bb.minY + minStepHeight - probeRadius - 0.02
        if (downStartY <= downEndY) return null
        val downShape = SphereCollisionShape(probeRadius.toFloat())
        // Three drop positions, spaced half a capsule radius apart, move progressively further
        // past the riser contact.
        val downExtraOffsets = doubleArrayOf(0.0, capsuleRadius * 0.5, capsuleRadius)

        var bestTopHit: SweepHit? = null
        var bestTopDeltaY = Double.POSITIVE_INFINITY
        var bestTopNormalY = -1.0

        for (extra in downExtraOffsets) {
            // Each drop starts at least one probe radius plus 0.02 past the contact, so the sphere
            // clears the riser face it just hit.
            val startX = hitPoint.x + obstacleDirN.x * (probeRadius + 0.02 + extra)
            val startZ = hitPoint.z + obstacleDirN.z * (probeRadius + 0.02 + extra)
            val start = Vec3(startX, downStartY, startZ)
            val end = Vec3(startX, downEndY, startZ)

            if (debugSink != null) {
                debugSink.line(start, end, 0x804DD2FF.toInt())
            }

            val hit = sweepClosestStatic(
                shape = downShape,
                traceStart = start,
                traceEnd = end,
                contactRadius = probeRadius
            ) ?: continue

            // The height of the candidate top above the entity's feet.
            val deltaY = hit.point.y - bb.minY
            val ny = hit.normal?.y ?: -1.0
            // The debug color mirrors the rejection checks below, in the same order: steep,
            // non-finite, too low, too high, or accepted.
            val hitColor = when {
                ny < 0.6 -> 0xE0FFB84D.toInt()
                !deltaY.isFinite() -> 0xE0FF4DFF.toInt()
                deltaY < minStepHeight - 0.001 -> 0xE04D7CFF.toInt()
                deltaY > (maxStepHeightWithTolerance + 0.001) -> 0xE0FF4DFF.toInt()
                else -> 0xE04DFF4D.toInt()
            }
            if (debugSink != null) {
                debugSink.point(hit.point, 0.05, hitColor)
            }
            if (hit.normal != null && debugSink != null) {
                debugSink.normal(hit.point, hit.normal, 0.25, hitColor)
            }

            // A missing normal counts as -1, so a hit without a normal never becomes a top
            // candidate.
            if (ny < 0.6) continue
            if (!deltaY.isFinite()) continue
            if (deltaY < minStepHeight - 0.001) continue
            if (deltaY > (maxStepHeightWithTolerance + 0.001)) continue

            // The lowest acceptable top wins. When two heights lie within 1e-6, the one with the
            // flatter normal (higher y) is kept.
            if (bestTopHit == null ||
                deltaY < bestTopDeltaY - 1e-6 ||
                (abs(deltaY - bestTopDeltaY) <= 1e-6 && ny > bestTopNormalY + 1e-6)
            ) {
                bestTopHit = hit
                bestTopDeltaY = deltaY
                bestTopNormalY = ny
            }
        }

        val topHit = bestTopHit
        if (topHit == null) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] downward sweep miss hit=({}, {}, {}) dir=({}, {}) startY={} endY={} radius={} extras=({}, {}, {})",
                    "%.3f".format(hitPoint.x),
                    "%.3f".format(hitPoint.y),
                    "%.3f".format(hitPoint.z),
                    "%.3f".format(obstacleDirN.x),
                    "%.3f".format(obstacleDirN.z),
                    "%.3f".format(downStartY),
                    "%.3f".format(downEndY),
                    "%.3f".format(probeRadius),
                    "%.3f".format(downExtraOffsets[0]),
                    "%.3f".format(downExtraOffsets[1]),
                    "%.3f".format(downExtraOffsets[2]),
                )
            }
            return null
        }

        val topHitPoint = topHit.point
        val topNormal = topHit.normal

        if (debugSink != null) {
            debugSink.point(topHitPoint, 0.08, 0xE04DFF4D.toInt())
        }
        if (topNormal != null && debugSink != null) {
            debugSink.normal(topHitPoint, topNormal, 0.35, 0xE04DFF4D.toInt())
        }

        // 检测接触点法线水平度
        if (topNormal != null && topNormal.y < 0.7) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] top normal too steep hit=({}, {}, {}) normal=({}, {}, {})",
                    "%.3f".format(topHitPoint.x),
                    "%.3f".format(topHitPoint.y),
                    "%.3f".format(topHitPoint.z),
                    "%.3f".format(topNormal.x),
                    "%.3f".format(topNormal.y),
                    "%.3f".format(topNormal.z),
                )
            }
            // The 0.7 threshold here is stricter than the 0.6 candidate filter. A chosen top with
            // normal y between 0.6 and 0.7 ends detection instead of letting another offset be
            // tried.
            return null
        }

        // 3) 计算 step 高度差（相对实体底部）
        val stepDeltaY = topHitPoint.y - bb.minY
        if (!stepDeltaY.isFinite()) return null
        // A top at or below the feet is never a step.
        if (stepDeltaY <= 0.0) return null
        if (stepDeltaY < minStepHeight - 1e-6 || stepDeltaY > (maxStepHeightWithTolerance + 1e-6)) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] stepDeltaY out of range deltaY={} min={} max={}",
                    "%.3f".format(stepDeltaY), "%.3f".format(minStepHeight), "%.3f".format(maxStepHeight)
                )
            }
            return null
        }

        // 4) 向下打第二次：深度扫描验证
        // 从接触点稍微向前一点，验证这一段是否在合理的高度范围内
        val depthOffset = (probeRadius + 0.02).coerceAtMost(capsuleRadius * 0.75)
        val depthStart = Vec3(
            topHitPoint.x + obstacleDirN.x * depthOffset,
            downStartY,
            topHitPoint.z + obstacleDirN.z * depthOffset
        )
        val depthEnd = Vec3(
            depthStart.x,
            bb.minY + minStepHeight - probeRadius - 0.02,
            depthStart.z
        )
        if (depthStart.y <= depthEnd.y) return null

        if (debugSink != null) {
            debugSink.line(depthStart, depthEnd, 0x80996BFF.toInt())
        }

        // The depth probe reuses the drop range, so a top deeper than the step band is reported as
        // a miss.
        val depthHit = sweepClosestStatic(
            shape = downShape,
            traceStart = depthStart,
            traceEnd = depthEnd,
            contactRadius = probeRadius
        ) ?: run {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] depth sweep miss start=({}, {}, {}) end=({}, {}, {}) radius={}",
                    "%.3f".format(depthStart.x),
                    "%.3f".format(depthStart.y),
                    "%.3f".format(depthStart.z),
                    "%.3f".format(depthEnd.x),
                    "%.3f".format(depthEnd.y),
                    "%.3f".format(depthEnd.z),
                    "%.3f".format(probeRadius)
                )
            }
            return null
        }

        // 深度扫描点也要满足平坦表面与高度约束
        val depthNormal = depthHit.normal
        // As with the first top, a present normal must have y of at least 0.7; a missing normal is
        // accepted.
        if (depthNormal != null && depthNormal.y < 0.7) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] depth normal too steep hit=({}, {}, {}) normal=({}, {}, {})",
                    "%.3f".format(depthHit.point.x),
                    "%.3f".format(depthHit.point.y),
                    "%.3f".format(depthHit.point.z),
                    "%.3f".format(depthNormal.x),
                    "%.3f".format(depthNormal.y),
                    "%.3f".format(depthNormal.z)
                )
            }
            return null
        }

        val depthDeltaY = depthHit.point.y - bb.minY
        if (depthDeltaY < minStepHeight - 1e-6 || depthDeltaY > (maxStepHeightWithTolerance + 1e-6)) {
            if (debug) {
                logger.debug("[StairClimbDetect] depth delta out of range deltaY={} min={} max={}",
                    "%.3f".format(depthDeltaY), "%.3f".format(minStepHeight), "%.3f".format(maxStepHeight))
            }
            return null
        }

        // 验证深度扫描点的高度一致性
        val depthHeightDiff = abs(depthHit.point.y - topHitPoint.y)
        // Both drops must land within 0.08 of each other vertically, which rejects thin ledges or
        // a second step right behind the first.
        if (depthHeightDiff > 0.08) {
            if (debug) {
                logger.debug("[StairClimbDetect] depth height mismatch diff={}", "%.3f".format(depthHeightDiff))
            }
            return null
        }

        if (debugSink != null) {
            // Draws the entity's box raised by the step height, where it would stand after
            // climbing.
            val aabb = bb.move(0.0, stepDeltaY, 0.0)
            debugSink.box(aabb, 0x804DFF4D.toInt())
        }

        // 5) 站立空间检测：向上扫描以确保实体站立时不发生碰撞
        val bodyRadius = capsuleRadius
        // The capsule's cylinder part excludes both end caps. Example: box height 1.8 with radius
        // 0.3 gives 1.2, so the capsule's total height matches the box.
        val bodyHeight = (bb.maxY - bb.minY - 2.0 * bodyRadius).coerceAtLeast(0.0)
        val bodyShape = CapsuleCollisionShape(bodyRadius.toFloat(), bodyHeight.toFloat())
        // The capsule is centered on the box's vertical midpoint at the entity's X/Z, then lifted
        // by the step height.
        val bodyCenter = Vec3(entity.x, (bb.minY + bb.maxY) * 0.5, entity.z)
        val targetCenter = bodyCenter.add(0.0, stepDeltaY, 0.0)
        val standEpsilon = 0.01
        // A tiny 0.01 upward sweep from the raised pose tests whether the body would hit anything
        // standing there; any qualifying hit cancels the step.
        val standHit = sweepClosestStatic(
            shape = bodyShape,
            traceStart = targetCenter,
            traceEnd = targetCenter.add(0.0, standEpsilon, 0.0),
            contactRadius = bodyRadius
        )

        if (standHit != null) {
            if (debug) {
                logger.debug(
                    "[StairClimbDetect] stand clearance failed hit=({}, {}, {}) normal=({}, {}, {})",
                    "%.3f".format(standHit.point.x),
                    "%.3f".format(standHit.point.y),
                    "%.3f".format(standHit.point.z),
                    standHit.normal?.let { "%.3f".format(it.x) } ?: "null",
                    standHit.normal?.let { "%.3f".format(it.y) } ?: "null",
                    standHit.normal?.let { "%.3f".format(it.z) } ?: "null"
                )
            }
            return null
        }

        // 6) 计算方块位置与坡角
        val hitBlockPos = if (forwardNormal != null) {
            BlockPos.containing(
                hitPoint.x - forwardNormal.x * 0.0001,
                hitPoint.y - forwardNormal.y * 0.0001,
                hitPoint.z - forwardNormal.z * 0.0001,
            )
        } else {
            BlockPos.containing(hitPoint.x, hitPoint.y, hitPoint.z)
        }
        // Lowering y by 0.0001 maps a top surface at an integer height to the block beneath it,
        // not the block above.
        val topBlockPos = BlockPos.containing(
            topHitPoint.x,
            topHitPoint.y - 0.0001,
            topHitPoint.z,
        )

        if (debug) {
            logger.debug("[StairClimbDetect] success deltaY={} hitBlock={} topBlock={}",
                "%.3f".format(stepDeltaY), hitBlockPos, topBlockPos)
        }

// 坡角估计：根据高度差和前向距离
        val slopeAngle = atan2(stepDeltaY, forwardProbe)
// 坡面法线：垂直于坡面
        val slopeNormal = Vec3(
            -sin(slopeAngle) * dirN.x,
            cos(slopeAngle),
            -sin(slopeAngle) * dirN.z
        ).normalize()

        // The slope uses forwardProbe, not edgeDistance, as the run. Example: stepDeltaY 0.5 and
        // forwardProbe 1.0 give atan2 ≈ 0.464 rad, and the normal (-0.447·dirN.x, 0.894,
        // -0.447·dirN.z) is tilted back against the movement direction.
        return DetectedStep(
            hitBlockPos = hitBlockPos,
            topBlockPos = topBlockPos,
            stepDeltaY = stepDeltaY,
            slopeNormal = slopeNormal,
            slopeAngleRad = slopeAngle,
            forwardProbeUsed = forwardProbe,
            edgeDistance = edgeDistance,
            stairEdgeWorld = hitPoint,
            topSurfaceWorld = topHitPoint
        )
    }

    /**
     * On the client, only the local player is traced; on the server, every entity is traced.
     */
    private fun shouldDebugEntity(entity: LivingEntity): Boolean {
        return if (entity.level().isClientSide) {
            entity is Player && entity.isLocalPlayer
        } else {
            true
        }
    }

    /**
     * Returns a unit horizontal direction for the top probes. A wall-like forward normal (y at
     * most 0.6) is negated and flattened: a normal of (-1, 0, 0) gives (1, 0, 0). An upward,
     * vertical or missing normal falls back to the normalized movement direction, or to zero if
     * that is degenerate.
     */
    internal fun resolveObstacleProbeDirection(moveDirN: Vec3, forwardNormal: Vec3?): Vec3 {
        val normalDir = forwardNormal
            ?.takeUnless { it.y > 0.6 }
            ?.let { Vec3(-it.x, 0.0, -it.z) }

        val normalLenSq = normalDir?.lengthSqr() ?: 0.0
        if (normalDir != null && normalLenSq >= 1e-9) {
            return normalDir.scale(1.0 / sqrt(normalLenSq))
        }

        val moveLenSq = moveDirN.lengthSqr()
        return if (moveLenSq >= 1e-9) moveDirN.scale(1.0 / sqrt(moveLenSq)) else Vec3.ZERO
    }

    /**
     * Returns false if the world has no native object yet. Otherwise it compares the collision
     * space bound to the current thread with this world's space.
     */
    private fun canSweepOnCurrentThread(world: PhysicsWorld): Boolean {
        if (!world.hasAssignedNativeObject()) {
            return false
        }
        val collisionSpace = CollisionSpace.getCollisionSpace()
        return collisionSpace == world.collisionSpace
    }
}
