/*
 * Rows of the action browser list: a Category header with its action count and expanded and
 * editable flags, or one wrapped Action item.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

sealed interface AnimationEditorActionBrowserRow {
    data class Category(
        val key: String,
        val label: String,
        val actionCount: Int,
        val expanded: Boolean,
        val editable: Boolean = true,
    ) : AnimationEditorActionBrowserRow

    data class Action(
        val item: AnimationEditorActionItem,
    ) : AnimationEditorActionBrowserRow
}
