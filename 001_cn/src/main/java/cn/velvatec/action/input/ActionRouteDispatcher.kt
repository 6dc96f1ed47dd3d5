/*
 * Routes are tried in the order given, and for each route every matching controller is tried in
 * turn. The first accepted submission ends the call and its route id, action and request id come
 * back in the result. When none is accepted, the result carries the most recent rejection reason.
 * Callers that need the request mirrored before playback ask for it through syncBeforePlayback,
 * which also passes broadcastBeforeRemoval on to the sync send.
 */
package cn.velvatec.action.input

import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerRegistry
import cn.velvatec.action.runtime.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import com.mojang.logging.LogUtils
import net.minecraft.world.entity.Entity

/**
 * Sends an input or event to the first of its routes that can start its action on the owner, by
 * submitting a playback request to the action slot of the owner's animation graph.
 */
object ActionRouteDispatcher {
    private val LOGGER = LogUtils.getLogger()

    fun dispatch(
        owner: Entity,
        eventId: String? = null,
        routes: List<ActionInputRouteBinding>,
        sourceTag: String? = null,
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null,
        sourcePrefix: String = "route",
        triggerId: String = sourcePrefix,
        payload: ActionEventPayload? = null,
        forceRetrigger: Boolean = false,
        syncBeforePlayback: Boolean = false,
        broadcastBeforeRemoval: Boolean = false,
    ): ActionInputRoutingResult {
        // An empty route list gives NO_ROUTE rather than REJECTED, so a caller can tell an
        // unmapped input from a refused one.
        if (routes.isEmpty()) return ActionInputRoutingResult(ActionInputRoutingDecision.NO_ROUTE, "route_not_found")
        // Only controllers that animate this owner and run on the owner's side, as decided by
        // actionInputControllerMatchesSide, are considered.
        val controllers = GraphAnimControllerRegistry.all
            .filter { it.animatable.animatable == owner }
            .filter { actionInputControllerMatchesSide(owner.level().isClientSide, it.isServerRuntime) }
        if (controllers.isEmpty()) return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "controller_unavailable")
        // Read once before the loop; an accepted submission returns at once, so the set never has
        // to reflect a newly started action here.
        val playing = PlaybackInstanceManager.actionIds(owner)
        // Holds the latest rejection cause. For example, if route A is skipped as already playing
        // and route B's submission then fails with a non-blank reason, B's reason is what gets
        // reported.
        var reason = "route_not_accepted"
        for (route in routes) {
            // A route without a target slot is skipped and leaves the reason unchanged.
            if (route.targetSlot.isBlank()) continue
            // Without retrigger a route does not restart the action it would start.
            if (!route.allowRetrigger && !forceRetrigger && route.targetAction in playing) {
                reason = "action_already_playing"
                continue
            }
            for (controller in controllers) {
                // The same no-retrigger rule is passed into the submission, so it also covers
                // requests for this action that have not started yet.
                val submission = ActionSlotPlaybackRequests.submit(
                    controller = controller,
                    actionId = route.targetAction,
                    packId = route.targetPack,
                    slotId = route.targetSlot,
                    startingSectionName = route.startingSection,
                    requestIdentity = requestIdentity,
                    rejectPendingSameAction = !route.allowRetrigger && !forceRetrigger,
                    eventPayload = payload,
                    syncBeforePlayback = syncBeforePlayback,
                )
                if (!submission.accepted) {
                    // A blank submission reason keeps the previous one.
                    reason = submission.reason.ifBlank { reason }
                    continue
                }
                // The request is sent only when it was accepted and the caller asked for sync
                // before playback.
                if (syncBeforePlayback) {
                    submission.request?.let { ActionSlotPlaybackRequestSyncPayload.send(owner, it, broadcastBeforeRemoval) }
                }
                LOGGER.debug(
                    "[ActionRoute] event=submitted trigger={} source={} event={} route={} action={} slot={} request={}",
                    triggerId, sourceTag.orEmpty(), eventId.orEmpty(), route.id, route.targetAction, route.targetSlot, submission.requestId,
                )
                // Later controllers and routes are not tried once one submission is accepted.
                return ActionInputRoutingResult(
                    decision = ActionInputRoutingDecision.ACTION_SUBMITTED,
                    reason = "route_submitted",
                    routeId = route.id,
                    targetAction = route.targetAction,
                    requestId = submission.requestId,
                )
            }
        }
        // Reached when every route was skipped or every submission refused.
        return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, reason)
    }
}
