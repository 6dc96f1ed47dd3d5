package cn.velvatec.npc.event.runtime

import java.util.UUID
import net.minecraft.world.entity.Entity

/** Changes of an NPC's attack target. */
sealed class NpcTargetRuntimeEvent {
    /**
     * As in combat events, this is the UUID of the NPC whose target changed.
     */
    abstract val entityId: UUID

    /** A target was set where there was none. */
    data class TargetSet(override val entityId: UUID, val target: Entity) : NpcTargetRuntimeEvent()

    /**
     * Carries both the new and the previous target; the previous one may be null.
     */
    data class TargetChanged(override val entityId: UUID, val newTarget: Entity, val oldTarget: Entity?) : NpcTargetRuntimeEvent()

    /** The target could no longer be used ([reason]) and was dropped. */
    data class TargetLost(override val entityId: UUID, val targetId: UUID?, val reason: String) : NpcTargetRuntimeEvent()

    /** The target was cleared on request. */
    data class TargetCleared(override val entityId: UUID, val targetId: UUID?) : NpcTargetRuntimeEvent()
}
