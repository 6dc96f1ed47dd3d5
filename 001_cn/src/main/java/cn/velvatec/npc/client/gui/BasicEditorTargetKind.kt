package cn.velvatec.npc.client.gui

/**
 * What a basic editor edits: an NPC entity or the player itself. The binding editor picks the
 * payload it sends by this kind.
 */
enum class BasicEditorTargetKind {
    /**
     * An open editor is reused only when kind and entity id both match.
     */
    NPC,
    PLAYER,
}
