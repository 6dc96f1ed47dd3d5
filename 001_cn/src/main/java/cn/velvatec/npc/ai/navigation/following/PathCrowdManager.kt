package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.AABB

/** Slows a following mob while other mobs crowd it, so a group does not push through itself. */
object PathCrowdManager {
    private const val CROWD_RADIUS = 1.5
    private const val SLOWDOWN_PER_NEIGHBOUR = 0.2
    private const val MIN_FACTOR = 0.5

    fun speedFactor(mob: Mob): Double {
        // A box three blocks wide, from the mob's feet up to its height.
        val box = AABB(mob.x - CROWD_RADIUS, mob.y, mob.z - CROWD_RADIUS, mob.x + CROWD_RADIUS, mob.y + mob.bbHeight, mob.z + CROWD_RADIUS)
        val neighbours = mob.level().getEntitiesOfClass(Mob::class.java, box) { it !== mob && it.isAlive }.size
        // Example: two neighbours give 0.6. Three or more are held at 0.5.
        return (1.0 - neighbours * SLOWDOWN_PER_NEIGHBOUR).coerceAtLeast(MIN_FACTOR)
    }
}
