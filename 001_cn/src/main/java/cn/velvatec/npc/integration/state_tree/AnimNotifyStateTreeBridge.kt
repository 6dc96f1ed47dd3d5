/*
 * Forwards server-side animation notify events to state trees by recording each one in a
 * per-entity mailbox and broadcasting it under every event name built from its notify key and
 * phase. The mailbox entry for an entity is cleared when it leaves a server level. Nothing is
 * forwarded until register runs.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventBus
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

object AnimNotifyStateTreeBridge {
    private var subscription: AutoCloseable? = null

    @JvmStatic
    fun register() {
        // A non-null subscription means the listener is already attached, so a repeated call adds
        // neither listener twice.
        if (subscription != null) {
            return
        }
        subscription = AnimNotifyEventBus.addListener(AnimNotifyStateTreeBridge::onNotify)
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        // Only the server side records notifies, so client leaves have nothing to clear.
        if (event.level.isClientSide) {
            return
        }
        AnimNotifyRuntimeMailbox.clear(event.entity.uuid)
    }

    private fun onNotify(event: AnimNotifyDispatchEvent) {
        val entity = event.entity ?: return
        if (entity.level().isClientSide) {
            return
        }

        val payload = compact(event.payload)
        AnimNotifyRuntimeMailbox.record(entity, event)
        // One notify can map to several names, and each broadcast gets the same compacted payload.
        for (eventName in AnimNotifyEventNames.eventNames(event.notifyKey, event.phase)) {
            StateTreeBridgeService.broadcast(entity, eventName, payload)
        }
    }

    // Copies the payload, dropping entries whose value is null
    private fun compact(payload: Map<String, Any?>): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for ((key, value) in payload) {
            if (value != null) {
                out[key] = value
            }
        }
        return out
    }
}
