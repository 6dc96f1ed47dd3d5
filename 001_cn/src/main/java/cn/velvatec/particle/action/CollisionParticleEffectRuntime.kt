/*
 * Emits one of three fixed hit particle styles at a collision point on the server level, with play
 * normalizing the style through normalizeStyle before it picks the particle type and speed.
 */
package cn.velvatec.particle.action

import net.minecraft.core.particles.BlockParticleOption
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3

object CollisionParticleEffectRuntime {
    const val PARRY_SPARK = "parry_spark"
    const val BLUNT_DUST = "blunt_dust"
    const val BLADE_BLOOD = "blade_blood"

    @JvmStatic
    fun resolvePoint(collisionPosition: Any?, hitPosition: Any?): Vec3? {
        // A collision position wins over a hit position, and any non-Vec3 value counts as absent.
        return collisionPosition as? Vec3 ?: hitPosition as? Vec3
    }

    @JvmStatic
    fun play(owner: Entity?, position: Any?, style: String?, count: Int): Boolean {
        // Returns false without emitting for a client level, no owner, a non-Vec3 position or an
        // unknown style.
        val level = owner?.level() as? ServerLevel ?: return false
        val point = resolvePoint(position, null) ?: return false
        // For example, a count of 0 becomes 1 and a count of 100 becomes 64.
        val safeCount = count.coerceIn(1, 64)
        when (normalizeStyle(style)) {
            // The offsets are zero and the last argument is speed, so particles spread only by
            // that speed from one point.
            PARRY_SPARK -> level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, safeCount, 0.0, 0.0, 0.0, 0.22)
            BLUNT_DUST -> level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, safeCount, 0.0, 0.0, 0.0, 0.11)
            BLADE_BLOOD -> level.sendParticles(
                BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState()),
                point.x,
                point.y,
                point.z,
                safeCount,
                0.0,
                0.0,
                0.0,
                0.13
            )
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun normalizeStyle(style: String?): String {
        // Null or blank input maps to the empty string, which play rejects; each style also
        // accepts one fixed alias.
        return when (style?.trim()?.lowercase().orEmpty()) {
            PARRY_SPARK, "招架火花" -> PARRY_SPARK
            BLUNT_DUST, "钝器灰尘" -> BLUNT_DUST
            BLADE_BLOOD, "刀剑血液" -> BLADE_BLOOD
            else -> ""
        }
    }
}
