/*
 * Describes one menu entry; the defaults give an enabled leaf whose action does nothing.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class ContextAction(
        val label: String,
        val enabled: Boolean = true,
        val disabledStatus: String? = null,
        val children: List<ContextAction> = emptyList(),
        val action: () -> Unit = {},
)
