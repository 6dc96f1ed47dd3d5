package cn.velvatec.npc.event.runtime

import java.util.UUID
import net.minecraft.world.entity.Entity

/** Combat events of an NPC, as its own runtime raises them. */
sealed class NpcCombatRuntimeEvent {
    /**
     * Keys the per-NPC listeners in NpcRuntimeEvents, so it must be the raising NPC's UUID, not
     * the target's.
     */
    abstract val entityId: UUID

    /** The NPC gets ready to attack [target], [distance] blocks away. */
    data class AttackPrepare(override val entityId: UUID, val target: Entity, val distance: Double) : NpcCombatRuntimeEvent()
}
