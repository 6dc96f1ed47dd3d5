/*
 * For each server player in range, computes a delay from the distance and the source's velocity,
 * then either sends the sound packet at once or queues it. Queued entries live in a
 * companion-level list shared by every instance. The first entry ever queued registers a post-tick
 * listener, only once, and that listener counts each entry down and sends the ones that reach
 * zero.
 */
package cn.tallenia.spark_core.sound

import cn.tallenia.spark_core.sound.payload.ImmediateSoundPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Sends a sound to every player of the level within its range as it spreads: each player hears it
 * after the time sound takes to travel to them (343 blocks per second, plus the source's motion
 * toward them), clamped to [minDelay]..[maxDelay] ticks; delayed sends go out on later server
 * ticks.
 */
class ServerSpreadingSoundPlayer {

    fun playSpreadingSound(
        level: Level,
        soundEvent: SoundEvent,
        source: SoundSource,
        spreadSourcePos: Vec3,
        spreadSourceVelocity: Vec3,
        pitch: Float,
        volume: Float,
        minDelay: Int,
        maxDelay: Int,
    ) {
        // Only the server sends; calls on the client side do nothing.
        if (level.isClientSide) return
        val range = soundEvent.getRange(volume).toDouble()
        for (player in level.players()) {
            val serverPlayer = player as? ServerPlayer ?: continue
            val offset = serverPlayer.position().subtract(spreadSourcePos)
            val distance = offset.length()
            if (distance > range) continue
            // Positive when the source moves toward the player, since the offset points from
            // source to player; multiplied by 20 before being added to the speed in blocks per
            // second.
            val approach = if (distance > 1.0e-6) spreadSourceVelocity.dot(offset.scale(1.0 / distance)) * 20.0 else 0.0
            // Kept at least 1, so a source moving away faster than sound cannot make the speed
            // zero or negative.
            val speed = (SPEED_OF_SOUND + approach).coerceAtLeast(1.0)
            // Example: a still source 68.6 blocks away gives 68.6 / 343 * 20 = 4 ticks. A maxDelay
            // below minDelay is raised to minDelay.
            val delay = (distance / speed * 20.0).toInt().coerceIn(minDelay, maxOf(minDelay, maxDelay))
            val payload = ImmediateSoundPayload(soundEvent.location, source, spreadSourcePos, pitch, volume)
            // A delay of 0 or less sends at once, which is possible only when minDelay is 0 or
            // less; otherwise the entry waits for later ticks.
            if (delay <= 0) PacketDistributor.sendToPlayer(serverPlayer, payload) else schedule(Pending(serverPlayer, payload, delay))
        }
    }

    private class Pending(val player: ServerPlayer, val payload: ImmediateSoundPayload, var ticksLeft: Int)

    private companion object {
        const val SPEED_OF_SOUND = 343.0

        private val pending = mutableListOf<Pending>()
        private var listening = false

        @Synchronized
        fun schedule(entry: Pending) {
            if (!listening) {
                listening = true
                // Registered only once and not removed here, so it runs on every server tick from
                // then on.
                NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post::class.java) { sendDue() }
            }
            pending += entry
        }

        fun sendDue() {
            val due = synchronized(this) {
                // An entry queued with delay 1 reaches 0 on the first post-tick and is sent then.
                pending.forEach { it.ticksLeft-- }
                pending.filter { it.ticksLeft <= 0 }.also { pending.removeAll(it) }
            }
            // Packets are sent outside the lock, after the due entries have been removed from the
            // list.
            due.forEach { PacketDistributor.sendToPlayer(it.player, it.payload) }
        }
    }
}
