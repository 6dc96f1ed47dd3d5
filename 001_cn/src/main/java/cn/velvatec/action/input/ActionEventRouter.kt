/*
 * Server-side entry point that wraps an event id, an optional source UUID and fields in an
 * ActionEventPayload and routes it through ActionRouteDispatcher. Both handle overloads,
 * handleResponsive and handleForced all funnel into handleInternal and differ only in the dispatch
 * flags they pass. handleInternal rejects client-side calls, oversized field maps and invalid
 * payloads with a reason string before anything is dispatched.
 */
package cn.velvatec.action.input

import java.util.UUID

import kotlin.jvm.JvmStatic

import net.minecraft.world.entity.Entity

object ActionEventRouter {
    @JvmStatic
    fun handle(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handle(owner, ActionEventPayload(eventId = eventId, sourceEntityUuid = sourceEntityUuid, fields = fields))
    }

    @JvmStatic
    fun handle(
        owner: Entity,
        payload: ActionEventPayload,
    ): ActionInputRoutingResult {
        return handleInternal(owner, payload, forceRetrigger = false)
    }

    /**
     * Same as handle, but also asks the dispatcher to sync before playback.
     */
    internal fun handleResponsive(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handleInternal(
            owner = owner,
            payload = ActionEventPayload(eventId = eventId, sourceEntityUuid = sourceEntityUuid, fields = fields),
            forceRetrigger = false,
            syncBeforePlayback = true,
        )
    }

    /**
     * Sets all three dispatch flags, whereas handle leaves all of them false.
     */
    internal fun handleForced(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handleInternal(
            owner = owner,
            payload = ActionEventPayload(eventId = eventId, sourceEntityUuid = sourceEntityUuid, fields = fields),
            forceRetrigger = true,
            syncBeforePlayback = true,
            broadcastBeforeRemoval = true,
        )
    }

    private fun handleInternal(
        owner: Entity,
        payload: ActionEventPayload,
        forceRetrigger: Boolean,
        syncBeforePlayback: Boolean = false,
        broadcastBeforeRemoval: Boolean = false,
    ): ActionInputRoutingResult {
        // Routing runs only on the logical server; a client-side level yields REJECTED with reason
        // server_only.
        if (owner.level().isClientSide) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, reason = "server_only")
        }
        // Checked before normalized so an oversized map is rejected without being copied;
        // validationError repeats the same limit afterwards.
        if (payload.fields.size > ActionEventPayload.MAX_FIELDS) {
            return ActionInputRoutingResult(
                decision = ActionInputRoutingDecision.REJECTED,
                reason = "event_fields_too_many",
            )
        }
        val normalizedPayload = payload.normalized()
        normalizedPayload.validationError()?.let { error ->
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, reason = error)
        }
        // The trigger id is built from this resolved id, so an event resolving to be_parried gets
        // the trigger id event-route:be_parried.
        val resolvedEventId = ActionRouteEventCatalog.normalize(normalizedPayload.eventId)
        return ActionRouteDispatcher.dispatch(
            owner,
            resolvedEventId,
            ActionInputRouteRuntime.eventCandidates(resolvedEventId),
            sourceTag = null,
            triggerId = "event-route:$resolvedEventId",
            payload = normalizedPayload.copy(eventId = resolvedEventId),
            forceRetrigger = forceRetrigger,
            syncBeforePlayback = syncBeforePlayback,
            broadcastBeforeRemoval = broadcastBeforeRemoval,
        )
    }
}
