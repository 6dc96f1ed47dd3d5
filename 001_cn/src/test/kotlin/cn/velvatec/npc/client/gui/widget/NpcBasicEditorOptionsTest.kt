/*
 * Checks the scrolling option list's hit-testing and text entry. Rows stack 24 pixels high from
 * the list's top edge, and a click maps to a row by its y and the scroll offset. Clicks outside
 * the visible area reach no row, and a focused text row passes typed characters to its option's
 * setter.
 */
package cn.velvatec.npc.client.gui.widget

import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.option.SpruceStringOption
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class NpcBasicEditorOptionsTest {
    @Test
    fun `a click goes to the row under the mouse, also after scrolling, and never to a row scrolled out`() {
        val clicked = mutableListOf<Int>()
        // 48 pixels high: two 24-pixel rows are shown at a time.
        val list = NpcBasicEditorOptions(Position.of(10, 100), 120, 48)
        repeat(3) { index -> list.addButtonEntry(Component.literal("row $index")) { clicked += index } }

        // The list top is 100, so y 130 is 30 pixels down, inside the second 24-pixel row: row 1.
        list.mouseClicked(20.0, 130.0, 0)
        assertEquals(listOf(1), clicked)

        list.mouseScrolled(20.0, 110.0, 0.0, -1.0)
        // After one scroll step down, the rows have moved up, and the same y 130 now lands on row
        // 2.
        list.mouseClicked(20.0, 130.0, 0)
        assertEquals(listOf(1, 2), clicked)
        // The first row is scrolled out above the list; a click above the list reaches nothing.
        assertFalse(list.mouseClicked(20.0, 95.0, 0))
        assertEquals(listOf(1, 2), clicked)
    }

    @Test
    fun `a text row writes what is typed into it through its option`() {
        var name = "old"
        val list = NpcBasicEditorOptions(Position.of(0, 0), 120, 48)
        list.addSingleOptionEntry(SpruceStringOption("name", { name }, { name = it }, null, null))
        // The click at y 10 falls in the first row and focuses its text field, so the typed
        // character goes to it.
        list.mouseClicked(10.0, 10.0, 0)
        list.charTyped('!', 0)
        // The character is appended to the current value and written back through the option's
        // setter.
        assertEquals("old!", name)
    }
}
