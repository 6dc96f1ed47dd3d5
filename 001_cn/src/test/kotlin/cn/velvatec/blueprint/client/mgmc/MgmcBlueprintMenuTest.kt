package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MgmcBlueprintMenuTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `a right click opens the node menu of a state's blueprint with the mod's candidates, Esc steps back, a picked node is placed and a search goes through the mod's hook`() {
        host.start()
        host.perform("state_tree editor dbe_npc:menu_test/tree_${System.nanoTime()}")
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        editor.keyPressed(GLFW.GLFW_KEY_O, 0, 0)
        host.tick()
        val screen = Minecraft.getInstance().screen as BlueprintScreen
        val state = BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
        val mouse = Minecraft.getInstance().mouseHandler
        // Each move is two frames, as the menu waits for the pointer to move after a step.
        fun moveTo(x: Double, y: Double) = listOf(x - 3, x).forEach { mouse.setPosition(it, y); host.tick() }
        fun click(x: Double, y: Double, button: Int = 0) {
            moveTo(x, y)
            mouse.onPress(0L, button, 1, 0)
            mouse.onPress(0L, button, 0, 0)
            host.tick()
        }
        fun rowY(row: Int) = state.menu.lastMenuContentY + 3 + row * 18 + 9.0

        // The stand-in window's screen is 427 x 240: a menu opened at x 270 fits, its submenus open to its left.
        click(270.0, 40.0, 1)
        assertTrue(state.showNodeMenu)
        val menu = state.menu
        assertEquals("node_category.state_tree", menu.filteredSubCategories[0])
        assertFalse(menu.filteredSubCategories.any { it.startsWith("node_category.sparkcore") }, menu.filteredSubCategories.toString())

        // The hovered category's sub-categories open beside it; a click there enters one, Esc goes back one level.
        moveTo(280.0, rowY(0))
        assertEquals("node_category.state_tree", menu.hoveredCategory)
        click(250.0, rowY(0))
        assertTrue(menu.currentPath.startsWith("node_category.state_tree."), menu.currentPath)
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        host.tick()
        assertEquals("node_category.state_tree", menu.currentPath)

        val structure = 1 + menu.filteredSubCategories.indexOf("node_category.state_tree.structure")
        click(280.0, rowY(structure))
        assertEquals("node_category.state_tree.structure", menu.currentPath)
        assertFalse(menu.filteredDirectNodes.any { it.id().endsWith(":state_tree_subgraph") })
        // The first node (below the back row) is placed, centred on the click.
        click(280.0, rowY(1))
        assertFalse(state.showNodeMenu)
        val node = state.nodes.last()
        assertEquals(menu.filteredDirectNodes[0].id(), node.typeId)
        assertEquals(280.0, node.x + node.width / 2.0, 0.5)

        click(270.0, 40.0, 1)
        "state_tree_sub".forEach { screen.charTyped(it, 0) }
        host.tick()
        assertTrue(state.menu.searchResults.none { it.node.id().endsWith(":state_tree_subgraph") })
        click(400.0, 230.0)
        assertFalse(state.showNodeMenu)
    }
}
