/*
 * On a started client, puts the state.movement.locked loose tag on the local player's ability
 * component. The movement input handler must then zero the input, clear up and jumping, and
 * suppress auto-jump, while the input from before the clearing stays in savedInput. The event is
 * posted directly on the NeoForge bus with a fresh Input each time, because the handler changes
 * the Input it receives in place.
 */
package cn.tallenia.spark_core.local_control

import cn.tallenia.spark_core.entity.player.ILocalPlayerPatch
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.GameplayTag
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.client.player.Input
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalControllerTest {

    /**
     * Every field is set to a nonzero value or true, so any clearing shows in the assertions.
     */
    private fun input() = Input().apply {
        forwardImpulse = 1f
        leftImpulse = 0.5f
        up = true
        jumping = true
    }

    /**
     * On a started client, an ability's movement lock (the tag LockMovementScopedTask adds) clears
     * the local player's movement input of the tick and suppresses auto-jump, while the raw input
     * stays saved; without the lock the input passes unchanged.
     */
    @Test
    fun `a movement lock clears the local player's input until it is removed`() {
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-local-control").toString())
        // Host output goes into a memory stream. The host is stopped in finally, even when an
        // assertion fails.
        val host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            // The local player is used as both AbilityHost and ILocalPlayerPatch through casts.
            val player = Minecraft.getInstance().player!!
            val components = (player as AbilityHost).abilitySystemComponent
            val locked = GameplayTag("state.movement.locked")

            components.addLooseTag(locked)
            val lockedInput = input()
            NeoForge.EVENT_BUS.post(MovementInputUpdateEvent(player, lockedInput))
            assertEquals(0f, lockedInput.forwardImpulse)
            assertEquals(0f, lockedInput.leftImpulse)
            assertFalse(lockedInput.up || lockedInput.jumping)
            assertTrue((player as ILocalPlayerPatch).autoJumpSuppressed)
            // savedInput keeps the forward impulse of 1 from before the lock cleared it.
            assertEquals(1f, (player as ILocalPlayerPatch).savedInput.forwardImpulse)

            components.removeLooseTag(locked)
            // After the tag is removed, a new Input passes through unchanged and auto-jump
            // suppression is lifted.
            val freeInput = input()
            NeoForge.EVENT_BUS.post(MovementInputUpdateEvent(player, freeInput))
            assertEquals(1f, freeInput.forwardImpulse)
            assertTrue(freeInput.jumping)
            assertFalse((player as ILocalPlayerPatch).autoJumpSuppressed)
        } finally {
            host.stop()
        }
    }
}
