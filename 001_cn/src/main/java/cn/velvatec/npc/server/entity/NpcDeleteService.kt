/*
 * Removes an NPC on the server. It first clears the NPC's state from targeting, the search caches,
 * runtime events, path services, navigation modifiers, tracing and animation damage events, and
 * then discards the entity. Some services are cleared by entity reference and others by its UUID.
 */
package cn.velvatec.npc.server.entity

import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.following.PathFollowingComponent
import cn.velvatec.npc.ai.navigation.modifier.NavModifierRegistry
import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug
import cn.velvatec.npc.ai.searching.score.NpcSearchScoreCache
import cn.velvatec.npc.ai.searching.vision.NpcSearchVisionCache
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents

import java.util.UUID

object NpcDeleteService {
    fun delete(entity: BlankNpcEntity) {
        // On the client this call does nothing, so neither cleanup nor discard happens there.
        if (entity.level().isClientSide) {
            return
        }
        val entityId = entity.uuid
        clearSelfRuntime(entity, entityId)
        entity.discard()
    }

    private fun clearSelfRuntime(entity: BlankNpcEntity, entityId: UUID) {
        NpcTargetService.clearTarget(entity)
        entity.navigation.stop()

        NpcSearchScoreCache.clear(entity)
        NpcSearchScoreCache.clearTargetEverywhere(entityId)
        NpcSearchVisionCache.clear(entity)
        NpcSearchVisionCache.clearTarget(entity)
        NpcSearchDebug.clear(entity)
        NpcRuntimeEvents.cleanup(entityId)

        // dispatchFinishEvent is false, so cancelling the path here sends no finish event.
        PathService.cancelByEntityId(entityId, dispatchFinishEvent = false)
        PathEventBus.cleanup(entityId)
        PathFollowingComponent.remove(entity)
        NavModifierRegistry.cleanup(entityId)

        AiTrace.clearEntity(entityId)
        AnimationGraphDamageEvents.clearEntity(entityId)
    }
}
