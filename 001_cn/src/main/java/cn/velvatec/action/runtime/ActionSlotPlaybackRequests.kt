/*
 * Routes action playback requests into per-controller mailboxes keyed by slot id, and holds
 * requests for entities that have no controller yet in bounded per-entity queues. Graph code
 * declares or registers slots for a controller and later polls them. submit trims and validates
 * its input, loads the action asset and resolves reaction-table animations outside the lock, then
 * takes the object's monitor to check the mailbox and enqueue. The mailbox map, the deferred map
 * and the sequence counter are shared, so every access goes through @Synchronized methods or
 * synchronized(this). Deferred requests reach a mailbox only once attachDeferredClientRequests is
 * called for their entity.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.input.ActionEventPayload
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.combat.CombatReactionTableStorage
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController

import com.google.gson.JsonPrimitive

import java.util.ArrayDeque
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Control-plane API for parallel-graph action slots.
 *
 * Playback requests are queued in a per-controller mailbox keyed by slot id. Requests that arrive
 * for an entity whose controller is not available yet are deferred until it is attached.
 */
object ActionSlotPlaybackRequests {
    const val REQUEST_ID_PARAMETER = "spark.action.slot.request_id"
    const val ACTION_ID_PARAMETER = "spark.action.slot.action_id"
    const val PACK_ID_PARAMETER = "spark.action.slot.pack_id"
    const val SLOT_ID_PARAMETER = "spark.action.slot.slot_id"

    /**
     * A WeakHashMap does not keep a controller reachable through its key, so a discarded
     * controller's mailbox can be dropped without clearController. The map is not thread-safe,
     * which is why every access is under the object's monitor.
     */
    private val mailboxes =
        WeakHashMap<GraphAnimController, ActionSlotPlaybackMailbox>()
    /**
     * Insertion order is kept, so keys.first() at eviction time is the entity whose queue was
     * created earliest.
     */
    private val deferredClientRequests = linkedMapOf<UUID, ArrayDeque<ActionSlotPlaybackRequest>>()
    private val requestSequence = AtomicLong(0L)
    private const val MAX_DEFERRED_PER_ENTITY = 256
    private const val MAX_DEFERRED_ENTITIES = 1024

    @JvmStatic
    @Synchronized
    fun allocateRequestIdentity(prefix: String = "action"): ActionSlotPlaybackRequestIdentity {
        // The counter starts at 0, so the first sequence is 1, and after Long.MAX_VALUE it wraps
        // to 1. It therefore never yields 0 or a negative value, which submit rejects as
        // request_identity_invalid.
        val sequence = requestSequence.updateAndGet { value ->
            if (value == Long.MAX_VALUE) 1L else value + 1L
        }
        // A blank prefix such as "  " falls back to "action", giving ids like "action:<random
        // uuid>".
        val normalizedPrefix = prefix.trim().ifEmpty { "action" }
        return ActionSlotPlaybackRequestIdentity(
            requestId = "$normalizedPrefix:${UUID.randomUUID()}",
            sequence = sequence,
        )
    }

    @JvmStatic
    @Synchronized
    fun declareGraphSlots(controller: GraphAnimController, definition: ParallelGraphDefinition) {
        val slotIds = declaredSlotIds(definition)
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        // Replaces the declared slot set instead of adding to it. If the mailbox then reports
        // empty, its entry is removed so idle controllers are not kept in the map.
        mailbox.replaceDeclaredSlots(slotIds)
        if (mailbox.isEmpty()) {
            mailboxes.remove(controller)
        }
    }

    @JvmStatic
    fun declaredSlotIds(definition: ParallelGraphDefinition): Set<String> {
        // Only nodes whose implId is "sparkcore:action_slot" count. "slotId" is tried before
        // "slot_id", so slotId "  " with slot_id "main" yields "main". A node with neither key
        // yields nothing, and duplicate ids collapse into one set entry.
        return definition.nodes
            .asSequence()
            .filter { it.implId == "sparkcore:action_slot" }
            .mapNotNull { node ->
                // The first non-empty string value among the accepted slot id keys.
                sequenceOf("slotId", "slot_id")
                    .mapNotNull { key -> node.defaultParams[key]?.value as? JsonPrimitive }
                    .filter(JsonPrimitive::isString)
                    .map { value -> value.asString.trim() }
                    .firstOrNull { it.isNotEmpty() }
            }
            .toSet()
    }

    @JvmStatic
    @Synchronized
    fun clearController(controller: GraphAnimController) {
        mailboxes.remove(controller)
    }

