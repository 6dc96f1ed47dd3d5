/*
 * Checks the event name rules of StateTreeEventAliases and StateTreeEventExpression by calling
 * them directly with fixed strings. The tests cover mapping old names to catalog names, matching a
 * name against a set of enabled names or prefixes, taking the device path out of an input key
 * event, and splitting a bracketed guard off an event list. The tests share no state, so they can
 * run in any order.
 */
package cn.velvatec.state_tree.event

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The event name rules a running state tree filters and matches its events by. */
class StateTreeEventAliasesTest {
    @Test
    fun oldNamesBecomeTheirCatalogName() {
        // Spaces around the name are trimmed before the lookup, and a name with no alias, such as
        // custom.event, comes back unchanged.
        assertEquals("entity.init", StateTreeEventAliases.canonicalName(" npc.init "))
        // An old key name maps to a longer catalog path that ends in a device segment.
        assertEquals("input.key.press.Keyboard", StateTreeEventAliases.canonicalName("game.key.press"))
        assertEquals("custom.event", StateTreeEventAliases.canonicalName("custom.event"))
        // A transition listing an event under its old and new name keeps it once.
        assertEquals("entity.damaged entity.tick", StateTreeEventAliases.normalizeEventList("npc.damaged  entity.damaged game.entity.tick"))
    }

    @Test
    fun enabledEventsMatchOldNamesAndPrefixes() {
        assertTrue(StateTreeEventAliases.isEnabled("npc.damaged", setOf("entity.damaged")))
        assertTrue(StateTreeEventAliases.isEnabled("entity.damaged", setOf("npc.damaged")))
        // A trailing .* in the enabled set matches any name under that prefix.
        assertTrue(StateTreeEventAliases.isEnabled("input.key.press.Mouse", setOf("input.*")))
        assertFalse(StateTreeEventAliases.isEnabled("entity.death", setOf("entity.damaged")))
        // An empty enabled set enables nothing.
        assertFalse(StateTreeEventAliases.isEnabled("entity.death", emptySet()))
    }

    @Test
    fun inputKeyDevicePathNeedsAnInputKeyName() {
        assertEquals("input.key.press.Keyboard", StateTreeEventAliases.inputKeyDevicePath("input.key.press.Keyboard.SpaceBar"))
        assertEquals("input.key.press.Keyboard", StateTreeEventAliases.inputKeyDevicePath("game.key.press"))
        // A name that stops at input.key.press has no device segment, so it gives null, as does a
        // name outside the input events.
        assertNull(StateTreeEventAliases.inputKeyDevicePath("input.key.press"))
        assertNull(StateTreeEventAliases.inputKeyDevicePath("entity.tick"))
    }

    @Test
    fun eventExpressionSplitsEventsFromGuard() {
        assertEquals("entity.damaged", StateTreeEventExpression.eventList("npc.damaged [hp < 5]"))
        assertEquals("hp < 5", StateTreeEventExpression.conditionOrNull("npc.damaged [hp < 5]"))
        // Empty brackets give a null guard, not an empty string.
        assertNull(StateTreeEventExpression.conditionOrNull("npc.damaged []"))
        // A null expression gives an empty event list rather than null.
        assertEquals("", StateTreeEventExpression.eventList(null))
    }
}
