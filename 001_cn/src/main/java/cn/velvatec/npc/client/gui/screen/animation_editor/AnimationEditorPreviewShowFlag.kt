/*
 * Lists eight preview show flags, each holding a text key for its label.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorPreviewShowFlag(
    private val labelKey: String,
) {
    MESH("show_flag.mesh"),
    FLOOR("show_flag.floor"),
    GRID("show_flag.grid"),
    BONES("show_flag.bones"),
    NOTIFIES("show_flag.notifies"),
    ROOT_MOTION("show_flag.root_motion"),
    CURVES("show_flag.curves"),
    BOUNDS("show_flag.bounds");

    /**
     * Not cached, so each read calls aeText again with the key.
     */
    val label: String
        get() = aeText(labelKey)
}
