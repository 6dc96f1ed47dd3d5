package cn.velvatec.action.runtime

import cn.tallenia.spark_core.gas.AbilityHost
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.input.ActionInputBuffer
import cn.velvatec.action.input.ActionInputRouteDecision
import cn.velvatec.action.input.ActionInputWindowParameters
import cn.velvatec.action.runtime.blueprint.ActionMarkerGraphBlueprintExecutor
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor
import cn.velvatec.action.tag.ActionTagRuntime
import cn.velvatec.action.visual.ActionBladeTrailSyncRegistry
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectExecutor
import cn.velvatec.particle.action.ActionParticleWindowRuntime
import cn.velvatec.projectile.action.ActionArrowWindowRuntime
import cn.velvatec.sound.action.ActionSoundWindowRuntime
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import java.util.Collections
import java.util.WeakHashMap

/**
 * The action playbacks running on each owner. Starting one builds its session with the owner's
 * notify graphs, marker graphs and window effects (sounds, arrows, particles, blade trails,
 * attraction and alignment), and applies the action's tag rules while it runs; the playback it replaces in the same
 * slot keeps running until its slot retires it (removeAction) as it blends out. Advancing runs a session at the
 * owner's hit-stop speed and drops it once it ended.
 */
object PlaybackInstanceManager {
    /**
     * One started playback. frame caches the last snapshot taken by advanceFrame, so a repeated
     * frame key can reuse it.
     */
    class Instance internal constructor(
        val id: PlaybackInstanceId,
        val packId: String,
        val slotId: String,
        val requestId: String,
        val session: ActionPlaybackSession,
    ) {
        val asset: ActionAsset get() = session.asset
        internal var frame: ActionPlaybackFrameSnapshot? = null
    }

    private class OwnerState {
        /**
         * Kept in start order; acceptMappedInput walks it in reverse to try the newest playback
         * first.
         */
        val instances = LinkedHashMap<PlaybackInstanceId, Instance>()
        /**
         * One buffer shared by all playbacks of the owner; it is emptied when the last playback is
         * removed.
         */
        val inputBuffer = ActionInputBuffer()
        /**
         * Moves only when a buffer accepts an input, so accepted inputs get consecutive sequence
         * numbers.
         */
        var inputSequence = 0L
    }

    /**
     * Weak keys let an owner's state go once the owner is collected. getOrPut spans two map calls,
     * so start holds the map lock around it.
     */
    private val owners: MutableMap<Any, OwnerState> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Starts [asset] on [owner] in [slotId]; what played in that slot keeps running until it is removed.
     */
    fun start(
        owner: Any,
        packId: String,
        asset: ActionAsset,
        slotId: String,
        animationLength: Double,
        animationSequence: ActionAnimationSequence? = null,
        startingSectionName: String? = null,
        requestId: String = "",
    ): ActionPlaybackRequestResult {
        val entity = owner as? Entity
        // New effect runtimes for every playback, so effect state never passes between playbacks.
        val sound = ActionSoundWindowRuntime()
        val arrows = ActionArrowWindowRuntime()
        val particles = ActionParticleWindowRuntime()
        // Attack attraction and target alignment windows steer a living owner on the server.
        val gameplay = (entity as? LivingEntity)?.takeUnless { it.level().isClientSide }?.let(::ActionWindowGameplayEffectExecutor)
        val session = ActionPlaybackSession(
            asset = asset,
            animationLength = animationLength,
            startingSectionName = startingSectionName,
            notifyGraphRuntime = ActionNotifyGraphRuntime(ActionNotifyGraphBlueprintExecutor(packId, asset.id, entity, requestId)),
            markerGraphRuntime = ActionMarkerGraphRuntime(
                ActionMarkerPresetExecutor.forHost(owner as? AbilityHost, ActionMarkerGraphBlueprintExecutor(packId, asset.id, entity)),
            ),
            windowEffectExecutor = ActionWindowEffectExecutor { action, events ->
                sound.consume(entity, events)
                arrows.consume(entity, events)
                particles.consume(entity, events)
                ActionBladeTrailSyncRegistry.consume(entity, events)
                gameplay?.consume(action, events)
            },
            animationSequence = animationSequence,
        )
        // The instance is registered and its tags granted before play(). It stays registered even
        // when play() reports false.
        val instance = Instance(PlaybackInstanceId.random(), packId, slotId, requestId, session)
        val state = synchronized(owners) { owners.getOrPut(owner) { OwnerState() } }
        synchronized(state) { state.instances[instance.id] = instance }
        ActionTagRuntime.begin(owner, instance.id, asset.tagRules)
        val started = session.play()
        return ActionPlaybackRequestResult(instance.id, session, null, started, created = true)
    }

    /**
     * Advances one playback of [owner] by [deltaSeconds], slowed by an active hit stop; a playback
     * that ended is removed. Null when the playback is not running.
     */
    fun advance(owner: Any, instanceId: PlaybackInstanceId, deltaSeconds: Double): ActionPlaybackStep? {
        val instance = instance(owner, instanceId) ?: return null
        // Hit stop scales the step: a multiplier of 0.1 turns a 0.05 s tick into 0.005 s.
        val step = instance.session.advance(deltaSeconds * ActionHitStopRuntime.multiplier(owner))
        // The ending step is still returned after removal, which interrupts the session and takes
        // back its tags.
        if (step.snapshot.status.isTerminal()) removeAction(owner, instanceId)
        return step
    }

