/*
 * Bridges vanilla mob navigation to root-motion locomotion. `activate` records a cleaned speed
 * multiplier per mob UUID, but only when the mob's animation controller owns planar movement. On
 * each server update, `updateBeforeAnimation` reads the rest of the vanilla path, picks a
 * lookahead point on it and sends a planar request to `NpcLocomotionDriver`. The `active` map is
 * the only shared state. An entry is dropped when the path finishes, no target is left, root
 * motion stops owning planar movement, or `stop` or `remove` is called. `resolveIntent` is pure XZ
 * geometry over the waypoint list, with no calls back into the mob.
 */
package cn.velvatec.npc.ai.navigation.vanilla

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionDriver
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionRequest
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimMode
import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * 原版 Mob 寻路到 root-motion locomotion 的桥接器。
 *
 * 这里继续使用原版 Navigation 的路径规划，但不直接调用原版 WalkNodeEvaluator 移动实体；
 * 每次更新读取剩余路径，转换为世界 XZ planar request，再交给 [NpcLocomotionDriver]。
 */
object NpcVanillaNavigationRootMotionBridge {
    /**
     * Per-mob state holds only the cleaned speed multiplier; the path itself is read again from
     * vanilla navigation on every update.
     */
    private data class Active(val speedMultiplier: Double)

    /**
     * Start point for the lookahead walk, plus the index of the first waypoint still ahead of it.
     */
    private data class PathCursor(val position: Vec3, val nextWaypointIndex: Int)

    /**
     * t is the fraction along the segment, clamped to 0..1.
     */
    private data class SegmentProjection(val point: Vec3, val t: Double)

    /**
     * Keyed by mob UUID; a key being present is what makes `updateBeforeAnimation` drive that mob.
     */
    private val active = ConcurrentHashMap<UUID, Active>()

    /**
     * Horizontal distances at or below this count as zero; it is squared when compared against
     * squared distances.
     */
    private const val HORIZONTAL_EPSILON = 1.0e-6

    /**
     * Blocks to walk forward along the path when choosing the steering target.
     */
    private const val LOOKAHEAD_DISTANCE = 1.75

    /**
     * At or above this multiplier the gait is SPRINT even if the mob is not sprinting.
     */
    private const val SPRINT_SPEED_MULTIPLIER_THRESHOLD = 1.30

    private const val MIN_SPEED_MULTIPLIER = 0.1

    private const val MAX_SPEED_MULTIPLIER = 3.0


    @JvmStatic
    fun activate(mob: Mob, speedMultiplier: Double) {
        if (mob.level().isClientSide || mob.isRemoved) return
        // A non-finite or non-positive speed aborts activation before any path is cancelled.
        val speed = sanitizeSpeedMultiplier(speedMultiplier) ?: return

        // The custom path is cancelled before the ownership check, so it is dropped even when the
        // bridge then passes through.
        val customPathCancelled = PathService.cancelByEntityId(mob.uuid, broadcast = false)
        // Without planar ownership, vanilla movement keeps moving the mob, and any earlier entry
        // for it is cleared.
        if (!rootMotionOwnsPlanarMovement(mob)) {
            active.remove(mob.uuid)
            DbeNpc.LOGGER.debug(
                "npc.vanilla_nav_root_motion_bridge passthrough npc={} speedMultiplier={} customPathCancelled={} reason=not_root_motion_planar_owner",
                mob.uuid,
                speed,
                customPathCancelled,
            )
            return
        }

        // Activating again overwrites the stored speed.
        active[mob.uuid] = Active(speed)
        DbeNpc.LOGGER.debug(
            "npc.vanilla_nav_root_motion_bridge activate npc={} speedMultiplier={} customPathCancelled={}",
            mob.uuid,
            speed,
            customPathCancelled,
        )
    }

    @JvmStatic
    fun stop(mob: Mob, reason: String) {
        if (mob.level().isClientSide) return
        active.remove(mob.uuid)
        PathService.cancelByEntityId(mob.uuid, broadcast = false)
        // The driver is told whether root motion currently owns planar movement.
        NpcLocomotionDriver.getOrCreate(mob).stop(reason, rootMotionOwnsPlanarMovement(mob))
        DbeNpc.LOGGER.debug("npc.vanilla_nav_root_motion_bridge stop npc={} reason={}", mob.uuid, reason)
    }

    @JvmStatic
    fun remove(mob: Mob) {
        active.remove(mob.uuid)
        // Unlike `stop`, this skips the client-side check and the PathService cancellation.
        NpcLocomotionDriver.remove(mob)
    }

