/*
 * Holds one row of the bone list: its name, nesting depth and expand state.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorBoneBrowserRow(val name: String, val depth: Int, val hasChildren: Boolean, val expanded: Boolean)
