/*
 * Holds, as function values, the editor actions and queries that menu code can invoke without a
 * direct reference to the screen: saving, undo and redo, layout reset, curve-key editing,
 * default-camera handling, timeline-node creation, copy, paste, rename and arrangement, and status
 * or clipboard output.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Most entries return Unit. A few return values the caller must read: hasShiftDown,
 * clipboardNodesForPaste, startInlineRenameForSelection, focusSelectedNodeManagedName and
 * formatFloat. As a data class it gains copy, so one callback can be swapped while the others are
 * kept. Equality compares the function instances themselves.
 */
internal data class AnimationEditorScreenMenuCallbacks(
    val saveAnimationAsset: () -> Unit,
    val undoFromUi: () -> Unit,
    val redoFromUi: () -> Unit,
    val resetEditorLayout: () -> Unit,
    val setCurveKeyFromUi: () -> Unit,
    val deleteCurveKeyFromUi: () -> Unit,
    val copySelectedCurveKeysToClipboard: () -> Unit,
    val beginSelectedCurveCopy: () -> Unit,
    val pasteCurveKeysFromClipboard: () -> Unit,
    val createCurveFromUi: () -> Unit,
    val createBoneCurveFromUi: (String) -> Unit,
    val saveDefaultCameraFromUi: () -> Unit,
    val jumpDefaultCameraFromUi: () -> Unit,
    val clearDefaultCameraFromUi: () -> Unit,
    val afterAssetOpened: (String) -> Unit,
    val runAfterActiveActionResolved: (() -> Unit) -> Unit,
    val afterTimelineNodeAdded: (AnimationEditorNotifyNode, Boolean) -> Unit,
    val showSelectionDetails: (Boolean) -> Unit,
    val showAssetDetails: () -> Unit,
    val showStatus: (String) -> Unit,
    val setClipboard: (String) -> Unit,
    val hasShiftDown: () -> Boolean,
    val closeCurveLane: () -> Unit,
    val clearFieldSelectionKey: () -> Unit,
    val clipboardNodesForPaste: () -> List<AnimationEditorNotifyNode>,
    val startTrackInlineRename: (Int) -> Unit,
    val afterSelectionMutation: (Boolean) -> Unit,
    val startManagedNotifyInlineRename: (AnimationEditorNotifyNameItem) -> Unit,
    val showFindReplaceTab: () -> Unit,
    val startInlineRenameForSelection: () -> Boolean,
    val focusNodeInspectorField: (AnimationEditorNodeInspectorField) -> Unit,
    val focusSelectedNodeManagedName: () -> Boolean,
    val addTimelineNodeFromUi: (AnimationEditorNodeType, Float, Int) -> Unit,
    val addTypedNotifyFromUi: (String, Float, Int) -> Unit,
    val addActionSectionFromUi: (Float) -> Unit,
    val copySelectedNodesToClipboard: () -> Unit,
    val deleteSelectionFromUi: () -> Unit,
    val alignSelectedNodesToCurrentTimeFromUi: () -> Unit,
    val snapSelectedNodesToFramesFromUi: () -> Unit,
    val distributeSelectedNodesEvenlyFromUi: () -> Unit,
    val replaceSelectedTypeFromUi: (AnimationEditorNodeType) -> Unit,
    val formatFloat: (Float) -> String,
)
