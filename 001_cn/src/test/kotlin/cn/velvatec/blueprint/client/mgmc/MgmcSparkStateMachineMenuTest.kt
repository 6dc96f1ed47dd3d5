/*
 * Follows one animation graph through the client and a restart: the NPC's graph editor is opened
 * from the basic editor, a state machine node is picked from the search menu and placed, two
 * states are added to its machine and joined, state_1 is set as the entry, the graph is saved, and
 * after a new host starts the stored graph is reloaded through the authoring service. Each click
 * relies on the positions worked out in the comments, so a change in the menu row height, panel
 * rows or node size moves them. The companion points the game folder at a temporary directory
 * before any host starts.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class MgmcSparkStateMachineMenuTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun gameDir() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-anim-menu").toString())
        }
    }

    private var host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `a state machine picked from the node menu of an NPC's graph is edited, saved and loaded at the next start`() {
        host.start()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!.also { it.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f) }
        level.addFreshEntity(npc)
        NpcBasicEditorService.openEditor(host.player, npc.id)
        host.tick()
        (Minecraft.getInstance().screen as NpcBasicEditorScreen).children().filterIsInstance<SpruceButtonWidget>()
            .first { it.message.string.contains("button.animation_graph") }.onPress()
        host.tick()
        val screen = Minecraft.getInstance().screen as BlueprintScreen
        val name = screen.blueprintName()
        // The blueprint mod's part: the opened editor loads the graph's stored blueprint, the built-in template.
        screen.loadFromNetwork(AnimationGraphFileStore.readByBlueprintName(name)!!.blueprint.toString(), 0)
        val state = BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
        // The template's clip node shows outputs once loaded, so its node definition was found.
        assertTrue(state.nodes.single { it.typeId == "sparkcore:clip" }.outputs.isNotEmpty())

        // In an animation graph the search lists the Spark nodes; the state machine's row is picked.
        screen.mouseClicked(300.0, 60.0, 1)
        "state_machine".forEach { screen.charTyped(it, 0) }
        host.tick()
        // The row is the index among the search results; with no match it is -1.
        val row = state.menu.searchResults.indexOfFirst { it.node.id().endsWith("sparkcore:state_machine") }
        // A search list has no back row, so row r's centre is lastMenuContentY + 12 + 18r: content
        // y 40 and row 2 give 88.
        val y = state.menu.lastMenuContentY + 12.0 + row * 18
        // The picked node is placed centred on the click, so the double click below at the same
        // point lands on it.
        screen.mouseClicked(225.0, y, 0)
        val node = state.nodes.last()
        assertEquals("sparkcore:state_machine", node.typeId)
        // A double click on the node (centred on the click) opens its machine; as in the sidebar's test two states are
        // added ("state" at (190, 116), "state_1" at (190, 146)), connected, state_1 made the entry, and the graph saved.
        repeat(2) { screen.mouseClicked(225.0, y, 0) }
        // Two clicks on the panel row add "state" at (190, 116) and "state_1" at (190, 146).
        repeat(2) { screen.mouseClicked(20.0, 62.0, 0) }
        // The drag from state's right port at (265, 120) is released at (200, 150), inside
        // state_1, making the transition.
        screen.mouseClicked(265.0, 120.0, 0)
        screen.mouseReleased(200.0, 150.0, 0)
        // The entry marker at (157, 32) is dragged onto state_1, making it the entry state.
        screen.mouseClicked(157.0, 32.0, 0)
        screen.mouseReleased(200.0, 150.0, 0)
        // The top bar's save button sits 30 px in from the right end.
        screen.mouseClicked(screen.width - 30.0, 10.0, 0)
        host.tick()
        // The save is read back from the file only after two ticks.
        host.tick()

        // The graph is read from disk with AnimationGraphFileStore, not from the screen.
        val saved = AnimationGraphFileStore.readByBlueprintName(name)!!.blueprint["ui"].asJsonObject["nodes"].asJsonArray
        val machine = saved.map { it.asJsonObject }.single { it["defId"].asString == "sparkcore:state_machine" }["inputValues"].asJsonObject["machine"].asJsonObject
        assertEquals("state_1", machine["entry_state_id"].asString)
        // At the next start the stored graph loads again.
        host.stop()
        // A new host starts on the same temporary game folder, so it finds the saved graph.
        host = StandInServer(true, PrintStream(ByteArrayOutputStream())).also { it.start() }
        val loaded = NpcAnimationGraphAuthoringService.reload(host.player, C2SReloadNpcAnimationGraphPayload(host.player.id, name, false))
        // On failure the assertion reports the service's message.
        assertTrue(loaded.ok, loaded.message)
    }
}
