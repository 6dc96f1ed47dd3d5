/*
 * Lists three preview view modes; each label is resolved through aeText from its key on every
 * read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorPreviewViewMode(
    private val labelKey: String,
) {
    LIT("preview_view.lit"),
    UNLIT("preview_view.unlit"),
    RAW_ANIMATION("preview_view.raw_animation");

    val label: String
        get() = aeText(labelKey)
}
