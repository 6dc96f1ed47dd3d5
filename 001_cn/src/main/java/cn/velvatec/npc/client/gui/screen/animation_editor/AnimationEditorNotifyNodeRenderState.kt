/*
 * Holds the inputs for drawing notify nodes: the selected GUIDs, the visible time range, and
 * caller-supplied label and number formatters.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

data class AnimationEditorNotifyNodeRenderState(
    val selectedNodeGuids: Set<UUID>,
    val viewStart: Float,
    val viewEnd: Float,
    val frameLabelAt: (Float) -> String,
    val formatFloat: (Float) -> String
)
