/*
 * The protected methods split a slot request into steps. authorizeSlotRequest asks the scheduler.
 * acceptSlotRequest swaps in the new request and returns the old one for
 * restoreAcceptedSlotRequest. prepareAcceptedSlotRequest starts the playback and registers its
 * control target. Each update advances the outgoing playbacks and then the current one under one
 * frame key, and syncs the clock and root motion on fresh frames. It then rebinds the clip to the
 * sampled segment and fires due input routes before the base clip update runs. Evaluation wraps
 * the base output with the current state and the outgoing poses. All of this shares per-node
 * state: the accepted request, the current playback, the replaced ones and a one-shot rejection
 * flag.
 */
package cn.velvatec.action.graph.nodes

import cn.tallenia.spark_core.animation.anim.animInstance
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipExternalBinding
import cn.tallenia.spark_core.animation.parallel_graph.nodes.ClipNode
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.input.ActionInputRouteTarget
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.data.ActionPoseSample
import cn.velvatec.action.graph.support.rootMotionOf
import cn.velvatec.action.graph.support.toRuntimeConfig
import cn.velvatec.action.runtime.ActionAnimationSequence
import cn.velvatec.action.runtime.ActionAnimationSequenceRange
import cn.velvatec.action.runtime.ActionDispatchOperation
import cn.velvatec.action.runtime.ActionDispatchPhase
import cn.velvatec.action.runtime.ActionDispatchRequest
import cn.velvatec.action.runtime.ActionPlaybackClockAnchor
import cn.velvatec.action.runtime.ActionPlaybackClockCorrectionMode
import cn.velvatec.action.runtime.ActionPlaybackClockSynchronizer
import cn.velvatec.action.runtime.ActionPlaybackControlAcceptance
import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionPlaybackControlSnapshot
import cn.velvatec.action.runtime.ActionPlaybackControlTarget
import cn.velvatec.action.runtime.ActionPlaybackEvent
import cn.velvatec.action.runtime.ActionPlaybackFrameKey
import cn.velvatec.action.runtime.ActionPlaybackFrameSnapshot
import cn.velvatec.action.runtime.ActionPlaybackSamplingSnapshot
import cn.velvatec.action.runtime.ActionPlaybackSession
import cn.velvatec.action.runtime.ActionPlaybackSignal
import cn.velvatec.action.runtime.ActionPlaybackStatus
import cn.velvatec.action.runtime.ActionPlaybackStep
import cn.velvatec.action.runtime.ActionReactionTableRuntime
import cn.velvatec.action.runtime.ActionRootMotionFrameSnapshot
import cn.velvatec.action.runtime.ActionScheduler
import cn.velvatec.action.runtime.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.action.runtime.resolveRootMotionVisualCatchUpStart
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncStore
import cn.velvatec.action.runtime.takeRootMotionVisualCatchUpBatch
import cn.velvatec.storage.action.ActionAssetStorage
import net.minecraft.world.entity.Entity
import java.util.concurrent.atomic.AtomicLong

/**
 * Plays the actions an action slot accepts. An accepted request loads its action, lays out its
 * clips on the timeline and starts an action playback (PlaybackInstanceManager); each update
 * advances that playback and points the clip sampler at the clip and clip time under its cursor.
 * A playback replaced by a newer one keeps advancing and is sampled until the slot retires it as it
 * blends out. The server sends the playback's clock to the clients (on start, jump, loop and
 * every second), whose playback follows it. The evaluated output carries the slot's playback state
 * and one pose sample per live instance as an [ActionPoseBundle]; the playing instance's sample
 * carries the action's authored root motion.
 */
