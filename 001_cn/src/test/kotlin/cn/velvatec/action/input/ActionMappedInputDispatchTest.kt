package cn.velvatec.action.input

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.registry.NpcEntities
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.registry.GameplayTagRegistry
import com.google.gson.JsonParser
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A mapped input from the player's client reaches the route the program loaded at start, which plays its action. */
class ActionMappedInputDispatchTest {
    companion object {
        private lateinit var host: StandInServer

        /**
         * Every route listens to Input.Attack; routes are tried by priority, higher first.
         */
        private fun route(id: String, action: String, priority: Int) = ActionInputRouteBinding(
            id = id, enabled = true, inputTag = "Input.Attack", targetAction = action, targetSlot = "main", priority = priority,
        )

        /**
         * Each action's only segment plays "idle"; the windows alone tell the actions apart.
         */
        private fun action(id: String, windows: List<ActionWindow> = emptyList()) = ActionAsset(
            id = id, model = ActionModelBinding("spark_core:humanoid", "entity"),
            segments = listOf(ActionAnimationSegment(animationName = "idle")), windows = windows,
        )

        // While a slash plays, a dodge input is taken by its routing window.
        private val slash = action(
            "slash",
            listOf(ActionWindow(typeId = "dbe:input_routing_window", name = "dodge", startTime = 0.0, endTime = 2.0,
                parameters = JsonParser.parseString("""{"inputTag": "Input.Dodge", "routeTarget": "action", "targetAction": "jab"}""").asJsonObject)),
        )

        private fun window(type: String, name: String, start: Double, end: Double, parameters: String) =
            ActionWindow(typeId = type, name = name, startTime = start, endTime = end, parameters = JsonParser.parseString(parameters).asJsonObject)

        // A combo: an attack pressed early in combo_a waits until its routing window opens, then jab follows.
        private val PRE_INPUT = window("dbe:pre_input_window", "early", 0.0, 0.5, """{"cacheSeconds": 10}""")
        /**
         * Opens at 0.6 s, after the pre-input window has closed, so a buffered attack has to wait
         * for it.
         */
        private val NEXT_JAB = window("dbe:input_routing_window", "next", 0.6, 1.5, """{"inputTag": "Input.Attack", "routeTarget": "action", "targetAction": "jab"}""")

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-mapped-input").toString())
            // The default pack holds the tags, the key mapping, the routes and the actions; the program loads them at start.
            GameplayTagAssetStorage().writeAndCommit(
                "input",
                GameplayTagLibraryAsset(id = "input", tags = listOf(GameplayTagDefinition("Input.Attack"), GameplayTagDefinition("Input.Dodge"))),
            ).getOrThrow()
            // Tags are reloaded before the key mapping that outputs Input.Attack is written.
            GameplayTagRegistry.reloadFromLocalPacks()
            InputMappingAssetStorage().writeAndCommit(
                InputMappingAsset(bindings = listOf(InputMappingBinding(id = "attack", enabled = true, keyCode = 70, outputTag = "Input.Attack"))),
            ).getOrThrow()
            // heavy (priority 5) is tried before light (priority 1).
            ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(route("heavy", "slash", 5), route("light", "jab", 1)))).getOrThrow()
            // Each action is committed; a failed commit fails the whole class setup.
            listOf(slash, action("jab"), action("combo_a", listOf(PRE_INPUT, NEXT_JAB))).forEach {
                ActionAssetStorage().writeDraft(it.id, it).getOrThrow()
                assertTrue(ActionAssetStorage().commit(it.id).ok)
            }
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
            // An animation graph whose action slot "main" plays the actions.
            registerActionSlotGraph("dbe_test:actions")
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()

        private val GRAPH = ResourceLocation.parse("dbe_test:actions")
    }

    @Test
    fun `a mapped key pressed on the client starts the routed action in the player's action slot`() {
        // Confirms the mapping loaded at start outputs Input.Attack.
        assertTrue(InputMappingRuntime.acceptsOutputTag("Input.Attack"))
        val player = host.player
        assertTrue(PlayerAnimationGraphBindingService.bindRuntime(player, GRAPH))
        // The player's client takes the same graph, as a graph bound from the workspace is bound there too.
        val local = Minecraft.getInstance().player!!
        assertTrue(PlayerAnimationGraphBindingService.bindRuntime(local, GRAPH))

        // The F key is mapped to Input.Attack; the client sends the mapped tag to the server.
        Minecraft.getInstance().keyboardHandler.keyPress(0L, 70, 0, GLFW.GLFW_PRESS, 0)
        // The handler runs on the next server tick; the player's graph plays the request on a physics step.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (PlaybackInstanceManager.actionIds(player).isEmpty() && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(5)
        }
        assertEquals(setOf("slash"), PlaybackInstanceManager.actionIds(player))
        // The server sends the request it plays to the player's client, whose graph plays it too.
        while (PlaybackInstanceManager.actionIds(local).isEmpty() && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(5)
        }
        assertEquals(setOf("slash"), PlaybackInstanceManager.actionIds(local))
    }

    @Test
    fun `an open input window takes the input first, a playing action is not restarted and the next route is tried`() {
        val level = host.server.overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)!!
        npc.moveTo(host.player.x + 3.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        // Without an animation graph nothing can play the action.
        assertEquals(
            ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "controller_unavailable"),
            ActionInputRouter.handle(npc, "Input.Attack", 1L, 0L),
        )
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(npc as IEntityAnimatable<*>, GRAPH))
        // No route listens to Input.Dodge, and with no action playing no window can take it.
        assertEquals(ActionInputRoutingDecision.NO_ROUTE, ActionInputRouter.handle(npc, "Input.Dodge", 2L, 0L).decision)

        val started = PlaybackInstanceManager.start(npc, "default", slash, "main", 2.0)
        // At 0.1 s the slash is inside its dodge window (0 to 2 s).
        PlaybackInstanceManager.advance(npc, started.instanceId, 0.1)
        val taken = ActionInputRouter.handle(npc, "Input.Dodge", 3L, 0L)
        // The window took the input, so the reported action is the playing slash and not jab.
        assertEquals(ActionInputRoutingDecision.WINDOW_CONSUMED to "slash", taken.decision to taken.targetAction)

        // The heavy route would restart the playing slash, so the light one plays instead.
        val routed = ActionInputRouter.handle(npc, "Input.Attack", 4L, 0L)
        assertEquals(Triple(ActionInputRoutingDecision.ACTION_SUBMITTED, "light", "jab"), Triple(routed.decision, routed.routeId, routed.targetAction))
    }

    @Test
    fun `an input buffered during a window starts its routed action once the routing window is reached`() {
        val level = host.server.overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)!!
        npc.moveTo(host.player.x - 3.0, host.player.y, host.player.z, 0f, 0f)
        level.addFreshEntity(npc)
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(npc as IEntityAnimatable<*>, GRAPH))
        fun tickUntil(done: () -> Boolean) {
            val deadline = System.nanoTime() + 10_000_000_000L
            while (!done() && System.nanoTime() < deadline) {
                host.tick()
                Thread.sleep(5)
            }
        }
        assertEquals(ActionInputRoutingDecision.ACTION_SUBMITTED, ActionRouteDispatcher.dispatch(npc, routes = listOf(route("combo", "combo_a", 0))).decision)
        // Waits until combo_a is at 0.25 s or later, inside PRE_INPUT (0 to 0.5 s) and before
        // NEXT_JAB opens at 0.6 s.
        tickUntil { PlaybackInstanceManager.instances(npc).singleOrNull()?.session?.snapshot()?.position?.let { it >= 0.25 } == true }
        val combo = PlaybackInstanceManager.instances(npc).single().session
        assertEquals("combo_a", combo.asset.id)

        // The current game time is passed so the buffer's expiry counts from now.
        val buffered = ActionInputRouter.handle(npc, "Input.Attack", 5L, level.gameTime)
        assertEquals(ActionInputRoutingDecision.WINDOW_CONSUMED to "combo_a", buffered.decision to buffered.targetAction)
        // combo_a blends out under jab, then its slot retires it.
        tickUntil { PlaybackInstanceManager.actionIds(npc) == setOf("jab") }
        assertEquals(setOf("jab"), PlaybackInstanceManager.actionIds(npc))
        // jab replaced combo_a only after combo_a had reached its routing window.
        assertTrue(combo.snapshot().position >= NEXT_JAB.startTime, "combo_a left at ${combo.snapshot().position}")
    }

    @Test
    fun `a buffered input is kept to its expiry tick and a routing window takes only the input its tag matches`() {
        val buffer = ActionInputBuffer()
        val shortPreInput = window("dbe:pre_input_window", "short", 0.0, 0.5, """{"cacheSeconds": 0.1}""")
        // Both inputs are offered at tick 10 with sequences 1 and 2.
        assertTrue(buffer.offer(listOf(shortPreInput), "Input.Dodge", 1L, 10L))
        assertTrue(buffer.offer(listOf(shortPreInput), "Input.Attack", 2L, 10L))
        // 0.1 s is 2 ticks: on tick 12 the input still fires, and only the attack matches the window.
        val fired = buffer.consumeRoute(listOf(NEXT_JAB), 12L)
        assertEquals(Triple("Input.Attack", 2L, "jab"), fired?.let { Triple(it.resolvedTag, it.sequence, it.route.targetAction) })
        // On tick 13 the dodge has expired, so its own routing window finds nothing.
        val dodgeRoute = window("dbe:input_routing_window", "dodge", 0.6, 1.5, """{"inputTag": "Input.Dodge", "routeTarget": "action", "targetAction": "jab"}""")
        assertNull(buffer.consumeRoute(listOf(dodgeRoute), 13L))
    }
}

