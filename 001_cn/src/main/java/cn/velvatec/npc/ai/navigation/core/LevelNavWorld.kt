package cn.velvatec.npc.ai.navigation.core

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/** The level's blocks as the path service sees them: floors to stand on and room to pass. */
class LevelNavWorld(private val level: Level) {
    /** A block with a collision shape. */
    fun isSolid(pos: BlockPos): Boolean = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty

    /** The agent's body fits with its feet in [feet]. */
    fun hasClearance(feet: BlockPos, agent: NavAgentProfile): Boolean =
        (0 until agent.clearanceBlocks).none { isSolid(feet.above(it)) }

    /** The agent can stand with its feet in [feet]: room for the body and a floor the filter allows. */
    fun canStandAt(feet: BlockPos, agent: NavAgentProfile, filter: NavFilter): Boolean {
        val floor = feet.below()
        return isSolid(floor) && level.getBlockState(floor).block !in filter.avoidedFloors && hasClearance(feet, agent)
    }

    /**
     * Whether the agent can walk straight from [from] to [to] on one floor: every point of the line,
     * sampled each quarter block across the agent's width, has a floor and room. Water is not
     * looked at (only floors and room are), so [allowWater] has no effect.
     */
    fun hasLineOfSight(from: Vec3, to: Vec3, agent: NavAgentProfile, filter: NavFilter, allowWater: Boolean): Boolean {
        // The feet must share one block height. Any rise or fall means the way is not plain.
        if (floor(from.y).toInt() != floor(to.y).toInt()) return false
        val dx = to.x - from.x
        val dz = to.z - from.z
        // Example: 1.0 block apart gives 4 steps. That is 5 points (both ends included), each
        // checked at 4 footprint corners.
        val steps = max(1, ceil(kotlin.math.sqrt(dx * dx + dz * dz) / SAMPLE_STEP).toInt())
        val half = agent.width / 2.0
        for (i in 0..steps) {
            val t = i.toDouble() / steps
            val x = from.x + dx * t
            val z = from.z + dz * t
            // The corners of the footprint, at half the width each way: ±0.3 for HUMANOID.
            for (ox in doubleArrayOf(-half, half)) {
                for (oz in doubleArrayOf(-half, half)) {
                    // Every sample uses the starting height.
                    val feet = BlockPos.containing(x + ox, from.y, z + oz)
                    if (!canStandAt(feet, agent, filter)) return false
                }
            }
        }
        return true
    }

    private companion object {
        const val SAMPLE_STEP = 0.25
    }
}
