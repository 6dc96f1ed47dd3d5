package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Rounds the corners of a path for locomotion: near a walk node the aim slides toward the node
 * after it, and the movement yaw turns at most [MAX_TURN_DEGREES_PER_TICK] a tick.
 */
object NpcPathLocomotionSmoother {
    private const val CORNER_BLEND_DISTANCE = 1.0
    private const val MAX_TURN_DEGREES_PER_TICK = 30.0f

    data class State(val lastYawDeg: Float? = null)

    data class Result(
        val target: Vec3,
        val desiredVelocity: Vec3,
        val desiredYawDeg: Float?,
        val state: State,
    )

    fun resolve(
        currentPos: Vec3,
        path: Path,
        currentIndex: Int,
        nodePosition: (Path.PathNode) -> Vec3,
        gait: NpcLocomotionGait,
        state: State,
    ): Result {
        val node = path.nodes.getOrNull(currentIndex)
            ?: return Result(currentPos, Vec3.ZERO, state.lastYawDeg, state)
        val nodePos = nodePosition(node)
        val next = path.nodes.getOrNull(currentIndex + 1)
        val distance = hypot(nodePos.x - currentPos.x, nodePos.z - currentPos.z)
        // Within the blend distance of a walk node, the aim moves along toward the next walk node
        // in proportion to how close the node is.
        val target = if (next != null && next.edgeTag == Path.EdgeTag.WALK && node.edgeTag == Path.EdgeTag.WALK &&
            distance < CORNER_BLEND_DISTANCE
        ) {
            val nextPos = nodePosition(next)
            // Example: 0.25 blocks from the node gives t = 0.75, so the aim sits three quarters of
            // the way to the next node.
            val t = 1.0 - distance / CORNER_BLEND_DISTANCE
            Vec3(
                nodePos.x + (nextPos.x - nodePos.x) * t,
                nodePos.y + (nextPos.y - nodePos.y) * t,
                nodePos.z + (nextPos.z - nodePos.z) * t,
            )
        } else {
            nodePos
        }
        val dx = target.x - currentPos.x
        val dz = target.z - currentPos.z
        val length = hypot(dx, dz)
        /**
         * Already at the aim: no movement, and the yaw is left unchanged rather than taken from
         * atan2(0, 0).
         */
        if (length <= 1.0e-6) return Result(target, Vec3.ZERO, state.lastYawDeg, state)

        // Minecraft yaw: 0 faces +Z, 90 faces -X.
        val rawYaw = Mth.wrapDegrees(Math.toDegrees(atan2(-dx, dz)).toFloat())
        /**
         * The turn is clamped through the short way around. Example: last 170 and raw -170 differ
         * by 20, giving 190, which wraps to -170. Last 0 and raw 90 give 30.
         */
        val yaw = state.lastYawDeg?.let { last ->
            last + Mth.wrapDegrees(rawYaw - last).coerceIn(-MAX_TURN_DEGREES_PER_TICK, MAX_TURN_DEGREES_PER_TICK)
        }?.let { Mth.wrapDegrees(it) } ?: rawYaw
        val radians = Math.toRadians(yaw.toDouble())
        val speed = gait.normalizedSpeed.toDouble()
        /**
         * A unit vector along the yaw times the gait speed. The speed multiplier is not applied
         * here.
         */
        val velocity = Vec3(-Math.sin(radians) * speed, 0.0, Math.cos(radians) * speed)
        return Result(target, velocity, yaw, State(yaw))
    }
}
