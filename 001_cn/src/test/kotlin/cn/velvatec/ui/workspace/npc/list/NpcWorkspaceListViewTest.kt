/*
 * Tests NpcWorkspaceListView's layout, clicks and scrolling without a running game. The panel is a
 * bare UIElement, and each click uses a UIContext whose mouse fields are set by hand. Every test
 * gets a fresh view, whose callback stores the chosen entry in selected. update lays the rows out
 * from the panel, two flags, the entries and a selected id.
 */
package cn.velvatec.ui.workspace.npc.list

import mchorse.bbs_mod.ui.framework.UIContext
import mchorse.bbs_mod.ui.framework.elements.UIElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NpcWorkspaceListViewTest {
    // A 400 x 500 panel: rows start at (20, 64), 148 px wide, 39 px apart, in a 256 px high list.
    private val panel = UIElement().also { it.area.set(0, 0, 400, 500) }
    /**
     * Ten entries, npc_0 to npc_9, each with an empty second argument. The chosen entry's
     * displayName() still equals its id.
     */
    private val entries = (0 until 10).map { NpcWorkspaceTemplateEntry("npc_$it", "") }
    private var selected: NpcWorkspaceTemplateEntry? = null
    private val view = NpcWorkspaceListView { selected = it }

    private fun click(x: Int, y: Int, button: Int = 0): Boolean {
        val context = UIContext()
        context.mouseX = x
        context.mouseY = y
        context.mouseButton = button
        return view.mouseClicked(context)
    }

    @Test
    fun leftClickOnACardSelectsItsTemplate() {
        view.update(panel, true, true, entries, "")
        // y = 64 + 2 * 39 + 10 = 152 falls inside row index 2. Button 1 is not a left click, so
        // the view returns false and nothing is selected.
        assertFalse(click(30, 64 + 2 * 39 + 10, button = 1))
        assertNull(selected)
        click(30, 64 + 2 * 39 + 10)
        assertEquals("npc_2", selected?.id())
        assertEquals("npc_2", selected?.displayName())
    }

    @Test
    fun collapsedOrShortPanelHidesTheRows() {
        view.update(panel, false, true, entries, "")
        assertFalse(view.isVisible)
        // At 150 px high the panel is too short for the list, so even with the first flag true the
        // view stays hidden and ignores clicks.
        panel.area.set(0, 0, 400, 150)
        view.update(panel, true, true, entries, "")
        assertFalse(view.isVisible)
        assertFalse(click(30, 70))
    }

    @Test
    fun scrollsToANewSelectionOnlyWhenItChanges() {
        view.update(panel, true, true, entries, "npc_9")
        // Row 9 spans 351..385 below the list top; the 256 px list scrolls by 129 to show it.
        assertEquals(129.0, view.scroll.getScroll())
        // The scroll is reset by hand, and an update with the same selected id leaves it at 0.
        view.scroll.setScroll(0.0)
        view.update(panel, true, true, entries, "npc_9")
        assertEquals(0.0, view.scroll.getScroll())
    }

    @Test
    fun packHeaderHitTestMatchesTheDrawnRow() {
        // With zero offsets, the header's hit area spans x 20 to 168 and y 42 to 60. x 19 and y 61
        // fall just outside.
        assertEquals(true, view.isPackHeaderInside(20, 42, 0, 0))
        assertEquals(true, view.isPackHeaderInside(168, 60, 0, 0))
        assertFalse(view.isPackHeaderInside(19, 42, 0, 0))
        assertFalse(view.isPackHeaderInside(20, 61, 0, 0))
    }
}
