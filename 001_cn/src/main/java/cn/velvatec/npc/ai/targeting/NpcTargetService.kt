package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * The NPC's attack target, kept in the mob's own target slot; a target that can no longer be used
 * reads as none.
 */
object NpcTargetService {
    /**
     * An unusable target in the slot reads as null, but it is neither cleared nor reported by an
     * event.
     */
    fun getCurrentTarget(npc: BlankNpcEntity): LivingEntity? = npc.target?.takeIf { canUseTarget(npc, it) }

    /** Returns false, and keeps the old target, when [target] cannot be used. */
    fun setTarget(npc: BlankNpcEntity, target: LivingEntity): Boolean {
        if (!canUseTarget(npc, target)) return false
        val old = npc.target
        npc.target = target
        when {
            old == null -> NpcRuntimeEvents.emitTarget(NpcTargetRuntimeEvent.TargetSet(npc.uuid, target))
            // Setting the same target again emits nothing.
            old !== target -> NpcRuntimeEvents.emitTarget(NpcTargetRuntimeEvent.TargetChanged(npc.uuid, target, old))
        }
        return true
    }

    /** Returns false when the NPC had no target. */
    fun clearTarget(npc: BlankNpcEntity): Boolean {
        val old = npc.target ?: return false
        npc.target = null
        NpcRuntimeEvents.emitTarget(NpcTargetRuntimeEvent.TargetCleared(npc.uuid, old.uuid))
        return true
    }

    /** Drops a target that can no longer be kept ([reason]); returns false when the NPC had none. */
    fun loseTarget(npc: BlankNpcEntity, reason: String): Boolean {
        val old = npc.target ?: return false
        // Same as clearTarget except for the event, which carries the reason.
        npc.target = null
        NpcRuntimeEvents.emitTarget(NpcTargetRuntimeEvent.TargetLost(npc.uuid, old.uuid, reason))
        return true
    }

    /** A living, attackable entity in the NPC's level other than itself; creative and spectator players are not. */
    fun canUseTarget(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        // Levels are compared by identity, so a target in another dimension is unusable.
        if (target == null || target === npc || target.isRemoved || target.level() !== npc.level()) return false
        if (target is Player && (target.isCreative || target.isSpectator)) return false
        // After the checks above, the mob's own canAttack decides.
        return npc.canAttack(target)
    }
}
