/*
 * Starts and ends server-side particle effects for an entity as particle-type action windows enter
 * and exit. consume routes ENTER events to enter and EXIT events to exit, and both share the
 * active map of effect instance ids keyed by window id and cycle. The owner is held weakly so that
 * clear can still stop the tracked effects later.
 */
package cn.velvatec.particle.action

import cn.velvatec.action.runtime.ActionRuntimeEvent
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowExitReason
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.velvatec.particle.api.ParticleEffects
import net.minecraft.world.entity.Entity
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.UUID

internal class ActionParticleWindowRuntime {
    /**
     * Including the cycle stops an exit from one run of a window from matching the effect started
     * by another run.
     */
    private data class PlaybackKey(val windowId: UUID, val cycle: Long)
    private data class ActiveParticle(val instanceId: UUID, val endMode: ActionWindowParticlePlayback.EndMode, val continuous: Boolean)

    private val active = LinkedHashMap<PlaybackKey, ActiveParticle>()
    private var ownerReference: WeakReference<Entity>? = null

    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        // Falls back to the last remembered owner when none is passed; with neither, the events
        // are dropped.
        val entity = owner ?: ownerReference?.get() ?: return
        // Client calls return before the owner is remembered, so only the server level spawns or
        // tracks effects.
        if (entity.level().isClientSide) return
        ownerReference = WeakReference(entity)
        events.asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == "dbe:particle_effect_window" }
            .forEach { event ->
                when (event.phase) {
                    ActionWindowPhase.ENTER -> enter(entity, event)
                    ActionWindowPhase.UPDATE -> Unit
                    ActionWindowPhase.EXIT -> exit(entity, event)
                }
            }
    }

    fun clear() {
        // If the owner has been collected, the entries are dropped without any stop calls, since
        // no level is reachable.
        ownerReference?.get()?.let { entity ->
            active.values.forEach { ParticleEffects.stop(entity.level(), it.instanceId) }
        }
        active.clear()
        ownerReference = null
    }

    private fun enter(entity: Entity, event: ActionWindowEvent) {
        val config = ActionParticleWindowConfig.fromParameters(event.window.parameters) ?: return
        // Re-entering a window first stops every tracked cycle of it; the keys are copied so that
        // the map is not changed while it is being filtered.
        active.keys.filter { it.windowId == event.window.id }.toList().forEach { key ->
            active.remove(key)?.let { ParticleEffects.stop(entity.level(), it.instanceId) }
        }
        val position = config.finalPosition
        val rotation = config.finalRotation()
        val instanceId = if (config.boneRelative) {
            ParticleEffects.burst(
                entity.level(), config.effectId, position, rotation, config.range,
                "bone:${config.bone}", entity.uuid, config.follow, config.continuous, config.count, false
            )
        } else {
            ParticleEffects.burst(
                entity.level(), config.effectId, position, rotation, config.range, config.continuous, config.count, false
            )
        } ?: return
        // A null instance id means nothing spawned, so nothing is tracked and the later exit finds
        // no entry.
        active[PlaybackKey(event.window.id, event.cycle)] = ActiveParticle(instanceId, config.endMode, config.continuous)
    }

    private fun exit(entity: Entity, event: ActionWindowEvent) {
        val particle = active.remove(PlaybackKey(event.window.id, event.cycle)) ?: return
        // Any exit other than a natural one removes the effect immediately
        if (event.exitReason != null && event.exitReason != ActionWindowExitReason.NATURAL) {
            ParticleEffects.stop(entity.level(), particle.instanceId)
            return
        }
        // Reached on a natural exit or a null reason: REMOVE stops the effect, shouldStopEmitting
        // may end only emission, and otherwise the effect keeps running untracked.
        if (particle.endMode == ActionWindowParticlePlayback.EndMode.REMOVE) {
            ParticleEffects.stop(entity.level(), particle.instanceId)
        } else if (ActionWindowParticlePlayback.shouldStopEmitting(particle.continuous, particle.endMode)) {
            ParticleEffects.stopEmitting(entity.level(), particle.instanceId)
        }
    }
}
