/*
 * Subscribes once to NPC target runtime events and turns each into one or two State Tree
 * broadcasts. TargetSet becomes "npc.target", and TargetLost and TargetCleared become
 * "npc.target_loss". TargetChanged sends "npc.target" for the new target, then "npc.target_loss"
 * for the old one if there was one. Payloads are insertion-ordered maps from targetPayload or
 * targetLossPayload, copied and extended by withOldTarget and withNewTarget. Events whose entity
 * is not found in any loaded level are dropped without logging.
 */
package cn.velvatec.npc.state_tree

import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import cn.velvatec.state_tree.core.StateTreeBridgeService
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NPC target 事件到 State Tree 的内部 bridge。
 *
 * DBE NPC 的 `NpcTargetRuntimeEvent` 是源头（authoritative）；本 bridge 订阅后把语义事件转为
 * `npc.target` / `npc.target_loss` 广播给 State Tree。
 */
object NpcTargetStateTreeBridge {
    /**
     * Process-wide flag that keeps the target listener from being attached more than once.
     */
    private val registered = AtomicBoolean(false)

    fun register() {
        // Only the first caller flips the flag and subscribes; later calls return immediately.
        if (!registered.compareAndSet(false, true)) return
        NpcRuntimeEvents.onTargetAny { event -> route(event) }
    }

    private fun route(event: NpcTargetRuntimeEvent) {
        // Returns silently with no broadcast and no log when the entity is not found.
        val entity = findEntity(event.entityId) ?: return
        when (event) {
            is NpcTargetRuntimeEvent.TargetSet -> StateTreeBridgeService.broadcast(
                entity,
                "npc.target",
                targetPayload(entity, event.target, eventType = "TargetSet")
            )

            is NpcTargetRuntimeEvent.TargetChanged -> {
                // Captured once so both broadcasts below refer to the same new target.
                val newTarget = event.newTarget
                // The gain event is sent before the loss event, so State Tree sees "npc.target"
                // first.
                StateTreeBridgeService.broadcast(
                    entity,
                    "npc.target",
                    targetPayload(entity, newTarget, eventType = "TargetChanged").withOldTarget(event.oldTarget)
                )
                // When oldTarget is null, only the "npc.target" broadcast happens and no loss
                // event is sent.
                event.oldTarget?.let { oldTarget ->
                    StateTreeBridgeService.broadcast(
                        entity,
                        "npc.target_loss",
                        targetLossPayload(entity, oldTarget.uuid, reason = "changed", eventType = "TargetChanged")
                            .withOldTarget(oldTarget)
                            .withNewTarget(newTarget)
                    )
                }
            }

            is NpcTargetRuntimeEvent.TargetLost -> StateTreeBridgeService.broadcast(
                entity,
                "npc.target_loss",
                targetLossPayload(entity, event.targetId, event.reason, eventType = "TargetLost")
            )

            is NpcTargetRuntimeEvent.TargetCleared -> StateTreeBridgeService.broadcast(
                entity,
                "npc.target_loss",
                targetLossPayload(entity, event.targetId, reason = "cleared", eventType = "TargetCleared")
            )
        }
    }

    /**
     * The target is written under both "target" and "new_target", and its UUID string under both
     * "target_id" and "target_uuid".
     */
    private fun targetPayload(entity: Entity, target: Entity, eventType: String): Map<String, Any?> = linkedMapOf(
        "entity" to entity,
        "target" to target,
        "new_target" to target,
        "target_id" to target.uuid.toString(),
        "target_uuid" to target.uuid.toString(),
        "target_type" to target.type.toString(),
        "event_type" to eventType
    )

    /**
     * "entity" is inserted first and the loss fields are appended after it, so "entity" stays the
     * first key.
     */
    private fun targetLossPayload(
        entity: Entity,
        targetId: UUID?,
        reason: String,
        eventType: String
    ): Map<String, Any?> = linkedMapOf<String, Any?>(
        "entity" to entity
    ).also { payload ->
        payload.putAll(targetLossEventPayload(targetId, reason, eventType))
    }

    /**
     * A null targetId leaves the id keys out rather than mapping them to null. For example, (null,
     * "cleared", "TargetCleared") yields only {reason=cleared, event_type=TargetCleared}.
     */
    internal fun targetLossEventPayload(
        targetId: UUID?,
        reason: String,
        eventType: String
    ): Map<String, Any?> = linkedMapOf<String, Any?>(
        "reason" to reason,
        "event_type" to eventType
    ).also { payload ->
        targetId?.let {
            payload["target_id"] = it.toString()
            payload["target_uuid"] = it.toString()
        }
    }

    /**
     * A null oldTarget returns the receiver itself. Otherwise the map is copied, so the source map
     * is never modified.
     */
    private fun Map<String, Any?>.withOldTarget(oldTarget: Entity?): Map<String, Any?> {
        if (oldTarget == null) return this
        return LinkedHashMap(this).apply {
            put("old_target", oldTarget)
            put("pre_target", oldTarget)
            put("old_target_uuid", oldTarget.uuid.toString())
            put("pre_target_uuid", oldTarget.uuid.toString())
        }
    }

    /**
     * If "new_target" is already present, put replaces its value and keeps its original position.
     * In the loss payload the key is absent, so it is appended.
     */
    private fun Map<String, Any?>.withNewTarget(newTarget: Entity): Map<String, Any?> = LinkedHashMap(this).apply {
        put("new_target", newTarget)
        put("new_target_uuid", newTarget.uuid.toString())
    }

    /**
     * Searches each loaded level in turn and returns the first match, or null when there is no
     * server or no match.
     */
    private fun findEntity(entityId: UUID): Entity? =
        ServerLifecycleHooks.getCurrentServer()?.allLevels?.firstNotNullOfOrNull { level -> level.getEntity(entityId) }
}
