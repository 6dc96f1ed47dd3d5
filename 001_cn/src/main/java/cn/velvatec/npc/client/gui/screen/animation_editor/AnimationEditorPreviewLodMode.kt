/*
 * Lists the level-of-detail choices for the editor preview: automatic, debug, or one of three
 * fixed levels.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class AnimationEditorPreviewLodMode(private val labelKey: String) {
    AUTO("lod.auto"),
    DEBUG("lod.debug"),
    LOD0("lod.0"),
    LOD1("lod.1"),
    LOD2("lod.2");

    /**
     * The label is fetched through aeText on every read.
     */
    val label: String get() = aeText(labelKey)
}
