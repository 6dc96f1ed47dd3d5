/*
 * Reports whether a context-menu click was consumed, plus optional status text.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class ContextMenuControllerClickResult(
        val consumed: Boolean,
        val status: String? = null,
)
