/*
 * Lists the character sources the animation editor preview can show, each with a translated label.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class AnimationEditorPreviewCharacterMode(private val labelKey: String) {
    PREVIEW("character.preview"),
    SOURCE_RAW("character.source_raw"),
    NON_RETARGETED("character.non_retargeted"),
    ADDITIVE_BASE("character.additive_base");

    /**
     * The label is looked up through aeText with the entry's key on every read.
     */
    val label: String get() = aeText(labelKey)
}
