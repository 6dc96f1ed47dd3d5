/*
 * Drives the client through the NPC editors on a host server to check that a double click on a
 * play_animation node in a state's blueprint opens that NPC's animation graph on top of it. A
 * fresh host is made for each test instance and stopped after each test. Screens that answer a
 * server request are read from Minecraft.getInstance().screen only after a host.tick(). The two
 * private helpers find a SpruceUI button by the key in its message, and reach the blueprint
 * screen's private state by reflection.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.client.gui.screen.NpcBindingEditorScreen
import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.NpcBasicEditorService
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MgmcAnimationGraphNavigationTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    /**
     * The match is a substring test on the button's message string; first throws
     * NoSuchElementException when no button matches.
     */
    private fun Screen.button(key: String) =
        children().filterIsInstance<SpruceButtonWidget>().first { it.message.string.contains(key) }

    /**
     * getDeclaredField throws if the private field "state" is renamed; the cast fails if its type
     * changes.
     */
    private fun BlueprintScreen.state() =
        BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(this) as BlueprintState

    @Test
    fun `a double click on a state's play_animation node opens the NPC's animation graph over the state's blueprint`() {
        host.start()
        val level = host.player.serverLevel()
        val npc = BlankNpcSpawnService.create(level)!!.also { it.moveTo(host.player.x + 2.0, host.player.y, host.player.z, 0f, 0f) }
        level.addFreshEntity(npc)
        NpcBasicEditorService.openEditor(host.player, npc.id)
        host.tick()
        val basic = Minecraft.getInstance().screen as NpcBasicEditorScreen
        basic.button("button.animation_graph").onPress()
        host.tick()
        // Escape goes to whichever screen the graph button opened; the held basic editor's
        // bindings button is pressed next.
        Minecraft.getInstance().screen!!.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        basic.button("button.bindings").onPress()
        val binding = Minecraft.getInstance().screen as NpcBindingEditorScreen
        binding.button("binding_editor.button.new_package").onPress()
        // The tick lets the new package request reach the server before the package's editor is
        // opened.
        host.tick()
        binding.button("binding_editor.button.open_editor").onPress()
        binding.button("binding_editor.button.open_editor").onPress()
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        // A adds a state and O asks for the selected state's blueprint, which opens after the next
        // tick.
        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        editor.keyPressed(GLFW.GLFW_KEY_O, 0, 0)
        host.tick()
        val blueprint = Minecraft.getInstance().screen as BlueprintScreen
        // The node is put straight into state.nodes at (100, 100) instead of being placed from the
        // menu.
        val node = GuiNode(NodeRegistry.get("dbe_npc:play_animation")!!, 100f, 100f).also { blueprint.state().nodes += it }
        // Two clicks make the double click, 5 px inside the node's top right corner with no pan
        // added: for a node of width 120 that is (215, 105).
        repeat(2) { blueprint.mouseClicked(node.x + node.width - 5.0, node.y + 5.0, 0) }
        // The notification is set at once, before the server answers, and names the graph resource
        // built from the NPC's entity id.
        assertEquals("正在打开动画图: dbe_npc:animation_graphs/npc_${npc.id}", blueprint.state().notification)
        host.tick()
        val graph = Minecraft.getInstance().screen as BlueprintScreen
        assertTrue(graph.blueprintName().endsWith("npc_${npc.id}"), graph.blueprintName())
        // The graph screen's private parent field holds the very screen of the state's blueprint.
        assertSame(blueprint, BlueprintScreen::class.java.getDeclaredField("parent").apply { isAccessible = true }.get(graph))
    }
}
