/*
 * Maps key presses in the animation editor to document edits and UI callbacks, given a snapshot of
 * modifier and panel state. `keyPressed` returns true when it handled the key, and false so the
 * caller can pass the key on. The document handles select-all, jumps and frame stepping directly.
 * Every other action goes through `AnimationEditorKeyboardCallbacks`.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import com.mojang.blaze3d.platform.InputConstants

internal class AnimationEditorKeyboardController(
    private val document: AnimationEditorDocument,
    private val callbacks: AnimationEditorKeyboardCallbacks,
) {
    fun keyPressed(keyCode: Int, state: AnimationEditorKeyboardState): Boolean {
        // Escape closes only the first open layer in this order: context menu, inspector, drawer,
        // curve lane, find/replace. When none of these is open, it closes the parent screen.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            when {
                state.contextMenuOpen -> callbacks.clearContextMenu()
                state.inspectorOpen -> callbacks.closeInspector()
                state.drawerOpen -> callbacks.closeDrawer()
                state.curveLaneOpen -> callbacks.closeCurveLane()
                state.documentTab == DocumentTab.FIND_REPLACE -> callbacks.closeFindReplace()
                else -> callbacks.closeParentScreen()
            }
            return true
        }
        if (keyCode == InputConstants.KEY_SPACE) {
            callbacks.toggleForward()
            return true
        }
        // Deletion in the navigator is tried first. The general selection delete runs only when
        // that call reports false.
        if (keyCode == InputConstants.KEY_DELETE || keyCode == InputConstants.KEY_BACKSPACE) {
            if (!callbacks.deleteNavigatorSelectionFromUi()) {
                callbacks.deleteSelectionFromUi()
            }
            return true
        }
        when {
            keyCode == InputConstants.KEY_A && state.controlDown -> {
                // After selecting all nodes, the details view is shown and any field selection and
                // focus are cleared. The status line then reports the count that `selectAllNodes`
                // returned.
                val count = document.selectAllNodes()
                callbacks.showSelectionDetails()
                callbacks.clearFieldSelectionKey()
                callbacks.clearFieldFocus()
                callbacks.showStatus(aeText("status.selected_nodes", count))
                return true
            }
            keyCode == InputConstants.KEY_C && state.controlDown -> {
                callbacks.copySelectionToClipboard()
                return true
            }
            keyCode == InputConstants.KEY_V && state.controlDown -> {
                callbacks.pasteClipboardAtCursor()
                return true
            }
            keyCode == InputConstants.KEY_S && state.controlDown -> {
                callbacks.saveAnimationAsset()
                return true
            }
            // This must stay above the plain Ctrl+Z case, because `when` takes the first match.
            // Otherwise Ctrl+Shift+Z would undo instead of redo.
            keyCode == InputConstants.KEY_Z && state.controlDown && state.shiftDown -> {
                callbacks.redoFromUi()
                return true
            }
            keyCode == InputConstants.KEY_Z && state.controlDown -> {
                callbacks.undoFromUi()
                return true
            }
            keyCode == InputConstants.KEY_Y && state.controlDown -> {
                callbacks.redoFromUi()
                return true
            }
            keyCode == InputConstants.KEY_D && state.controlDown -> {
                callbacks.duplicateSelectionFromUi()
                return true
            }
            // K, F2, Home, End and the arrow keys ignore the modifier flags, so Ctrl+K also sets a
            // curve key.
            keyCode == InputConstants.KEY_K -> {
                callbacks.setCurveKeyFromUi()
                return true
            }
            keyCode == InputConstants.KEY_F2 -> {
                callbacks.startInlineRenameForSelection()
                return true
            }
            (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) &&
                state.drawerOpen &&
                state.navigatorTab == NavigatorTab.ASSETS -> {
                callbacks.openSelectedAsset()
                return true
            }
            keyCode == InputConstants.KEY_HOME -> {
                document.jumpToStart()
                callbacks.showStatus(aeText("status.jump_playback_start"))
                return true
            }
            keyCode == InputConstants.KEY_END -> {
                document.jumpToEnd()
                callbacks.showStatus(aeText("status.jump_playback_end"))
                return true
            }
            keyCode == InputConstants.KEY_LEFT -> {
                // Shift steps 5 frames instead of 1.
                document.stepFrames(if (state.shiftDown) -5 else -1)
                return true
            }
            keyCode == InputConstants.KEY_RIGHT -> {
                document.stepFrames(if (state.shiftDown) 5 else 1)
                return true
            }
        }
        return false
    }
}
