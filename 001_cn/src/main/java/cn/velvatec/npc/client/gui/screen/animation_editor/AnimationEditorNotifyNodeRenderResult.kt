/*
 * Carries what drawing one notify node produced: an optional hit rectangle, any handle hits and
 * optional tooltip text.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class AnimationEditorNotifyNodeRenderResult(
    val nodeHit: NodeHitRect? = null,
    val handleHits: List<NotifyStateHandleHit> = emptyList(),
    val tooltip: String? = null
)
