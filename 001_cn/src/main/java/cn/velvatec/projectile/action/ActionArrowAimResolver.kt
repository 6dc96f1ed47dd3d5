package cn.velvatec.projectile.action

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

/**
 * Where a window's arrows start and where they fly: from in front of the shooter's eyes, at the
 * shooter's target (at the configured height, led by its motion) when it has one and the window
 * aims, otherwise along the shooter's look.
 */
object ActionArrowAimResolver {
    private const val TICKS_PER_SECOND = 20.0

    fun resolve(shooter: LivingEntity, config: ActionArrowWindowConfig): Pair<Vec3, Vec3> {
        val look = shooter.lookAngle
        val origin = shooter.eyePosition
            .add(look.scale(config.forwardOffset))
            .add(0.0, config.verticalOffset, 0.0)
        val target = (shooter as? Mob)?.target?.takeIf { config.aimAtTarget && it.isAlive }
            ?: return origin to look
        val aimPoint = target.position()
            .add(0.0, target.bbHeight * config.targetHeightRatio, 0.0)
            .add(target.deltaMovement.scale(config.leadSeconds * TICKS_PER_SECOND))
        // Not normalised: the vector's length is the distance from origin to aim point.
        return origin to aimPoint.subtract(origin)
    }
}
