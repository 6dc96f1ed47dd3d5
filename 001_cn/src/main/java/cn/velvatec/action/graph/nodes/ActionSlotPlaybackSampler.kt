package cn.velvatec.action.graph.nodes

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipExternalBinding
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipNode
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.input.ActionInputRouteTarget
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.data.ActionPoseSample
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.ActionDispatchOperation
import cn.velvatec.action.runtime.ActionDispatchPhase
import cn.velvatec.action.runtime.ActionDispatchRequest
import cn.velvatec.action.runtime.ActionPlaybackControlAcceptance
import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionPlaybackControlSnapshot
import cn.velvatec.action.runtime.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.ActionPlaybackSession
import cn.velvatec.action.runtime.ActionPlaybackStatus
import cn.velvatec.action.runtime.ActionReactionTableRuntime
import cn.velvatec.action.runtime.ActionScheduler
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.storage.action.ActionAssetStorage
import net.minecraft.world.entity.Entity

/**
 * Plays the actions an action slot accepts. An accepted request loads its action, lays out its
 * clips on the timeline and starts an action playback (PlaybackInstanceManager); each update
 * advances that playback and points the clip sampler at the clip and clip time under its cursor.
 * The evaluated output carries the slot's playback state and the pose sampled for the playing
 * instance as an [ActionPoseBundle].
 */
open class ActionSlotPlaybackSampler : ClipNode() {
    private class Playback(
        val owner: Any,
        val request: ActionSlotPlaybackRequest,
        val instanceId: PlaybackInstanceId,
        val session: ActionPlaybackSession,
        val sequence: ActionAnimationSequence,
    ) {
        var control: ActionPlaybackControlTarget? = null
    }

    private var acceptedRequest: ActionSlotPlaybackRequest? = null
    private var playback: Playback? = null
    private var executionRejected = false

    /**
     * Playback time comes from the action playback, not from the clip's own clock.
     */
    override fun controlsPlaybackSamplingExternally(): Boolean = playback != null

    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? =
        playback?.let { current -> ClipExternalBinding(current.sequence.sampleAt(current.session.snapshot().position).segment.animationName) }

    /**
     * The slot's update weight and restart flags belong to the slot, not to the upstream graph.
     */
    protected fun isolateActionSlotPlaybackContext(context: UpdateContext): UpdateContext =
        context.copy(weight = 1.0f, playbackRestart = false, playbackRequestIdentity = null)

    protected fun matchesActiveSlotRequest(request: ActionSlotPlaybackRequest): Boolean {
        val active = acceptedRequest ?: return false
        return request.requestId.isNotBlank() && request.requestId == active.requestId && request.sequence == active.sequence
    }

    /**
     * Asks the scheduler whether the action may start on [holder]; an action that cannot be loaded
     * is refused.
     */
    protected fun authorizeSlotRequest(request: ActionSlotPlaybackRequest, holder: Any?, isServerSide: Boolean): Boolean {
        val asset = loadAsset(request) ?: return false
        return ActionScheduler.evaluate(
            ActionDispatchRequest(
                operation = if (playback != null) ActionDispatchOperation.ACTION_REPLACE else ActionDispatchOperation.ACTION_START,
                phase = ActionDispatchPhase.PREPARATION,
                owner = holder,
                packId = request.packId,
                actionId = request.actionId,
                slotId = request.slotId,
                targetSectionName = request.startingSectionName,
                requestId = request.requestId,
                requestSequence = request.sequence,
                authoritative = isServerSide,
                tagRules = asset.tagRules,
            ),
        ).accepted
    }

    /**
     * Makes [request] the accepted one; returns the request accepted before.
     */
    protected fun acceptSlotRequest(request: ActionSlotPlaybackRequest): ActionSlotPlaybackRequest? =
        acceptedRequest.also {
            acceptedRequest = request
            executionRejected = false
        }

    protected fun restoreAcceptedSlotRequest(previous: ActionSlotPlaybackRequest?) {
        acceptedRequest = previous
    }

    protected fun clearAcceptedSlotRequest() {
        acceptedRequest = null
        playback = null
    }

    /**
     * Starts the playback of the accepted request; false (and nothing started) when its action or
     * one of its clips cannot be found.
     */
    protected fun prepareAcceptedSlotRequest(context: GraphContext, previous: ActionSlotPlaybackRequest?): Boolean {
        val request = acceptedRequest ?: return false
        val owner = context.animatable.animatable ?: context.animatable
        val asset = loadAsset(request) ?: return false
        val animations = context.modelController.model?.index?.let(OAnimationSet::getLoaded) ?: return false
        val sequence = ActionAnimationSequence.resolve(asset.segments) { name ->
            animations.getAnimation(name)?.animationLength?.toDouble()
        }.getOrNull() ?: return false
        val started = runCatching {
            PlaybackInstanceManager.start(
                owner = owner,
                packId = request.packId,
                asset = asset,
                slotId = request.slotId,
                animationLength = sequence.length,
                animationSequence = sequence,
                startingSectionName = request.startingSectionName,
                requestId = request.requestId,
            )
        }.getOrNull() ?: return false
        if (started.session.snapshot().status != ActionPlaybackStatus.PLAYING) {
            PlaybackInstanceManager.removeAction(owner, started.instanceId)
            executionRejected = true
            return true
        }
        val playing = Playback(owner, request, started.instanceId, started.session, sequence)
        playback = playing
        // Section jumps and next-section overrides (ActionPlaybackControlCenter) reach this
        // playback through its control target; this node is the target's source.
        playing.control = controlTarget(playing, authoritative = context.animatable.animLevel?.isClientSide == false)
        ActionPlaybackControlCenter.register(owner, this, playing.control!!)
        return true
    }

