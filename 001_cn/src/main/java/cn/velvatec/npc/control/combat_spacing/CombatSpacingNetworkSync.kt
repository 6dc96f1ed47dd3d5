package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import cn.velvatec.npc.network.combat_spacing.S2CCombatSpacingSnapshotPayload
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Sends an owner's spacing against its target to the owner and the players tracking it, so the
 * client limits movement and draws the circles with the server's numbers.
 */
object CombatSpacingNetworkSync {
    fun publish(owner: LivingEntity, target: LivingEntity) {
        // Server only. Clients receive this through the payload.
        if (owner.level().isClientSide) return
        val ownerDistance = CombatSpacingService.data(owner).attackDistance
        val targetDistance = CombatSpacingService.data(target).attackDistance
        // A spacing captured by a running action for this target wins over the computed one.
        val required = ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)
            ?.takeIf { it.targetEntityId == target.id }
            ?.requiredDistance
            ?: CombatSpacingResolver.resolveRequiredDistance(ownerDistance, targetDistance)
        send(owner, CombatSpacingRemoteState.Snapshot(target.id, ownerDistance, targetDistance, required))
    }

    /** Publishes against the owner's current target, or clears when it has none. */
    fun syncCurrent(owner: LivingEntity) {
        // A running action's captured target is tried first, so publish then uses its captured
        // distance too.
        val target = CombatSpacingTargetResolver.resolveTarget(
            owner,
            ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)?.targetEntityId,
        )
        if (target == null) clear(owner) else publish(owner, target)
    }

    fun clear(owner: LivingEntity) {
        if (owner.level().isClientSide) return
        send(owner, null)
    }

    private fun send(owner: LivingEntity, snapshot: CombatSpacingRemoteState.Snapshot?) {
        // Goes to every player tracking the owner, and to the owner itself when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, S2CCombatSpacingSnapshotPayload(owner.id, snapshot))
    }
}
