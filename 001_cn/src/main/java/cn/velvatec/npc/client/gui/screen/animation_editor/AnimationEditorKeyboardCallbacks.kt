/*
 * Holds the editor's actions as function values in one immutable data class, so a caller can
 * invoke them without reaching into whoever supplied them.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Two callbacks return Boolean, two take a String, and the rest take and return nothing; equals
 * and hashCode compare lambdas, usually by reference, so copies built from fresh lambdas differ.
 */
internal data class AnimationEditorKeyboardCallbacks(
    val clearContextMenu: () -> Unit,
    val closeInspector: () -> Unit,
    val closeDrawer: () -> Unit,
    val closeCurveLane: () -> Unit,
    val closeFindReplace: () -> Unit,
    val closeParentScreen: () -> Unit,
    val toggleForward: () -> Unit,
    val deleteNavigatorSelectionFromUi: () -> Boolean,
    val deleteSelectionFromUi: () -> Unit,
    val showSelectionDetails: () -> Unit,
    val clearFieldSelectionKey: () -> Unit,
    val clearFieldFocus: () -> Unit,
    val copySelectionToClipboard: () -> Unit,
    val pasteClipboardAtCursor: () -> Unit,
    val saveAnimationAsset: () -> Unit,
    val undoFromUi: () -> Unit,
    val redoFromUi: () -> Unit,
    val duplicateSelectionFromUi: () -> Unit,
    val setCurveKeyFromUi: () -> Unit,
    val startInlineRenameForSelection: () -> Boolean,
    val afterAssetOpened: (String) -> Unit,
    val openSelectedAsset: () -> Unit,
    val showStatus: (String) -> Unit
)
