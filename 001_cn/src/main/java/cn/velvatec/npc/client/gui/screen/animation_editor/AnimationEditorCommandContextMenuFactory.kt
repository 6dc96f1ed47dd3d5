/*
 * Builds the command bar's context menu. The returned list holds one action, which calls
 * Host.resetLayout.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal class AnimationEditorCommandContextMenuFactory(
    private val host: Host
) {
    fun actions(state: AnimationEditorCommandContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("command.reset_layout")) { host.resetLayout() }
    )

    internal interface Host {
        fun save()
        fun undo()
        fun redo()
        fun resetLayout()
        fun addCurveKey()
    }
}
