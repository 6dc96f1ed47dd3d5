/*
 * An animation graph node that plays action requests addressed to one configured slot and blends
 * their poses through a slot runtime. onInitialize registers the node as the receiver for its slot
 * on the graph controller. Each onUpdate polls at most one request, then authorizes, accepts and
 * prepares it, and either restarts playback or rolls back to the previous request and reports the
 * failure. Evaluation reads an ActionPoseBundle and lets its incoming instance replace the slot's
 * current one in ActionSlotRuntime; the ids involved are tracked in ownedInstanceIds so they can
 * be removed when retired, when the node goes inactive or when it is destroyed.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.velvatec.action.graph.composition.ActionSlotPoseComposer
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.support.collectInvalidActionSlotInstanceIds
import cn.velvatec.action.graph.support.neutralizeInvalidActionSlotOutput
import cn.velvatec.action.graph.support.resolveActionSlotRuntimeGroupId
import cn.velvatec.action.input.ActionInputPredictionRuntime
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.ActionSlotRuntime
import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestCancelSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.npc.network.action.S2CActionMappedInputResultPayload
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipExternalBinding
import com.google.gson.JsonPrimitive
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.UUID

class ActionSlotNode : ActionSlotPlaybackSampler() {

    private val slotLogger = LoggerFactory.getLogger(ActionSlotNode::class.java)

    /**
     * Read once in onInitialize from the slotId or slot_id parameter and trimmed; it keys
     * registration, polling, unregistering and runtime.replace.
     */
    private var configuredSlotId: String = ""
    /**
     * While false, updates only accumulate contributions and resolveExternalBinding returns null;
     * reset when the node goes inactive.
     */
    private var hasAcceptedRequest = false
    /**
     * Held weakly; once the controller is gone, onUpdate polls nothing and onDestroy skips
     * unregistering.
     */
    private var controllerReference: WeakReference<GraphAnimController>? = null
    private var runtimeOwnerReference: WeakReference<Any>? = null
    private var runtimeConfiguration: ActionSlotConfiguration? = null
    private var slotRuntime: ActionSlotRuntime? = null
    /**
     * Insertion-ordered ids of the incoming and outgoing instances the runtime accepted;
     * releaseSlotRuntime removes whatever is still here from the owner.
     */
    private val ownedInstanceIds = linkedSetOf<PlaybackInstanceId>()

    // Set while onUpdateEvaluate delegates to super, so onEvaluate skips slot composition.
    private var slotUpdateEvaluationDelegating = false

    /**
     * Without a graph controller, controllerReference stays null and no request is ever polled.
     */
    override fun onInitialize(context: GraphContext) {
        configuredSlotId = literalString("slotId", "slot_id").trim()
        super.onInitialize(context)
        val controller = context.animController.graphAnimController ?: return
        controllerReference = WeakReference(controller)
        ActionSlotPlaybackRequests.registerReceiver(controller, configuredSlotId)
        // Only on the client, and only for entity holders, are requests deferred under the
        // entity's UUID attached to this controller.
        if (context.animatable.animLevel?.isClientSide == true) {
            val holder = context.animatable.animatable as? Entity ?: return
            ActionSlotPlaybackRequests.attachDeferredClientRequests(holder.uuid, controller)
        }
    }

    /**
     * Every path ends the same way: forward the isolated context to super if a request has been
     * accepted, otherwise only accumulate its contribution.
     */
    override fun onUpdate(context: UpdateContext) {
        val playbackContext = isolateActionSlotPlaybackContext(context)
        val request = controllerReference
            ?.get()
            ?.let { controller -> ActionSlotPlaybackRequests.poll(controller, configuredSlotId) }
        if (request != null) {
            val graphContext = context.graphContext
            val holder = graphContext?.animatable?.animatable
            val entity = holder as? Entity
            val side = when (graphContext?.animatable?.animLevel?.isClientSide) {
                true -> "CLIENT"
                false -> "SERVER"
                null -> "UNKNOWN"
            }
            // A request matching the active one is not restarted; the update goes on as if nothing
            // was polled.
            if (matchesActiveSlotRequest(request)) {
                if (hasAcceptedRequest) {
                    super.onUpdate(playbackContext)
                } else {
                    accumulateUpdateContribution(playbackContext)
                }
                return
            }
            // Authorization runs only when a graph context exists; isServerSide is true only when
            // the level is known to be server side. A rejection keeps the current request and
            // reports "preparation_rejected".
            if (
                graphContext != null &&
                !authorizeSlotRequest(
                    request = request,
                    holder = graphContext.animatable.animatable,
                    isServerSide = graphContext.animatable.animLevel?.isClientSide == false,
                )
            ) {
                reportRequestFailure(graphContext.animatable.animatable, request, "preparation_rejected")
                if (hasAcceptedRequest) {
                    super.onUpdate(playbackContext)
                } else {
                    accumulateUpdateContribution(playbackContext)
                }
                return
            }
            // acceptSlotRequest returns the request it replaced, so wasAccepted and
            // previousRequest let both rollbacks below restore the exact prior state.
            val wasAccepted = hasAcceptedRequest
            val previousRequest = acceptSlotRequest(request)
            hasAcceptedRequest = true
            // With no graph context the request counts as not prepared and falls through to the
            // rollback.
            val prepared = graphContext != null && prepareAcceptedSlotRequest(graphContext, previousRequest)
            if (prepared) {
                // The restart is tagged with source "action_slot:<slot id>" and the request's
                // sequence.
                super.onUpdate(
                    playbackContext.withPlaybackRestart(
                        restart = true,
                        requestIdentity = PlaybackRequestIdentity(
                            source = "action_slot:$configuredSlotId",
                            sequence = request.sequence,
                        ),
                    ),
                )
                // Execution can still be rejected inside the restarted update; the request is then
                // reported, the previous one restored, and the update replayed without a restart.
                if (consumeSlotRequestExecutionRejected()) {
                    reportRequestFailure(graphContext.animatable.animatable, request, "execution_rejected")
                    restoreAcceptedSlotRequest(previousRequest)
                    hasAcceptedRequest = wasAccepted
                    if (wasAccepted) {
                        super.onUpdate(playbackContext)
                    } else {
                        accumulateUpdateContribution(playbackContext)
                    }
                } else if (side == "SERVER" && !request.syncBeforePlayback && entity != null) {
                    // A request not synced before playback reaches the tracking clients once the
                    // server plays it.
                    ActionSlotPlaybackRequestSyncPayload.send(entity, request)
                }
                return
            }
            // Preparation failed: restore the previous request and accepted flag, then report
            // "preparation_failed".
            restoreAcceptedSlotRequest(previousRequest)
            hasAcceptedRequest = wasAccepted
            slotLogger.error(
                "Action slot request preparation failed: side={} entity={} slot={} action={}",
                side,
                entity?.stringUUID ?: "non_entity",
                configuredSlotId,
                request.actionId,
            )
            reportRequestFailure(graphContext?.animatable?.animatable, request, "preparation_failed")
            if (wasAccepted) {
                super.onUpdate(playbackContext)
            } else {
                accumulateUpdateContribution(playbackContext)
            }
            return
        }
        if (hasAcceptedRequest) {
            super.onUpdate(playbackContext)
        } else {
            accumulateUpdateContribution(playbackContext)
        }
    }

    /**
     * Discards the predicted input under the request id, sends a cancel only for requests synced
     * before playback, and sends an execution-rejected result carrying the reason. The owner may
     * be null or not an entity.
     */
    private fun reportRequestFailure(
        owner: Any?,
        request: ActionSlotPlaybackRequest,
        reason: String,
    ) {
        ActionInputPredictionRuntime.discard(owner, request.requestId)
        if (request.syncBeforePlayback) {
            ActionSlotPlaybackRequestCancelSyncPayload.send(owner as? Entity, request.requestId)
        }
        S2CActionMappedInputResultPayload.sendExecutionRejected(owner, request, reason)
    }

    /**
     * No clip binding is resolved until a request has been accepted.
     */
    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        return if (hasAcceptedRequest) super.resolveExternalBinding(context) else null
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val output = super.onEvaluate(context)
        if (slotUpdateEvaluationDelegating) return output
        return composeSlotOutput(output, context)
    }

    /**
     * The finally block resets the flag even if super throws, so later onEvaluate calls compose
     * again; composition then runs once on the returned output.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        slotUpdateEvaluationDelegating = true
        val output = try {
            super.onUpdateEvaluate(context, updateContext)
        } finally {
            slotUpdateEvaluationDelegating = false
        }
        return composeSlotOutput(output, context)
    }

    /**
     * Three invalid cases retire the involved instances and return neutralized output: the output
     * is not an ActionPoseBundle, the incoming instance id is not a UUID, or the resolved group is
     * blank or unknown to the configuration.
     */
    private fun composeSlotOutput(output: NodeOutput, context: GraphContext): NodeOutput {
        val bundle = output.anyValue as? ActionPoseBundle ?: run {
            retireInvalidSlotInstances(
                context = context,
                incoming = ActiveAnimationData.fromAny(output.anyValue),
                sampleIds = emptyList(),
            )
            return neutralizeInvalidActionSlotOutput(output)
        }
        val incomingInstance = parsePlaybackInstanceId(bundle.incoming.playbackInstanceId)
        if (incomingInstance == null) {
            retireInvalidSlotInstances(
                context = context,
                incoming = bundle.incoming,
                sampleIds = bundle.samples.map { sample -> sample.playbackInstanceId },
            )
            return neutralizeInvalidActionSlotOutput(output, bundle.incoming)
        }
        val owner = context.animatable.animatable ?: context.animatable
        // This configuration is compared by equality with runtimeConfiguration, which decides
        // whether ensureSlotRuntime rebuilds the runtime.
        val configuration = context.graphDefinition.actionSlots.withStandaloneSlots(listOf(configuredSlotId))
        val runtime = ensureSlotRuntime(owner, configuration)
        val groupId = resolveActionSlotRuntimeGroupId(configuration, bundle.incoming)
        if (groupId.isBlank() || configuration.group(groupId) == null) {
            retireInvalidSlotInstances(
                context = context,
                incoming = bundle.incoming,
                sampleIds = bundle.samples.map { sample -> sample.playbackInstanceId },
            )
            return neutralizeInvalidActionSlotOutput(output, bundle.incoming)
        }
        // A copy is made only when the group id differs, so a matching bundle keeps its own
        // object.
        val normalizedIncoming = if (bundle.incoming.actionSlotGroupId == groupId) {
            bundle.incoming
        } else {
            bundle.incoming.copy(actionSlotGroupId = groupId)
        }
        // On acceptance, outgoing instances get notifications stopped but stay registered; only
        // ids the runtime reports as retired are removed.
        val replacement = runtime.replace(configuredSlotId, incomingInstance)
        if (replacement.accepted) {
            ownedInstanceIds.add(incomingInstance)
            ownedInstanceIds.addAll(replacement.outgoingInstanceIds)
            replacement.outgoingInstanceIds.forEach { outgoingInstance ->
                PlaybackInstanceManager.stopActionNotifications(owner, outgoingInstance)
            }
            retireInstances(owner, replacement.retiredInstanceIds)
        }
        // The incoming playback counts as finished when terminal and its weight is at or below
        // 1e-4, e.g. 0.00005 finishes while 0.001 does not.
        val terminalIncomingCompleted = isTerminalActionSlotPlayback(normalizedIncoming)
            && normalizedIncoming.weight <= WEIGHT_EPSILON
        if (terminalIncomingCompleted) {
            // Completing it retires the outgoing instances the runtime hands back, then the
            // incoming instance itself.
            val completion = runtime.complete(incomingInstance)
            retireInstances(owner, completion?.retiredOutgoingInstanceIds.orEmpty())
            retireInstances(owner, setOf(incomingInstance))
            return neutralizeInvalidActionSlotOutput(output, normalizedIncoming)
        }
        // Samples are keyed by instance id string; the incoming instance's own output is added
        // only when the bundle holds no sample under its UUID string.
        val samplesByInstance = LinkedHashMap<String, NodeOutput>()
        bundle.samples.forEach { sample -> samplesByInstance[sample.playbackInstanceId] = sample.output }
        samplesByInstance.putIfAbsent(incomingInstance.value.toString(), output)
        // Weights are widened from float to double for the runtime; instances it reports as
        // retired are removed before the pose is composed.
        val evaluation = runtime.evaluate(
            groupId = groupId,
            incomingWeight = normalizedIncoming.weight.toDouble(),
            incomingBoneWeights = normalizedIncoming.boneBlendWeights.mapValues { (_, weight) -> weight.toDouble() },
        )
        retireInstances(owner, evaluation.retiredInstanceIds)
        return ActionSlotPoseComposer.compose(groupId, normalizedIncoming, evaluation, samplesByInstance)
    }

    /**
     * Going inactive forgets the accepted request and releases the runtime, removing every owned
     * instance from its owner.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        super.onPostUpdateInactive(context)
        hasAcceptedRequest = false
        clearAcceptedSlotRequest()
        releaseSlotRuntime()
    }

    /**
     * Unregistering happens only while the controller is still reachable.
     */
    override fun onDestroy() {
        controllerReference?.get()?.let { controller ->
            ActionSlotPlaybackRequests.unregisterReceiver(controller, configuredSlotId)
        }
        clearAcceptedSlotRequest()
        releaseSlotRuntime()
        super.onDestroy()
    }

    /**
     * The runtime is rebuilt when the owner differs by identity, the configuration differs by
     * equality, or none exists; rebuilding first releases the old one, removing its owned
     * instances from the old owner.
     */
    private fun ensureSlotRuntime(
        owner: Any,
        configuration: ActionSlotConfiguration,
    ): ActionSlotRuntime {
        if (
            runtimeOwnerReference?.get() !== owner ||
            runtimeConfiguration != configuration ||
            slotRuntime == null
        ) {
            releaseSlotRuntime()
            runtimeOwnerReference = WeakReference(owner)
            runtimeConfiguration = configuration
            slotRuntime = ActionSlotRuntime(configuration)
        }
        return requireNotNull(slotRuntime)
    }

    /**
     * Unlike retireInvalidSlotInstances, this does not stop notifications and does not complete
     * the instance in the runtime.
     */
    private fun retireInstances(
        owner: Any,
        instanceIds: Collection<PlaybackInstanceId>,
    ) {
        instanceIds.forEach { instanceId ->
            slotLogger.info(
                "[ActionLifecycleTrace] event=retire_slot_instance slot={} instance={}",
                configuredSlotId,
                instanceId.value,
            )
            PlaybackInstanceManager.removeAction(owner, instanceId)
            ownedInstanceIds.remove(instanceId)
            clearRetiredSlotPlaybackBinding(instanceId)
        }
    }

    /**
     * Works breadth-first: completing an instance can yield further outgoing ids, which are
     * queued; the retired set skips duplicates, so each id is handled once and the loop ends.
     * Without a runtime only the initial ids are retired.
     */
    private fun retireInvalidSlotInstances(
        context: GraphContext,
        incoming: ActiveAnimationData?,
        sampleIds: Iterable<String>,
    ) {
        val owner = context.animatable.animatable ?: context.animatable
        val pending = ArrayDeque(collectInvalidActionSlotInstanceIds(incoming, sampleIds))
        val retired = linkedSetOf<PlaybackInstanceId>()
        while (pending.isNotEmpty()) {
            val instanceId = pending.removeFirst()
            if (!retired.add(instanceId)) continue
            val completion = slotRuntime?.complete(instanceId)
            completion?.retiredOutgoingInstanceIds?.let(pending::addAll)
            slotLogger.warn(
                "[ActionLifecycleTrace] event=retire_invalid_slot_instance slot={} instance={} incoming_instance={} sample_count={}",
                configuredSlotId,
                instanceId.value,
                incoming?.playbackInstanceId.orEmpty(),
                sampleIds.count(),
            )
            PlaybackInstanceManager.stopActionNotifications(owner, instanceId)
            PlaybackInstanceManager.removeAction(owner, instanceId)
            ownedInstanceIds.remove(instanceId)
            clearRetiredSlotPlaybackBinding(instanceId)
        }
    }

    /**
     * Instances are removed only if the owner is still reachable, but ownership and runtime state
     * are cleared either way.
     */
    private fun releaseSlotRuntime() {
        val owner = runtimeOwnerReference?.get()
        if (owner != null) {
            ownedInstanceIds.toList().forEach { instanceId ->
                PlaybackInstanceManager.removeAction(owner, instanceId)
                clearRetiredSlotPlaybackBinding(instanceId)
            }
        }
        ownedInstanceIds.clear()
        slotRuntime = null
        runtimeConfiguration = null
        runtimeOwnerReference = null
    }

    /**
     * Surrounding whitespace is trimmed; any string that UUID.fromString rejects yields null
     * instead of throwing.
     */
    private fun parsePlaybackInstanceId(raw: String): PlaybackInstanceId? {
        return runCatching { PlaybackInstanceId(UUID.fromString(raw.trim())) }
            .getOrNull()
    }

    /**
     * Returns the first non-blank value among the given parameter names, unwrapping JSON
     * primitives and using toString for other values; empty when none qualifies.
     */
    private fun literalString(vararg names: String): String {
        return names.asSequence()
            .mapNotNull { definition.defaultParams[it]?.value }
            .map { value -> if (value is JsonPrimitive) value.asString else value.toString() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    private companion object {
        /**
         * Weight threshold at or below which a terminal incoming playback is treated as finished.
         */
        private const val WEIGHT_EPSILON = 1.0e-4f
    }
}