open class ActionSlotPlaybackSampler : ClipNode() {
    /**
     * Per-instance state of one started playback: the owner and request it started with, plus what
     * onUpdate, the clock sync and evaluation keep between frames.
     */
    private class Playback(
        val owner: Any,
        val request: ActionSlotPlaybackRequest,
        val instanceId: PlaybackInstanceId,
        val session: ActionPlaybackSession,
        val sequence: ActionAnimationSequence,
    ) {
        /**
         * Assigned right after construction in prepareAcceptedSlotRequest and registered with the
         * control center.
         */
        var control: ActionPlaybackControlTarget? = null
        /**
         * Latest advanceFrame result; a null here drops a replaced playback and leaves out its
         * pose.
         */
        var frame: ActionPlaybackFrameSnapshot? = null
        /**
         * Root motion of the last fresh frame; its revision rises by one per accumulation, so
         * three fresh frames give revision 3.
         */
        var rootMotion: ActionRootMotionFrameSnapshot? = null
        /**
         * Taken from a counter shared by all samplers, so clients can tell a new playback's
         * anchors from an older one's.
         */
        val clockSessionId = CLOCK_SESSIONS.incrementAndGet()
        /**
         * Server side: 0 means no anchor was sent yet, which forces the first send; it is
         * incremented before each send, so the first anchor carries revision 1.
         */
        var clockRevision = 0L
        /**
         * Game time of the last anchor sent, used for the send interval.
         */
        var clockSentTick = 0L
        /**
         * Raised on the server for each jump or loop sent; a client uses the anchor's jump target
         * only when this differs from the revision it last applied.
         */
        var discontinuityRevision = 0L
        /**
         * Pending jump landing time for the next server anchor, set by a control jump or a JUMPED
         * event and cleared once the anchor is sent.
         */
        var jumpTargetTime: Double? = null
        /**
         * Client side: the session id and discontinuity revision of the last anchor applied.
         */
        var appliedClockSessionId = 0L
        var appliedDiscontinuityRevision = 0L
        /**
         * Client-side multiplier on the frame delta, set by the clock synchronizer; 1.0 advances
         * at the local rate.
         */
        var advanceScale = 1.0
        /**
         * Client-side root-motion ranges still owed after a visual cursor correction, drained a
         * batch per fresh frame.
         */
        var catchUp: List<ActionAnimationSequenceRange> = emptyList()
    }

    /**
     * The request the slot currently accepts; it can be set while no playback exists for it yet.
     */
    private var acceptedRequest: ActionSlotPlaybackRequest? = null
    /**
     * The instance sampled as the incoming pose; while null, external sampling is off and
     * evaluation passes the base output through.
     */
    private var playback: Playback? = null
    /**
     * Replaced instances that are blending out, keyed by instance id; insertion order fixes the
     * order of the outgoing samples.
     */
    private val outgoing = LinkedHashMap<PlaybackInstanceId, Playback>()
    /**
     * One-shot flag read by consumeSlotRequestExecutionRejected; every acceptSlotRequest clears
     * it.
     */
    private var executionRejected = false

    /**
     * Playback time comes from the action playback, not from the clip's own clock.
     */
    override fun controlsPlaybackSamplingExternally(): Boolean = playback != null

    /**
     * Binds the clip to the animation of the segment under the current cursor; null when there is
     * no playback.
     */
    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? =
        playback?.let { current -> ClipExternalBinding(current.sequence.sampleAt(current.session.snapshot().position).segment.animationName) }

    /**
     * The slot's update weight and restart flags belong to the slot, not to the upstream graph.
     */
    protected fun isolateActionSlotPlaybackContext(context: UpdateContext): UpdateContext =
        context.copy(weight = 1.0f, playbackRestart = false, playbackRequestIdentity = null)

    protected fun matchesActiveSlotRequest(request: ActionSlotPlaybackRequest): Boolean {
        val active = acceptedRequest ?: return false
        // A blank request id never matches, and the sequence must match as well as the id.
        return request.requestId.isNotBlank() && request.requestId == active.requestId && request.sequence == active.sequence
    }

    /**
     * Asks the scheduler whether the action may start on [holder]; an action that cannot be loaded
     * is refused.
     */
    protected fun authorizeSlotRequest(request: ActionSlotPlaybackRequest, holder: Any?, isServerSide: Boolean): Boolean {
        val asset = loadAsset(request) ?: return false
        // The operation is ACTION_REPLACE while a playback exists and ACTION_START otherwise;
        // authoritative follows isServerSide.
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
            // also hands back the old value before these assignments run.
            acceptedRequest = request
            executionRejected = false
        }

    /**
     * Puts back the request that acceptSlotRequest returned; the current and outgoing playbacks
     * are left as they are.
     */
    protected fun restoreAcceptedSlotRequest(previous: ActionSlotPlaybackRequest?) {
        acceptedRequest = previous
    }

