/*
 * Checks that state trees bound to a player follow the player's session and see the player's
 * events, on a host started without the client flag. One test parses a one-state tree, saves it as
 * the player's binding, then posts logout and login events on the NeoForge bus. It checks that the
 * tree manager is removed and later rebuilt with the same tree active. The other test starts a
 * tree that waits for player.ranged_attack. An arrow join event marked as loaded from disk leaves
 * that tree idle, while a freshly added arrow moves it to "shot".
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.parser.StateTreeParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.item.ItemStack
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The state trees bound to a player from the player editor run again when the player logs in. */
class PlayerCommonStateTreeBridgeTest {
    companion object {
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-player-trees").toString())
            // Started with false, unlike the client-driven tests; output is discarded.
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a player's saved trees stop at logout and run again from the next login`() {
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/player_moves")
        // Parsing the SCXML under treeId makes the id known to the save and start calls below;
        // this tree has a single state, idle, and no transitions.
        StateTreeParser.parseFromString(
            """
            <scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="idle">
              <state id="idle"/>
            </scxml>
            """.trimIndent(),
            treeId,
        )
        val player = host.player
        // saveStateTrees takes tree ids as strings and reports how many it saved; the tree is
        // already running right after the save, as the active ids show.
        assertEquals(1, PlayerStateTreeBindingService.saveStateTrees(player, listOf(treeId.toString())).savedCount)
        assertEquals(listOf(treeId), StateTreeManagerRegistry.get(player.uuid)?.getActiveIds())

        // Logout removes the player's manager altogether, so the registry returns null rather than
        // an empty manager.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedOutEvent(player))
        assertNull(StateTreeManagerRegistry.get(player.uuid))

        // Login rebuilds the manager from the saved binding, with the same tree id active again.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
        assertEquals(listOf(treeId), StateTreeManagerRegistry.get(player.uuid)?.getActiveIds())
    }

    @Test
    fun `a player's arrow that comes back with its chunk is no new shot`() {
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/player_shots")
        StateTreeParser.parseFromString(
            """
            <!-- enabled_events: player.ranged_attack -->
            <scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="idle">
              <state id="idle"><transition event="player.ranged_attack" target="shot"/></state>
              <state id="shot"/>
            </scxml>
            """.trimIndent(),
            treeId,
        )
        val player = host.player
        val level = player.level()
        // start returns true when the tree starts for the player; the instance is fetched
        // afterwards so its current state can be read.
        assertTrue(StateTreeBridgeService.start(player, treeId))
        val tree = StateTreeManagerRegistry.get(player.uuid)!!.getInstance(treeId)!!
        try {
            // The join event is posted by hand with its third argument true, which marks the arrow
            // as loaded from disk as it would be coming back with its chunk; the tree must stay
            // idle.
            NeoForge.EVENT_BUS.post(EntityJoinLevelEvent(Arrow(level, player, ItemStack.EMPTY, ItemStack.EMPTY), level, true))
            assertEquals("idle", tree.currentState())
            // addFreshEntity fires the join event for a new entity, which the tree counts as a
            // shot.
            level.addFreshEntity(Arrow(level, player, ItemStack.EMPTY, ItemStack.EMPTY))
            assertEquals("shot", tree.currentState())
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the tree running on the
            // host the other test shares.
            StateTreeBridgeService.stop(player, treeId)
        }
    }
}
