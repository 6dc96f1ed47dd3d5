/*
 * Logs each sound the server sends and hands it to the client sound manager through a mixin
 * interface.
 */
package cn.tallenia.spark_core.sound

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.mixin_interface.ISoundManagerMixin
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3

/** Plays sounds the server sent on the client's sound manager. */
object ClientSpreadingSoundPlayer {
    private val logger = SparkCore.logger("Sound")

    @JvmStatic
    fun playImmediateSound(soundId: ResourceLocation, source: SoundSource, position: Vec3, pitch: Float, volume: Float) {
        // Wraps the raw parameters into an instance and then follows the same path as play.
        play(SpreadingSoundInstance(soundId, source, position, pitch, volume))
    }

    @JvmStatic
    fun play(instance: SpreadingSoundInstance) {
        // Logs at info level on every call; if the sound manager does not implement the mixin
        // interface, nothing plays and nothing further is reported.
        logger.info("[Sound] play {} ({}) at {} volume={} pitch={} delay={}", instance.soundId, instance.source, instance.position, instance.volume, instance.pitch, instance.delayTicks)
        (Minecraft.getInstance().soundManager as? ISoundManagerMixin)?.`spark_core$playSpreading`(instance)
    }
}
