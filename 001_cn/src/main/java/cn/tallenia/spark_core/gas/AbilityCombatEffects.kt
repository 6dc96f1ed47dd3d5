/*
 * Deals damage and knockback to lists of living targets hit by an ability and returns how many
 * were affected. Damage counts only targets whose hurt call succeeds. Knockback pushes each target
 * along a direction chosen by knockbackDirection, scaled by strength.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

object AbilityCombatEffects {
    private val logger = SparkCore.logger("AbilityCombat")
    data class DamageResult(val hitCount: Int)
    data class KnockbackResult(val targetCount: Int)

    fun applyDamage(owner: Entity?, targets: List<LivingEntity>, amount: Float): DamageResult {
        val source = owner as? LivingEntity
        // count includes a target only when hurt returns true, so a target that refuses the damage
        // lowers hitCount.
        val hitCount = targets.count { target ->
            val damageSource = source?.damageSources()?.mobAttack(source) ?: target.damageSources().magic()
            target.hurt(damageSource, amount)
        }
        logger.info("[AbilityDamageTrace] owner={} targets={} amount={} hitCount={}",
            owner?.id ?: "none", targets.map { it.id }, amount, hitCount)
        return DamageResult(hitCount)
    }

    fun applyKnockback(owner: Entity?, targets: List<LivingEntity>, strength: Double, direction: Vec3? = null): KnockbackResult {
        targets.forEach { target ->
            val dir = knockbackDirection(owner, target, direction)
            target.push(dir.x * strength, dir.y * strength, dir.z * strength)
            // Marking the target lets the changed velocity be sent to clients.
            target.hurtMarked = true
        }
        // This is the list size, not a count of targets that actually moved.
        return KnockbackResult(targets.size)
    }

    /**
     * Uses the explicit direction if given, otherwise the direction from the owner to the target,
     * otherwise the target's look angle.
     */
    fun knockbackDirection(owner: Entity?, target: LivingEntity, explicitDirection: Vec3? = null): Vec3 {
        // Example: owner at (0,0,0) and target at (3,0,4) give (0.6,0,0.8); if both share a
        // position the result is zero, so there is no push.
        return explicitDirection
            ?: owner?.let { target.position().subtract(it.position()).normalize() }
            ?: target.lookAngle
    }
}