    @JvmStatic
    @Synchronized
    fun registerReceiver(controller: GraphAnimController, slotId: String) {
        val normalizedSlotId = slotId.trim()
        // Blank slot ids are ignored, so no mailbox is created for them.
        if (normalizedSlotId.isEmpty()) return
        mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }.register(normalizedSlotId)
    }

    @JvmStatic
    @Synchronized
    fun unregisterReceiver(controller: GraphAnimController, slotId: String) {
        // Unlike registration, this never creates a mailbox.
        val mailbox = mailboxes[controller] ?: return
        mailbox.unregister(slotId.trim())
        if (mailbox.isEmpty()) mailboxes.remove(controller)
    }

    @JvmStatic
    @Synchronized
    fun poll(controller: GraphAnimController, slotId: String): ActionSlotPlaybackRequest? {
        // Returns null when the controller has no mailbox as well as when the slot has nothing
        // queued.
        return mailboxes[controller]?.poll(slotId.trim())
    }

    @JvmStatic
    @Synchronized
    fun hasPendingAction(
        controller: GraphAnimController,
        packId: String,
        actionId: String,
    ): Boolean {
        val mailbox = mailboxes[controller] ?: return false
        // Uses the same pack normalization as submit, so a blank pack matches requests stored
        // under "default".
        return mailbox.hasPendingAction(packId.trim().ifEmpty { "default" }, actionId.trim())
    }

    @JvmStatic
    @Synchronized
    fun acceptRemote(
        entityId: UUID,
        controller: GraphAnimController?,
        request: ActionSlotPlaybackRequest,
    ) {
        // With a controller, the request goes straight into its mailbox. Neither a slot
        // declaration nor the pending-action and capacity checks of submitLocal are applied here.
        if (controller != null) {
            mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }.enqueue(request)
            return
        }
        // When this entity is new and 1024 entities already have queues, the oldest entity's whole
        // queue is discarded to make room.
        if (entityId !in deferredClientRequests && deferredClientRequests.size >= MAX_DEFERRED_ENTITIES) {
            deferredClientRequests.remove(deferredClientRequests.keys.first())
        }
        val queue = deferredClientRequests.getOrPut(entityId) { ArrayDeque() }
        // Once an entity holds 256 deferred requests, later ones are dropped and earlier ones are
        // kept.
        if (queue.size < MAX_DEFERRED_PER_ENTITY) queue.addLast(request)
    }

    @JvmStatic
    @Synchronized
    fun cancelRemote(
        entityId: UUID,
        controller: GraphAnimController?,
        requestId: String,
    ): Boolean {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) return false
        // Both the live mailbox and the deferred queue are searched, and the result is true if
        // either one removed a request.
        var removed = controller?.let { mailboxes[it]?.cancelPending(normalizedRequestId) == true } ?: false
        val deferred = deferredClientRequests[entityId]
        if (deferred?.removeIf { it.requestId.trim() == normalizedRequestId } == true) removed = true
        // Removing the emptied queue keeps it from counting toward the 1024-entity cap.
        if (deferred?.isEmpty() == true) deferredClientRequests.remove(entityId)
        return removed
    }

    @JvmStatic
    @Synchronized
    fun attachDeferredClientRequests(entityId: UUID, controller: GraphAnimController) {
        // Removing the queue first means each deferred request is moved exactly once. removeFirst
        // keeps the order in which the requests arrived.
        val deferred = deferredClientRequests.remove(entityId) ?: return
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        while (deferred.isNotEmpty()) mailbox.enqueue(deferred.removeFirst())
    }

    @JvmStatic
    @JvmOverloads
    fun submit(
        controller: GraphAnimController,
        actionId: String,
        packId: String,
        slotId: String,
        startingSectionName: String = "",
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null,
        rejectPendingSameAction: Boolean = false,
        eventPayload: ActionEventPayload? = null,
        syncBeforePlayback: Boolean = false,
    ): ActionSlotPlaybackSubmission {
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, reason = "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, reason = "slot_id_empty")
        }
        // A caller-supplied identity must look like one from allocateRequestIdentity, with a
        // non-blank id and a positive sequence.
        if (requestIdentity != null && (requestIdentity.requestId.isBlank() || requestIdentity.sequence <= 0L)) {
            return ActionSlotPlaybackSubmission(false, reason = "request_identity_invalid")
        }
        // The field count is checked before normalization, so a payload with 65 fields is rejected
        // even if normalizing would shrink it.
        if (eventPayload != null && eventPayload.fields.size > 64) {
            return ActionSlotPlaybackSubmission(false, reason = "event_fields_too_many")
        }
        val normalizedEventPayload = eventPayload?.normalized()
        normalizedEventPayload?.validationError()?.let { error ->
            return ActionSlotPlaybackSubmission(false, reason = error)
        }
        // A load that fails reports action_load_failed, while a load that succeeds with null
        // reports action_not_found.
        val targetAsset = ActionAssetStorage(normalizedPackId).readOfficial(normalizedActionId).getOrElse { error ->
            return ActionSlotPlaybackSubmission(false, reason = "action_load_failed")
        } ?: return ActionSlotPlaybackSubmission(false, reason = "action_not_found")
        validateLoadedActionSlotPlaybackTarget(targetAsset, normalizedStartingSectionName)?.let { error ->
            return ActionSlotPlaybackSubmission(false, reason = error)
        }
        // The resolved map is stored on the request. A failure's message becomes the reason when
        // it is non-blank.
        val resolvedSegmentAnimations = ActionReactionTableRuntime.resolve(
            asset = targetAsset,
            fields = normalizedEventPayload?.fields.orEmpty(),
            loadTable = CombatReactionTableStorage(normalizedPackId)::readOfficial,
        ).getOrElse { error ->
            return ActionSlotPlaybackSubmission(false, reason = error.message?.takeIf { it.isNotBlank() } ?: "reaction_table_resolve_failed")
        }
        // The mailbox is checked only here, after loading. This makes the slot checks and the
        // enqueue one atomic step against concurrent register, cancel or poll calls.
        return synchronized(this) {
            submitLocal(
                controller = controller,
                actionId = normalizedActionId,
                packId = normalizedPackId,
                slotId = normalizedSlotId,
                startingSectionName = normalizedStartingSectionName,
                requestIdentity = requestIdentity,
                rejectPendingSameAction = rejectPendingSameAction,
                eventPayload = normalizedEventPayload,
                resolvedSegmentAnimations = resolvedSegmentAnimations,
                syncBeforePlayback = syncBeforePlayback,
            )
        }
    }

    private fun submitLocal(
        controller: GraphAnimController,
        actionId: String,
        packId: String,
        slotId: String,
        startingSectionName: String,
        requestIdentity: ActionSlotPlaybackRequestIdentity?,
        rejectPendingSameAction: Boolean,
        eventPayload: ActionEventPayload?,
        resolvedSegmentAnimations: Map<UUID, String>,
        syncBeforePlayback: Boolean,
    ): ActionSlotPlaybackSubmission {
        // Normalizing again gives the same values for already-normalized arguments, so this is a
        // no-op when called from submit.
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, reason = "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, reason = "slot_id_empty")
        }

        // A missing mailbox and an undeclared slot both give the same reason.
        val mailbox = mailboxes[controller]
            ?: return ActionSlotPlaybackSubmission(false, reason = "slot_receiver_missing")
        if (!mailbox.hasSlot(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(false, reason = "slot_receiver_missing")
        }
        // The duplicate check runs before the capacity check. A full slot that already holds the
        // same action therefore reports action_already_pending when rejection is requested.
        if (rejectPendingSameAction && mailbox.hasPendingAction(normalizedPackId, normalizedActionId)) {
            return ActionSlotPlaybackSubmission(false, reason = "action_already_pending")
        }
        if (!mailbox.canEnqueue(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(false, reason = "slot_queue_full")
        }

        // An identity is allocated only after every check passes, so rejected submissions use up
        // no sequence numbers. The call re-enters the same monitor, which is allowed.
        val identity = requestIdentity ?: allocateRequestIdentity()
        val request = ActionSlotPlaybackRequest(
            requestId = identity.requestId,
            actionId = normalizedActionId,
            packId = normalizedPackId,
            slotId = normalizedSlotId,
            sequence = identity.sequence,
            startingSectionName = normalizedStartingSectionName,
            eventPayload = eventPayload,
            resolvedSegmentAnimations = resolvedSegmentAnimations,
            syncBeforePlayback = syncBeforePlayback,
        )

        // Mirror the latest request into graph parameters.
        controller.setGraphParameter(ACTION_ID_PARAMETER, normalizedActionId)
        // The graph parameters are written before the enqueue, and each accepted submission
        // overwrites the previous values.
        controller.setGraphParameter(PACK_ID_PARAMETER, normalizedPackId)
        controller.setGraphParameter(SLOT_ID_PARAMETER, normalizedSlotId)
        controller.setGraphParameter(REQUEST_ID_PARAMETER, request.requestId)
        mailbox.enqueue(request)
        return ActionSlotPlaybackSubmission(
            accepted = true,
            requestId = request.requestId,
            request = request,
        )
    }
}

