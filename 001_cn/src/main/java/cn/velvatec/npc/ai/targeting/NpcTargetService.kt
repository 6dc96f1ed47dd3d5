package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * The NPC's attack target, kept in the mob's own target slot; a target that can no longer be used
 * reads as none.
 */
object NpcTargetService {
    fun getCurrentTarget(npc: BlankNpcEntity): LivingEntity? = npc.target?.takeIf { canUseTarget(npc, it) }

    /** Returns false, and keeps the old target, when [target] cannot be used. */
    fun setTarget(npc: BlankNpcEntity, target: LivingEntity): Boolean {
        if (!canUseTarget(npc, target)) return false
        npc.target = target
        return true
    }

    /** Returns false when the NPC had no target. */
    fun clearTarget(npc: BlankNpcEntity): Boolean {
        if (npc.target == null) return false
        npc.target = null
        return true
    }

    /** A living, attackable entity in the NPC's level other than itself; creative and spectator players are not. */
    fun canUseTarget(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        if (target == null || target === npc || target.isRemoved || target.level() !== npc.level()) return false
        if (target is Player && (target.isCreative || target.isSpectator)) return false
        return npc.canAttack(target)
    }
}
