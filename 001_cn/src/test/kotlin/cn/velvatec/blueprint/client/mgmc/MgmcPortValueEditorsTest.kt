/*
 * Checks that clicking a claimed input port on a state's blueprint opens that port's value editor
 * and that the picked or saved value is written into the node's inputValues. A state tree editor
 * is opened by command on a host server, a state with a blueprint variable is added, and its
 * blueprint is opened with O. Four nodes are put straight onto the canvas, and each port is
 * clicked in turn: a table editor screen, a typed text field, a choice list moved with Down and a
 * variable picker.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MgmcPortValueEditorsTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `clicking a claimed input of a state's blueprint opens its editor, and what is saved or picked lands in the port`() {
        host.start()
        host.perform("state_tree editor dbe_npc:port_editors_test/tree_${System.nanoTime()}")
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        // The variable "alert" is given to the last listed state, which is the one just added; the
        // name picker offers it later.
        editor.applyBlueprintVariableDrafts(editor.stateIdsForBlueprintPicker().last(), listOf(StateTreeEditorVariable("alert", "0")), emptyList())
        // The added state is selected: O asks the server for its blueprint, whose answer opens the editor.
        editor.keyPressed(GLFW.GLFW_KEY_O, 0, 0)
        host.tick()
        val screen = Minecraft.getInstance().screen as BlueprintScreen
        val state = BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
        // Nodes are added straight to state.nodes at canvas coordinates that the click helper then
        // uses unchanged.
        fun place(type: String, x: Float, y: Float) = GuiNode(NodeRegistry.get(type)!!, x, y).also { state.nodes += it }
        val batch = place("dbe_npc:ability_set_graph_parameters_batch", 220f, 30f)
        val sound = place("dbe_npc:play_sound_at_entity", 220f, 90f)
        val headLook = place("dbe_npc:set_head_look_control", 220f, 150f)
        val variable = place("dbe_npc:get_state_tree_variable", 220f, 195f)
        host.tick()
        // Input rows sit below an 18 px header, 12 px each, on the node's left half.
        fun click(node: GuiNode, port: String) =
            screen.mouseClicked(node.x + 5.0, node.y + 18.0 + 12 * node.inputs.indexOfFirst { it.id == port } + 6, 0)

        // The click y is node.y + 18 + 12 × index + 6: for the batch node at y 30, a port at index
        // 2 is clicked at y 78.
        click(batch, "params")
        // The parameter table is a screen of its own; its save returns to the same blueprint
        // screen.
        val table = Minecraft.getInstance().screen as GraphParameterTableEditorScreen
        fun button(key: String) = table.children().filterIsInstance<Button>().first { it.message.string.contains(key) }
        button("graph_parameters.add").onPress()
        table.children().filterIsInstance<EditBox>().first().value = "speed"
        button("common.save").onPress()
        assertSame(screen, Minecraft.getInstance().screen)
        // The first row of the params array holds the name typed into the table's first EditBox.
        assertEquals("speed", batch.inputValues.getAsJsonArray("params")[0].asJsonObject["name"].asString)

        click(sound, "sound_id")
        "dbe_npc:test.ping".forEach { screen.charTyped(it, 0) }
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0)
        assertEquals("dbe_npc:test.ping", sound.inputValues["sound_id"].asString)

        click(headLook, "mode")
        // Down moves the selection one row from the preselected row, and the expected "animation"
        // depends on that order.
        screen.keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0)
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0)
        assertEquals("animation", headLook.inputValues["mode"].asString)

        click(variable, "name")
        // Enter accepts the first offered name, "alert", the variable added to the state above.
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0)
        assertEquals("alert", variable.inputValues["name"].asString)
    }
}
