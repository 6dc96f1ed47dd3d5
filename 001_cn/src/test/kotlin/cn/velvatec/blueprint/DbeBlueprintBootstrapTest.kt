/*
 * Starts a host once and checks that the DBE blueprint nodes are registered and behave as expected
 * when a blueprint runs them. Blueprints are built inline as JSON and run with
 * BlueprintEngine.executeWithReturn from a named start node type, with the host's player as
 * trigger entity. Results are then read back from the returned context's runtime data. The freeze
 * and damage-context tests instead call EntityFreezeService and IncomingDamageStateTreeBridge
 * directly. All tests share one player, so each 2-tick freeze is followed by 3 ticks to end it
 * before later checks.
 */
package cn.velvatec.blueprint

import cn.velvatec.blueprint.mgmc.wukong.EntityFreezeService
import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageStateTreeBridge
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The program registers the DBE blueprint nodes at its start, and a blueprint runs them. */
class DbeBlueprintBootstrapTest {
    companion object {
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-blueprint").toString())
            // Unlike the host in the action tests, this one is built with false as its first
            // argument.
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a blueprint runs the registered DBE nodes`() {
        // Checked before the run, so a missing registration fails here instead of inside the
        // engine.
        assertNotNull(NodeRegistry.get("dbe_npc:state_tree_counter"))
        assertNotNull(NodeRegistry.get("dbe_npc:state_tree_add_number"))
        val blueprint = JsonParser.parseString(
            """
            {"execution": [
              {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "counter"}]}},
              {"id": "sum", "type": "dbe_npc:state_tree_add_number", "inputs": {"a": 2, "b": 3}},
              {"id": "counter", "type": "dbe_npc:state_tree_counter",
               "inputs": {"name": "", "initial_value": {"nodeId": "sum", "socket": "result"}, "increment": 1, "max_value": 9}}
            ]}
            """.trimIndent(),
        ).asJsonObject
        // The run enters at the node of type test:start, whose exec output leads to counter; sum
        // has no exec link and only supplies counter's initial_value.
        val ctx = BlueprintEngine.executeWithReturn(host.player.level(), blueprint, "test:start",
            NodeContext.Builder(host.player.level()).triggerEntity(host.player))
        // Without a state tree scope the counter reports its initial value, here the sum 2 + 3.
        assertEquals(5, (ctx.getRuntimeData("counter", "value", 0) as Number).toInt())
        // The default passed is true, so a missing result would fail the check instead of passing.
        assertEquals(false, ctx.getRuntimeData("counter", "result", true))
    }

    @Test
    fun `a blueprint's freeze holds the entity for its ticks and its damage cancel keeps off the hits`() {
        val player = host.player
        val blueprint = JsonParser.parseString(
            """
            {"execution": [
              {"id": "start", "type": "dbe_npc:on_state_tree_script", "outputs": {"exec": [{"nodeId": "freeze"}]}},
              {"id": "freeze", "type": "dbe_npc:apply_entity_freeze", "outputs": {"exec": [{"nodeId": "cancel"}]},
               "inputs": {"entity": {"nodeId": "start", "socket": "entity"}, "duration_ticks": 2,
                          "lock_position": true, "disable_ai": true, "disable_gravity": true}},
              {"id": "cancel", "type": "dbe_npc:set_cancel_incoming_damage", "inputs": {"enabled": true}}
            ]}
            """.trimIndent(),
        ).asJsonObject
        // The run starts at the on_state_tree_script node, whose entity socket names the frozen
        // entity; its exec chain then sets the damage cancel.
        BlueprintEngine.executeWithReturn(player.level(), blueprint, "dbe_npc:on_state_tree_script",
            NodeContext.Builder(player.level()).triggerEntity(player))
        assertTrue(player.isNoGravity)
        val health = player.health
        // hurt returns false and health stays the same because the cancel flag is set.
        assertFalse(player.hurt(player.damageSources().generic(), 2f))
        assertEquals(health, player.health)

        // The level ticks end the freeze once its two ticks are over.
        repeat(3) { host.tick() }
        assertFalse(player.isNoGravity)
    }

    @Test
    fun `a freeze renewed without its flags still gives gravity back when it ends`() {
        val player = host.player
        // The first call passes true for its last two flags and the renewal passes false for all
        // three; after both, gravity must still come back when the 2 ticks end.
        EntityFreezeService.apply(listOf(player), null, 2, false, true, true)
        EntityFreezeService.apply(listOf(player), null, 2, false, false, false)
        repeat(3) { host.tick() }
        assertFalse(player.isNoGravity)
    }

    @Test
    fun `a cancel decided during a hit dealt inside another hit cancels the inner hit only`() {
        val player = host.player
        val outer = LivingIncomingDamageEvent(player, player.damageSources().generic(), 2f)
        val inner = LivingIncomingDamageEvent(player, player.damageSources().generic(), 3f)
        // Contexts nest, and a decision made inside the inner one must cancel only the inner
        // event.
        IncomingDamageStateTreeBridge.withDamageContext(outer) {
            IncomingDamageStateTreeBridge.withDamageContext(inner) {
                IncomingDamageStateTreeBridge.handleIncomingDamage(true, 0f, false, 0, false)
            }
        }
        assertTrue(inner.isCanceled)
        assertFalse(outer.isCanceled)
    }

    @Test
    fun `a graph parameter batch given as one named write sets that parameter`() {
        val blueprint = JsonParser.parseString(
            """
            {"execution": [
              {"id": "start", "type": "test:start", "outputs": {"exec": [{"nodeId": "batch"}]}},
              {"id": "batch", "type": "dbe_npc:ability_set_graph_parameters_batch",
               "inputs": {"params": "{\"name\": \"speed\", \"value\": 2}"}}
            ]}
            """.trimIndent(),
        ).asJsonObject
        val ctx = BlueprintEngine.executeWithReturn(host.player.level(), blueprint, "test:start",
            NodeContext.Builder(host.player.level()).triggerEntity(host.player))
        // A params string holding one object with name and value counts as exactly one applied
        // write.
        assertEquals(1, ctx.getRuntimeData("batch", "applied_count", 0))
    }
}
