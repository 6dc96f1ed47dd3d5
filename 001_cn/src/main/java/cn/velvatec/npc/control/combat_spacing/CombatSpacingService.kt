/*
 * Stores per-entity combat spacing data and measures how far an entity stands from its target
 * against a required distance. Setting an attack distance writes it to the entity's attachment and
 * publishes it only when a target resolves. Evaluation prefers a client-side remote value for the
 * same target and otherwise combines both entities' stored distances.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.registry.NpcAttachments
import net.minecraft.world.entity.LivingEntity

object CombatSpacingService {
    fun data(entity: LivingEntity): CombatSpacingData = entity.getData(NpcAttachments.COMBAT_SPACING)

    fun setAttackDistance(entity: LivingEntity, distance: Double) {
        data(entity).attackDistance = distance
        val target = CombatSpacingTargetResolver.resolveTarget(entity) ?: return
        CombatSpacingNetworkSync.publish(entity, target)
    }

    fun setRootMotionSpacingIgnored(entity: LivingEntity, ignored: Boolean) {
        data(entity).ignoreRootMotionSpacing = ignored
    }

    /**
     * The default target is resolved when the call is made; with no target the result is DISABLED,
     * carrying NaN and null.
     */
    fun evaluate(owner: LivingEntity, target: LivingEntity? = CombatSpacingTargetResolver.resolveTarget(owner)): CombatSpacingEvaluation {
        if (target == null) return CombatSpacingEvaluation(CombatSpacingState.DISABLED, Double.NaN, null)
        // Remote state counts only on the client and only when its target id matches this target,
        // so a value for an earlier target is ignored.
        val remote = CombatSpacingRemoteState.get(owner.id).takeIf { it != null && owner.level().isClientSide && it.targetEntityId == target.id }
        val required = remote?.requiredDistance
            ?: CombatSpacingResolver.resolveRequiredDistance(
                data(owner).attackDistance,
                data(target).attackDistance,
            )
        // Only X and Z are used, so height difference is ignored; offsets of 3 and 4 give 5.
        val current = kotlin.math.hypot(owner.x - target.x, owner.z - target.z)
        return CombatSpacingResolver.evaluate(current, required)
    }
}
