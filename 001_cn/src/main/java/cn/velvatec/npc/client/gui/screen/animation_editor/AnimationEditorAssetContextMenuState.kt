/*
 * Snapshot of one asset's state for a context menu; only assetName is nullable.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorAssetContextMenuState(
    val hasAsset: Boolean,
    val isCurrent: Boolean,
    val dirty: Boolean,
    val assetName: String?,
    val assetPath: String
)