    /**
     * Advances one playback once per [frameKey]: a second call in the same frame hands back the
     * frame already taken (not fresh) instead of advancing again. Null when it is not running.
     */
    fun advanceFrame(owner: Any, instanceId: PlaybackInstanceId, frameKey: ActionPlaybackFrameKey, deltaSeconds: Double): ActionPlaybackFrameSnapshot? {
        val instance = instance(owner, instanceId) ?: return null
        // Same key: hand back the cached frame marked not fresh, and do not advance again.
        instance.frame?.takeIf { it.frameKey == frameKey }?.let { return it.copy(fresh = false) }
        // advance may remove an ended playback; its last frame stays cached on the removed
        // instance.
        val step = advance(owner, instanceId, deltaSeconds) ?: return null
        // Blend weight is sampled at the new position against the animation length.
        val weight = instance.asset.blend.sample(step.snapshot.position, step.snapshot.animationLength)
        return ActionPlaybackFrameSnapshot(frameKey, ActionPlaybackInstanceSnapshot(instanceId, instance.asset.id, step, weight), fresh = true)
            .also { instance.frame = it }
    }

    fun instances(owner: Any): List<Instance> {
        val state = owners[owner] ?: return emptyList()
        return synchronized(state) { state.instances.values.toList() }
    }

    fun instance(owner: Any, instanceId: PlaybackInstanceId): Instance? =
        owners[owner]?.let { state -> synchronized(state) { state.instances[instanceId] } }

    fun actionInstanceIds(owner: Any): Set<PlaybackInstanceId> = instances(owner).mapTo(linkedSetOf()) { it.id }

    fun actionIds(owner: Any): Set<String> = instances(owner).mapTo(linkedSetOf()) { it.asset.id }

    /**
     * Stops and forgets a playback; false when it was not running.
     */
    fun removeAction(owner: Any, instanceId: PlaybackInstanceId): Boolean {
        val state = owners[owner] ?: return false
        val removed = synchronized(state) {
            // Emptying the buffer with the last playback keeps buffered input from reaching an
            // action started later.
            state.instances.remove(instanceId).also { if (state.instances.isEmpty()) state.inputBuffer.clear() }
        } ?: return false
        // Interrupting and ending tags run outside the owner lock.
        removed.session.interrupt()
        ActionTagRuntime.end(owner, instanceId)
        return true
    }

    /**
     * Keeps a playback running but silences its windows and markers (a playback being blended out).
     */
    fun stopActionNotifications(owner: Any, instanceId: PlaybackInstanceId) {
        instance(owner, instanceId)?.session?.stopNotifications()
    }

    /**
     * Offers a mapped input to the open input windows of the owner's playbacks, newest first; returns
     * the playback whose window took it, or null when none did.
     */
    fun acceptMappedInput(owner: Any, inputTag: String, gameTick: Long): ActionMappedInputAcceptance? {
        val state = owners[owner] ?: return null
        return synchronized(state) {
            // Newest playback first; the first buffer offer that succeeds wins and stops the
            // search.
            state.instances.values.reversed().firstNotNullOfOrNull { instance ->
                val windows = activeWindows(instance)
                // Committed only after the offer succeeds, so a refused offer uses up no number.
                val sequence = state.inputSequence + 1
                if (!state.inputBuffer.offer(windows, inputTag, sequence, gameTick)) return@firstNotNullOfOrNull null
                state.inputSequence = sequence
                // Highest priority among the open windows, taking preInput before route for each
                // window; 0 when no window has either.
                val priority = windows.mapNotNull { ActionInputWindowParameters.preInput(it)?.priority ?: ActionInputWindowParameters.route(it)?.priority }
                    .maxOrNull() ?: 0
                ActionMappedInputAcceptance(instance.id, instance.asset.id, instance.slotId, priority, sequence)
            }
        }
    }

    /**
     * Takes the buffered input whose route fires now (ActionInputBuffer.consumeRoute with the open
     * windows of the playback [instanceId]), with the playback whose window routes it; null when
     * none fires.
     */
    fun consumeInputRoute(owner: Any, instanceId: PlaybackInstanceId, gameTick: Long): Pair<Instance, ActionInputRouteDecision>? {
        val state = owners[owner] ?: return null
        return synchronized(state) {
            val instance = state.instances[instanceId] ?: return null
            val decision = state.inputBuffer.consumeRoute(activeWindows(instance), gameTick) ?: return null
            (state.instances.values.firstOrNull { playing -> playing.asset.windows.any { it.id == decision.sourceWindowId } } ?: instance) to decision
        }
    }

    /**
     * Asset windows that are open in the current snapshot, in the asset's order.
     */
    private fun activeWindows(instance: Instance) =
        instance.session.snapshot().activeWindowIds.let { ids -> instance.asset.windows.filter { it.id in ids } }

    /**
     * Only COMPLETED and INTERRUPTED end a playback; advance removes it on either.
     */
    private fun ActionPlaybackStatus.isTerminal(): Boolean =
        this == ActionPlaybackStatus.COMPLETED || this == ActionPlaybackStatus.INTERRUPTED

    internal fun clearForTests() {
        owners.clear()
    }
}
