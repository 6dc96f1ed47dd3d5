/*
 * Bundles the viewport's display toggles, view angles in radians, playback time and status text
 * into one data class whose properties are all read-only.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * frameLabelAt and formatFloat come from the caller, so this type holds no formatting logic of its
 * own.
 */
internal data class AnimationEditorViewportRenderState(
        val showMesh: Boolean,
        val showBounds: Boolean,
        val showBones: Boolean,
        val showCurves: Boolean,
        val showNotifies: Boolean,
        val projection: AnimationEditorPreviewProjection,
        val viewYawRadians: Float,
        val viewPitchRadians: Float,
        val curveCount: Int,
        val activeNotifyNodes: List<AnimationEditorNotifyNode>,
        val scrubTime: Float,
        val animationLength: Float,
        val timeLabel: String,
        val statusMessage: String?,
        val statusBorderColor: Int,
        val frameLabelAt: (Float) -> String,
        val formatFloat: (Float) -> String
)
