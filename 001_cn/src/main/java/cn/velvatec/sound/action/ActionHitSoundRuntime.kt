/*
 * Plays a confirmed-hit sound on the server. It reads hit sound fields from a hitbox payload,
 * turns them into a config, and sends an immediate sound packet at the victim's position.
 */
package cn.velvatec.sound.action

import cn.tallenia.spark_core.gas.HitboxCustomFields
import cn.tallenia.spark_core.sound.payload.ImmediateSoundPayload
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

object ActionHitSoundRuntime {
    @JvmStatic
    fun playConfirmedHit(target: Entity?, payload: Any?) {
        val victim = target ?: return
        // Client-side calls return here, so only the server sends the packet.
        if (victim.level() !is ServerLevel) return
        val config = configForConfirmedHit(payload) ?: return
        // Config parsing accepts a volume of 0, so silent hits are dropped here instead of being
        // sent.
        if (config.volume <= 0.0f) return
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            victim,
            ImmediateSoundPayload(
                config.soundId,
                SoundSource.PLAYERS,
                victim.position(),
                config.pitch,
                config.volume
            )
        )
    }

    internal fun configForConfirmedHit(payload: Any?): ActionSoundWindowConfig? {
        @Suppress("UNCHECKED_CAST")
        val fields = HitboxCustomFields.fromPayload(payload as? Map<String, Any?>)
        return ActionSoundWindowConfig.fromHitFields(fields)
    }
}