    @JvmStatic
    fun updateBeforeAnimation(mob: Mob) {
        if (mob.level().isClientSide || mob.isRemoved) return
        val state = active[mob.uuid] ?: return
        val navigation = mob.navigation
        val path = navigation.path
        if (navigation.isDone || path == null || path.isDone) {
            releaseAndForget(mob, "vanilla_nav_done")
            return
        }

        // Ownership can change after activation; the driver is then stopped with false rather than
        // released, and the entry is dropped.
        if (!rootMotionOwnsPlanarMovement(mob)) {
            active.remove(mob.uuid)
            NpcLocomotionDriver.getOrCreate(mob).stop("vanilla_nav_not_root_motion_planar_owner", false)
            return
        }

        // Null when the speed is invalid or no usable target lies at any horizontal distance.
        val intent = resolveIntent(
            mob.position(),
            pathWaypoints(mob, path),
            state.speedMultiplier,
            mob.isSprinting,
        ) ?: run {
            releaseAndForget(mob, "vanilla_nav_no_target")
            return
        }

        NpcLocomotionDriver.getOrCreate(mob).requestPathMove(
            NpcLocomotionRequest(
                target = intent.target,
                desiredVelocity = intent.desiredVelocity,
                desiredYawDeg = intent.desiredYawDeg,
                gait = intent.gait,
                speedMultiplier = intent.speedMultiplier,
                rootMotionPlanar = true,
            )
        )
    }

    /**
     * Example: at (0,64,0) with waypoints (0,64,1),(0,64,3), the cursor stays at the mob. The
     * first leg uses 1 of the 1.75 blocks, and 0.75 of the 2-block second leg gives target
     * (0,64,1.75). That yields dz=1.75, WALK at multiplier 1.0, velocity along +Z and yaw 0.
     */
    internal fun resolveIntent(
        currentPosition: Vec3,
        waypoints: List<Vec3>,
        speedMultiplier: Double,
        sprinting: Boolean,
        lookaheadDistance: Double = LOOKAHEAD_DISTANCE,
    ): VanillaNavigationRootMotionIntent? {
        val speed = sanitizeSpeedMultiplier(speedMultiplier) ?: return null
        val target = selectLookaheadTarget(currentPosition, waypoints, lookaheadDistance) ?: return null
        val dx = target.x - currentPosition.x
        val dz = target.z - currentPosition.z
        val horizontal = hypot(dx, dz)
        if (horizontal <= HORIZONTAL_EPSILON) return null

        // Heading -X gives dx=-1, dz=0, and atan2(1,0) is 90 degrees.
        val gait = if (sprinting || speed >= SPRINT_SPEED_MULTIPLIER_THRESHOLD) {
            NpcLocomotionGait.SPRINT
        } else {
            NpcLocomotionGait.WALK
        }
        // The velocity size comes only from the gait; the multiplier is passed on separately, not
        // folded into it.
        val desiredSpeed = gait.normalizedSpeed.toDouble()
        val desiredVelocity = Vec3(
            dx / horizontal * desiredSpeed,
            0.0,
            dz / horizontal * desiredSpeed,
        )
        return VanillaNavigationRootMotionIntent(
            target = target,
            desiredVelocity = desiredVelocity,
            desiredYawDeg = Mth.wrapDegrees(Math.toDegrees(atan2(-dx, dz)).toFloat()),
            gait = gait,
            speedMultiplier = speed,
        )
    }

    /**
     * Entity positions from the next unvisited node to the end, then the target block centre
     * unless a waypoint already sits on it horizontally; a path with no nodes yields only the
     * target centre.
     */
    private fun pathWaypoints(mob: Mob, path: Path): List<Vec3> {
        val nodeCount = path.nodeCount
        if (nodeCount <= 0) {
            return listOf(Vec3.atCenterOf(path.target))
        }

        // The clamp makes a next index past the end point at the last node.
        val startIndex = path.nextNodeIndex.coerceIn(0, nodeCount - 1)
        // One extra slot for the appended target centre.
        val points = ArrayList<Vec3>(nodeCount - startIndex + 1)
        for (index in startIndex until nodeCount) {
            points += path.getEntityPosAtNode(mob, index)
        }
        val targetCenter = Vec3.atCenterOf(path.target)
        if (points.none { horizontalDistanceSqr(it, targetCenter) <= HORIZONTAL_EPSILON * HORIZONTAL_EPSILON }) {
            points += targetCenter
        }
        return points
    }