/**
 * Applies the same pack and action normalization as submit. Exceptions from loadAction and failed
 * Results both map to action_load_failed. A successfully loaded asset is checked for the starting
 * section.
 */
fun validateActionSlotPlaybackTarget(
    actionId: String,
    packId: String,
    startingSectionName: String,
    loadAction: (packId: String, actionId: String) -> Result<ActionAsset>,
): String? {
    val asset = runCatching {
        loadAction(packId.trim().ifEmpty { "default" }, actionId.trim()).getOrThrow()
    }.getOrElse {
        return "action_load_failed"
    } ?: return "action_not_found"

    return validateLoadedActionSlotPlaybackTarget(asset, startingSectionName)
}

/**
 * Returns null when the target is acceptable, otherwise an error reason.
 */
internal fun validateLoadedActionSlotPlaybackTarget(
    asset: ActionAsset,
    startingSectionName: String,
): String? {
    val requestedSection = startingSectionName.trim()
    // An empty or blank section name is always accepted.
    if (requestedSection.isEmpty()) return null
    val normalizedSection = ActionSectionMarkers.normalizeName(requestedSection)
    // Both sides go through ActionSectionMarkers.normalizeName, and only markers it classifies as
    // sections are compared. So a request matches any section whose name normalizes to the same
    // value.
    val existing = asset.markers.any { marker ->
        ActionSectionMarkers.isSection(marker) &&
            ActionSectionMarkers.normalizeName(marker.name) == normalizedSection
    }
    return if (existing) null else "starting_section_not_found"
}
