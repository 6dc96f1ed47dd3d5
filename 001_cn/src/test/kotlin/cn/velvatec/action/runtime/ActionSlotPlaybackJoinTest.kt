/*
 * Checks three things about action playback on an in-process host: root motion, how the client's
 * clock catches up, and the hand-off inside one slot. The companion's start uses a temporary game
 * directory. There it stores a gameplay tag, an input mapping, a route and three committed actions
 * before the host starts, then registers the slot graph that every test entity is bound to. Tests
 * submit actions through the route dispatcher and poll PlaybackInstanceManager with tickUntil,
 * which ticks the shared host. As a result, every test here shares one world and one player.
 */
package cn.velvatec.action.runtime

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.input.ActionInputRoutingDecision
import cn.velvatec.action.input.ActionRouteDispatcher
import cn.velvatec.action.input.registerActionSlotGraph
import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.registry.NpcEntities
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.registry.GameplayTagRegistry
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** Actions played in an action slot: their root motion, the clients' clock and the hand-off between two of them. */
class ActionSlotPlaybackJoinTest {
    companion object {
        private lateinit var host: StandInServer
        /**
         * The graph id registered in start and bound by npc and by the player test; all of them
         * must use this same id.
         */
        private val GRAPH = ResourceLocation.parse("dbe_test:slot_join")

        /**
         * Builds a one-segment action on the humanoid model with root motion off by default, so of
         * the three stored actions only lunge moves its entity.
         */
        private fun action(id: String, animation: String, rootMotion: Boolean = false) = ActionAsset(
            id = id, model = ActionModelBinding("spark_core:humanoid", "entity"),
            segments = listOf(ActionAnimationSegment(animationName = animation)), rootMotion = ActionRootMotionConfig(enabled = rootMotion),
        )

        @BeforeAll
        @JvmStatic
        fun start() {
            // Points dbe.gameDir at a fresh temporary directory before any asset is written or the
            // host starts.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-slot-join").toString())
            // "walk" moves its root bone 2 blocks forward in its second.
            // The F key is mapped to Input.Attack, which the player's route plays as "stand".
            GameplayTagAssetStorage().writeAndCommit("input", GameplayTagLibraryAsset(id = "input", tags = listOf(GameplayTagDefinition("Input.Attack")))).getOrThrow()
            // Runs after the tag library is committed and before the mapping and route that name
            // Input.Attack are written.
            GameplayTagRegistry.reloadFromLocalPacks()
            InputMappingAssetStorage().writeAndCommit(
                InputMappingAsset(bindings = listOf(InputMappingBinding(id = "attack", enabled = true, keyCode = 70, outputTag = "Input.Attack"))),
            ).getOrThrow()
            // The stored route plays stand, and the key press in the clock test goes through it.
            ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(route("stand")))).getOrThrow()
            // Each action is written as a draft, then committed; commit reports ok instead of
            // throwing, hence the assertTrue.
            listOf(action("lunge", "walk", rootMotion = true), action("stand", "idle"), action("wave", "idle")).forEach {
                ActionAssetStorage().writeDraft(it.id, it).getOrThrow()
                assertTrue(ActionAssetStorage().commit(it.id).ok)
            }
            // The host's log goes to a buffer that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
            // The slot graph is registered only after the host has started.
            registerActionSlotGraph(GRAPH.toString())
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()

        /**
         * Every route listens to the same Input.Attack tag and targets slot main, so all actions
         * played here compete for one slot.
         */
        private fun route(action: String) = ActionInputRouteBinding(id = action, enabled = true, inputTag = "Input.Attack", targetAction = action, targetSlot = "main")

        /**
         * Dispatches with an explicit one-route list instead of the stored routes, and fails the
         * test unless the decision is ACTION_SUBMITTED.
         */
        private fun play(entity: Entity, action: String) =
            assertEquals(ActionInputRoutingDecision.ACTION_SUBMITTED, ActionRouteDispatcher.dispatch(entity, routes = listOf(route(action))).decision)

        /**
         * Polls done between host ticks about 50 ms apart and gives up silently after 10 seconds,
         * so a timeout shows up as the caller's failed assertion rather than an exception.
         */
        private fun tickUntil(done: () -> Boolean) {
            val deadline = System.nanoTime() + 10_000_000_000L
            while (!done() && System.nanoTime() < deadline) {
                host.tick()
                Thread.sleep(50)
            }
        }

