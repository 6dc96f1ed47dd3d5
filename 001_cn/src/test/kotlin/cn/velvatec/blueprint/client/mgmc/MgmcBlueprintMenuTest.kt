package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MgmcBlueprintMenuTest {
    private val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    private fun openStateBlueprint(): BlueprintScreen {
        host.start()
        // nanoTime gives each test a tree name of its own, so a tree from an earlier test is never
        // opened.
        host.perform("state_tree editor dbe_npc:menu_test/tree_${System.nanoTime()}")
        host.tick()
        val editor = Minecraft.getInstance().screen as StateTreeEditorScreen
        editor.keyPressed(GLFW.GLFW_KEY_A, 0, 0)
        editor.keyPressed(GLFW.GLFW_KEY_O, 0, 0)
        host.tick()
        return Minecraft.getInstance().screen as BlueprintScreen
    }

    private fun BlueprintScreen.state() =
        BlueprintScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(this) as BlueprintState

    @Test
    fun `a right click opens the node menu of a state's blueprint with the mod's candidates, Esc steps back, a picked node is placed, a search goes through the mod's hook and is edited with Backspace and Esc, and the wheel scrolls the menu and a submenu`() {
        val screen = openStateBlueprint()
        val state = screen.state()
        val mouse = Minecraft.getInstance().mouseHandler
        // Each move is two frames, as the menu waits for the pointer to move after a step.
        fun moveTo(x: Double, y: Double) = listOf(x - 3, x).forEach { mouse.setPosition(it, y); host.tick() }
        fun click(x: Double, y: Double, button: Int = 0) {
            moveTo(x, y)
            // Press and release go through the mouse handler, as a real click would, not straight
            // to the screen.
            mouse.onPress(0L, button, 1, 0)
            mouse.onPress(0L, button, 0, 0)
            host.tick()
        }
        // A row is 18 px high, and this gives its middle. Row 0 is at lastMenuContentY + 12; row 2
        // is at lastMenuContentY + 48.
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
        // x 250 lies left of the menu, where its submenus open.
        click(250.0, rowY(0))
        assertTrue(menu.currentPath.startsWith("node_category.state_tree."), menu.currentPath)
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        host.tick()
        assertEquals("node_category.state_tree", menu.currentPath)

        // Inside a category, row 0 is the back row, so sub-category i sits on row i + 1.
        val structure = 1 + menu.filteredSubCategories.indexOf("node_category.state_tree.structure")
        // Beside the menu the wheel scrolls the hovered category's submenu: 12 nodes, 6 shown, to its end.
        moveTo(280.0, rowY(structure))
        repeat(10) { screen.mouseScrolled(250.0, rowY(structure), 0.0, -1.0) }
        host.tick()
        // With 12 nodes and 6 shown, the furthest scroll is (12 − 6) × 18 = 108. Ten wheel steps
        // go past that and stop there.
        assertEquals(6 * 18.0, menu.subScrollAmount)
        click(280.0, rowY(structure))
        assertEquals("node_category.state_tree.structure", menu.currentPath)
        assertFalse(menu.filteredDirectNodes.any { it.id().endsWith(":state_tree_subgraph") })
        // The first node (below the back row) is placed, centred on the click.
        click(280.0, rowY(1))
        assertFalse(state.showNodeMenu)
        val node = state.nodes.last()
        assertEquals(menu.filteredDirectNodes[0].id(), node.typeId)
        // The node is centred on x 280 to within half a pixel.
        assertEquals(280.0, node.x + node.width / 2.0, 0.5)

        click(270.0, 40.0, 1)
        "state_tree_sub".forEach { screen.charTyped(it, 0) }
        host.tick()
        assertTrue(state.menu.searchResults.none { it.node.id().endsWith(":state_tree_subgraph") })
        // Backspace edits the search, Esc clears it, a second Esc closes the menu.
        screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0)
        assertEquals("state_tree_su", state.menu.searchQuery)
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        assertEquals("", state.menu.searchQuery)
        assertSame(screen, Minecraft.getInstance().screen)
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0)
        assertFalse(state.showNodeMenu)

        // The wheel scrolls the 8 categories (6 shown) to the last, whose submenu row enters its sub-category.
        click(270.0, 40.0, 1)
        val scrolled = state.menu
        repeat(3) { screen.mouseScrolled(280.0, rowY(0), 0.0, -1.0) }
        host.tick()
        // Row 7 is the eighth category. The scroll amount is taken off to find where it sits on
        // the screen.
        moveTo(280.0, rowY(7) - scrolled.scrollAmount)
        assertEquals("node_category.combat", scrolled.hoveredCategory)
        click(250.0, rowY(7) - scrolled.scrollAmount)
        assertEquals("node_category.combat.reaction", scrolled.currentPath)
    }

    @Test
    fun `a search in a state's blueprint lists none of the Spark animation nodes`() {
        val screen = openStateBlueprint()
        screen.mouseClicked(270.0, 40.0, 1)
        "sparkcore".forEach { screen.charTyped(it, 0) }
        host.tick()
        assertEquals(0, screen.state().menu.searchResults.size)
    }
}
