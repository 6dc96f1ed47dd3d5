/*
 * Builds the timeline node context menu's actions, each of which forwards to a Host callback that
 * owns the selection. The returned list is copy, delete, then snap-to-frames, in that order. Only
 * snap takes a value from the passed state, so a new list is built on each call.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal class AnimationEditorNodeContextMenuFactory(
    private val host: Host,
) {
    fun actions(state: AnimationEditorNodeContextMenuState): List<ContextAction> =
        listOf(
            ContextAction(aeText("command.copy")) {
                host.copySelection()
            },
            ContextAction(aeText("command.delete")) {
                host.deleteSelection()
            },
            ContextAction(
                label = aeText("timeline.menu.snap_frames_short"),
                enabled = state.selectedCount > 0,
            ) {
                host.snapSelectionToFrames()
            },
        )

    /**
     * Host performs the editing itself; the factory only wires menu labels to these calls and
     * holds no selection state of its own.
     */
    interface Host {
        fun renameSelection()

        fun focusInspectorField(field: AnimationEditorNodeInspectorField)

        fun manageSelectedName()

        fun addTimelineNode(
            type: AnimationEditorNodeType,
            time: Float,
            track: Int,
        )

        fun addTypedNotify(
            type: String,
            time: Float,
            track: Int,
        )

        fun copySelection()

        fun deleteSelection()

        fun alignSelectionHere()

        fun snapSelectionToFrames()

        fun distributeSelectionEvenly()

        fun replaceSelectionType(type: AnimationEditorNodeType)

        fun findReplaceReferences()
    }
}