    /**
     * Forgets the current and all outgoing playbacks in this node only; nothing here removes them
     * from PlaybackInstanceManager or the control center.
     */
    protected fun clearAcceptedSlotRequest() {
        acceptedRequest = null
        playback = null
        outgoing.clear()
    }

    /**
     * Starts the playback of the accepted request; false (and nothing started) when its action or
     * one of its clips cannot be found.
     */
    protected fun prepareAcceptedSlotRequest(context: GraphContext, previous: ActionSlotPlaybackRequest?): Boolean {
        // acceptSlotRequest must have run first; without an accepted request nothing starts.
        val request = acceptedRequest ?: return false
        // Uses the wrapped animatable when there is one, else the context's own; this same owner
        // is passed to the manager and the control center.
        val owner = context.animatable.animatable ?: context.animatable
        val asset = loadAsset(request) ?: return false
        // Clip lengths come from the model's loaded animation set; a model without one cannot
        // start.
        val animations = context.modelController.model?.index?.let(OAnimationSet::getLoaded) ?: return false
        // A segment whose animation length cannot be found makes the whole request fail.
        val sequence = ActionAnimationSequence.resolve(asset.segments) { name ->
            animations.getAnimation(name)?.animationLength?.toDouble()
        }.getOrNull() ?: return false
        // An exception thrown by the manager counts as a failure to start.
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
        // A session that did not begin PLAYING is removed at once. It still returns true and
        // reports the refusal through consumeSlotRequestExecutionRejected, and the previous
        // playback stays current.
        if (started.session.snapshot().status != ActionPlaybackStatus.PLAYING) {
            PlaybackInstanceManager.removeAction(owner, started.instanceId)
            executionRejected = true
            return true
        }
        val playing = Playback(owner, request, started.instanceId, started.session, sequence)
        // The previous playback moves to outgoing before the new one replaces it, so it keeps
        // advancing and blends out.
        playback?.let { replaced -> outgoing[replaced.instanceId] = replaced }
        playback = playing
        // Section jumps and next-section overrides (ActionPlaybackControlCenter) reach this
        // playback through its control target; this node is the target's source.
        playing.control = controlTarget(playing, authoritative = context.animatable.animLevel?.isClientSide == false)
        ActionPlaybackControlCenter.register(owner, this, playing.control!!)
        return true
    }

