package cn.velvatec.npc.client.gui.screen.animation_editor

/** One curve as the navigator and inspector list it: its key count and the times of its first and last key. */
internal data class AnimationEditorCurveItem(
    val name: String,
    val displayName: String,
    val keyCount: Int,
    val firstKeyTime: Float?,
    val lastKeyTime: Float?,
) {
    /**
     * With no keys, curveItem also leaves firstKeyTime and lastKeyTime null.
     */
    val hasKeys: Boolean get() = keyCount > 0
}
