/*
 * Places actions at x,y with a scroll offset; child nests another menu recursively.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class ContextMenu(
        val x: Int,
        val y: Int,
        val actions: List<ContextAction>,
        val scrollOffset: Int = 0,
        val child: ContextMenu? = null,
        val selectedLabels: Set<String> = emptySet(),
)
