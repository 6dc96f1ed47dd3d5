/*
 * Tests the server side of PlayerInputSyncPayload. Each payload is encoded into a buffer, decoded
 * back and handed to handleInServer with a context that reports the given player as sender. The
 * tests then read resolveServerInput and resolveCurrentServerInput. The held input keeps the last
 * movement through a zero packet, while the current input and the jump flag follow the latest
 * packet. clearPlayerInput drops the stored input. The second test covers clamping of out-of-range
 * axes and the expected speeds.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import io.netty.buffer.Unpooled
import net.minecraft.core.RegistryAccess
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.player.Player
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.handling.IPayloadContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

class PlayerInputSyncPayloadTest {
    private val host = StandInServer(false, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    /**
     * Runs queued work at once on the calling thread, so whatever the handler enqueues is done
     * when receiveFor returns; replies and disconnects are ignored.
     */
    private class FromPlayer(private val sender: Player) : IPayloadContext {
        override fun player(): Player = sender
        override fun flow(): PacketFlow = PacketFlow.SERVERBOUND
        override fun reply(payload: CustomPacketPayload) = Unit
        override fun disconnect(reason: Component) = Unit
        override fun enqueueWork(task: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(task, Runnable::run)
        override fun <T> enqueueWork(task: Supplier<T>): CompletableFuture<T> = CompletableFuture.completedFuture(task.get())
    }

    private fun receive(payload: PlayerInputSyncPayload, player: Player) = receiveFor(payload, player)

    companion object {
        /** Sends the payload the way the network does: encoded, decoded, then handled on the server. */
        fun receiveFor(payload: PlayerInputSyncPayload, player: Player) {
            // Uses an unpooled buffer with the empty registry access; the round trip makes the
            // codec's write and read part of every test.
            val buffer = RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY)
            PlayerInputSyncPayload.STREAM_CODEC.encode(buffer, payload)
            PlayerInputSyncPayload.handleInServer(PlayerInputSyncPayload.STREAM_CODEC.decode(buffer), FromPlayer(player))
        }
    }

    @Test
    fun serverHoldsTheLastMovementThroughABriefZeroPacket() {
        host.start()
        val player = host.player
        // Before any payload the player has no stored input.
        assertNull(PlayerInputSyncPayload.resolveServerInput(player))

        receive(PlayerInputSyncPayload(forwardImpulse = 1f, leftImpulse = 0f, isSprinting = true, jumpInputActive = true), player)
        val moving = PlayerInputSyncPayload.resolveServerInput(player)!!
        assertEquals(1f, moving.forwardImpulse)
        assertTrue(moving.isSprinting)
        assertTrue(moving.jumpInputActive)

        // A zero packet right after movement keeps the last intent for the hold window, while the
        // current input already reads zero and jump follows the latest packet.
        receive(PlayerInputSyncPayload(forwardImpulse = 0f, leftImpulse = 0f, isSprinting = false), player)
        val held = PlayerInputSyncPayload.resolveServerInput(player)!!
        assertEquals(1f, held.forwardImpulse)
        assertEquals(false, held.jumpInputActive)
        assertEquals(0f, PlayerInputSyncPayload.resolveCurrentServerInput(player)!!.forwardImpulse)

        // Clearing removes the held input as well.
        PlayerInputSyncPayload.clearPlayerInput(player)
        assertNull(PlayerInputSyncPayload.resolveServerInput(player))
    }

    @Test
    fun outOfRangeAxesAreClampedAndSpeedFollowsInputAndSprint() {
        host.start()
        val player = host.player
        // Forward 3 is out of range and leftImpulse is NaN; the stored values come back as 1 and
        // 0.
        receive(PlayerInputSyncPayload(forwardImpulse = 3f, leftImpulse = Float.NaN, isSprinting = false), player)
        val input = PlayerInputSyncPayload.resolveCurrentServerInput(player)!!
        assertEquals(1f, input.forwardImpulse)
        assertEquals(0f, input.leftImpulse)
        // The expected values match the length of the two axes capped at 1, times 1.5 with sprint.
        // (1, 1) has length about 1.41, capped to 1, giving 1.5, and (0.3, 0.4) has length 0.5.
        assertEquals(1.5f, PlayerInputSyncPayload.calculateSpeedFromInput(1f, 1f, true), 1.0e-6f)
        assertEquals(0.5f, PlayerInputSyncPayload.calculateSpeedFromInput(0.3f, 0.4f, false), 1.0e-6f)
    }
}