    /**
     * Builds the callbacks the control center uses, each reading the session live. Section keys
     * are trimmed and lowercased, so "Attack " and "attack" are one key. A jump reports the
     * positions before and after, and stores where it landed for the next clock anchor.
     */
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
                ActionPlaybackControlAcceptance(previous, session.jumpWithinAction(target).snapshot.position.also { playing.jumpTargetTime = it })
            },
            setNextSection = { _, source, next -> session.setNextSection(source, next) },
        )
    }

    /**
     * True once after a started playback was refused while it began.
     */
    protected fun consumeSlotRequestExecutionRejected(): Boolean = executionRejected.also { executionRejected = false }

    protected fun clearRetiredSlotPlaybackBinding(instanceId: PlaybackInstanceId) {
        // Clears the instance whether it is current or outgoing; other instances are untouched.
        if (playback?.instanceId == instanceId) playback = null
        outgoing.remove(instanceId)
    }

    /**
     * Order matters: outgoing playbacks advance before the current one under one frame key built
     * from the physics tick and lifecycle frame, and the clip is rebound before super.onUpdate
     * samples it.
     */
    override fun onUpdate(context: UpdateContext) {
        val current = playback
        val graphContext = context.graphContext
        if (current != null && graphContext != null) {
            // Outgoing playbacks use the raw delta; only the current one is scaled, so delta 0.05
            // with scale 1.1 advances it by 0.055.
            val delta = context.animationDeltaTime.toDouble()
            val frameKey = ActionPlaybackFrameKey(context.physicsTick, context.graphLifecycleFrame)
            // Replaced playbacks blending out advance too, once a frame, until they end or retire.
            outgoing.values.toList().forEach { replaced ->
                replaced.frame = PlaybackInstanceManager.advanceFrame(replaced.owner, replaced.instanceId, frameKey, delta)
                // The loop runs over a copy so entries can be removed mid-loop; a null frame means
                // the manager no longer runs the instance.
                if (replaced.frame == null) outgoing.remove(replaced.instanceId)
            }
            val frame = PlaybackInstanceManager.advanceFrame(current.owner, current.instanceId, frameKey, delta * current.advanceScale)
            current.frame = frame
            if (frame == null) {
                // The slot loses its current playback; outgoing ones keep advancing, and
                // evaluation falls back to the base output.
                playback = null
            } else {
                // Only fresh frames sync the clock and accumulate root motion; the catch-up ranges
                // returned by the sync are added to this frame's motion.
                if (frame.fresh) {
                    val ranges = synchronizeClock(current, graphContext, frame.step, delta)
                    accumulateRootMotion(current, graphContext, frame.step, ranges)
                }
                // Sampled after advancing, so the clip shows the new cursor.
                val sample = current.sequence.sampleAt(current.session.snapshot().position)
                bindExternalAnimationSample(
                    graphContext,
                    ClipExternalBinding(sample.segment.animationName),
                    current.request.requestId,
                    sample.localTime,
                    sample.holdingTail,
                )
                // Buffered input routes are checked on every update while the playback is live,
                // after the clip binding.
                fireBufferedInputRoute(current, graphContext)
            }
        }
        super.onUpdate(context)
    }

    /**
     * On the server, sends the playback's clock to the clients on its first update, after a jump or
     * loop and every [CLOCK_SYNC_INTERVAL_TICKS]. On a client, moves the playback toward the
     * server's latest clock (ActionPlaybackClockSynchronizer) and returns the root-motion ranges a
     * cursor moved forward skipped, replayed a batch a frame (ActionRootMotionVisualCatchUp).
     */
    private fun synchronizeClock(current: Playback, context: GraphContext, step: ActionPlaybackStep, delta: Double): List<ActionAnimationSequenceRange> {
        // Only entity owners sync over the network; other owners get no anchors and no catch-up.
        val entity = current.owner as? Entity ?: return emptyList()
        val session = current.session
        val snapshot = step.snapshot
        if (!entity.level().isClientSide) {
            val events = step.events.filterIsInstance<ActionPlaybackEvent>()
            // The last JUMPED event of this step overrides an earlier control jump target.
            events.lastOrNull { it.signal == ActionPlaybackSignal.JUMPED }?.let { current.jumpTargetTime = it.time }
            val looped = events.any { it.signal == ActionPlaybackSignal.LOOPED }
            val jumpTarget = current.jumpTargetTime
            val gameTime = entity.level().gameTime
            // Nothing is sent while an anchor exists, nothing jumped or looped, and fewer than 20
            // ticks have passed: sent at tick 100, ticks 101 to 119 send nothing and tick 120
            // sends.
            if (current.clockRevision > 0L && jumpTarget == null && !looped && gameTime - current.clockSentTick < CLOCK_SYNC_INTERVAL_TICKS) return emptyList()
            // A jump or loop raises the discontinuity revision so clients treat this anchor as a
            // break rather than drift.
            if (jumpTarget != null || looped) current.discontinuityRevision++
            current.jumpTargetTime = null
            current.clockSentTick = gameTime
            ActionPlaybackClockSyncPayload.send(
                entity,
                ActionPlaybackClockAnchor(
                    sessionId = current.clockSessionId,
                    revision = ++current.clockRevision,
                    ownerId = entity.stringUUID,
                    packId = current.request.packId,
                    actionId = session.asset.id,
                    sourceNodeId = definition.id,
                    requestSequence = current.request.sequence,
                    requestToken = current.request.requestId,
                    serverGameTime = gameTime,
                    position = snapshot.position,
                    cycle = snapshot.cycle,
                    status = snapshot.status,
                    playRate = snapshot.playRate,
                    animationLength = snapshot.animationLength,
                    mode = snapshot.mode,
                    discontinuityRevision = current.discontinuityRevision,
                    sectionJumpTargetTime = jumpTarget,
                    loopCycle = snapshot.loopCycle,
                ),
            )
            // The server never replays catch-up ranges.
            return emptyList()
        }
        // One timestamp serves both the anchor lookup and the projection.
        val now = System.nanoTime()
        // Anchors are looked up by owner, node, pack, action, request sequence and request id.
        val received = ActionPlaybackClockSyncStore.latest(
            entity.stringUUID, definition.id, current.request.packId, session.asset.id, current.request.sequence, current.request.requestId, now,
        )
        if (received != null) {
            val anchor = received.anchor
            // Compares the local cursor with the server anchor projected to now; a session id
            // different from the last one applied is flagged as a new session.
            val correction = ActionPlaybackClockSynchronizer.correct(
                localPosition = snapshot.position,
                localCycle = snapshot.cycle,
                localStatus = snapshot.status,
                target = ActionPlaybackClockSynchronizer.project(received, now),
                animationLength = snapshot.animationLength,
                mode = snapshot.mode,
                deltaSeconds = delta,
                newSession = anchor.sessionId != current.appliedClockSessionId,
                localLoopCycle = snapshot.loopCycle,
            )
            // The jump target is honoured once per discontinuity revision, so a repeated anchor
            // does not queue the jump's catch-up again.
            val jumpTarget = anchor.sectionJumpTargetTime?.takeIf { anchor.discontinuityRevision != current.appliedDiscontinuityRevision }
            current.appliedClockSessionId = anchor.sessionId
            current.appliedDiscontinuityRevision = anchor.discontinuityRevision
            // The advance scale follows every anchor, even when no cursor correction is made.
            current.advanceScale = correction.advanceScale
            if (correction.mode != ActionPlaybackClockCorrectionMode.NONE) {
                // A correction moves the visual cursor, and the root motion between the old and
                // corrected positions is queued as catch-up.
                val synced = session.synchronizeVisualCursor(correction.position, correction.cycle, correction.status, correction.playRate, correction.loopCycle)
                current.catchUp = resolveRootMotionVisualCatchUpStart(snapshot.position, snapshot.cycle, synced.position, synced.cycle, jumpTarget)
                    ?.let { start -> current.sequence.motionRangesBetween(start.position, start.cycle, synced.position, synced.cycle) }
                    .orEmpty()
            }
        }
        // Runs whether or not a new anchor arrived, so queued catch-up keeps draining on later
        // frames.
        val batch = takeRootMotionVisualCatchUpBatch(current.catchUp)
        current.catchUp = batch.remaining
        return batch.consumed
    }

    /**
     * Takes the root motion of the ranges the playback crossed this update (plus [catchUp]) from
     * the action's root bone, when the action authors root motion.
     */
    private fun accumulateRootMotion(current: Playback, context: GraphContext, step: ActionPlaybackStep, catchUp: List<ActionAnimationSequenceRange>) {
        val config = current.session.asset.rootMotion
        // When root motion is disabled, or there is no model index below, the previous snapshot is
        // kept as it was.
        if (!config.enabled) return
        val modelIndex = context.modelController.model?.index ?: return
        // Each traversed range is mapped within its own cycle, and the catch-up ranges are
        // appended after them.
        val ranges = step.traversedRanges.flatMap { range -> current.sequence.motionRangesBetween(range.from, range.cycle, range.to, range.cycle) } + catchUp
        // The range count and a revision one above the last are stored with the motion.
        current.rootMotion = ActionRootMotionFrameSnapshot(
            config.rootMotionOf(ranges, context.animatable, modelIndex, context.modelController.model?.origin),
            ranges.size,
            (current.rootMotion?.revision ?: 0L) + 1L,
        )
    }

    /**
     * Fires the route of an input buffered by the owner's open input windows once its routing
     * window is reached: a section route jumps the routed playback, an action route submits its
     * action to the route's slot (or the routed playback's slot).
     */
    private fun fireBufferedInputRoute(current: Playback, context: GraphContext) {
        val owner = current.owner as? Entity ?: return
        // Routed actions are submitted through the graph animation controller, so both an entity
        // owner and that controller are needed.
        val controller = context.animController.graphAnimController ?: return
        // The manager decides from the game time whether a route is due; nothing happens when it
        // returns null.
        val (instance, decision) = PlaybackInstanceManager.consumeInputRoute(owner, current.instanceId, owner.level().gameTime) ?: return
        // An internal section route jumps within the routed instance's slot; any other target
        // becomes a new slot request.
        if (decision.route.target == ActionInputRouteTarget.INTERNAL_SECTION) {
            ActionPlaybackControlCenter.jumpToSectionInSlot(owner, instance.packId, instance.asset.id, instance.slotId, decision.route.targetSection)
        } else {
            // The routed instance's slot is passed as the slot to use when the route names none.
            submitActionInputRoute(decision.route, instance.slotId) { target ->
                ActionSlotPlaybackRequests.submit(controller, target.actionId, target.packId, target.slotId, target.startingSectionName)
            }
        }
    }

    /**
     * Without a playback, the base clip output passes through unchanged and carries no pose
     * bundle.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val output = super.onEvaluate(context)
        val current = playback ?: return output
        // The snapshot is read once, so every field below describes the same cursor.
        val snapshot = current.session.snapshot()
        val length = snapshot.animationLength
        // The weight comes from the asset's blend curve at the cursor; position 0.6 of length 2.0
        // gives progress 0.3 and remaining 1.4, and length 0 gives progress 1.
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
        // The action's authored root motion (its weight curve sampled at the cursor) moves the owner.
        val rootMotion = current.session.asset.rootMotion
        // With root motion enabled, the last fresh frame's motion is attached, or zero before any,
        // with the control weight sampled at the cursor.
        val sample = if (!rootMotion.enabled) output else output.copy(
            rootMotion = current.rootMotion?.rootMotion ?: RootMotionData.ZERO,
            rootMotionAuthorized = true,
            rootMotionConfig = rootMotion.toRuntimeConfig(rootMotion.sampledControlWeight(snapshot.position, length)),
        )
        val modelIndex = context.modelController.model?.index
        // Outgoing poses need the model index, and a replaced instance with no frame yet is left
        // out.
        val outgoingSamples = if (modelIndex == null) emptyList() else outgoing.values.mapNotNull { replaced ->
            val frame = replaced.frame ?: return@mapNotNull null
            sampleOutgoing(ActionPlaybackSamplingSnapshot(frame.instance, replaced.session.asset, replaced.sequence, modelIndex), context)
                ?.let { ActionPoseSample(replaced.instanceId.toString(), it) }
        }
        // The current sample comes first, then the outgoing ones in map order; the returned output
        // is the base output plus the bundle, without the root-motion fields.
        return output.copy(anyValue = ActionPoseBundle(incoming, listOf(ActionPoseSample(current.instanceId.toString(), sample)) + outgoingSamples))
    }

    /**
     * The pose of a replaced instance at its own cursor, so the slot can blend it out.
     */
    private fun sampleOutgoing(snapshot: ActionPlaybackSamplingSnapshot, context: GraphContext): NodeOutput? {
        // Uses the replaced instance's own cursor from its last advanced frame.
        val sample = snapshot.animationSequence.sampleAt(snapshot.instance.step.snapshot.position)
        // Notifies are not loaded for this pose-only instance; an animation that cannot be found
        // drops the pose.
        val instance = animInstance(context.animatable, AnimIndex(snapshot.modelIndex, sample.segment.animationName), loadNotifies = false) ?: return null
        instance.time = sample.localTime.toFloat()
        // Outgoing poses carry no root motion; only the current instance moves the owner.
        return NodeOutput.fromPose(samplePoseFromAnimInstance(instance, context), RootMotionData.ZERO)
    }

    private fun loadAsset(request: ActionSlotPlaybackRequest): ActionAsset? {
        // Reads the pack's official stored action, then applies the request's resolved segment
        // animations; a failure at either step gives null.
        val asset = ActionAssetStorage(request.packId).readOfficial(request.actionId).getOrNull() ?: return null
        return ActionReactionTableRuntime.applyResolved(asset, request.resolvedSegmentAnimations).getOrNull()
    }

    private companion object {
        /** One second of game ticks between the server's clock anchors of a playback. */
        const val CLOCK_SYNC_INTERVAL_TICKS = 20L
        /**
         * Shared by every sampler, so clock session ids do not repeat within the process.
         */
        val CLOCK_SESSIONS = AtomicLong()
    }
}

/**
 * A slot playback is terminal once it finished or was ended for a reason.
 */
internal fun isTerminalActionSlotPlayback(data: ActiveAnimationData): Boolean =
    data.finished || data.exitReason.isNotEmpty()