    private fun controlTarget(playing: Playback, authoritative: Boolean): ActionPlaybackControlTarget {
        val session = playing.session
        return ActionPlaybackControlTarget(
            snapshot = {
                val snapshot = session.snapshot()
                ActionPlaybackControlSnapshot(
                    packId = playing.request.packId,
                    actionId = session.asset.id,
                    requestSequence = playing.request.sequence,
                    requestToken = playing.request.requestId,
                    authoritative = authoritative,
                    status = snapshot.status,
                    position = snapshot.position,
                    animationLength = snapshot.animationLength,
                    sectionTimesByName = session.sectionTimesByName().mapKeys { it.key.trim().lowercase() },
                    currentSectionName = session.currentSectionName(),
                    slotId = playing.request.slotId,
                )
            },
            jumpToTime = { _, target ->
                val previous = session.snapshot().position
                ActionPlaybackControlAcceptance(previous, session.jumpWithinAction(target).snapshot.position)
            },
            setNextSection = { _, source, next -> session.setNextSection(source, next) },
        )
    }

    /**
     * True once after a started playback was refused while it began.
     */
    protected fun consumeSlotRequestExecutionRejected(): Boolean = executionRejected.also { executionRejected = false }

    protected fun clearRetiredSlotPlaybackBinding(instanceId: PlaybackInstanceId) {
        if (playback?.instanceId == instanceId) playback = null
    }

    override fun onUpdate(context: UpdateContext) {
        val current = playback
        val graphContext = context.graphContext
        if (current != null && graphContext != null) {
            val step = PlaybackInstanceManager.advance(current.owner, current.instanceId, context.animationDeltaTime.toDouble())
            if (step == null) {
                playback = null
            } else {
                val sample = current.sequence.sampleAt(step.snapshot.position)
                bindExternalAnimationSample(
                    graphContext,
                    ClipExternalBinding(sample.segment.animationName),
                    current.request.requestId,
                    sample.localTime,
                    sample.holdingTail,
                )
                fireBufferedInputRoute(current, graphContext)
            }
        }
        super.onUpdate(context)
    }

    /**
     * Fires the route of an input buffered by the owner's open input windows once its routing
     * window is reached: a section route jumps the routed playback, an action route submits its
     * action to the route's slot (or the routed playback's slot).
     */
    private fun fireBufferedInputRoute(current: Playback, context: GraphContext) {
        val owner = current.owner as? Entity ?: return
        val controller = context.animController.graphAnimController ?: return
        val (instance, decision) = PlaybackInstanceManager.consumeInputRoute(owner, current.instanceId, owner.level().gameTime) ?: return
        if (decision.route.target == ActionInputRouteTarget.INTERNAL_SECTION) {
            ActionPlaybackControlCenter.jumpToSectionInSlot(owner, instance.packId, instance.asset.id, instance.slotId, decision.route.targetSection)
        } else {
            submitActionInputRoute(decision.route, instance.slotId) { target ->
                ActionSlotPlaybackRequests.submit(controller, target.actionId, target.packId, target.slotId, target.startingSectionName)
            }
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val output = super.onEvaluate(context)
        val current = playback ?: return output
        val snapshot = current.session.snapshot()
        val length = snapshot.animationLength
        val incoming = ActiveAnimationData(
            active = true,
            started = true,
            finished = snapshot.status == ActionPlaybackStatus.COMPLETED,
            sequence = current.request.sequence,
            name = current.sequence.sampleAt(snapshot.position).segment.animationName,
            source = "action_slot",
            actionId = current.session.asset.id,
            token = current.request.requestId,
            weight = current.session.asset.blend.sample(snapshot.position, length).toFloat(),
            elapsed = snapshot.position.toFloat(),
            remaining = (length - snapshot.position).coerceAtLeast(0.0).toFloat(),
            progress = if (length > 0.0) (snapshot.position / length).toFloat() else 1f,
            playbackMode = ActiveAnimationData.PLAYBACK_MODE_ONCE,
            phase = ActiveAnimationData.PHASE_PLAYING,
            actionSlotId = current.request.slotId,
            terminalRemaining = snapshot.terminalRemaining?.toFloat(),
            playbackInstanceId = current.instanceId.toString(),
        )
        return output.copy(anyValue = ActionPoseBundle(incoming, listOf(ActionPoseSample(current.instanceId.toString(), output))))
    }

    private fun loadAsset(request: ActionSlotPlaybackRequest): ActionAsset? {
        val asset = ActionAssetStorage(request.packId).readOfficial(request.actionId).getOrNull() ?: return null
        return ActionReactionTableRuntime.applyResolved(asset, request.resolvedSegmentAnimations).getOrNull()
    }
}

/**
 * A slot playback is terminal once it finished or was ended for a reason.
 */
internal fun isTerminalActionSlotPlayback(data: ActiveAnimationData): Boolean =
    data.finished || data.exitReason.isNotEmpty()
