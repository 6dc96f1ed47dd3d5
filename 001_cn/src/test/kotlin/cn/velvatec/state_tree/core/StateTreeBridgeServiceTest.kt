/*
 * Runs parsed SCXML state trees on the host's player through StateTreeBridgeService. A tree is
 * first parsed under an id with StateTreeParser, then started on the player, fed events with
 * broadcast, and stopped. Blueprints the trees call are written beforehand with
 * StateTreeStorageService under refs derived from the tree id. Results are read from the chat
 * lines in the host's captured output, or from the running instance's variables and active states
 * via StateTreeManagerRegistry. Tests that start a tree stop it again, since all tests share one
 * host and player.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.storage.state_tree.StateTreeStorageService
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
    /**
     * out receives the host's output for the whole class and is never cleared, so readers filter
     * it.
     */
    companion object {
        private val out = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-state-tree-run").toString())
            // The host writes its output to out, where chat appears as lines starting with [chat].
            host = StandInServer(false, PrintStream(out, true, Charsets.UTF_8)).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/greeter")

    /**
     * Ticks once, then returns every captured waiting or alerted line so far with the prefix
     * removed. Because out is never reset, each call returns the whole history, e.g. [waiting] and
     * then [waiting, alerted].
     */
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
        // Starting enters idle, whose onentry shows waiting by the next tick.
        assertTrue(StateTreeBridgeService.start(player, treeId))
        assertEquals(listOf("waiting"), chat())

        // An event the tree does not enable is dropped; an enabled one takes its transition.
        StateTreeBridgeService.broadcast(player, "npc.unrelated")
        // npc.alert moves the tree to alert, whose entry runs the script and Molang actions and
        // then shows alerted.
        StateTreeBridgeService.broadcast(player, "npc.alert")
        assertEquals(listOf("waiting", "alerted"), chat())

        // stop returns true for the running tree; after it, npc.calm changes nothing and no new
        // line appears.
        assertTrue(StateTreeBridgeService.stop(player, treeId))
        StateTreeBridgeService.broadcast(player, "npc.calm")
        assertEquals(listOf("waiting", "alerted"), chat())
    }

    @Test
    fun `a blueprint run on an event's transition reads the event's payload, and its goto moves the tree on`() {
        val id = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/payload_reader")
        // Builds a set-variable node that stores the start node's output socket named port under
        // the variable name, then continues to next.
        val copy = { name: String, port: String, next: String ->
            """{"id":"$name","type":"dbe_npc:set_state_tree_variable","inputs":{"name":"$name","value":{"nodeId":"start","socket":"$port"}},"outputs":{"exec":[{"nodeId":"$next"}]}}"""
        }
        // The chain is start → attacker (copies entity_uuid) → event (copies event_name) → goto,
        // which targets state done.
        StateTreeStorageService.writeGenerated(
            "$id/blueprints/states/hit",
            """{"execution":[{"id":"start","type":"dbe_npc:on_state_tree_script","outputs":{"exec":[{"nodeId":"attacker"}]}},""" +
                copy("attacker", "entity_uuid", "event") + "," + copy("event", "event_name", "goto") + "," +
                """{"id":"goto","type":"dbe_npc:state_tree_goto","inputs":{"target_state":"done"}}]}""",
        )
        // Entering hit runs that blueprint, and its goto is taken through the
        // __state_tree.goto.done transition.
        StateTreeParser.parseFromString(
            """
            <!-- enabled_events: npc.alert -->
            <scxml xmlns="http://www.w3.org/2005/07/scxml" xmlns:spark="urn:spark-core:scxml" version="1.0" initial="idle">
              <state id="idle"><transition event="npc.alert" target="hit"/></state>
              <state id="hit">
                <onentry><spark:script engine="mgmc_blueprint" ref="$id/blueprints/states/hit"/></onentry>
                <transition event="__state_tree.goto.done" target="done"/>
              </state>
              <state id="done"/>
            </scxml>
            """.trimIndent(),
            id,
        )
        val player = host.player
        assertTrue(StateTreeBridgeService.start(player, id))
        try {
            // The payload's entity_uuid reaches the blueprint as the start node's socket of that
            // name.
            StateTreeBridgeService.broadcast(player, "npc.alert", mapOf("entity_uuid" to "attacker-1"))
            val instance = StateTreeManagerRegistry.get(player.uuid)!!.getInstance(id)!!
            assertEquals("attacker-1", instance.getVariable("attacker"))
            assertEquals("npc.alert", instance.getVariable("event"))
            // done is the only active state once the goto has been taken.
            assertEquals(listOf("done"), instance.activeStates())
        } finally {
            StateTreeBridgeService.stop(player, id)
        }
    }

    @Test
    fun `a transition's action runs the sub-graph stored under that transition`() {
        val id = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/transition_subgraph")
        // The transition's action blueprint is stored under the generated ref for transition go.
        val actionRef = StateTreeStorageService.generatedRef(id, StateTreeEditorElementKind.TRANSITION, "go") { it }
        // This blueprint calls sub-graph sub, which must be stored under go's transition sub-graph
        // ref.
        assertTrue(StateTreeStorageService.writeGenerated(
            actionRef.toString(),
            """{"execution":[{"id":"start","type":"dbe_npc:on_state_tree_script","outputs":{"exec":[{"nodeId":"call"}]}},""" +
                """{"id":"call","type":"dbe_npc:state_tree_subgraph","inputs":{"sub_state_id":"sub"}}]}""",
        ))
        // The sub-graph sets ran to true and then exits.
        assertTrue(StateTreeStorageService.writeGenerated(
            StateTreeStorageService.generatedSubGraphRef(id, BlueprintSubGraphOwnerType.TRANSITION, "go", "sub").toString(),
            """{"execution":[{"id":"start","type":"dbe_npc:on_state_tree_subgraph","outputs":{"exec":[{"nodeId":"mark"}]}},""" +
                """{"id":"mark","type":"dbe_npc:set_state_tree_variable","inputs":{"name":"ran","value":true},"outputs":{"exec":[{"nodeId":"exit"}]}},""" +
                """{"id":"exit","type":"dbe_npc:state_tree_subgraph_exit"}]}""",
        ))
        StateTreeParser.parseFromString(
            """
            <!-- enabled_events: npc.alert -->
            <scxml xmlns="http://www.w3.org/2005/07/scxml" xmlns:spark="urn:spark-core:scxml" version="1.0" initial="idle">
              <state id="idle">
                <transition event="npc.alert" target="done">
                  <spark:script engine="mgmc_blueprint" ref="$actionRef" phase="TRANSITION_ACTION"/>
                </transition>
              </state>
              <state id="done"/>
            </scxml>
            """.trimIndent(),
            id,
        )
        val player = host.player
        assertTrue(StateTreeBridgeService.start(player, id))
        try {
            StateTreeBridgeService.broadcast(player, "npc.alert")
            // ran is read from the tree instance, so it shows the sub-graph ran while the
            // transition was taken.
            assertEquals(true, StateTreeManagerRegistry.get(player.uuid)!!.getInstance(id)!!.getVariable("ran"))
        } finally {
            StateTreeBridgeService.stop(player, id)
        }
    }

    @Test
    fun `a tree that was never parsed does not start`() {
        // A tree id that was never parsed makes start return false.
        assertFalse(StateTreeBridgeService.start(host.player, ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/missing")))
    }
}
