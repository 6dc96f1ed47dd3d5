/*
 * Drives the animation graph editor through its client-to-server payloads, then checks stored
 * files, the graph registry, the player's binding and the replies. send clears the captured
 * stdout, sends one payload, ticks twice and returns what was printed, because the companion
 * redirects System.out for the whole class and the client prints replies there. Some checks call
 * NpcAnimationGraphAuthoringService directly to compare ok and message without parsing chat. Each
 * test uses its own graph name because all tests share one game directory and one player.
 */
package cn.velvatec.blueprint.animation_graph

import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * The animation graph editor's requests reach this service through the mod's payloads, and its
 * results come back to the client (printed there as chat).
 */
class NpcAnimationGraphAuthoringServiceTest {
    companion object {
        /**
         * Kept so that stop can restore stdout once the host has stopped.
         */
        private val systemOut = System.out
        private val clientOut = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        /** One host for the class: the program's mods are constructed once per test JVM. */
        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-animation-graph").toString())
            // Redirected before the host starts, so everything printed from then on lands in
            // clientOut.
            System.setOut(PrintStream(clientOut, true, Charsets.UTF_8))
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            host.stop()
            System.setOut(systemOut)
        }
    }

    private fun send(payload: CustomPacketPayload): String {
        // Reset first, so the returned text holds only this request's output.
        clientOut.reset()
        PacketDistributor.sendToServer(payload)
        // The two ticks let the request reach the server and the reply reach the client before the
        // buffer is read.
        repeat(2) { host.tick() }
        return clientOut.toString(Charsets.UTF_8)
    }

    /**
     * Every graph id lives under dbe_npc:animation_graphs/<path>.
     */
    private fun graphId(path: String) = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_graphs/$path")

    /**
     * The blueprint name is the graph name plus _anim; for example, hero gives hero_anim for
     * dbe_npc:animation_graphs/hero.
     */
    private fun create(name: String): String = send(C2SCreateNpcAnimationGraphPayload(host.player.id, "${name}_anim", graphId(name).toString()))

    private val heroId = graphId("hero")

    private fun createHero(): String = create("hero")

    @Test
    fun `a graph is created, copied, renamed, reloaded and deleted from the editor`() {
        val created = createHero()
        assertTrue(AnimationGraphFileStore.exists(heroId))
        assertTrue(GraphRegistry.contains(heroId))
        // Creating the graph also saves it as the player's animation graph binding.
        assertEquals(heroId.toString(), PlayerModelBindingService.savedBinding(host.player).animationGraphId)
        // The player is animatable through its mixin, so the runtime takes the graph as well.
        assertFalse("could not be bound" in created, created)

        val copied = send(C2SCopyNpcAnimationGraphPayload(host.player.id, heroId.toString()))
        val copyId = graphId("hero_copy")
        // The copy gets the graph id hero_copy and the blueprint name hero_anim_copy, and the
        // reply counts its subgraphs.
        assertTrue("[client] 已复制动画图：$heroId -> hero_anim_copy，包含 0 个子图" in copied, copied)
        assertEquals(copyId, AnimationGraphFileStore.readByBlueprintName("hero_anim_copy")?.graphId)

        send(C2SRenameNpcAnimationGraphPayload(host.player.id, copyId.toString(), "Hero (old)"))
        val entries = NpcAnimationGraphAuthoringService.listGraphs(host.player, C2SRequestNpcAnimationGraphListPayload(host.player.id)).entries
        // After the rename, the copy is listed under its new display name with hero as its parent,
        // while hero itself has no parents.
        assertEquals(listOf("hero" to emptyList<String>(), "Hero (old)" to listOf(heroId.toString())),
            entries.filter { it.graphId.startsWith(heroId.toString()) }.map { it.displayName to it.parentGraphIds })

        // The reload names the graph by blueprint name, not by graph id.
        val reloaded = send(C2SReloadNpcAnimationGraphPayload(host.player.id, "hero_anim_copy", false))
        assertTrue("[client] 已加载动画蓝图：hero_anim_copy（运行图：$copyId）" in reloaded, reloaded)
        assertTrue(GraphRegistry.contains(copyId))

        // Deleting the graph the player is bound to also drops the binding.
        send(C2SDeleteNpcAnimationGraphPayload(host.player.id, "hero_anim", heroId.toString()))
        // Only the deleted graph's file goes; the copy made from it stays.
        assertFalse(AnimationGraphFileStore.exists(heroId))
        assertTrue(AnimationGraphFileStore.exists(copyId))
        assertEquals("", PlayerModelBindingService.savedBinding(host.player).animationGraphId)
    }

    @Test
    fun `an internal graph opened from the editor stays only until its owner is saved or rolled back`() {
        create("scout")
        // idle and walk are internal graphs under scout's own path.
        val idle = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_graphs/scout/locomotion/idle")
        val walk = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_graphs/scout/locomotion/walk")
        send(C2SResolveNpcAnimationGraphPayload(host.player.id, idle.toString()))
        assertTrue(AnimationGraphFileStore.exists(idle))
        // Rolling back removes idle, which was resolved after scout's last save.
        send(C2SRollbackNpcAnimationGraphTempFilesPayload(host.player.id, graphId("scout").toString()))
        assertFalse(AnimationGraphFileStore.exists(idle))

        send(C2SResolveNpcAnimationGraphPayload(host.player.id, walk.toString()))
        val config = AnimationGraphFileStore.prettyJson(AnimationGraphFileStore.read(graphId("scout"))!!.config)
        // Saving scout's config unchanged is enough to keep walk, which was resolved before the
        // save, through the next rollback.
        val saved = send(C2SSaveNpcAnimationGraphConfigPayload(host.player.id, "scout_anim", config))
        assertTrue("[client] Saved animation graph ${graphId("scout")}." in saved, saved)
        send(C2SRollbackNpcAnimationGraphTempFilesPayload(host.player.id, graphId("scout").toString()))
        assertTrue(AnimationGraphFileStore.exists(walk))
        // A graph found missing is not created when the request says so.
        val missing = NpcAnimationGraphAuthoringService.resolveOrCreate(
            host.player, C2SResolveNpcAnimationGraphPayload(host.player.id, idle.toString(), createIfMissing = false))
        assertFalse(missing.ok)
    }

    @Test
    fun `saves with malformed content or on the wrong graph are refused`() {
        create("rogue")
        val player = host.player
        // Called directly, so the refusal's ok flag and message can be compared exactly.
        val badConfig = NpcAnimationGraphAuthoringService.saveConfig(player, C2SSaveNpcAnimationGraphConfigPayload(player.id, "rogue_anim", "[1]"))
        assertEquals(false to "Animation graph config must be a JSON object.", badConfig.ok to badConfig.message)
        // The config itself is a valid object; only the blueprint override is a JSON string.
        val badBlueprint = NpcAnimationGraphAuthoringService.saveConfig(player, C2SSaveNpcAnimationGraphConfigPayload(player.id, "rogue_anim", "{}", blueprintJson = "\"x\""))
        assertEquals("Animation graph blueprint override must be a JSON object.", badBlueprint.message)
        val badSpaces = NpcAnimationGraphAuthoringService.saveBlendSpaces(player, C2SSaveNpcAnimationGraphBlendSpacesPayload(player.id, "rogue_anim", "{}"))
        assertEquals("Blend space payload must be a JSON array.", badSpaces.message)

        send(C2SResolveNpcAnimationGraphPayload(player.id, "dbe_npc:animation_graphs/rogue/locomotion/idle"))
        // The internal graph gets its own blueprint name, which is read back from the store.
        val internalName = AnimationGraphFileStore.read(ResourceLocation.parse("dbe_npc:animation_graphs/rogue/locomotion/idle"))!!.blueprintName
        val onInternal = NpcAnimationGraphAuthoringService.saveBlendSpaces(player, C2SSaveNpcAnimationGraphBlendSpacesPayload(player.id, internalName, "[]"))
        assertEquals("Blend spaces can only be saved on a main animation graph.", onInternal.message)

        // An empty array on the main graph is accepted.
        val spaces = NpcAnimationGraphAuthoringService.saveBlendSpaces(player, C2SSaveNpcAnimationGraphBlendSpacesPayload(player.id, "rogue_anim", "[]"))
        assertTrue(spaces.ok, spaces.message)
    }

    @Test
    fun `blend spaces saved from the editor are stored with the main graph and answered, one without an id under the store's id`() {
        create("ranger")
        // The one blend space has no id; after the save it is stored as blend_space_0.
        val spaces = """[{"name":"walk_run","axis_x":{"min":0.0,"max":1.0},"samples":[{"x":0.0,"sample_index":0,"animation":"idle"},{"x":1.0,"sample_index":1,"animation":"walk"}]}]"""
        val saved = send(C2SSaveNpcAnimationGraphBlendSpacesPayload(host.player.id, "ranger_anim", spaces))
        assertTrue("[client] 混合空间已保存" in saved, saved)
        val stored = AnimationGraphFileStore.read(graphId("ranger"))!!.config.getAsJsonArray("blend_spaces")
        assertEquals(listOf("blend_space_0"), stored.map { it.asJsonObject.get("id").asString })

        // A sample without its index fails the graph's check, and the stored blend spaces stay as they were.
        val refused = send(C2SSaveNpcAnimationGraphBlendSpacesPayload(host.player.id, "ranger_anim", """[{"id":"Broken","samples":[{"x":0.0}]}]"""))
        assertTrue("blend_spaces[0] 解析失败" in refused, refused)
        // The array read before the refused save must equal a fresh read after it.
        assertEquals(stored, AnimationGraphFileStore.read(graphId("ranger"))!!.config.getAsJsonArray("blend_spaces"))
    }

    @Test
    fun `a player below permission level 2 can neither list nor change graphs`() {
        // Deop takes the player below level 2, and finally ops the player again so later tests
        // keep their access.
        host.server.playerList.deop(host.player.gameProfile)
        try {
            val refused = create("mage")
            assertTrue("requires permission level 2" in refused, refused)
            // The refused create leaves no file behind.
            assertFalse(AnimationGraphFileStore.exists(graphId("mage")))
            val list = NpcAnimationGraphAuthoringService.listGraphs(host.player, C2SRequestNpcAnimationGraphListPayload(host.player.id))
            assertEquals("Animation graph list requires permission level 2.", list.message)
        } finally {
            host.server.playerList.op(host.player.gameProfile)
        }
    }
}
