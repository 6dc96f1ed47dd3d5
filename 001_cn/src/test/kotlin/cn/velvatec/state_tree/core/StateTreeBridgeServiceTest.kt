package cn.velvatec.state_tree.core

import cn.velvatec.state_tree.parser.StateTreeParser
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A parsed state tree runs on an entity of the started program, takes events and runs its actions. */
class StateTreeBridgeServiceTest {
    companion object {
        private val out = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-state-tree-run").toString())
            host = StandInServer(false, PrintStream(out, true, Charsets.UTF_8)).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/greeter")

    private fun chat(): List<String> {
        host.tick()
        return out.toString(Charsets.UTF_8).lines()
            .filter { it == "[chat] waiting" || it == "[chat] alerted" }.map { it.removePrefix("[chat] ") }
    }

    @Test
    fun `a state tree runs its actions on entry and moves on the events sent to its entity`() {
        StateTreeParser.parseFromString(
            """
            <!-- enabled_events: npc.alert, npc.calm -->
            <scxml xmlns="http://www.w3.org/2005/07/scxml" xmlns:spark="urn:spark-core:scxml" version="1.0" initial="idle">
              <state id="idle">
                <onentry><spark:displayText text="waiting"/></onentry>
                <transition event="npc.alert" target="alert"/>
              </state>
              <state id="alert">
                <onentry>
                  <spark:javascript script="1 + 1"/>
                  <spark:molang expression="query.is_alive"/>
                  <spark:displayText text="alerted"/>
                </onentry>
                <transition event="npc.calm" target="idle"/>
              </state>
            </scxml>
            """.trimIndent(),
            treeId,
        )
        val player = host.player
        assertTrue(StateTreeBridgeService.start(player, treeId))
        assertEquals(listOf("waiting"), chat())

        // An event the tree does not enable is dropped; an enabled one takes its transition.
        StateTreeBridgeService.broadcast(player, "npc.unrelated")
        StateTreeBridgeService.broadcast(player, "npc.alert")
        assertEquals(listOf("waiting", "alerted"), chat())

        assertTrue(StateTreeBridgeService.stop(player, treeId))
        StateTreeBridgeService.broadcast(player, "npc.calm")
        assertEquals(listOf("waiting", "alerted"), chat())
    }

    @Test
    fun `a tree that was never parsed does not start`() {
        assertFalse(StateTreeBridgeService.start(host.player, ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/missing")))
    }
}
