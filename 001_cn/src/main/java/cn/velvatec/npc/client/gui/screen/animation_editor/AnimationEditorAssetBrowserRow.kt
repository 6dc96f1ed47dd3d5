/*
 * Models the three row kinds an asset browser list can show: a collapsible source group with its
 * animation count, one animation asset, or a reaction table.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal sealed interface AnimationEditorAssetBrowserRow {
    data class SourceGroup(
        val key: String,
        val label: String,
        val animationCount: Int,
        val expanded: Boolean
    ) : AnimationEditorAssetBrowserRow

    data class Animation(
        val asset: AnimationEditorAsset
    ) : AnimationEditorAssetBrowserRow

    data class ReactionTable(
        val tableId: String,
        val displayName: String
    ) : AnimationEditorAssetBrowserRow
}
