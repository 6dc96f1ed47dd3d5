/*
 * Horizontal placement of the main and relation columns for faction panels.
 */
package cn.velvatec.npc.client.gui.screen.faction

data class NpcFactionEditorLayout(
    val mainX: Int,
    val mainWidth: Int,
    val relationX: Int,
    val relationWidth: Int
)
