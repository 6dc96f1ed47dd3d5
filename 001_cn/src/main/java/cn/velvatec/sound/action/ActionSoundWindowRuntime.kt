/*
 * Turns action runtime window events into one-shot sounds. consume keeps only ENTER events of the
 * sound effect window type. enter parses the window parameters into a config and, on the server,
 * plays a spreading sound from the owner's position and velocity. Each window id and cycle pair
 * plays at most once until resetTracking clears the remembered keys.
 */
package cn.velvatec.sound.action

import cn.velvatec.action.runtime.ActionRuntimeEvent
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.tallenia.spark_core.sound.ServerSpreadingSoundPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import java.util.LinkedHashSet
import java.util.UUID

class ActionSoundWindowRuntime {
    // Identifies one window occurrence per cycle so its sound plays only once.
    private data class PlaybackKey(
        val windowId: UUID,
        val cycle: Long
    )

    private val player = ServerSpreadingSoundPlayer()
    /**
     * Keys are added by enter and cleared only by resetTracking.
     */
    private val enteredWindows = LinkedHashSet<PlaybackKey>()

    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        events.asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == "dbe:sound_effect_window" }
            .forEach { event ->
                val key = PlaybackKey(event.window.id, event.cycle)
                when (event.phase) {
                    ActionWindowPhase.ENTER -> enter(owner, event, key)
                    ActionWindowPhase.UPDATE,
                    ActionWindowPhase.EXIT -> Unit
                }
            }
    }

    fun resetTracking() {
        enteredWindows.clear()
    }

    private fun enter(entity: Entity?, event: ActionWindowEvent, key: PlaybackKey) {
        val owner = entity ?: return
        if (owner.level().isClientSide) return
        val config = ActionSoundWindowConfig.fromParameters(event.window.parameters) ?: return
        if (config.volume <= 0.0f) return
        // The key is recorded only after the config checks pass, so a window whose parameters fail
        // to parse or have zero volume is not marked as played.
        if (!enteredWindows.add(key)) return
        player.playSpreadingSound(
            level = owner.level(),
            soundEvent = SoundEvent.createVariableRangeEvent(config.soundId),
            source = SoundSource.PLAYERS,
            spreadSourcePos = owner.position(),
            spreadSourceVelocity = owner.deltaMovement,
            pitch = config.pitch,
            volume = config.volume,
            minDelay = 0,
            maxDelay = 0
        )
    }
}
