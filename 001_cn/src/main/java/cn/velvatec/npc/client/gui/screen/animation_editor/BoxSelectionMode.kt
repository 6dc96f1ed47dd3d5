/*
 * Defines the three modes that a BoxSelectionDrag carries in its mode field.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class BoxSelectionMode {
    REPLACE,
    ADD,
    REMOVE
}