/** Registers a graph [id] whose action slot "main" plays the actions. */
internal fun registerActionSlotGraph(id: String) {
    // The slot node plays slot "main" and links its pose into the final pose output.
    GraphRegistry.register(
        SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"$id","ui":{},
                    "execution":[
                     {"id":"slot","type":"sparkcore:action_slot","spark_node_type":"source",
                      "output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"slotId":"main"}},
                     {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                      "inputs":{"inputPose":{"type":"link","nodeId":"slot","socket":"pose"}}}]}"""
            ),
        ),
    )
}

/** The first action of a session, in a JVM of its own: nothing has evaluated a keyframe before it. */
class FirstActionAfterStartTest {
    @Test
    fun `the first action after the mods start advances every tick`() {
        // Set before any storage is touched, so the commit lands in this run's own directory.
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-first-action").toString())
        val wave = ActionAsset(id = "wave", model = ActionModelBinding("spark_core:humanoid", "entity"), segments = listOf(ActionAnimationSegment(animationName = "idle")))
        ActionAssetStorage().writeDraft(wave.id, wave).getOrThrow()
        assertTrue(ActionAssetStorage().commit(wave.id).ok)
        val host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            registerActionSlotGraph("dbe_test:first")
            val player = host.player
            assertTrue(PlayerAnimationGraphBindingService.bindRuntime(player, ResourceLocation.parse("dbe_test:first")))
            // One second of ticks with the graph bound but no action played, so the action below
            // is still the first keyframe evaluated.
            repeat(20) { host.tick(); Thread.sleep(50) }
            val route = ActionInputRouteBinding(id = "r", enabled = true, inputTag = "Input.Attack", targetAction = "wave", targetSlot = "main")
            assertEquals(ActionInputRoutingDecision.ACTION_SUBMITTED, ActionRouteDispatcher.dispatch(player, routes = listOf(route)).decision)
            fun position() = PlaybackInstanceManager.instances(player).singleOrNull()?.session?.snapshot()?.position ?: 0.0
            // At the game's pace (20 ticks a second) the physics steps move the action on once it has started (a slow machine may merge one).
            val positions = List(20) { host.tick(); Thread.sleep(50); position() }.dropWhile { it == 0.0 }
            // At least 15 rising steps out of the remaining ticks allows for a few steps a slow
            // machine merged.
            assertTrue(positions.zipWithNext().count { (a, b) -> b > a } >= 15, "$positions")
        } finally {
            host.stop()
        }
    }
}
