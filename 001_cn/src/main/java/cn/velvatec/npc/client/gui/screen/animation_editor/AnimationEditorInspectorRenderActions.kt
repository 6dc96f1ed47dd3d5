/*
 * Groups into one immutable value the callbacks an inspector view can call for closing, tab
 * selection, preview camera and display settings, playback speed, field edits and action segment
 * edits. Each field is a plain function value, so a caller passes one object instead of many
 * parameters, and the receiving code causes effects only by invoking them.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.action.asset.ActionRootMotionConfig
import java.util.UUID

/**
 * Because this is a data class, equals and hashCode compare the lambda references, so two
 * instances holding different but equivalent lambdas are not equal.
 */
internal data class AnimationEditorInspectorRenderActions(
    val closeInspector: () -> Unit,
    val selectTab: (RightTopTab) -> Unit,
    val setPreviewViewMode: (AnimationEditorPreviewViewMode) -> Unit,
    val setPreviewCameraMode: (AnimationEditorPreviewCameraMode) -> Unit,
    val setPreviewProjection: (AnimationEditorPreviewProjection) -> Unit,
    val saveDefaultCamera: () -> Unit,
    val jumpDefaultCamera: () -> Unit,
    val clearDefaultCamera: () -> Unit,
    val togglePreviewShowFlag: (AnimationEditorPreviewShowFlag) -> Unit,
    val setPreviewCharacterMode: (AnimationEditorPreviewCharacterMode) -> Unit,
    val setPreviewLodMode: (AnimationEditorPreviewLodMode) -> Unit,
    val nudgePreviewFloorOffset: (Float) -> Unit,
    val resetPreviewFloorOffset: () -> Unit,
    val nudgePreviewCameraSpeed: (Float) -> Unit,
    val resetPreviewCameraSpeed: () -> Unit,
    val togglePreviewTurnTable: () -> Unit,
    val setPlaybackSpeed: (Float) -> Unit,
    val updateTypedField: (String, Any?) -> Unit,
    val addCustomField: (String?) -> Unit,
    val removeCustomField: (String) -> Unit,
    val selectActionSegment: (UUID?) -> Unit,
    val nudgeActionSegmentSpeed: (UUID, Double) -> Unit,
    val updateActionRootMotion: (ActionRootMotionConfig) -> Unit,
    val setActionTagRulesExpanded: (Boolean) -> Unit,
    val toggleActionInterruptible: () -> Unit,
)