    /**
     * Walks the XZ polyline for `lookaheadDistance` from the cursor. If the budget ends inside a
     * segment, it returns the point there, using that waypoint's Y. Otherwise it returns the last
     * waypoint reached, or null if every segment was zero length.
     */
    private fun selectLookaheadTarget(
        currentPosition: Vec3,
        waypoints: List<Vec3>,
        lookaheadDistance: Double,
    ): Vec3? {
        if (waypoints.isEmpty()) return null
        if (waypoints.size == 1) {
            // A lone waypoint is used only while the mob has not reached it horizontally.
            return waypoints.single().takeIf { horizontalDistance(currentPosition, it) > HORIZONTAL_EPSILON }
        }

        val cursor = firstSegmentCursor(currentPosition, waypoints)
        var previous = cursor.position
        var remaining = lookaheadDistance
        var lastUsable: Vec3? = null

        for (index in cursor.nextWaypointIndex until waypoints.size) {
            val point = waypoints[index]
            val segment = horizontalDistance(previous, point)
            // Zero-length steps advance `previous` but are never recorded as usable.
            if (segment <= HORIZONTAL_EPSILON) {
                previous = point
                continue
            }
            if (segment >= remaining) {
                // For example, 0.75 remaining on a 2-block segment gives t=0.375.
                val t = (remaining / segment).coerceIn(0.0, 1.0)
                return Vec3(
                    Mth.lerp(t, previous.x, point.x),
                    point.y,
                    Mth.lerp(t, previous.z, point.z),
                )
            }
            remaining -= segment
            previous = point
            lastUsable = point
        }

        return lastUsable
    }

    /**
     * Normally starts from the mob's projection onto the first segment and resumes at waypoint 1;
     * a mob behind the first waypoint starts from its own position and keeps waypoint 0.
     */
    private fun firstSegmentCursor(currentPosition: Vec3, waypoints: List<Vec3>): PathCursor {
        val first = waypoints[0]
        val second = waypoints[1]
        val firstSegment = projectToHorizontalSegment(currentPosition, first, second)
        // 当前位置在第一个路径点之前（未进入第一段）时，从当前位置出发并保留第一个路径点
        val beforeFirst = if (firstSegment.t <= HORIZONTAL_EPSILON) {
            val segmentX = second.x - first.x
            val segmentZ = second.z - first.z
            val currentX = currentPosition.x - first.x
            val currentZ = currentPosition.z - first.z
            // The clamped t cannot tell "at the start" from "behind it", so the raw dot product
            // must also be non-positive; a zero-length first segment makes it 0, which counts as
            // before.
            currentX * segmentX + currentZ * segmentZ <= 0.0
        } else {
            false
        }

        return if (beforeFirst) PathCursor(currentPosition, 0) else PathCursor(firstSegment.point, 1)
    }

    /**
     * Projects in XZ only; a near-zero-length segment gives t=0, the start point, while the
     * returned point also interpolates Y.
     */
    private fun projectToHorizontalSegment(point: Vec3, start: Vec3, end: Vec3): SegmentProjection {
        val dx = end.x - start.x
        val dz = end.z - start.z
        val lengthSqr = dx * dx + dz * dz
        val t = if (lengthSqr <= HORIZONTAL_EPSILON * HORIZONTAL_EPSILON) {
            0.0
        } else {
            (((point.x - start.x) * dx + (point.z - start.z) * dz) / lengthSqr).coerceIn(0.0, 1.0)
        }
        return SegmentProjection(
            point = Vec3(
                Mth.lerp(t, start.x, end.x),
                Mth.lerp(t, start.y, end.y),
                Mth.lerp(t, start.z, end.z),
            ),
            t = t,
        )
    }

    private fun releaseAndForget(mob: Mob, reason: String) {
        active.remove(mob.uuid)
        // Releases only the path request, where `stop` fully stops the driver.
        NpcLocomotionDriver.getOrCreate(mob).releasePath(reason, rootMotionPlanar = true)
        DbeNpc.LOGGER.debug("npc.vanilla_nav_root_motion_bridge release npc={} reason={}", mob.uuid, reason)
    }

    private fun rootMotionOwnsPlanarMovement(mob: Mob): Boolean {
        // Mobs that are not `IAnimatable`, or that have no controller, never qualify.
        val controller = (mob as? IAnimatable<*>)?.animController ?: return false
        if (controller.mode != AnimMode.PARALLEL_GRAPH) return false
        return controller.rootMotionConfig.runtimePolicy.ownsPlanarMovement
    }

    private fun sanitizeSpeedMultiplier(speedMultiplier: Double): Double? {
        // For example, 5.0 becomes 3.0, 0.05 becomes 0.1, and NaN, 0 or negatives give null.
        if (!speedMultiplier.isFinite() || speedMultiplier <= 0.0) return null
        return speedMultiplier.coerceIn(MIN_SPEED_MULTIPLIER, MAX_SPEED_MULTIPLIER)
    }

    private fun horizontalDistance(a: Vec3, b: Vec3): Double = sqrt(horizontalDistanceSqr(a, b))

    /**
     * Squared XZ distance; Y is ignored throughout the lookahead maths.
     */
    private fun horizontalDistanceSqr(a: Vec3, b: Vec3): Double {
        val dx = a.x - b.x
        val dz = a.z - b.z
        return dx * dx + dz * dz
    }
}
