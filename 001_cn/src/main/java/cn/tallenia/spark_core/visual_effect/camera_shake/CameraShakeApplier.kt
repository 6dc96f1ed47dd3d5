package cn.tallenia.spark_core.visual_effect.camera_shake

import kotlin.math.sin
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.ViewportEvent

/**
 * Shakes the camera: each shake adds a decaying oscillation of [intensity] degrees to yaw, pitch
 * and roll for its duration; shakes running at once add up.
 */
object CameraShakeApplier {
    private class Shake(val intensity: Float, val durationTicks: Int, var age: Int = 0)

    private val shakes = mutableListOf<Shake>()

    @Synchronized
    fun shake(intensity: Float, durationTicks: Int) {
        /**
         * Non-positive intensity or duration adds nothing.
         */
        if (intensity > 0f && durationTicks > 0) shakes += Shake(intensity, durationTicks)
    }

    @SubscribeEvent
    @Synchronized
    fun onClientTick(event: ClientTickEvent.Post) {
        shakes.forEach { it.age++ }
        // Removed once age reaches duration. At age d-1 a shake still adds intensity/d.
        shakes.removeIf { it.age >= it.durationTicks }
    }

    @SubscribeEvent
    @Synchronized
    fun onComputeCameraAngles(event: ViewportEvent.ComputeCameraAngles) {
        if (shakes.isEmpty()) return
        // The phase follows the oldest running shake's age plus the partial tick.
        val time = (event.partialTick + shakes.maxOf { it.age }).toFloat()
        // Linear decay per shake: intensity 4, duration 10, age 5 gives 2.
        val amplitude = shakes.sumOf { (it.intensity * (1f - it.age.toFloat() / it.durationTicks)).toDouble() }.toFloat()
        // Different frequencies and offsets keep the axes from moving in step. Roll gets half the
        // amplitude.
        event.yaw += amplitude * sin(time * 1.7f)
        event.pitch += amplitude * sin(time * 2.3f + 1f)
        event.roll += amplitude * 0.5f * sin(time * 3.1f + 2f)
    }
}
