package cn.velvatec.npc.ai.navigation.modifier

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Per-entity changes to what its paths may use; an entity without one uses the default filter. */
object NavModifierRegistry {
    private val filters = ConcurrentHashMap<UUID, NavFilter>()

    fun set(entityId: UUID, filter: NavFilter) {
        filters[entityId] = filter
    }

    /**
     * A stored filter is returned as it is, even when its agent differs from [agent].
     */
    fun filterFor(entityId: UUID, agent: NavAgentProfile): NavFilter = filters[entityId] ?: NavFilter.default(agent)

    /**
     * Without this, an entity's filter stays stored.
     */
    fun cleanup(entityId: UUID) {
        filters.remove(entityId)
    }
}
