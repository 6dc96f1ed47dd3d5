package cn.velvatec.npc.integration.state_tree

/** The two player-interaction events NeoForge fires for one click on an NPC. */
enum class NpcInteractionEventKind {
    /**
     * The kind is part of the deduplication key, so each of the two events of one click can pass
     * once per tick.
     */
    ENTITY,
    ENTITY_SPECIFIC,
}
