package cn.tallenia.spark_core.sound

import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3

/**
 * A sound heard at [position] after [delayTicks] game ticks, the time it takes to spread from its
 * source to the listener.
 */
data class SpreadingSoundInstance(
    val soundId: ResourceLocation,
    val source: SoundSource,
    val position: Vec3,
    val pitch: Float,
    val volume: Float,
    val delayTicks: Int = 0,
)
