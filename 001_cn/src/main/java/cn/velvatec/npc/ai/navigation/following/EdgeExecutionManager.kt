package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.control.movement.NpcJumpService
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import kotlin.math.hypot

/** Carries out the edges that need a skill, once the follower has leave to cross them. */
object EdgeExecutionManager {
    /**
     * Horizontal launch speed in blocks per tick. Only the direction comes from the landing.
     */
    private const val LEAP_SPEED = 0.45

    /** Returns whether the edge was started; a leap needs the mob on the ground and a node to land on. */
    fun execute(mob: Mob, edgeTag: Path.EdgeTag, pos: BlockPos, nextPos: BlockPos?): Boolean {
        when (edgeTag) {
            Path.EdgeTag.LEAP -> {
                // Without a landing node there is no direction to leap in.
                val landing = nextPos ?: return false
                val dx = landing.x + 0.5 - mob.x
                val dz = landing.z + 0.5 - mob.z
                val length = hypot(dx, dz)
                // Avoids dividing by zero when the mob already stands over the landing centre.
                if (length <= 1.0e-6) return false
                // Velocity is set only once the jump request was accepted.
                if (!NpcJumpService.requestJump(mob, NpcJumpService.JumpSource.PATH_EDGE, NpcJumpService.JumpMode.QUEUED)) {
                    return false
                }
                // Keeps the current vertical speed and replaces only the horizontal part.
                mob.deltaMovement = Vec3(dx / length * LEAP_SPEED, mob.deltaMovement.y, dz / length * LEAP_SPEED)
                mob.hasImpulse = true
                return true
            }
            else -> return false
        }
    }
}
