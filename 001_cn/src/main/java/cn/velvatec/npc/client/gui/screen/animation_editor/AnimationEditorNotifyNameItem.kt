/*
 * One listed notify name; source defaults to the current skeleton, so an item built without a
 * source is editable.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorNotifyNameItem(
    val nodeType: AnimationEditorNodeType,
    val name: String,
    val referenceCount: Int,
    val source: AnimationEditorNotifyNameSource = AnimationEditorNotifyNameSource.CURRENT_SKELETON
) {
    /**
     * Prefixing the node type name keeps one name under two node types as separate keys.
     */
    val key: String
        get() = "${nodeType.name}:$name"

    val isEditable: Boolean
        get() = source == AnimationEditorNotifyNameSource.CURRENT_SKELETON
}
