/*
 * Subscribes once to NPC combat runtime events and, for each AttackPrepare, finds the NPC entity
 * by UUID in the loaded server levels and broadcasts an "entity.attack_prepare" payload to State
 * Tree through StateTreeBridgeService. Nothing is routed until register is called. Events whose
 * entity cannot be found are logged as warnings and dropped.
 */
package cn.velvatec.npc.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.event.runtime.NpcCombatRuntimeEvent
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.state_tree.core.StateTreeBridgeService
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NPC 战斗域到 State Tree 的内部 bridge。
 *
 * `entity.attack_prepare` 是 State Tree 消费协议；source runtime authoritative event 仍是
 * [NpcCombatRuntimeEvent.AttackPrepare]。这里只做内部 StateTreeEvent 适配，不替代 runtime 发射权威。
 */
object NpcCombatStateTreeBridge {
    /**
     * Process-wide flag that keeps the combat listener from being attached more than once.
     */
    private val registered = AtomicBoolean(false)

    fun register() {
        // compareAndSet succeeds only for the first caller, so later calls return before
        // subscribing and each event is routed once.
        if (!registered.compareAndSet(false, true)) return
        NpcRuntimeEvents.onCombatAny { event -> route(event) }
        DbeNpc.LOGGER.debug("npc.combat.state_tree_bridge registered")
    }

    private fun route(event: NpcCombatRuntimeEvent) {
        // Resolves to null when no server is running or no level holds the UUID.
        val entity = findEntity(event.entityId) ?: run {
            DbeNpc.LOGGER.warn("npc.combat.state_tree_bridge route_skipped event={} entity={} reason=entity_not_found", event.javaClass.simpleName, event.entityId)
            return
        }
        // Only AttackPrepare is matched here; any other combat event subtype passes through with
        // no broadcast.
        when (event) {
            is NpcCombatRuntimeEvent.AttackPrepare -> broadcastAttackPrepare(event, entity)
        }
    }

    private fun broadcastAttackPrepare(
        event: NpcCombatRuntimeEvent.AttackPrepare,
        entity: Entity
    ) {
        // The broadcast result is only written to the debug log below and does not change control
        // flow.
        val delivered = StateTreeBridgeService.broadcast(
            entity,
            "entity.attack_prepare",
            attackPreparePayload(
                entity = entity,
                target = event.target,
                distance = event.distance
            )
        )
        DbeNpc.LOGGER.debug("npc.attack_prepare bridge entity={} target={} distance={} delivered={}", entity.uuid, event.target.uuid, event.distance, delivered)
    }

    /**
     * Derives targetId from target.uuid and targetType from target.type.toString(), then delegates
     * to the general overload.
     */
    internal fun attackPreparePayload(
        entity: Entity,
        target: Entity,
        distance: Double
    ): Map<String, Any?> =
        attackPreparePayload(
            entity = entity,
            target = target,
            targetId = target.uuid,
            targetType = target.type.toString(),
            distance = distance
        )

    /**
     * Takes entity and target as Any, so a payload can be built without an Entity instance. The
     * insertion-ordered map writes the same UUID string under both "target_id" and "target_uuid".
     */
    internal fun attackPreparePayload(
        entity: Any,
        target: Any,
        targetId: UUID,
        targetType: String,
        distance: Double
    ): Map<String, Any?> = linkedMapOf(
        "entity" to entity,
        "target" to target,
        "target_id" to targetId.toString(),
        "target_uuid" to targetId.toString(),
        "target_type" to targetType,
        "distance" to distance
    )

    /**
     * firstNotNullOfOrNull stops at the first level whose getEntity returns non-null.
     */
    private fun findEntity(entityId: UUID): Entity? =
        ServerLifecycleHooks.getCurrentServer()?.allLevels?.firstNotNullOfOrNull { level -> level.getEntity(entityId) }
}