        /**
         * Spawns a blank NPC dx blocks along x from the player and binds it explicitly to GRAPH;
         * the two NPC tests use 4.0 and -4.0, so their NPCs stand 8 blocks apart.
         */
        private fun npc(dx: Double): Entity {
            val level = host.server.overworld()
            val npc = NpcEntities.BLANK_NPC.get().create(level)!!
            npc.moveTo(host.player.x + dx, host.player.y, host.player.z, 0f, 0f)
            level.addFreshEntity(npc)
            assertTrue(GraphAnimControllerBinding.bindExplicitGraph(npc as IEntityAnimatable<*>, GRAPH))
            return npc
        }
    }

    @Test
    fun `an action with authored root motion moves the NPC`() {
        val npc = npc(4.0)
        val start = npc.position()
        play(npc, "lunge")
        // Waits for lunge to appear first, because otherwise the next wait could end before
        // playback had begun.
        tickUntil { "lunge" in PlaybackInstanceManager.actionIds(npc) }
        tickUntil { "lunge" !in PlaybackInstanceManager.actionIds(npc) }
        val moved = npc.position().subtract(start).horizontalDistance()
        // Expects the authored 2 blocks, with a tolerance of 0.5 either way.
        assertTrue(moved in 1.5..2.5, "moved $moved")
    }

    @Test
    fun `the player's client follows the server's action clock after a lag`() {
        val player = host.player
        val local = Minecraft.getInstance().player!!
        // The client's player takes its model on its first ticks; its graph is bound after that.
        repeat(20) { host.tick(); Thread.sleep(50) }
        // Both the server's player and the client's local player are bound to the same GRAPH, so
        // each side runs its own playback of the slot.
        assertTrue(PlayerAnimationGraphBindingService.bindRuntime(player, GRAPH))
        assertTrue(PlayerAnimationGraphBindingService.bindRuntime(local, GRAPH))
        // The press goes through the client's input handling and the stored route, not through
        // play.
        Minecraft.getInstance().keyboardHandler.keyPress(0L, 70, 0, GLFW.GLFW_PRESS, 0)
        // server() requires exactly one stand instance on the server player, while client() stays
        // null until the client has one.
        fun server() = PlaybackInstanceManager.instances(player).single { it.asset.id == "stand" }.session
        fun client() = PlaybackInstanceManager.instances(local).singleOrNull { it.asset.id == "stand" }?.session
        // Waits until both sides play stand and the server's position has passed 0.3 s.
        tickUntil { client() != null && "stand" in PlaybackInstanceManager.actionIds(player) && server().snapshot().position > 0.3 }
        // The server's playback runs 0.06 s ahead of the client's, as after a lag spike on the client.
        server().advance(0.06)
        // Holds server position minus client position after each of 30 ticks, about 1.5 s in all.
        val gaps = mutableListOf<Double>()
        repeat(30) {
            host.tick()
            Thread.sleep(50)
            gaps += server().snapshot().position - client()!!.snapshot().position
        }
        // The clock anchor reaches the client within a second, and the client closes the gap over a few frames
        // (the client may be further behind when the lag starts: it closes about 0.005 s a tick at first).
        assertTrue(kotlin.math.abs(gaps.last()) < kotlin.math.abs(gaps.first()) / 2, "$gaps")
        // No step may shrink the gap by 0.045 s or more, so the client catches up in small steps
        // rather than in one jump.
        assertTrue(gaps.zipWithNext().all { (a, b) -> a - b < 0.045 }, "$gaps")
    }

    @Test
    fun `a second action in the slot blends the first out`() {
        val npc = npc(-4.0)
        play(npc, "stand")
        // Waits until stand is the only action before taking its session, because single() needs
        // exactly one instance.
        tickUntil { PlaybackInstanceManager.actionIds(npc) == setOf("stand") }
        val first = PlaybackInstanceManager.instances(npc).single().session
        play(npc, "wave")
        tickUntil { "wave" in PlaybackInstanceManager.actionIds(npc) }
        // The first keeps playing while the second blends in, and the slot retires it once that is done.
        assertEquals(setOf("stand", "wave"), PlaybackInstanceManager.actionIds(npc))
        // The first session still reports PLAYING while the second blends in.
        assertEquals(ActionPlaybackStatus.PLAYING, first.snapshot().status)
        tickUntil { "stand" !in PlaybackInstanceManager.actionIds(npc) }
        assertEquals(setOf("wave"), PlaybackInstanceManager.actionIds(npc))
        // The first had reached at least 0.2 s when it was retired, so it was not cut off at once.
        assertTrue(first.snapshot().position >= 0.2, "retired at ${first.snapshot().position}")
    }
}
