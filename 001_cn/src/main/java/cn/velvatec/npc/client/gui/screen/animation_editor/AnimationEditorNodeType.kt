/*
 * Lists the three timeline node kinds. Each label is looked up through aeText from its key on
 * every read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorNodeType(
    private val labelKey: String,
) {
    NOTIFY("node_type.notify"),
    NOTIFY_STATE("node_type.notify_state"),
    SYNC_MARKER("node_type.sync_marker"),
    ;

    val label: String
        get() = aeText(labelKey)
}
