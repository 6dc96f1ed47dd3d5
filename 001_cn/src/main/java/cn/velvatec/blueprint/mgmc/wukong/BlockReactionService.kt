/*
 * Pushes back and damages an attacker when a defender reacts to its hit. The reaction adds
 * horizontal knockback away from the defender with a small upward lift. It then deals damage using
 * a source built from a free-text type name, and reports success or a failure reason.
 */
package cn.velvatec.blueprint.mgmc.wukong

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

object BlockReactionService {
    @JvmStatic
    fun reflect(
        attacker: LivingEntity?,
        defender: LivingEntity?,
        knockback: Double,
        damage: Float,
        damageType: String?
    ): ReactionResult {
        // The checks run in this order, so a missing attacker is reported before a missing
        // defender. Only the attacker has to be alive.
        if (attacker == null) return ReactionResult(false, "missing_attacker")
        if (defender == null) return ReactionResult(false, "missing_defender")
        if (!attacker.isAlive) return ReactionResult(false, "attacker_not_alive")

        // The push vector runs from the defender to the attacker, so the attacker is driven away.
        // Its vertical part is dropped before normalizing, which makes the knockback strength
        // purely horizontal.
        if (knockback > 0.0) {
            val push = attacker.position().subtract(defender.position())
            // When both stand on the same spot, push opposite to the defender's facing instead.
            val direction = if (push.horizontalDistanceSqr() > 1.0E-6) {
                Vec3(push.x, 0.0, push.z).normalize()
            } else {
                val fallback = defender.lookAngle.scale(-1.0)
                Vec3(fallback.x, 0.0, fallback.z).normalize()
            }
            // The knockback adds to the attacker's current motion rather than replacing it, and
            // the fixed 0.08 lifts it slightly off the ground.
            attacker.deltaMovement = attacker.deltaMovement
                .add(direction.scale(knockback))
                .add(0.0, 0.08, 0.0)
            // The motion change is flagged so that it is applied and sent on, not dropped this
            // tick.
            attacker.hasImpulse = true
        }

        if (damage > 0.0f) {
            // The hurt cooldown is reset first, so a recent hit cannot swallow this damage.
            attacker.invulnerableTime = 0
            attacker.hurt(damageSource(defender, damageType), damage)
        }
        return ReactionResult(true)
    }

    private fun damageSource(
        owner: Entity,
        rawType: String?
    ): DamageSource {
        // Null, case and spaces are normalized, so " Magic " and "magic" map alike and null
        // becomes blank.
        val type = rawType?.trim()?.lowercase().orEmpty()
        // A living owner with no type, or "mob_attack", yields a mob-attack source. Any name not
        // listed below becomes a generic source owned by the defender.
        if (owner is LivingEntity && (type.isBlank() || type == "mob_attack")) {
            return owner.damageSources().mobAttack(owner)
        }
        return when (type) {
            "magic" -> owner.damageSources().source(DamageTypes.MAGIC, owner)
            "explosion" -> owner.damageSources().source(DamageTypes.EXPLOSION, owner)
            "wither" -> owner.damageSources().source(DamageTypes.WITHER, owner)
            "on_fire" -> owner.damageSources().source(DamageTypes.ON_FIRE, owner)
            "freeze" -> owner.damageSources().source(DamageTypes.FREEZE, owner)
            "lava" -> owner.damageSources().source(DamageTypes.LAVA, owner)
            else -> owner.damageSources().source(DamageTypes.GENERIC, owner)
        }
    }

    /**
     * The failure reason is empty on success.
     */
    data class ReactionResult(
        @JvmField val success: Boolean,
        @JvmField val failureReason: String = ""
    )
}
