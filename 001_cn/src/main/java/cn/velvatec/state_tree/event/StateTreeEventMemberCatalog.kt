package cn.velvatec.state_tree.event

import cn.velvatec.blueprint.mgmc.nodes.payload.BlueprintEventPayloads

/**
 * The event payload members a state tree blueprint shows as ports: the envelope every event carries, plus the
 * entity members of the entity, npc and state events (see the bridges' payloads).
 */
object StateTreeEventMemberCatalog {
    private val BASE = listOf(BlueprintEventPayloads.EVENT_NAME, BlueprintEventPayloads.EVENT_TYPE, BlueprintEventPayloads.EVENT_PAYLOAD)
    private val ENTITY = listOf(BlueprintEventPayloads.ENTITY, BlueprintEventPayloads.ENTITY_UUID)
    private val ENTITY_PREFIXES = listOf("entity.", "npc.", "state.")

    @JvmStatic
    fun visiblePortsForEvent(rawEvent: String?): List<String> {
        // The canonical name decides, so old aliases get the same ports as their event.
        val event = StateTreeEventAliases.canonicalName(rawEvent.orEmpty())
        if (event.isBlank()) return emptyList()
        // "npc.damaged" gets the envelope plus entity and UUID; "input.key.press.Mouse" gets only
        // the envelope.
        return if (ENTITY_PREFIXES.any(event::startsWith)) BASE + ENTITY else BASE
    }
}
